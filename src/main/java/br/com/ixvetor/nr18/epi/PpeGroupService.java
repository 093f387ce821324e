/*
 * update enqueues PpeGroupImportWorker as unique work and subscribes onChanged to that work's
 * LiveData with observeForever. onChanged maps each state change to a notification and, on
 * success, calls apiInterface.onResult. The fields apiInterface, workId and workInfosLiveData are
 * shared between the two, so update must run before onChanged does anything. findAll reads the
 * local table on its own, apart from the import.
 */
package br.com.ixvetor.nr18.epi;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * Reads the local PPE groups and refreshes them from the server as a unique WorkManager job, the
 * same way EmployeePpeGroupService runs its import.
 */
public class PpeGroupService {

    private static final String WORK_NAME_IMPORT = "ppe-group-import";
    private static final String TITLE = "Atualizando Grupos de Epi";

    /**
     * Passed to every show and cancel call so they all address the same notification.
     */
    private int notificationType = 32;
    private ApiInterface apiInterface;
    private LiveData<List<WorkInfo>> workInfosLiveData;
    /**
     * Kept in one final field so that removeObserver detaches the same instance observeForever
     * attached.
     */
    private final Observer<List<WorkInfo>> workInfosObserver = this::onChanged;
    /**
     * Id of the last request built in update; onChanged detaches only when a finished entry has
     * this id.
     */
    private UUID workId;

    /**
     * Groups not deleted on the server, ordered by name.
     */
    public List<PpeGroup> findAll() throws SQLException {

        Dao<PpeGroup, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), PpeGroup.class);
        QueryBuilder<PpeGroup, UUID> builder = dao.queryBuilder();
        builder.where().isNull(PpeGroup.COLUMN_DELETED_AT);
        builder.orderBy(PpeGroup.COLUMN_NAME, true);

        return builder.query();
    }

    /**
     * Turns the job's state into notifications. Nothing happens while no interface or activity is
     * available.
     */
    private void onChanged(final List<WorkInfo> workInfos) {

        if (apiInterface == null || apiInterface.getActivity() == null) {
            return;
        }

        WorkInfo workInfo = Funcoes.getWorkInfoAtual(workInfos);
        // observeForever has no lifecycle, so this removal, or the one in update, is what stops
        // further callbacks.
        if (workInfo.getState().isFinished() && workInfo.getId().equals(workId) && workInfosLiveData != null) {
            workInfosLiveData.removeObserver(workInfosObserver);
        }
        switch (workInfo.getState()) {
            case RUNNING:
                // The worker posts progress only from its second page on, so a short import keeps
                // this default text.
                String msg = "Aguarde enquanto atualizamos os grupos de epis";
                if (workInfo.getProgress().hasKeyWithValueOfType(PpeGroupImportWorker.DATA_MSG, String.class)) {
                    msg = workInfo.getProgress().getString(PpeGroupImportWorker.DATA_MSG);
                }
                Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, TITLE, msg, false, notificationType);
                break;
            case FAILED:
            case CANCELLED:
                // A job ended without a "msg" output just clears the notification.
                if (workInfo.getOutputData().hasKeyWithValueOfType(PpeGroupImportWorker.DATA_MSG, String.class)) {
                    msg = workInfo.getOutputData().getString(PpeGroupImportWorker.DATA_MSG);
                    Crashlytics.log(msg);
                    Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, TITLE, msg, true, notificationType);
                } else {
                    Funcoes.cancelarNotificacao(apiInterface.getActivity(), notificationType);
                }
                break;
            case SUCCEEDED:
                Funcoes.cancelarNotificacao(apiInterface.getActivity(), notificationType);
                // Success is reported to the caller with an empty string.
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

        // Stored before scheduling so onChanged can reach the activity and the callback.
        this.apiInterface = apiInterface;
        try {

            OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(PpeGroupImportWorker.class).build();

            WorkManager.getInstance(apiInterface.getActivity())
                    .beginUniqueWork(WORK_NAME_IMPORT, ExistingWorkPolicy.KEEP, oneTimeWorkRequest)
                    .enqueue();

            // Any previous subscription is dropped first, so only one observer is attached at a
            // time and each change is handled once.
            if (workInfosLiveData != null) {
                workInfosLiveData.removeObserver(workInfosObserver);
            }
            workId = oneTimeWorkRequest.getId();
            workInfosLiveData = WorkManager.getInstance(apiInterface.getActivity())
                    .getWorkInfosForUniqueWorkLiveData(WORK_NAME_IMPORT);
            workInfosLiveData.observeForever(workInfosObserver);

        } catch (Exception e) {
            // A scheduling error is logged and shown as a notification instead of reaching the
            // caller.
            Crashlytics.logException(e);
            Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, TITLE, "Falha ao localizar os registros para atualização", true, notificationType);
        }
    }
}
