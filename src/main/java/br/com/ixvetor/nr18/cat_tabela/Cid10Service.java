/*
 * Syncs the local cat_cid table with the server. It takes the largest cached versao, requests
 * Cid10 records from that version, and on a successful reply with content upserts each entry with
 * its accent-free description. Without connectivity nothing happens, and the request is
 * asynchronous, so atualizar returns before the table changes.
 */
package br.com.ixvetor.nr18.cat_tabela;

import android.app.Activity;
import android.util.Log;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.FuncoesString;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import retrofit2.Callback;
import retrofit2.Response;

public class Cid10Service {

    private Activity activity;

    public Cid10Service(Activity activity) {
        this.activity = activity;
    }

    public void atualizar() {
        if (!Conectividade.isConnected()) {
            // Se não tem internet... não prossegue.
            return;
        }

        /*
         * 1. Verificar a última versão de Cid10
         */
        long versao = 0l;
        // With no rows, MAX gives null and versao stays 0, so everything is requested; a failed
        // query is reported and the request still goes out with 0.
        try {
            Dao<Cid10, Long> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Cid10.class);
            QueryBuilder<Cid10, Long> queryBuilder = dao.queryBuilder();
            queryBuilder.selectRaw("MAX(versao)");
            String[] versaoArr = queryBuilder.queryRawFirst();
            String versaoStr = versaoArr == null ? null : versaoArr[0];
            if (versaoStr != null) {
                versao = Long.parseLong(versaoStr);
            }
        } catch (SQLException e) {
            BaseAPI.handleOnFailure(activity, e);
        }
        Log.i(Moblean.PACOTE_MOBLEAN, "Cid10Service:atualizarCid10: versao" + versao);

        /*
         * 2. Ir buscar as novas versões de Cid10
         */
        retrofit2.Call<PageableResponse<Cid10>> listCall = BaseAPI.getClient().create(Cid10API.class).listar(versao);
        listCall.enqueue(new Callback<PageableResponse<Cid10>>() {
            @Override
            public void onResponse(retrofit2.Call<PageableResponse<Cid10>> call, Response<PageableResponse<Cid10>> response) {
                if (!response.isSuccessful()) {
                    BaseAPI.handleGenericResponse(activity, response);
                    return;
                }
                final PageableResponse<Cid10> vos = response.body();
                // Stops on a null body, when isEmpty reports true, or when the content list is
                // empty; in each case the table is left as it is.
                if ((vos == null) || vos.isEmpty() || vos.getContent().isEmpty()) {
                    return;
                }

                /*
                 * 3. Atualiza o cache (database) de Cid10
                 */
                try {
                    final BaseDaoImpl dao = (BaseDaoImpl) DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Cid10.class);
                    // Runs all upserts inside one callBatchTasks call, with auto-commit off for
                    // the duration.
                    dao.callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // Only the content of this one response is stored; the loop requests
                            // no further pages.
                            for (Cid10 vo : vos.getContent()) {
                                // The accent-free copy of descricao is set before createOrUpdate,
                                // so the saved row carries it; the id decides between insert and
                                // update.
                                String descricaoNormalizada = FuncoesString.removerAcentuacao(vo.getDescricao());
                                vo.setDescricaoNormalizada(descricaoNormalizada);
                                dao.createOrUpdate(vo);
                            }
                            return null;
                        }
                    });
                    // Logs the count reported by the response, not the size of the content list.
                    Log.i(Moblean.PACOTE_MOBLEAN, "Cid10Service:onResponse: " + vos.getNumberOfElements());
                } catch (SQLException e) {
                    BaseAPI.handleOnFailure(activity, e);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<PageableResponse<Cid10>> call, Throwable t) {
                BaseAPI.handleOnFailure(activity, t);
            }
        });
    }
}
