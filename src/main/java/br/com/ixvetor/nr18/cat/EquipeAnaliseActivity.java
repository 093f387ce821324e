/*
 * Screen for editing the investigation team of one work accident: the accident, its coordinator
 * and its involved and participant worker rows are loaded through AcidenteTrabalhoService and
 * shown in two RecyclerViews fed by their adapters. Picking a coordinator starts the worker search
 * and comes back through onActivityResult into adicionarCoordenador, but only changes the
 * in-memory coordenador field. Signatures are taken in AssinaturaActivity, and each result is
 * written to the database at once with an ORMLite Dao. Saving, through the inherited salvar,
 * merges the adapter lists with the coordinator rows from configureCoordinator into a single
 * salvarEquipe call. acidenteTrabalho and coordenador are filled by carregarCampos during
 * onCreate, and every later step reads them.
 */
package br.com.ixvetor.nr18.cat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.AssinaturaActivity;
import br.com.ixvetor.nr18.activity.BaseActivityCadastro;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.adapter.EquipeAnaliseEnvolvidosAdapter;
import br.com.ixvetor.nr18.adapter.EquipeAnaliseParticipantesAdapter;
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.assinatura.AssinaturaService;
import br.com.ixvetor.nr18.assinatura.AssinaturaTipo;
import br.com.ixvetor.nr18.assinatura.SignerType;
import br.com.ixvetor.nr18.cidade.EnderecoService;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.interfaces.TransferenciaContext;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Response;

public class EquipeAnaliseActivity extends BaseActivityCadastro implements ApiInterface, View.OnClickListener {

    private RecyclerView rvEnvolvidos, rvParticipantes;
    private EquipeAnaliseEnvolvidosAdapter envolvidosAdapter;
    private EquipeAnaliseParticipantesAdapter participantesAdapter;
    private Button btnContinuar, btnAssinar;
    private TextInputLayout tilDataConclusao, tilPreenchidoPor, tilDataAtualizacao, tilCoordenador;
    private DatePickerEditText txtDataConclusao, txtDataAtualizacao;
    private TextInputEditText tvPreencidoPor, tvCoordenador;
    /**
     * Accident being edited, loaded in carregarCampos; adicionarCoordenador, configureCoordinator
     * and preencherObjeto all read its id or fields.
     */
    private AcidenteTrabalho acidenteTrabalho;
    /**
     * Current coordinator row; null when the accident has none and no worker has been picked yet.
     * Replacing it here does not touch the database, except for the signature update done in
     * onActivityResult.
     */
    private AcidenteInvestigacaoParticipante coordenador;
    private List<AcidenteInvestigacaoParticipante> acidenteInvestigacaoEnvolvidos;
    /**
     * The same list object is handed to participantesAdapter in carregarCampos, and
     * onActivityResult searches it to find the team member who just signed.
     */
    private List<AcidenteInvestigacaoParticipante> acidenteInvestigacaoParticipantes;
    private CheckBox checkBox;
    private ImageView imgAdd;

    public static EquipeAnaliseActivity newInstance() {
        return new EquipeAnaliseActivity();
    }

    /**
     * Reuses the stored coordinator row for this worker and accident when there is one: a
     * soft-deleted row (excluidoEm set) is revived by clearing that date. Otherwise it builds a
     * new row with a fresh UUID and the COORDENADOR role. Either way the version is restamped with
     * the current millis, and nothing is saved here.
     */
    private AcidenteInvestigacaoParticipante adicionarCoordenador(Trabalhador selecionado) {
        AcidenteTrabalhoService service = new AcidenteTrabalhoService();
        AcidenteInvestigacaoParticipante coordenador = service.findParticipantByEmployeeRoleAndAccident(selecionado.getId(), acidenteTrabalho.getId(), PapelParticipanteAcidente.COORDENADOR);
        if (coordenador == null) {
            coordenador = new AcidenteInvestigacaoParticipante();
            coordenador.setParticipante(selecionado);
            coordenador.setAcidenteTrabalho(acidenteTrabalho);
            coordenador.setVersao(System.currentTimeMillis());
            coordenador.setId(UuidGenerator.getInstance().generate());
            coordenador.setPapel(PapelParticipanteAcidente.COORDENADOR);
        } else if (coordenador.getExcluidoEm() != null){
            coordenador.setExcluidoEm(null);
        }
        coordenador.setVersao(System.currentTimeMillis());
        return coordenador;
    }

