/*
 * Reads the main client's normas from the local ORMLite database and keeps that table in step with
 * a paged remote listing. Each read builds joined QueryBuilders over norma, norma_cliente,
 * cliente, grupo and checklist tables and returns an empty list, zero or null when the query
 * fails. Syncing runs the private atualizar, which enqueues one page request, saves that page in a
 * batch, then calls itself for the next page until the last one. On the last page it stores the
 * newest versao in SharedPreferences for the next incremental run.
 */
package br.com.ixvetor.nr18.norma;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.nr18.bean.ChecklistModelo;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.bean.Norma;
import br.com.ixvetor.nr18.checklist.Grupo;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NormaService {
    
    /**
     * Reassigned on every page request, so it refers to the latest page call; onCancel reads it.
     */
    private Call<PageableResponse<Norma>> callImportar;
    
    /**
     * Automatic incremental sync starting at page 0 from the stored versao.
     */
    public void atualizar(ApiInterface apiInterface) {
        atualizar(apiInterface, false, 0);
    }    
    
    /**
     * Counts the rows of the norma-grupo-checklist inner join for one norma, one per checklist row
     * reached through its groups; any exception is logged and gives 0.
     */
    public int contarItens(UUID idNorma) {        
        int contador = 0;
        try {    
            Dao<Norma, UUID> normaDao  = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Norma.class);
            Dao<Grupo, UUID> grupoDao  = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Grupo.class);
            Dao<Checklist, UUID> checklistDao  = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Checklist.class);
            
            QueryBuilder<Norma, UUID> normaQB = normaDao.queryBuilder();
            QueryBuilder<Grupo, UUID> grupoQB = grupoDao.queryBuilder();
            QueryBuilder<Checklist, UUID> checklistQB = checklistDao.queryBuilder();                        
            // grupoQB is joined to checklistQB first, and that result is joined to normaQB; the
            // inner joins drop a norma with no grupo or no checklist.
            normaQB.join(grupoQB.join(checklistQB));
            
            normaQB.where().idEq(idNorma);
                    
            contador = (int)normaQB.countOf();
        } catch (Exception e) {
            contador = 0; 
            Crashlytics.logException(e);
        }
        return contador;
    }
    
    /**
     * Like contarItens, but walks through the bean Grupo and ChecklistModelo tables and counts
     * only rows whose bean Grupo has this idSetor and no excluidoEm.
     */
    public int contarItensUsadosNoModelo(UUID idNorma, UUID idSetor) {        
        int contador = 0;
        try {    
            Dao<Norma, UUID> normaDao  = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Norma.class);
            Dao<Grupo, UUID> grupoDao  = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Grupo.class);
                        
            // This is a different Grupo type from the one imported from the checklist package, so
            // it maps to its own table.
            Dao<br.com.ixvetor.nr18.bean.Grupo, UUID> grupoModeloDao  = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), br.com.ixvetor.nr18.bean.Grupo.class);
            Dao<ChecklistModelo, UUID> checklistModeloDao  = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ChecklistModelo.class);
            
            QueryBuilder<Norma, UUID> normaQB = normaDao.queryBuilder();
            QueryBuilder<Grupo, UUID> grupoQB = grupoDao.queryBuilder();
            QueryBuilder<br.com.ixvetor.nr18.bean.Grupo, UUID> grupoModeloQB = grupoModeloDao.queryBuilder();            
            QueryBuilder<ChecklistModelo, UUID> checklistModeloQB = checklistModeloDao.queryBuilder();
            
            normaQB.join(grupoQB.join(grupoModeloQB.join(checklistModeloQB)));
            
            // ORMLite combines this where clause on the inner builder with the norma where below,
            // so the setor filter, the deletion filter and the norma id all apply together.
            grupoModeloQB.where().eq("idSetor", idSetor).and().isNull("excluidoEm");
            normaQB.where().idEq(idNorma);
                    
            contador = (int)normaQB.countOf();
        } catch (Exception e) {
            contador = 0; 
            Crashlytics.logException(e);
        }
        return contador;
    }
    
    /**
     * Non-deleted normas linked to the main client through norma_cliente, ordered by tipo and then
     * by descricao; an SQLException gives an empty list.
     */
    public List<Norma> listar(){        
        try {  
            NormaDao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Norma.class);
            Dao<NormaCliente, String> normaClienteDao = DaoManager.createDao(dao.getConnectionSource(), NormaCliente.class);	            
            Dao<Cliente, UUID> clienteDao = DaoManager.createDao(dao.getConnectionSource(), Cliente.class);
            
            QueryBuilder<Norma, UUID> normaQB = dao.queryBuilder();
            QueryBuilder<NormaCliente, String> normaClienteQB = normaClienteDao.queryBuilder();
            QueryBuilder<Cliente, UUID> clienteQB = clienteDao.queryBuilder();
            
            normaQB.where().isNull("excluidoEm");
            clienteQB.where().idEq(Moblean.getClientePrincipal().getId());
            normaQB.join(normaClienteQB.join(clienteQB));
            normaQB.orderBy("tipo", true);
            normaQB.orderBy("descricao", true);            
            
            return normaQB.query();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            return new ArrayList<>();
        } 
    }
    
    /**
     * Same result as listar, except that the extra inner join through grupo and checklist keeps
     * only normas that have at least one checklist row.
     */
    public List<Norma> listarRemovendoVazios(){        
        try {  
            NormaDao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Norma.class);
            Dao<NormaCliente, String> normaClienteDao = DaoManager.createDao(dao.getConnectionSource(), NormaCliente.class);	            
            Dao<Cliente, UUID> clienteDao = DaoManager.createDao(dao.getConnectionSource(), Cliente.class);
            Dao<Checklist, UUID> checklistDao = DaoManager.createDao(dao.getConnectionSource(), Checklist.class);
            Dao<Grupo, UUID> grupoDao = DaoManager.createDao(dao.getConnectionSource(), Grupo.class);
                        
            QueryBuilder<Norma, UUID> normaQB = dao.queryBuilder();
            QueryBuilder<NormaCliente, String> normaClienteQB = normaClienteDao.queryBuilder();
            QueryBuilder<Cliente, UUID> clienteQB = clienteDao.queryBuilder();
            
            QueryBuilder<Checklist, UUID> checklistQB = checklistDao.queryBuilder();
            QueryBuilder<Grupo, UUID> grupoQB = grupoDao.queryBuilder();   
            
            normaQB.join(grupoQB.join(checklistQB));    
            
            normaQB.where().isNull("excluidoEm");
            clienteQB.where().idEq(Moblean.getClientePrincipal().getId());
            normaQB.join(normaClienteQB.join(clienteQB));
            
            normaQB.orderBy("tipo", true);
            normaQB.orderBy("descricao", true);
            // The checklist join yields one row per checklist, so grouping by id collapses each
            // norma back to a single result; a norma with 3 checklist rows would otherwise appear
            // 3 times.
            normaQB.groupBy("id");
            
            return normaQB.query();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            return new ArrayList<>();
        } 
    }
    
    /**
     * Returns the norma with this id, or null when no row matches or the query throws.
     */
    public Norma localizar(UUID id){
        try {  
            Dao<Norma, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Norma.class);	            
            
            QueryBuilder<Norma, UUID> normaQB = dao.queryBuilder();
            normaQB.where().idEq(id);
            
            return normaQB.queryForFirst();
        } catch (SQLException e) {
            return null;           
        } 
    }
    
     /**
      * Cancels only a call that has already been enqueued; Retrofit then reports the cancel
      * through onFailure, which clears the notification and calls onError.
      */
     public void onCancel() {
        if (callImportar != null && callImportar.isExecuted()) {
            callImportar.cancel();
        }
    }
     
    /**
     * With atualizacaoManual set to true, the stored versao is ignored and every record is fetched
     * again from version 0.
     */
    public void atualizar(ApiInterface apiInterface, boolean atualizacaoManual) {
        atualizar(apiInterface, atualizacaoManual, 0);
    }

    /**
     * Fetches page number pagina and recurses from the response callback; it does nothing when
     * there is no connectivity.
     */
    private void atualizar(ApiInterface apiInterface, boolean atualizacaoManual, int pagina) {
        if (!Conectividade.isConnected()) {
            return;
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        // A manual run asks from version 0 for a full reload; otherwise it sends the versao stored
        // by the previous completed sync.
        long versao = atualizacaoManual ? 0L : sharedPreferences.getLong(Preferencias.getParametroVersaoNorma(), 0L);
        
        Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Norma", "Estamos carregando registros de Norma da base. Isso pode demorar alguns segundos", false, TipoNotificacao.ATUALIZACAO_NORMA);

        Log.i(Moblean.PACOTE_MOBLEAN, "NormaService:atualizar: versao " + versao);

        // Requests pages of 50 holding only the listed fields and sorted by versao, so the last
        // record of the last page carries the highest version.
        callImportar = BaseAPI.getClient().create(NormaAPI.class).listar(versao, 50, pagina, "id,versao,descricao,excluidoEm,tipo,cliente.id", "versao");
        callImportar.enqueue(new Callback<PageableResponse<Norma>>() {
            @Override
            public void onResponse(Call<PageableResponse<Norma>> call, final Response<PageableResponse<Norma>> response) {
                // A non-2xx reply goes to onError together with the Response, and the chain stops
                // at this page.
                if (!response.isSuccessful()) {
                    apiInterface.onError(null, response);
                    return;
                }

                PageableResponse<Norma> pageable = response.body();

                final List<Norma> normas = pageable.getContent();
                // An empty page ends the run and reports success without touching the stored
                // versao.
                if (normas == null || normas.isEmpty()) {
                    Funcoes.cancelarNotificacao(apiInterface.getActivity(), TipoNotificacao.ATUALIZACAO_NORMA);
                    apiInterface.onResult("");
                    return;
                }
                
                Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Norma", String.format("Salvando %s registros em seu dispositivo", normas.size()), false, TipoNotificacao.ATUALIZACAO_NORMA);

                try {
                    final NormaDao normaDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Norma.class);
                    final Dao<NormaCliente, String> normaClienteDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), NormaCliente.class);
                    
                    // All writes for this page are grouped into one callBatchTasks call on the
                    // norma DAO.
                    normaDao.callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // A Cliente holding only its id is enough to fill the foreign
                            // idCliente column of norma_cliente.
                            Cliente clientePrincipal = new Cliente();
                            clientePrincipal.setId(Moblean.getClientePrincipal().getId());
                            
                            for (Norma norma : normas) {
                                normaDao.createOrUpdate(norma);  
                                // createOrUpdate uses the composite string id, so repeated syncs
                                // update the existing link instead of adding a duplicate.
                                normaClienteDao.createOrUpdate(new NormaCliente(norma, clientePrincipal)); 
                            }

                            return null;
                        }
                    });

                    Log.i(Moblean.PACOTE_MOBLEAN, "ListagemNormaFragment:atualizar:onResponse: " + normas.size());
                    
                    // pagina is zero-based: with totalPages 3, pages 0, 1 and 2 are fetched, and
                    // at page 2 the test 3 > 3 fails, which ends the chain.
                    if (pageable.getTotalPages() > (pagina + 1)) {
                        atualizar(apiInterface, atualizacaoManual, pagina + 1);
                    } else {
                        Funcoes.cancelarNotificacao(apiInterface.getActivity(), TipoNotificacao.ATUALIZACAO_NORMA);
                        // Because results are sorted by versao, the last item of the final page
                        // holds the highest version; storing it makes the next automatic run
                        // incremental.
                        sharedPreferences.edit().putLong(Preferencias.getParametroVersaoNorma(), normas.get(normas.size() - 1).getVersao()).apply();
                        apiInterface.onResult("");
                       
                        Log.i(Moblean.PACOTE_MOBLEAN, "NormaService:atualizar:finalizou Insert/update");
                    }
                } catch (Exception e) {                    
                    // A database failure shows a notification and reports the exception; later
                    // pages are not fetched and versao is not saved.
                    Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Checklist", String.format("Ocorreu uma falha ao atualizar registros de Norma [IOException:%s]", e.getMessage()), true, TipoNotificacao.ATUALIZACAO_NORMA);                    
                    apiInterface.onError(e, null); 
                }
            }

            @Override
            public void onFailure(Call<PageableResponse<Norma>> call, Throwable t) {
                // A network failure or a cancel ends the chain without saving versao.
                Funcoes.cancelarNotificacao(apiInterface.getActivity(), TipoNotificacao.ATUALIZACAO_NORMA);
                apiInterface.onError(t, null);
            }
        });

    }
}
