/*
 * Downloads Encarregado records from the server in pages of 200 and merges them into the local
 * database inside WorkManager. doWork checks connectivity, takes the starting versao from
 * preferences (or 0 when forced) and calls atualizar for page 0. Each page is fetched, written in
 * a batch and used to update the running total, and atualizar then calls itself for the next page
 * until the last one. Local records with unexported changes are never overwritten. The version
 * saved for the next run is a clock value taken before the first request.
 */
package br.com.ixvetor.nr18.encarregado;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Encarregado;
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

public class EncarregadoImportacaoWorker extends Worker {
    public static final String DATA_MSG = "msg";
    public static final String DATA_NOVA_VERSAO = "versao";
    /**
     * Input key read in the constructor; true asks for a full download from versao 0.
     */
    public static final String DATA_FORCE = "force";
    private boolean forcar = false;

    private static final int PAGE_SIZE = 200;

    /**
     * Starts at 1 and is replaced by the server's totalElements after each non-empty page; it only
     * feeds the progress text.
     */
    private long total = 1;

    /**
     * Set in doWork only for a non-forced run; a forced run keeps the default 0, and that is the
     * value returned and stored.
     */
    private long novaVersao;

    public EncarregadoImportacaoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.forcar = workerParams.getInputData().getBoolean(DATA_FORCE, false);
    }

    /**
     * Each call handles one page and returns the result of the deepest call, so a failure on any
     * page becomes the worker's result. Pages already written stay in the database, and the
     * recursion depth equals the number of pages.
     */
    private ListenableWorker.Result atualizar(long versao, int pageNumber){
        // Percent = (pageNumber+1)*200 / (total/100), capped at 100. With total 1000, the second
        // page shows 400/10 = 40%. The first page, before any total is known, shows none.
        if (pageNumber > 0) {
            setProgressAsync(new Data.Builder()
                    .putString(DATA_MSG, String.format("Estamos a %s%% do carregamento de %s registros de Encarregado",  Math.min(Math.round((double) ((pageNumber + 1) * PAGE_SIZE) / (total/100.0f)), 100L), total))
                    .build()
            );
        }

        Log.i(Moblean.PACOTE_MOBLEAN, String.format("EncarregadoService:atualizar: versao %s", versao));
        // Requests all fields plus projeto.id, sorted by versao, starting from the given version.
        Call<PageableResponse<Encarregado>> encarregadoCall = BaseAPI.getClient().create(EncarregadoAPI.class).listar(versao, PAGE_SIZE, pageNumber, "*,projeto.id", "versao");

        //Modo sincrona
        try{
            Response<PageableResponse<Encarregado>> response = encarregadoCall.execute();
            // Any non-2xx status ends the whole import with the server's error body in DATA_MSG.
            if(!response.isSuccessful()){
                return Result.failure(new Data.Builder()
                        .putString(DATA_MSG, String.format("Ocorreu uma falha ao atualizar registros de Encarregado [%s]", response.errorBody().string()))
                        .build()
                );
            }

            final PageableResponse<Encarregado> pageableResponse = response.body();
            final List<Encarregado> encarregados = pageableResponse.getContent();
            // When the page content is empty or missing, nothing is written and no new version is
            // stored, yet the result is still success.
            if (encarregados != null && !encarregados.isEmpty()) {
                final Dao<Encarregado, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Encarregado.class);

                // callBatchTasks runs the lookups and writes for this page as one batch operation
                // on the DAO.
                dao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Encarregado encarregado : encarregados) {
                            Encarregado encarregadoLocal = dao.queryForId(encarregado.getId());
                            if (encarregadoLocal == null || encarregadoLocal.isExportado()) { //se existir localmente com alterações não exportadas, preservar
                                dao.createOrUpdate(encarregado);
                            }
                        }
                        return null;
                    }
                });

                Log.i(Moblean.PACOTE_MOBLEAN, String.format("EncarregadoService:atualizar:onResponse: %s", encarregados.size()));

                total = pageableResponse.getTotalElements();

                // With 450 records and pages of 200 there are 3 pages: pages 0 and 1 recurse, and
                // page 2 stores the version.
                if (pageableResponse.getTotalPages() > (pageNumber + 1)) {
                    return atualizar(versao, pageNumber + 1);
                }
                // The new version is stored only once the last page is in, so a run that stops
                // midway fetches the missing pages again next time.
                PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).edit().putLong(Preferencias.getParametroVersaoEncarregado(), novaVersao).apply();
            }

            return Result.success(new Data.Builder()
                    .putLong(DATA_NOVA_VERSAO, novaVersao)
                    .build()
            );
        }catch (Exception ex){
            return Result.failure(new Data.Builder()
                    .putString(DATA_MSG, String.format("Ocorreu uma falha ao atualizar registros de Encarregados [IOException:%s]", ex.getMessage()))
                    .build()
            );
        }
    }


    @NonNull
    @Override
    public Result doWork() {
        // An offline run fails at once without touching preferences.
        if(!Conectividade.isConnected()){
            return Result.failure(new Data.Builder()
                    .putString(DATA_MSG, "Você está offline. Verifique sua conexão...")
                    .build()
            );
        }

        // Version 0 asks the server for everything; otherwise the last stored version limits the
        // download to newer records.
        long versao = 0;
        if(!forcar){
            versao = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).getLong(Preferencias.getParametroVersaoEncarregado(), 0);
            // Taken before any page is fetched.
            novaVersao = System.currentTimeMillis();
        }

        return atualizar(versao, 0);
    }

    /**
     * Changes the flag only if called before doWork, since doWork reads it once.
     */
    public void setForcar(boolean forcar) {
        this.forcar = forcar;
    }
}
