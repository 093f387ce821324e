/*
 * Pulls service-order employee records changed since a stored version from the server, page by
 * page, and writes them with their signatures into the local database. doWork checks connectivity,
 * stamps the new version time and reads the stored version, or uses 0 when the force flag is set.
 * atualizar then fetches one page, saves it in a batch and calls itself for the next page while
 * the server reports more. The new version is stored only after the last page, so a failed run
 * keeps the old one and the next run starts from it again.
 */
package br.com.ixvetor.nr18.service_order;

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
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Preferencias;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Response;

public class ServiceOrderEmployeeImportWorker extends Worker {

    /**
     * Records requested per page; registerProgress also uses it to estimate how many have been
     * loaded.
     */
    private static final int PAGE_SIZE = 100;

    public static final String DATA_MSG = "msg";
    public static final String DATA_COUNT = "count";
    public static final String DATA_PROGRESS = "progress";
    public static final String DATA_FORCE = "force";
    /**
     * Time taken in doWork before any request, saved as the next starting version once all pages
     * are stored.
     */
    private long novaVersao;

    /**
     * Read from the DATA_FORCE input; when true, the stored version is ignored and records are
     * requested from version 0.
     */
    private final boolean forcar;
    /**
     * Server's total element count, replaced after each non-empty page and used as the progress
     * denominator.
     */
    private long total = 1;

    public ServiceOrderEmployeeImportWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.forcar = workerParams.getInputData().getBoolean(DATA_FORCE, false);
    }

    /**
     * Fetches page paginaAtual of records changed since versao and recurses for the next page, so
     * the last page's result becomes the worker's result. Progress is only reported from the
     * second page on, once total has been read from a reply.
     */
    private ListenableWorker.Result atualizar(long versao, int paginaAtual) {

        if (paginaAtual > 0) this.registerProgress(paginaAtual);

        Log.i(Moblean.PACOTE_MOBLEAN, "ServiceOrderService:atualizar: versao " + versao);

        Call<PageableResponse<ServiceOrderEmployee>> call = BaseAPI
                .getClient()
                .create(ServiceOrderEmployeeAPI.class)
                .findAll(
                        versao,
                        "*," +
                                "employee{id}," +
                                "employeeSignature{*,biometria{id},biometriaFacial{id}}," +
                                "serviceOrder{id}," +
                                "responsible{id}," +
                                "responsibleSignature{*,biometria{id},biometriaFacial{id}}",
                        PAGE_SIZE,
                        paginaAtual
                );

        try {
            Response<PageableResponse<ServiceOrderEmployee>> response = call.execute();

            if (!response.isSuccessful()) {

                Data data = new Data.Builder()
                        .putString(DATA_MSG, String.format("Ocorreu uma falha ao atualizar registros de Ordem de Serviço [%s]", response.errorBody().string()))
                        .build();
                return ListenableWorker.Result.failure(data);
            }

            PageableResponse<ServiceOrderEmployee> servicoOrderResponse = response.body();

            List<ServiceOrderEmployee> serviceOrders = servicoOrderResponse != null ? servicoOrderResponse.getContent() : null;

            if (serviceOrders != null && !serviceOrders.isEmpty()) {

                Dao<ServiceOrderEmployee, UUID> serviceOrderDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ServiceOrderEmployee.class);
                // All writes of one page run in one batch. Signatures are written first, even when
                // the record itself is then skipped.
                serviceOrderDao.callBatchTasks(() -> {
                    for (ServiceOrderEmployee serviceOrderEmployee : serviceOrders) {
                        saveSignature(serviceOrderEmployee);

                        ServiceOrderEmployee serviceOrderEmployeeSaved = serviceOrderDao.queryForId(serviceOrderEmployee.getId());
                        // A local copy not yet exported holds unsent edits, so the server copy
                        // does not overwrite it.
                        if (serviceOrderEmployeeSaved != null && !serviceOrderEmployeeSaved.isExported()) {
                            continue;
                        }

                        serviceOrderDao.createOrUpdate(serviceOrderEmployee);

                    }
                    return null;
                });


                Log.i(Moblean.PACOTE_MOBLEAN, "ListagemTrabalhadorFragment:atualizar:onResponse: " + serviceOrders.size());

                this.total = servicoOrderResponse.getTotalElements();
                // Page indexes start at 0. With 3 total pages, pages 0, 1 and 2 are fetched, and
                // the version is saved only after page 2.
                if (servicoOrderResponse.getTotalPages() > (paginaAtual + 1)) {
                    return atualizar(versao, paginaAtual + 1);
                }

                this.updateVersion();

                return ListenableWorker.Result.success();
            }

            // An empty page or body also ends the import and saves the version.
            this.updateVersion();

            return ListenableWorker.Result.success();

        } catch (Exception e) {
            Data data = new Data.Builder()
                    .putString(DATA_MSG, String.format("Ocorreu uma falha ao atualizar registros de Ordem de Serviço [IOException:%s]", e.getMessage()))
                    .build();
            return ListenableWorker.Result.failure(data);
        }

    }

    /**
     * Counts the page about to be fetched as already loaded. With total 250, page 1 gives 200
     * loaded and 200 / 2.5 = 80%. Page 2 gives 300, shown as 250 of 250, with progress capped at
     * 100.
     */
    private void registerProgress(int paginaAtual) {
        int totalCarregados = (paginaAtual + 1) * PAGE_SIZE;
        int progress = (int) Math.min(totalCarregados / (this.total / 100f), 100);

        Data data = new Data.Builder()
                .putString(DATA_MSG, String.format("Carregamos %s de %s ordens de serviço", (int) Math.min(totalCarregados, this.total), this.total))
                .putInt(DATA_PROGRESS, progress)
                .putLong(DATA_COUNT, this.total)
                .build();

        this.setProgressAsync(data);
    }

    /**
     * Inserts or updates each signature present on the record by id; a null record is ignored.
     */
    private void saveSignature(ServiceOrderEmployee serviceOrderEmployee) throws SQLException {

        Dao<Assinatura, Long> assinaturaDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class);

        if (serviceOrderEmployee == null) {
            return;
        }

        if (serviceOrderEmployee.getEmployeeSignature() != null) {
            assinaturaDao.createOrUpdate(serviceOrderEmployee.getEmployeeSignature());
        }

        if (serviceOrderEmployee.getResponsibleSignature() != null) {
            assinaturaDao.createOrUpdate(serviceOrderEmployee.getResponsibleSignature());
        }
    }

    /**
     * Stores novaVersao under the establishment-specific preference key; apply writes it
     * asynchronously.
     */
    private void updateVersion() {
        PreferenceManager
                .getDefaultSharedPreferences(Moblean.getContext())
                .edit()
                .putLong(Preferencias.getServiceOrderEmployeeVersionEstablishment(), this.novaVersao)
                .apply();
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

        if (!Conectividade.isConnected()) {
            Data data = new Data.Builder()
                    .putString(DATA_MSG, "Você está offline. Verifique sua conexão...")
                    .build();
            return ListenableWorker.Result.failure(data);
        }

        this.novaVersao = System.currentTimeMillis();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        long versao = settings.getLong(Preferencias.getServiceOrderEmployeeVersionEstablishment(), 0);
        return this.atualizar(!this.forcar ? versao : 0, 0);
    }
}
