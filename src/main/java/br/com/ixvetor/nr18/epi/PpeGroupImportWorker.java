/*
 * doWork checks connectivity, reads the highest local version and hands it to update. update
 * fetches one page, upserts its rows and calls itself for the next page until the server reports
 * no more pages or returns an empty one. The total field is shared across these calls, so each
 * page after the first can report a percentage through setProgressAsync. Every failure path
 * returns a result carrying a message under DATA_MSG, which PpeGroupService shows in a
 * notification.
 */
package br.com.ixvetor.nr18.epi;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.utils.Conectividade;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Pulls PPE groups into the local table a page at a time, sorted by version, starting after the
 * newest version stored locally.
 */
public class PpeGroupImportWorker extends Worker
{
    /**
     * Rows asked for per request, and also the step used in the progress estimate.
     */
    private static final int PAGE_SIZE = 200;

    /**
     * Key of the text in both the progress data and the failure output.
     */
    public static final String DATA_MSG = "msg";

    /**
     * Starts at 1 so the first progress message divides by a non-zero count. Each page's
     * totalElements replaces it.
     */
    private long total = 1L;

    private ListenableWorker.Result update(long version, int page) {
        // Counts the rows loaded once this page is in. For example, page 1 with total 1000 gives
        // 400 / 10 = 40%, and Math.min keeps the figure at 100 on the last page. Page 0 posts
        // nothing because total is not yet known.
        double progresso = ((page + 1) * PAGE_SIZE);
        if (page > 0) {
            setProgressAsync(new Data.Builder().putString(DATA_MSG, String.format("Estamos a %s%% do carregamento de %s registros de Grupos de Epi", Math.min(Math.round(progresso / (total / 100f)), 100), total)).build());
        }

        Log.i(Moblean.PACOTE_MOBLEAN, "PpeGroupService:update: version " + version);
        Call<PageableResponse<PpeGroup>> call = BaseAPI.getClient().create(PpeGroupAPI.class)
                .findAll(version, PAGE_SIZE, page, "*", PpeGroup.COLUMN_VERSION);

        try {
            Response<PageableResponse<PpeGroup>> response = call.execute();
            // A non-success response stops the import with the server's error body in the message,
            // while pages already written stay saved.
            if (!response.isSuccessful()) {
                return ListenableWorker.Result.failure(new Data.Builder().putString(DATA_MSG, String.format("Ocorreu uma falha ao atualizar registros de Grupos de Epi [%s]", response.errorBody().string())).build());
            }

            PageableResponse<PpeGroup> result = response.body();
            List<PpeGroup> list = result.getContent();
            // An empty page ends the import as success.
            if (list == null || list.isEmpty()) {
                return ListenableWorker.Result.success();
            }

            Dao<PpeGroup, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), PpeGroup.class);
            // The page's rows are written in one batch. createOrUpdate overwrites any row with the
            // same id, so a group changed on the server replaces its local copy.
            dao.callBatchTasks(() -> {
                for (PpeGroup item : list) {
                    dao.createOrUpdate(item);
                }
                return null;
            });

            Log.i(Moblean.PACOTE_MOBLEAN, "PpeGroupService:update:onResponse: " + list.size());

            // Set only after a page is saved, so the next call's percentage uses the server's
            // count.
            total = result.getTotalElements();

            // Pages are zero-based, so more remain while totalPages > page + 1.
            if (result.getTotalPages() > (page + 1)) {
                // Each further page adds a stack frame, and the final result is passed back up
                // unchanged.
                return update(version, page + 1);
            }
            return ListenableWorker.Result.success();
        } catch (Exception e) {
            return ListenableWorker.Result.failure(new Data.Builder().putString(DATA_MSG, String.format("Ocorreu uma falha ao atualizar registros de Grupos de Epi [IOException:%s]", e.getMessage())).build());
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        if (!Conectividade.isConnected()) {
            return ListenableWorker.Result.failure(new Data.Builder().putString(DATA_MSG, "Você está offline. Verifique sua conexão...").build());
        }

        try {
            // An empty table yields a null MAX(version), so everything is requested from 0.
            long version = 0L;
            Dao<PpeGroup, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), PpeGroup.class);
            String[] first = dao.queryBuilder().selectRaw("MAX(" + PpeGroup.COLUMN_VERSION + ")").queryRawFirst();
            if (first != null && first[0] != null) {
                version = Long.parseLong(first[0]);
            }
            return update(version, 0);
        } catch (Exception e) {
            return ListenableWorker.Result.failure(new Data.Builder().putString(DATA_MSG, String.format("Ocorreu uma falha ao localizar a última versão dos Grupos de Epi [%s]", e.getMessage())).build());
        }
    }

    public PpeGroupImportWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
    }
}
