/*
 * Handles a link that carries an environmentId query parameter. It checks the logged-in user's
 * permission to create empty checklists, loads the sector and its project, and confirms the user
 * is linked to that project. It then either starts a checklist for that one sector and opens the
 * sectors screen, or asks the user to export or confirm first. handleDeepLinkAccess drives this
 * and runs from onCreate, from the retry button and after a successful export. The establishment
 * and environment fields are filled by loadEnvironmentAndEstablishment and read by every later
 * step, so the load must come first. The ApiInterface callbacks pass remote update progress,
 * results and errors on to ApiResultDispatcher.
 */
package br.com.ixvetor.nr18.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.checklist.ChecklistHistoricoService;
import br.com.ixvetor.nr18.checklist.ChecklistService;
import br.com.ixvetor.nr18.checklist.SetorGrupoService;
import br.com.ixvetor.nr18.cidade.EnderecoService;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.dao.ObraDao;
import br.com.ixvetor.nr18.dao.UsuarioProjetoDao;
import br.com.ixvetor.nr18.encarregado.EncarregadoService;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.ApiResultDispatcher;
import br.com.ixvetor.nr18.interfaces.TransferenciaContext;
import br.com.ixvetor.nr18.norma.NormaService;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.TipoNotificacao;

import com.google.common.base.Strings;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.UUID;

import retrofit2.Response;

public class QrCodeChecklistsActivity extends BaseActivity implements ApiInterface {

    /**
     * Request code for the export screen, matched in onActivityResult so the flow can resume once
     * the export returns.
     */
    private static final int REQUEST_CODE_EXPORTAR_PROJETO = 1;
    /**
     * Name of the query parameter read from the intent's data URI.
     */
    public static final String ENVIRONMENT_ID = "environmentId";

    TextView tvEstablishment;
    TextView tvEnvironment;
    Button btnRetry;
    /**
     * Filled by loadEnvironmentAndEstablishment and null until that succeeds; later steps
     * dereference it without checking.
     */
    Obra establishment;
    Setor environment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, and the findViewById calls below only find views because
        // the layout is in place by the time super.onCreate returns.
        contentView = R.layout.activity_qr_code_checklists;
        setTitle(R.string.qr_code_inspection);
        super.onCreate(savedInstanceState);

        layout = findViewById(R.id.layout);
        btnRetry = (Button) findViewById(R.id.retry);

        // Retry reruns the whole flow, including the permission check, the reload of sector and
        // project, and the location check.
        btnRetry.setOnClickListener(v -> handleDeepLinkAccess());

        tvEstablishment = (TextView) findViewById(R.id.tvEstablishment);
        tvEnvironment = (TextView) findViewById(R.id.tvEnvironment);

        // These placeholder labels stay until loadEnvironmentAndEstablishment succeeds.
        tvEstablishment.setText(getString(R.string.establishment_with_name, "Não carregado"));
        tvEnvironment.setText(getString(R.string.environment_with_name, "Não carregado"));

        // Any link without a non-empty environmentId sends the user to the main screen with a
        // notification. The deep-link flow below repeats this test before reading
        // getIntent().getData().
        if (!isIntentFromEnvQrCode()) {
            notifyAndStartPrincipalActivity();
            return;
        }

