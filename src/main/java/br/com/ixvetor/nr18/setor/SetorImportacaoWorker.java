/*
 * Imports sectors from the server as a WorkManager job. doWork checks the connection, picks the
 * starting version, and hands off to atualizar, which fetches one page at a time and calls itself
 * for the next page. Each page is merged into the local table inside one batch. Every failure
 * returns Result.failure with a text under DATA_MSG, and in that case the stored version is not
 * moved.
 */
package br.com.ixvetor.nr18.setor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Downloads the sectors page by page into the local database: those of the project passed as
 * "idProjeto", or of every project of the user when it is absent. The stored version is kept per
 * project (per user without one) and moves only after the last page.
 */
public class SetorImportacaoWorker extends Worker {

    public static final String DATA_MSG = "msg";
    public static final String DATA_FORCE = "force";
    public static final String DATA_ID_PROJETO = "idProjeto";

    private static final int PAGE_SIZE = 200;

    private final boolean forcar;
    private final UUID idProjeto;
    private long novaVersao;
    /**
     * Only a placeholder; progress is shown only from the second page on, and by then the first
     * response has replaced it.
     */
    private long total = 1;

    public SetorImportacaoWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        forcar = params.getInputData().getBoolean(DATA_FORCE, false);
        idProjeto = Funcoes.getValorUUID(params.getInputData().getString(DATA_ID_PROJETO));
    }

    @NonNull
    @Override
    public Result doWork() {
        if (!Conectividade.isConnected()) {
            return Result.failure(new Data.Builder().putString(DATA_MSG, "Você está offline. Verifique sua conexão...").build());
        }
        // Taken before the first request, so changes made on the server during the download are
        // asked again next time.
        novaVersao = System.currentTimeMillis();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        // A forced run asks from version 0, so every sector is sent again, not only those changed
        // since the last import.
        long versao = forcar ? 0 : preferences.getLong(Preferencias.getVersaoSetor(idProjeto), 0L);
        return atualizar(versao, 0);
    }

    private Result atualizar(long versao, int pagina) {
        if (pagina > 0) {
            // Counts records up to the end of the page being fetched; with total 1000 and pagina
            // 1, 400 / 10 gives 40%. The last page can overshoot, for example total 450 and pagina
            // 2 gives 133, so the result is capped at 100.
            setProgressAsync(new Data.Builder().putString(DATA_MSG,
                    String.format("Estamos a %s%% do carregamento de %s registros de Ambientes",
                            Math.min(Math.round((pagina + 1) * PAGE_SIZE / (total / 100f)), 100), total)).build());
        }
        Log.i(Moblean.PACOTE_MOBLEAN, "SetorImportacaoWorker:atualizar: versao " + versao);

        Call<PageableResponse<Setor>> call = BaseAPI.getClient().create(SetorAPI.class)
                .listar(versao, idProjeto, PAGE_SIZE, pagina, Setor.CAMPOS, "versao");
        try {
            Response<PageableResponse<Setor>> response = call.execute();
            // An HTTP error stops the import; pages saved by earlier calls stay in the table.
            if (!response.isSuccessful()) {
                return Result.failure(new Data.Builder().putString(DATA_MSG,
                        String.format("Ocorreu uma falha ao atualizar registros de Ambientes [%s]", response.errorBody().string())).build());
            }
            final PageableResponse<Setor> resposta = response.body();
            final List<Setor> setores = resposta.getContent();
            // An empty page ends the import just like the last page, so the version is still
            // saved.
            if (setores != null && !setores.isEmpty()) {
                final Dao<Setor, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Setor.class);
                // The reads and writes of the whole page run as one batch rather than one by one.
                dao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Setor setor : setores) {
                            Setor origem = dao.queryForId(setor.getId());
                            // Local changes not yet exported are not overwritten
                            if (origem != null && !origem.isExportado()) {
                                continue;
                            }
                            setor.atualizarAposImportacao(origem);
                            dao.createOrUpdate(setor);
                        }
                        return null;
                    }
                });
                total = resposta.getTotalElements();
                // Pages are zero-based, so with 3 pages this recurses while pagina is 0 or 1, one
                // call deep for each page.
                if (resposta.getTotalPages() > pagina + 1) {
                    return atualizar(versao, pagina + 1);
                }
            }
            // Reached only after the last or an empty page, so an interrupted import is requested
            // again from the old version.
            PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).edit()
                    .putLong(Preferencias.getVersaoSetor(idProjeto), novaVersao)
                    .apply();
            return Result.success();
        } catch (Exception e) {
            return Result.failure(new Data.Builder().putString(DATA_MSG,
                    String.format("Ocorreu uma falha ao atualizar registros de Ambientes [IOException:%s]", e.getMessage())).build());
        }
    }
}
