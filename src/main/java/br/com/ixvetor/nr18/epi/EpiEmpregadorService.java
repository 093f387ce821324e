/*
 * Syncs the local EpiEmpregador table, which holds employer EPIs and their stock counts, and
 * adjusts stock when an EPI movement is recorded. atualizar does the same version-based background
 * download and batch save as the occupation service. Unlike that service, it returns silently when
 * offline or when no client is selected. atualizarQuantidadeEstoque reloads the employer EPI named
 * by a movement, applies the quantities lent and returned, stamps a new version and updates the
 * row. localizar is a plain lookup by id.
 */
package br.com.ixvetor.nr18.epi;

import android.app.Activity;
import android.util.Log;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.ControleEpi;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.epi_movimentacao.EpiMovimentacao;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static br.com.ixvetor.nr18.activity.Moblean.PACOTE_MOBLEAN;

public class EpiEmpregadorService {
    private Activity activity;
    private EpiEmpregadorDao dao;

    public EpiEmpregadorService(Activity activity) {
        this.activity = activity;
        try {
            dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), EpiEmpregador.class);
        } catch (SQLException e) {
            BaseAPI.handleOnFailure(activity, e);
        }
    }

    public void atualizar() {
        atualizar(false);
    }

    /**
     * Both arguments are dereferenced, so neither may be null. Returns null when the movement has
     * no employer EPI, when that EPI is not stored locally, or after a logged SQLException.
     * Otherwise it returns the updated entity.
     */
    public EpiEmpregador atualizarQuantidadeEstoque(ControleEpi controleEpi, EpiMovimentacao epiMovimentacao) {
        try {
            if (epiMovimentacao.getEpiEmpregador() == null) {
                return null;
            }

            // The read goes through a newly created DAO and the write goes through the dao field;
            // both use the BaseHelper connection source.
            final Dao<EpiEmpregador, UUID> epiEmpregadorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), EpiEmpregador.class);
            final EpiEmpregador epiEmpregador = epiEmpregadorDao.queryForId(epiMovimentacao.getEpiEmpregador().getId());
            if (epiEmpregador == null) {
                return null;
            }

            // A deleted movement, or one with no quantity, takes 0 out of stock.
            int qtdEmprestada = epiMovimentacao.getExcluidoEm() == null && epiMovimentacao.getQuantidade() != null? epiMovimentacao.getQuantidade() : 0;
            // The control quantity counts as a return only when the movement is linked to a
            // control record and its motive is exactly "Devolucao de Epi".
            final boolean gerouDevolucao = epiMovimentacao.getControleEpi() != null && "Devolucao de Epi".equals(epiMovimentacao.getMotivo());
            // The control quantity is added back for a return and subtracted otherwise. Example:
            // stock 10, movement 2, control 1. As a return the new stock is 10-2+1=9; otherwise it
            // is 10-2-1=7.
            int qtdeDevolvida = (gerouDevolucao? 1 : -1) * (controleEpi.getExcluidoEm() == null && controleEpi.getQuantidade() != null? controleEpi.getQuantidade() : 0);
            int qtdeEstoque = epiEmpregador.getQuantidadeEstoque() != null? epiEmpregador.getQuantidadeEstoque() : 0;

            // Avaliar EPI descartado
            if (gerouDevolucao && "descarte".equals(controleEpi.getTipoDevolucao())) {
                // Discarded items do not go back into stock. In the return example above this
                // gives 10-2+0=8.
                qtdeDevolvida = 0;
            }

            epiEmpregador.setEpi(controleEpi.getEpi());
            epiEmpregador.setQuantidadeEstoque(qtdeEstoque - qtdEmprestada + qtdeDevolvida);
            // The row's version becomes the current time in milliseconds.
            epiEmpregador.setVersao(System.currentTimeMillis());

            // update writes by id, and the row was just read by that id, so it exists.
            dao.update(epiEmpregador);
            return epiEmpregador;
        } catch (SQLException ex) {
            Crashlytics.logException(ex);
        }

        return null;
    }

    /**
     * Returns null both when no row has the id and when the query fails; the failure is logged.
     */
    public EpiEmpregador localizar(UUID epiEmpregadorId) {
        try {
            return DaoManager.<Dao<EpiEmpregador, UUID>, EpiEmpregador>createDao(BaseHelper.getInstance().getConnectionSource(), EpiEmpregador.class).queryForId(epiEmpregadorId);
        } catch (SQLException ex) {
            Crashlytics.logException(ex);
        }

        return null;
    }

    public void atualizar(boolean forcarRequisicao) {
        // Offline, or with no client selected, the method returns without any message or
        // notification.
        if (!Conectividade.isConnected()) {
            return;
        }

        if (Moblean.getProjetoSelecionado().getIdCliente() == null) {
            return;
        }

        // Version 0 when forced downloads everything; otherwise only rows newer than the highest
        // stored version are fetched.
        long versao = 0;
        if (!forcarRequisicao) {
            versao = dao.ultimaVersao();
        }

        Log.i(PACOTE_MOBLEAN, "EpiEmpregadorService:atualizarEpiEmpregador: versao " + versao);

        final EpiEmpregadorAPI epiEmpregadorAPI = BaseAPI.getClient().create(EpiEmpregadorAPI.class);
        Call<List<EpiEmpregador>> call = epiEmpregadorAPI.listar(Moblean.getProjetoSelecionado().getIdCliente(), versao);
        mostrarNotificacao("Estamos carregando os EPI's de nossa base. Isso pode demorar alguns segundos", false);
        call.enqueue(new Callback<List<EpiEmpregador>>() {
            @Override
            public void onResponse(Call<List<EpiEmpregador>> call, Response<List<EpiEmpregador>> response) {
                try {
                    if (!response.isSuccessful()) {
                        BaseAPI.handleGenericResponse(activity, response);
                        mostrarNotificacao(
                                String.format("Ocorreu uma falha ao atualizar os EPI's [%s]", response.errorBody().string()), true
                        );
                        return;
                    }

                    final List<EpiEmpregador> registros = response.body();
                    if (registros == null || registros.isEmpty()) {
                        Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_EPI_EMPREGADOR);
                        return;
                    }

                    mostrarNotificacao(String.format("Salvando %s EPI's em seu dispositivo", registros.size()), false);

                    // All rows are written in one batch; createOrUpdate updates rows whose id
                    // already exists and inserts the rest.
                    dao.callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (EpiEmpregador r : registros) {
                                dao.createOrUpdate(r);
                            }
                            return null;
                        }
                    });

                    Log.i(PACOTE_MOBLEAN, "EpiEmpregadorService:onResponse: " + registros.size());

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
            public void onFailure(Call<List<EpiEmpregador>> call, Throwable t) {
                // On a network failure the notification is removed before the generic error
                // handler runs.
                Funcoes.cancelarNotificacao(activity, TipoNotificacao.ATUALIZACAO_EPI_EMPREGADOR);
                BaseAPI.handleOnFailure(activity, t);
            }
        });
    }

    private void mostrarNotificacao(String mensagem, boolean error) {
        // This uses the same id resource and notification type as EpiEmpregadorOcupacaoService, so
        // both syncs post under one notification type.
        Funcoes.mostrarNotificacao(activity, R.string.notificacoes_atualizacao_id, "Atualizando EPI", mensagem, error, TipoNotificacao.ATUALIZACAO_EPI_EMPREGADOR);
    }
}