        handleDeepLinkAccess();
    }

    /**
     * True only when the intent has a data URI and its environmentId parameter is neither null nor
     * empty.
     */
    private boolean isIntentFromEnvQrCode() {
        return  getIntent().getData() != null &&
                !Strings.isNullOrEmpty(getIntent().getData().getQueryParameter(ENVIRONMENT_ID));
    }

    private void handleDeepLinkAccess() {
        // If the user lacks the permission to create an empty checklist, a message is shown and
        // nothing else runs.
        if (!Moblean.getUsuarioLogado().verificarPermissaoComAlerta(this.getActivity(), Permissao.GERAR_NOVO_CHECKLIST_VAZIO)) {
            Funcoes.mostrarMensagem(this, "Usuário sem permissão para criar checklists");
            return;
        }

        // Needed here as well because this method is also reached from the retry button and from
        // onActivityResult, not only from onCreate.
        if (!isIntentFromEnvQrCode()) {
            notifyAndStartPrincipalActivity();
            return;
        }

        String environmentIdParam = getIntent().getData().getQueryParameter(ENVIRONMENT_ID);
        UUID environmentId = Funcoes.getValorUUID(environmentIdParam);
        // On false a message has already been shown and the labels keep their placeholders.
        if (!loadEnvironmentAndEstablishment(environmentId))
            return;

        // verifyLocation returns true only when it has just shown the location-permission dialog,
        // so the flow stops and the user can rerun it with retry.
        if (verifyLocation()) {
            return;
        }
        // Passing false as reset to each service's update; the callbacks below receive its
        // progress and errors.
        atualizarRemoto(false);

        validateAndCreateInspection();
    }

    private boolean loadEnvironmentAndEstablishment(UUID environmentId) {

        // Null when the sector is not found locally for this user.
        environment =  new SetorService().localizar(environmentId);

        if (environment == null) {
            Funcoes.mostrarMensagem(this, "Setor não carregado para o usuário");
            return false;
        }

        // The establishment is looked up from the sector's project id.
        establishment = new ObraDao().localizarPorId(environment.getProjeto().getId());

        // The user must have a user-project link for this establishment; otherwise the flow stops
        // with a message.
        if (new UsuarioProjetoDao().localizarPorIdUsuarioIdObra(Moblean.getUsuarioLogado().getId(), establishment.getId()) == null) {
            Funcoes.mostrarMensagem(this, "Usuário sem acesso a esse estabelecimento");
            return false;
        }

        // The last checklist history is attached so that validateAndCreateInspection can decide
        // between creating, exporting or confirming.
        establishment.setChecklistHistorico(new ChecklistHistoricoService().localizarUltimoHistorico(establishment.getId()));
        tvEstablishment.setText(getString(R.string.establishment_with_name, establishment.getNome()));
        tvEnvironment.setText(getString(R.string.environment_with_name, environment.getNome()));

        // Must run before atualizarRemoto, which reads Moblean.getIdProjetoSelecionado for the
        // sector update.
        Moblean.setProjetoSelecionado(environment.getProjeto());
        return true;
    }

    /**
     * Shows the invalid-QR notification and opens PrincipalActivity.
     */
    private void notifyAndStartPrincipalActivity() {
        Funcoes.mostrarNotificacao(QrCodeChecklistsActivity.this, getString(R.string.notificacoes_gerais_id), getString(R.string.qr_code_inspection),
                getString(R.string.qr_code_inspection_invalid), true, TipoNotificacao.QR_CODE_INSPECTION, null);

        Intent intent = new Intent(this, PrincipalActivity.class);
        // With CLEAR_TOP, if PrincipalActivity is already in the task, the activities above it are
        // removed instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Four cases: no history creates at once; history with no fill time is an open checklist and
     * offers export; a fill time within the last 15 minutes creates at once; an older fill time
     * needs a checkbox confirmation. Example: at 10:00 the cutoff is 09:45, so a fill time of
     * 09:50 creates directly and one of 09:30 asks for confirmation.
     */
    private void validateAndCreateInspection() {
        Calendar cal = new GregorianCalendar();
        // Cutoff is 15 minutes before the current time.
        cal.add(Calendar.MINUTE, -15);

        if(establishment.getChecklistHistorico() == null) {
            createChecklistInspection();
        } else {
            // A null fill time means the last checklist was never completed.
            if(establishment.getChecklistHistorico().getDataHoraPreenchimento() == null) {
                String msg = String.format(getString(R.string.mensagem_inspecao_aberta_deseja_finalizar_e_exportar),
                        establishment.getChecklistHistorico().getDataHoraCriacao() == null ? "não carregada" : DatePickerEditText.SDF_DATA_HORA_BR.format(establishment.getChecklistHistorico().getDataHoraCriacao()));

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.nao_permitido_iniciar_checklist)
                        .setMessage(msg)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            //exportar checklist atual
                            Intent intent = new Intent(getActivity(), ExportacaoActivity.class);
                            // Exports this project's checklists, and the result comes back in
                            // onActivityResult under REQUEST_CODE_EXPORTAR_PROJETO.
                            intent.putExtra("parametro_id_projeto", Funcoes.getStringUUID(establishment.getId()));
                            intent.putExtra("tipo_exportacao", "tipo_exportacao_checklist");
                            startActivityForResult(intent, REQUEST_CODE_EXPORTAR_PROJETO);
                        })
                        .setNegativeButton(R.string.cancelar, null)
                        .show();
            } else {
                // Strictly after the cutoff; a fill time exactly at the cutoff goes to the
                // confirmation dialog.
                if (establishment.getChecklistHistorico().getDataHoraPreenchimento().after(cal.getTime())) {
                    createChecklistInspection();
                } else {
                    String msg = getActivity().getResources().getString(R.string.mensagem_confirmacao_novo_checklist_com_variavel, DatePickerEditText.SDF_DATA_HORA_BR.format(establishment.getChecklistHistorico().getDataHoraPreenchimento()));
                    View dialogConfirmacaoCompleta = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirmacao_novo, null);
                    ((TextView) dialogConfirmacaoCompleta.findViewById(R.id.tvMensagem)).setText(msg);

                    final AlertDialog confirmacaoNovoChecklist = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.leia_antes_de_continuar)
                            .setView(dialogConfirmacaoCompleta)
                            .setPositiveButton(R.string.sim, null)
                            .setNegativeButton(R.string.nao_e_voltar, null).create();

                    // The listener is set on show because the positive button exists only then.
                    // Replacing its click handler keeps the dialog open while the checkbox is
                    // unchecked, which the default handler would not do.
                    confirmacaoNovoChecklist.setOnShowListener(dialogInterface -> {
                        Button positiveButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                        positiveButton.setOnClickListener(view -> {
                            CheckBox checkBox = (CheckBox) ((AlertDialog) dialogInterface).findViewById(R.id.ckConfirmacao);
                            if (checkBox != null && checkBox.isChecked()) {
                                createChecklistInspection();
                                dialogInterface.dismiss();
                            } else {
                                Funcoes.mostrarMensagem(getActivity(), R.string.marque_checkbox_para_continuar);
                            }
                        });
                    });
                    confirmacaoNovoChecklist.show();
                }

            }
        }
    }

    private void createChecklistInspection() {
        // Generates a checklist for this single sector only, with null as the second argument.
        new ChecklistHistoricoService().gerarChecklist(Collections.singletonList(environment.getId()), null);

        Intent intent = new Intent(this, SetoresActivity.class);
        intent.putExtra("parametro_id_projeto", Funcoes.getStringUUID(establishment.getId()));
        startActivity(intent);
    }

    /**
     * Starts updates for norms, sectors of the selected project, sector groups, checklists and
     * foremen, with this activity as the callback target and reset passed to each.
     */
    public void atualizarRemoto(boolean reset) {
        new NormaService().atualizar(this, reset);
        new SetorService().atualizar(this, reset, Moblean.getIdProjetoSelecionado());
        new SetorGrupoService().atualizar(this, reset);
        new ChecklistService().atualizar(this, reset);
        new EncarregadoService().atualizar(QrCodeChecklistsActivity.this, reset);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_EXPORTAR_PROJETO:
                // A successful export reruns the whole flow, which reloads the last history and
                // decides again.
                if (resultCode == RESULT_OK) {
                    handleDeepLinkAccess();
                } else {
                    Funcoes.mostrarMensagem(this, R.string.falha_ao_exportar_registros);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns true only when GPS is enabled, fine location is not granted and a request is
     * allowed, which is the case where the permission dialog is shown. Every other path returns
     * false and lets the flow continue.
     */
    public boolean verifyLocation() {
        LocationManager locationManager = (LocationManager) getApplication().getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (isGPSEnabled) {
            boolean isRequestPermission = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android M on, the request is made only while no rationale is due. Before M
                // runtime permission prompts don't exist, so the flag is simply true.
                isRequestPermission = !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                isRequestPermission = true;
            }
            if (ContextCompat.checkSelfPermission(Moblean.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    isRequestPermission) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.titulo_permissao_localizacao)
                        .setMessage(R.string.mensagem_permissao_localizacao)
                        .setPositiveButton(R.string.ok, (dialog, which) ->
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, Funcoes.PERMISSOES_LOCALIZACAO))
                        .show();
                return true;
            } else if (ContextCompat.checkSelfPermission(Moblean.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)  == PackageManager.PERMISSION_GRANTED) {
                new EnderecoService().ultimaLocalizacao(this, "inspeção");
                return false;
            }
        }
        // GPS off, or permission denied with a rationale due: the flow continues without location.
        return false;
    }

    @Override
    public void onProgress(int progress, String message) {
        ApiResultDispatcher.handleProgress(this, progress, message);
    }

    @Override
    public void onResult(String message) {
        ApiResultDispatcher.logResponseBody(this, message);
    }

    @Override
    public void onError(Throwable t, Response response) {
        ApiResultDispatcher.handleResponseOrError(this, t, response);
    }

    @Override
    public void escreverStatus(TipoOperacao operacao, StatusOperacao status, String msg) {
        ApiResultDispatcher.dispatchStatus(this, operacao, status, msg);
    }

    @Override
    public Context getContext() {
        // The transfer context is obtained through TransferenciaContext from this activity.
        return TransferenciaContext.asContext(this);
    }
}
