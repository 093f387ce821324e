/*
 * Brings the local SituacaoGeradora table up to date with the server. It reads the largest stored
 * versao, asks the API for rows newer than it, and upserts them with their descriptions
 * normalised. Nothing is done while offline. The request is asynchronous, so
 * atualizarSituacaoGeradora returns before any row is saved. Database and HTTP errors are all
 * passed to the BaseAPI handlers along with the held activity.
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SituacaoGeradoraService {

    private Activity activity;

    public SituacaoGeradoraService(Activity activity) {
        this.activity = activity;
    }

    public void atualizarSituacaoGeradora(){
        if(!Conectividade.isConnected()) return;
        // versao stays 0 when the table is empty (MAX gives a null value) or when the query fails,
        // and 0 is then sent to the server.
        Long versao = 0L;
        try {
            Dao<SituacaoGeradora,Long> situacaoGeradoraDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(),SituacaoGeradora.class);
            QueryBuilder<SituacaoGeradora,Long> qb = situacaoGeradoraDao.queryBuilder();
            qb.selectRaw("MAX(versao)");
            String[] rawResult = qb.queryRawFirst();
            if(rawResult!=null){
                String versaoString = rawResult[0];
                // The raw result is a string. For example, "12345" is parsed to 12345L and becomes
                // the versao parameter.
                if(versaoString!=null) versao = Long.parseLong(versaoString);
            }
        } catch (SQLException e) {
            // After a read error the sync still goes ahead, using versao 0.
            BaseAPI.handleOnFailure(activity,e);
        }
        Log.i(Moblean.PACOTE_MOBLEAN,"SituacaoGeradoraService:atualizarSituacaoGeradora: versao" + versao);

        SituacaoGeradoraAPI service = BaseAPI.getClient().create(SituacaoGeradoraAPI.class);
        Call<List<SituacaoGeradora>> call = service.getSituacaoGeradoraList(versao);

        call.enqueue(new Callback<List<SituacaoGeradora>>() {
            @Override
            public void onResponse(Call<List<SituacaoGeradora>> call, Response<List<SituacaoGeradora>> response) {
                if(response.isSuccessful()){
                    final List<SituacaoGeradora> situacaoGeradoraList = response.body();
                    // A null or empty body means there is nothing new, so the method returns
                    // without touching the database.
                    if(situacaoGeradoraList==null || situacaoGeradoraList.isEmpty()) return;

                    try {
                        final BaseDaoImpl situacaoGeradoraDao = (BaseDaoImpl) DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(),SituacaoGeradora.class);
                        // All the rows are written inside one ORMLite batch instead of one write
                        // per row.
                        situacaoGeradoraDao.callBatchTasks(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                for(SituacaoGeradora situacaoGeradora : situacaoGeradoraList){
                                    // The normalised description is computed here because the
                                    // server data is not assumed to carry it, and the search
                                    // screen filters on it.
                                    situacaoGeradora.setDescricaoNormalizada(FuncoesString.removerAcentuacao(situacaoGeradora.getDescricao()));
                                    // createOrUpdate is keyed on the server id, so a row the
                                    // server sends again overwrites the local copy.
                                    situacaoGeradoraDao.createOrUpdate(situacaoGeradora);
                                }
                                return null;
                            }
                        });
                        Log.i(Moblean.PACOTE_MOBLEAN,"SituacaoGeradoraService:onResponse: " + situacaoGeradoraList.size());
                    } catch (SQLException e) {
                        BaseAPI.handleOnFailure(activity,e);
                    }

                } else {
                    // Non-success HTTP responses are handed to the generic handler, and nothing is
                    // saved.
                    BaseAPI.handleGenericResponse(activity,response);
                    return;
                }
            }

            @Override
            public void onFailure(Call<List<SituacaoGeradora>> call, Throwable t) {
                BaseAPI.handleOnFailure(activity,t);
            }
        });

    }

}
