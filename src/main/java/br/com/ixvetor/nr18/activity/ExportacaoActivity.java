/*
 * Lets the user choose what to send to the server for one of four export kinds (checklist, photo
 * inspection, safety route, project), then runs the export and shows its progress. onCreate reads
 * the kind from the intent, hides every option and shows only the checkboxes for that kind.
 * exportar() turns the checked boxes into a list of "tipo_informacao_*" keys and checks signatures
 * and checklist completeness. exportar(informacoes) then sends actions, encarregados, addresses
 * and signatures one after another on a worker thread, and on the UI thread builds and executes an
 * Exportacao with those keys and parameters. Status comes back through escreverStatus; on SUCESSO
 * it marks the sent records as exported and closes the screen with RESULT_OK.
 */
package br.com.ixvetor.nr18.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.acao.AcaoService;
import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.bean.ChecklistHistoricoAssinaturaEncarregado;
import br.com.ixvetor.nr18.bean.InspecaoFotografica;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaAssinaturaEncarregado;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaItem;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.bean.RotaSeguranca;
import br.com.ixvetor.nr18.bean.RotaSegurancaItem;
import br.com.ixvetor.nr18.bean.RotaSegurancaItemImagem;
import br.com.ixvetor.nr18.checklist.ChecklistHistoricoService;
import br.com.ixvetor.nr18.cidade.Endereco;
import br.com.ixvetor.nr18.cidade.EnderecoService;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.dao.ChecklistHistoricoAssinaturaDao;
import br.com.ixvetor.nr18.dao.ChecklistHistoricoDao;
import br.com.ixvetor.nr18.dao.ChecklistValorDao;
import br.com.ixvetor.nr18.dao.InspecaoFotograficaAssinaturaEncarregadoDao;
import br.com.ixvetor.nr18.dao.ObraDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemImagemDao;
import br.com.ixvetor.nr18.encarregado.EncarregadoService;
import br.com.ixvetor.nr18.inspecao_fotografica.InspecaoFotograficaService;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.log.Localizacao;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaDao;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaItemDao;
import br.com.ixvetor.socket.Exportacao;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.socket.Transferencia;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Response;

/**
 * Acts as the ITransferencia that the services and the Exportacao report status to, and as the
 * ApiInterface whose callbacks are all handed to ApiResultDispatcher. The button and progress bar
 * visibility double as the "export running" flag: exportar(informacoes) hides the button,
 * escreverStatus shows it again, and onBackPressed checks it.
 */
public class ExportacaoActivity extends BaseActivity implements ITransferencia , ApiInterface {

    private CheckBox ckChecklists;
    private CheckBox ckImagens;
    private CheckBox ckAnexos;
    private CheckBox ckEncarregados;
    private CheckBox ckRotasSeguranca;
    private CheckBox ckInspecaoFotografica;
    private CheckBox ckConsiderarTodosUsuariosRotaSeguranca;
    private CheckBox ckGeracaoRelatorio;
    private ScrollView svStatus;
    private TextView txtStatus;
    private CheckBox ckAudios;
    private Button btnExportar;
    private ProgressBar progressBar;
    /**
     * Project id taken in onCreate from the selected project. exportar() uses it to load the Obra
     * and the checklist to export, the signature steps get it as their only parameter, and it
     * becomes "parametro_id_projeto" of the Exportacao when not null.
     */
    private UUID idObra;

    /**
     * Accepted values of the PARAMETRO_TIPO_EXPORTACAO extra. onCreate uses them to decide which
     * options to show, and exportar() uses them to decide which report key to add.
     */
    public static final String TIPO_EXPORTACAO_CHECKLIST                    = "tipo_exportacao_checklist";
    public static final String TIPO_EXPORTACAO_PROJETO                      = "tipo_exportacao_projeto";
    public static final String TIPO_EXPORTACAO_ROTA                         = "tipo_exportacao_rota";
    public static final String TIPO_EXPORTACAO_INSPECAO_FOTOGRAFICA         = "tipo_exportacao_inspecao_fotografica";
    private             DatePickerEditText txtDataDe;
    private             DatePickerEditText txtDataAte;
    private             RadioGroup rgTipoData;
    private             RadioButton rbCriacao;
    private             RadioButton rbAlteracao;

    /**
     * The Exportacao of the latest run, or null while no run has reached its UI-thread step.
     * escreverStatus only changes buttons or marks records when it is set, and marcarComoExportado
     * reads the project id from its parameters.
     */
    private Transferencia transferencia;

    public final static String PARAMETRO_TIPO_EXPORTACAO                                = "tipo_exportacao";
    /**
     * Only the checklist kind looks at this extra. When it is present the report checkbox stays
     * hidden, so no report key is added.
     */
    public final static String PARAMETRO_NAO_GERAR_RELATORIO                            = "nao_gerar_relatorio";

    private TextView txtObservacao;

