/*
 * Downloads changed NaturezaLesao rows from the server and stores them in the local ORMLite table.
 * atualizarNaturezaLesao first reads the highest versao already stored and sends it to
 * NaturezaLesaoAPI, so the server can return only rows newer than that. The request runs
 * asynchronously. Its callback fills descricaoDetalheNormalizado on each row and writes the whole
 * list in one batch. Every failure, whether from the local query, the HTTP status, the network or
 * the batch write, is passed to BaseAPI together with the activity.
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

public class NaturezaLesaoService {
    /**
     * Only used as the context passed to the BaseAPI error handlers, including the ones called
     * later from the asynchronous callback.
     */
    private Activity activity;

    public NaturezaLesaoService(Activity activity) {
        this.activity = activity;
    }

    public void atualizarNaturezaLesao() {
        // With no connection the method returns before touching either the database or the
        // network.
        if (!Conectividade.isConnected()) {
            return;
        }
        // Stays 0 when the table is empty, when MAX returns null, or when the local query throws,
        // so any of these requests the full list.
        long versao = 0L;
        try {
            Dao<NaturezaLesao, Long> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), NaturezaLesao.class);
            QueryBuilder<NaturezaLesao, Long> builder = dao.queryBuilder();
            // On an empty table MAX still returns one row holding null, which is why both the
            // array and its first value are checked. For example, stored versao values 1500 and
            // 1720 give "1720", and 1720 is sent.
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
        Log.i(Moblean.PACOTE_MOBLEAN, "NaturezaLesaoService:atualizarNaturezaLesao: versao" + versao);
        // enqueue returns at once, so this method ends before any response arrives or any row is
        // saved.
        BaseAPI.getClient()
                .create(NaturezaLesaoAPI.class)
                .getNaturezaLesaoList(versao)
                .enqueue(new Callback<List<NaturezaLesao>>() {
                    @Override
                    public void onResponse(Call<List<NaturezaLesao>> call, Response<List<NaturezaLesao>> response) {
                        if (!response.isSuccessful()) {
                            BaseAPI.handleGenericResponse(activity, response);
                            return;
                        }


                        final List<NaturezaLesao> naturezasLesao = response.body();

                        // A null or empty body means there is nothing newer, and the table is left
                        // untouched.
                        if (naturezasLesao != null && !naturezasLesao.isEmpty()) {
                            try {
                                final Dao<NaturezaLesao, Long> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), NaturezaLesao.class);
                                // callBatchTasks lets ORMLite run every createOrUpdate in the loop
                                // as one batch instead of committing each row separately.
                                dao.callBatchTasks(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        for (NaturezaLesao naturezaLesao : naturezasLesao) {
                                            // Builds the searchable text as "descricao. detalhe",
                                            // with each part first passed through
                                            // FuncoesString.removerAcentuacao. For example,
                                            // descricao D and detalhe T become "D'. T'".
                                            naturezaLesao.setDescricaoDetalheNormalizado(
                                                    String.format("%s. %s", FuncoesString.removerAcentuacao(naturezaLesao.getDescricao()), FuncoesString.removerAcentuacao(naturezaLesao.getDetalhe())));

                                            // Matches on the server-supplied id: rows with a new
                                            // id are inserted and existing ids are overwritten.
                                            dao.createOrUpdate(naturezaLesao);
                                        }
                                        return null;
                                    }
                                });

                                Log.i(Moblean.PACOTE_MOBLEAN, "NaturezaLesaoService:onResponse: "+naturezasLesao.size());
                            } catch (Exception ex) {
                                // An exception here also skips the count log line above.
                                BaseAPI.handleOnFailure(activity, ex);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<NaturezaLesao>> call, Throwable t) {
                        BaseAPI.handleOnFailure(activity, t);
                    }
                });

    }
}
