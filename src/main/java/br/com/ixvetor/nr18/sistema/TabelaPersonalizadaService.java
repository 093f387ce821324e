/*
 * Keeps local copies of three custom lookup tables in sync with the server and serves them from
 * the local database. atualizar(transferencia) starts one asynchronous download per table. A table
 * is skipped when its last save, stored in SharedPreferences under a per-table key, is under an
 * hour old. Each response replaces that table's local rows in one ORMLite batch and then stamps
 * the time. Progress is shown in a single notification that every step replaces or cancels, and
 * each outcome is reported to the caller's ITransferencia.
 */
package br.com.ixvetor.nr18.sistema;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TabelaPersonalizadaService {

    //region Propriedades
    private Dao<TabelaPersonalizada, UUID> dao;
    /**
     * Used as the context for error handling and for showing or cancelling notifications.
     */
    private Activity activity;
    //endregion

    //region Construtores
    public TabelaPersonalizadaService(Activity activity) {
        this.activity = activity;
        try {
            // A SQLException is passed to BaseAPI.handleOnFailure instead of being thrown, so the
            // constructor always returns.
            dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TabelaPersonalizada.class);
        } catch (SQLException e) {
            BaseAPI.handleOnFailure(activity, e);
        }
    }
    //endregion

    //region Métodos Públicos
    public void atualizar(ITransferencia transferencia) {
        // When offline it returns at once, and no status is written for any of the three tables.
        if (!Conectividade.isConnected()) {
            return;
        }

        // Each call enqueues its own request, so the three responses and their status reports can
        // arrive in any order.
        atualizar(TabelaPersonalizada.TABELA_ATUACAO_EMPRESA, transferencia);
        atualizar(TabelaPersonalizada.TABELA_NUMERO_COLABORADORES, transferencia);
        atualizar(TabelaPersonalizada.TABELA_CARGO, transferencia);
    }

    public List<TabelaPersonalizada> listarPorTabela(String tabela) {
        try {
            // Returns only rows whose tabela column equals the given name; on a database error it
            // logs the exception and returns an empty list.
            return dao.queryForEq(TabelaPersonalizada.COLUNA_TABELA, tabela);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            return new ArrayList<>();
        }
    }
    //endregion

    //region Métodos Privados
    private void atualizar(String tabela, ITransferencia transferencia) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        // The key is derived per table, so each table keeps its own last-save time.
        String evento = Preferencias.getVersaoTabelaPersonalizada(tabela);
        if (sp.contains(evento)) {
            // If the key is missing, the table has never been saved, so the download always runs.
            Long ultimaAtualizacao = sp.getLong(evento, 0L);

            // Evita nova importação se a última ocorreu há menos de uma hora
            if ((System.currentTimeMillis() - ultimaAtualizacao) < 3600000L) {
                // For example, a save at time t checked at t + 1,800,000 ms gives 1,800,000 <
                // 3,600,000, so the table is reported as a success without a request.
                transferencia.escreverStatus(TipoOperacao.IMPORTAR, StatusOperacao.SUCESSO, tabela);
                return;
            }
        }

        Log.i(Moblean.PACOTE_MOBLEAN, "TabelaPersonalizadaService:atualizar tabela: " + tabela);
        final Call<List<TabelaPersonalizada>> call = BaseAPI.getClient().create(TabelaPersonalizadaAPI.class).listarDeTabela(tabela);
        int notificacaoId = TipoNotificacao.ATUALIZACAO_TABELA_PERSONALIZADA;
        // The progress notification is shown before the request is enqueued and uses the same id
        // that the callbacks later replace or cancel.
        mostrarNotificacao("Estamos carregando as Tabela Personalizada de nossa base. Isso pode demorar alguns segundos", false);
        call.enqueue(new Callback<List<TabelaPersonalizada>>() {
            @Override
            public void onFailure(Call<List<TabelaPersonalizada>> chamadaFalha, Throwable e) {
                // Network or parsing failure: the status becomes FALHA and the progress
                // notification is removed.
                transferencia.escreverStatus(TipoOperacao.IMPORTAR, StatusOperacao.FALHA, tabela);
                Funcoes.cancelarNotificacao(activity, notificacaoId);
                BaseAPI.handleOnFailure(activity, e);
            }

            @Override
            public void onResponse(Call<List<TabelaPersonalizada>> chamadaResposta, Response<List<TabelaPersonalizada>> response) {
                final List<TabelaPersonalizada> itens;
                try {
                    if (!response.isSuccessful()) {
                        BaseAPI.handleGenericResponse(activity, response);
                        // Reading errorBody() can throw IOException, which the catch below
                        // reports. The error notification reuses the id, so it replaces the
                        // progress message.
                        mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar as Tabelas Personalizadas [%s]", response.errorBody().string()), true);
                        return;
                    }

                    itens = response.body();
                    // A null or empty body cancels the notification without writing a status or a
                    // timestamp, and the existing local rows stay in place.
                    if (itens == null || itens.isEmpty()) {
                        Funcoes.cancelarNotificacao(activity, notificacaoId);
                        return;
                    }

                    mostrarNotificacao(String.format("Salvando %s Tabela Personalizada em seu dispositivo", itens.size()), false);
                    // The delete, the inserts and the timestamp run in one batch. The timestamp is
                    // stored only if the delete and every insert returned without throwing.
                    dao.callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            final DeleteBuilder<TabelaPersonalizada, UUID> builder = dao.deleteBuilder();
                            builder.where().eq(TabelaPersonalizada.COLUNA_TABELA, tabela);
                            // Removing the table's old rows first makes rows the server no longer
                            // returns disappear locally.
                            builder.delete();

                            for (TabelaPersonalizada item : itens) {
                                // Rows are keyed by id, so a repeated id in the list ends up as a
                                // single row.
                                dao.createOrUpdate(item);
                            }

                            sp.edit().putLong(evento, System.currentTimeMillis()).apply();

                            return null;
                        }
                    });

                    Log.i(Moblean.PACOTE_MOBLEAN, "TabelaPersonalizadaService:onResponse: " + itens.size());
                    transferencia.escreverStatus(TipoOperacao.IMPORTAR, StatusOperacao.SUCESSO, tabela);
                    Funcoes.cancelarNotificacao(activity, notificacaoId);

                } catch (SQLException e) {
                    transferencia.escreverStatus(TipoOperacao.IMPORTAR, StatusOperacao.FALHA, tabela);
                    BaseAPI.handleOnFailure(activity, e);
                    mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Tabela Personalizada [SQLException:%s]", e.getSQLState()), true);
                } catch (IOException e) {
                    transferencia.escreverStatus(TipoOperacao.IMPORTAR, StatusOperacao.FALHA, tabela);
                    BaseAPI.handleOnFailure(activity, e);
                    mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Tabela Personalizada [IOException:%s]", e.getMessage()), true);
                } catch (Exception e) {
                    transferencia.escreverStatus(TipoOperacao.IMPORTAR, StatusOperacao.FALHA, tabela);
                    BaseAPI.handleOnFailure(activity, e);
                    mostrarNotificacao(String.format("Ocorreu uma falha ao atualizar os Tabela Personalizada [Exception:%s]", e.getMessage()), true);
                }
            }
        });
    }

    /**
     * Every message uses the same notification id, so each call replaces the previous one. erro is
     * passed through to Funcoes.mostrarNotificacao.
     */
    private void mostrarNotificacao(String mensagem, boolean erro) {
        String titulo = "Atualizando Tabela Personalizada";
        int notificacaoId = TipoNotificacao.ATUALIZACAO_TABELA_PERSONALIZADA;
        Funcoes.mostrarNotificacao(activity, R.string.notificacoes_atualizacao_id, titulo, mensagem, erro, notificacaoId);
    }
    //endregion
}
