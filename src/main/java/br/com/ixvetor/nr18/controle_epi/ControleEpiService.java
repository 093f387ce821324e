/*
 * Reads EPI delivery records (ControleEpi) from the local ORMLite database and runs two background
 * jobs over them: an export, and a reload of records that have no idAssinatura and whose
 * caminhoAssinatura does not start with "https". The project-bound queries reach the selected
 * project only through the joins ControleEpi to Trabalhador to Obra, filtered by
 * Moblean.getIdProjetoSelecionado(), and return zero, an empty list or null when no project is
 * selected. exportar and recarregarIncorretos enqueue unique WorkManager work, keep its id in
 * idTrabalho and register this object as a forever observer of that work's WorkInfo list.
 * onChanged then turns each state into notifications; on a terminal state it removes the observer
 * and calls apiInterface.onResult. Both jobs share tipoNotificacao and idTrabalho, so the most
 * recent call decides the notification type and the work id that later updates are matched
 * against.
 */
package br.com.ixvetor.nr18.controle_epi;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.ControleEpi;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.epi.EpiEmpregador;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;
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

/**
 * The same instance can be registered on both unique-work LiveData streams, so pararObservacao has
 * to work out which stream an update belongs to.
 */
public class ControleEpiService implements Observer<List<WorkInfo>> {
    /**
     * With ExistingWorkPolicy.KEEP, a new request under one of these names is dropped while
     * earlier work under that name is still unfinished, and the earlier work carries on.
     */
    private static final String WORK_NAME_EXPORTACAO = "exportacao-controle-epi";
    private static final String WORK_NAME_IMPORTACAO_INCORRETOS = "importacao-controle-epi-incorretos";
    private final ApiInterface apiInterface;
    /**
     * Used by onChanged and by the failure paths; exportar and recarregarIncorretos overwrite it,
     * so it reflects the job started last.
     */
    private int tipoNotificacao = TipoNotificacao.EXPORTACAO_CONTROLE_EPI;
    private LiveData<List<WorkInfo>> liveDataExportacao;
    private LiveData<List<WorkInfo>> liveDataIncorretos;
    /**
     * Id of the most recently built request from either job; pararObservacao compares finished
     * WorkInfo ids against it.
     */
    private UUID idTrabalho;

    /**
     * Without an ApiInterface the query methods still work, but exportar and recarregarIncorretos
     * throw and onChanged ignores every update.
     */
    public ControleEpiService() {
        this.apiInterface = null;
    }

    public ControleEpiService(ApiInterface apiInterface) {
        this.apiInterface = apiInterface;
    }

