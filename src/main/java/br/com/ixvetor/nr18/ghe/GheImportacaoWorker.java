/*
 * Background WorkManager job that downloads GHE records from the server page by page and writes
 * them to the local database. It covers either the selected establishment, or every stored
 * establishment with the selected one first. doWork checks connectivity, stamps newVersion with
 * the current time and hands off to updateGhes, which picks a starting version for each
 * establishment and calls update. update fetches a page, stores it in one batch and recurses while
 * pages remain. Progress goes out through setProgressAsync, and each success carries newVersion
 * under DATA_NEW_VERSION.
 */
package br.com.ixvetor.nr18.ghe;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.ObraDao;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Response;

public class GheImportacaoWorker extends Worker {

    /**
     * Keys for the input, progress and output Data of this worker.
     */
    public static final String DATA_PROGRESS = "progress";
    public static final String DATA_MSG = "msg";
    public static final String DATA_FORCE = "force";
    public static final String DATA_COUNT = "count";
    public static final String DATA_NEW_VERSION = "versao";
    public static final String DATA_ALL_ESTABLISHMENTS = "todosProjetos";
    private static final int PAGE_SIZE = 100;
    /**
     * Read from input data in the constructor. When true, every establishment starts from version
     * 0 instead of its stored version; setForce can change it before doWork runs.
     */
    private boolean force = false;
    /**
     * Total GHE count the server reported for the current establishment, set after each stored
     * page and read by recordProgress.
     */
    private long total = 1;
    /**
     * 1-based index of the establishment being processed; updateGhes resets it to 0 and increments
     * it before each establishment.
     */
    private int totalEstablishmentsProcessed = 1;
    private int totalEstablishments = 1;
    /**
     * Id string of the establishment being fetched, set by updateGhes and read by update for the
     * request and the log.
     */
    private String establishmentStringId = null;
    private Boolean allEstablishments;
    /**
     * Set once in doWork, before any request, and returned in every success result.
     */
    private long newVersion;