    /**
     * Shows the checklist options, with checklists, attachments and encarregados checked. Images
     * and audio start checked only on a fast connection; otherwise a toast warns and they start
     * unchecked, and the user can still check them by hand.
     */
    private void mostrarOpcoesChecklist() {

        ckChecklists.setVisibility(View.VISIBLE);
        ckImagens.setVisibility(View.VISIBLE);
        ckAnexos.setVisibility(View.VISIBLE);
        ckAudios.setVisibility(View.VISIBLE);
        ckEncarregados.setVisibility(View.VISIBLE);

        ckChecklists.setChecked(true);
        ckAnexos.setChecked(true);

        if (!Conectividade.isConnectedFast()) {
            Toast.makeText(this, R.string.conexao_lenta_nao_exportar, Toast.LENGTH_LONG).show();
            ckImagens.setChecked(false);
            ckAudios.setChecked(false);
        } else {
            ckImagens.setChecked(true);
            ckAudios.setChecked(true);
        }
        ckEncarregados.setChecked(true);

        // The report box is shown only if the user holds ENVIAR_EMAIL_NA_EXPORTACAO. For an
        // expired trial user it is shown unchecked and disabled with an explanatory label.
        // exportar() needs it both visible and checked, so in every other case no report is
        // requested.
        if(!getIntent().hasExtra(PARAMETRO_NAO_GERAR_RELATORIO) && Moblean.getUsuarioLogado().verificarPermissaoSemAlerta(Permissao.ENVIAR_EMAIL_NA_EXPORTACAO)){
            ckGeracaoRelatorio.setVisibility(View.VISIBLE);
            if(Moblean.isUsuarioLogadoTesteExpirado()){
                ckGeracaoRelatorio.setText(String.format(getString(R.string.variavel_indisponivel_avaliacao_finalizada),getString(R.string.gerar_relatorio)));
                ckGeracaoRelatorio.setChecked(false);
                ckGeracaoRelatorio.setEnabled(false);
            }else {
                ckGeracaoRelatorio.setChecked(true);
                ckGeracaoRelatorio.setEnabled(true);
            }
        }
    }

    /**
     * Shows encarregados and photo inspection, both checked, and the report box under the same
     * permission and trial rules as the checklist kind. Unlike that kind, this one does not look
     * at PARAMETRO_NAO_GERAR_RELATORIO.
     */
    private void mostrarOpcoesInspecaoFotografica() {

        ckEncarregados.setVisibility(View.VISIBLE);
        ckEncarregados.setChecked(true);

        ckInspecaoFotografica.setVisibility(View.VISIBLE);
        ckInspecaoFotografica.setChecked(true);

        if(Moblean.getUsuarioLogado().verificarPermissaoSemAlerta(Permissao.ENVIAR_EMAIL_NA_EXPORTACAO)){
            ckGeracaoRelatorio.setVisibility(View.VISIBLE);
            if(Moblean.isUsuarioLogadoTesteExpirado()){
                ckGeracaoRelatorio.setText(String.format(getString(R.string.variavel_indisponivel_avaliacao_finalizada),getString(R.string.gerar_relatorio)));
                ckGeracaoRelatorio.setChecked(false);
                ckGeracaoRelatorio.setEnabled(false);
            }else {
                ckGeracaoRelatorio.setChecked(true);
                ckGeracaoRelatorio.setEnabled(true);
            }
        }

        // The inspection id comes from the "parametro_id_inspecao_fotografica" extra. If no
        // inspection matches it, the screen closes through super.onBackPressed(), which skips the
        // override that blocks back while an export runs. exportar() and marcarComoExportado look
        // up the same id again later.
        final UUID idInspecaoFotografica = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_inspecao_fotografica"));
        InspecaoFotografica inspecaoFotografica = new InspecaoFotograficaDao().localizarPorId(idInspecaoFotografica);

        if(inspecaoFotografica == null){
            Toast.makeText(this,R.string.inspecao_fotografica_invalida,Toast.LENGTH_LONG).show();
            super.onBackPressed();
        }

    }
    /**
     * Shows the route options, with routes and encarregados checked. The "consider all users" box
     * is shown and enabled but its checked state is left as it is.
     */
    private void mostrarOpcoesRotaSeguranca() {

        ckRotasSeguranca.setVisibility(View.VISIBLE);
        ckRotasSeguranca.setChecked(true);

        ckEncarregados.setVisibility(View.VISIBLE);
        ckEncarregados.setChecked(true);
        ckEncarregados.setEnabled(true);

        ckConsiderarTodosUsuariosRotaSeguranca.setVisibility(View.VISIBLE);
        ckConsiderarTodosUsuariosRotaSeguranca.setEnabled(true);

        if(Moblean.getUsuarioLogado().verificarPermissaoSemAlerta(Permissao.ENVIAR_EMAIL_NA_EXPORTACAO)){
            ckGeracaoRelatorio.setVisibility(View.VISIBLE);
            if(Moblean.isUsuarioLogadoTesteExpirado()){
                ckGeracaoRelatorio.setText(String.format(getString(R.string.variavel_indisponivel_avaliacao_finalizada),getString(R.string.gerar_relatorio)));
                ckGeracaoRelatorio.setChecked(false);
                ckGeracaoRelatorio.setEnabled(false);
            }else {
                ckGeracaoRelatorio.setChecked(true);
                ckGeracaoRelatorio.setEnabled(true);
                // The date type group and the from/to dates appear only when a report can be
                // generated, and both dates start at today. exportar(informacoes) reads them only
                // when the inspection-visual report key is present, which needs this same visible,
                // checked box.
                rgTipoData.setVisibility(View.VISIBLE);
                txtDataDe.setVisibility(View.VISIBLE);
                txtDataDe.setData(new Date());
                txtDataAte.setVisibility(View.VISIBLE);
                txtDataAte.setData(new Date());
            }
        }

        // This local idObra hides the field of the same name and is only used to check that the
        // "parametro_id_projeto" extra is present. Without it the screen closes, and the return
        // skips the observation text.
        final UUID idObra = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_projeto"));
        if(idObra == null){
            Toast.makeText(this,R.string.rota_invalida,Toast.LENGTH_LONG).show();
            super.onBackPressed();
            return;
        }
        // Builds an HTML notice stating that the report covers today's entries by the logged-in
        // user. The date uses the two-digit "dd/MM/yy" pattern, and the bold tags are rendered by
        // Funcoes.fromHtml below.
        String observacao = String.format("Seu relatório será gerado com todos os apontamentos gerados e alterados dia <b>%s</b> pelo usuário <b>%s</b>.<br/>", new SimpleDateFormat("dd/MM/yy", Locale.US).format(new Date()), Moblean.getUsuarioLogado().getNome());

        txtObservacao.setVisibility(View.VISIBLE);
        // LinkMovementMethod makes any links in the HTML text respond to taps.
        txtObservacao.setMovementMethod(LinkMovementMethod.getInstance());
        txtObservacao.setText(Funcoes.fromHtml(observacao));
    }

