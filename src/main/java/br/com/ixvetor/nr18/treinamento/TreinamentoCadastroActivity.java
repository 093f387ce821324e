/*
 * Screen to create, edit or delete a training model, or a DDS model when launched with the action
 * "action_dds". onCreate binds the views and loads the record named by the "id" extra, if there is
 * one. It then hides the fields DDS does not use, and carregarCampos fills the form from the
 * loaded record or a new one. Tapping the code field opens a search screen, and its result fills
 * in the code, validity, syllabus and duration. salvar validates, copies the form into the record
 * with preencherObjeto and calls createOrUpdate. excluir sets excluidoEm and runs an update
 * instead, and both paths finish with RESULT_OK once the write succeeds.
 */
package br.com.ixvetor.nr18.treinamento;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.BaseActivityCadastro;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.MascaraHoraMinuto;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

public class TreinamentoCadastroActivity extends BaseActivityCadastro implements View.OnClickListener {

    private MaterialCheckBox ckExibirNoCracha;
    private MaterialSpinner spModalidade;
    private TextInputLayout tilDescricao;
    private TextInputLayout tilObservacao;
    private TextInputLayout tilSigla;
    /**
     * Null until onCreate loads it; carregarCampos creates one when nothing was loaded.
     */
    private Treinamento treinamento;
    private TextInputEditText txtCodigo;
    private TextInputEditText txtDescricao;
    private TextInputEditText txtDuracaoHoras;
    private TextInputEditText txtObservacao;
    private TextInputEditText txtSigla;
    private TextInputEditText txtValidadeDias;
    private boolean typeDds = false;
    /**
     * True only when a record was loaded by id; decides whether the delete menu item is shown.
     */
    private boolean registroExistente = false;

    private void carregarCampos() {
        // New records get a generated UUID, the selected project's client, zero hours and zero
        // days of validity.
        if (treinamento == null) {
            treinamento = new Treinamento();
            treinamento.setId(UuidGenerator.getInstance().generate());
            treinamento.setCliente(Moblean.getProjetoSelecionado().getCliente());
            treinamento.setDuracaoHoras((double) 0);
            treinamento.setValidadeDias(0);
        }

        // DDS values are forced onto new and existing records alike: fixed code 9999, not on
        // badge, validity 0, modality 1. Their fields are hidden, but they still receive text
        // here, so preencherObjeto reads the same values back, e.g. txtValidadeDias holds "0" and
        // saves 0.
        if (typeDds) {
            treinamento.setTreinamentoCodigo(new TreinamentoCodigoService(this).get(9999L));
            treinamento.setExibirNoCracha(false);
            treinamento.setValidadeDias(0);
            treinamento.setModalidade(1);
        }

        if (treinamento.getTreinamentoCodigo() != null) {
            txtCodigo.setText(String.format("%s - %s", treinamento.getTreinamentoCodigo().getCodigo(), treinamento.getTreinamentoCodigo().getDescricao()));
        }
        txtDescricao.setText(treinamento.getDescricao());
        if (treinamento.getDuracaoHoras() != null) {
            txtDuracaoHoras.setText(MascaraHoraMinuto.format(treinamento.getDuracaoHoras()));
        }
        if (treinamento.getSigla() != null) {
            txtSigla.setText(treinamento.getSigla());
        }
        if (treinamento.getModalidade() != null) {
            // Spinner positions are shifted by one because position 0 means no modality, as
            // preencherObjeto's > 0 check shows; the modality at list index 0 is selected as
            // position 1.
            spModalidade.setSelection(TreinamentoModalidade.TREINAMENTO_MODALIDADES.indexOf(TreinamentoModalidade.get(treinamento.getModalidade())) + 1);
        }

        if (treinamento.getValidadeDias() != null) {
            txtValidadeDias.setText(String.valueOf(treinamento.getValidadeDias()));
        }
        txtObservacao.setText(treinamento.getObservacao());

        ckExibirNoCracha.setChecked(treinamento.isExibirNoCracha());
    }