    @Override
    public void onClick(View v) {
        // Both the add icon and the coordinator field open the worker search with
        // REQUEST_CODE_PESQUISA_TRABALHADOR, a code that onActivityResult treats as a coordinator
        // pick.
        if (v.getId() == R.id.imgAdd || v.getId() == R.id.tvCoordenador) {
            Intent intent = new Intent(this, TrabalhadorSearchableActivity.class);
            intent.setAction("trabalhador");
            startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR);
        }
        if (v.getId() == R.id.btnAssinar) {

            // signature_source is the coordinator row id and signer_id is the worker id. Both are
            // null when no coordinator is set, and they are then passed on as null extras.
            String idAssinatura = (coordenador != null) ? Funcoes.getStringUUID(coordenador.getId()) : null;
            String signer_id = (coordenador != null && coordenador.getParticipante() != null) ? Funcoes.getStringUUID(coordenador.getParticipante().getId()) : null;

            // When verifyLocation returns true the signature screen is not opened. Locale.ROOT
            // keeps the lowercased label free of locale-specific case rules such as the Turkish
            // dotless i.
            if (new EnderecoService().verifyLocation(getActivity(), getString(R.string.assinatura).toLowerCase(Locale.ROOT)))
                return;
            // AssinaturaActivity answers with id_assinatura, signer_id and signer_type, which the
            // REQUEST_CODE_ASSINATURA_ELETRONICA branch of onActivityResult reads back.
            Intent intent = new Intent(this, AssinaturaActivity.class);
            intent.putExtra("signer_id", signer_id);
            intent.putExtra("signer_type", SignerType.COORDINATOR.getPrefix());
            intent.putExtra("signature_type", AssinaturaTipo.ASSINATURA_INVESTIGACAO_ACIDENTE.getFolder());
            intent.putExtra("signature_source", idAssinatura);
            startActivityForResult(intent, Preferencias.REQUEST_CODE_ASSINATURA_ELETRONICA);
        }
    }

    @Nullable
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout id goes into the inherited contentView field before super.onCreate, and every
        // findViewById call follows that call.
        contentView = R.layout.equipe_analise_activity;
        super.onCreate(savedInstanceState);
        btnContinuar = (Button) findViewById(R.id.btnContinuar);
        btnContinuar.setOnClickListener(this);
        tilDataConclusao = (TextInputLayout) findViewById(R.id.tilDataConclusao);
        txtDataConclusao = (DatePickerEditText) findViewById(R.id.txtDataConclusao);
        tilDataAtualizacao = (TextInputLayout) findViewById(R.id.tilDataAtualizacao);
        txtDataAtualizacao = (DatePickerEditText) findViewById(R.id.txtDataAtualizacao);
        tilPreenchidoPor = (TextInputLayout) findViewById(R.id.tilPreenchidoPor);
        tvPreencidoPor = (TextInputEditText) findViewById(R.id.tvPreenchidoPor);
        tilCoordenador = findViewById(R.id.tilCoordenador);
        tvCoordenador = findViewById(R.id.tvCoordenador);
        checkBox = findViewById(R.id.ckVerTrabalhadoresOutrosProjetos);
        tvCoordenador.setOnClickListener(this);
        rvEnvolvidos = findViewById(R.id.rvEnvolvidos);
        rvParticipantes = findViewById(R.id.rvParticipantes);
        imgAdd = findViewById(R.id.imgAdd);
        imgAdd.setOnClickListener(this);

        btnAssinar = findViewById(R.id.btnAssinar);
        btnAssinar.setOnClickListener(this);

        // Each RecyclerView gets its own LayoutManager, because one instance can only be attached
        // to a single RecyclerView. Auto-measure lets each list size itself from its items.
        RecyclerView.LayoutManager linearLayoutManagerEnvolvidos = new LinearLayoutManager(this);
        linearLayoutManagerEnvolvidos.setAutoMeasureEnabled(true);
        RecyclerView.LayoutManager linearLayoutManagerParticipantes = new LinearLayoutManager(this);
        linearLayoutManagerParticipantes.setAutoMeasureEnabled(true);
        envolvidosAdapter = new EquipeAnaliseEnvolvidosAdapter(this);
        rvEnvolvidos.setAdapter(envolvidosAdapter);
        rvEnvolvidos.setLayoutManager(linearLayoutManagerEnvolvidos);
        rvEnvolvidos.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        participantesAdapter = new EquipeAnaliseParticipantesAdapter(this);
        rvParticipantes.setAdapter(participantesAdapter);
        rvParticipantes.setLayoutManager(linearLayoutManagerParticipantes);
        rvParticipantes.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // Must run after both adapters exist, since it fills them.
        carregarCampos();
        setTitle(getResources().getString(R.string.equipe_da_analise));
    }

    /**
     * Reads the accident id from the "parametro_id_acidente_trabalho" extra. The sign button
     * starts hidden and is shown only when a coordinator already exists, so a coordinator picked
     * later in this session does not reveal it. Any failure is only logged, which leaves the
     * fields filled up to the failing step and acidenteTrabalho possibly null.
     */
    private void carregarCampos() {
        AcidenteTrabalhoService service = new AcidenteTrabalhoService();
        String paramAcidenteTrabalho = getIntent().getStringExtra("parametro_id_acidente_trabalho");
        UUID idAcidenteTrabalho = Funcoes.getValorUUID(paramAcidenteTrabalho);
        btnAssinar.setVisibility(View.GONE);

        try {
            coordenador = service.buscarCoordenador(idAcidenteTrabalho);
            acidenteTrabalho = service.localizar(idAcidenteTrabalho);
            // The version is a millisecond timestamp (see the System.currentTimeMillis stamps in
            // this class), so it converts straight to the last-update date.
            txtDataAtualizacao.setData(new Date(acidenteTrabalho.getVersao()));
            txtDataConclusao.setData(acidenteTrabalho.getDataConclusaoInvestigacao());
            txtDataConclusao.setMinDate(acidenteTrabalho.getDataHoraAcidente().getTime()); //data mínima é a data do acidente
            tvPreencidoPor.setText(acidenteTrabalho.getPreenchidoPor());
            if (coordenador != null) {
                tvCoordenador.setText(coordenador.getParticipante().getNome());
                btnAssinar.setVisibility(View.VISIBLE);
                // Switches to the redo label only when a signature exists with a non-null,
                // non-empty file path.
                if (coordenador.getAssinatura() != null
                        && coordenador.getAssinatura().getCaminhoAssinatura() != null
                        && !"".equals(coordenador.getAssinatura().getCaminhoAssinatura())) {
                    btnAssinar.setText(R.string.refazer_assinatura);
                }
            }
            // One query per role fills the two lists. Each adapter also receives the accident.
            acidenteInvestigacaoEnvolvidos = service.listarTrabalhadoresInvestigacao(idAcidenteTrabalho, PapelParticipanteAcidente.ENVOLVIDO);
            envolvidosAdapter.setParticipantes(acidenteInvestigacaoEnvolvidos);
            envolvidosAdapter.setAcidenteTrabalho(acidenteTrabalho);

            acidenteInvestigacaoParticipantes = service.listarTrabalhadoresInvestigacao(idAcidenteTrabalho, PapelParticipanteAcidente.PARTICIPANTE);
            participantesAdapter.setParticipantes(acidenteInvestigacaoParticipantes);
            participantesAdapter.setAcidenteTrabalho(acidenteTrabalho);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Persists first, then reports RESULT_OK and closes, so the caller only sees OK after
     * salvarEquipe has returned.
     */
    @Override
    protected void salvar() throws SQLException {
        preencherObjeto();
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Returns every stored COORDENADOR row of the accident, with changes applied so that only the
     * chosen coordinator stays active. Any other active row gets excluidoEm set to now and a new
     * version. A stored copy of the chosen row that is soft-deleted is revived when the in-memory
     * coordinator is active. Example: stored A active and B deleted, B picked: A is deleted, B is
     * restored, and [A, B] is returned. The loaded B is used, not the in-memory object. A
     * coordinator absent from the query is appended as a new row.
     */
    private List<AcidenteInvestigacaoParticipante> configureCoordinator(AcidenteInvestigacaoParticipante coordinator) {
        boolean isContainedInList = false;
        AcidenteTrabalhoService service = new AcidenteTrabalhoService();
        List<AcidenteInvestigacaoParticipante> participantes = service.listarTrabalhadoresInvestigacao(acidenteTrabalho.getId(), PapelParticipanteAcidente.COORDENADOR);
        for (AcidenteInvestigacaoParticipante participante: participantes) {
            // Repeats the role filter of the query, so rows of any other role are never altered.
            if (PapelParticipanteAcidente.COORDENADOR.equals(participante.getPapel())) {
                if (!coordinator.getId().equals(participante.getId()) && participante.getExcluidoEm() == null) {
                    participante.setExcluidoEm(new Date());
                    participante.setVersao(System.currentTimeMillis());
                } else if (coordinator.getId().equals(participante.getId())) {
                    if (participante.getExcluidoEm() != null && coordinator.getExcluidoEm() == null) {
                        participante.setExcluidoEm(null);
                        participante.setVersao(System.currentTimeMillis());
                    }
                    isContainedInList = true;
                }
            }
        }
        if (!isContainedInList) {
            participantes.add(coordinator);
        }
        return participantes;
    }

    /**
     * Sends the involved, participant and coordinator rows to salvarEquipe in a single list. A
     * failure is logged and passed on, so salvar() neither sets RESULT_OK nor closes the screen.
     */
    private void preencherObjeto() throws SQLException {
        try {
            // Order of the combined list: involved rows, then participant rows, then coordinator
            // rows.
            List<AcidenteInvestigacaoParticipante> participantes = new ArrayList<>();
            participantes.addAll(envolvidosAdapter.getParticipantes());
            participantes.addAll(participantesAdapter.getParticipantes());
            if (coordenador != null) {
                participantes.addAll(configureCoordinator(coordenador));
            }
            // Form values are copied onto the accident just before it is sent to salvarEquipe
            // together with the rows.
            acidenteTrabalho.setDataConclusaoInvestigacao(txtDataConclusao.getDataBR());
            acidenteTrabalho.setPreenchidoPor(tvPreencidoPor.getText().toString());
            new AcidenteTrabalhoService().salvarEquipe(acidenteTrabalho, participantes);
        } catch (Exception e) {
            Crashlytics.logException(e);
            throw new SQLException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_CANCELED is treated as an abort in each branch. Any other result code goes
        // ahead and reads extras from data.
        switch (requestCode) {
            // Worker picked for the involved list: the id in idPesquisa is looked up, the worker
            // is handed to the adapter, and novo() is called on it. A missing worker only shows a
            // retry message.
            case Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR_ENVOLVIDO:
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                UUID idTrabalhador = Funcoes.getValorUUID(data.getStringExtra("idPesquisa"));
                Trabalhador selecionado = new TrabalhadorService().localizar(idTrabalhador);
                if (selecionado == null) {
                    Funcoes.mostrarMensagem(this, R.string.falha_ao_selecionar_trabalhador_tente_novamente);
                } else {
                    envolvidosAdapter.setTrabalhador(selecionado);
                    envolvidosAdapter.novo();
                }
                break;
            // Same flow as the involved branch, but for the participant list and its adapter.
            case Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR_PARTICIPANTE:
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                idTrabalhador = Funcoes.getValorUUID(data.getStringExtra("idPesquisa"));
                selecionado = new TrabalhadorService().localizar(idTrabalhador);
                if (selecionado == null) {
                    Funcoes.mostrarMensagem(this, R.string.falha_ao_selecionar_trabalhador_tente_novamente);
                } else {
                    participantesAdapter.setTrabalhador(selecionado);
                    participantesAdapter.novo();
                }
                break;
            case Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR:
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                Trabalhador trabalhadorCoordenador = new TrabalhadorService().localizar(Funcoes.getValorUUID(data.getStringExtra("idPesquisa")));
                if (trabalhadorCoordenador == null) {
                    Funcoes.mostrarMensagem(this, R.string.falha_ao_selecionar_trabalhador_tente_novamente);
                    return;
                }
                // Replaces the coordinator in memory and on screen only. The row reaches the
                // database through configureCoordinator when salvar runs, and the sign button's
                // visibility is not changed here.
                AcidenteInvestigacaoParticipante novoCoordenador = adicionarCoordenador(trabalhadorCoordenador);
                coordenador = novoCoordenador;
                tvCoordenador.setText(coordenador.getParticipante().getNome());
                break;
            case Preferencias.REQUEST_CODE_ASSINATURA_ELETRONICA:
                if (resultCode == Activity.RESULT_CANCELED) {
                    Funcoes.mostrarMensagem(this, getString(R.string.signature_cancelled_by_user));
                    return;
                }
                try {
                    // This raw Dao writes signatures to the database immediately, independent of
                    // salvar, so they persist even if the screen is left without saving.
                    Dao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteInvestigacaoParticipante.class);
                    UUID id_assinatura = Funcoes.getValorUUID(data.getStringExtra("id_assinatura"));
                    UUID signer_id = Funcoes.getValorUUID(data.getStringExtra("signer_id"));
                    SignerType signer_type = SignerType.get(data.getStringExtra("signer_type"));
                    AssinaturaService assinaturaService = new AssinaturaService();
                    Assinatura assinatura = assinaturaService.localizar(id_assinatura);
                    // For the coordinator, the previous signature is deleted before the new one is
                    // attached and the row is updated.
                    if (SignerType.COORDINATOR.equals(signer_type)) {
                        if(coordenador.getAssinatura() != null) {
                            new br.com.ixvetor.nr18.assinatura.AssinaturaService().apagarAssinatura(coordenador.getAssinatura().getId());
                        }
                        coordenador.setAssinatura(assinatura);
                        btnAssinar.setText(R.string.refazer_assinatura);
                        dao.update(coordenador);
                    } else if (SignerType.TEAM.equals(signer_type)) {
                        for (AcidenteInvestigacaoParticipante participante: acidenteInvestigacaoParticipantes) {
                            if (participante != null && participante.getParticipante().getId().equals(signer_id)) {
                                if (participante.getAssinatura() != null)
                                    new AssinaturaService().apagarAssinatura(participante.getAssinatura().getId());
                                participante.setAssinatura(assinatura);
                                dao.update(participante);
                                int index = participantesAdapter.getParticipantes().indexOf(participante);
                                participantesAdapter.notifyItemChanged(index);
                                break;
                            }
                        }
                    }
                    // Logged whenever this block finishes without an exception, whatever
                    // signer_type was.
                    MyFirebaseAnalytics.logEventoFirebase("evt_acidente_trabalho_assinou");
                } catch (Exception e) {
                    // Failures are only logged; the user gets no message.
                    Crashlytics.logException(e);
                }
                break;
        }
    }
    /**
     * The ApiInterface callbacks hand the event and this activity to ApiResultDispatcher.
     */
    @Override
    public void onProgress(int progress, String msg) {
        ApiResultDispatcher.handleProgress(this, progress, msg);
    }

    @Override
    public void onError(Throwable throwable, Response response) {
        ApiResultDispatcher.handleResponseOrError(this, throwable, response);
    }

    @Override
    public void onResult(String result) {
        ApiResultDispatcher.logResponseBody(this, result);
    }

    @Override
    public void escreverStatus(TipoOperacao operacao, StatusOperacao status, String msg) {
        ApiResultDispatcher.dispatchStatus(this, operacao, status, msg);
    }

    /**
     * The Context is built by TransferenciaContext.asContext from this activity.
     */
    @Override
    public Context getContext() {
        return TransferenciaContext.asContext(this);
    }

    /**
     * Returns this activity; onClick passes it to verifyLocation.
     */
    @Override
    public Activity getActivity() {
        return this;
    }
}
