/*
 * A WorkManager worker that downloads the EPI catalogue page by page and stores it locally. doWork
 * checks connectivity and picks the starting version: 0 when the "force" input is true, otherwise
 * the highest stored version. It then calls atualizar, which fetches a page of 200 records sorted
 * by version, normalises the equipment name and saves the page in one batch. atualizar recurses
 * into the next page until the server's page count is reached. Progress and failure messages are
 * published under the "msg" key for observers such as EpiService.
 */
package br.com.ixvetor.nr18.epi;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.FuncoesString;

import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Response;

import static br.com.ixvetor.nr18.activity.Moblean.PACOTE_MOBLEAN;

public class EpiImportacaoWorker extends Worker {
    /**
     * Sent as the page size and also used in the progress percentage.
     */
    private static final int PAGE_SIZE = 200;

    public static final String DATA_MSG = "msg";
    public static final String DATA_FORCE = "force";

    /**
     * Starts at 1 as a non-zero placeholder before the server reports
     * the real count.
     */
    private long total = 1;
    /**
     * Read from the work input data in the constructor.
     */
    private boolean forcar = false;

    public EpiImportacaoWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.forcar = params.getInputData().getBoolean(DATA_FORCE, false);
    }

    private Result atualizar(final long versao, final int pagina) {
        String msg;
        // Page 0 shows no progress because total is not yet known. The percentage is
        // (pagina+1)*200 divided by total/100, capped at 100. Example: total 1000 and pagina 2
        // give 600/10 = 60%.
        if (pagina > 0) {
            setProgressAsync(
                    new Data.Builder()
                            .putString(DATA_MSG,
                                    String.format("Estamos a %s%% do carregamento de %s registros de Epi",
                                    Math.min(Math.round((pagina + 1) * PAGE_SIZE / ((double)(total / (float)100))), 100),
                                    total)
                            ).build()
            );
        }

        Log.i(PACOTE_MOBLEAN, "EpiService:atualizar: versao " + versao);

        final EpiAPI equipamentoAPI = BaseAPI.getClient().create(EpiAPI.class);
        // Asks only for the listed fields, sorted by versao, for records above versao.
        Call<PageableResponse<Epi>> call =
                equipamentoAPI.listar(versao, PAGE_SIZE, pagina,
                        "id,ativo,versao,ca,validade,situacao,fornecedorRazaoSocial,equipamento,descricao,referencia",
                        "versao");

        try {
            // execute blocks until the response arrives; this is allowed because WorkManager runs
            // doWork on a background thread.
            Response<PageableResponse<Epi>> response = call.execute();

            if (!response.isSuccessful()) {
                msg = String.format("Ocorreu uma falha ao atualizar registros de Epi [%s]", response.errorBody().string());
                return Result.failure(new Data.Builder().putString(DATA_MSG, msg).build());
            }

            final PageableResponse<Epi> pageable = response.body();
            final List<Epi> registros = pageable.getContent();
            // An empty page ends the import with success.
            if (registros == null || registros.isEmpty()) {
                return Result.success();
            }

            final EpiDao dao = (EpiDao) DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Epi.class);

            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Epi r : registros) {
                        // Stores the equipment name with accents removed in its own field before
                        // each save.
                        r.setEquipamentoNormalizado(FuncoesString.removerAcentuacao(r.getEquipamento()));
                        dao.createOrUpdate(r);
                    }
                    return null;
                }
            });


            Log.i(PACOTE_MOBLEAN, "ListagemEpiFragment:atualizar:onResponse: " + registros.size());

            // Updated after every page, so the progress message for the next page uses the count
            // reported by the server.
            total = pageable.getTotalElements();

            // Pages are numbered from 0. When getTotalPages is 3, pages 0, 1 and 2 are fetched,
            // all with the same starting versao.
            if (pageable.getTotalPages() > pagina + 1) {
                return atualizar(versao, pagina + 1);
            }

        } catch (Exception ex) {
            // Any exception, SQL errors included, ends the work as a failure that carries this
            // message.
            msg = String.format("Ocorreu uma falha ao atualizar registros de Epi [IOException:%s]", ex.getMessage());
            return Result.failure(new Data.Builder().putString(DATA_MSG, msg).build());
        }

        return Result.success();
    }

    @NonNull
    @Override
    public Result doWork() {
        // When offline the work fails at once with a message; it is not retried.
        if (!Conectividade.isConnected()) {
            String msg = "Você está offline. Verifique sua conexão...";
            return Result.failure(new Data.Builder().putString(DATA_MSG, msg).build());
        }

        try {
            // A DAO is created here only to read the last stored version. A SQLException becomes a
            // failure result.
            final long versao = this.forcar ? 0 : ((EpiDao) DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Epi.class)).ultimaVersao();
            return atualizar(versao, 0);

        } catch (SQLException ex) {
            String msg = String.format("Ocorreu uma falha ao localizar última versão do EPI [%s]", ex.getMessage());
            return Result.failure(new Data.Builder().putString(DATA_MSG, msg).build());
        }
    }

    /**
     * Replaces the value read from the input data; it only has an effect when called before
     * doWork.
     */
    public void setForcar(boolean forcar) {
        this.forcar = forcar;
    }
}
