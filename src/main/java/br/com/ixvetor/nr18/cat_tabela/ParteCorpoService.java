/*
 * Keeps the local cat_parte_corpo table in step with the server. atualizarParteCorpo takes the
 * largest versao stored locally and asks ParteCorpoAPI for rows after it. The asynchronous
 * callback then computes each row's normalized description and saves the batch with
 * createOrUpdate. Database, HTTP and network errors are all passed to BaseAPI with the stored
 * activity.
 */
package br.com.ixvetor.nr18.cat_tabela;

import android.app.Activity;
import android.util.Log;

import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.FuncoesString;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ParteCorpoService {
    /**
     * Context for the BaseAPI error handlers, both here and in the callback.
     */
    private Activity activity;

    public ParteCorpoService(Activity activity) {
        this.activity = activity;
    }

    public void atualizarParteCorpo() {
        // Offline calls do nothing at all.
        if (!Conectividade.isConnected()) {
            return;
        }
        // Default sync point. It is kept when the table is empty or the MAX query fails, so the
        // server is asked for everything.
        long versao = 0L;
        try {
            Dao<ParteCorpo, Long> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ParteCorpo.class);
            QueryBuilder<ParteCorpo, Long> builder = dao.queryBuilder();
            // The raw select returns a single row of strings. On an empty table that row holds
            // null, so valor is checked before parsing. For example, versao values 900 and 1300
            // stored give versao 1300.
            builder.selectRaw("MAX(versao)");

            String[] valores = builder.queryRawFirst();
            if (valores != null) {
               String valor = valores[0];
                if(valor != null) {
                    versao = Long.parseLong(valor);
                }
            }

        } catch (SQLException ex) {
            BaseAPI.handleOnFailure(activity, ex);
        }

        Log.i(Moblean.PACOTE_MOBLEAN, "ParteCorpoService:atualizarParteCorpo: versao" + versao);
        // The call is asynchronous; this method returns before any result is written.
        BaseAPI.getClient()
                .create(ParteCorpoAPI.class)
                .getParteCorpoList(versao)
                .enqueue(new Callback<List<ParteCorpo>>() {
                    @Override
                    public void onResponse(Call<List<ParteCorpo>> call, Response<List<ParteCorpo>> response) {
                        if (!response.isSuccessful()) {
                            BaseAPI.handleGenericResponse(activity, response);
                            return;
                        }


                        // The body is null or empty when the server has nothing newer; the batch
                        // below is then skipped.
                        final List<ParteCorpo> partesCorpo = response.body();

                        if (partesCorpo != null && !partesCorpo.isEmpty()) {
                            try {
                                final Dao<ParteCorpo, Long> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ParteCorpo.class);
                                // Wraps every write in one ORMLite batch task rather than
                                // committing row by row.
                                dao.callBatchTasks(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        for (ParteCorpo parteCorpo : partesCorpo) {
                                            // Stores "descricao. detalhe", each part passed
                                            // through FuncoesString.removerAcentuacao, so searches
                                            // can match against one column.
                                            parteCorpo.setDescricaoDetalheNormalizado(
                                                    String.format("%s. %s", FuncoesString.removerAcentuacao(parteCorpo.getDescricao()), FuncoesString.removerAcentuacao(parteCorpo.getDetalhe())));

                                            // Inserts rows with a new id and replaces rows whose
                                            // id already exists.
                                            dao.createOrUpdate(parteCorpo);
                                        }
                                        return null;
                                    }
                                });

                                Log.i(Moblean.PACOTE_MOBLEAN, "ParteCorpoService:onResponse: "+partesCorpo.size());
                            } catch (Exception ex) {
                                // A failed write skips the count log and goes to the same handler
                                // as network errors.
                                BaseAPI.handleOnFailure(activity, ex);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<ParteCorpo>> call, Throwable t) {
                        BaseAPI.handleOnFailure(activity, t);
                    }
                });

    }
}
