/*
 * Lists the sectors of a project's checklist history and hosts project-level checklist actions:
 * filtering, a general observation dialog, signatures by a responsible person and by the executor,
 * export and re-import. onCreate loads the project (Obra) from "parametro_id_projeto" and the
 * latest history of the globally selected project, then fills a ChecklistSetorAdapter through
 * listar(""). On first creation it calls abrirTelaParametro, which refreshes sectors, groups and
 * checklists and may start ImportacaoActivity for a result. onActivityResult reloads the history
 * and list after an import or stores the executor signature name. As ApiInterface the activity
 * forwards progress, status, errors and results to ApiResultDispatcher, and as
 * SetorAdapterListener it takes in saved sectors.
 */
package br.com.ixvetor.nr18.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.adapter.ChecklistSetorAdapter;
import br.com.ixvetor.nr18.adapter.DividerItemDecoration;
import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.checklist.ChecklistHistoricoService;
import br.com.ixvetor.nr18.checklist.ChecklistService;
import br.com.ixvetor.nr18.checklist.SetorGrupoService;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.components.TimePickerEditText;
import br.com.ixvetor.nr18.dao.ChecklistHistoricoDao;
import br.com.ixvetor.nr18.dao.ObraDao;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.interfaces.TransferenciaContext;
import br.com.ixvetor.nr18.setor.SetorAdapterListener;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class SetoresActivity extends BaseActivityListagem implements View.OnClickListener, ApiInterface, SetorAdapterListener {

    /**
     * Request code for the executor signature; the import screen uses
     * Preferencias.REQUEST_CODE_IMPORTACAO (600).
     */
    private static final int REQUEST_CODE_ASSINATURA = 1;

    private ProgressBar pbProgresso;
    private DatePickerEditText txtData;
    private TimePickerEditText txtHora;
    private TextInputLayout tilData;
    private TextInputLayout tilHora;
    /**
     * Visible when the displayed list is empty and hidden otherwise; assigned in onCreate.
     */
    private TextView txtListaVazia;
    /**
     * Loaded in onCreate; the activity finishes when it is null, and most handlers below
     * dereference it.
     */
    private Obra obra;
    /**
     * The history whose sectors are listed; it is replaced by the project's latest history after a
     * successful import.
     */
    private ChecklistHistorico historico;

    private ChecklistSetorAdapter checklistSetorAdapter;

    /**
     * An empty date shows an error and returns false. Otherwise setErrorEnabled(false) and
     * setError(null) clear the error state and return true.
     */
    private boolean validarData() {
        if (txtData.getText().toString().equals("")) {
            tilData.setError(getString(R.string.erro_data_invalida));
            return false;
        } else {
            tilData.setErrorEnabled(false);
            tilData.setError(null);
            return true;
        }
    }

    /**
     * The error is shown only when the text is non-null and empty, so null text counts as valid
     * here.
     */
    private boolean validarHora() {
        if (txtHora.getText() != null && txtHora.getText().toString().isEmpty()) {
            tilHora.setError(getString(R.string.erro_hora_invalida));
            return false;
        } else {
            tilHora.setErrorEnabled(false);
            tilHora.setError(null);
            return true;
        }
    }

    /**
     * Opens the responsible-person search in signature mode. Only the project id is sent, with no
     * sector id.
     */
    private void abrirAssinaturaActivity() {

        Intent i = new Intent(this, EncarregadoSearchableActivity.class);

        // o id do projeto do historico
        i.putExtra("parametro_id_projeto", Funcoes.getStringUUID(this.obra.getId()));

        i.setAction("action_assinatura");

        startActivity(i);
    }

    private void abrirAssinaturaExecutorActivity() {
        // ID do projeto
        String idProjeto = this.obra != null ? Funcoes.getStringUUID(this.obra.getId()) : null;

        Intent i = new Intent(this, AssinaturaActivity.class);

        // o historico de checklist do projeto
        ChecklistHistoricoService service = new ChecklistHistoricoService();
        // The newest history of the project is looked up at click time instead of using the
        // historico field.
        ChecklistHistorico historico = service.localizarUltimoHistorico(this.obra.getId());

        i.putExtra("assinatura_executor", true);
        i.putExtra("id_checklist_historico", Funcoes.getStringUUID(historico.getId()));
        i.putExtra("signature_source", idProjeto);

        // abre a tela de assinatura
        startActivityForResult(i, REQUEST_CODE_ASSINATURA);
    }

    /**
     * Always refreshes sectors, groups and checklists first. It then starts the import screen only
     * when the "importacao_mais_opcoes" extra is present or the sector list is empty. For example,
     * reopening with sectors loaded and no such extra opens nothing.
     */
    private void abrirTelaParametro() {
        Intent i = new Intent(this, ImportacaoActivity.class);
        i.putExtra("parametro_id_projeto", this.getIntent().getStringExtra("parametro_id_projeto"));
        new SetorService().atualizar(this,obra.getId());
        new SetorGrupoService().atualizar(this);
        new ChecklistService().atualizar(this);

        // Only the presence of the extra is checked; it is forwarded as true.
        if (this.getIntent().hasExtra("transferencia_automatica")) {
            i.putExtra("transferencia_automatica", true);
        }

        if (this.getIntent().hasExtra("importacao_mais_opcoes")) {
            i.putExtra("importacao_mais_opcoes", true);
            // The reload flag is forwarded with false as the default when the extra is missing.
            i.putExtra("importacao_carregar_atualizacao", this.getIntent().getBooleanExtra("importacao_carregar_atualizacao", false));
            startActivityForResult(i, Preferencias.REQUEST_CODE_IMPORTACAO);
        } else if (this.checklistSetorAdapter.getItemCount() == 0) {
            i.putExtra("transferencia_automatica", true);
            startActivityForResult(i, Preferencias.REQUEST_CODE_IMPORTACAO);
        }
    }

    @Override
    public void listar(String texto) {
        List<Setor> setores;

        // An empty text reloads from historico and stores the full list. Other text filters that
        // stored list by case-insensitive substring, e.g. "tor" matches "Torre A". Either way the
        // result becomes the displayed list.
        if (texto.equals("")) {
            setores = new SetorService().listarPorHistorico(this.historico);
            checklistSetorAdapter.setSetores(setores);
        } else {
            setores = new ArrayList<>();

            for (Setor setor : this.checklistSetorAdapter.getSetores()) {
                if (setor.getNome().toLowerCase().contains(texto.toLowerCase())) {
                    setores.add(setor);
                }
            }
        }

        checklistSetorAdapter.setSetoresDisplay(setores);
        checklistSetorAdapter.notifyDataSetChanged();

        // Visibility follows the displayed list, so a filter with no matches also shows the empty
        // message.
        if (setores.isEmpty()) {
            this.txtListaVazia.setVisibility(View.VISIBLE);
        } else {
            this.txtListaVazia.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_ASSINATURA:
                // Any result other than RESULT_OK, including a back press, is treated as
                // cancelled.
                if (resultCode != RESULT_OK) {
                    Toast.makeText(this, "Assinatura cancelada pelo usuário!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Assinatura salva com sucesso!", Toast.LENGTH_SHORT).show();
                    MyFirebaseAnalytics.logEventoFirebase("evt_chklst_assinou_executor");
                    ChecklistHistoricoService service = new ChecklistHistoricoService();
                    // The latest history is fetched again and saved with a generated file name.
                    // For current time 123456 the name is "executor-123456.png"; the signature
                    // screen does not return this name.
                    ChecklistHistorico historicoAssinado = service.localizarUltimoHistorico(obra.getId());
                    historicoAssinado.setCaminhoAssinaturaExecutor("executor-" + System.currentTimeMillis() + ".png");
                    service.salvar(historicoAssinado);
                    this.listar("");
                }

                break;
            case Preferencias.REQUEST_CODE_IMPORTACAO:
                if (resultCode == Activity.RESULT_OK) {
                    // Picks up the history the import created, so the following listar("") shows
                    // its sectors.
                    this.historico = new ChecklistHistoricoService().localizarUltimoHistorico(this.obra.getId());
                    this.listar("");
                } else {
                    // A cancelled import started from the "more options" entry closes this screen
                    // too; otherwise it stays open.
                    if (this.getIntent().hasExtra("importacao_mais_opcoes")) {
                        this.finish();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnObservacao:
                // A null result stops here without opening the dialog.
                final ChecklistHistorico historico = this.obra.projetoImportado(this);

                if (historico == null) {
                    return;
                }

                final TextInputEditText input = new TextInputEditText(this);
                // Input is capped at 255 characters and starts with the current observation.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
                input.setHint(R.string.observacao_geral_checklist);
                input.setText(historico.getObservacao());

                TextInputLayout inputLayout = new TextInputLayout(this);
                inputLayout.addView(input, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                inputLayout.setPadding(10, 20, 10, 0);

                new AlertDialog.Builder(this)
                        .setView(inputLayout)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Saved by project id through the DAO; null text is stored as an
                                // empty string. Cancel discards the edit.
                                new ChecklistHistoricoDao().alterarObservacao(obra.getId(), (input.getText() != null ? input.getText().toString() : ""));
                            }
                        })
                        .setNegativeButton(R.string.cancelar, null)
                        .show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.contentView = R.layout.activity_setores;

        super.onCreate(savedInstanceState);

        this.layout = findViewById(R.id.layout);

        // The project comes from the intent id. The history comes from the globally selected
        // project id.
        this.obra = new ObraDao().localizarPorId(Funcoes.getValorUUID(this.getIntent().getStringExtra("parametro_id_projeto")));
        this.historico = new ChecklistHistoricoService().localizarUltimoHistorico(Moblean.getIdProjetoSelecionado());

        // finish() plus return skips the rest, including the import check below.
        if (this.obra == null) {
            Funcoes.mostrarMensagem(this, this.getString(R.string.registro_projeto_nao_carregado));
            this.finish();
            return;
        } else {
            this.setTitle(getString(R.string.setores));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(this.obra.getNome());
            }

            RecyclerView rvSetores = findViewById(R.id.rvSetores);

            checklistSetorAdapter = new ChecklistSetorAdapter(this);

            rvSetores.setAdapter(checklistSetorAdapter);
            rvSetores.setLayoutManager(new LinearLayoutManager(this));
            rvSetores.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

            txtListaVazia = findViewById(R.id.txtListaVazia);

            FloatingActionButton fbObservacao = findViewById(R.id.btnObservacao);
            fbObservacao.setOnClickListener(this);
            fbObservacao.show();

            this.listar("");
        }

        // Only first creation runs the import logic, so a restore after rotation does not reopen
        // it.
        if (savedInstanceState == null) {
            this.abrirTelaParametro();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The full project menu is shown here with no items hidden.
        getMenuInflater().inflate(R.menu.menu_projeto, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        getPackageManager();

        switch (item.getItemId()) {
            // The up arrow behaves like back.
            case android.R.id.home:
                super.onBackPressed();
                return true;
            case R.id.menu_assinatura:
                // A null result cancels the action and leaves the item unhandled.
                ChecklistHistorico historico = obra.projetoImportado(this);

                if (historico == null) {
                    return false;
                }

                this.abrirAssinaturaActivity();
                return true;
            case R.id.menu_assinatura_executor:
                historico = this.obra.projetoImportado(this);

                if (historico == null) {
                    return false;
                }

                // An existing non-empty executor signature needs confirmation before re-signing.
                // "Sim" opens the signature screen and "Não" keeps the current one; the item
                // counts as handled either way.
                if (historico.getCaminhoAssinaturaExecutor() != null && !"".equals(historico.getCaminhoAssinaturaExecutor())) {
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.checklist_assinado)
                            .setMessage(R.string.alerta_checklist_assinado)
                            .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    abrirAssinaturaExecutorActivity();
                                }
                            })
                            .setNegativeButton(R.string.nao, null)
                            .show();
                } else {
                    this.abrirAssinaturaExecutorActivity();
                }

                return true;
            case R.id.menu_exportacao:
                historico = this.obra.projetoImportado(this);

                if (historico == null) {
                    return false;
                }

                // Abre a tela de exportação
                Intent i = new Intent(this, ExportacaoActivity.class);
                i.putExtra("parametro_id_projeto", Funcoes.getStringUUID(this.obra.getId()));
                i.putExtra("tipo_exportacao", "tipo_exportacao_checklist");
                MyFirebaseAnalytics.logEventoFirebase("evt_chklst_export");
                startActivity(i);
                return true;
            case R.id.menu_importacao:
                // Re-import needs a project that was already exported. It refreshes sectors and
                // checklists but not groups, and opens no import screen.
                if (!this.obra.isExportado()) {
                    Toast.makeText(this, R.string.mensagem_projeto_nao_exportado, Toast.LENGTH_LONG).show();
                    return false;
                }
                new SetorService().atualizar(this,obra.getId());
                new ChecklistService().atualizar(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.relistar();
    }

    // RETROFIT

    public void alterarSetor(Setor setor) {
        SetorService setorService = new SetorService();
        setorService.alterarSetor(setor, this, this, this);
    }

    @Override
    public void atualizaAdapter() {
        checklistSetorAdapter.notifyDataSetChanged();
    }

    @Override
    public void onProgress(int progresso, String retorno) {
        ApiResultDispatcher.handleProgress(this, progresso, retorno);
    }

    @Override
    public void escreverStatus(TipoOperacao tipoOperacao, StatusOperacao statusOperacao, String retorno) {
        ApiResultDispatcher.dispatchStatus(this, tipoOperacao, statusOperacao, retorno);
    }

    @Override
    public Context getContext() {
        // The context handed to transfer code is built by TransferenciaContext from this activity.
        return TransferenciaContext.asContext(this);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onError(Throwable error, Response response) {
        ApiResultDispatcher.handleResponseOrError(this, error, response);
    }

    @Override
    public void onResult(String result) {
        ApiResultDispatcher.logResponseBody(this, result);
    }

    /**
     * Exposes the history currently listed, which can change after an import.
     */
    public ChecklistHistorico getHistorico() {
        return historico;
    }

    @Override
    public void onSetorSalvo(Setor setor) {
        // The saved sector is appended to the full list only. The displayed list and the screen
        // update on the next listar or adapter refresh.
        this.checklistSetorAdapter.getSetores().add(setor);
    }

    /**
     * Routes afterTextChanged by the watched view's id to the matching validator; other ids are
     * ignored.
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
            switch (this.view.getId()) {
                case R.id.txtData:
                    validarData();
                    break;
                case R.id.txtHora:
                    validarHora();
                    break;
            }
        }
    }


}
