/*
 * Drives the screen that creates, edits, copies, swaps or writes off EPI delivery records
 * (ControleEpi) for one worker. onCreate loads the record named in the "id_controle_epi" extra and
 * reshapes it according to the intent action. It then passes it to carregarCampos, which puts it
 * into ControleEpiEpiAdapter. The activity and adapter share state: the adapter holds the item
 * list, the record being edited, the devolution lists and the substitution type. Worker and EPI
 * searches, and every signature flow, report back through onActivityResult. salvar validates the
 * form and then takes one of three paths: a discard/return dialog for write-offs, a signature
 * chooser for deliveries that are not pending, or a direct store for scheduled deliveries.
 */
package br.com.ixvetor.nr18.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.assinatura.AssinaturaService;
import br.com.ixvetor.nr18.assinatura.AssinaturaTipo;
import br.com.ixvetor.nr18.assinatura.SignerType;
import br.com.ixvetor.nr18.bean.ControleEpi;
import br.com.ixvetor.nr18.biometria.BiometriaActivity;
import br.com.ixvetor.nr18.biometria_facial.BiometriaFacial;
import br.com.ixvetor.nr18.cliente.ClienteParametro;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.controle_epi.ControleEpiEpiAdapter;
import br.com.ixvetor.nr18.controle_epi.ControleEpiService;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.epi.Epi;
import br.com.ixvetor.nr18.epi.EpiEmpregador;
import br.com.ixvetor.nr18.epi.EpiEmpregadorOcupacao;
import br.com.ixvetor.nr18.epi.EpiEmpregadorOcupacaoDao;
import br.com.ixvetor.nr18.epi.EpiEmpregadorOcupacaoService;
import br.com.ixvetor.nr18.epi.EpiService;
import br.com.ixvetor.nr18.epi_movimentacao.EpiMovimentacaoService;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.onsafety.componentes.AvaliarAppUtil;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Form activity built on BaseActivityCadastro; the base class calls salvar, and this class handles
 * the worker field click itself.
 */
public class CadastroControleEpiActivity extends BaseActivityCadastro implements View.OnClickListener {

    private TextInputLayout tilDataEntrega;
    private TextInputLayout tilFuncionario;
    private TextInputLayout tilDataDevolucao;
    /**
     * Save menu item whose title moves between save, schedule and change-schedule. It is assigned
     * in onCreateOptionsMenu, and the text watcher skips all title and status work while it is
     * still null.
     */
    private MenuItem salvarItem;
    private DatePickerEditText txtDataEntrega;
    private DatePickerEditText txtDataBaixa;
    private TextView tvEntregaSeraAgendada;
    private TextInputEditText txtFuncionario;
    /**
     * Worker the delivery belongs to, set from the loaded record or from the worker search.
     * validarFuncionario needs it non-null before salvar goes on, and the signature paths read its
     * id, CPF, email, face flag and occupation directly.
     */
    private Trabalhador trabalhador;
    private RecyclerView rvEpi;
    /**
     * Owns every piece of list state the activity reads and writes: items, the record being
     * edited, devolution lists and substitution type.
     */
    private ControleEpiEpiAdapter epiAdapter;
    /**
     * Set to true only in carregarCampos when no record was loaded. It selects the schedule title,
     * the pending status for future dates, and the create-versus-change success message.
     */
    private boolean novo = false;
    private DatePickerDialog.OnDateSetListener onDateSetListener;
    /**
     * Intent actions that select a mode. onCreate, carregarCampos and salvar each branch on them,
     * and a null action means a plain new delivery or edit.
     */
    public static final String ACTION_DAR_BAIXA_EPI = "actionDarBaixaEpi";
    public static final String ACTION_TROCAR_EPI = "actionTrocarEpi";
    public static final String ACTION_COPIAR_EPI = "actionCopiarEpi";
    public static final String ACTION_COPIAR_TRABALHADOR_EPI = "actionCopiarTrabalhadorEpi";
    /**
     * Read once in onCreate from the client parameter for blocking deliveries without stock
     * (default false), and checked by validarEstoque.
     */
    private boolean bloquearEstoqueNegativo = false;

    /**
     * Opens the drawn-signature screen with the same four extras used by the biometric flows. The
     * source is the edited record's id, or null when nothing is being edited, and the signer is
     * the current worker. The result returns under REQUEST_CODE_ASSINATURA_ELETRONICA.
     */
    private void abrirAssinaturaActivity() {
        String signatureSource = null;

        if (epiAdapter != null && epiAdapter.getControleEpiEditando() != null) {
            signatureSource = Funcoes.getStringUUID(epiAdapter.getControleEpiEditando().getId());
        }

        String signerId = null;

        if (trabalhador != null) {
            signerId = Funcoes.getStringUUID(trabalhador.getId());
        }

        Intent intent = new Intent(this, AssinaturaActivity.class);
        intent.putExtra("signature_source", signatureSource);
        intent.putExtra("signature_type", AssinaturaTipo.ASSINATURA_CONTROLE_EPI.getFolder());
        intent.putExtra("signer_id", signerId);
        intent.putExtra("signer_type", SignerType.EMPLOYEE.getPrefix());
        startActivityForResult(intent, Preferencias.REQUEST_CODE_ASSINATURA_ELETRONICA);
    }