    private void excluir() {
        try {
            Dao<Treinamento, UUID> treinamentoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Treinamento.class);

            // Deletion is an update, not a row removal; preencherObjeto runs next, so form edits,
            // a new versao and exportado=false are saved with the timestamp.
            treinamento.setExcluidoEm(new Date());
            preencherObjeto();
            treinamentoDao.update(treinamento);
            setResult(RESULT_OK, getIntent());

        } catch (SQLException e) {
            br.com.ixvetor.utils.Crashlytics.logException(e);
        }
        // Runs even after an SQLException; in that case setResult was never called, so the caller
        // does not get RESULT_OK.
        finish();
    }

    private void preencherObjeto() {
        treinamento.setDescricao(txtDescricao.getText().toString());
        treinamento.setDuracaoHoras(MascaraHoraMinuto.parse(txtDuracaoHoras.getText().toString()));
        treinamento.setSigla(txtSigla.getText().toString());
        // Position 0 is the empty choice and stores null.
        treinamento.setModalidade(spModalidade.getSelectedItemPosition() > 0
                ? ((TreinamentoModalidade) spModalidade.getSelectedItem()).getCodigo() : null);
        // An empty field stores null; other text goes through Integer.parseInt, which throws on
        // anything that is not a valid integer.
        treinamento.setValidadeDias(!txtValidadeDias.getText().toString().isEmpty()
                ? Integer.parseInt(txtValidadeDias.getText().toString()) : null);
        treinamento.setObservacao(txtObservacao.getText().toString());
        // Each save clears exportado and sets versao to the current time.
        treinamento.setExportado(false);
        treinamento.setVersao(System.currentTimeMillis());
        treinamento.setExibirNoCracha(ckExibirNoCracha.isChecked());
    }

    private void treatDdsFields() {
        // Hides code, badge, validity and modality for DDS; carregarCampos supplies their values
        // instead.
        txtCodigo.setVisibility(typeDds ? View.GONE : View.VISIBLE);
        ckExibirNoCracha.setVisibility(typeDds ? View.GONE : View.VISIBLE);
        txtValidadeDias.setVisibility(typeDds ? View.GONE : View.VISIBLE);
        spModalidade.setVisibility(typeDds ? View.GONE : View.VISIBLE);
    }

    private boolean validarDescricao() {
        boolean valido = true;

        if (txtDescricao.getText().toString().isEmpty()) {
            valido = false;
        }

        return Funcoes.validarCampo(tilDescricao, R.string.descricao_invalida, valido);
    }

    // Only warns about a long syllabus; never blocks saving
    private boolean validarObservacao() {
        // split drops trailing empty strings, so "a\nb\n" counts as 2 lines; 45 or more lines show
        // the warning.
        boolean valido = txtObservacao.getText().toString().split("\\n").length <= 44;

        if (!valido) {
            Funcoes.mostrarMensagem(this, getString(R.string.conteudo_programatico_muito_grande));
        }

        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case Preferencias.REQUEST_CODE_PESQUISA_TREINAMENTO_CODIGO:
                if (resultCode == RESULT_CANCELED) {
                    return;
                }
                // Falls back to 0 when the search returns no "idPesquisa" extra.
                Long codigoPesquisa = data.getLongExtra("idPesquisa", 0);

                TreinamentoCodigo treinamentoCodigo = new TreinamentoCodigoService(this).get(codigoPesquisa);

                this.treinamento.setTreinamentoCodigo(treinamentoCodigo);
                txtCodigo.setText(String.format("%s - %s", treinamentoCodigo.getCodigo(), treinamentoCodigo.getDescricao()));

                // Validity is replaced only when the code defines one; the syllabus is replaced
                // even when the code has none. The duration goes only into the field and reaches
                // the record through preencherObjeto on save.
                if (treinamentoCodigo.getDiasValidade() != null) {
                    treinamento.setValidadeDias(treinamentoCodigo.getDiasValidade());
                    txtValidadeDias.setText(String.valueOf(treinamentoCodigo.getDiasValidade()));
                }
                txtObservacao.setText(treinamentoCodigo.getConteudoProgramatico());
                if (treinamentoCodigo.getCargaHoraria() != null) {
                    txtDuracaoHoras.setText(MascaraHoraMinuto.format(treinamentoCodigo.getCargaHoraria()));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.txtCodigo) {
            Intent intent = new Intent(this, TreinamentoCodigoSearchableActivity.class);
            // Keeps the DDS or training action on the search screen too.
            intent.setAction(getActivity().getIntent().getAction());
            startActivityForResult(intent, Preferencias.REQUEST_CODE_PESQUISA_TREINAMENTO_CODIGO);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        contentView = R.layout.treinamento_cadastro_activity;
        super.onCreate(savedInstanceState);

        // Must be set before treatDdsFields and carregarCampos, which both branch on it.
        typeDds = "action_dds".equals(getIntent().getAction());

        tilDescricao = findViewById(R.id.tilDescricao);

        txtDescricao = findViewById(R.id.txtDescricao);
        txtDescricao.addTextChangedListener(new MeuTextWatcher(txtDescricao));

        txtCodigo = findViewById(R.id.txtCodigo);
        txtCodigo.setOnClickListener(this);

        tilSigla = findViewById(R.id.tilSigla);
        txtSigla = findViewById(R.id.txtSigla);

        ckExibirNoCracha = findViewById(R.id.ckExibirNoCracha);

        txtDuracaoHoras = findViewById(R.id.txtDuracaoHoras);
        txtDuracaoHoras.addTextChangedListener(new MascaraHoraMinuto());
        // Fires on both gaining and losing focus; parsing then formatting rewrites whatever was
        // typed into the mask's standard form.
        txtDuracaoHoras.setOnFocusChangeListener((v, hasFocus) -> this.txtDuracaoHoras.setText(MascaraHoraMinuto.format(MascaraHoraMinuto.parse(txtDuracaoHoras.getText().toString()))));

        spModalidade = findViewById(R.id.spModalidade);
        ArrayAdapter adapterModalidade = Funcoes.preencheArrayAdapterFiltro(this, TreinamentoModalidade.TREINAMENTO_MODALIDADES);
        spModalidade.setAdapter(adapterModalidade);

        txtValidadeDias = findViewById(R.id.txtValidadeDias);

        tilObservacao = findViewById(R.id.tilObservacao);
        txtObservacao = findViewById(R.id.txtObservacao);

        setTitle(typeDds ? R.string.dds_model : R.string.training_model);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle("Novo Registro");
        }
        if (getIntent().hasExtra("id")) {
            try {
                UUID id = Funcoes.getValorUUID(getIntent().getStringExtra("id"));
                Dao<Treinamento, UUID> treinamentoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Treinamento.class);
                // An unknown id yields null, and the screen then proceeds as a new record with a
                // fresh UUID.
                treinamento = treinamentoDao.queryForId(id);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setSubtitle("Alterando Registro");
                }
            } catch (SQLException e) {
                br.com.ixvetor.utils.Crashlytics.logException(e);
            }
        }

        // Must be computed before carregarCampos, which turns a null treinamento into a new one.
        registroExistente = treinamento != null;

        treatDdsFields();

        carregarCampos();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Only loaded records offer delete.
        if (registroExistente) {
            getMenuInflater().inflate(R.menu.excluir, menu);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_excluir:
                // The delete permission depends on the screen type, as on the list's edit icon.
                if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(this, typeDds ? Permissao.DDS_DELETE : Permissao.TREINAMENTO_EXCLUIR)) {
                    return false;
                }

                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.confirmacao_exclusao)
                        .setMessage(R.string.alerta_excluir_registro)
                        .setPositiveButton(R.string.sim, (dialog, which) -> excluir())
                        .setNegativeButton(R.string.nao, null)
                        .show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void salvar() throws SQLException {

        // Hides the soft keyboard before validating, so messages are not covered.
        InputMethodManager imm = (InputMethodManager) Moblean.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtDescricao.getWindowToken(), 0);

        // descricaoValida is computed first, so the description error and the syllabus warning are
        // both shown, whatever the result of the other.
        boolean descricaoValida = validarDescricao();
        boolean valid = validarObservacao() && descricaoValida;

        if (!valid) {
            return;
        }

        preencherObjeto();
        Dao<Treinamento, UUID> treinamentoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Treinamento.class);
        // createOrUpdate inserts when no row has this id and updates otherwise; its status picks
        // the message and the analytics event.
        Dao.CreateOrUpdateStatus status = treinamentoDao.createOrUpdate(treinamento);

        if (status.isCreated()) {
            MyFirebaseAnalytics.logEventoFirebase("evt_acao_criou");
            Toast.makeText(getApplicationContext(), R.string.sucesso_cadastro, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.sucesso_alteracao, Toast.LENGTH_SHORT).show();
        }

        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Rechecks the description after each edit, so its error appears or clears while typing.
     */
    private class MeuTextWatcher implements TextWatcher {
        private View view;

        private MeuTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (view.getId() == R.id.txtDescricao) {
                validarDescricao();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }
}
