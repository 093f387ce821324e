/*
 * Lets the user bring a project's checklist data onto the device: apply model updates to the
 * current checklist, continue the last checklist through a server transfer, or start a new
 * checklist copied from the last one. A button click goes through onClick, which handles the
 * update option locally; any other choice passes through confirmarImportacao and then importar,
 * which builds an Importacao with a fixed list of information keys and parameters and executes it.
 * The transfer reports back through escreverStatus, which logs timestamped lines and restores the
 * button when the operation ends. The copy option runs a background AsyncTask instead of the
 * transfer when a previous history exists. Whether the import button is visible is the busy flag:
 * back navigation only leaves while it is shown.
 */
package br.com.ixvetor.nr18.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.checklist.ChecklistHistoricoService;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.dao.ChecklistValorDao;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.nr18.usuario.UsuarioService;
import br.com.ixvetor.socket.Importacao;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.socket.Transferencia;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;
import br.com.ixvetor.utils.Preferencias;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * Implements ITransferencia so the Importacao transfer can write status lines back and reach this
 * screen through getActivity and getContext.
 */
public class ImportacaoActivity extends BaseActivity implements ITransferencia, View.OnClickListener {

    /**
     * Checked in onActivityResult; a RESULT_OK answer for this code re-runs the transfer already
     * held in transferencia.
     */
    private static final int REQUEST_CODE_EXPORTAR_PROJETO = 1;

    private Button btnImportar;
    private TextView txtStatus;
    private ScrollView svStatus;
    private ProgressBar progressBar;
    /**
     * Created in importar and null until then; escreverStatus still logs text while it is null but
     * skips the button and dialog handling.
     */
    private Transferencia transferencia;
    /**
     * Read in onCreate from the parametro_id_projeto extra; it is only added to the transfer
     * parameters when non-null.
     */
    private UUID idObra;
    private RadioGroup rgOpcoesImportacao;
    private RadioButton rbCarregarAtualizacao;
    private RadioButton rbNovoCopia;
    private TextView txtExplicacao;

    /**
     * Uses the latest checklist history of idObra to choose between importing at once, refusing,
     * or asking for an explicit confirmation.
     */
    private void confirmarImportacao(){
        ChecklistHistorico historico = new ChecklistHistoricoService().localizarUltimoHistorico(idObra);
        // No history yet means there is no earlier checklist to protect, so the import starts
        // directly.
        if(historico == null){
            importar();
            return;
        }
        // A history that was created but never filled blocks the import; the message shows its
        // creation time, or a fixed placeholder text when that time is null.
        if(historico.getDataHoraPreenchimento() == null){
            String mensagem = String.format(getString(R.string.mensagem_impossivel_iniciar_checklist), historico.getDataHoraCriacao() == null ? "não carregada" : DatePickerEditText.SDF_DATA_HORA_BR.format( historico.getDataHoraCriacao()));
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.nao_permitido_iniciar_checklist)
                    .setMessage(mensagem)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }

