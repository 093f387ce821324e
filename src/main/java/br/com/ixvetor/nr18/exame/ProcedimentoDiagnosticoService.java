/*
 * Downloads procedure records from the server and stores them in the local ORMLite table, showing
 * a progress notification while it runs. The constructor builds the DAO from the shared connection
 * source. atualizar picks a version number, enqueues the listar request with it and returns at
 * once. The callback then strips accents from each record's name into nomeNormalizado and writes
 * all records in one batch before cancelling the notification. Both the activity and the DAO are
 * fields, because the asynchronous callback reads them after atualizar has returned.
 */
package br.com.ixvetor.nr18.exame;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.DaoManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ProcedimentoDiagnosticoService {

    private ProcedimentoDiagnosticoDao dao;
    private Activity activity;

    public ProcedimentoDiagnosticoService(Activity activity) {
        this.activity = activity;
        try {
            // A SQLException here is passed to handleOnFailure instead of being thrown, so the
            // constructor always returns normally.
            this.dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ProcedimentoDiagnostico.class);
        } catch (SQLException e) {
            BaseAPI.handleOnFailure(activity, e);
        }
    }

    public void atualizar(){
        atualizar(false);
    }

    /**
     * With forcar true, the stored version is not read and 0 is sent, the same value an empty
     * table yields.
     */
    public void atualizar(boolean forcar){
        long versao = 0;
        if(!forcar) {
            versao = this.dao.ultimaVersao();
        }

        Log.i(Moblean.PACOTE_MOBLEAN, "atualizar: versao " + versao);

        Retrofit client = BaseAPI.getClient();
        ProcedimentoDiagnosticoAPI procedimentoDiagnosticoAPI = client.create(ProcedimentoDiagnosticoAPI.class);
        Call<List<ProcedimentoDiagnostico>> call = procedimentoDiagnosticoAPI.listar(versao);

        // The notification is shown before the request is enqueued, so it stays visible while the
        // request is in flight.
        this.mostrarNotificacao("Estamos carregando Procedimentos de nossa base. Isso pode demorar alguns segundos", false);

        // enqueue returns immediately; on Android, Retrofit delivers these callbacks on the main
        // thread, so the batch write below also runs there.
        call.enqueue(new Callback<List<ProcedimentoDiagnostico>>() {
            @Override
            public void onFailure(@NonNull Call<List<ProcedimentoDiagnostico>> call, @NonNull Throwable t) {
                Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_PROCEDIMENTO_DIAGNOSTICO);
                BaseAPI.handleOnFailure(activity, t);
            }

            @Override
            public void onResponse(@NonNull Call<List<ProcedimentoDiagnostico>> call, @NonNull Response<List<ProcedimentoDiagnostico>> response) {
                try {
                    if (!response.isSuccessful()) {
                        BaseAPI.handleGenericResponse(activity, response);
                        // Reading errorBody can throw IOException, which the catch below turns
                        // into an error notification.
                        mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Procedimentos [%s]", response.errorBody().string()), true);
                        return;
                    }

                    final List<ProcedimentoDiagnostico> procedimentos = response.body();

                    // A null or empty body means there is nothing to store, so the notification is
                    // simply removed.
                    if(procedimentos == null || procedimentos.isEmpty()){
                        Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_PROCEDIMENTO_DIAGNOSTICO);
                        return;
                    }

                    mostrarNotificacao(String.format("Salvando %s Procedimentos em seu dispositivo", procedimentos.size()), false);

                    // callBatchTasks groups every write into one batch. createOrUpdate updates
                    // rows whose id already exists, so downloading a record again does not
                    // duplicate it.
                    dao.callBatchTasks(new Callable<Void>() {
                        public Void call() throws Exception {
                            for (ProcedimentoDiagnostico procedimento : procedimentos) {
                                // The accent-free name is computed on the device before saving;
                                // the server does not supply it.
                                procedimento.setNomeNormalizado(FuncoesString.removerAcentuacao(procedimento.getNome()));
                                dao.createOrUpdate(procedimento);
                            }
                            return null;
                        }
                    });

                    Log.i(Moblean.PACOTE_MOBLEAN, "onResponse: " + procedimentos.size());
                    Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_PROCEDIMENTO_DIAGNOSTICO);
                } catch (final SQLException e) {
                    BaseAPI.handleOnFailure(activity, e);
                    mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Procedimentos [SQLException:%s]", e.getSQLState()), true);
                } catch (final IOException e) {
                    BaseAPI.handleOnFailure(activity, e);
                    mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Procedimentos [IOException:%s]", e.getMessage()), true);
                }
            }
        });

    }

    private void mostrarNotificacao(String msg, boolean erro) {
        Funcoes.mostrarNotificacao(activity, R.string.notificacoes_atualizacao_id, "Atualizando Procedimentos", msg, erro, TipoNotificacao.ATUALIZACAO_PROCEDIMENTO_DIAGNOSTICO);
    }

}
