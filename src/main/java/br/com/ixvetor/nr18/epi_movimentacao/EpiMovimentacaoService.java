/*
 * Records EPI stock movements for a ControleEpi. inserir loads the control's existing movements
 * and adds a delivery if there are none. It adds a return when the control has a baixa date and
 * tipoDevolucao "devolucao". Then, for every movement in the list, old or new, it adjusts employer
 * stock through EpiEmpregadorService, sets the signed quantity, deletion date and a fresh versao,
 * and saves with createOrUpdate. Database errors are logged and rethrown unchecked.
 */
package br.com.ixvetor.nr18.epi_movimentacao;

import android.app.Activity;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.bean.ControleEpi;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.epi.EpiEmpregadorService;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class EpiMovimentacaoService {

    private final ApiInterface apiInterface;

    private int tipoNotificacao = TipoNotificacao.EXPORTACAO_EPI_MOVIMENTACAO;

    public EpiMovimentacaoService(ApiInterface apiInterface) {
        this.apiInterface = apiInterface;
    }

    /**
     * A null id returns an empty list without querying, which inserir then treats as having no
     * movements.
     */
    private List<EpiMovimentacao> listarMovimentacaoPorControleEpi(UUID idControleEpi) {
        if (idControleEpi == null)
            return new ArrayList<>();
        try {
            Dao<EpiMovimentacao, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), EpiMovimentacao.class);
            QueryBuilder<EpiMovimentacao, UUID> queryBuilder = dao.queryBuilder();
            Where<EpiMovimentacao, UUID> where = queryBuilder.where();
            where.eq("idControleEpi", idControleEpi);
            return queryBuilder.query();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            throw new RuntimeException(e);
        }
    }

    public void inserir(Activity context, ControleEpi controleEpi) {
        // Without an employer EPI no movement is recorded, since each movement references one and
        // its stock is adjusted.
        if (controleEpi.getEpiEmpregador() == null)
            return;
        EpiMovimentacaoDao dao;
        try {
            dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), EpiMovimentacao.class);
        } catch (Exception e) {
            Crashlytics.logException(e);
            throw new RuntimeException(e);
        }
        List<EpiMovimentacao> movimentacoes = listarMovimentacaoPorControleEpi(controleEpi.getId());
        /*
         * -----------------------------------------------------------------------------------------------------
         * Entrega --------------------------------------------------------------------------------------------
         * -----------------------------------------------------------------------------------------------------
         */
        if (movimentacoes.isEmpty()) {
            // Only when no movement exists yet: motivo comes from the control when set, else
            // MOTIVO_ENTREGA.
            EpiMovimentacao movimentacao = new EpiMovimentacao();
            movimentacao.setNovo(true);
            movimentacao.setEpiEmpregador(controleEpi.getEpiEmpregador());
            movimentacao.setMotivo(controleEpi.getMotivo() != null ? controleEpi.getMotivo() : EpiMovimentacao.MOTIVO_ENTREGA);
            movimentacao.setControleEpi(controleEpi);
            movimentacao.setExportado(false);
            movimentacao.setDataHora(new Date());
            movimentacoes.add(movimentacao);
        }
        /*
         * -----------------------------------------------------------------------------------------------------
         * Devolução de EPI -----------------------------------------------------------------------------------
         * -----------------------------------------------------------------------------------------------------
         */
        if (movimentacoes.size() == 1 && controleEpi.getDataBaixa() != null) {
            // Runs when exactly one movement exists and a baixa date is set. Example: a first call
            // with baixa set gives an empty list, adds the delivery (size 1), then adds the
            // return, so two rows are saved at once. With two movements, no further return is
            // added.
            EpiMovimentacao movimentacao = new EpiMovimentacao();
            movimentacao.setControleEpi(controleEpi);
            movimentacao.setExportado(false);
            movimentacao.setMotivo(EpiMovimentacao.MOTIVO_DEVOLUCAO);
            movimentacao.setEpiEmpregador(controleEpi.getEpiEmpregador());
            movimentacao.setDataHora(new Date());
            // The movement is built either way but only added for tipoDevolucao "devolucao"; the
            // constant on the left makes a null type just fail the test.
            if ("devolucao".equals(controleEpi.getTipoDevolucao())) {
                movimentacoes.add(movimentacao);
            }
        }
        for (EpiMovimentacao movimentacao : movimentacoes) {
            EpiEmpregadorService epiEmpregadorService = new EpiEmpregadorService(context);
            // Called before quantidade is set below, so it sees the movement's stored quantity,
            // which is null for a new one.
            epiEmpregadorService.atualizarQuantidadeEstoque(controleEpi, movimentacao);
            // Example: control quantity 3 gives a delivery of -3 and a return of +3.
            if (EpiMovimentacao.MOTIVO_DEVOLUCAO.equals(movimentacao.getMotivo())) {
                movimentacao.setQuantidade(controleEpi.getQuantidade());
            } else {
                movimentacao.setQuantidade(controleEpi.getQuantidade() * -1);
            }
            // Copying the control's deletion date marks all its movements the same way on every
            // call.
            movimentacao.setExcluidoEm(controleEpi.getExcluidoEm());
            // A new timestamp on each write raises what EpiMovimentacaoDao.ultimaVersao returns.
            movimentacao.setVersao(System.currentTimeMillis());
            try {
                // Inserts or updates by id, so existing movements are rewritten each call.
                dao.createOrUpdate(movimentacao);
            } catch (SQLException e) {
                Crashlytics.logException(e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Shows a notification with a fixed title on the activity held by apiInterface.
     */
    private void mostrarNotificacao(String mensagem, boolean finalizado) {
        String titulo = "Atualizando EPI";
        Activity activity = this.apiInterface.getActivity();
        Funcoes.mostrarNotificacao(activity, R.string.notificacoes_atualizacao_id, titulo, mensagem, finalizado, TipoNotificacao.ATUALIZACAO_EPI_MOVIMENTACAO);
    }
}
