/*
 * Edit form for one completed-training record held by the host
 * TreinamentoRealizadoCadastroActivity. onCreateView binds the widgets, locks them when the user
 * lacks both write permissions, hides code-related fields for code 9999, and fills them through
 * carregarCampos. Clicks open search screens whose results come back through onActivityResult to
 * set the city, the training code or a whole template. An observer on the date adapter keeps
 * start, end, due date and status in step whenever the date list changes. preencherObjeto copies
 * widget values back into the shared record.
 */
package br.com.ixvetor.nr18.treinamento;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.cidade.Cidade;
import br.com.ixvetor.nr18.cidade.SearchableCidadeActivity;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.SomaDiasTextWatcher;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.UpdateBuilder;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class TreinamentoRealizadoCadastroFragment extends Fragment implements View.OnClickListener {

    private TextInputLayout tilDescricao;
    private TextInputEditText txtDescricao;
    private TextInputEditText txtObservacao;
    private TextInputEditText txtSigla;
    private TextInputLayout tilSigla;
    private TextInputEditText txtEndereco;
    private TextInputEditText txtCidade;
    private TextInputLayout tilCodigo;
    private TextInputEditText txtCodigo;
    private TextInputEditText txtValidadeDias;
    private DatePickerEditText txtDataVencimento;
    private AppCompatSeekBar sbStatus;
    private TextView txtProgramado;
    private TextView txtEmAndamento;
    private TextView txtConcluido;
    private MaterialSpinner spModalidade;
    private MaterialCheckBox ckExibirNoCracha;
    private Button btnCarregarModelo;
    private RecyclerView rvDatas;
    /**
     * Holds the record's dates; its first and last dates drive the start, end, status and due
     * date.
     */
    private TreinamentoRealizadoDataAdapter treinamentoRealizadoDataAdapter;
    /**
     * Recomputes the due date from the dates and the validity days typed in txtValidadeDias; it is
     * also called directly after the date list changes.
     */
    private SomaDiasTextWatcher somaDiasTextWatcher;
    /**
     * Status codes in seek bar order: progress 0, 1 and 2 map to these indexes, both when loading
     * and when saving in preencherObjeto.
     */
    private static final String[] STATUS = {
            "programado",
            "em_andamento",
            "concluido"
    };

    /**
     * Derives the status by comparing the first and last dates with the current time; with no
     * dates it leaves the bar untouched.
     */
    private void calcularSituacao() {
        Date primeiraData = treinamentoRealizadoDataAdapter.getPrimeiraData();
        Date ultimaData = treinamentoRealizadoDataAdapter.getUltimaData();

        if (primeiraData == null || ultimaData == null) {
            return;
        }

        // Example: first and last dates both yesterday give concluido (progress 2); first
        // yesterday and last tomorrow give em_andamento (1); a first date still in the future, or
        // a last date exactly equal to now, falls through to programado (0).
        if (primeiraData.before(new Date()) && ultimaData.before(new Date())) {
            carregarCampoSituacao("concluido");
        } else if (primeiraData.before(new Date()) && ultimaData.after(new Date())) {
            carregarCampoSituacao("em_andamento");
        } else {
            carregarCampoSituacao("programado");
        }
    }

    /**
     * Moves the seek bar to the index of the given code; a null or unknown code matches nothing
     * and leaves the bar where it is.
     */
    private void carregarCampoSituacao(String situacao) {
        for (int i = 0; i < STATUS.length; i++) {
            if (STATUS[i].equals(situacao)) {
                sbStatus.setProgress(i);
                return;
            }
        }
    }

    /**
     * Copies the shared record into the widgets; the load-template button is shown only for a new
     * record.
     */
    private void carregarCampos() {
        if (getTreinamentoRealizado() == null) {
            return;
        }

        btnCarregarModelo.setVisibility(isNew() ? View.VISIBLE : View.GONE);

        if (getTreinamentoRealizado().getTreinamentoCodigo() != null) {
            txtCodigo.setText(String.format("%s - %s", getTreinamentoRealizado().getTreinamentoCodigo().getCodigo(), getTreinamentoRealizado().getTreinamentoCodigo().getDescricao()));
        }
        txtDescricao.setText(getTreinamentoRealizado().getDescricao());
        if (getTreinamentoRealizado().getModalidade() != null) {
            // Spinner position 0 means no selection, so the list index is shifted by one; an
            // unknown modality gives indexOf -1 and therefore position 0.
            spModalidade.setSelection(TreinamentoModalidade.TREINAMENTO_MODALIDADES.indexOf(TreinamentoModalidade.get(getTreinamentoRealizado().getModalidade())) + 1);
        }
        txtSigla.setText(getTreinamentoRealizado().getSigla());
        ckExibirNoCracha.setChecked(getTreinamentoRealizado().isExibirNoCracha());
        txtEndereco.setText(getTreinamentoRealizado().getEndereco());
        txtCidade.setText(getTreinamentoRealizado().getCidade() != null ? String.format("%s - %s", getTreinamentoRealizado().getCidade().getNome(), getTreinamentoRealizado().getCidade().getEstado().getSigla()) : null);
        if (getTreinamentoRealizado().getValidadeDias() != null) {
            txtValidadeDias.setText(String.valueOf(getTreinamentoRealizado().getValidadeDias()));
        }
        // Replacing the items and notifying fires the observer registered in onCreateView, which
        // recomputes dates and status; the stored situacao applied below then overrides the
        // computed status when it is one of the three codes.
        treinamentoRealizadoDataAdapter.setItens(getTreinamentoRealizado().getDatasAtivas());
        treinamentoRealizadoDataAdapter.notifyDataSetChanged();
        somaDiasTextWatcher.calcular();

        carregarCampoSituacao(getTreinamentoRealizado().getSituacao());
        txtObservacao.setText(getTreinamentoRealizado().getObservacao());
    }

    /**
     * True only when the record's training code number is 9999; this choice switches the
     * permissions checked, the hidden fields and the search action.
     */
    private boolean isTypeDds() {
        return getTreinamentoRealizado() != null
                && getTreinamentoRealizado().getTreinamentoCodigo() != null
                && getTreinamentoRealizado().getTreinamentoCodigo().getCodigo() == 9999L;
    }

    /**
     * Only hides fields for that code; nothing here makes them visible again.
     */
    private void applyDdsBusinessRules() {
        if (!isTypeDds()) {
            return;
        }

        spModalidade.setVisibility(View.GONE);
        ckExibirNoCracha.setVisibility(View.GONE);
        txtValidadeDias.setVisibility(View.GONE);
        tilCodigo.setVisibility(View.GONE);
        txtCodigo.setVisibility(View.GONE);
        txtDataVencimento.setVisibility(View.GONE);
    }

    /**
     * Copies the descriptive fields of the template with the given id into the shared record and
     * links the template as its model, then spreads the template duration over the dates.
     */
    private void loadFromTemplate(UUID id) throws SQLException {
        Dao<Treinamento, UUID> treinamentoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Treinamento.class);
        Treinamento treinamento = treinamentoDao.queryForId(id);
        getTreinamentoRealizado().setModelo(treinamento);
        getTreinamentoRealizado().setDescricao(treinamento.getDescricao());
        getTreinamentoRealizado().setTreinamentoCodigo(treinamento.getTreinamentoCodigo());
        getTreinamentoRealizado().setSigla(treinamento.getSigla());
        getTreinamentoRealizado().setExibirNoCracha(treinamento.isExibirNoCracha());
        getTreinamentoRealizado().setDuracaoHoras(treinamento.getDuracaoHoras());
        getTreinamentoRealizado().setModalidade(treinamento.getModalidade());
        getTreinamentoRealizado().setValidadeDias(treinamento.getValidadeDias());
        getTreinamentoRealizado().setObservacao(treinamento.getObservacao());
        updateDuration(treinamento);
    }

    // Splits the template's duration evenly across the training dates
    private void updateDuration(Treinamento treinamento) throws SQLException {
        UpdateBuilder<TreinamentoRealizado, ?> updateBuilder = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizado.class).updateBuilder();
        // Works on a new list built from getDatas(); that list is edited and then handed to
        // setDatasWriter.
        List<TreinamentoRealizadoData> datas = new ArrayList<>(getTreinamentoRealizado().getDatas());
        for (TreinamentoRealizadoData treinamentoRealizadoData : datas) {
            // Example: an 8-hour template with 3 dates gives each date 8/3 ≈ 2.67 hours; the cast
            // forces floating-point division, and an empty list skips the loop so nothing is
            // divided by zero.
            treinamentoRealizadoData.setDuracao(treinamento.getDuracaoHoras() / (double) datas.size());
        }
        // The record's exportado column is set to true in the database, the dates are written
        // through setDatasWriter, and then the column is set back to false, in that order.
        updateBuilder.updateColumnValue("exportado", true).where().eq("id", getTreinamentoRealizado().getId());
        updateBuilder.update();
        getTreinamentoRealizado().setDatasWriter(datas);
        updateBuilder.updateColumnValue("exportado", false).where().eq("id", getTreinamentoRealizado().getId());
        updateBuilder.update();
    }

    /**
     * Routes search results by request code, and each branch shows a message if the shared record
     * is missing. The city branch acts only on RESULT_OK, while the other two return only on
     * RESULT_CANCELED.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Preferencias.REQUEST_CODE_PESQUISA_CIDADE) {
            if(resultCode == Activity.RESULT_OK){
                if(getTreinamentoRealizado() == null){
                    Funcoes.mostrarMensagem(getActivity(), "Treinamento não localizado. Tente novamente");
                    return;
                }
                try {
                    Dao<Cidade, Long> cidadeDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Cidade.class);
                    // A missing idPesquisa extra falls back to id 0.
                    Cidade cidade = cidadeDao.queryForId(data.getLongExtra("idPesquisa", 0));
                    txtCidade.setText(String.format("%s - %s", cidade.getNome(), cidade.getEstado().getSigla()));
                    getTreinamentoRealizado().setCidade(cidade);
                } catch (SQLException e) {
                    // On a query failure, both the text and the record are cleared so they do not
                    // disagree, and the exception is logged.
                    txtCidade.setText("");
                    getTreinamentoRealizado().setCidade(null);
                    Crashlytics.logException(e);
                }
            }
        } else if (requestCode == Preferencias.REQUEST_CODE_PESQUISA_TREINAMENTO_CODIGO) {

            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }

            if(getTreinamentoRealizado() == null){
                Funcoes.mostrarMensagem(getActivity(), "Treinamento não localizado. Tente novamente");
                return;
            }

            Long idTreinamentoCodigo = data.getLongExtra("idPesquisa", 0);
            // The code's description, validity days, syllabus and workload then overwrite what the
            // form shows.
            TreinamentoCodigo treinamentoCodigo = new TreinamentoCodigoService(getActivity()).get(idTreinamentoCodigo);
            getTreinamentoRealizado().setTreinamentoCodigo(treinamentoCodigo);
            txtCodigo.setText(String.format("%s - %s", treinamentoCodigo.getCodigo(), treinamentoCodigo.getDescricao()));
            validarCodigo();

            if (treinamentoCodigo.getDiasValidade() != null) {
                txtValidadeDias.setText(String.valueOf(treinamentoCodigo.getDiasValidade()));
                getTreinamentoRealizado().setValidadeDias(treinamentoCodigo.getDiasValidade());
            }

            // The code's syllabus replaces any observation text already typed.
            txtObservacao.setText(treinamentoCodigo.getConteudoProgramatico());
            if (treinamentoCodigo.getCargaHoraria() != null) {
                treinamentoRealizadoDataAdapter.atualizarCargaHoraria(treinamentoCodigo.getCargaHoraria());
            }

        } else if (requestCode == Preferencias.REQUEST_CODE_PESQUISA_TREINAMENTO) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }

            if(getTreinamentoRealizado() == null){
                Funcoes.mostrarMensagem(getActivity(), "Treinamento não localizado. Tente novamente");
                return;
            }

            try {
                // Here idPesquisa arrives as a string and is converted to a UUID.
                loadFromTemplate(Funcoes.getValorUUID(data.getStringExtra("idPesquisa")));
                // After a template is loaded, the code comes from the template, so the code field
                // is locked; carregarCampos then shows the copied values.
                tilCodigo.setEnabled(false);
                txtCodigo.setEnabled(false);
                carregarCampos();
            } catch (SQLException e) {
                Crashlytics.logException(e);
            }

        }
    }

    /**
     * The status labels set progress 0, 1 or 2 to match STATUS. The template and code searches get
     * action_dds when the record uses code 9999, and each search reports back to onActivityResult
     * under its own request code.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCarregarModelo:
                Intent it = new Intent(getContext(), TreinamentoSearchableActivity.class);
                if (isTypeDds()) {
                    it.setAction("action_dds");
                }
                startActivityForResult(it, Preferencias.REQUEST_CODE_PESQUISA_TREINAMENTO);
                break;
            case R.id.txtProgramado:
                sbStatus.setProgress(0);
                break;
            case R.id.txtEmAndamento:
                sbStatus.setProgress(1);
                break;
            case R.id.txtConcluido:
                sbStatus.setProgress(2);
                break;
            case R.id.txtCidade:
                startActivityForResult(new Intent(getContext(), SearchableCidadeActivity.class), Preferencias.REQUEST_CODE_PESQUISA_CIDADE);
                break;
            case R.id.txtCodigo:
                Intent itCodigo = new Intent(getContext(), TreinamentoCodigoSearchableActivity.class);
                if (isTypeDds()) {
                    itCodigo.setAction("action_dds");
                }
                startActivityForResult(itCodigo, Preferencias.REQUEST_CODE_PESQUISA_TREINAMENTO_CODIGO);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.treinamento_realizado_cadastro_fragment, container, false);

        btnCarregarModelo = rootView.findViewById(R.id.btnCarregarModelo);
        btnCarregarModelo.setOnClickListener(this);

        sbStatus = rootView.findViewById(R.id.sbStatus);
        txtProgramado = rootView.findViewById(R.id.txtProgramado);
        txtProgramado.setOnClickListener(this);
        txtEmAndamento = rootView.findViewById(R.id.txtEmAndamento);
        txtEmAndamento.setOnClickListener(this);
        txtConcluido = rootView.findViewById(R.id.txtConcluido);
        txtConcluido.setOnClickListener(this);

        tilDescricao = rootView.findViewById(R.id.tilDescricao);
        txtDescricao = rootView.findViewById(R.id.txtDescricao);
        txtDescricao.addTextChangedListener(new MeuTextWatcher(txtDescricao));

        tilCodigo = rootView.findViewById(R.id.tilCodigo);
        txtCodigo = rootView.findViewById(R.id.txtCodigo);

        tilSigla = rootView.findViewById(R.id.tilSigla);
        txtSigla = rootView.findViewById(R.id.txtSigla);
        ckExibirNoCracha = rootView.findViewById(R.id.ckExibirNoCracha);

        txtCodigo.setOnClickListener(this);

        spModalidade = rootView.findViewById(R.id.spModalidade);
        ArrayAdapter<TreinamentoModalidade> modalidadeAdapter = Funcoes.preencheArrayAdapterFiltro(getContext(), TreinamentoModalidade.TREINAMENTO_MODALIDADES);
        spModalidade.setAdapter(modalidadeAdapter);

        txtEndereco = rootView.findViewById(R.id.txtEndereco);
        txtCidade = rootView.findViewById(R.id.txtCidade);
        txtCidade.setOnClickListener(this);

        txtValidadeDias = rootView.findViewById(R.id.txtValidadeDias);
        txtDataVencimento = rootView.findViewById(R.id.txtDataVencimento);
        txtObservacao = rootView.findViewById(R.id.txtObservacao);

        rvDatas = rootView.findViewById(R.id.rvDatasTreinamento);
        // The adapter receives the shared record, so the host activity must already hold it when
        // the view is created.
        treinamentoRealizadoDataAdapter = new TreinamentoRealizadoDataAdapter(getActivity(), getTreinamentoRealizado());
        rvDatas.setAdapter(treinamentoRealizadoDataAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setAutoMeasureEnabled(true);
        rvDatas.setLayoutManager(layoutManager);
        rvDatas.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // Whenever the date list changes, start and end are copied from the first and last dates,
        // then the due date and status are recomputed.
        treinamentoRealizadoDataAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                getTreinamentoRealizado().setDataInicio(treinamentoRealizadoDataAdapter.getPrimeiraData());
                getTreinamentoRealizado().setDataFim(treinamentoRealizadoDataAdapter.getUltimaData());

                somaDiasTextWatcher.calcular();
                calcularSituacao();
            }
        });

        // Created before carregarCampos runs, because both that method's own calcular call and the
        // observer it triggers need this watcher assigned.
        somaDiasTextWatcher = new SomaDiasTextWatcher(treinamentoRealizadoDataAdapter, txtDataVencimento, txtValidadeDias);
        txtValidadeDias.addTextChangedListener(somaDiasTextWatcher);

        // The screen is locked only when the user has neither the update nor the create
        // permission; for code 9999 the DDS permissions replace the training ones.
        boolean bloquearTela = !(Moblean.getUsuarioLogado().verificarPermissaoSemAlerta(isTypeDds() ? Permissao.DDS_UPDATE : Permissao.TREINAMENTO_ALTERAR)
                || Moblean.getUsuarioLogado().verificarPermissaoSemAlerta(isTypeDds() ? Permissao.DDS_CREATE : Permissao.TREINAMENTO_CADASTRAR));
        if (bloquearTela) {
            btnCarregarModelo.setEnabled(false);
            sbStatus.setEnabled(false);
            txtDescricao.setEnabled(false);
            txtCodigo.setEnabled(false);
            spModalidade.setEnabled(false);
            txtValidadeDias.setEnabled(false);
            rvDatas.setEnabled(false);
            txtObservacao.setEnabled(false);
            txtSigla.setEnabled(false);
            txtEndereco.setEnabled(false);
            txtCidade.setEnabled(false);
            ckExibirNoCracha.setEnabled(false);
        }

        // DDS rules run before the fields are loaded; both read the record the activity already
        // holds.
        applyDdsBusinessRules();
        carregarCampos();
        return rootView;
    }

    /**
     * The reverse of carregarCampos: it writes widget values back into the shared record.
     */
    protected void preencherObjeto() {
        // Progress indexes STATUS; for example, progress 1 stores em_andamento.
        getTreinamentoRealizado().setSituacao(STATUS[sbStatus.getProgress()]);
        getTreinamentoRealizado().setDescricao(txtDescricao.getText().toString());
        getTreinamentoRealizado().setSigla(txtSigla.getText().toString());
        getTreinamentoRealizado().setExibirNoCracha(ckExibirNoCracha.isChecked());
        // Position 0 is the empty choice and stores null.
        getTreinamentoRealizado().setModalidade(spModalidade.getSelectedItemPosition() > 0 ? ((TreinamentoModalidade) spModalidade.getSelectedItem()).getCodigo() : null);
        getTreinamentoRealizado().setEndereco(txtEndereco.getText().toString());
        // An empty validity field stores null; otherwise the text is parsed with Integer.parseInt.
        getTreinamentoRealizado().setValidadeDias(!txtValidadeDias.getText().toString().isEmpty() ? Integer.parseInt(txtValidadeDias.getText().toString()) : null);
        getTreinamentoRealizado().setDataInicio(treinamentoRealizadoDataAdapter.getPrimeiraData());
        getTreinamentoRealizado().setDataFim(treinamentoRealizadoDataAdapter.getUltimaData());
        getTreinamentoRealizado().setDataVencimento(txtDataVencimento.getDataBR());
        getTreinamentoRealizado().setObservacao(txtObservacao.getText().toString());
    }

    /**
     * A code counts as valid only when it is set; the flag and the error string go to
     * Funcoes.validarCampo on tilCodigo, and its result is returned.
     */
    public boolean validarCodigo() {
        boolean alerta = getTreinamentoRealizado().getTreinamentoCodigo() == null;
        return Funcoes.validarCampo(tilCodigo, R.string.erro_codigo_invalido, !alerta);
    }

    /**
     * The description counts as valid only when it is not empty; the flag and the error string go
     * to Funcoes.validarCampo on tilDescricao, and its result is returned.
     */
    public boolean validarDescricao() {
        boolean alerta = txtDescricao.getText().toString().isEmpty();
        return Funcoes.validarCampo(tilDescricao, R.string.descricao_invalida, !alerta);
    }

    /**
     * The record is owned by the host activity, which must be a
     * TreinamentoRealizadoCadastroActivity; every read and write in this fragment goes to that one
     * instance.
     */
    private TreinamentoRealizado getTreinamentoRealizado() {
        return ((TreinamentoRealizadoCadastroActivity) getActivity()).getTreinamentoRealizado();
    }

    /**
     * Unlike getTreinamentoRealizado, this returns false when the fragment has no activity instead
     * of casting it.
     */
    private boolean isNew() {
        return getActivity() != null && ((TreinamentoRealizadoCadastroActivity) getActivity()).isNovo();
    }

    /**
     * Revalidates the watched view after each edit; only the description field is handled.
     */
    private class MeuTextWatcher implements TextWatcher {

        private View view;

        private MeuTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            switch (view.getId()) {
                case R.id.txtDescricao:
                    validarDescricao();
                    break;
            }
        }
    }
}