        // Preenchido há menos de 15 minutos: importa sem pedir confirmação
        final Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.MINUTE, -15);
        // Example: at 10:00 the cutoff is 9:45; a checklist filled at 9:50 is after it and imports
        // directly, while one filled at 9:30 falls through to the confirmation dialog.
        if(historico.getDataHoraPreenchimento().after(calendar.getTime())) {
            importar();
            return;
        }

        String mensagem = getActivity().getResources().getString(R.string.mensagem_confirmacao_novo_checklist_com_variavel, DatePickerEditText.SDF_DATA_HORA_BR.format(historico.getDataHoraPreenchimento()));
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirmacao_novo, null);
        TextView tvMensagem = view.findViewById(R.id.tvMensagem);
        tvMensagem.setText(mensagem);

        final Dialog dialogConfirmacao = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.leia_antes_de_continuar)
                .setView(view)
                .setPositiveButton(R.string.sim, null)
                .setNegativeButton(R.string.nao_e_voltar, null)
                .create();
        // The positive button's click handler is replaced once the dialog is shown, so a click
        // with the checkbox unchecked keeps the dialog open and only shows a hint instead of
        // dismissing it.
        dialogConfirmacao.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(final DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        CheckBox ckConfirmacao = ((AlertDialog) dialog).findViewById(R.id.ckConfirmacao);
                        if (ckConfirmacao != null && ckConfirmacao.isChecked()) {
                            importar();
                            dialog.dismiss();
                        }else
                            Funcoes.mostrarMensagem(getActivity(), R.string.marque_checkbox_para_continuar);
                    }
                });
            }
        });
        // Showing a dialog from an activity that is finishing would fail, so it is skipped in that
        // case.
        if(isFinishing() == false)
            dialogConfirmacao.show();
    }

    private void importar(){
        // Hides the soft keyboard using the status view's window token before the transfer starts.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtStatus.getWindowToken(), 0);

        // The keys name every kind of information the Importacao is asked to fetch; the list is
        // the same on every call.
        ArrayList<String> informacoes = new ArrayList<>();
        informacoes.add("tipo_informacao_cliente");
        informacoes.add("tipo_informacao_obra");
        informacoes.add("tipo_informacao_usuario_projeto");
        informacoes.add("tipo_informacao_checklist_historico");

        informacoes.add("tipo_informacao_setor");
        informacoes.add("tipo_informacao_setor_grupo");
        informacoes.add("tipo_informacao_checklist_valor");

        if(informacoes.isEmpty()) {
            Toast.makeText(this, R.string.selecione_uma_opcao_importacao, Toast.LENGTH_LONG).show();
            return;
        }
        transferencia = new Importacao(this);
        ((Importacao) transferencia).setInformacoes(informacoes);

        // For the copy option the latest history is looked up for the globally selected project,
        // not idObra; when one exists the copy is generated locally and no transfer runs,
        // otherwise the transfer is flagged to create the new copied checklist itself.
        if(rbNovoCopia.isChecked()) {
            try {
                ChecklistHistoricoService checklistHistoricoService = new ChecklistHistoricoService();
                ChecklistHistorico historico = checklistHistoricoService.localizarUltimoHistorico(Moblean.getIdProjetoSelecionado());
                if( historico != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    gerarCopiaChecklistHistorico();
                    return;
                } else {
                    transferencia.getParametros().put("parametro_checklist_novo_copiado", true);
                }
            }catch(Exception e){
                Crashlytics.logException(e);
            }
            MyFirebaseAnalytics.logEventoFirebase("evt_chklst_import_novo_copia");
        } else {
            MyFirebaseAnalytics.logEventoFirebase("evt_chklst_import_continuar");
        }
        if (idObra != null) {
            transferencia.getParametros().put("parametro_id_projeto", idObra);
        }

        // Hiding the button marks the screen as busy, which onBackPressed uses to refuse leaving.
        btnImportar.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        transferencia.execute();
        // User data refresh is requested right after the transfer's execute call.
        updateUsers();
    }

    @Override
    public void escreverStatus(TipoOperacao tipoOperacao, StatusOperacao statusOperacao, String mensagem) {
        // Each line gets an hour:minute:second prefix from the current time before the message,
        // then the scroll view is moved so the newest line stays visible.
        txtStatus.append(DateFormat.format("kk:mm:ss - ", new Date()) + mensagem + "\n");
        svStatus.scrollTo(0, txtStatus.getHeight());

        // Status lines that arrive before any transfer exists are logged only.
        if (transferencia == null) {
            return;
        }
        switch (statusOperacao) {
            // On success the button returns and an information dialog shows the final message; its
            // OK button sets RESULT_OK and closes the screen.
            case SUCESSO:
                btnImportar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle( R.string.importacao_finalizada)
                        .setMessage(mensagem)
                        .setNeutralButton( R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_OK);
                                if(isFinishing() == false)
                                    finish();
                            }
                        })
                        .create();
                if(isFinishing() == false)
                    dialog.show();
                break;
            // Failure and offline states only restore the button so the user can retry or go back;
            // other statuses leave the UI unchanged.
            case FALHA:
            case OFFLINE:
                if(isFinishing() == false) {
                    btnImportar.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_EXPORTAR_PROJETO) {
            if (resultCode == RESULT_OK) {
                if (transferencia != null) {
                    btnImportar.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    transferencia.execute();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (btnImportar.getVisibility() == View.VISIBLE) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            Toast.makeText(this, R.string.importacao_em_andamento, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnImportar) {
            if (rbCarregarAtualizacao.isChecked()) {
                final ChecklistHistorico checklistHistorico = new ChecklistHistoricoService().localizarUltimoHistorico(idObra);
                if (checklistHistorico == null) {
                    Toast.makeText(this, R.string.checklist_sem_alteracao, Toast.LENGTH_SHORT).show();
                } else {
                    // The DAO returns the number of changed rows; for example 3 gives the message
                    // with that count and RESULT_OK, while 0 gives the no-change message and the
                    // screen closes without RESULT_OK.
                    final int linhasAfetadas = new ChecklistValorDao().aplicarAtualizacoesChecklist(idObra, checklistHistorico, null);
                    String mensagem;
                    if (linhasAfetadas == 0)
                        mensagem = getString(R.string.modelo_checklist_sem_alteracao);
                    else
                        mensagem = getString(R.string.modelo_checklist_com_alteracao, linhasAfetadas);
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.titulo_atualizacao_modelo_checklist_atual)
                            .setMessage(mensagem)
                            .setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(linhasAfetadas != 0) {
                                        setResult(RESULT_OK);
                                        if (isFinishing() == false)
                                            finish();
                                    }
                                    finish();
                                }
                            })
                            .setNegativeButton(null, null)
                            .show();
                }
                // Returning here keeps the update option from also reaching the import
                // confirmation.
                return;
            }
        }
        // Reached for the continue and copy options, and whenever the update option is not
        // checked.
        confirmarImportacao();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.activity_importacao;
        super.onCreate(savedInstanceState);
        btnImportar = (Button) findViewById(R.id.btnImportar);
        btnImportar.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        txtStatus = (TextView) findViewById(R.id.txtStatus);
        svStatus = (ScrollView) findViewById(R.id.svStatus);

        rgOpcoesImportacao = (RadioGroup) findViewById(R.id.rgOpcoesImportacao);
        // Resets the button label on every change and shows the matching explanation; only the
        // copy option relabels the button to start instead of import.
        rgOpcoesImportacao.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                btnImportar.setText("IMPORTAR");
                switch(checkedId){
                    case R.id.rbCarregarAtualizacao:
                        txtExplicacao.setText(R.string.explicacao_carregar_atualizacoes_checklist);
                        break;
                    case R.id.rbContinuar:
                        txtExplicacao.setText(R.string.explicacao_continuar_ultimo_checklist);
                        break;
                    case R.id.rbNovoCopia:
                        txtExplicacao.setText(R.string.explicacao_novo_checklist_a_partir_do_ultimo);
                        btnImportar.setText("INICIAR");
                        break;
                }
            }
        });
        // These fields are read by the listener above, so they must be assigned before the first
        // programmatic check below triggers it.
        rbCarregarAtualizacao = (RadioButton)findViewById(R.id.rbCarregarAtualizacao);
        rbNovoCopia = (RadioButton)findViewById(R.id.rbNovoCopia);
        txtExplicacao = (TextView)findViewById(R.id.txtExplicacao);

        // Callers can preselect the update option through this boolean extra, which defaults to
        // false.
        if(getIntent().getBooleanExtra("importacao_carregar_atualizacao", false))
            rgOpcoesImportacao.check(R.id.rbCarregarAtualizacao);

        // Without the permission the group and each of its children are disabled, so the user
        // keeps whatever option is already selected.
        if(!Moblean.getUsuarioLogado().verificarPermissaoSemAlerta(Permissao.GERAR_NOVO_CHECKLIST_VAZIO)){
            rgOpcoesImportacao.setEnabled(false);
            for (int i = 0; i < rgOpcoesImportacao.getChildCount(); i++)
                rgOpcoesImportacao.getChildAt(i).setEnabled(false);
        }

        // Converted from the string extra with Funcoes.getValorUUID before any import can use it.
        idObra = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_projeto"));

        // The mere presence of this extra starts importar immediately, skipping
        // confirmarImportacao and its history checks.
        if(getIntent().hasExtra("transferencia_automatica")){
            importar();
        }
    }

    /**
     * Reads the stored user version from default shared preferences, using 0 when none is stored,
     * and hands it to UsuarioService.
     */
    protected void updateUsers() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        long userVersion = preferences.getLong(Preferencias.getUserVersion(), 0);

        UsuarioService usuarioService = new UsuarioService();
        usuarioService.updateUsers(this, userVersion, 0);
    }

    private void gerarCopiaChecklistHistorico(){
        new ThreadCriacaoChecklistHistorico(this).execute();
    }

    /**
     * Builds the new copied checklist history off the main thread; it holds the activity to show
     * its result dialog and finish the screen.
     */
    private class ThreadCriacaoChecklistHistorico extends AsyncTask<Void, Void, ChecklistHistorico> {

        private ImportacaoActivity activity;

        public ThreadCriacaoChecklistHistorico(ImportacaoActivity importacao){
            activity = importacao;
        }

        @Override
        protected void onPreExecute() {
            // Enters the busy state so back navigation is refused while the copy runs.
            progressBar.setVisibility(View.VISIBLE);
            btnImportar.setVisibility(View.GONE);
        }

        @Override
        protected ChecklistHistorico doInBackground(Void... voids) {
            try {
                ChecklistHistoricoService checklistHistoricoService = new ChecklistHistoricoService();
                // Any exception is logged and turns into a null result, which onPostExecute
                // reports as a failure.
                return checklistHistoricoService.gerarCopiaChecklist();
            }catch (Exception e){
                Crashlytics.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ChecklistHistorico checklistHistorico) {
            // The button is restored before checking the result, so both failure and success leave
            // the screen usable.
            progressBar.setVisibility(View.GONE);
            btnImportar.setVisibility(View.VISIBLE);
            if(checklistHistorico == null){
                Funcoes.mostrarMensagem(getActivity(), "Falha ao criar novo checklist.");
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(this.activity)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle( R.string.importacao_finalizada)
                    .setMessage( R.string.novo_checklist_a_partir_do_ultimo_criado)
                    .setNeutralButton( R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reports RESULT_OK to the caller and closes the screen unless it is
                            // already finishing.
                            setResult(RESULT_OK);
                            if(activity.isFinishing() == false)
                                activity.finish();
                        }
                    })
                    .create();
            if(activity.isFinishing() == false)
                dialog.show();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }
}
