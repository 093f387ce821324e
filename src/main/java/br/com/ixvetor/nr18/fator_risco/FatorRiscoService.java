/*
 * Downloads risk factors ("Agentes Nocivos") from the server and saves them locally, keeping a
 * notification up to date while it works. atualizar checks connectivity, then picks the highest
 * stored versao or 0 when forced, and enqueues the request. The asynchronous callback normalizes
 * each name and writes all records in one batch through the DAO created in the constructor. It
 * then clears the notification, or on failure replaces it with an error message. The activity and
 * DAO fields are shared with that callback.
 */
package br.com.ixvetor.nr18.fator_risco;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Conectividade;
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

public class FatorRiscoService {

    private FatorRiscoDao dao;

    private Activity activity;

    public FatorRiscoService(Activity activity) {
        this.activity = activity;
        try {
            this.dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), FatorRisco.class);
        } catch (SQLException e) {
            // A DAO creation failure is reported here rather than thrown.
            BaseAPI.handleOnFailure(activity, e);
        }
    }

    /**
     * Atualizar Agentes Nocivos
     */
    public void atualizar() {
        atualizar(false);
    }

    public void atualizar(boolean forcar) {
        // Without a connection the method returns silently: no request is made and no notification
        // appears.
        if (!Conectividade.isConnected()) {
            return;
        }

        long versao = 0;
        if(!forcar) {
            // ultimaVersao starts from 0L and never returns null, so unboxing it into a long is
            // safe here.
            versao = this.dao.ultimaVersao();
        }

        Log.i(Moblean.PACOTE_MOBLEAN, "ListagemCondicaoAmbientalFragment:atualizarFatorRiscoDoServidor: versao " + versao);

        Retrofit client = BaseAPI.getClient();
        FatorRiscoAPI fatorRiscoAPI = client.create(FatorRiscoAPI.class);
        Call<List<FatorRisco>> call = fatorRiscoAPI.getFatorRiscoList(versao);

        mostrarNotificacao("Estamos carregando Agentes Nocivos de nossa base. Isso pode demorar alguns segundos", false);

        call.enqueue(new Callback<List<FatorRisco>>() {
            @Override
            public void onFailure(@NonNull Call<List<FatorRisco>> call, @NonNull Throwable t) {
                Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_FATOR_RISCO);
                BaseAPI.handleOnFailure(activity, t);
            }

            @Override
            public void onResponse(@NonNull Call<List<FatorRisco>> call, @NonNull Response<List<FatorRisco>> response) {
                try {
                    if (!response.isSuccessful()) {
                        BaseAPI.handleGenericResponse(activity, response);
                        // An IOException from reading errorBody is caught below and shown as an
                        // error notification.
                        mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Agentes Nocivos [%s]", response.errorBody().string()), true);
                        return;
                    }

                    final List<FatorRisco> fatoresRisco = response.body();

                    // A null or empty list leaves the table untouched and only removes the
                    // progress notification.
                    if(fatoresRisco == null || fatoresRisco.isEmpty()){
                        Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_FATOR_RISCO);
                        return;
                    }

                    mostrarNotificacao(String.format("Salvando %s Agentes Nocivos em seu dispositivo", fatoresRisco.size()), false);

                    // All writes run as one batch. createOrUpdate updates any row whose id already
                    // exists, so repeated downloads do not create duplicates.
                    dao.callBatchTasks(new Callable<Void>() {
                        public Void call() throws Exception {
                            for (FatorRisco fatorRisco : fatoresRisco) {
                                // nomeNormalizado is always recomputed from nome on the device,
                                // whatever value the server sent.
                                fatorRisco.setNomeNormalizado(FuncoesString.removerAcentuacao(fatorRisco.getNome()));
                                dao.createOrUpdate(fatorRisco);
                            }
                            return null;
                        }
                    });

                    Log.i(Moblean.PACOTE_MOBLEAN, "ListagemCondicaoAmbientalFragment:onResponse: " + fatoresRisco.size());
                    Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_FATOR_RISCO);
                } catch (final SQLException e) {
                    BaseAPI.handleOnFailure(activity, e);
                    mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Agentes Nocivos [SQLException:%s]", e.getSQLState()), true);
                } catch (final IOException e) {
                    BaseAPI.handleOnFailure(activity, e);
                    mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Agentes Nocivos [IOException:%s]", e.getMessage()), true);
                }
            }
        });
    }

    private void mostrarNotificacao(String msg, boolean erro) {
        Funcoes.mostrarNotificacao(activity, R.string.notificacoes_atualizacao_id, "Atualizando Agentes Nocivos", msg, erro, TipoNotificacao.ATUALIZACAO_FATOR_RISCO);
    }

}
