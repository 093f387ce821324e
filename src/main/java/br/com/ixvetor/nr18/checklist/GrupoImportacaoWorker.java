/*
 * Downloads checklist groups from the server and upserts them into the local table, one page of
 * 200 per request. doWork picks the starting version, which is the highest local versao, or 0 when
 * the force flag is set, and atualizar calls itself once for each further page. After the first
 * page it publishes a progress percentage. When the last page is stored and the server reported
 * records, it saves the current time under the group-version preference. Any failure ends the
 * chain with a failure Result whose message is stored under DATA_MSG.
 */
package br.com.ixvetor.nr18.checklist;

import android.content.Context;
import android.content.SharedPreferences;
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

import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Response;

public class GrupoImportacaoWorker extends Worker {

    /**
     * Input data key; when true, doWork skips the local version lookup and imports from version 0.
     */
    public static final String DATA_FORCE = "force";

    public static final String DATA_MSG = "msg";

    private static final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

    private static final int PAGE_SIZE = 200;

    /**
     * Starts at 1 so the progress division has a nonzero divisor before the server reports the
     * real total.
     */
    private long total = 1L;

    private boolean forcar = false;

    /**
     * Recursion depth equals the number of pages; the result of the last page becomes the worker's
     * result.
     */
    private ListenableWorker.Result atualizar(long versao, int page) {
        int nextPage = page + 1;
        // Example with total 1000: page 1 gives 400 / 10 = 40%, and page 4 gives 1000 / 10 = 100%.
        // With total 950, page 4 gives about 105, clamped to 100.
        double valorAtual = (nextPage) * PAGE_SIZE;
        double valorParcial = total / 100f;
        double valorRetorno = valorAtual / valorParcial;
        Data dataProgress = new Data.Builder()
                .putString(DATA_MSG, String.format("Estamos a %s%% do carregamento de %s registros de Grupos", Math.min(Math.round(valorRetorno), 100L), total))
                .build();
        // Page 0 publishes nothing because total is still the placeholder until the first response
        // arrives.
        if (page > 0) {
            setProgressAsync(dataProgress);
        }
        Log.i(Moblean.PACOTE_MOBLEAN, "GrupoService:atualizar: versao " + versao);
        GrupoAPI grupoAPI = BaseAPI.getClient().create(GrupoAPI.class);
        // Pages are requested sorted by versao, with the local version as a query parameter.
        Call<PageableResponse<Grupo>> call = grupoAPI.listar(versao, PAGE_SIZE, page, Grupo.CAMPOS, "versao");
        try {
            Response<PageableResponse<Grupo>> response = call.execute();
            if (!response.isSuccessful()) {
                String msg = String.format("Ocorreu uma falha ao atualizar registros de Grupos [%s]", response.errorBody().string());
                return Result.failure(new Data.Builder().putString(DATA_MSG, msg).build());
            }
            PageableResponse<Grupo> pageableResponse = response.body();
            List<Grupo> grupos = pageableResponse.getContent();
            // An empty page ends the import as a success without stamping the preference.
            if (grupos == null || grupos.isEmpty()) {
                return Result.success();
            }
            final GrupoDao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Grupo.class);
            // ORMLite runs the whole page inside callBatchTasks; createOrUpdate inserts new ids
            // and overwrites existing ones.
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Grupo grupo : grupos) {
                        dao.createOrUpdate(grupo);
                    }
                    return null;
                }
            });
            Log.i(Moblean.PACOTE_MOBLEAN, "ListagemAcidenteTrabalhoImportarGrupo:atualizar:onResponse: " + grupos.size());
            // Refreshed from each response, so later progress messages use the server's count.
            total = pageableResponse.getTotalElements();
            // Example: 950 records give 5 pages; after page 4, nextPage is 5, which is not below
            // 5, so the import stops.
            if (pageableResponse.getTotalPages() > nextPage) {
                return atualizar(versao, nextPage);
            } else {
                if (total > 0) {
                    SP.edit().putLong(Preferencias.getVersaoGrupo(), System.currentTimeMillis()).apply();
                }
                return Result.success();
            }
        } catch (Exception ex) {
            String msg = String.format("Ocorreu uma falha ao atualizar registros de Grupo [IOException:%s]", ex.getMessage());
            return Result.failure(new Data.Builder().putString(DATA_MSG, msg).build());
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // Checked first so no database or network work starts while offline.
        if (!Conectividade.isConnected()) {
            return Result.failure(new Data.Builder().putString(DATA_MSG, "Você está offline. Verifique sua conexão...").build());
        }
        long versao = 0L;
        if (!forcar) {
            try {
                GrupoDao dao = (GrupoDao) DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Grupo.class);
                versao = dao.ultimaVersao();
            } catch (SQLException ex) {
                String msg = String.format("Ocorreu uma falha ao localizar última versão do Grupo [%s]", ex.getMessage());
                return Result.failure(new Data.Builder().putString(DATA_MSG, msg).build());
            }
        }

        // Pagination always starts at page 0.
        return atualizar(versao, 0);
    }

    public void setForcar(boolean forcar) {
        this.forcar = forcar;
    }

    public GrupoImportacaoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // The force flag comes from the WorkRequest input data; setForcar can change it before
        // doWork runs.
        this.forcar = workerParams.getInputData().getBoolean(DATA_FORCE, false);
    }

}