    /**
     * Same extras as the drawn-signature flow, sent to the fingerprint screen. Only the request
     * code differs, and onActivityResult handles it in the branch it shares with facial
     * biometrics.
     */
    private void abrirBiometriaActivity() {
        String signatureSource = null;

        if (epiAdapter != null && epiAdapter.getControleEpiEditando() != null) {
            signatureSource = Funcoes.getStringUUID(epiAdapter.getControleEpiEditando().getId());
        }

        String signerId = null;

        if (trabalhador != null) {
            signerId = Funcoes.getStringUUID(trabalhador.getId());
        }

        Intent intent = new Intent(this, BiometriaActivity.class);
        intent.putExtra("signature_source", signatureSource);
        intent.putExtra("signature_type", AssinaturaTipo.ASSINATURA_CONTROLE_EPI.getFolder());
        intent.putExtra("signer_id", signerId);
        intent.putExtra("signer_type", SignerType.EMPLOYEE.getPrefix());
        startActivityForResult(intent, Preferencias.REQUEST_CODE_ASSINATURA_BIOMETRIA);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout id goes into the inherited contentView field before super.onCreate, so the
        // field is already set while the superclass creates the screen.
        contentView = R.layout.activity_cadastro_controle_epi;
        super.onCreate(savedInstanceState);

        tilDataEntrega = findViewById(R.id.tilDataEntrega);
        txtDataEntrega = findViewById(R.id.txtDataEntrega);
        tvEntregaSeraAgendada = findViewById(R.id.tvEntregaSeraAgendada);
        salvarItem = (MenuItem) findViewById(R.id.menu_salvar);

        // Runs when a date is picked in the delivery field. monthOfYear is zero-based, which is
        // what Calendar.MONTH expects, so it is stored unchanged. The hour and minutes stay those
        // of the moment the listener runs.
        onDateSetListener = (view, year, monthOfYear, dayOfMonth) -> {
            Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            Date dataEntrega = calendar.getTime();

            // Every listed item gets the new delivery date and recomputes its planned return from
            // its own lifetime, so rows stay consistent with the field.
            for (ControleEpi itemControleEpi : epiAdapter.getItens()) {
                itemControleEpi.setDataEntrega(dataEntrega);
                itemControleEpi.calcularPrevisaoDevolucao();
            }

            // The "will be scheduled" notice appears only for a new delivery whose date field is
            // after today. Editing an existing record hides it whatever date is picked.
            if (novo && epiAdapter.comparaDataEntregaComAtual(txtDataEntrega.getDataBR(), "maior")) {
                tvEntregaSeraAgendada.setVisibility(View.VISIBLE);
            } else {
                tvEntregaSeraAgendada.setVisibility(View.GONE);
            }

            // The recalculation message needs a first item with a CA. The blank item a new
            // delivery starts with has none set, so no message shows before an EPI is chosen.
            if (!epiAdapter.getItens().isEmpty() && epiAdapter.getItens().get(0).getCa() != null) {
                Funcoes.mostrarMensagem(this, getString(R.string.previsao_substituicao_recalculada));
            }

            // Redraws the rows so the changed delivery and return dates show.
            epiAdapter.notifyDataSetChanged();
        };

        txtDataEntrega.setOnDateSetListener(onDateSetListener);
        txtDataEntrega.addTextChangedListener(new MeuTextWatcher(txtDataEntrega));
        tilFuncionario = findViewById(R.id.tilFuncionario);
        txtFuncionario = findViewById(R.id.txtFuncionario);
        txtFuncionario.setOnClickListener(this);
        tilDataDevolucao = findViewById(R.id.tilDataDevolucao);
        txtDataBaixa = findViewById(R.id.txtDataDevolucao);
        rvEpi = findViewById(R.id.rvEpi);
        epiAdapter = new ControleEpiEpiAdapter(this);
        rvEpi.setAdapter(epiAdapter);
        rvEpi.setLayoutManager(new LinearLayoutManager(this));
        rvEpi.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // The key comes from Preferencias.getParametroCliente for the client parameter, so the
        // flag follows whatever the client settings stored under the default preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        bloquearEstoqueNegativo = preferences.getBoolean(Preferencias.getParametroCliente(ClienteParametro.CONTROLE_EPI_BLOQUEIO_SEM_ESTOQUE), false);

        try {
            // A lookup happens only for a non-null id. Otherwise carregarCampos gets whatever the
            // adapter holds, and a null there starts a new delivery.
            UUID id = Funcoes.getValorUUID(getIntent().getStringExtra("id_controle_epi"));

            if (id != null) {
                ControleEpiService controleEpiService = new ControleEpiService();
                epiAdapter.setControleEpiEditando(controleEpiService.localizar(id));
            }
            //Este trecho é para ser chamado quando um controle de epi para o mesmo trabalhador for desejado, porém, sem a necessidade de inserir todos os dados mais uma vez
            if (epiAdapter.getControleEpiEditando() != null && ACTION_COPIAR_EPI.equals(getIntent().getAction())) {
                setTitle(getString(R.string.nova_entrega_copia_epi));
                // A fresh id makes the later createOrUpdate insert a new row instead of
                // overwriting the source. The worker is cleared, so the user must pick one again
                // while the EPI fields carry over.
                epiAdapter.getControleEpiEditando().setId(UuidGenerator.getInstance().generate());
                epiAdapter.getControleEpiEditando().setUsuarioResponsavel(Moblean.getUsuarioLogado());
                epiAdapter.getControleEpiEditando().setTrabalhador(null);

              //Este trecho é para ser chamado quando um controle de epi para outro trabalhador, porém, mantendo os mesmo EPIs for necessário, sem a necessidade de inserir todos os dados mais uma vez
            } else if (epiAdapter.getControleEpiEditando() != null && ACTION_COPIAR_TRABALHADOR_EPI.equals(getIntent().getAction())) {
                setTitle(getString(R.string.nova_entrega_copia_trabalhador));
                // Gets a new id and the current user, and drops CA, validity and equipment name
                // while keeping the worker. carregarCampos later nulls the id again for this
                // action.
                epiAdapter.getControleEpiEditando().setId(UuidGenerator.getInstance().generate());
                epiAdapter.getControleEpiEditando().setUsuarioResponsavel(Moblean.getUsuarioLogado());
                epiAdapter.getControleEpiEditando().setCa(null);
                epiAdapter.getControleEpiEditando().setValidade(null);
                epiAdapter.getControleEpiEditando().setNomeEquipamento(null);

                //Este trecho é para ser chamado quando por conta de um epi com problema, seja necessário descartá-lo e pegar um novo
            } else if (epiAdapter.getControleEpiEditando() != null && ACTION_TROCAR_EPI.equals(getIntent().getAction())) {
                // Only checks the access-limiting configuration. finish inside it only schedules
                // closing, so the rest of this branch still runs.
                validarTrocaEpi(epiAdapter.getControleEpiEditando());
                setTitle(getString(R.string.trocando_epi));

                // Lifetime is taken from the old record before it moves to the devolution list.
                // That single value is then given to every replacement built below.
                epiAdapter.getControleEpiEditando().calcularVidaUtil();
                Integer vidaUtil = epiAdapter.getControleEpiEditando().getVidaUtil();
                // The old record joins the devolution list, so the loop below builds one
                // replacement for it and for any entry the adapter already held there.
                epiAdapter.getControlesEpiEditandoDevolucoes().add(epiAdapter.getControleEpiEditando());
                Date dataAtual = new Date();

                // For each returned record, a new record with a new id becomes the edited record.
                // It is dated now and copies worker, validity, quantity, CA, name, EPI, status and
                // employer item. editar then places it in the adapter list. After the loop, the
                // last replacement is what carregarCampos receives.
                for (ControleEpi itemControleEpi : epiAdapter.getControlesEpiEditandoDevolucoes()) {
                    epiAdapter.setControleEpiEditando(new ControleEpi());
                    epiAdapter.getControleEpiEditando().setId(UuidGenerator.getInstance().generate());
                    epiAdapter.getControleEpiEditando().setUsuarioResponsavel(Moblean.getUsuarioLogado());
                    epiAdapter.getControleEpiEditando().setTrabalhador(itemControleEpi.getTrabalhador());
                    epiAdapter.getControleEpiEditando().setDataEntrega(dataAtual);
                    epiAdapter.getControleEpiEditando().setValidade(itemControleEpi.getValidade());
                    epiAdapter.getControleEpiEditando().setQuantidade(itemControleEpi.getQuantidade());
                    epiAdapter.getControleEpiEditando().setCa(itemControleEpi.getCa());
                    epiAdapter.getControleEpiEditando().setNomeEquipamento(itemControleEpi.getNomeEquipamento());
                    epiAdapter.getControleEpiEditando().setEpi(itemControleEpi.getEpi());
                    epiAdapter.getControleEpiEditando().setVidaUtil(vidaUtil);
                    epiAdapter.getControleEpiEditando().calcularPrevisaoDevolucao();
                    epiAdapter.getControleEpiEditando().setStatusEntrega(itemControleEpi.getStatusEntrega());
                    epiAdapter.getControleEpiEditando().setEpiEmpregador(itemControleEpi.getEpiEmpregador());
                    epiAdapter.editar(epiAdapter.getControleEpiEditando());
                }

                //Este trecho é para ser chamados quando o epi for devolvido ou descartado
            } else if (epiAdapter.getControleEpiEditando() != null && ACTION_DAR_BAIXA_EPI.equals(getIntent().getAction())) {
                setTitle(getString(R.string.dar_baixa_epi));
                // For a write-off, the record stays the edited one and is also queued as a
                // devolution. salvar later settles it as a discard or a return.
                epiAdapter.getControlesEpiEditandoDevolucoes().add(epiAdapter.getControleEpiEditando());

            } else if (epiAdapter.getControleEpiEditando() != null) {
                setTitle(getString(R.string.alterando_entrega_epi));
                // In a plain edit, the employer item's stock is raised by this record's quantity,
                // so validarEstoque counts what the delivery already took as available. Example:
                // stock 3 and quantity 2 become 5, so the user may raise the quantity to 5 without
                // being blocked.
                if (epiAdapter.getControleEpiEditando().getEpiEmpregador() != null) {
                    epiAdapter.getControleEpiEditando().getEpiEmpregador().setQuantidadeEstoque(epiAdapter.getControleEpiEditando().getEpiEmpregador().getQuantidadeEstoque() + epiAdapter.getControleEpiEditando().getQuantidade());
                }
            }
            // Runs for every mode, including a null record, which produces the new-delivery
            // defaults.
            carregarCampos(epiAdapter.getControleEpiEditando());
        } catch (SQLException e) {
            // A database failure is only logged. The form stays with whatever was loaded before
            // the failure, and carregarCampos is not reached.
            Crashlytics.logException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retorno = super.onCreateOptionsMenu(menu);

        if ((salvarItem = menu.findItem(R.id.menu_salvar)) != null) {
            if (epiAdapter.getControleEpiEditando() != null) {
                // For an existing record, the title is "salvar" when its delivery is today or its
                // status is "realizada", and change-schedule otherwise. Without one, a date field
                // after today gives "agendar".
                salvarItem.setTitle(epiAdapter.comparaDataEntregaComAtual(epiAdapter.getControleEpiEditando().getDataEntrega(), "igual") || "realizada".equals(epiAdapter.getControleEpiEditando().getStatusEntrega()) ? R.string.salvar : R.string.alterar_agendamento);
            } else if (epiAdapter.comparaDataEntregaComAtual(txtDataEntrega.getDataBR(), "maior")) {
                salvarItem.setTitle(R.string.agendar);
            } else {
                salvarItem.setTitle(R.string.salvar);
            }
        }

        return retorno;
    }

    /**
     * Fills the form from a record, or builds a default one for a new delivery. The default has
     * the current user, today as delivery and planned return, quantity 1, lifetime 0 and status
     * "realizada". The EPI list stays hidden until a worker is chosen.
     */
    private void carregarCampos(ControleEpi controleEpi) {
        ControleEpi novoControleEpi;

        if (controleEpi == null) {
            setTitle(getString(R.string.nova_entrega_epi));
            novo = true;
            novoControleEpi = new ControleEpi();
            novoControleEpi.setUsuarioResponsavel(Moblean.getUsuarioLogado());
            novoControleEpi.setDataEntrega(new Date());
            novoControleEpi.setQuantidade(1);
            novoControleEpi.setPrevisaoDevolucao(new Date());
            novoControleEpi.setVidaUtil(0);
            novoControleEpi.setStatusEntrega("realizada");
            rvEpi.setVisibility(View.GONE);
        } else {
            novoControleEpi = controleEpi;

            // The worker from the record fills the field and reveals the list. A record without a
            // worker leaves the list in its layout state.
            if (controleEpi.getTrabalhador() != null) {
                trabalhador = controleEpi.getTrabalhador();
                txtFuncionario.setText(trabalhador.getNome());
                rvEpi.setVisibility(View.VISIBLE);
            }

            // The scheduled flag mirrors a "pendente" status. A record delivered today is forced
            // to "realizada" even if it was scheduled.
            novoControleEpi.setEntregaAgendada("pendente".equals(controleEpi.getStatusEntrega()));

            if (epiAdapter.comparaDataEntregaComAtual(controleEpi.getDataEntrega(), "igual")) {
                novoControleEpi.setStatusEntrega("realizada");
            } else if (controleEpi.isEntregaAgendada()) {
                novoControleEpi.setStatusEntrega("pendente");
            }

            // Lifetime comes from the stored delivery and return dates when both exist. Otherwise,
            // if there is a CA, it comes from the worker's occupation configuration for the
            // employer item. In that case the EPI found by CA only has to exist.
            if (controleEpi.getDataEntrega() != null && controleEpi.getPrevisaoDevolucao() != null) {
                controleEpi.calcularVidaUtil();
            } else if (controleEpi.getCa() != null) {
                EpiService epiService = new EpiService(this);
                Epi epi = epiService.localizarPorCA(controleEpi.getCa());

                if (epi != null && controleEpi.getEpiEmpregador() != null) {
                    EpiEmpregadorOcupacaoService epiEmpregadorOcupacaoService = new EpiEmpregadorOcupacaoService(this);
                    // Uses the trabalhador field set just above, which is still null when the
                    // record had no worker.
                    EpiEmpregadorOcupacao epiEmpregadorOcupacao = epiEmpregadorOcupacaoService.carregarEpiEmpregadorOcupacao(trabalhador, controleEpi.getEpiEmpregador().getId());

                    if (epiEmpregadorOcupacao != null) {
                        novoControleEpi.setVidaUtil(epiEmpregadorOcupacao.getVidaUtilDia());
                    }
                }
            }
        }

        txtDataEntrega.setData(novoControleEpi.getDataEntrega());
        // The return-date field is shown only for write-offs. The other actions, and a null
        // action, hide it.
        String action = getIntent().getAction();
        if (action == null) {
            tilDataDevolucao.setVisibility(View.GONE);
        } else if (ACTION_COPIAR_EPI.equals(action)) {
            tilDataDevolucao.setVisibility(View.GONE);
        } else if (ACTION_COPIAR_TRABALHADOR_EPI.equals(action)) {
            // A null id makes the signature, email and scheduled-save loops skip this item.
            novoControleEpi.setId(null);
            tilDataDevolucao.setVisibility(View.GONE);
        } else if (ACTION_DAR_BAIXA_EPI.equals(action)) {
            // The loaded quantity is kept in quantidadeSalva. The worker field and delivery date
            // are locked, and the write-off date defaults to now but cannot precede the delivery
            // date.
            novoControleEpi.setQuantidadeSalva(novoControleEpi.getQuantidade());
            MyFirebaseAnalytics.logEventoFirebase("evt_ctrl_epi_deu_baixa");
            txtFuncionario.setEnabled(false);
            tilDataEntrega.setEnabled(false);
            txtDataBaixa.setData(new Date());
            txtDataBaixa.setMinDate(txtDataEntrega.getDataBR().getTime());
        } else if (ACTION_TROCAR_EPI.equals(action)) {
            novoControleEpi.setQuantidadeSalva(novoControleEpi.getQuantidade());
            MyFirebaseAnalytics.logEventoFirebase("evt_ctrl_epi_trocou");
            txtFuncionario.setEnabled(false);
            tilDataDevolucao.setVisibility(View.GONE);
        }

        // Appends the prepared record, or the blank default, to the adapter list that every later
        // step walks.
        epiAdapter.addItem(novoControleEpi);
    }

    @Override
    public void onClick(View v) {
        // Opens worker search; the chosen id returns under REQUEST_CODE_PESQUISA_TRABALHADOR.
        if (v.getId() == R.id.txtFuncionario) {
            Intent intent = new Intent(this, TrabalhadorSearchableActivity.class);
            intent.setAction("trabalhador");
            startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR);
        }
    }

