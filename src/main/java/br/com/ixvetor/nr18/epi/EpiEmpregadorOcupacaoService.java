/*
 * Keeps the local EpiEmpregadorOcupacao table in step with the server and finds the record that
 * applies to a worker and an employer EPI. The constructor creates the DAO once. atualizar asks
 * the server for rows of the selected project's client above the last stored version, or from
 * version 0 when forced. Inside the Retrofit callback it saves them in one batch while a progress
 * notification is shown, then cancels it or replaces it with an error.
 * carregarEpiEmpregadorOcupacao joins the occupation link with the project occupation and the
 * employer EPI, and falls back to a new object when no occupation row matches.
 */
package br.com.ixvetor.nr18.epi;

import android.app.Activity;
import android.util.Log;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.mte.OcupacaoProjeto;
import br.com.ixvetor.nr18.mte.OcupacaoProjetoDao;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static br.com.ixvetor.nr18.activity.Moblean.PACOTE_MOBLEAN;

public class EpiEmpregadorOcupacaoService {
    private Activity activity;
    private EpiEmpregadorOcupacaoDao dao;

    public EpiEmpregadorOcupacaoService(Activity activity) {
        this.activity = activity;
        try {
            // When createDao throws, the failure goes to BaseAPI.handleOnFailure and dao keeps its
            // null default; the constructor itself does not throw.
            dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), EpiEmpregadorOcupacao.class);
        } catch (SQLException e) {
            BaseAPI.handleOnFailure(activity, e);
        }
    }

    public void atualizar() {
        atualizar(false);
    }

    public EpiEmpregadorOcupacao carregarEpiEmpregadorOcupacao(Trabalhador trabalhador, UUID epiEmpregadorId) {
        // Passes the worker's project occupation id, or null when the worker or its occupation is
        // missing. Null makes the other overload skip the join and return a new object that holds
        // only the employer EPI.
        return  carregarEpiEmpregadorOcupacao(
                trabalhador != null && trabalhador.getOcupacaoProjeto() != null? trabalhador.getOcupacaoProjeto().getId() : null,
                epiEmpregadorId);
    }

    public void atualizar(boolean forcarRequisicao) {
        // With no client selected the request has nothing to scope it to, so the method stops
        // after the message, before any notification or network call.
        if (Moblean.getProjetoSelecionado().getIdCliente() == null) {
            Funcoes.mostrarMensagem(activity, "Nenhum estabelecimento selecionado. Não é possível criar ação");
            return;
        }

        // Version 0 asks for every row; otherwise only rows newer than the highest stored version
        // are requested, so repeated calls are incremental. For example, if ultimaVersao returns
        // 1700, the request carries versao=1700.
        final long versao = forcarRequisicao? 0 : dao.ultimaVersao();
        Log.i(PACOTE_MOBLEAN, "EpiEmpregadorOcupacaoService:atualizarEpiEmpregadorOcupacao: versao " + versao);

        final EpiEmpregadorOcupacaoAPI epiEmpregadorOcupacaoAPI = BaseAPI.getClient().create(EpiEmpregadorOcupacaoAPI.class);
        Call<List<EpiEmpregadorOcupacao>> call = epiEmpregadorOcupacaoAPI.listar(Moblean.getProjetoSelecionado().getIdCliente(), versao);
        mostrarNotificacao("Estamos carregando os EPI's de nossa base. Isso pode demorar alguns segundos", false);
        // enqueue runs the call in the background, so the callbacks below run after atualizar has
        // already returned.
        call.enqueue(new Callback<List<EpiEmpregadorOcupacao>>() {
            @Override
            public void onResponse(Call<List<EpiEmpregadorOcupacao>> call, Response<List<EpiEmpregadorOcupacao>> response) {
                try {
                    if (!response.isSuccessful()) {
                        BaseAPI.handleGenericResponse(activity, response);
                        // errorBody().string() can throw IOException, which the catch further down
                        // turns into an error notification.
                        mostrarNotificacao(
                                String.format("Ocorreu uma falha ao atualizar os EPI's [%s]", response.errorBody().string()), true
                        );
                        return;
                    }

                    final List<EpiEmpregadorOcupacao> registros = response.body();
                    // A null or empty body means there is nothing new, so the progress
                    // notification is cancelled and nothing is written.
                    if (registros == null || registros.isEmpty()) {
                        Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_EPI_EMPREGADOR);
                        return;
                    }

                    mostrarNotificacao(String.format("Salvando %s EPI's em seu dispositivo", registros.size()), false);

                    // callBatchTasks runs every createOrUpdate as one batch. createOrUpdate
                    // inserts rows with unknown ids and updates rows with known ids, so a row sent
                    // again replaces the stored one instead of being added twice.
                    dao.callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (EpiEmpregadorOcupacao r : registros) {
                                dao.createOrUpdate(r);
                            }
                            return null;
                        }
                    });

                    Log.i(PACOTE_MOBLEAN, "EpiEmpregadorOcupacaoService:onResponse: " + registros.size());

                    // The notification is cancelled only after the batch finishes without an
                    // exception; after a SQLException it is replaced by the error version instead.
                    Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_EPI_EMPREGADOR);

                } catch (SQLException ex) {
                    BaseAPI.handleOnFailure(activity, ex);
                    mostrarNotificacao(
                            String.format("Ocorreu uma falha ao atualizar os EPI's [SQLException:%s]", ex.getSQLState()), true
                    );

                } catch (IOException ex) {
                    BaseAPI.handleOnFailure(activity, ex);
                    mostrarNotificacao(
                            String.format("Ocorreu uma falha ao atualizar os EPI's [IOException:%s]", ex.getMessage()), true
                    );
                }
            }

            @Override
            public void onFailure(Call<List<EpiEmpregadorOcupacao>> call, Throwable t) {
                // On a network failure the progress notification is removed first, then the
                // generic failure handler reports the error.
                Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_EPI_EMPREGADOR);
                BaseAPI.handleOnFailure(activity, t);
            }
        });
    }

    /**
     * Looks for the first link that is not marked deleted and that matches both the project
     * occupation id and the employer EPI id, through inner joins. When none matches, or
     * ocupacaoProjetoId is null, a new object is used. Either way the employer EPI is loaded by id
     * and set on the result. Returns null only after a logged SQLException.
     */
    public EpiEmpregadorOcupacao carregarEpiEmpregadorOcupacao(UUID ocupacaoProjetoId, UUID epiEmpregadorId) {
        try {
            Dao<Epi, UUID> epiDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Epi.class);
            Dao<EpiEmpregador, UUID> epiEmpregadorDao = DaoManager.createDao(epiDao.getConnectionSource(), EpiEmpregador.class);
            QueryBuilder<EpiEmpregador, UUID> queryBuilderEpiEmpregador = epiEmpregadorDao.queryBuilder();

            EpiEmpregadorOcupacao epiEmpregadorOcupacao = null;
            if (ocupacaoProjetoId != null) {

                Dao<EpiEmpregadorOcupacao, UUID> epiEmpregadorOcupacaoDao = DaoManager.createDao(epiDao.getConnectionSource(), EpiEmpregadorOcupacao.class);
                QueryBuilder<EpiEmpregadorOcupacao, UUID> queryBuilderEpiEmpregadorOcupacao = epiEmpregadorOcupacaoDao.queryBuilder();

                OcupacaoProjetoDao ocupacaoProjetoDao = DaoManager.createDao(epiDao.getConnectionSource(), OcupacaoProjeto.class);
                QueryBuilder<OcupacaoProjeto, UUID> queryBuilderOcupacaoProjeto = ocupacaoProjetoDao.queryBuilder();

                queryBuilderEpiEmpregador.where().idEq(epiEmpregadorId);
                queryBuilderOcupacaoProjeto.where().idEq(ocupacaoProjetoId);
                // Rows with a deletion timestamp are left out, so a soft-deleted link falls back
                // to the employer-level result.
                queryBuilderEpiEmpregadorOcupacao.where().isNull(EpiEmpregadorOcupacao.COLUNA_EXCLUIDO_EM);

                // queryForFirst returns null when the joined query finds no row, and only the
                // first row when several match.
                epiEmpregadorOcupacao = queryBuilderEpiEmpregadorOcupacao
                        .join(queryBuilderOcupacaoProjeto)
                        .join(queryBuilderEpiEmpregador)
                        .queryForFirst();
            }

            // The message tells the user which level applied: a new object means employer level, a
            // found row means per occupation.
            if (epiEmpregadorOcupacao == null) {
                epiEmpregadorOcupacao = new EpiEmpregadorOcupacao();
                Funcoes.mostrarMensagem(activity, "EPI por empregador");
            } else {
                Funcoes.mostrarMensagem(activity, "EPI por função");
            }

            // This is set in both branches, so the result always carries the stored employer EPI;
            // queryForId gives null when the id is absent.
            epiEmpregadorOcupacao.setEpiEmpregador(
                    epiEmpregadorDao.queryForId(epiEmpregadorId)
            );

            return epiEmpregadorOcupacao;
        } catch (SQLException ex) {
            Crashlytics.logException(ex);
        }

        return null;
    }

    private void mostrarNotificacao(String mensagem, boolean error) {
        // Every message from this class uses the same id resource and the
        // ATUALIZACAO_EPI_EMPREGADOR type that the cancelarNotificacao calls above pass.
        Funcoes.mostrarNotificacao(activity, R.string.notificacoes_atualizacao_id, "Atualizando EPI", mensagem, error, TipoNotificacao.ATUALIZACAO_EPI_EMPREGADOR);
    }
}