    private View.OnClickListener btnExportarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exportar();
        }
    };

    /**
     * Validates the screen and starts an export. Keys are added box by box, so
     * "tipo_informacao_obra" can appear up to three times and "tipo_informacao_setor" twice; later
     * code only uses contains(), so duplicates change nothing there. For example, a checklist
     * export on a fast connection with the report allowed gives: encarregado, obra,
     * checklist_historico, checklist_valor, setor, endereco, checklist_valor_imagem,
     * checklist_valor_anexo, checklist_valor_audio, gerar_relatorio_checklist. Any return before
     * the final call leaves the button visible, so the user can fix things and try again.
     */
    private void exportar(){
        try {

            // Hides the soft keyboard, using the window token of the status view.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtStatus.getWindowToken(), 0);

            ArrayList<String> informacoes = new ArrayList<>();

            Obra obra = new ObraDao().localizarPorId(idObra);

            // A project not yet flagged as exported is sent as new. marcarComoExportado sets that
            // flag after a successful run, so later exports of the same project leave this key
            // out.
            if (obra != null && !obra.isExportado()) {
                informacoes.add("tipo_informacao_projeto_novo");
            }

            if (ckEncarregados.isChecked()) {
                informacoes.add("tipo_informacao_encarregado");
            }

            if (ckChecklists.isChecked()) {
                informacoes.add("tipo_informacao_obra");
                informacoes.add("tipo_informacao_checklist_historico");
                informacoes.add("tipo_informacao_checklist_valor");
                informacoes.add("tipo_informacao_setor");
                informacoes.add("tipo_informacao_endereco");
            }

            if (ckImagens.isChecked()) {
                informacoes.add("tipo_informacao_checklist_valor_imagem");
            }

            if (ckAnexos.isChecked()) {
                informacoes.add("tipo_informacao_checklist_valor_anexo");
            }

            if (ckRotasSeguranca.isChecked()) {
                informacoes.add("tipo_informacao_obra");
                informacoes.add("tipo_informacao_rota_seguranca");
                informacoes.add("tipo_informacao_rota_seguranca_item");
                informacoes.add("tipo_informacao_rota_seguranca_item_imagem");
                informacoes.add("tipo_informacao_rota_seguranca_item_pdf");
            }

            if (ckInspecaoFotografica.isChecked()) {
                informacoes.add("tipo_informacao_obra");
                informacoes.add("tipo_informacao_setor");
                informacoes.add("tipo_informacao_inspecao_fotografica");
                informacoes.add("tipo_informacao_inspecao_fotografica_item");
            }


            if (ckAudios.isChecked()) {
                informacoes.add("tipo_informacao_checklist_valor_audio");
            }

            // The visibility check means a hidden report box adds nothing, whatever its checked
            // state. Only the three report kinds map to a key. Any other kind, such as
            // TIPO_EXPORTACAO_PROJETO, only shows a toast, and the export still goes on without a
            // report.
            if(ckGeracaoRelatorio.getVisibility() == View.VISIBLE && ckGeracaoRelatorio.isChecked()){

                String tipoExportacao = getIntent().getStringExtra(PARAMETRO_TIPO_EXPORTACAO);
                switch(tipoExportacao){
                    case TIPO_EXPORTACAO_CHECKLIST:
                        informacoes.add("tipo_informacao_gerar_relatorio_checklist");
                        break;
                    case TIPO_EXPORTACAO_ROTA:
                        informacoes.add("tipo_informacao_gerar_relatorio_inspecao_visual");
                        break;
                    case TIPO_EXPORTACAO_INSPECAO_FOTOGRAFICA:
                        informacoes.add("tipo_informacao_gerar_relatorio_inspecao_fotografica");
                        break;

                    default:
                        Toast.makeText(this, R.string.envio_de_relatorio_indisponivel_para_esta_exportacao, Toast.LENGTH_LONG).show();
                        break;

                }
            }
            // Keeps the list from being empty. For example, a project export where no box is
            // checked and the project was already exported would otherwise send no keys, so it
            // sends "tipo_informacao_obra" instead.
            if (informacoes.isEmpty()) {
                informacoes.add("tipo_informacao_obra");
            }

            // Signature checks for a photo inspection, which is reloaded from the intent id. The
            // executor signature counts as missing only when its path is exactly the empty string.
            if (ckInspecaoFotografica.isChecked()){
                InspecaoFotografica inspecaoFotografica = new InspecaoFotograficaDao().localizarPorId(Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_inspecao_fotografica")));
                List<InspecaoFotograficaAssinaturaEncarregado> assinaturas = new InspecaoFotograficaAssinaturaEncarregadoDao().listarPorIdInspecaoFotografica(inspecaoFotografica.getId());

                boolean temAssinaturaExecutor = true;
                if ("".equals(inspecaoFotografica.getCaminhoAssinaturaExecutor())){

                    temAssinaturaExecutor = false;
                }

                boolean temAssinaturaEncarregado = false;
                // One encarregado signature with a non-empty path, not removed, is enough. An empty signature
                // list means none.
                for (InspecaoFotograficaAssinaturaEncarregado ass : assinaturas){
                    if (!Strings.isNullOrEmpty(ass.getCaminhoAssinatura()) && ass.getExcluidoEm() == null){
                        temAssinaturaEncarregado = true;
                        break;
                    }
                }

                // Hard stop: when the project requires a signature that is missing, a dialog with
                // only OK is shown and nothing is sent. For example, if encarregado signatures are
                // required and every one of them has been marked removed, the export is blocked.
                // If no Obra was found for idObra, this check is skipped.
                if (obra != null && ((obra.isAssinaturaEncarregadoObrigatoria() && !temAssinaturaEncarregado) || (obra.isAssinaturaExecutorObrigatoria() && !temAssinaturaExecutor))){
                    Dialog dialog = new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.inspecao_sem_assinatura)
                            .setMessage(R.string.alerta_historico_sem_assinatura_e_sem_permissao)
                            .setNegativeButton(R.string.ok, null)
                            .create();
                    if(!isFinishing()) {
                        dialog.show();
                    }
                    return;
                }

                // Soft stop, used only when the export was not started automatically: a missing
                // signature of either kind asks the user to confirm. Confirming calls
                // exportar(informacoes) straight away, so the checklist block below is never
                // reached from this path. The list is captured by the listener, so the keys sent
                // are the ones built above.
                if (!getIntent().hasExtra("transferencia_automatica") && (!temAssinaturaEncarregado || !temAssinaturaExecutor)){
                    Dialog dialog = new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.inspecao_sem_assinatura)
                            .setMessage(R.string.alerta_historico_sem_assinatura)
                            .setNegativeButton(R.string.nao_e_voltar, null)
                            .setPositiveButton(R.string.sim_e_enviar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    exportar(informacoes);
                                }
                            })
                            .create();
                    if(!isFinishing()) {
                        dialog.show();
                    }
                    return;
                }
            }
            // Checklist path: the checklist to export is looked up by idObra. When there is none,
            // a toast says there is nothing to export and the method stops.
            if (ckChecklists.isChecked()) {

                ChecklistHistorico checklist = new ChecklistHistoricoDao().localizarParaExportacao(idObra);
                if (checklist == null) {
                    Toast.makeText(this, R.string.nada_para_exportar, Toast.LENGTH_LONG).show();
                    return;
                }
                // Each of these three checks throws when the checklist fails it. Its message is
                // appended to the status area and the export stops before anything is sent.
                try {
                    new ChecklistValorDao().verificarTodosMarcados(checklist.getId());
                    new ChecklistValorDao().verificarFotosConformidade(checklist.getId());
                    new ChecklistValorDao().verificarObservacaoNaoAplicavel(checklist.getId());
                } catch (Exception e) {
                    txtStatus.append(e.getMessage());
                    return;
                }

                // Same signature rules as the photo inspection branch, applied to the checklist's
                // executor path and to its encarregado signatures.
                List<ChecklistHistoricoAssinaturaEncarregado> assinaturas = new ChecklistHistoricoAssinaturaDao().listarPorIdChecklistHistorico(checklist.getId());

                boolean temAssinaturaExecutor = true;
                if ("".equals(checklist.getCaminhoAssinaturaExecutor())){

                    temAssinaturaExecutor = false;
                }

                boolean temAssinaturaEncarregado = false;
                for (ChecklistHistoricoAssinaturaEncarregado ass : assinaturas){
                    if (!Strings.isNullOrEmpty(ass.getCaminhoAssinatura()) && ass.getExcluidoEm() == null){
                        temAssinaturaEncarregado = true;
                        break;
                    }
                }

                if (obra != null && ((obra.isAssinaturaEncarregadoObrigatoria() && !temAssinaturaEncarregado) || (obra.isAssinaturaExecutorObrigatoria() && !temAssinaturaExecutor))){
                    Dialog dialog = new AlertDialog.Builder(this)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle(R.string.inspecao_sem_assinatura)
                                        .setMessage(R.string.alerta_historico_sem_assinatura_e_sem_permissao)
                                        .setNegativeButton(R.string.ok, null)
                                        .create();
                    if(!isFinishing()) {
                        dialog.show();
                    }
                    return;
                }

                // Confirming here saves the end address and then goes straight to
                // exportar(informacoes).
                if (!getIntent().hasExtra("transferencia_automatica") && (!temAssinaturaEncarregado || !temAssinaturaExecutor)){
                    Dialog dialog = new AlertDialog.Builder(this)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setTitle(R.string.inspecao_sem_assinatura)
                                            .setMessage(R.string.alerta_historico_sem_assinatura)
                                            .setNegativeButton(R.string.nao_e_voltar, null)
                                            .setPositiveButton(R.string.sim_e_enviar, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    try {
                                                        salvarEnderecoFinal(checklist);
                                                    } catch (Exception e) {
                                                        Crashlytics.logException(e);
                                                    }
                                                    exportar(informacoes);
                                                }
                                            })
                                            .create();
                    if(!isFinishing()) {
                        dialog.show();
                    }
                    return;
                }
                // Without a dialog, the end address is saved before the export starts, so the
                // checklist already carries its idEnderecoFinal when its data is sent. An
                // exception here goes to the outer catch and stops the export, whereas on the
                // dialog path it is only logged and the export goes ahead.
                salvarEnderecoFinal(checklist);
            }

            // Reached only when no check above returned early.
            exportar(informacoes);
        }catch (Exception ex){
            // Any exception in the checks is logged and shown in the status area, and the export
            // does not start.
            Crashlytics.logException(ex);

            // The status area always gets the error. Without a transferencia from an earlier run
            // only the text is written.
            if (transferencia != null) {
                escreverStatus(transferencia.getOperacao(), transferencia.getStatusAtual(), ex.getMessage());
            } else {
                escreverStatus(null, null, ex.getMessage());
            }
        }
    }

    /**
     * Reads the last location saved as JSON under "localizacao" in the default shared preferences.
     * When that entry is empty or missing, nothing is saved and the checklist is left unchanged.
     * Malformed JSON makes Gson throw, and the exception reaches the caller.
     */
    private void salvarEnderecoFinal(ChecklistHistorico checklist) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        String localizacao = sharedPreferences.getString("localizacao", "");
        if (!localizacao.isEmpty()) {

            Gson gson = new Gson();
            Localizacao local = gson.fromJson(localizacao, Localizacao.class);

            Endereco endereco = new Endereco();
            endereco.setLatitude(local.getLatitude());
            endereco.setLongitude(local.getLongitude());
            endereco.setProjeto(Moblean.getProjetoSelecionado());
            // The id is generated here, before saving, so the same id can then be stored on the
            // checklist as its end address.
            endereco.setId(UuidGenerator.getInstance().generate());
            new EnderecoService().salvar(endereco);

            checklist.setIdEnderecoFinal(endereco.getId());

            ChecklistHistoricoService service = new ChecklistHistoricoService();
            service.salvar(checklist);
        }
    }

    /**
     * Hides the button and shows the progress bar before any work, and onBackPressed refuses to
     * leave while the button is hidden. The preparatory steps then run in this order on one new
     * worker thread, each depending on its key. An exception in one step is logged and the next
     * step still runs, so the main export always starts.
     */
    private void exportar(ArrayList<String> informacoes){

        btnExportar.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
        // Actions are sent whenever the list carries checklist, photo inspection or route data.
        if (informacoes.contains("tipo_informacao_checklist_historico")
                || informacoes.contains("tipo_informacao_inspecao_fotografica")
                || informacoes.contains("tipo_informacao_rota_seguranca")) {

            try {
                AsyncTaskEnviarAcoes asyncTask = new AsyncTaskEnviarAcoes(ExportacaoActivity.this);
                // Each step runs on this worker thread, so actions, encarregados, addresses and
                // signatures are sent one after another and before the main Exportacao starts.
                asyncTask.doInBackground();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        // Encarregados are sent only when their box was checked.
        if (informacoes.contains("tipo_informacao_encarregado")) {
            try {
                AsyncTaskEnviarEncarregados asyncTask = new AsyncTaskEnviarEncarregados(ExportacaoActivity.this);
                asyncTask.doInBackground();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        // The endereco key is added only with the checklists box, so addresses go out only on
        // checklist exports, which include any end address that salvarEnderecoFinal saved.
        if (informacoes.contains("tipo_informacao_endereco")) {
            try {
                AsyncTaskEnviarEnderecos asyncTask = new AsyncTaskEnviarEnderecos(ExportacaoActivity.this);
                asyncTask.doInBackground();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        // Checklist signatures are sent for the whole project, keyed by idObra.
        if (informacoes.contains("tipo_informacao_checklist_historico")) {
            try {
                AsyncTaskEnviarAssinaturas asyncTask = new AsyncTaskEnviarAssinaturas(ExportacaoActivity.this);
                asyncTask.doInBackground(idObra);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        // Photo inspection signatures are also sent by project id, not by the inspection id from
        // the intent.
        if (informacoes.contains("tipo_informacao_inspecao_fotografica")){
            try {
                AsyncTaskEnviarAssinaturasInspecaoFotografica asyncTask = new AsyncTaskEnviarAssinaturasInspecaoFotografica(ExportacaoActivity.this);
                asyncTask.doInBackground(idObra);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

                // The Exportacao is built and started back on the UI thread, which is also where
                // the radio button, the dates and the checkboxes below are read.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
        // A new Exportacao replaces the previous one on every run. Once this field is set,
        // escreverStatus starts acting on status values.
        transferencia = new Exportacao(ExportacaoActivity.this);
        if (idObra != null) {
            transferencia.getParametros().put("parametro_id_projeto", idObra);
        }

        // The route id is passed only when the "parametro_id_rota" extra holds a value that
        // Funcoes.getValorUUID turns into an id.
        UUID idRota = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_rota"));
        if(idRota != null){
            transferencia.getParametros().put("parametro_id_rota", idRota);
        }

        // Report parameters for the inspection-visual report. The date type is "alteracao" when
        // that radio button is checked and "criacao" otherwise. Both dates are formatted as
        // four-digit year, month and day joined by dashes, and the all-users flag is sent as a
        // boolean.
        if(informacoes.contains("tipo_informacao_gerar_relatorio_inspecao_visual")){
            java.text.DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            transferencia.getParametros().put("parametro_tipo_data",               rbAlteracao.isChecked() ? "alteracao" : "criacao");
            transferencia.getParametros().put("parametro_data_de",                 format.format(txtDataDe.getDataBR()));
            transferencia.getParametros().put("parametro_data_ate",                format.format(txtDataAte.getDataBR()));
            transferencia.getParametros().put("parametro_considerar_todos_usuarios", ckConsiderarTodosUsuariosRotaSeguranca.isChecked());
        }

        transferencia.setInformacoes(informacoes);
        transferencia.execute();
                    }
                });
            }
        }).start();
    }

    /**
     * Callback for status from the services and the Exportacao. The text is appended on the UI
     * thread with a 24-hour time prefix, for example "14:05:09 - " followed by the text. When
     * transferencia is null, as for an error raised before any run, only the text is written.
     * SUCESSO, FALHA and OFFLINE show the button again, and any other status leaves the progress
     * state unchanged.
     */
    @Override
    public void escreverStatus(final TipoOperacao tipoOperacao , final StatusOperacao statusOperacao, final String texto) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtStatus.append(DateFormat.format("kk:mm:ss - ", new Date()) + texto + "\n");
            }
        });
        Crashlytics.log(String.format("Retorno da exportação %s", texto));

        svStatus.scrollTo(0, txtStatus.getHeight());
        if(transferencia == null){
            return;
        }

        switch (statusOperacao) {
            case SUCESSO: {
                btnExportar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // Records are marked as exported only on SUCESSO, and before the dialog, so they
                // are marked even if the user never presses OK.
                marcarComoExportado();

                // When the activity is already finishing, no dialog appears and no result is set.
                if(!isFinishing()) {
                    try {
                        new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(R.string.exportacao_finalizada)
                                .setMessage(texto)
                                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // RESULT_OK tells the caller that the export finished
                                        // successfully.
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                })
                                .show();
                    } catch (WindowManager.BadTokenException e) {
                        //Não foi possível exibir o diálogo, pois a activity foi encerrada
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            }
            break;

            case FALHA: {
                // Failure and offline only restore the button, so the same choices can be exported
                // again.
                btnExportar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }break;

            case OFFLINE: {
                btnExportar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }break;
        }
    }

    /**
     * While an export runs, the button is hidden and back only shows a toast. Back works again
     * once escreverStatus restores the button.
     */
    @Override
    public void onBackPressed() {

        if (btnExportar.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, R.string.exportacao_em_andamento, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Flags the sent records locally after a successful export. Without a connection it only logs
     * and returns, and nothing is flagged.
     */
    private void marcarComoExportado() {

        if (!Conectividade.isConnected()) {
            Crashlytics.log("marcarComoExportado() foi chamado, porém não há conexão com a internet, cancelado para evitar erros");
            return;
        }

        // The project id is read from the Exportacao parameters, so it is only present when idObra
        // was not null. The selected project is reset after the flag is set.
        if (transferencia.getParametros().get("parametro_id_projeto") != null) {

            UUID idProjeto = (UUID) transferencia.getParametros().get("parametro_id_projeto");

            ObraDao projetoDao = new ObraDao();
            Obra obra = projetoDao.localizarPorId(idProjeto);

            if (!obra.isExportado()) {
                Log.d(Moblean.PACOTE_MOBLEAN, "Marcou projeto como exportado");
                obra.setExportado(true);
                projetoDao.salvar(obra);
            }

            Moblean.reiniciarProjetoSelecionado();
        }

        // Routes, route items and route images are flagged using their listarParaExportacao()
        // lists, not only the route named by "parametro_id_rota". Images are updated with alterar,
        // while routes and items use salvar.
        if (ckRotasSeguranca.isChecked()) {

            RotaSegurancaDao rotaDao = new RotaSegurancaDao();
            List<RotaSeguranca> rotas = rotaDao.listarParaExportacao();

            RotaSegurancaItemDao rotaSegurancaItemDao = new RotaSegurancaItemDao();
            RotaSegurancaItemImagemDao rotaSegurancaImagemDao = new RotaSegurancaItemImagemDao();

            List<RotaSegurancaItem> itens = rotaSegurancaItemDao.listarParaExportacao();
            List<RotaSegurancaItemImagem> imagens = rotaSegurancaImagemDao.listarParaExportacao();

            for (RotaSeguranca rota : rotas) {
                if (!rota.isExportado()) {
                    rota.setExportado(true);
                    rotaDao.salvar(rota);
                }
            }

            for (RotaSegurancaItem item : itens) {
                if (!item.isExportado()) {
                    item.setExportado(true);
                    rotaSegurancaItemDao.salvar(item);
                }
            }

            for (RotaSegurancaItemImagem imagem : imagens) {
                if (!imagem.isExportado()) {
                    imagem.setExportado(true);
                    rotaSegurancaImagemDao.alterar(imagem);
                }
            }
        }

        // The photo inspection and its items are flagged through marcarExportado. Two timestamps
        // are then written to preferences: one under the general inspection key, and one under the
        // key built from this inspection's id.
        if (ckInspecaoFotografica.isChecked()) {

            InspecaoFotograficaDao inspecaoFotograficaDao = new InspecaoFotograficaDao();
            UUID idInspecaoFotografica = Funcoes.getValorUUID(getIntent().getStringExtra("parametro_id_inspecao_fotografica"));
            InspecaoFotografica inspecaoFotografica = inspecaoFotograficaDao.localizarPorId(idInspecaoFotografica);

            if (!inspecaoFotografica.isExportado()) {
                Log.d(Moblean.PACOTE_MOBLEAN, "Marcou inspecao fotografica como exportado");
                inspecaoFotograficaDao.marcarExportado(inspecaoFotografica);
            }

            InspecaoFotograficaItemDao inspecaoFotograficaItemDao = new InspecaoFotograficaItemDao();
            List<InspecaoFotograficaItem> inspecaoFotograficasItens = inspecaoFotograficaItemDao.listarParaExportacao(inspecaoFotografica.getId());

            for (InspecaoFotograficaItem item : inspecaoFotograficasItens) {
                if (!item.isExportado()) {
                    Log.d(Moblean.PACOTE_MOBLEAN, "Marcou inspecao fotografica item como exportado");
                    inspecaoFotograficaItemDao.marcarExportado(item);
                }
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
            sharedPreferences.edit()
                    .putLong(Preferencias.getParametroVersaoInspecaoFotografica(), System.currentTimeMillis())
                    .putLong(Preferencias.getParametroVersaoInspecaoFotograficaItem(idInspecaoFotografica), System.currentTimeMillis())
                    .apply();
        }
    }

    /**
     * Hides the checkboxes, report box, notice and date fields. onCreate calls this before showing
     * the chosen kind's options, so only those options end up visible.
     */
    private void ocultarTodasOpcoes(){
        ckChecklists.setVisibility(View.GONE);
        ckImagens.setVisibility(View.GONE);
        ckAnexos.setVisibility(View.GONE);
        ckAudios.setVisibility(View.GONE);
        ckEncarregados.setVisibility(View.GONE);
        ckRotasSeguranca.setVisibility(View.GONE);
        ckInspecaoFotografica.setVisibility(View.GONE);
        ckGeracaoRelatorio.setVisibility(View.GONE);
        txtObservacao.setVisibility(View.GONE);
        rgTipoData.setVisibility(View.GONE);
        txtDataDe.setVisibility(View.GONE);
        txtDataAte.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id goes into contentView before super.onCreate, and the views are looked up
        // only after that call.
        this.contentView = R.layout.activity_exportacao;
        super.onCreate(savedInstanceState);
        btnExportar = (Button) findViewById(R.id.btnExportar);
        btnExportar.setOnClickListener(btnExportarClickListener);

        txtObservacao = (TextView) findViewById(R.id.txtObservacao);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        ckChecklists = (CheckBox) findViewById(R.id.ckChecklists);
        ckImagens = (CheckBox) findViewById(R.id.ckImagens);
        ckAnexos = (CheckBox) findViewById(R.id.ckAnexos);
        ckAudios = (CheckBox) findViewById(R.id.ckAudios);
        ckEncarregados = (CheckBox) findViewById(R.id.ckEncarregados);
        ckRotasSeguranca = (CheckBox) findViewById(R.id.ckRotasSeguranca);
        ckInspecaoFotografica = (CheckBox) findViewById(R.id.ckInspecaoFotografica);
        ckConsiderarTodosUsuariosRotaSeguranca = (CheckBox) findViewById(R.id.ckConsiderarTodosUsuarios);
        ckGeracaoRelatorio = (CheckBox) findViewById(R.id.ckGeracaoRelatorio);
        txtDataDe =(DatePickerEditText) findViewById(R.id.txtDataDe);
        txtDataAte =(DatePickerEditText) findViewById(R.id.txtDataAte);
        rgTipoData =(RadioGroup) findViewById(R.id.rgTipoData);
        rbCriacao =(RadioButton) findViewById(R.id.rbCriacao);
        rbAlteracao =(RadioButton) findViewById(R.id.rbAlteracao);
        svStatus = (ScrollView) findViewById(R.id.svStatus);
        txtStatus = (TextView) findViewById(R.id.txtStatus);

        ocultarTodasOpcoes();

        idObra = Moblean.getIdProjetoSelecionado();

        // The kind picks the subtitle and which options to show. TIPO_EXPORTACAO_PROJETO makes no
        // option visible, so its export relies on the new-project key or on the
        // "tipo_informacao_obra" fallback in exportar().
        String tipoExportacao = getIntent().getStringExtra(PARAMETRO_TIPO_EXPORTACAO);
        switch(tipoExportacao){
            case TIPO_EXPORTACAO_CHECKLIST:{
                setTitle("Exportação");

                if(getSupportActionBar()!=null){
                    getSupportActionBar().setSubtitle("Inspeção checklist");
                }

                mostrarOpcoesChecklist();
                break;
            }
            case TIPO_EXPORTACAO_INSPECAO_FOTOGRAFICA:{

                setTitle("Exportação");

                if(getSupportActionBar()!=null){
                    getSupportActionBar().setSubtitle("Inspeção fotográfica");
                }

                mostrarOpcoesInspecaoFotografica();
                break;
            }
            case TIPO_EXPORTACAO_ROTA:{
                setTitle("Exportação");

                if(getSupportActionBar()!=null){
                    getSupportActionBar().setSubtitle("Inspeção visual");
                }
                mostrarOpcoesRotaSeguranca();
                break;
            }
            case TIPO_EXPORTACAO_PROJETO: {
                setTitle("Exportação");

                if(getSupportActionBar()!=null){
                    getSupportActionBar().setSubtitle("Projeto");
                }
                break;
            }
        }

        // An automatic transfer starts exportar() at once. The same extra also skips the soft
        // signature prompts, but not the hard stops for required signatures.
        if(getIntent().hasExtra("transferencia_automatica")) {
            exportar();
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

    @Override
    public void onError(Throwable e, Response response) {
        ApiResultDispatcher.handleResponseOrError(this,e,response);
    }

    @Override
    public void onProgress(int progress, String message) {
        ApiResultDispatcher.handleProgress(this,progress,message);
    }

    @Override
    public void onResult(String response) {
        ApiResultDispatcher.logResponseBody(this,response);
    }

    /**
     * Sends encarregados through EncarregadoService.exportacaoSincrona. exportar(informacoes)
     * calls doInBackground directly, so the call runs on its worker thread. The result is
     * "Success", or null when the service threw; the exception is logged and the caller ignores
     * the result.
     */
    private class AsyncTaskEnviarEncarregados extends AsyncTask<Void, Void, String> {

        private ITransferencia iTransferencia;

        public AsyncTaskEnviarEncarregados(ITransferencia iTransferencia) {
            this.iTransferencia = iTransferencia;
        }

        @Override
        protected String doInBackground(Void... params) {

            String resultado = null;
            try {
                EncarregadoService encarregadoService = new EncarregadoService();
                encarregadoService.exportacaoSincrona(iTransferencia);
                resultado = "Success";

            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return resultado;
        }
    }

    /**
     * Sends actions through AcaoService.exportacaoSincrona with this activity as the status
     * callback. It returns "Success", or null after logging an exception.
     */
    private class AsyncTaskEnviarAcoes extends AsyncTask<Void, Void, String> {

        private ITransferencia iTransferencia;

        public AsyncTaskEnviarAcoes(ITransferencia iTransferencia) {
            this.iTransferencia = iTransferencia;
        }

        @Override
        protected String doInBackground(Void... params) {

            String resultado = null;
            try {
                AcaoService acaoService = new AcaoService();
                acaoService.exportacaoSincrona(iTransferencia);
                resultado = "Success";

            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return resultado;
        }
    }

    /**
     * Sends addresses through EnderecoService.exportar. It returns "Success", or null after
     * logging an exception.
     */
    private class AsyncTaskEnviarEnderecos extends AsyncTask<Void, Void, String> {

        private ITransferencia iTransferencia;

        public AsyncTaskEnviarEnderecos(ITransferencia iTransferencia) {
            this.iTransferencia = iTransferencia;
        }

        @Override
        protected String doInBackground(Void... params) {

            String resultado = null;
            try {
                EnderecoService enderecoService = new EnderecoService();
                enderecoService.exportar(iTransferencia);
                resultado = "Success";

            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return resultado;
        }
    }

    /**
     * Sends checklist data and signatures through ChecklistHistoricoService.exportar. params[0] is
     * the project id, and the caller always passes exactly one. It returns "Success", or null
     * after logging an exception.
     */
    private class AsyncTaskEnviarAssinaturas extends AsyncTask<UUID, Void, String> {

        private ITransferencia iTransferencia;

        public AsyncTaskEnviarAssinaturas(ITransferencia iTransferencia) {
            this.iTransferencia = iTransferencia;
        }

        @Override
        protected String doInBackground(UUID... params) {

            String resultado = null;
            try {
                ChecklistHistoricoService checklistHistoricoService = new ChecklistHistoricoService();
                checklistHistoricoService.exportar(params[0], iTransferencia);
                resultado = "Success";

            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return resultado;
        }
    }

    /**
     * Sends photo inspection data and signatures through InspecaoFotograficaService.exportar, with
     * params[0] as the project id. It returns "Success", or null after logging an exception.
     */
    private class AsyncTaskEnviarAssinaturasInspecaoFotografica extends AsyncTask<UUID, Void, String> {

        private ITransferencia iTransferencia;

        public AsyncTaskEnviarAssinaturasInspecaoFotografica(ITransferencia iTransferencia) {
            this.iTransferencia = iTransferencia;
        }

        @Override
        protected String doInBackground(UUID... params) {

            String resultado = null;
            try {
                InspecaoFotograficaService inspecaoFotograficaService = new InspecaoFotograficaService();
                inspecaoFotograficaService.exportar(params[0], iTransferencia);
                resultado = "Success";

            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return resultado;
        }
    }
}
