/*
 * Fills the local city and state tables from the server, but only when the device is online and
 * the city table is still empty. The download is asynchronous. When it succeeds, every city and
 * each distinct state those cities reference is written inside one batch task. Both kinds of row
 * get an accent-free copy of their name to support searching. Errors from the count query, HTTP
 * errors and database errors all go to BaseAPI's handlers with the activity.
 */
package br.com.ixvetor.nr18.cidade;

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
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CidadeService {
    private Activity activity;

    public CidadeService(Activity activity) {
        this.activity = activity;
    }

    public void atualizarCidade() {
        // Offline, both the local count and the download are skipped.
        if (!Conectividade.isConnected()) {
            return;
        }

        try {
            Dao<Cidade, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Cidade.class);
            QueryBuilder<Cidade, UUID> queryBuilder = dao.queryBuilder();
            // Counts the stored ids. If the count comes back as "12", for example, it parses to 12
            // > 0 and the method returns without any network call.
            queryBuilder.selectRaw("count(id)");
            String[] columns = queryBuilder.queryRawFirst();
            if (columns != null && columns[0] != null && Long.parseLong(columns[0]) > 0) {
                return;
            }
        } catch (SQLException e) {
            BaseAPI.handleOnFailure(activity, e);
        }

        // enqueue returns at once. The callbacks run later, after atualizarCidade has already
        // returned.
        BaseAPI.getClient().create(CidadeAPI.class).getCidadeList().enqueue(new Callback<List<Cidade>>() {
            @Override
            public void onResponse(Call<List<Cidade>> call, Response<List<Cidade>> response) {
                if (!response.isSuccessful()) {
                    BaseAPI.handleGenericResponse(activity, response);
                    return;
                }

                List<Cidade> cidades = response.body();
                // A null or empty body stores nothing and reports no error.
                if (cidades != null && !cidades.isEmpty()) {
                    try {
                        BaseDaoImpl<Cidade, UUID> cidadeDao = (BaseDaoImpl<Cidade, UUID>) DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Cidade.class);
                        BaseDaoImpl<Estado, UUID> estadoDao = (BaseDaoImpl<Estado, UUID>) DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Estado.class);

                        // The whole loop, cities and then states, runs as a single callBatchTasks
                        // call on the city DAO.
                        cidadeDao.callBatchTasks(new Callable<Void>() {
                            public Void call() throws Exception {
                                List<Estado> listaEstado = new ArrayList<>();
                                for (Cidade cidade : cidades) {
                                    cidade.setNomeNormalizado(FuncoesString.removerAcentuacao(cidade.getNome()));
                                    // States are de-duplicated with List.contains, which compares
                                    // by Estado.equals, so a state shared by many cities is queued
                                    // once when equal instances match.
                                    if (!listaEstado.contains(cidade.getEstado())){
                                        listaEstado.add(cidade.getEstado());
                                    }
                                    // createOrUpdate writes by id, so running the import again
                                    // replaces existing rows instead of adding new ones.
                                    cidadeDao.createOrUpdate(cidade);
                                }

                                for (Estado estado : listaEstado) {
                                    estado.setNomeNormalizado(FuncoesString.removerAcentuacao(estado.getNome()));
                                    estadoDao.createOrUpdate(estado);
                                }
                                return null;
                            }
                        });


                        Log.i(Moblean.PACOTE_MOBLEAN, "CidadeService:onResponse: onResponse: " + cidades.size());
                    } catch (SQLException e) {
                        BaseAPI.handleOnFailure(activity, e);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Cidade>> call, Throwable erro) {
                BaseAPI.handleOnFailure(activity, erro);
            }
        });
    }


}
