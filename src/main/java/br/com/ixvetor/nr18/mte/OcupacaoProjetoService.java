/*
 * Syncs project occupations from the remote API into the local database and looks them up by id.
 * atualizar checks connectivity and that a project is selected. It then reads the highest local
 * versao for that project, or uses 0 when limparDados is set, and enqueues an asynchronous
 * Retrofit request with that version and the field list. On success the returned list is written
 * in one batch with createOrUpdate, so rows with an existing id are replaced and new ids are
 * inserted. Failures and non-success status codes go to the BaseAPI handlers together with the
 * activity. The activity is dereferenced for the offline message, so it must be non-null.
 */
package br.com.ixvetor.nr18.mte;

import android.app.Activity;
import android.util.Log;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.cbo.OcupacaoProjetoAPI;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;

import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OcupacaoProjetoService {

    //region Variáveis
    private Activity activity;
    //endregion

    //region Métodos

    //region Métodos de ação
    public void atualizar() {
        // Incremental sync: local data is kept and the request starts from the last stored
        // version.
        atualizar(false);
    }
    public void atualizar(boolean limparDados) {
        if (!Conectividade.isConnected()) {
            Funcoes.mostrarMensagem(activity, activity.getString(R.string.voce_esta_offline));
        } else if (Moblean.getIdProjetoSelecionado() == null) {
            // Sem projeto selecionado não há o que atualizar
        } else {
            //region Pegar última versão de todos os registros
            long versao = 0L;
            // With limparDados the version stays 0, so the request starts from zero instead of the
            // local maximum. Local rows are not deleted here; they are only overwritten by id.
            if (!limparDados) {
                try {
                    versao = ((OcupacaoProjetoDao) DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), OcupacaoProjeto.class)).ultimaVersao(Moblean.getIdProjetoSelecionado());
                } catch (SQLException e) {
                    // The failure is reported, but the request below still goes ahead with version
                    // 0.
                    BaseAPI.handleOnFailure(activity, e);
                }
            }
            Log.i(Moblean.PACOTE_MOBLEAN, "ListagemCondicaoAmbientalFragment:atualizar: versao " + versao);
            //endregion
            BaseAPI.getClient().create(OcupacaoProjetoAPI.class).getOcupacaoProjetoList(Moblean.getIdProjetoSelecionado(), versao, OcupacaoProjeto.CAMPOS_LISTAR).enqueue(new Callback<List<OcupacaoProjeto>>() {
                // Runs once the HTTP exchange completes. On Android, Retrofit delivers callbacks
                // on the main thread by default, so the batch write below runs there.
                @Override
                public void onResponse(Call<List<OcupacaoProjeto>> call, Response<List<OcupacaoProjeto>> response) {
                    // Conseguiu conexão com a API!

                    if (!response.isSuccessful()) { // Se o STATUS CODE retornado não for de sucesso, a resposta é tratada por "handleGenericResponse".
                        BaseAPI.handleGenericResponse(activity, response);
                        return;
                    }

                    final List<OcupacaoProjeto> ocupacoesProjeto = response.body();

                    try {

                        final OcupacaoProjetoDao ocupacaoProjetoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), OcupacaoProjeto.class);
                        // callBatchTasks lets ORMLite group all the upserts together instead of
                        // committing each row separately.
                        ocupacaoProjetoDao.callBatchTasks(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                for (final OcupacaoProjeto ocupacaoProjeto : ocupacoesProjeto) {
                                    // Matches on the UUID id: existing rows are updated and
                                    // unknown ids are inserted.
                                    ocupacaoProjetoDao.createOrUpdate(ocupacaoProjeto);
                                }
                                return null;
                            }
                        });

                        Log.i(Moblean.PACOTE_MOBLEAN, "onResponse Async: " + ocupacoesProjeto.size());

                    } catch (SQLException e) {
                        // Logs the exception message, or the exception text when there is no
                        // message, before calling the shared failure handler.
                        Log.e(Moblean.PACOTE_MOBLEAN, (e.getMessage() != null ? e.getMessage() : e.toString()), e);
                        BaseAPI.handleOnFailure(activity, e);
                    }

                }

                @Override
                public void onFailure(Call<List<OcupacaoProjeto>> call, Throwable t) {
                    // Network and conversion errors arrive here instead of in onResponse.
                    BaseAPI.handleOnFailure(activity, t);
                }
            });
        }
    }
    //endregion

    //region Métodos de consulta
    public OcupacaoProjeto localizar(UUID id) {
        // Stays null when no row has this id or when the query fails.
        OcupacaoProjeto ocupacaoProjeto = null;
        try {
            OcupacaoProjetoDao ocupacaoProjetoDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), OcupacaoProjeto.class);
            ocupacaoProjeto = ocupacaoProjetoDao.queryForId(id);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return ocupacaoProjeto;
    }
    //endregion

    //endregion

    //region Construtor
    public OcupacaoProjetoService(Activity activity) {
        this.activity = activity;
    }
    //endregion

}
