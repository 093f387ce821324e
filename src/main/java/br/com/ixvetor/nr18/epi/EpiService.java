/*
 * Starts the EPI catalogue import as unique background work and passes its progress and result
 * back to the caller. atualizar stores the ApiInterface and enqueues an EpiImportacaoWorker under
 * a fixed name with the KEEP policy. It then observes the work infos for that name. onChanged
 * turns RUNNING, SUCCEEDED, FAILED and CANCELLED states into notifications and onResult calls, and
 * detaches once the work it started has finished. localizarPorCA looks up a stored EPI by its CA
 * number.
 */
package br.com.ixvetor.nr18.epi;

import android.app.Activity;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class EpiService implements Observer<List<WorkInfo>> {
    /**
     * The same unique name is used both to enqueue the work and to observe it.
     */
    private static final String WORK_NAME = "importacao-epi";

    private Activity activity;
    private EpiDao dao;

    /**
     * Every notification from this class uses this type, whether posted or cancelled.
     */
    private int tipoNotificacao = TipoNotificacao.ATUALIZACAO_EPI;
    private ApiInterface apiInterface;
    private LiveData<List<WorkInfo>> workInfosLiveData;
    private UUID idTrabalho;

    public EpiService(Activity activity) {
        this.activity = activity;
        try {
            dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Epi.class);
        } catch (SQLException e) {
            BaseAPI.handleOnFailure(activity, e);
        }
    }

    public void atualizar(ApiInterface apiInterface) {
        atualizar(apiInterface, false);
    }

    /**
     * Returns the first stored EPI with that CA. Returns null when none matches or when the query
     * fails; the failure is logged.
     */
    public Epi localizarPorCA(Integer ca) {
        try {
            List<Epi> epis = dao.queryForEq("ca", ca);
            if (epis == null || epis.isEmpty()) {
                return null;
            }

            return epis.get(0);
        } catch (SQLException ex) {
            Crashlytics.logException(ex);
        }

        return null;
    }

    public void atualizar(ApiInterface apiInterface, boolean forcarRequisicao) {
        // The interface supplies the activity and the progress and result callbacks, so the method
        // refuses to run without it.
        if (apiInterface == null) {
            throw new RuntimeException("Interface nula. Não é possível executar");
        }

        this.apiInterface = apiInterface;

        try {
            final OneTimeWorkRequest importEpi =
                    new OneTimeWorkRequest.Builder(EpiImportacaoWorker.class)
                            .setInputData(
                                    new Data.Builder().putBoolean(EpiImportacaoWorker.DATA_FORCE, forcarRequisicao).build())
                            .build();

            apiInterface.onProgress(0, "Estamos carregando registros de Epi da base. Isso pode demorar alguns segundos");

            // With KEEP, if work under this name is still pending or running, the new request is
            // not added and the existing run continues.
            WorkManager
                    .getInstance(apiInterface.getActivity())
                    .beginUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, importEpi)
                    .enqueue();

            // Removes the observer attached by an earlier call, so repeated calls do not register
            // this object twice.
            if (workInfosLiveData != null) {
                workInfosLiveData.removeObserver(this);
            }
            idTrabalho = importEpi.getId();
            workInfosLiveData = WorkManager
                    .getInstance(apiInterface.getActivity())
                    .getWorkInfosForUniqueWorkLiveData(WORK_NAME);
            // observeForever has no lifecycle owner, so the observer stays attached until
            // onChanged removes it.
            workInfosLiveData.observeForever(this);

        } catch (Exception ex) {
            Crashlytics.logException(ex);

            Funcoes.mostrarNotificacao(
                    apiInterface.getActivity(),
                    R.string.notificacoes_atualizacao_id,
                    "Atualizando Epi",
                    "Falha ao localizar os registros para exportação",
                    true,
                    tipoNotificacao
            );
        }
    }

    @Override
    public void onChanged(List<WorkInfo> workInfos) {
        // Updates that arrive before atualizar has set the interface are ignored.
        if (apiInterface == null) {
            return;
        }

        WorkInfo workInfo = Funcoes.getWorkInfoAtual(workInfos);

        // Detaches only when the finished work is the request this object started; the switch
        // below still reports that last state.
        if (workInfo.getState().isFinished() && workInfo.getId().equals(idTrabalho) && workInfosLiveData != null) {
            workInfosLiveData.removeObserver(this);
        }

        switch (workInfo.getState()) {
            case RUNNING:
                String msg = "Aguarde enquanto atualizamos os epis";
                // Shows the worker's progress message with its percentage when one is present,
                // otherwise a default text.
                if (workInfo.getProgress().hasKeyWithValueOfType(EpiImportacaoWorker.DATA_MSG, String.class)) {
                    msg = workInfo.getProgress().getString(EpiImportacaoWorker.DATA_MSG);
                }
                Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Epi", msg, false, tipoNotificacao);
                break;
            case SUCCEEDED:
                Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                // An empty string tells the caller the import succeeded.
                apiInterface.onResult("");
                break;
            case FAILED:
            case CANCELLED:
                // The worker's failure message is shown as an error notification when it is
                // present; otherwise the notification is just removed.
                if (workInfo.getOutputData().hasKeyWithValueOfType(EpiImportacaoWorker.DATA_MSG, String.class)) {
                    Funcoes.mostrarNotificacao(
                            apiInterface.getActivity(),
                            R.string.notificacoes_atualizacao_id,
                            "Atualizando Epi",
                            workInfo.getOutputData().getString(EpiImportacaoWorker.DATA_MSG),
                            true,
                            tipoNotificacao);
                } else {
                    Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                }
                String erro = workInfo.getOutputData().getString(EpiImportacaoWorker.DATA_MSG);
                // After a failure or cancellation the caller always receives a non-null message.
                apiInterface.onResult(erro != null ? erro : "Importação de Epi não concluída");
                break;
        }
    }
}
