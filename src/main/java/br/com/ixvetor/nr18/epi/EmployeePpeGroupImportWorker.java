/*
 * Downloads EmployeePpeGroup rows from the server page by page and writes them into the local
 * table as a WorkManager job. doWork picks the starting version, zero when forced or otherwise the
 * stored preference value, and calls update for page 0. update fetches a page sorted by version,
 * saves its rows in one ORMLite batch, records the server's total, and calls itself for the next
 * page until it reaches the last page or an empty one. The total field is shared across these
 * calls so that later pages can report progress.
 */
package br.com.ixvetor.nr18.epi;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Preferencias;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class EmployeePpeGroupImportWorker extends Worker
{
    private static final int PAGE_SIZE = 200;

    public static final String DATA_FORCE = "force";
    public static final String DATA_MSG = "msg";

    /**
     * The server's total element count, set after each saved page and read by the next page's
     * progress message.
     */
    private long total = 1L;
    private boolean force;

    /**
     * Returns the result of the deepest page reached through recursion; a failed response or any
     * exception on a page ends the chain with a failure whose msg describes it.
     */
    private ListenableWorker.Result update(long version, int page) {
        // Counts page + 1 pages of PAGE_SIZE against total. For example, page 2 of 1000 rows gives
        // 600 / 10 = 60%. The first page, before any total is known, shows none.
        double progresso = ((page + 1) * PAGE_SIZE);
        if (page > 0) {
            setProgressAsync(new Data.Builder().putString(DATA_MSG, String.format("Estamos a %s%% do carregamento de %s registros de Grupos de Epi por Trabalhador", Math.min(Math.round(progresso / (total / 100f)), 100), total)).build());
        }

        Log.i(Moblean.PACOTE_MOBLEAN, "EmployeePpeGroupService:update: version " + version);
        Call<PageableResponse<EmployeePpeGroup>> call = BaseAPI.getClient().create(EmployeePpeGroupAPI.class)
                .findAll(version, PAGE_SIZE, page, EmployeePpeGroup.FIELDS, EmployeePpeGroup.COLUMN_VERSION);

        try {
            Response<PageableResponse<EmployeePpeGroup>> response = call.execute();
            if (!response.isSuccessful()) {
                return ListenableWorker.Result.failure(new Data.Builder().putString(DATA_MSG, String.format("Ocorreu uma falha ao atualizar registros de Grupos de Epi [%s]", response.errorBody().string())).build());
            } else {
                PageableResponse<EmployeePpeGroup> result = response.body();
                List<EmployeePpeGroup> list = result.getContent();
                if (list != null && !list.isEmpty()) {
                    // The DAO is created only when the page actually has rows.
                    Dao<EmployeePpeGroup, Object> dao = (Dao<EmployeePpeGroup, Object>) DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), EmployeePpeGroup.class);

                    // callBatchTasks runs all the createOrUpdate calls as one batch; each row is
                    // marked exported first, so downloaded data is stored as already in sync with
                    // the server.
                    dao.callBatchTasks(() -> {
                        for (EmployeePpeGroup item : list) {
                            item.setExported(true);
                            dao.createOrUpdate(item);
                        }

                        return null;
                    });

                    Log.i(Moblean.PACOTE_MOBLEAN, "ListEmployeePpeGroup:update:onResponse: " + list.size());

                    total = result.getTotalElements();

                    // Example: with 450 rows at 200 per page the server reports 3 pages, so pages
                    // 0 and 1 recurse and page 2 returns success.
                    if (result.getTotalPages() > (page + 1)) {
                        return update(version, page + 1);
                    } else {
                        return ListenableWorker.Result.success();
                    }
                } else {
                    return ListenableWorker.Result.success();
                }
            }
        } catch (Exception e) {
            return ListenableWorker.Result.failure(new Data.Builder().putString(DATA_MSG, String.format("Ocorreu uma falha ao atualizar registros de Grupos de Epi por Trabalhador [IOException:%s]", e.getMessage())).build());
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // Checked before any request, so an offline device fails at once with a readable message.
        if (!Conectividade.isConnected()) {
            return ListenableWorker.Result.failure(new Data.Builder().putString(DATA_MSG, "Você está offline. Verifique sua conexão...").build());
        }

        // Forcing starts from version 0, so every row is fetched again.
        long version = force ? 0 : PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).getLong(Preferencias.getEmployeePpeGroupVersion(), 0L);
        return update(version, 0);
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public EmployeePpeGroupImportWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);

        // Read from the job's input data under DATA_FORCE and false when absent; setForce can
        // overwrite it before doWork runs.
        force = workerParameters.getInputData().getBoolean(DATA_FORCE, false);
    }
}