    /**
     * Valid when the field yields a date. The layout and message id go to Funcoes.validarCampo,
     * whose return value becomes this method's result.
     */
    private boolean validarDataEntrega() {
        boolean valido = false;
        if (txtDataEntrega.getDataBR() != null) {
            valido = true;
        }

        return Funcoes.validarCampo(tilDataEntrega, R.string.erro_data_entrega_invalida, valido);

    }

    /**
     * Valid only once a worker is set, either from the loaded record or from the search result.
     */
    private boolean validarFuncionario() {
        boolean valido = false;
        if (trabalhador != null) {
            valido = true;
        }

        return Funcoes.validarCampo(tilFuncionario, R.string.erro_trabalhador_invalido, valido);

    }

    /**
     * Watches the delivery date text. It keeps the view only to check its id, and ignores every
     * other view.
     */
    private class MeuTextWatcher implements TextWatcher {
        private View view;

        private MeuTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (view.getId() == R.id.txtDataEntrega) {
                validarDataEntrega();

                // Marks the adapter as editing once the list holds anything.
                if (!epiAdapter.getItens().isEmpty()) {
                    epiAdapter.setFlagEditando(true);
                }

                // Before the menu exists salvarItem is null, so neither the title nor the item
                // statuses change on early text updates.
                if (salvarItem != null) {
                    trataNomeExibicaoBotaoCadastro();

                    for (ControleEpi itemControleEpi : epiAdapter.getItens()) {
                        // An item becomes "pendente" only if the date is after today and the
                        // delivery is new or the item was already scheduled. Otherwise it becomes
                        // "realizada" and is flagged as moved from schedule to delivery. Example:
                        // an existing delivered item moved to a future date stays "realizada".
                        itemControleEpi.setStatusEntrega(epiAdapter.comparaDataEntregaComAtual(txtDataEntrega.getDataBR(), "maior") && (novo || itemControleEpi.isEntregaAgendada()) ? "pendente" : "realizada");
                        if (itemControleEpi.getStatusEntrega().equals("realizada")) {
                            itemControleEpi.setDeAgendadamentoParaEntrega(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ControleEpi controleEpiPreenchido = null;

        // The last list item supplies the delivery date that every result branch stamps. The date
        // field is used only when there is no item or it has no date.
        if (epiAdapter != null && epiAdapter.getItens() != null && !epiAdapter.getItens().isEmpty()) {
            controleEpiPreenchido = epiAdapter.getItens().get(epiAdapter.getItemCount() - 1);
        }

        Date dataEntregaPreenchida = null;

        if (controleEpiPreenchido != null && controleEpiPreenchido.getDataEntrega() != null) {
            dataEntregaPreenchida = controleEpiPreenchido.getDataEntrega();
        } else {
            dataEntregaPreenchida = txtDataEntrega.getDataBR();
        }

        // Arrow cases do not fall through; each request code runs only its own block.
        switch (requestCode) {
            case Preferencias.REQUEST_CODE_ASSINATURA_ELETRONICA -> {
                if (resultCode == Activity.RESULT_OK) {
                    MyFirebaseAnalytics.logEventoFirebase("evt_ctrl_epi_assinou_trabalhador");
                    UUID idAssinatura = Funcoes.getValorUUID(data.getStringExtra("id_assinatura"));
                    AssinaturaService assinaturaService = new AssinaturaService();
                    // The signature row is read using the id the signature screen returned in its
                    // extras.
                    Assinatura assinatura = assinaturaService.localizar(idAssinatura);

                    // When devolutions exist, the old items are stored as a return only if the
                    // edited record's motive is "Substituição" and the substitution type is
                    // "devolucao". Otherwise they are stored as a discard, dated with the
                    // write-off field if set, or else the delivery field.
                    if (!(epiAdapter.getControlesEpiEditandoDevolucoes() == null) && !epiAdapter.getControlesEpiEditandoDevolucoes().isEmpty()) {
                        if (epiAdapter.getControleEpiEditando() != null) {
                            if ("Substituição".equals(epiAdapter.getControleEpiEditando().getMotivo()) && "devolucao".equals(epiAdapter.getTipoSubstituicao())) {
                                epiAdapter.salvarEpisTrocados((txtDataBaixa.getDataBR() != null ? txtDataBaixa : txtDataEntrega).getDataBR(), "devolucao");
                            } else {
                                epiAdapter.salvarEpisTrocados((txtDataBaixa.getDataBR() != null ? txtDataBaixa : txtDataEntrega).getDataBR(), "descarte");
                            }
                        }
                    }

                    // Each item with an id is stamped with user, version and unexported state, the
                    // chosen date and worker, the signature fields, an optional facial biometric,
                    // and the worker's occupation. Items without an id are skipped.
                    for (ControleEpi item : epiAdapter.getItens()) {
                        if (item.getId() == null) {
                            continue;
                        }

                        item.setUsuarioResponsavel(Moblean.getUsuarioLogado());
                        item.setVersao(System.currentTimeMillis());
                        item.setExportado(false);
                        item.setDataEntrega(dataEntregaPreenchida);
                        item.setTrabalhador(trabalhador);
                        item.setAssinadoEm(assinatura.getAssinadoEm());
                        item.setCaminhoAssinatura(assinatura.getCaminhoAssinatura());
                        item.setIdBiometria(assinatura.getIdBiometria());
                        item.setLeituraBiometria(assinatura.getLeituraBiometria());
                        item.setBiometriaFacial(null);
                        UUID idBiometriaFacial = Funcoes.getValorUUID(data.getStringExtra("id_biometria_facial"));

                        if (idBiometriaFacial != null) {
                            item.setBiometriaFacial(new BiometriaFacial(idBiometriaFacial));
                        }

                        item.setIdAssinatura(idAssinatura);
                        item.setOcupacaoProjeto(trabalhador.getOcupacaoProjeto());
                        item.setVersao(System.currentTimeMillis());
                        item.setExportado(false);

                        try {
                            BaseHelper baseHelper = BaseHelper.getInstance();
                            Dao<ControleEpi, UUID> daoControleEpi = DaoManager.createDao(baseHelper.getConnectionSource(), ControleEpi.class);
                            daoControleEpi.createOrUpdate(item);

                            EpiMovimentacaoService epiMovimentacaoService = new EpiMovimentacaoService(null);
                            // Besides the record row, a stock movement is written for the item.
                            epiMovimentacaoService.inserir(this, item);
                        } catch (SQLException e) {
                            Funcoes.mostrarMensagem(this, e.getSQLState() + ". Falha ao salvar EPI");
                            Crashlytics.logException(e);
                        }

                        setResult(Activity.RESULT_OK);
                        // finish only requests closing, so the loop goes on to save the remaining
                        // items and the code after it still runs.
                        finish();
                    }

                    // After every item is stored, the queued devolutions are written off and the
                    // app-rating prompt is marked to appear.
                    epiAdapter.darBaixaEpisTrocados();
                    AvaliarAppUtil.getInstance().marcarApresentar();

                    if (novo) {
                        MyFirebaseAnalytics.logEventoFirebase("evt_ctrl_epi_criou");
                        Funcoes.mostrarMensagem(this, R.string.sucesso_cadastro);
                    } else {
                        Funcoes.mostrarMensagem(this, R.string.sucesso_alteracao);
                    }
                } else {
                    // A refusal shows the error extra if present, else the warning extra, else the
                    // generic cancelled text.
                    if (data != null && (data.hasExtra("mensagem_erro") || data.hasExtra("mensagem_aviso"))) {
                        String mensagem = data.hasExtra("mensagem_erro") ? data.getStringExtra("mensagem_erro") : data.getStringExtra("mensagem_aviso");
                        Funcoes.mostrarMensagem(this, mensagem);
                    } else {
                        Funcoes.mostrarMensagem(this, getString(R.string.assinatura_epi_cancelada_pelo_usuario));
                    }
                }
            }
            case Preferencias.REQUEST_CODE_PESQUISA_TRABALHADOR -> {
                // Cancelling the search keeps the worker that was already chosen.
                if (resultCode == RESULT_CANCELED) {
                    return;
                }
                UUID idPesquisa = Funcoes.getValorUUID(data.getStringExtra("idPesquisa"));
                TrabalhadorService trabalhadorService = new TrabalhadorService();
                trabalhador = trabalhadorService.localizar(idPesquisa);

                if (trabalhador == null) {
                    Funcoes.mostrarMensagem(this, R.string.falha_ao_selecionar_trabalhador_tente_novamente);
                    rvEpi.setVisibility(View.GONE);
                } else {
                    // The worker's occupation id, or null, goes to the adapter, and the list
                    // appears only when the lookup found the worker.
                    epiAdapter.setIdOcupacaoProjeto(trabalhador.getOcupacaoProjeto() != null ? trabalhador.getOcupacaoProjeto().getId() : null);
                    txtFuncionario.setText(trabalhador.getNome());
                    rvEpi.setVisibility(View.VISIBLE);
                }
            }
            case Preferencias.REQUEST_CODE_PESQUISA_EPI -> {
                if (resultCode == RESULT_CANCELED) {
                    return;
                }

                try {
                    // The employer item id is optional. When it is absent or not found, the EPI is
                    // read by the long "idEpi" extra, which defaults to 0.
                    UUID epiEmpregadorId = Funcoes.getValorUUID(data.getStringExtra("idPesquisa"));
                    UUID epiEmpregadorOcupacaoId = Funcoes.getValorUUID(data.getStringExtra("idEpiEmpregadorOcupacao"));
                    EpiEmpregador epiEmpregador = null;


                    if(epiEmpregadorId != null){
                        Dao<EpiEmpregador, UUID> daoEpiEmpregador = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), EpiEmpregador.class);
                        epiEmpregador = daoEpiEmpregador.queryForId(epiEmpregadorId);

                    }

                    Epi epi = null;

                    if (epiEmpregador != null) {
                        epi = epiEmpregador.getEpi();
                    } else {
                        Long idEpi = data.getLongExtra("idEpi", 0L);
                        Dao<Epi, Long> daoEpi = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Epi.class);
                        epi = daoEpi.queryForId(idEpi);
                    }

                    // Builds one new line with a fresh id. Its equipment name gets the employer
                    // suffix in parentheses when there is one; for example "Luva" with suffix "G"
                    // becomes "Luva (G)".
                    ControleEpi controleEpi = new ControleEpi();
                    controleEpi.setId(UuidGenerator.getInstance().generate());
                    controleEpi.setUsuarioResponsavel(Moblean.getUsuarioLogado());
                    controleEpi.setEpi(epi);
                    controleEpi.setCa(epi.getCa());

                    String nomeEquipamento = epi.getEquipamento();

                    if (epiEmpregador != null && epiEmpregador.getSufixo() != null && !epiEmpregador.getSufixo().isEmpty()) {
                        nomeEquipamento += " (" + epiEmpregador.getSufixo() + ")";
                    }

                    controleEpi.setNomeEquipamento(nomeEquipamento);
                    controleEpi.setValidade(epi.getValidade());

                    controleEpi.setQuantidade(1);
                    controleEpi.setDataEntrega(dataEntregaPreenchida);

                    if (trabalhador != null) {
                        controleEpi.setTrabalhador(trabalhador);
                        // The worker's term signature is attached only when it has an id.
                        controleEpi.setAssinaturaTermo(trabalhador.getAssinatura() != null && trabalhador.getAssinatura().getId() != null ? trabalhador.getAssinatura() : null);
                    }

                    controleEpi.setEpiEmpregador(epiEmpregador);

                    // Lifetime precedence: the occupation configuration's days, then the employer
                    // item's days, and otherwise 1.
                    if (epiEmpregadorOcupacaoId != null) {
                        Dao<EpiEmpregadorOcupacao, UUID> daoEpiEmpregadorOcupacao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), EpiEmpregadorOcupacao.class);
                        EpiEmpregadorOcupacao epiEmpregadorOcupacao = daoEpiEmpregadorOcupacao.queryForId(epiEmpregadorOcupacaoId);
                        controleEpi.setVidaUtil(epiEmpregadorOcupacao.getVidaUtilDia());
                    } else if (epiEmpregador != null) {
                        controleEpi.setVidaUtil(epiEmpregador.getVidaUtilDia());
                    } else {
                        controleEpi.setVidaUtil(1);
                    }
                    // The planned return is derived from the delivery date and lifetime before
                    // editar places the line in the adapter.
                    controleEpi.calcularPrevisaoDevolucao();
                    epiAdapter.editar(controleEpi);
                } catch (SQLException e) {
                    Crashlytics.logException(e);
                }
            }
            // Fingerprint and facial results share this branch. They follow the same save steps as
            // the drawn signature, and a face signature is marked on each item through the
            // "id_biometria_facial" extra.
            case Preferencias.REQUEST_CODE_ASSINATURA_BIOMETRIA_FACIAL, Preferencias.REQUEST_CODE_ASSINATURA_BIOMETRIA -> {
                if (resultCode == Activity.RESULT_OK) {
                    MyFirebaseAnalytics.logEventoFirebase("evt_ctrl_epi_assinou_trabalhador");
                    UUID idAssinatura = Funcoes.getValorUUID(data.getStringExtra("id_assinatura"));
                    AssinaturaService assinaturaService = new AssinaturaService();
                    Assinatura assinatura = assinaturaService.localizar(idAssinatura);

                    if (!(epiAdapter.getControlesEpiEditandoDevolucoes() == null) && !epiAdapter.getControlesEpiEditandoDevolucoes().isEmpty()) {
                        if (epiAdapter.getControleEpiEditando() != null) {
                            if ("Substituição".equals(epiAdapter.getControleEpiEditando().getMotivo()) && "devolucao".equals(epiAdapter.getTipoSubstituicao())) {
                                epiAdapter.salvarEpisTrocados((txtDataBaixa.getDataBR() != null ? txtDataBaixa : txtDataEntrega).getDataBR(), "devolucao");
                            } else {
                                epiAdapter.salvarEpisTrocados((txtDataBaixa.getDataBR() != null ? txtDataBaixa : txtDataEntrega).getDataBR(), "descarte");
                            }
                        }
                    }

                    // Same stamping and persistence as the drawn-signature branch; only items with
                    // an id are stored.
                    for (ControleEpi item : epiAdapter.getItens()) {
                        if (item.getId() == null) {
                            continue;
                        }

                        item.setUsuarioResponsavel(Moblean.getUsuarioLogado());
                        item.setVersao(System.currentTimeMillis());
                        item.setExportado(false);
                        item.setDataEntrega(dataEntregaPreenchida);
                        item.setTrabalhador(trabalhador);
                        item.setAssinadoEm(assinatura.getAssinadoEm());
                        item.setCaminhoAssinatura(assinatura.getCaminhoAssinatura());
                        item.setIdBiometria(assinatura.getIdBiometria());
                        item.setLeituraBiometria(assinatura.getLeituraBiometria());
                        item.setBiometriaFacial(null);
                        UUID idBiometriaFacial = Funcoes.getValorUUID(data.getStringExtra("id_biometria_facial"));

                        if (idBiometriaFacial != null) {
                            item.setBiometriaFacial(new BiometriaFacial(idBiometriaFacial));
                        }

                        item.setIdAssinatura(idAssinatura);
                        item.setOcupacaoProjeto(trabalhador.getOcupacaoProjeto());
                        item.setVersao(System.currentTimeMillis());
                        item.setExportado(false);

                        try {
                            BaseHelper baseHelper = BaseHelper.getInstance();
                            Dao<ControleEpi, UUID> daoControleEpi = DaoManager.createDao(baseHelper.getConnectionSource(), ControleEpi.class);
                            daoControleEpi.createOrUpdate(item);

                            EpiMovimentacaoService epiMovimentacaoService = new EpiMovimentacaoService(null);
                            epiMovimentacaoService.inserir(this, item);
                        } catch (SQLException e) {
                            Funcoes.mostrarMensagem(this, e.getSQLState() + ". Falha ao salvar EPI");
                            Crashlytics.logException(e);
                        }

                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    // Queued devolutions are written off once the loop has stored every item.
                    epiAdapter.darBaixaEpisTrocados();
                    AvaliarAppUtil.getInstance().marcarApresentar();

                    if (novo) {
                        MyFirebaseAnalytics.logEventoFirebase("evt_ctrl_epi_criou");
                        Funcoes.mostrarMensagem(this, R.string.sucesso_cadastro);
                    } else {
                        Funcoes.mostrarMensagem(this, R.string.sucesso_alteracao);
                    }
                } else {
                    if (data != null && (data.hasExtra("mensagem_erro") || data.hasExtra("mensagem_aviso"))) {
                        String mensagem = data.hasExtra("mensagem_erro") ? data.getStringExtra("mensagem_erro") : data.getStringExtra("mensagem_aviso");
                        Funcoes.mostrarMensagem(this, mensagem);
                    } else {
                        Funcoes.mostrarMensagem(this, getString(R.string.assinatura_epi_cancelada_pelo_usuario));
                    }
                }
            }
            default -> {}
        }
    }

