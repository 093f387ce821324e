/*
 * Stores and removes employee PPE group links through ORMLite and runs their import and export as
 * unique WorkManager jobs. delete soft-deletes a link when its worker still exists locally,
 * marking it not exported so listToExport selects it again; otherwise it removes the row.
 * listToExport only returns links whose worker joins to a project of the logged-in user. export
 * and update each enqueue a worker, store the caller in the shared apiInterface field and observe
 * the job's status, which onChanged turns into notifications and, on success, an onResult call.
 * Status updates go to whichever ApiInterface was passed last to either method.
 */
package br.com.ixvetor.nr18.epi;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.UsuarioProjetoDao;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorDao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class EmployeePpeGroupService {

    /**
     * With ExistingWorkPolicy.KEEP these unique names allow at most one export job and one import
     * job of this service to be queued or running at a time.
     */
    private static final String WORK_NAME_EXPORT = "employee-ppe-group-export";
    private static final String WORK_NAME_IMPORT = "employee-ppe-group-import";
    /**
     * Every notification this service shows or cancels uses this type.
     */
    private int notificationType = TipoNotificacao.EMPLOYEE_PPE_GROUP_UPDATE;
    /**
     * Set by each export or update call. onChanged does nothing while this or its activity is
     * null.
     */
    private ApiInterface apiInterface;
    /**
     * Kept so the observer can be detached before a new LiveData is observed, or once the tracked
     * job finishes.
     */
    private LiveData<List<WorkInfo>> exportLiveData;
    private LiveData<List<WorkInfo>> importLiveData;
    /**
     * These are fixed instances so removeObserver can detach exactly what observeForever attached.
     * Each passes its work name so onChanged can pick the title.
     */
    private final Observer<List<WorkInfo>> exportObserver = workInfos -> onChanged(WORK_NAME_EXPORT, workInfos);
    private final Observer<List<WorkInfo>> importObserver = workInfos -> onChanged(WORK_NAME_IMPORT, workInfos);
    /**
     * These are the ids of the last enqueued requests. onChanged detaches an observer only when
     * the finished job carries one of these ids.
     */
    private UUID exportWorkId;
    private UUID importWorkId;

    /**
     * Returns the worker's progress text under key "msg" when it is a String. Otherwise it returns
     * a default waiting message in Portuguese.
     */
    @Nullable
    private static String getMessage(final WorkInfo workInfo) {

        String msg = "Aguarde enquanto atualizamos os grupos de epis";
        Data progress = workInfo.getProgress();

        if (progress.hasKeyWithValueOfType("msg", String.class)) {
            msg = progress.getString("msg");
        }
        return msg;
    }

    /**
     * Requires getEmployee() to be non-null. When the worker row is gone the link is hard-deleted,
     * because listToExport joins through the worker and could never select it for export.
     */
    public void delete(final EmployeePpeGroup employeePpeGroup) throws SQLException {

        Dao<EmployeePpeGroup, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), EmployeePpeGroup.class);
        TrabalhadorDao trabalhadorDao = new TrabalhadorDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
        boolean workerExists = trabalhadorDao.idExists(employeePpeGroup.getEmployee().getId());

        if (!workerExists) {

            dao.delete(employeePpeGroup);
            return;
        }

        // soft delete so the removal is exported later
        UpdateBuilder<EmployeePpeGroup, UUID> updateBuilder = dao.updateBuilder();
        // Setting exported to false puts the row back into listToExport. deletedAt hides it from
        // existsActiveByEmployeeIdAndPpeGroupId, and version takes the current epoch milliseconds.
        updateBuilder.updateColumnValue("exported", Boolean.FALSE)
                .updateColumnValue("deletedAt", new Date())
                .updateColumnValue("version", System.currentTimeMillis());

        // The update is limited to this row's id. Without a where clause every row in the table
        // would be changed.
        Where<EmployeePpeGroup, UUID> where = updateBuilder.where();
        where.idEq(employeePpeGroup.getId());

        updateBuilder.update();
    }

    /**
     * Loads every link of the employee, including ones already soft-deleted, and passes each to
     * delete. An employee with no links leaves the table unchanged.
     */
    public void deleteByEmployeeId(final UUID employeeId) throws SQLException {

        Dao<EmployeePpeGroup, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), EmployeePpeGroup.class);
        QueryBuilder<EmployeePpeGroup, UUID> builder = dao.queryBuilder();
        Where<EmployeePpeGroup, UUID> where = builder.where();
        where.eq("employeeId", employeeId);
        List<EmployeePpeGroup> employeePpeGroups = builder.query();

        for (EmployeePpeGroup employeePpeGroup : employeePpeGroups) {

            delete(employeePpeGroup);
        }
    }

    /**
     * Returns false both when no row has the id and when the query fails. A failure is only logged
     * to Crashlytics.
     */
    public boolean exists(final UUID id) {

        try {
            Dao<EmployeePpeGroup, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), EmployeePpeGroup.class);
            return dao.idExists(id);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * Returns the first link of this employee to this PPE group whose deletedAt is null, or null
     * when none exists.
     */
    public EmployeePpeGroup existsActiveByEmployeeIdAndPpeGroupId(final UUID employeeId, final UUID ppeGroupId) throws SQLException {

        Dao<EmployeePpeGroup, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), EmployeePpeGroup.class);
        QueryBuilder<EmployeePpeGroup, UUID> queryBuilder = dao.queryBuilder();

        Where<EmployeePpeGroup, UUID> where = queryBuilder.where();

        where.eq("employeeId", employeeId)
                .and()
                .eq("ppeGroupId", ppeGroupId)
                .and()
                .isNull("deletedAt");

        return queryBuilder.queryForFirst();
    }

    public void export(final ApiInterface apiInterface) {

        // Fails before anything is enqueued, since apiInterface supplies the activity used as the
        // WorkManager context.
        if (apiInterface == null) {
            throw new RuntimeException("Interface nula. Não é possível executar");
        }

        this.apiInterface = apiInterface;
        try {

            OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(EmployeePpeGroupExportWorker.class).build();
            // Under KEEP, if an export job is already queued or running, this request is dropped
            // and the existing job goes on.
            WorkManager.getInstance(apiInterface.getActivity())
                    .beginUniqueWork(WORK_NAME_EXPORT, ExistingWorkPolicy.KEEP, oneTimeWorkRequest)
                    .enqueue();

            // observeForever keeps an observer until it is removed. Skipping this step would leave
            // the old LiveData also calling onChanged.
            if (exportLiveData != null) {
                exportLiveData.removeObserver(exportObserver);
            }
            // Saved so onChanged can detach the observer when this job finishes.
            exportWorkId = oneTimeWorkRequest.getId();
            exportLiveData = WorkManager.getInstance(apiInterface.getActivity())
                    .getWorkInfosForUniqueWorkLiveData(WORK_NAME_EXPORT);
            exportLiveData.observeForever(exportObserver);

        } catch (Exception e) {

            // Any failure while enqueuing or observing is logged and reported to the user as a
            // notification.
            Crashlytics.logException(e);
            Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Exportando Tamanho de Epis por Trabalhador", "Falha ao localizar os registros para exportação", true, notificationType);
        }
    }

    /**
     * Requires a logged-in user. Links of workers outside the user's projects stay unexported.
     */
    public List<EmployeePpeGroup> listToExport() throws SQLException {

        Dao<EmployeePpeGroup, UUID> employeePpeGroupDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), EmployeePpeGroup.class);
        Dao<Trabalhador, String> trabalhadorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
        Dao<Obra, String> obraDao = DaoManager.createDao(employeePpeGroupDao.getConnectionSource(), Obra.class);

        List<UUID> projects = new UsuarioProjetoDao().listarIdsPorIdUsuario(Moblean.getUsuarioLogado().getId());

        QueryBuilder<EmployeePpeGroup, UUID> builder = employeePpeGroupDao.queryBuilder();
        QueryBuilder<Trabalhador, String> employeeQueryBuilder = trabalhadorDao.queryBuilder();
        QueryBuilder<Obra, String> projectQueryBuilder = obraDao.queryBuilder();

        Where<EmployeePpeGroup, UUID> where = builder.where();
        where.eq("exported", Boolean.FALSE);

        Where<Obra, String> whereProject = projectQueryBuilder.where();
        whereProject.in("id", projects);
        // Chains link, then worker, then project, so the project filter also restricts which links
        // are returned.
        employeeQueryBuilder.join(projectQueryBuilder);
        builder.join(employeeQueryBuilder);

        return builder.query();
    }

    public void onChanged(final String workName, final List<WorkInfo> workInfos) {

        if (apiInterface == null || apiInterface.getActivity() == null) {
            return;
        }

        String title = WORK_NAME_EXPORT.equals(workName) ? apiInterface.getActivity().getResources().getString(R.string.exporting_employee_ppe_group) : apiInterface.getActivity().getResources().getString(R.string.importing_employee_ppe_group);

        // This single WorkInfo, chosen by Funcoes.getWorkInfoAtual, drives both the observer
        // detach and the notification.
        WorkInfo workInfo = Funcoes.getWorkInfoAtual(workInfos);
        // A finished job whose id matches neither stored id leaves both observers attached.
        if (workInfo.getState().isFinished() && workInfo.getId().equals(exportWorkId)) {
            exportLiveData.removeObserver(exportObserver);
        } else if (workInfo.getState().isFinished() && workInfo.getId().equals(importWorkId)) {
            importLiveData.removeObserver(importObserver);
        }
        // ENQUEUED and BLOCKED change nothing. SUCCEEDED clears the notification and calls
        // onResult with an empty string.
        switch (workInfo.getState()) {
            case RUNNING:
                String msg = getMessage(workInfo);
                Funcoes.mostrarNotificacaoExportacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, title, msg, false, notificationType);
                break;
            case FAILED:
            case CANCELLED:
                // Without an output "msg" a failed or cancelled job just clears the notification.
                if (workInfo.getOutputData().hasKeyWithValueOfType("msg", String.class)) {

                    msg = workInfo.getOutputData().getString("msg");

                    // Only failures are logged to Crashlytics. A cancellation that carries a
                    // message is only shown.
                    if (WorkInfo.State.FAILED.equals(workInfo.getState())) {
                        Crashlytics.logException(new RuntimeException(msg));
                    }
                    Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, title, msg, true, notificationType);
                } else {

                    Funcoes.cancelarNotificacao(apiInterface.getActivity(), notificationType);
                }
                break;
            case SUCCEEDED:
                Funcoes.cancelarNotificacao(apiInterface.getActivity(), notificationType);
                apiInterface.onResult("");
                break;
            default:
                break;
        }
    }

    /**
     * createOrUpdate inserts the row, or updates the one with the same id.
     */
    public void save(final EmployeePpeGroup employeePpeGroup) throws SQLException {

        Dao<EmployeePpeGroup, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), EmployeePpeGroup.class);
        dao.createOrUpdate(employeePpeGroup);
    }

    public void update(final ApiInterface apiInterface) {

        // Runs the import with force false.
        update(apiInterface, false);
    }

    public void update(final ApiInterface apiInterface, boolean force) {

        if (apiInterface == null) {
            throw new RuntimeException("Interface nula. Não é possível executar");
        }

        this.apiInterface = apiInterface;
        try {

            // The force flag reaches EmployeePpeGroupImportWorker as boolean input key "force".
            Data data = new Data.Builder().putBoolean("force", force).build();

            OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(EmployeePpeGroupImportWorker.class)
                    .setInputData(data)
                    .build();

            // This progress callback runs before enqueueing, so the caller sees it even when KEEP
            // drops this request.
            apiInterface.onProgress(0, "Estamos carregando registros de Grupos Epi por Trabalhador da base. Isso pode demorar alguns segundos");

            WorkManager.getInstance(apiInterface.getActivity())
                    .beginUniqueWork(WORK_NAME_IMPORT, ExistingWorkPolicy.KEEP, oneTimeWorkRequest)
                    .enqueue();

            // Uses the same detach-then-observe order as export, for the same reason.
            if (importLiveData != null) {
                importLiveData.removeObserver(importObserver);
            }
            importWorkId = oneTimeWorkRequest.getId();
            importLiveData = WorkManager.getInstance(apiInterface.getActivity())
                    .getWorkInfosForUniqueWorkLiveData(WORK_NAME_IMPORT);
            importLiveData.observeForever(importObserver);

        } catch (Exception e) {
            // The import job may already be enqueued when a later step here fails.
            Crashlytics.logException(e);
            Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Grupo Epi por Trabalhador", "Falha ao localizar os registros para exportação", true, notificationType);
        }
    }

}
