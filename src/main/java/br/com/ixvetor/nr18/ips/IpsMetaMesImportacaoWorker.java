/*
 * Downloads IpsMetaMes records for the logged user from the remote API in pages of PAGE_SIZE and
 * upserts each page into the local database in one ORMLite batch. doWork checks connectivity and
 * picks the starting version, then atualizar fetches page 0 and calls itself for each further page
 * the server reports, posting a percentage through setProgressAsync from page 1 on. The run ends
 * as success with novaVersao in the output data, or as failure with a DATA_MSG text for the
 * observer to show.
 */
package br.com.ixvetor.nr18.ips;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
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
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Response;

public class IpsMetaMesImportacaoWorker extends Worker {
    public static final String DATA_FORCE = "force";
    public static final String DATA_NOVA_VERSAO = "versao";
    public static final String DATA_NO_DATA = "nodata";

    public static final String DATA_MSG = "msg";

    private static final int PAGE_SIZE = 100;
    /**
     * Set to the current time in doWork only when the run is not forced; otherwise it keeps its
     * default 0, and the success output carries that 0.
     */
    private long novaVersao;
    private boolean forcar = false;

    /**
     * Total element count from the last page received. It starts at 1 and is replaced after each
     * stored page, so the percentage shown for page n uses the total reported by page n-1.
     */
    private long total = 1;

    public IpsMetaMesImportacaoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // Read from the input data set by the enqueuing service; setForcar only has an effect
        // before doWork runs.
        forcar = workerParams.getInputData().getBoolean(DATA_FORCE, false);
    }

    private Result atualizar(long versao, int page) {
        // Page 0 posts no progress because total is not known yet. Example: total 1000 and page 2
        // give round(300 / 10.0) = 30%; total 50 and page 1 give 200 / 0.5 = 400, capped to 100.
        if (page > 0) {
            setProgressAsync(new Data.Builder().putString(DATA_MSG, String.format("Estamos a %s%% do carregamento de %s registros de IpsMetaMes", Math.min(Math.round((double) ((page + 1) * PAGE_SIZE) / (total / 100f)), 100L), total)).build());
        }
        Log.i(Moblean.PACOTE_MOBLEAN, "IpsMetaMesService:atualizar: versao " + versao);
        Call<PageableResponse<IpsMetaMes>> call = BaseAPI.getClient().create(IpsMetaMesAPI.class)
                .listar(versao,
                        Moblean.getUsuarioLogado().getId(),
                        PAGE_SIZE,
                        page,
                        "*,usuario.id",
                        "versao");

        try {
            Response<PageableResponse<IpsMetaMes>> response = call.execute();
            if (response.isSuccessful()) {
                PageableResponse<IpsMetaMes> pageableResponse = response.body();
                List<IpsMetaMes> registros = pageableResponse.getContent();
                // Empty or missing content ends the run as success, including on page 0 when
                // nothing has changed since the version.
                if (registros == null || registros.isEmpty()) {
                    return Result.success(new Data.Builder().putLong(DATA_NOVA_VERSAO, novaVersao).build());
                } else {
                    final Dao<IpsMetaMes, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsMetaMes.class);
                    // All of a page's upserts run as one batch task; createOrUpdate updates a row
                    // with the same UUID instead of inserting a second one.
                    dao.callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (IpsMetaMes ipsMetaMes : registros) {
                                dao.createOrUpdate(ipsMetaMes);
                            }
                            return null;
                        }
                    });
                    Log.i(Moblean.PACOTE_MOBLEAN, "IpsGeralFragment:atualizar:onResponse: " + registros.size());
                    total = pageableResponse.getTotalElements();
                    // Pages are zero-based: with 3 total pages the calls cover pages 0, 1 and 2,
                    // and stop once totalPages is no longer above page + 1. Each page adds one
                    // recursive call to the stack.
                    if (pageableResponse.getTotalPages() > page + 1) {
                        return atualizar(versao, page + 1);
                    }
                    return Result.success(new Data.Builder().putLong(DATA_NOVA_VERSAO, novaVersao).build());
                }
            } else {
                // A non-successful response fails the whole run, but pages already stored stay in
                // the database.
                return Result.failure(new Data.Builder()
                        .putString(DATA_MSG, String.format(
                                "Ocorreu uma falha ao atualizar registros de IpsMetaMes [%s]",
                                response.errorBody().string()))
                        .build());
            }
        } catch (Exception e) {
            // Any exception, including database errors from the batch, becomes a failure that
            // carries its message.
            return Result.failure(new Data.Builder()
                    .putString(DATA_MSG, String.format(
                            "Ocorreu uma falha ao atualizar registros de IpsMetaMes [IOException:%s]",
                            e.getMessage()))
                    .build());
        }

    }

    @NonNull
    @Override
    public Result doWork() {
        if (!Conectividade.isConnected()) {
            return Result.failure(new Data.Builder()
                    .putString(DATA_MSG, "Você está offline. Verifique sua conexão...")
                    .build());
        }

        long ultimaVersao = 0L;
        // A forced run starts from version 0 so every record is requested. Otherwise the run
        // resumes from the version saved after the last successful run.
        if (!forcar) {
            ultimaVersao = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).getLong(Preferencias.getParametroVersaoIpsMetaMes(), 0L);
            novaVersao = System.currentTimeMillis();
        }
        return atualizar(ultimaVersao, 0);
    }

    public void setForcar(boolean forcar) {
        this.forcar = forcar;
    }
}
