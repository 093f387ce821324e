/*
 * Brings the local cat_agente_causador table up to date with the server. It reads the largest
 * cached versao, asks the API for records from that version, and on a successful non-empty reply
 * upserts each one with its accent-free text filled in. Nothing runs without connectivity, and the
 * fetch is asynchronous, so atualizarAgenteCausador returns before the table is updated.
 */
package br.com.ixvetor.nr18.cat_tabela;

import android.app.Activity;
import android.util.Log;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.FuncoesString;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Callback;
import retrofit2.Response;

public class AgenteCausadorService {

    private Activity activity;

    public AgenteCausadorService(Activity activity) {
        this.activity = activity;
    }

    public void atualizarAgenteCausador() {
        if (!Conectividade.isConnected()) {
            // Se não tem internet... não prossegue.
            return;
        }

        /*
         * 1. Verificar a última versão de AgenteCausador
         */
        long versao = 0l;
        // An empty table makes MAX return null, so versao stays 0 and the whole list is requested;
        // a failed query is reported and also falls through with 0.
        try {
            Dao<AgenteCausador, Long> agenteCausadorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AgenteCausador.class);
            QueryBuilder<AgenteCausador, Long> queryBuilder = agenteCausadorDao.queryBuilder();
            queryBuilder.selectRaw("MAX(versao)");
            // queryRawFirst returns the first result row as strings, and MAX yields a single row
            // with one column.
            String[] versaoArr = queryBuilder.queryRawFirst();
            String versaoStr = versaoArr == null ? null : versaoArr[0];
            if (versaoStr != null) {
                versao = Long.parseLong(versaoStr);
            }
        } catch (SQLException e) {
            BaseAPI.handleOnFailure(activity, e);
        }
        Log.i(Moblean.PACOTE_MOBLEAN, "AgenteCausadorService:atualizarAgenteCausador: versao" + versao);

        /*
         * 2. Ir buscar as novas versões de AgenteCausador
         */
        retrofit2.Call<List<AgenteCausador>> agenteCausadorListCall = BaseAPI.getClient().create(AgenteCausadorAPI.class).getAgenteCausadorList(versao);
        agenteCausadorListCall.enqueue(new Callback<List<AgenteCausador>>() {
            @Override
            public void onResponse(retrofit2.Call<List<AgenteCausador>> call, Response<List<AgenteCausador>> response) {
                // HTTP errors go to the shared handler and leave the cache as it is.
                if (!response.isSuccessful()) {
                    BaseAPI.handleGenericResponse(activity, response);
                    return;
                }
                final List<AgenteCausador> agenteCausadorList = response.body();
                // A null or empty body leaves the table untouched.
                if ((agenteCausadorList == null) || agenteCausadorList.isEmpty()) {
                    return;
                }

                /*
                 * 3. Atualiza o cache (database) de AgenteCausador
                 */
                try {
                    final BaseDaoImpl agenteCausadorDao = (BaseDaoImpl) DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AgenteCausador.class);
                    // callBatchTasks runs the whole loop with auto-commit off, so the upserts are
                    // grouped instead of committed one at a time.
                    agenteCausadorDao.callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (AgenteCausador agenteCausador : agenteCausadorList) {
                                // Builds the search text in the "descricao. detalhe" form, with
                                // each part passed through removerAcentuacao first, and sets it
                                // before the upsert so the saved row carries it.
                                String descricaoDetalheNormalizado = String.format("%s. %s", FuncoesString.removerAcentuacao(agenteCausador.getDescricao()), FuncoesString.removerAcentuacao(agenteCausador.getDetalhe()));
                                agenteCausador.setDescricaoDetalheNormalizado(descricaoDetalheNormalizado);
                                // Inserts when the id is new and updates the existing row
                                // otherwise, so running the sync again with the same data adds no
                                // duplicate rows.
                                agenteCausadorDao.createOrUpdate(agenteCausador);
                            }
                            return null;
                        }
                    });
                    Log.i(Moblean.PACOTE_MOBLEAN, "AgenteCausadorService:onResponse: " + agenteCausadorList.size());
                } catch (SQLException e) {
                    BaseAPI.handleOnFailure(activity, e);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<List<AgenteCausador>> call, Throwable t) {
                BaseAPI.handleOnFailure(activity, t);
            }
        });
    }
}
