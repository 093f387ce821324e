package br.com.ixvetor.nr18.ghe;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import java.util.List;
import java.util.UUID;

/**
 * Runs the GHE import of the selected establishment as a unique WorkManager job and stores the
 * version the job returns, so the next import asks only for newer records.
 */
public class GheService {

    private static final String WORK_NAME_IMPORT = "importacao-ghe";
    private static final String TITLE = "Atualizando GHE";

    private int tipoNotificacao = 33;
    private ApiInterface apiInterface;
    private final Observer<List<WorkInfo>> observer = this::onChanged;
    private LiveData<List<WorkInfo>> liveData;
    private UUID idTrabalho;

    private void removerObserver() {
        if (liveData != null) {
            liveData.removeObserver(observer);
            liveData = null;
        }
    }

    private void onChanged(final List<WorkInfo> workInfos) {

        if (apiInterface == null || apiInterface.getActivity() == null) {
            removerObserver();
            return;
        }

        WorkInfo workInfo = Funcoes.getWorkInfoAtual(workInfos);
        switch (workInfo.getState()) {
            case RUNNING:
                String msg = "Aguarde enquanto atualizamos os ghes";
                if (workInfo.getProgress().hasKeyWithValueOfType(GheImportacaoWorker.DATA_MSG, String.class)) {
                    msg = workInfo.getProgress().getString(GheImportacaoWorker.DATA_MSG);
                }
                Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, TITLE, msg, false, tipoNotificacao);
                break;
            case FAILED:
            case CANCELLED:
                // The worker fails without a message on network, parse or database errors; then
                // the notification is just cleared.
                if (workInfo.getOutputData().hasKeyWithValueOfType(GheImportacaoWorker.DATA_MSG, String.class)) {
                    msg = workInfo.getOutputData().getString(GheImportacaoWorker.DATA_MSG);
                    Crashlytics.log(msg);
                    Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, TITLE, msg, true, tipoNotificacao);
                } else {
                    Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                }
                if (workInfo.getId().equals(idTrabalho)) removerObserver();
                break;
            case SUCCEEDED:
                // The stored version is per establishment; this job imported the selected one.
                if (workInfo.getOutputData().hasKeyWithValueOfType(GheImportacaoWorker.DATA_NEW_VERSION, Long.class)) {
                    long versao = workInfo.getOutputData().getLong(GheImportacaoWorker.DATA_NEW_VERSION, 0);
                    PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).edit()
                            .putLong(Preferencias.getParametroVersaoGheProjeto(Funcoes.getStringUUID(Moblean.getIdProjetoSelecionado())), versao)
                            .apply();
                }
                Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                if (workInfo.getId().equals(idTrabalho)) removerObserver();
                apiInterface.onResult("");
                break;
            default:
                break;
        }
    }

    /**
     * Throws on a null interface before anything is scheduled. With KEEP, a request made while an
     * import is queued or running is dropped.
     */
    public void update(final ApiInterface apiInterface) {

        if (apiInterface == null) {
            throw new RuntimeException("Interface nula. Não é possível executar");
        }

        this.apiInterface = apiInterface;
        try {
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(GheImportacaoWorker.class)
                    .setInputData(new Data.Builder()
                            .putBoolean(GheImportacaoWorker.DATA_FORCE, false)
                            .putBoolean(GheImportacaoWorker.DATA_ALL_ESTABLISHMENTS, false)
                            .build())
                    .build();

            WorkManager.getInstance(apiInterface.getActivity())
                    .beginUniqueWork(WORK_NAME_IMPORT, ExistingWorkPolicy.KEEP, work)
                    .enqueue();

            removerObserver();
            idTrabalho = work.getId();
            liveData = WorkManager.getInstance(apiInterface.getActivity())
                    .getWorkInfosForUniqueWorkLiveData(WORK_NAME_IMPORT);
            liveData.observeForever(observer);

        } catch (Exception e) {
            Crashlytics.logException(e);
            Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, TITLE, "Falha ao localizar os registros para atualização", true, tipoNotificacao);
        }
    }
}