    @Override
    protected void salvar() {
        ((InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txtFuncionario.getWindowToken(), 0);
        // Each validator sits left of && and so always runs. Every field error appears in one pass
        // instead of stopping at the first.
        boolean formularioValido = validarFuncionario();
        formularioValido = validarEpi() && formularioValido;
        formularioValido = validarDataEntrega() && formularioValido;
        formularioValido = validarEstoque() && formularioValido;

        if (!formularioValido) {
            return;
        }
        String action = getIntent().getAction();
        // The three outcomes are: a write-off asks discard or return, a non-pending list asks for
        // a signature, and a pending list is stored without one.
        if (ACTION_DAR_BAIXA_EPI.equals(action)) {
            final String[] opcoes = {getString(R.string.descartar_epi), getString(R.string.devolver_epi)};
            // A one-element array lets the anonymous listeners change the choice; -1 means nothing
            // is selected yet.
            final int[] itemSelecionado = {-1};

            // The positive button gets no listener here. It is wired in onShow, so a click with no
            // choice shows a message and leaves the dialog open instead of closing it.
            Dialog dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.o_que_fazer_epi_substituido)
                    .setSingleChoiceItems(opcoes, itemSelecionado[0], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            itemSelecionado[0] = which;
                        }
                    })
                    .setPositiveButton(R.string.confirmar, null)
                    .create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int opcao = itemSelecionado[0];