    public GheImportacaoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        force = workerParams.getInputData().getBoolean(DATA_FORCE, false);
        allEstablishments = workerParams.getInputData().getBoolean(DATA_ALL_ESTABLISHMENTS, false);
    }

    // Selected establishment comes first
    @NonNull
    private static List<Obra> listEstablishments() {
        ObraDao dao = new ObraDao();
        List<Obra> list = dao.listar();
        final UUID selectedEstablishmentId = Moblean.getIdProjetoSelecionado();
        // Only the selected establishment compares lower, and any other pair compares equal, so
        // the stable sort keeps the rest in their stored order.
        Collections.sort(list, new Comparator<Obra>() {
            @Override
            public int compare(Obra o1, Obra o2) {
                if (o1.equals(o2)) {
                    return 0;
                }
                if (o1.getId().equals(selectedEstablishmentId)) {
                    return -1;
                }
                if (o2.getId().equals(selectedEstablishmentId)) {
                    return 1;
                }
                return 0;
            }
        });
        return list;
    }

    private void recordProgress(int page) {
        // Items loaded so far, counting full pages; for example page 2 gives 300. The message caps
        // this at total, so with total 250 it reads 250 of 250.
        float currentItem = (page + 1) * PAGE_SIZE;
        float establishmentsFinished = totalEstablishmentsProcessed - 1;

        // Finished establishments each count a full share, and the current one adds its share
        // scaled by items loaded. For example, with 4 establishments, the 2nd in progress, page 1
        // and total 1000: 25 + (400 / 10) / 4 = 35.
        float p = Math.min(establishmentsFinished / (totalEstablishments / 100f), 100f);
        p += 1f / totalEstablishments * Math.min(currentItem / (total / 100f), 100f);

        // Each term is already capped at 100, and the sum is rounded and capped again, so the
        // reported progress never goes above 100.
        int progress = Math.min(Math.round(p), 100);
        setProgressAsync(new Data.Builder()
                .putString(DATA_MSG, String.format("Carregamos %s de %s ghes em %s de %s estabelecimentos",
                        (int) Math.min(currentItem, total), total, totalEstablishmentsProcessed, totalEstablishments))
                .putInt(DATA_PROGRESS, progress)
                .putLong(DATA_COUNT, total)
                .build());
    }

    /**
     * Fetches one page, stores it, then recurses for the next, so the call depth equals the page
     * count. Total is only updated after a page arrives, so page 0 reports no progress.
     */
    private Result update(final long version, final int page) {
        if (page > 0) recordProgress(page);
        Log.i(Moblean.PACOTE_MOBLEAN, "GheService:atualizar: versao " + version + " estabelecimento " + (establishmentStringId == null ? "" : establishmentStringId));
        GheAPI api = BaseAPI.getClient().create(GheAPI.class);
        // Runs synchronously, which is allowed because doWork runs on a background thread. The
        // field list asks for the GHE plus the ids and names or descriptions of its establishment,
        // environments and roles.
        Call<PageableResponse<Ghe>> call = api.listar(establishmentStringId, version, PAGE_SIZE, page, "*,estabelecimento.id,estabelecimento.nome,ambientes.nome,ambientes.id,funcoes.descricao,funcoes.id", "versao");
        try {
            Response<PageableResponse<Ghe>> response = call.execute();
            if (!response.isSuccessful()) {
                // A non-2xx response ends the whole job with the server's error text in DATA_MSG.
                String error = response.errorBody().string();
                return Result.failure(new Data.Builder()
                        .putString(DATA_MSG, String.format("Ocorreu uma falha ao atualizar registros de Ghe [%s]", error))
                        .build());
            }
            final PageableResponse<Ghe> pageableResponse = response.body();
            final List<Ghe> ghes = pageableResponse.getContent();
            if (ghes != null && !ghes.isEmpty()) {
                final Dao<Ghe, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ghe.class);
                // callBatchTasks groups all writes of the page into one batch. createOrUpdate
                // inserts a GHE, or updates the row with the same id.
                dao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Ghe ghe : ghes) {
                            ghe.setNome(ghe.getNome());
                            ghe.setDescricao(ghe.getDescricao());
                            dao.createOrUpdate(ghe);
                        }
                        return null;
                    }
                });
                Log.i(Moblean.PACOTE_MOBLEAN, "GheService:atualizar:onResponse: " + ghes.size());
                total = pageableResponse.getTotalElements();
                // More pages remain while totalPages exceeds page + 1. For example, 250 items give
                // 3 pages, so pages 0, 1 and 2 are fetched and the check at page 2 stops.
                if (pageableResponse.getTotalPages() > page + 1) {
                    return update(version, page + 1);
                }
                return Result.success(new Data.Builder()
                        .putLong(DATA_NEW_VERSION, newVersion)
                        .build());
            }
            // An empty or null page also ends paging with success.
            return Result.success(new Data.Builder()
                    .putLong(DATA_NEW_VERSION, newVersion)
                    .build());
        } catch (Exception e) {
            // Any exception, from the network, a null body or the database, ends the job with
            // failure and no message.
            return Result.failure(new Data.Builder().build());
        }
    }

    private @NonNull
    Result updateGhes(SharedPreferences preferences, final int page) {
        List<Obra> establishments = new ArrayList<>();
        // With allEstablishments every stored establishment is listed; otherwise only the selected
        // one is processed.
        if (allEstablishments) {
            establishments = listEstablishments();
        } else {
            establishments.add(Moblean.getProjetoSelecionado());
        }

        totalEstablishments = establishments.size();
        totalEstablishmentsProcessed = 0;

        Result ret = Result.success();
        // A failure for any establishment is returned at once; otherwise the last establishment's
        // result is returned.
        for (Obra establishment : establishments) {
            // Cancellation is checked only between establishments, not between pages.
            if (isStopped()) {
                return Result.failure(new Data.Builder()
                        .putString(DATA_MSG, "Cancelado")
                        .build());
            }
            ++totalEstablishmentsProcessed;
            final long version;
            establishmentStringId = Funcoes.getStringUUID(establishment.getId());
            // Force fetches from version 0. Otherwise the version stored for this establishment is
            // used, or 0 if none is stored.
            if (force) {
                version = 0L;
            } else {
                version = preferences.getLong(Preferencias.getParametroVersaoGheProjeto(establishmentStringId), 0L);
            }
            ret = update(version, page);
            if (ret instanceof Result.Failure) {
                return ret;
            }
        }
        return ret;
    }

    @NonNull
    @Override
    public Result doWork() {
        // Fails at once when offline, with a message for the user, before any state is set.
        if (!Conectividade.isConnected()) {
            return Result.failure(new Data.Builder()
                    .putString(DATA_MSG, "Você está offline. Verifique sua conexão...")
                    .build());
        }
        newVersion = System.currentTimeMillis();
        Context context = Moblean.getContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return updateGhes(preferences, 0);
    }

    public void setForce(boolean force) {
        this.force = force;
    }

}
