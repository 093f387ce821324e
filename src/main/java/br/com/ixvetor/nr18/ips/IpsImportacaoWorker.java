/*
 * Downloads IPS records from the server in pages and saves them in the local database as a
 * WorkManager job. doWork fails at once when offline, otherwise it picks the starting version and
 * calls atualizar. atualizar fetches one page, stores it, updates the running total and calls
 * itself for the next page, reporting progress from the second page onward. Local records whose
 * isExportado() is false are not overwritten. Success returns the new version under "versao", and
 * failures return a message under DATA_MSG.
 */
package br.com.ixvetor.nr18.ips;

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

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Response;

public class IpsImportacaoWorker extends Worker {
    public static final String DATA_MSG = "msg";
    public static final String DATA_PROGRESS = "progress";
    public static final String DATA_COUNT = "count";
    /**
     * Taken from the "force" input; setForcar only has an effect before doWork runs.
     */
    private boolean forcar = false;
    /**
     * Starts at 1 and is replaced by the server's totalElements after each stored page.
     * registrarProgresso divides by it.
     */
    private long total = 1;
    /**
     * Set only when not forced, so a forced run reports 0 as its new version.
     */
    private long novaVersao;
    private static final int PAGE_SIZE = 50;

    public IpsImportacaoWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        forcar = params.getInputData().getBoolean("force", false);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        if (!Conectividade.isConnected()) {
            return ListenableWorker.Result.failure(new Data.Builder()
                    .putString(DATA_MSG, "Você está offline. Verifique sua conexão...")
                    .build());
        }
        long versao = 0l;

        // A forced run starts from version 0. Otherwise it starts from the stored version, and the
        // new version is the time taken before any page is requested.
        if(!forcar) {
            SharedPreferences preferencesIxveTor = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
            versao = preferencesIxveTor.getLong(Preferencias.getParametroVersaoIpsProjeto(), 0l);
            novaVersao = System.currentTimeMillis();
        }
        return atualizar(versao, 0);
    }

    private ListenableWorker.Result atualizar(long versao, int pagina) {
        // Page 0 publishes no progress. Each later call reports before fetching its page.
        if (pagina > 0) registrarProgresso(pagina);

        int proximaPagina = pagina + 1;
        Log.i(Moblean.PACOTE_MOBLEAN, "IpsService:atualizar: versao " + versao);
        IpsAPI api = BaseAPI.getClient().create(IpsAPI.class);

        SharedPreferences preferencesIxveTor = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        // The user filter defaults to on, which sends the logged-in user's id; turning it off
        // sends null.
        UUID idUsuario = preferencesIxveTor.getBoolean(Preferencias.getIpsApenasUsuario(), true) ? Moblean.getUsuarioLogado().getId() : null;

        // The field string selects the record together with the ids of its nested relations, and
        // results are sorted by "versao".
        Call<PageableResponse<Ips>> call = api.listar(
                Moblean.getIdProjetoSelecionado(),
                idUsuario,
                versao,
                PAGE_SIZE,
                pagina,
                "*,projeto{id},setor{id},encarregado{id},usuarioAuditorPrincipal{id},usuarioAuditorAcompanhante{id},apontamentos{*,terceiros{*,terceiro{id}},desvios{*,categoria{*,grupo{*}},terceiros{*,terceiro{id}},acoes{id}}}",
                "versao");
        try {
            Response<PageableResponse<Ips>> response = call.execute();

            if (!response.isSuccessful()) {
                return ListenableWorker.Result.failure(new Data.Builder()
                        .putString(DATA_MSG, String.format("Ocorreu uma falha ao atualizar registros de Ips [%s]", response.errorBody().string()))
                        .build());
            }
            final PageableResponse<Ips> pageableResponse = response.body();
            final List<Ips> objs = pageableResponse.getContent();
            // An empty or null page ends the run with success without changing total.
            if (objs != null && !objs.isEmpty()) {

                Dao<Ips, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ips.class);
                // The whole page is written inside one batch task, and an exception from it goes
                // to the catch below.
                dao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        Ips ipsLocal;
                        for (Ips o : objs) {
                            ipsLocal = dao.queryForId(o.getId());
                            // local records not yet exported are kept
                            if (ipsLocal == null || ipsLocal.isExportado()) {
                                dao.createOrUpdate(o);
                            }
                        }
                        return null;
                    }
                });

                Log.i(Moblean.PACOTE_MOBLEAN, "IpsListagemFragment:atualizar:onResponse: " + objs.size());

                total = pageableResponse.getTotalElements();
                if (pageableResponse.getTotalPages() > proximaPagina) {
                    // Recurses once per page. With 3 total pages, pages 0 and 1 each continue
                    // because 1 and 2 are below 3, and page 2 stops because 3 is not below 3.
                    return atualizar(versao, proximaPagina);
                }
            }
            return ListenableWorker.Result.success(new Data.Builder().putLong("versao", novaVersao).build());
        } catch (Exception e) {
            return ListenableWorker.Result.failure(new Data.Builder()
                    .putString(DATA_MSG, String.format("Ocorreu uma falha ao atualizar registros de Ips [IOException:%s]", e.getMessage()))
                    .build());
        }
    }

    /**
     * Assumes the pages before this one were full. For example, pagina 1 counts (1 + 1) * 50 = 100
     * records, and with total 230 that gives 100 / 2.3 ≈ 43%. The shown count is capped at total
     * and the percentage at 100.
     */
    private void registrarProgresso(final int pagina) {
        final float qtdCarregada = (pagina + 1) * PAGE_SIZE;
        final int progresso = Math.min(Math.round(qtdCarregada / ((float) total / 100)), 100);

        setProgressAsync(
                new Data.Builder()
                    .putString(DATA_MSG, String.format("Carregamos %s de %s registros", (int) Math.min(qtdCarregada, total), total))
                    .putInt(DATA_PROGRESS, progresso)
                    .putLong(DATA_COUNT, total)
                    .build());
    }

    public void setForcar(boolean forcar) {
        this.forcar = forcar;
    }
}
