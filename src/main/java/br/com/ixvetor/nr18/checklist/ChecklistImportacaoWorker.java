/*
 * Downloads checklists from the server page by page as a WorkManager job and stores them in the
 * local ORMLite database. doWork checks connectivity and picks the starting version: 0 when
 * forced, otherwise the newest stored version. It then hands off to atualizar, which fetches page
 * 0 and calls itself for each following page, saving every page before requesting the next. The
 * fields forcar and total carry state across these steps, and every failure ends the work with a
 * message under DATA_MSG in the output data.
 */
package br.com.ixvetor.nr18.checklist;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Checklist;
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

public class ChecklistImportacaoWorker extends Worker {
    public final static String DATA_MSG = "msg";
    public final static String DATA_FORCE = "force";
    /**
     * Records requested per page; also used to estimate progress as (page + 1) * PAGE_SIZE records
     * done.
     */
    private final static int PAGE_SIZE = 2000;
    private boolean forcar = false;
    /**
     * Total record count from the last response; starts at 1 and only feeds the progress message
     * of pages after the first.
     */
    private long total = 1;

    public ChecklistImportacaoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        forcar = workerParams.getInputData().getBoolean(DATA_FORCE, false);
    }

    /**
     * Fetches one page of checklists newer than versao, stores it and recurses to the next page,
     * so the call depth equals the page count and the last page's result is the result of the
     * whole work.
     */
    private Result atualizar(long versao, final int page) {
        if (page > 0) {
            // Example: with total 5000, page 1 gives 4000 / 50 = 80%, and page 2 gives 6000 / 50 =
            // 120, capped to 100.
            setProgressAsync(new Data.Builder().putString(DATA_MSG,
                    String.format("Estamos a %s%% do carregamento de %s registros de Checklist", Math.min(Math.round((double) ((page + 1) * PAGE_SIZE) / (total / 100f)),
                            100L), total)).build());
        }

        Log.i(Moblean.PACOTE_MOBLEAN, "ChecklistService:atualizar: versao " + versao);

        Call<PageableResponse<Checklist>> call = BaseAPI.getClient()
                .create(ChecklistAPI.class).listar(versao, PAGE_SIZE, page, "id,descricao,ordem,idNr,idNrOrdem,grupo.id,grupo.norma.id,versao,respostas{*},excluidoEm", "versao");
        try {
            Response<PageableResponse<Checklist>> response = call.execute();
            if (!response.isSuccessful()) {
                return Result.failure(new Data.Builder().putString(DATA_MSG,
                        String.format("Ocorreu uma falha ao atualizar registros de Checklist [%s]",
                                response.errorBody().string())).build());
            }

            final PageableResponse<Checklist> body = response.body();
            final List<Checklist> checklists = body.getContent();
            // An empty or missing page ends the import as a success; on page 0 this means nothing
            // is newer than versao.
            if (checklists == null || checklists.isEmpty()) {
                return Result.success();
            }

            ChecklistDao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Checklist.class);
            // Each page is written in one batch; if a later page fails, earlier pages stay stored.
            dao.callBatchTasks((Callable<Void>) () -> {
                for (Checklist item : checklists) {
                    item.setDescricaoNormalizada(FuncoesString.removerAcentuacao(item.getDescricao()));
                    // Requires every item to arrive with its group, or the exception thrown here
                    // turns the work into a failure.
                    item.setNorma(item.getGrupo().getNorma());
                    dao.createOrUpdate(item);
                }
                return null;
            });

            Log.i(Moblean.PACOTE_MOBLEAN, "ListagemChecklistFragment:atualizar:onResponse: " + checklists.size());

            total = body.getTotalElements();

            // Carrega a próxima página, se houver
            if (body.getTotalPages() > (page + 1)) {
                // The next page is requested only after this one is stored.
                return atualizar(versao, page + 1);
            }
            return Result.success();
        } catch (Exception e) {
            // Any exception, database errors included, ends the work as a failure carrying its
            // message.
            return Result.failure(new Data.Builder().putString(DATA_MSG,
                    String.format("Ocorreu uma falha ao atualizar registros de Checklist [IOException:%s]", e.getMessage())).build());
        }
    }

    public void setForcar(boolean forcar) {
        this.forcar = forcar;
    }

    @NonNull
    @Override
    public Result doWork() {
        // Offline, no request is made and the work fails at once.
        if (!Conectividade.isConnected()) {
            return Result.failure(new Data.Builder().putString(DATA_MSG, "Você está offline. Verifique sua conexão...").build());
        }

        long versao = 0l;
        // A forced run starts from version 0 and downloads everything again; otherwise only
        // records newer than the stored maximum are requested.
        if (!forcar) {
            try {
                versao = ((ChecklistDao) DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Checklist.class)).ultimaVersao();
            } catch (SQLException ex) {
                return Result.failure(new Data.Builder().putString(DATA_MSG, String.format("Ocorreu uma falha ao localizar última versão " +
                        "do Checklist [%s]", ex.getMessage())).build());
            }
        }

        return atualizar(versao, 0);
    }
}