                            if (opcao != 1 && opcao != 0) {
                                Funcoes.mostrarMensagem(CadastroControleEpiActivity.this, getString(R.string.necessario_marcar_opcao_devolucao));
                            } else {
                                // Index 1 is the return option and index 0 the discard option,
                                // matching the order of opcoes.
                                if (itemSelecionado[0] == 1) {
                                    epiAdapter.salvarEpisTrocados((txtDataBaixa.getDataBR() != null ? txtDataBaixa : txtDataEntrega).getDataBR(), "devolucao");
                                } else {
                                    epiAdapter.salvarEpisTrocados((txtDataBaixa.getDataBR() != null ? txtDataBaixa : txtDataEntrega).getDataBR(), "descarte");
                                }

                                // Devolutions are stored and then written off before the activity
                                // reports success and closes.
                                epiAdapter.darBaixaEpisTrocados();
                                Funcoes.mostrarMensagem(CadastroControleEpiActivity.this, R.string.sucesso_alteracao);
                                setResult(Activity.RESULT_OK);
                                finish();
                                dialog.dismiss();
                            }
                        }
                    });
                }
            });
            dialog.show();
        } else if (!epiAdapter.getItens().isEmpty() && !"pendente".equals(epiAdapter.getItens().get(0).getStatusEntrega())) {
            // For a plain edit, saving stops when a conflicting delivered EPI exists;
            // temTrocasPendentesEntregaAgendada shows the message.
            if (!novo && !(action != null && (action.equals(ACTION_TROCAR_EPI) || action.equals(ACTION_DAR_BAIXA_EPI))) && temTrocasPendentesEntregaAgendada()) {
                return;
            }

            // All three buttons get null listeners and are wired in onShow, so each click decides
            // for itself whether the dialog closes.
            Dialog dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.assinatura_controle_epi)
                    .setMessage(R.string.alerta_assinatura_controle_epi)
                    .setPositiveButton(R.string.assinatura, null)
                    .setNegativeButton(R.string.biometria, null)
                    .setNeutralButton(R.string.email, null)
                    .create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    AlertDialog alertDialog = ((AlertDialog) dialog);
                    Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            abrirAssinaturaActivity();
                            dialog.dismiss();
                        }
                    });

                    Button button2 = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    button2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (!v.isActivated()) {
                                return;
                            }

                            PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                            popupMenu.inflate(R.menu.menu_biometria);
                            // Fingerprint is offered only while a reader is connected, and face
                            // only when the worker has a face on record.
                            popupMenu.getMenu().findItem(R.id.item_digital).setEnabled(BiometriaActivity.leitorConectado(getActivity()));
                            popupMenu.getMenu().findItem(R.id.item_facial).setEnabled(trabalhador.temBiometriaFacial());

                            popupMenu.setOnMenuItemClickListener(item -> {
                                switch (item.getItemId()) {
                                    case R.id.item_digital -> {
                                        // A disabled item shows the reader error and returns
                                        // false, leaving the popup's default handling to run.
                                        if (v.isActivated() && item.isEnabled()) {
                                            abrirBiometriaActivity();
                                            dialog.dismiss();
                                        } else {
                                            Funcoes.mostrarMensagem(CadastroControleEpiActivity.this, BiometriaActivity.getError());
                                            return false;
                                        }
                                    }
                                    case R.id.item_facial -> {
                                        if (v.isActivated() && item.isEnabled()) {
                                            // Sends the same four extras as the other signature
                                            // screens plus the "assinar" action. The result lands
                                            // in the shared biometric branch.
                                            String signatureSource = null;

                                            if (epiAdapter != null && epiAdapter.getControleEpiEditando() != null) {
                                                signatureSource = Funcoes.getStringUUID(epiAdapter.getControleEpiEditando().getId());
                                            }

                                            String signerId = null;

                                            if (trabalhador != null) {
                                                signerId = Funcoes.getStringUUID(trabalhador.getId());
                                            }

                                            Intent intent = new Intent(getActivity(), BiometriaFacialActivity.class);
                                            intent.putExtra("signature_source", signatureSource);
                                            intent.putExtra("signature_type", AssinaturaTipo.ASSINATURA_CONTROLE_EPI.getFolder());
                                            intent.putExtra("signer_id", signerId);
                                            intent.putExtra("signer_type", SignerType.EMPLOYEE.getPrefix());
                                            intent.setAction("assinar");
                                            startActivityForResult(intent, Preferencias.REQUEST_CODE_ASSINATURA_BIOMETRIA_FACIAL);
                                            dialog.dismiss();
                                        } else {
                                            Funcoes.mostrarMensagem(CadastroControleEpiActivity.this, getString(R.string.sem_face_cadastrada));
                                            return false;
                                        }
                                    }
                                }

                                return true;
                            });

                            popupMenu.show();
                        }
                    });

                    Button button3 = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    button3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Works only when the worker has both CPF and email, as decided below.
                            // The items are stored unsigned, with their signature fields cleared
                            // and the worker set, and the activity closes.
                            if (!v.isActivated()) {
                                Funcoes.mostrarMensagem(CadastroControleEpiActivity.this, getString(R.string.erro_pre_requisitos_solicitar_assinatura_por_email));
                                return;
                            }

                            try {
                                Dao<ControleEpi, UUID> daoControleEpi = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ControleEpi.class);
                                limparCamposEpiParaAssinatura(epiAdapter.getItens());

                                for (ControleEpi itemControleEpi : epiAdapter.getItens()) {
                                    if (itemControleEpi.getId() == null || itemControleEpi.getId().equals("")) {
                                        continue;
                                    }

                                    itemControleEpi.setTrabalhador(trabalhador);
                                    daoControleEpi.createOrUpdate(itemControleEpi);
                                }
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                                Funcoes.mostrarMensagem(CadastroControleEpiActivity.this, "Falha ao salvar EPI");
                                return;
                            }

                            dialog.dismiss();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });

                    // This is the same neutral button wired just above. Its activated state is set
                    // after the listener, but the listener reads it only at click time.
                    Button buttonEnviarEmail = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                    if (!Strings.isNullOrEmpty(trabalhador.getCpf())
                            && !Strings.isNullOrEmpty(trabalhador.getEmail())) {
                        buttonEnviarEmail.setActivated(true);
                    } else {
                        buttonEnviarEmail.setActivated(false);
                        buttonEnviarEmail.setTextColor(ContextCompat.getColor(CadastroControleEpiActivity.this, R.color.disabled_color));
                    }

                    Button buttonBiometria = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                    // Biometrics stays available when either a reader is connected or the worker
                    // has a face on record.
                    if (!BiometriaActivity.leitorConectado(CadastroControleEpiActivity.this) && !trabalhador.temBiometriaFacial()) {
                        buttonBiometria.setActivated(false);
                        buttonBiometria.setTextColor(ContextCompat.getColor(CadastroControleEpiActivity.this, R.color.disabled_color));
                    } else {
                        buttonBiometria.setActivated(true);
                    }
                }
            });
            dialog.show();
        } else {
            // A scheduled delivery is stored with its signature fields cleared, skipping items
            // without an id, and no signature is requested.
            limparCamposEpiParaAssinatura(epiAdapter.getItens());
            try {
                Dao<ControleEpi, UUID> daoControleEpi = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ControleEpi.class);

                for (ControleEpi itemControleEpi : epiAdapter.getItens()) {
                    if (itemControleEpi.getId() == null || itemControleEpi.getId().equals("")) {
                        continue;
                    }
                    itemControleEpi.setTrabalhador(trabalhador);
                    daoControleEpi.createOrUpdate(itemControleEpi);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                Funcoes.mostrarMensagem(this, "Falha ao salvar EPI");
                return;
            }

            Toast.makeText(this, "Entrega agendada com sucesso!", Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Clears the signature path, timestamp and fingerprint id, marks each record unexported and
     * gives it a new version. The argument only gates on being non-empty; the records reset are
     * the adapter's items.
     */
    private void limparCamposEpiParaAssinatura(List<ControleEpi> epis) {
        if (epis != null && !epis.isEmpty()) {
            for (ControleEpi controleEpi : epiAdapter.getItens()) {
                controleEpi.setAssinadoEm(null);
                controleEpi.setCaminhoAssinatura(null);
                controleEpi.setExportado(false);
                controleEpi.setVersao(System.currentTimeMillis());
                controleEpi.setIdBiometria(null);
            }
        }
    }

    /**
     * Looks at items with an id and a worker whose delivery date is not before today. For each,
     * the service looks for another delivered record with the same worker, CA, employer item and
     * date. The first match not already queued for devolution shows a message and returns true.
     */
    private boolean temTrocasPendentesEntregaAgendada() {
        List<ControleEpi> agendamentos = new ArrayList();

        for (ControleEpi item : epiAdapter.getItens()) {
            if (item.getId() != null) {
                agendamentos.add(item);
            }
        }
        ControleEpiService controleEpiService = new ControleEpiService();

        for (ControleEpi itemControleEpi : agendamentos) {
            boolean isDataEntregaAnterior = epiAdapter.comparaDataEntregaComAtual(itemControleEpi.getDataEntrega(), "menor");

            if (itemControleEpi.getTrabalhador() != null && !isDataEntregaAnterior) {
                List<ControleEpi> controlesComEpiPendenteAgendamento = controleEpiService.localizarEpiEntregue(itemControleEpi.getId(), itemControleEpi.getTrabalhador().getId(), itemControleEpi.getCa(), itemControleEpi.getEpiEmpregador(), itemControleEpi.getDataEntrega());

                if (controlesComEpiPendenteAgendamento != null && !controlesComEpiPendenteAgendamento.isEmpty() && !verificarSeEpiJaExisteNaListaDevolucao(itemControleEpi)) {
                    Funcoes.mostrarMensagem(this, getString(R.string.pending_exchange_of_ppe));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An existing record shows change-schedule only when the date is after today and it was
     * scheduled. A new delivery with a future date becomes "agendar", all its items turn
     * "pendente" and the user is told.
     */
    private void trataNomeExibicaoBotaoCadastro() {
        if (epiAdapter.getControleEpiEditando() != null && !novo) {
            if (epiAdapter.comparaDataEntregaComAtual(txtDataEntrega.getDataBR(), "maior") && epiAdapter.getControleEpiEditando().isEntregaAgendada()) {
                salvarItem.setTitle(R.string.alterar_agendamento);
            } else {
                salvarItem.setTitle(R.string.salvar);
            }
        } else if (epiAdapter.comparaDataEntregaComAtual(txtDataEntrega.getDataBR(), "maior")) {
            salvarItem.setTitle(R.string.agendar);

            for (ControleEpi itemControleEpi : epiAdapter.getItens()) {
                itemControleEpi.setStatusEntrega("pendente");
            }
            Funcoes.mostrarMensagem(getActivity(), "Você selecionou uma data posterior a data atual, portanto a entrega de epi será agendada.");
        } else {
            salvarItem.setTitle(R.string.salvar);
        }
    }

    /**
     * Public accessors, so code holding this activity can read the date field and the new-delivery
     * flag.
     */
    public DatePickerEditText getTxtDataEntrega() {
        return txtDataEntrega;
    }

    public boolean isNovo() {
        return novo;
    }

    /**
     * At least one item must have a CA. An item with an id but no CA fails at once, while a blank
     * item with neither is ignored. Example: [blank, item with CA] passes; [item with id, no CA]
     * fails.
     */
    private boolean validarEpi() {
        boolean valido = false;

        for (ControleEpi item : epiAdapter.getItens()) {
            if (item.getCa() != null) {
                valido = true;
            } else if (item.getId() != null) {
                Funcoes.mostrarMensagem(this, "Existe um EPI sem CA em sua lista. Verifique e exporte novamente.");
                return false;
            }
        }

        if (!valido) {
            Funcoes.mostrarMensagem(this, getString(R.string.insira_ao_menos_1_epi_entrega));
        }

        return valido;
    }

    /**
     * Acts only when the radio button ends up checked. Index 0 sets "descarte" and 1 sets
     * "devolucao", and confirming with no choice leaves the adapter's type unchanged.
     */
    public void onSubstituicaoClicked(View view) {
        final String[] opcoes = {"Descartar", "Devolver para o estoque"};
        final int[] itemSelecionado = {-1};
        boolean checked = ((RadioButton) view).isChecked();

        if (checked) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("O que deseja fazer com o epi substituido?")
                    .setSingleChoiceItems(opcoes, itemSelecionado[0], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            itemSelecionado[0] = which;
                        }
                    })
                    .setPositiveButton(R.string.confirmar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int opcao = itemSelecionado[0];

                            if (opcao == 0) {
                                epiAdapter.setTipoSubstituicao("descarte");
                            } else if (opcao == 1) {
                                epiAdapter.setTipoSubstituicao("devolucao");
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Skipped for write-offs, which return items rather than take them. Otherwise the first item
     * whose employer stock is below its quantity fails; example: stock 2 and quantity 3 fails.
     * Items without an employer item are not checked.
     */
    private boolean validarEstoque() {
        if (bloquearEstoqueNegativo && !ACTION_DAR_BAIXA_EPI.equals(getIntent().getAction())) {
            for (ControleEpi itemControleEpi : epiAdapter.getItens()) {
                if (itemControleEpi.getEpiEmpregador() != null && itemControleEpi.getEpiEmpregador().getQuantidadeEstoque() < itemControleEpi.getQuantidade()) {
                    Funcoes.mostrarMensagem(this, getString(R.string.erro_estoque_insuficiente_epi, itemControleEpi.getCa()));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs only while the client limits EPI access. It closes the screen when the occupation
     * configuration or the employer item carries an exclusion time. finish only schedules closing,
     * so onCreate carries on afterwards.
     */
    private void validarTrocaEpi(ControleEpi controleEpi) throws SQLException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        boolean verificar = preferences.getBoolean(Preferencias.getParametroCliente(ClienteParametro.LIMITAR_ACESSO_EPI), false);

        if (!verificar) {
            return;
        }

        if (controleEpi != null && controleEpi.getEpiEmpregador() != null && controleEpi.getOcupacaoProjeto() != null) {
            EpiEmpregadorOcupacaoDao epiEmpregadorOcupacaoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), EpiEmpregadorOcupacao.class);
            EpiEmpregadorOcupacao epiEmpregadorOcupacao = epiEmpregadorOcupacaoDao.localizarPorIdEpiEmpregador(controleEpi.getEpiEmpregador(), controleEpi.getOcupacaoProjeto());

            if (epiEmpregadorOcupacao != null && epiEmpregadorOcupacao.getExcluidoEm() != null) {
                Funcoes.mostrarMensagem(this, getString(R.string.troca_epi_nao_configurado));
                finish();
            }
        }

        if (controleEpi != null && controleEpi.getEpiEmpregador() != null && controleEpi.getEpiEmpregador().getExcluidoEm() != null) {
            Funcoes.mostrarMensagem(this, getString(R.string.troca_epi_nao_configurado));
            finish();
        }
    }

    /**
     * An item counts as already queued when EPI id, CA (null-safe) and equipment name all match an
     * entry in the adapter's devolution list.
     */
    private boolean verificarSeEpiJaExisteNaListaDevolucao(ControleEpi controleEpi) {
        if (!epiAdapter.getControlesEpiDevolucao().isEmpty()) {
            for (ControleEpi itemControleEpi : epiAdapter.getControlesEpiDevolucao()) {
                if (itemControleEpi.getEpi().getId().equals(controleEpi.getEpi().getId()) && Objects.equals(itemControleEpi.getCa(), controleEpi.getCa()) && itemControleEpi.getNomeEquipamento().equals(controleEpi.getNomeEquipamento())) {
                    return true;
                }
            }
        }

        return false;
    }

}
