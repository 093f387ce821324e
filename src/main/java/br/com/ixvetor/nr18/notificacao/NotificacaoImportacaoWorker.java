/*
 * Background WorkManager job that pulls notifications from the server page by page and upserts
 * them into the local database. doWork checks connectivity, picks the starting version and calls
 * atualizar. The starting version is zero when the force input flag is set and the stored per-user
 * version otherwise. atualizar fetches one page, saves it in a batch, and calls itself for the
 * next page until totalPages is reached. Progress and failure text travel in Data under DATA_MSG,
 * and a successful result carries novaVersao under DATA_NOVA_VERSAO.
 */
package br.com.ixvetor.nr18.notificacao;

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
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Response;

public class NotificacaoImportacaoWorker extends Worker {
    /**
     * Data keys: force is read in the constructor, msg carries progress and error text, and versao
     * carries the version returned on success.
     */
    public static final String DATA_FORCE = "force";
    public static final String DATA_MSG = "msg";
    public static final String DATA_NOVA_VERSAO = "versao";

    /**
     * Records per request; also the multiplier in the progress percentage.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * Captured when a non-forced run starts; it stays 0 when forcar is true, and it is the value
     * the success result reports.
     */
    private long novaVersao;
    private boolean forcar = false;
    /**
     * Replaced by totalElements after each saved page. The first page, before the total is known,
     * reports no progress.
     */
    private long total = 1;

    public NotificacaoImportacaoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.forcar = workerParams.getInputData().getBoolean(DATA_FORCE, false);
    }

    /**
     * Handles one page, then recurses for the next, so there is one stack frame per page. total is
     * refreshed from each saved page's response.
     */
    private Result atualizar(long versao, int page) {
        if (page > 0) {
            // Percentage is (page+1)*PAGE_SIZE divided by total/100, rounded and capped at 100.
            // Example: page 1 with total 250 gives 200 / 2.5 = 80%; on the last page the cap keeps
            // it from going past 100.
            setProgressAsync(new Data.Builder().putString(DATA_MSG, String.format("Estamos a %s%% do carregamento de %s registros de Notificações", Math.min(Math.round((double) ((page + 1) * PAGE_SIZE) / (total / 100.0f)), 100L), total)).build());
        }

        Log.i(Moblean.PACOTE_MOBLEAN, "NotificacaoService:atualizar: versao " + versao);

        Call<PageableResponse<Notificacao>> call = BaseAPI.getClient().create(NotificacaoAPI.class)
                .listar(versao, PAGE_SIZE, page, Notificacao.CAMPOS, "versao");

        try {
            Response<PageableResponse<Notificacao>> response = call.execute();

            if (!response.isSuccessful()) {
                // The server's error body text is placed into the failure message.
                return Result.failure(new Data.Builder().putString(DATA_MSG, String.format("Ocorreu uma falha ao atualizar registros de Notificações [%s]", response.errorBody().string())).build());
            }

            PageableResponse<Notificacao> pageableResponse = response.body();

            final List<Notificacao> notificacoes = pageableResponse.getContent();

            if (notificacoes != null && !notificacoes.isEmpty()) {
                final Dao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Notificacao.class);

                // callBatchTasks writes the whole page as one batch. createOrUpdate inserts new
                // ids and updates existing ones, so importing the same page again does not
                // duplicate rows.
                dao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Object item : notificacoes) {
                            Notificacao notificacao = (Notificacao) item;
                            notificacao.setTitulo(notificacao.getTitulo());
                            notificacao.setMensagem(notificacao.getMensagem());

                            dao.createOrUpdate(notificacao);
                        }

                        return null;
                    }
                });

                Log.i(Moblean.PACOTE_MOBLEAN, "ListagemNotificacaoFragment:atualizar:onResponse: " + notificacoes.size());

                total = pageableResponse.getTotalElements();

                // totalPages counts from 1 while page counts from 0: with 3 pages, page 1 recurses
                // to page 2, and page 2 stops.
                if (pageableResponse.getTotalPages() > (page + 1)) {
                    return atualizar(versao, page + 1);
                }

                return Result.success(new Data.Builder().putLong(DATA_NOVA_VERSAO, novaVersao).build());
            }

            // A null or empty content list ends the import as success, even on page 0, and total
            // is left unchanged.
            return Result.success(new Data.Builder().putLong(DATA_NOVA_VERSAO, novaVersao).build());
        } catch (Exception ex) {
            Log.e(Moblean.PACOTE_MOBLEAN, "NotificacaoService:atualizar: falha", ex);
            return Result.failure(new Data.Builder().putString(DATA_MSG, String.format("Ocorreu uma falha ao atualizar registros de Notificações [%s]", String.valueOf(ex.getMessage()))).build());
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        if (!Conectividade.isConnected()) {
            return Result.failure(new Data.Builder().putString(DATA_MSG, "Você está offline. Verifique sua conexão...").build());
        }

        // Zero requests every record from the start; it stays zero when forcing a full reload.
        long versao = 0;

        if (!this.forcar) {
            // The stored version is read under a per-user key built by Preferencias, defaulting to
            // 0 when absent.
            versao = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).getLong(Preferencias.getParametroVersaoNotificacaoUsuario(), 0);
            novaVersao = System.currentTimeMillis();
        }

        return atualizar(versao, 0);
    }

    /**
     * Changes forcar after construction; it only has an effect if called before doWork reads the
     * field.
     */
    public void setForcar(boolean forcar) {
        this.forcar = forcar;
    }
}