    /**
     * Builds, without running, the query for unexported records whose worker belongs to the
     * selected project. ORMLite ANDs the where clauses of the chained joins, so the Obra filter
     * narrows ControleEpi. Callers finish it with countOf, limit or query.
     */
    private QueryBuilder<ControleEpi, UUID> queryBuilderParaExportacao() throws SQLException {
        Dao<ControleEpi, UUID> daoControleEpi = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ControleEpi.class);
        Dao<Obra, UUID> daoProjeto = DaoManager.createDao(daoControleEpi.getConnectionSource(), Obra.class);
        Dao<Trabalhador, UUID> daoTrabalhador = DaoManager.createDao(daoControleEpi.getConnectionSource(), Trabalhador.class);
        QueryBuilder<ControleEpi, UUID> queryBuilderControleEpi = daoControleEpi.queryBuilder();
        queryBuilderControleEpi.where().eq("exportado", false);
        QueryBuilder<Trabalhador, UUID> queryBuilderTrabalhador = daoTrabalhador.queryBuilder();
        QueryBuilder<Obra, UUID> queryBuilderProjeto = daoProjeto.queryBuilder();
        // Both callers return early when no project is selected, so this builder is not run with a
        // null id.
        queryBuilderProjeto.where().idEq(Moblean.getIdProjetoSelecionado());
        queryBuilderControleEpi.join(queryBuilderTrabalhador.join(queryBuilderProjeto));
        return queryBuilderControleEpi;
    }

    private QueryBuilder<ControleEpi, UUID> queryBuilderParaIncorretos() throws SQLException {
        Dao<ControleEpi, UUID> daoControleEpi = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ControleEpi.class);
        Dao<Obra, UUID> daoProjeto = DaoManager.createDao(daoControleEpi.getConnectionSource(), Obra.class);
        Dao<Trabalhador, UUID> daoTrabalhador = DaoManager.createDao(daoControleEpi.getConnectionSource(), Trabalhador.class);
        QueryBuilder<ControleEpi, UUID> queryBuilderControleEpi = daoControleEpi.queryBuilder();
        // Matches records that are not exported, have no idAssinatura, and whose caminhoAssinatura
        // does not match the "https" starts-with pattern. In SQL, NOT LIKE on a NULL
        // caminhoAssinatura is not true, so rows without a path are left out.
        queryBuilderControleEpi.where().not().like("caminhoAssinatura", FuncoesString.argStartsWith("https")).and().isNull("idAssinatura").and().eq("exportado", false);
        QueryBuilder<Trabalhador, UUID> queryBuilderTrabalhador = daoTrabalhador.queryBuilder();
        QueryBuilder<Obra, UUID> queryBuilderProjeto = daoProjeto.queryBuilder();
        queryBuilderProjeto.where().idEq(Moblean.getIdProjetoSelecionado());
        queryBuilderControleEpi.join(queryBuilderTrabalhador.join(queryBuilderProjeto));
        return queryBuilderControleEpi;
    }

    /**
     * The long from countOf is widened to float; with no selected project the result is 0 and the
     * query is never built.
     */
    public float contarIncorretos() throws SQLException {
        if (Moblean.getIdProjetoSelecionado()==null) {
            return 0f;
        }
        return queryBuilderParaIncorretos().countOf();
    }

    public float contarParaExportacao() throws SQLException {
        if (Moblean.getIdProjetoSelecionado()==null) {
            return 0f;
        }
        return queryBuilderParaExportacao().countOf();
    }

    /**
     * LiveData.observeForever is only allowed on the main thread. A call from any other thread
     * ends in the catch block after the work has already been enqueued.
     */
    public void exportar() {
        if (apiInterface==null) {
            throw new RuntimeException("Interface nula. Não é possível executar");
        }
        this.tipoNotificacao = TipoNotificacao.EXPORTACAO_CONTROLE_EPI;
        try {
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(ControleEpiExportacaoWorker.class)
                    .build();
            // Kept so pararObservacao can recognise the terminal WorkInfo of this request.
            idTrabalho = work.getId();
            WorkManager.getInstance(apiInterface.getActivity())
                    .beginUniqueWork(WORK_NAME_EXPORTACAO, ExistingWorkPolicy.KEEP, work)
                    .enqueue();

            // Detaches from the LiveData of a previous call, so that stale instance stops
            // delivering to this observer before the new one is attached.
            if (liveDataExportacao != null) {
                liveDataExportacao.removeObserver(this);
            }
            liveDataExportacao = WorkManager.getInstance(apiInterface.getActivity())
                    .getWorkInfosForUniqueWorkLiveData(WORK_NAME_EXPORTACAO);
            // observeForever has no lifecycle owner, so updates keep arriving until
            // pararObservacao removes the observer.
            liveDataExportacao.observeForever(this);
        } catch (Exception erro) {
            // Any failure while enqueueing or observing is logged and reported through a
            // notification rather than thrown to the caller.
            Crashlytics.logException(erro);
            Funcoes.mostrarNotificacaoExportacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Exportando Controle de EPI", "Falha ao localizar os registros para exportação", true, this.tipoNotificacao);
        }
    }

    /**
     * Lists active records of the selected project's workers whose nome contains filtro or whose
     * matricula starts with it. A record is active when it has no dataBaixa, excluidoEm or
     * tipoDevolucao. Unexported records come first (exportado false before true), newest
     * dataEntrega first within each group; offset 20 with limit 10 returns rows 21 to 30.
     */
    public List<ControleEpi> listar(String filtro, Long offset, Long limit) throws SQLException {
        Dao<ControleEpi, UUID> daoControleEpi = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ControleEpi.class);
        Dao<Obra, UUID> daoProjeto = DaoManager.createDao(daoControleEpi.getConnectionSource(), Obra.class);
        Dao<Trabalhador, UUID> daoTrabalhador = DaoManager.createDao(daoControleEpi.getConnectionSource(), Trabalhador.class);
        QueryBuilder<ControleEpi, UUID> queryBuilderControleEpi = daoControleEpi.queryBuilder();
        queryBuilderControleEpi.where().isNull("dataBaixa").and().isNull("excluidoEm").and().isNull("tipoDevolucao");
        // With no project selected an empty list is returned and the built query is never run.
        UUID idProjeto = Moblean.getIdProjetoSelecionado();
        if (idProjeto == null) {
            return new ArrayList<>();
        }
        QueryBuilder<Trabalhador, UUID> queryBuilderTrabalhador = daoTrabalhador.queryBuilder();
        queryBuilderTrabalhador.where().like("nome", FuncoesString.argContains(filtro)).or().like("matricula", FuncoesString.argStartsWith(filtro));
        QueryBuilder<Obra, UUID> queryBuilderProjeto = daoProjeto.queryBuilder();
        queryBuilderProjeto.where().idEq(idProjeto);
        queryBuilderControleEpi.join(queryBuilderTrabalhador.join(queryBuilderProjeto));
        // The raw ordering names the controle_epi table because the statement joins other tables;
        // renaming that table means changing this string.
        queryBuilderControleEpi.orderByRaw("controle_epi.exportado, controle_epi.dataEntrega desc");
        queryBuilderControleEpi.offset(offset).limit(limit);
        return queryBuilderControleEpi.query();
    }

    /**
     * Returns null rather than an empty list when no project is selected, so callers must check
     * for null.
     */
    public List<ControleEpi> listarIncorretos() throws SQLException {
        if (Moblean.getIdProjetoSelecionado()==null) {
            return null;
        }

        return queryBuilderParaIncorretos().query();
    }

    public List<ControleEpi> listarParaExportacao() throws SQLException {
        if (Moblean.getIdProjetoSelecionado()==null) {
            return new ArrayList<>();
        }

        QueryBuilder<ControleEpi, UUID> queryBuilder = queryBuilderParaExportacao();
        // Caps one call at 100 records; any further unexported records are left for a later call.
        queryBuilder.limit(100L);
        return queryBuilder.query();
    }

    /**
     * ORMLite's queryForId returns null when no row has that id.
     */
    public ControleEpi localizar(UUID id) throws SQLException {
        return DaoManager.<Dao<ControleEpi, UUID>, ControleEpi>createDao(BaseHelper.getInstance().getConnectionSource(), ControleEpi.class).queryForId(id);
    }

    /**
     * Finds earlier deliveries of the same CA to the same worker, oldest first. Each match is
     * active, has a caminhoAssinatura, is not "pendente", was delivered before dataEntrega and is
     * not idControleEpi itself. Returns null when a required argument is null or the query fails.
     */
    public List<ControleEpi> localizarEpiEntregue(UUID idControleEpi, UUID idFuncionario, Integer ca, EpiEmpregador epiEmpregado, Date dataEntrega) {
        if (idControleEpi == null || ca == null || idFuncionario == null || dataEntrega == null) {
            return null;
        }
        try {
            Dao<ControleEpi, UUID> daoControleEpi = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ControleEpi.class);
            Dao<Trabalhador, UUID> daoTrabalhador = DaoManager.createDao(daoControleEpi.getConnectionSource(), Trabalhador.class);
            QueryBuilder<ControleEpi, UUID> queryBuilderControleEpi = daoControleEpi.queryBuilder();
            queryBuilderControleEpi.orderBy("dataEntrega",true);
            Where<ControleEpi, UUID> where = queryBuilderControleEpi.where();

            where.isNull("dataBaixa").
                    and().isNull("tipoDevolucao").
                    and().isNull("excluidoEm").
                    and().isNotNull("caminhoAssinatura").
                    and().not().idEq(idControleEpi).
                    and().lt("dataEntrega", dataEntrega).
                    and().not().eq("statusEntrega", "pendente").
                    and().eq("ca", ca);

            // With no employer EPI, only records without idEpiEmpregador match. and(2) folds the
            // chain above and this isNull into one AND clause, because the where must end as a
            // single clause.
            if (epiEmpregado==null) {
                where.isNull("idEpiEmpregador");
                where.and(2);
            }

            // Otherwise the join to EpiEmpregador limits results to records linked to that
            // employer EPI.
            if (epiEmpregado!=null) {
                Dao<EpiEmpregador, UUID> daoEpiEmpregador = DaoManager.createDao(daoControleEpi.getConnectionSource(), EpiEmpregador.class);
                QueryBuilder<EpiEmpregador, UUID> queryBuilderEpiEmpregador = daoEpiEmpregador.queryBuilder();
                queryBuilderEpiEmpregador.where().idEq(epiEmpregado.getId());
                queryBuilderControleEpi.join(queryBuilderEpiEmpregador);
            }

            QueryBuilder<Trabalhador, UUID> queryBuilderTrabalhador = daoTrabalhador.queryBuilder();
            queryBuilderTrabalhador.where().idEq(idFuncionario);
            queryBuilderControleEpi.join(queryBuilderTrabalhador);

            return queryBuilderControleEpi.query();
        } catch (SQLException erro) {
            Crashlytics.logException(erro);
        }
        return null;
    }

    /**
     * No project, status or deletion filter is applied: every record whose idFuncionario equals
     * the argument is returned.
     */
    public List<ControleEpi> localizarPorTrabalhador(UUID idFuncionario) throws SQLException {
        Dao<ControleEpi, UUID> daoControleEpi = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ControleEpi.class);
        return daoControleEpi.queryForEq("idFuncionario", idFuncionario);
    }

    /**
     * Same sequence as exportar, but with the reload worker, its own unique name and the import
     * notification type; the main-thread rule for observeForever applies here too.
     */
    public void recarregarIncorretos() {
        if (apiInterface==null) {
            throw new RuntimeException("Interface nula. Não é possível executar");
        }
        this.tipoNotificacao = TipoNotificacao.IMPORTACAO_CONTROLE_EPI;
        try {
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(ControleEpiRecarregarIncorretosWorker.class)
                    .build();
            idTrabalho = work.getId();
            WorkManager.getInstance(apiInterface.getActivity())
                    .beginUniqueWork(WORK_NAME_IMPORTACAO_INCORRETOS, ExistingWorkPolicy.KEEP, work)
                    .enqueue();

            if (liveDataIncorretos != null) {
                liveDataIncorretos.removeObserver(this);
            }
            liveDataIncorretos = WorkManager.getInstance(apiInterface.getActivity())
                    .getWorkInfosForUniqueWorkLiveData(WORK_NAME_IMPORTACAO_INCORRETOS);
            liveDataIncorretos.observeForever(this);
        } catch (Exception erro) {
            Crashlytics.logException(erro);
            Funcoes.mostrarNotificacaoExportacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Recarregando Controle de EPI", "Falha ao localizar os registros para exportação", true, TipoNotificacao.IMPORTACAO_CONTROLE_EPI);
        }
    }

    /**
     * A finished WorkInfo of an earlier run may come first; only the work this instance enqueued
     * ends the observation.
     */
    private void pararObservacao(WorkInfo workInfo) {
        // WorkRequest.Builder tags each request with its worker class name, so this tag separates
        // export updates from reload ones; any other work falls to liveDataIncorretos.
        LiveData<List<WorkInfo>> liveData = workInfo.getTags().contains(ControleEpiExportacaoWorker.class.getName()) ? liveDataExportacao : liveDataIncorretos;
        if (liveData != null && workInfo.getId().equals(idTrabalho)) {
            liveData.removeObserver(this);
        }
    }

    @Override
    public void onChanged(List<WorkInfo> workInfos) {
        // Instances without an ApiInterface never enqueue work and have nowhere to report, so
        // updates are ignored.
        if (apiInterface==null) {
            return;
        }
        WorkInfo workInfoAtual = Funcoes.getWorkInfoAtual(workInfos);
        // ENQUEUED and BLOCKED leave the notification untouched; only SUCCEEDED, FAILED and
        // CANCELLED end the observation.
        switch (workInfoAtual.getState()) {
            case RUNNING:
                // The worker may publish progress text under "msg"; otherwise a default message is
                // shown.
                String msg = workInfoAtual.getProgress().hasKeyWithValueOfType("msg", String.class)? workInfoAtual.getProgress().getString("msg"):"Aguarde enquanto processamos suas entregas de EPI";
                Funcoes.mostrarNotificacaoExportacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Controle de EPI", msg, false, this.tipoNotificacao);
                break;
            case ENQUEUED:
                break;
            case SUCCEEDED:
                // Success clears the notification, stops observing this request and reports an
                // empty result to the caller.
                Funcoes.cancelarNotificacao(apiInterface.getActivity(), this.tipoNotificacao);
                pararObservacao(workInfoAtual);
                apiInterface.onResult("");
                break;
            case FAILED:
            case CANCELLED:
                // An output "msg" keeps a failure notification and also shows the text. "nodata"
                // only shows the text and clears the notification. With neither key the
                // notification is simply cleared. In every case onResult("") still follows.
                if (workInfoAtual.getOutputData().hasKeyWithValueOfType("msg", String.class)) {
                    Funcoes.mostrarNotificacaoExportacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Controle de EPI", workInfoAtual.getOutputData().getString("msg"), true, this.tipoNotificacao);
                    Funcoes.mostrarMensagem(apiInterface.getActivity(), workInfoAtual.getOutputData().getString("msg"));
                }else if(workInfoAtual.getOutputData().hasKeyWithValueOfType("nodata", String.class)) {
                    Funcoes.mostrarMensagem(apiInterface.getActivity(), workInfoAtual.getOutputData().getString("nodata"));
                    Funcoes.cancelarNotificacao(apiInterface.getActivity(), this.tipoNotificacao);
                } else {
                    Funcoes.cancelarNotificacao(apiInterface.getActivity(), this.tipoNotificacao);
                }
                pararObservacao(workInfoAtual);
                apiInterface.onResult("");
                break;
        }
    }
}
