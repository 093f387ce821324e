/*
 * Uploads the EmployeePpeGroup rows returned by the service's listToExport to the server as a
 * WorkManager job, one PUT per row. doWork reports percentage progress and sends each row through
 * sendEmployeePpeGroup, which marks the row exported and saves it only after a successful
 * response. A failed row does not stop the loop; the error messages are collected and, at the end,
 * joined into one failure result.
 */
package br.com.ixvetor.nr18.epi;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class EmployeePpeGroupExportWorker extends Worker
{
    public static final String DATA_MSG = "msg";

    /**
     * An unsuccessful response returns a failure carrying the server's error body, which doWork
     * collects; a thrown exception instead escapes to doWork's catch and ends the whole run.
     */
    private ListenableWorker.Result sendEmployeePpeGroup(EmployeePpeGroup employeePpeGroup) throws Exception {
        Response<Void> response = BaseAPI.getClient()
                .create(EmployeePpeGroupAPI.class)
                .update(employeePpeGroup.getId(), employeePpeGroup).execute();

        if (!response.isSuccessful()) {
            return ListenableWorker.Result.failure(new Data.Builder().putString(DATA_MSG, response.errorBody().string()).build());
        }

        EmployeePpeGroupService service = new EmployeePpeGroupService();
        employeePpeGroup.setExported(true);
        service.save(employeePpeGroup);

        return ListenableWorker.Result.success();
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            EmployeePpeGroupService service = new EmployeePpeGroupService();
            List<EmployeePpeGroup> employeePpeGroupList = service.listToExport();

            // Nothing to send counts as success.
            if (employeePpeGroupList == null || employeePpeGroupList.isEmpty()) {
                return Result.success();
            }

            List<String> errors = new ArrayList<>();

            int progress = 0;
            for (EmployeePpeGroup employeePpeGroup : employeePpeGroupList) {
                ++progress;

                // Example: at row 3 of 4, 4 / 100f = 0.04 and 3 / 0.04 = 75%; the min keeps the
                // figure from exceeding 100.
                setProgressAsync(new Data.Builder().putString(DATA_MSG, String.format("Estamos a %s%% da exportação de %s registros de tamanhos de epis", Integer.min(Math.round(progress / (employeePpeGroupList.size() / 100f)), 100), employeePpeGroupList.size())).build());

                Result result = sendEmployeePpeGroup(employeePpeGroup);
                if (!result.equals(Result.success())) {
                    errors.add(result.getOutputData().getString(EmployeePpeGroupExportWorker.DATA_MSG));
                }
            }

            if (!errors.isEmpty()) {
                // Thrown so that the joined messages reach the catch below, which logs them and
                // returns them as the failure's msg.
                throw new Exception(String.join("\n", errors));
            }

            return Result.success();
        } catch (Exception exception) {
            Crashlytics.logException(exception);

            return ListenableWorker.Result.failure(new Data.Builder().putString(DATA_MSG, exception.getMessage()).build());
        }
    }

    public EmployeePpeGroupExportWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
    }
}
