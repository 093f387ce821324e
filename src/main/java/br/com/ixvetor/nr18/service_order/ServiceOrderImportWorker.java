/*
 * Downloads service orders page by page from the remote API and saves them in the local database.
 * doWork checks connectivity, takes the last stored sync version (or 0 when force is set) and
 * calls update. update fetches a page, stores it in one batch, records progress and recurses for
 * the next page. After the last page, or an empty one, updateVersion stores the timestamp taken at
 * the start of doWork. Failures return a msg in the output data.
 */
package br.com.ixvetor.nr18.service_order;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.mte.OcupacaoProjeto;
import br.com.ixvetor.nr18.mte.OcupacaoProjetoDao;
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

public class ServiceOrderImportWorker extends Worker {

    public static final String DATA_COUNT = "count";
    public static final String DATA_PROGRESS = "progress";
    public static final String DATA_MSG = "msg";
    public static final String DATA_FORCE = "force";
    private static final int PAGE_SIZE = 100;
    /**
     * Captured at the start of doWork and saved only when the whole run succeeds, so a failed run
     * leaves the previous version in place.
     */
    private long newVersion;
    /**
     * Starts at 1 as a non-zero placeholder; the first page, made before any total is known,
     * reports no progress.
     */
    private long total = 1L;
    private boolean force;

    public ServiceOrderImportWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super( appContext , params);
        force = params.getInputData().getBoolean(DATA_FORCE, false );
    }

    /**
     * With total 250 at pagina 1, loaded is 200 and progress is 200 / 2.5 = 80. At pagina 2,
     * loaded is 300, which gives 120 capped to 100, and the message shows 250 of 250 through the
     * min. count carries total for observers that compare run sizes.
     */
    private void registerProgress(int pagina) {
        int loaded = (pagina + 1) * PAGE_SIZE;
        int progress = (int) Math.min( loaded / (total / 100f) , 100 );
        setProgressAsync(
                new Data.Builder()
                    .putString(DATA_MSG, String.format("Carregamos %s de %s ordens de serviço", (int) Math.min(loaded, total), total))
                    .putInt(DATA_PROGRESS, progress)
                    .putLong( DATA_COUNT , total )
                    .build() );
    }

    private Result update(long version, int page) {

        // Page 0 reports nothing because total is only known after its response. Each later page
        // reports before it is fetched.
        if (page > 0) registerProgress( page );

        Log.i(Moblean.PACOTE_MOBLEAN, "ServiceOrderService:atualizar: versao " + version);
        // Every page requests with the same starting version. The field list asks for the employer
        // and its client, plus the roles with their project and employer ids.
        final Call<PageableResponse<ServiceOrder>> serviceOrderCall = BaseAPI.getClient()
                .create(ServiceOrderAPI.class)
                .listar( version, "*,employer{id,nome,cliente{id,nome}},roles{*,projeto.id,employer.id}", PAGE_SIZE, page );
        try {

            Response<PageableResponse<ServiceOrder>> response = serviceOrderCall.execute();

            if (response.isSuccessful()) {

                PageableResponse<ServiceOrder> pageableResponse = response.body();

                List<ServiceOrder> content = pageableResponse.getContent();

                // An empty page ends the sync as a success and still advances the stored version.
                if (content == null || content.isEmpty()) {
                    updateVersion();
                    return Result.success();
                }

                final Dao<ServiceOrder, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ServiceOrder.class);
                final OcupacaoProjetoDao ocupacaoProjetoDao = new OcupacaoProjetoDao( BaseHelper.getInstance().getConnectionSource() , OcupacaoProjeto.class );

                // All writes for the page run as one batch through callBatchTasks.
                dao.callBatchTasks( (Callable<Void>) () -> {

                    for (ServiceOrder serviceOrder : content) {

                        ServiceOrder serviceOrderSaved = dao.queryForId( serviceOrder.getId() );

                        //Será atualizado apenas se o registro não existir ou
                        //não tiver sido alterado localmente
                        if( serviceOrderSaved != null && serviceOrderSaved.isExported() == false ) continue;

                        // Roles are linked back to their order and saved before the order itself.
                        if( serviceOrder.getRoles() != null && !serviceOrder.getRoles().isEmpty() ){

                            for( OcupacaoProjeto op : serviceOrder.getRoles() ){
                                op.setServiceOrder( serviceOrder );
                                ocupacaoProjetoDao.createOrUpdate( op );
                            }

                        }

                        dao.createOrUpdate( serviceOrder );

                    }

                    return null;

                });

                Log.i(Moblean.PACOTE_MOBLEAN, "ListagemTrabalhadorFragment:atualizar:onResponse: " + content.size());
                // total and the page count are refreshed from each response, so the next page's
                // progress uses the latest figures. Each further page adds one recursive call.
                total = pageableResponse.getTotalElements();
                int quantidade = pageableResponse.getTotalPages();
                int pagina = page + 1;

                if ( quantidade > pagina ) {
                    return update(version, pagina);
                } else {
                    updateVersion();
                    return Result.success();
                }

            } else {
                // A non-successful response puts the server's error body into the msg output.
                return Result.failure( new Data.Builder().putString(DATA_MSG, String.format("Ocorreu uma falha ao atualizar registros de Ordem de Serviço [%s]", response.errorBody().string())).build());
            }
        } catch (Exception e) {
            // Any exception, including database errors thrown inside the batch, becomes a failure
            // carrying its message, and the stored version is not advanced.
            return Result.failure( new Data.Builder().putString(DATA_MSG, String.format("Ocorreu uma falha ao atualizar registros de Ordem de Serviço [IOException:%s]" , e.getMessage())).build());
        }
    }

    private void updateVersion() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( Moblean.getContext() );

        sharedPref.edit().putLong( Preferencias.getServiceOrderVersionEmployer() , newVersion ).apply();

    }

    @NonNull
    @Override
    public Result doWork() {

        if( !Conectividade.isConnected() ){
            return Result.failure( new Data.Builder().putString(DATA_MSG, "Você está offline. Verifique sua conexão...").build() );
        }

        newVersion = System.currentTimeMillis();

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( Moblean.getContext() );
        // force, read from the input data in the constructor, ignores the stored version and
        // requests from 0.
        final long version = !force ? sharedPref.getLong( Preferencias.getServiceOrderVersionEmployer() , 0L ) : 0L;
        return update( version , 0 );
    }

}
