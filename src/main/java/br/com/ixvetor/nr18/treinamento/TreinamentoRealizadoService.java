/*
 * Keeps the records of a completed training in a local database through ORMLite: the training
 * itself, its session dates, and one attendance row per worker per date, with absence hours summed
 * from those rows. Most writes set `versao` to the current milliseconds, and several clear
 * `exportado`, so that later export runs pick up the change; deletions are soft and fill
 * `excluidoEm` instead of removing rows. `exportar` queues a unique WorkManager chain, first the
 * signature export and then the training export, and registers this object as an observer.
 * `onChanged` then turns the chain's state into notifications and a final `onResult` call. Only
 * the no-argument constructor creates the DAOs, so an instance built with an `ApiInterface` can
 * only use `exportar`, `onChanged` and the two methods that open their own DAO.
 */
package br.com.ixvetor.nr18.treinamento;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.assinatura.AssinaturaExportacaoWorker;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesString;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Observes the `WorkInfo` list of the unique export work so that export progress reaches the UI
 * through `apiInterface`.
 */
public class TreinamentoRealizadoService implements Observer<List<WorkInfo>> {

    /**
     * The DAOs share one connection source and are assigned only by the no-argument constructor;
     * the other constructor leaves them null.
     */
    Dao<TreinamentoRealizado, UUID> dao;
    Dao<Cliente, UUID> daoCliente;
    Dao<Obra, UUID> daoProjeto;
    Dao<TreinamentoCodigo, Long> daoTrainingCode;
    Dao<TreinamentoRealizadoTrabalhador, UUID> daoTrt;
    Dao<TreinamentoRealizadoData, UUID> daoTrData;
    Dao<TreinamentoRealizadoTrabalhadorData, UUID> daoTrtData;
    Dao<Trabalhador, UUID> daoTrabalhador;

    private final ApiInterface apiInterface;

    /**
     * Unique work name. With the KEEP policy, calling `exportar` again while a chain under this
     * name is still pending leaves that chain in place.
     */
    private static final String WORK_NAME = "exportacao-controle-treinamento";

    /**
     * Notification type used for every export notification; `exportar` sets it again before each
     * run.
     */
    private int tipoNotificacao = TipoNotificacao.EXPORTACAO_TREINAMENTO;

    private LiveData<List<WorkInfo>> liveDataExportacao;

    /**
     * Ids of the two requests queued by the latest `exportar`, which `onChanged` uses to recognise
     * that run's own work.
     */
    private List<UUID> idsExportacao;

    public TreinamentoRealizadoService(ApiInterface apiInterface) {
        this.apiInterface = apiInterface;
    }

    /**
     * Throws `SQLException` if any DAO cannot be created. `apiInterface` stays null here, so
     * `exportar` will throw on such an instance.
     */
    public TreinamentoRealizadoService() throws SQLException {
        this.apiInterface = null;
        dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizado.class);
        daoCliente = DaoManager.createDao(dao.getConnectionSource(), Cliente.class);
        daoProjeto = DaoManager.createDao(dao.getConnectionSource(), Obra.class);
        daoTrt = DaoManager.createDao(dao.getConnectionSource(), TreinamentoRealizadoTrabalhador.class);
        daoTrabalhador = DaoManager.createDao(dao.getConnectionSource(), Trabalhador.class);
        daoTrData = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizadoData.class);
        daoTrtData = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizadoTrabalhadorData.class);
        daoTrainingCode = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoCodigo.class);
    }

    /**
     * Adds up `duracao` over the dates on which the worker is marked absent. Both the attendance
     * row and its date must be undeleted. For example, absences on dates of 2.0 h and 1.5 h give
     * 3.5; a deleted 4.0 h date adds nothing.
     */
    private double buscarHorasDeFaltaDoTrabalhador(TreinamentoRealizadoTrabalhador treinamentoRealizadoTrabalhador) throws SQLException {
        QueryBuilder<TreinamentoRealizadoData, UUID> builder = daoTrData.queryBuilder();
        List<UUID> idDatas = new ArrayList<>();
        for (TreinamentoRealizadoTrabalhadorData trabalhadorData : treinamentoRealizadoTrabalhador.getTrabalhadorDatas()) {
            // This loop checks only the attendance row's flags; the query below drops dates that
            // were deleted themselves.
            if (trabalhadorData.isFalta() && trabalhadorData.getExcluidoEm() == null)
                idDatas.add(trabalhadorData.getIdTreinamentoRealizadoData());
        }

        List<TreinamentoRealizadoData> datas = builder.where().in("id", idDatas)
                .and().isNull("excluidoEm").query();
        double horas = 0;
        for (TreinamentoRealizadoData data : datas)
            horas += data.getDuracao();
        return horas;
    }

    /**
     * Saves the date, then adds one attendance row for it for every undeleted worker of the same
     * training. Attendance rows use plain `create`, so each call adds a new set of rows.
     */
    public void adicionarData(TreinamentoRealizadoData treinamentoRealizadoData) throws SQLException {
        daoTrData.createOrUpdate(treinamentoRealizadoData);
        QueryBuilder<TreinamentoRealizadoTrabalhador, UUID> builder = daoTrt.queryBuilder();
        Where<TreinamentoRealizadoTrabalhador, UUID> where = builder.where()
                .eq("idTreinamentoRealizado", treinamentoRealizadoData.getTreinamentoRealizado().getId()).and()
                .isNull("excluidoEm");
        List<TreinamentoRealizadoTrabalhador> trabalhadores = where.query();

        // Each new row starts from the constructor's defaults, with no presence or signature set
        // here.
        for (TreinamentoRealizadoTrabalhador trtPadrao : trabalhadores) {
            TreinamentoRealizadoTrabalhadorData trabalhadorData = new TreinamentoRealizadoTrabalhadorData(treinamentoRealizadoData.getId(), trtPadrao);
            daoTrtData.create(trabalhadorData);
        }
    }


    /**
     * Works the other way round from `adicionarData`. A worker joining a training gets one
     * attendance row for each of its undeleted dates, and every row carries the given signature.
     */
    public void adicionarDatasDoTreinamentoRealizadoParaTrabalhador(TreinamentoRealizadoTrabalhador trabalhador, Assinatura assinatura) throws SQLException {
        QueryBuilder<TreinamentoRealizadoData, UUID> builder = daoTrData.queryBuilder();
        Where<TreinamentoRealizadoData, UUID> where = builder.where()
                .eq("idTreinamentoRealizado", trabalhador.getTreinamentoRealizado().getId()).and()
                .isNull("excluidoEm");
        List<TreinamentoRealizadoData> datas = where.query();
        for (TreinamentoRealizadoData data : datas) {
            TreinamentoRealizadoTrabalhadorData trabalhadorData = new TreinamentoRealizadoTrabalhadorData(data.getId(), trabalhador);
            trabalhadorData.setAssinatura(assinatura);
            daoTrtData.create(trabalhadorData);
        }
    }

    /**
     * When the date carries a deletion time, the same time is copied onto that date's attendance
     * rows. This covers every worker of the training, including workers already deleted, because
     * `queryForEq` does not filter on `excluidoEm`. The date itself is updated in both cases.
     */
    public void alterarDataModificandoTrabalhadores(TreinamentoRealizadoData treinamentoRealizadoData) throws SQLException {
        List<UUID> ids = new ArrayList<>();
        for (TreinamentoRealizadoTrabalhador treinamentoRealizadoTrabalhador : daoTrt.queryForEq("idTreinamentoRealizado", treinamentoRealizadoData.getTreinamentoRealizado().getId()))
            ids.add(treinamentoRealizadoTrabalhador.getId());
        UpdateBuilder<TreinamentoRealizadoTrabalhadorData, UUID> builder = daoTrtData.updateBuilder();
        if (treinamentoRealizadoData.getExcluidoEm() != null) {
            // All cascaded rows share one `versao` value and are written in a single UPDATE.
            builder.updateColumnValue("excluidoEm", treinamentoRealizadoData.getExcluidoEm())
                    .updateColumnValue("versao", System.currentTimeMillis())
                    .where().eq("idTreinamentoRealizadoData", treinamentoRealizadoData.getId())
                    .and().in("idTreinamentoRealizadoTrabalhador", ids);

            builder.update();
        }
        daoTrData.update(treinamentoRealizadoData);
    }

    /**
     * Each date gets its own fresh `versao` and is marked not exported before it is updated one by
     * one.
     */
    public void alterarDatasEmLote(List<TreinamentoRealizadoData> treinamentoRealizadoDatas) throws SQLException {
        for (TreinamentoRealizadoData data : treinamentoRealizadoDatas) {
            data.setVersao(System.currentTimeMillis());
            data.setExportado(false);
            daoTrData.update(data);
        }
    }

    /**
     * Opens its own DAO so that it also works on an instance built with an `ApiInterface`. It
     * flags every date of the training as exported, deleted ones included.
     */
    public void alterarDatasParaExportadoPorIdTreinamentoRealizado(UUID id) throws SQLException {

        Dao<TreinamentoRealizadoData, UUID> daoData = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizadoData.class);
        UpdateBuilder<TreinamentoRealizadoData, UUID> builder = daoData.updateBuilder();
        builder.updateColumnValue("exportado", true)
                .where().eq("idTreinamentoRealizado", id);
        builder.update();
    }

    /**
     * The attendance row is written first. Then the worker's `horasFalta` is recomputed and the
     * worker saved with a new version, and the returned row refers to the updated worker.
     */
    public TreinamentoRealizadoTrabalhadorData alterarPresencaTrabalhador(TreinamentoRealizadoTrabalhadorData treinamentoRealizadoTrabalhadorData) throws SQLException {
        daoTrtData.update(treinamentoRealizadoTrabalhadorData);
        TreinamentoRealizadoTrabalhador treinamentoRealizadoTrabalhador = treinamentoRealizadoTrabalhadorData.getTreinamentoRealizadoTrabalhador();
        treinamentoRealizadoTrabalhador.setHorasFalta(buscarHorasDeFaltaDoTrabalhador(treinamentoRealizadoTrabalhador));
        treinamentoRealizadoTrabalhador.setVersao(System.currentTimeMillis());
        daoTrt.update(treinamentoRealizadoTrabalhador);
        treinamentoRealizadoTrabalhadorData.setTreinamentoRealizadoTrabalhador(treinamentoRealizadoTrabalhador);
        return treinamentoRealizadoTrabalhadorData;
    }

    /**
     * Only the id of the training is taken from the date argument. The total of its undeleted
     * dates is stored on the second argument, which is created or updated. Example: dates of 4.0 h
     * and 4.0 h plus a deleted 2.0 h date give `duracaoHoras` 8.0.
     */
    public void atualizaDuracaoTreinamentoRealizado(TreinamentoRealizadoData treinamentoRealizadoData, TreinamentoRealizado treinamentoRealizado) throws SQLException {
        List<TreinamentoRealizadoData> datas = daoTrData.queryBuilder().where()
                .eq("idTreinamentoRealizado", treinamentoRealizadoData.getTreinamentoRealizado().getId()).and()
                .isNull("excluidoEm").query();
        Double horas = 0.00;
        for (TreinamentoRealizadoData data : datas) {
            horas = horas + data.getDuracao();
        }
        treinamentoRealizado.setDuracaoHoras(horas);
        dao.createOrUpdate(treinamentoRealizado);
    }

    /**
     * Does nothing for a null id or one with no stored training. Otherwise it bumps `versao` and
     * clears `exportado` with a direct UPDATE.
     */
    public void atualizarVersaoTreinamento(UUID idTreinamentoRealizado) throws SQLException {
        if (idTreinamentoRealizado != null && dao.idExists(idTreinamentoRealizado)) {
            UpdateBuilder<TreinamentoRealizado, UUID> updateBuilder = dao.updateBuilder();
            updateBuilder.updateColumnValue("versao", System.currentTimeMillis())
                    .updateColumnValue("exportado", false)
                    .where().eq("id", idTreinamentoRealizado);
            updateBuilder.update();
        }
    }

    /**
     * Returns one undeleted attendance row per given worker for the date, in the order of the
     * input list, and creates any row that is missing. Calling it again therefore does not
     * duplicate rows.
     */
    public List<TreinamentoRealizadoTrabalhadorData> buscarPorDataETrabalhadores(TreinamentoRealizadoData treinamentoRealizadoData, List<TreinamentoRealizadoTrabalhador> treinamentoRealizadoTrabalhadores) throws SQLException {
        QueryBuilder<TreinamentoRealizadoTrabalhadorData, UUID> builder = daoTrtData.queryBuilder();
        List<UUID> ids = new ArrayList<>();
        for (TreinamentoRealizadoTrabalhador trabalhador : treinamentoRealizadoTrabalhadores)
            ids.add(trabalhador.getId());

        List<TreinamentoRealizadoTrabalhadorData> treinamentoRealizadoTrabalhadorDatas = new ArrayList<>();
        for (TreinamentoRealizadoTrabalhador trabalhador : treinamentoRealizadoTrabalhadores) {
            TreinamentoRealizadoTrabalhadorData dataTrabalhador = builder.where()
                    .isNull("excluidoEm").and()
                    .eq("idTreinamentoRealizadoTrabalhador", trabalhador.getId()).and()
                    .eq("idTreinamentoRealizadoData", treinamentoRealizadoData.getId())
                    .queryForFirst();
            if (dataTrabalhador == null) {
                dataTrabalhador = new TreinamentoRealizadoTrabalhadorData(treinamentoRealizadoData.getId(), trabalhador);
                daoTrtData.create(dataTrabalhador);
            }
            treinamentoRealizadoTrabalhadorDatas.add(dataTrabalhador);
        }

        return treinamentoRealizadoTrabalhadorDatas;
    }

    /**
     * Soft-deletes every attendance row of the worker, on all dates, and then the worker record
     * itself, each with a new version.
     */
    public void excluirTrabalhador(TreinamentoRealizadoTrabalhadorData treinamentoRealizadoTrabalhadorData) throws SQLException {

        UpdateBuilder<TreinamentoRealizadoTrabalhadorData, UUID> builder = daoTrtData.updateBuilder();
        builder.updateColumnValue("versao", System.currentTimeMillis())
                .updateColumnValue("excluidoEm", new Date())
                .where().eq("idTreinamentoRealizadoTrabalhador", treinamentoRealizadoTrabalhadorData.getTreinamentoRealizadoTrabalhador());
        builder.update();

        TreinamentoRealizadoTrabalhador trabalhador = treinamentoRealizadoTrabalhadorData.getTreinamentoRealizadoTrabalhador();
        trabalhador.setExcluidoEm(new Date());
        trabalhador.setVersao(System.currentTimeMillis());
        daoTrt.update(trabalhador);

    }

    /**
     * Throws at once when no `ApiInterface` was supplied. Failures while queuing are logged and
     * reported as a persistent failure notification instead of being thrown.
     */
    public void exportar() {

        if (this.apiInterface == null)
            throw new RuntimeException("Interface nula. Não é possível executar");

        tipoNotificacao = TipoNotificacao.EXPORTACAO_TREINAMENTO;

        try {

            // The training export is chained after the signature export, so it starts only once
            // the signature work has succeeded.
            OneTimeWorkRequest requisicao = new OneTimeWorkRequest.Builder(AssinaturaExportacaoWorker.class).build();
            OneTimeWorkRequest requisicaoPadrao = new OneTimeWorkRequest.Builder(TreinamentoRealizadoExportacaoWorker.class).build();
            WorkManager.getInstance(this.apiInterface.getActivity())
                    .beginUniqueWork(WORK_NAME,
                            ExistingWorkPolicy.KEEP,
                            requisicao)
                    .then(requisicaoPadrao)
                    .enqueue();
            // The previous run's observer is detached before the new one is attached, so one
            // instance never receives the same updates twice.
            if (liveDataExportacao != null)
                liveDataExportacao.removeObserver(this);
            idsExportacao = Arrays.asList(requisicao.getId(), requisicaoPadrao.getId());
            liveDataExportacao = WorkManager.getInstance(this.apiInterface.getActivity()).getWorkInfosForUniqueWorkLiveData(WORK_NAME);
            // `observeForever` is not bound to a lifecycle; the observer stays registered until
            // `onChanged` removes it when this run's own work finishes.
            liveDataExportacao.observeForever(this);

        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Funcoes.mostrarNotificacaoExportacao(this.apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Exportando Controle de Treinamento", "Falha ao localizar os registros para exportação",
                    true, tipoNotificacao);
        }
    }


    /**
     * Returns one page of worker-training links for the selected project that have not been
     * renewed. With no project id selected it returns an empty list without querying.
     */
    public List<TreinamentoRealizadoTrabalhador> listar(String argument, Long offset, Long limit, boolean isSearchByWorkerName, boolean hasTrainingCodeEnabled) throws SQLException {
        ArrayList<TreinamentoRealizadoTrabalhador> resultado = new ArrayList<>();

        if (Moblean.getProjetoSelecionado().getId() == null)
            return resultado;

        QueryBuilder<TreinamentoRealizadoTrabalhador, UUID> builderSelectAllTreinamentoRealizadoTrabalhador = daoTrt.queryBuilder();
        builderSelectAllTreinamentoRealizadoTrabalhador.where().eq("renovado", false);

        QueryBuilder<Trabalhador, UUID> builderWorker = daoTrabalhador.queryBuilder();
        QueryBuilder<Obra, UUID> builderProjeto = daoProjeto.queryBuilder();
        builderProjeto.where().idEq(Moblean.getProjetoSelecionado().getId());

        QueryBuilder<TreinamentoRealizado, UUID> builderTrainings = dao.queryBuilder();
        QueryBuilder<TreinamentoCodigo, Long> builderTrainingCode = daoTrainingCode.queryBuilder();
        builderTrainings.join(builderTrainingCode);

        // With the flag set, only trainings whose code is exactly 9999 are kept; without it,
        // trainings with any other code or with no code are kept.
        if(hasTrainingCodeEnabled){
            builderTrainingCode.where().eq("codigo", 9999);
        }else{
            builderTrainingCode.where().ne("codigo", 9999).or().isNull("codigo");
        }

        // A name search filters workers by name and keeps any undeleted training. A description
        // search filters trainings by description and groups the rows by training, so each
        // training appears once.
        if (isSearchByWorkerName) {
            builderWorker.where().like("nome", FuncoesString.argContains(argument));
            builderTrainings
                    .where().isNull("excluidoEm");
        } else {
            builderTrainings.where()
                    .isNull("excluidoEm").and()
                    .like("descricao", FuncoesString.argContains(argument));
            builderSelectAllTreinamentoRealizadoTrabalhador.groupBy("idTreinamentoRealizado");
        }
        builderTrainings.orderBy("dataInicio", false);
        // Joining through `Trabalhador` to `Obra` restricts rows to the selected project, and the
        // training join applies the code and text filters. Results are ordered by training start
        // date, newest first, before `offset` and `limit` are applied.
        builderSelectAllTreinamentoRealizadoTrabalhador.join(builderWorker.join(builderProjeto)).join(builderTrainings);

        return builderSelectAllTreinamentoRealizadoTrabalhador
                .offset(offset)
                .limit(limit)
                .query();
    }

    /**
     * Returns the training's undeleted dates in ascending `dataHora` order. Any error is logged
     * and yields an empty list, so callers cannot tell an error from a training with no dates.
     */
    public List<TreinamentoRealizadoData> listarDatasTreinamento(UUID treinamentoId) {
        try {
            QueryBuilder<TreinamentoRealizadoData, UUID> builder = daoTrData.queryBuilder();
            builder.where().eq("idTreinamentoRealizado", treinamentoId)
                    .and().isNull("excluidoEm");
            builder.orderBy("dataHora", true);
            return builder.query();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            return new ArrayList<>();
        }
    }

    /**
     * Selects every training still marked not exported, including soft-deleted ones, so that their
     * deletion can be exported too.
     */
    public List<TreinamentoRealizado> listarParaExportacao() throws SQLException {
        QueryBuilder<TreinamentoRealizado, UUID> builder = dao.queryBuilder();
        builder.where().eq("exportado", false);
        return builder.query();
    }

    /**
     * Uses its own DAO, so it also works on an instance built with an `ApiInterface`.
     */
    public TreinamentoRealizado localizar(UUID id) throws SQLException {
        Dao<TreinamentoRealizado, UUID> daoTr = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizado.class);
        return daoTr.queryForId(id);
    }

    /**
     * Saving an attendance row always records the worker as present, and it marks the parent
     * training as changed and not exported. Both rows are written with create-or-update.
     */
    public void salvarTreinamentoRealizadoTrabalhadorData(TreinamentoRealizadoTrabalhadorData trabalhadorData) throws SQLException {
        trabalhadorData.setVersao(System.currentTimeMillis());
        trabalhadorData.setFalta(false);
        trabalhadorData.getTreinamentoRealizadoTrabalhador().getTreinamentoRealizado().setExportado(false);
        trabalhadorData.getTreinamentoRealizadoTrabalhador().getTreinamentoRealizado().setVersao(System.currentTimeMillis());
        daoTrtData.createOrUpdate(trabalhadorData);
        dao.createOrUpdate(trabalhadorData.getTreinamentoRealizadoTrabalhador().getTreinamentoRealizado());
    }

    @Override
    public void onChanged(List<WorkInfo> workInfos) {

        // An instance without an `ApiInterface` has nowhere to report, so updates are ignored.
        if (this.apiInterface == null) return;

        WorkInfo wk = Funcoes.getWorkInfoAtual(workInfos);

        // The first delivery may still be the previous run's finished work, so only this call's
        // own work ends the observation.
        if (wk.getState().isFinished() && liveDataExportacao != null && idsExportacao.contains(wk.getId())) {
            liveDataExportacao.removeObserver(this);
            liveDataExportacao = null;
        }

        // Only RUNNING and the finished states are handled; ENQUEUED and BLOCKED updates change
        // nothing.
        switch (wk.getState()) {
            case RUNNING:
                String mensagem = "Aguarde enquanto processamos seus treinamentos";
                // A worker can publish progress text under the key "msg"; otherwise a default
                // waiting message is shown. The notification is not dismissible while running.
                if (wk.getProgress().hasKeyWithValueOfType("msg", String.class))
                    mensagem = wk.getProgress().getString("msg");
                Funcoes.mostrarNotificacaoExportacao(this.apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Controle de Treinamento"
                        , mensagem,
                        false, tipoNotificacao);
                break;

            case SUCCEEDED:
                // On success the progress notification is removed before the caller is told the
                // export ended.
                Funcoes.cancelarNotificacao(this.apiInterface.getActivity(), tipoNotificacao);
                this.apiInterface.onResult("");
                break;

            // If the worker left a "msg" output, it is shown both as a dismissible notification
            // and as a message. A "nodata" output is shown as a message only and the notification
            // is cancelled; with neither key the notification is simply cancelled.
            case FAILED:
            case CANCELLED:
                if (wk.getOutputData().hasKeyWithValueOfType("msg", String.class)) {
                    Funcoes.mostrarNotificacaoExportacao(this.apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Controle de Treinamento", wk.getOutputData().getString("msg"),
                            true, tipoNotificacao);
                    Funcoes.mostrarMensagem(this.apiInterface.getActivity(), wk.getOutputData().getString("msg"));
                } else if (wk.getOutputData().hasKeyWithValueOfType("nodata", String.class)) {
                    Funcoes.mostrarMensagem(this.apiInterface.getActivity(), wk.getOutputData().getString("nodata"));
                    Funcoes.cancelarNotificacao(this.apiInterface.getActivity(), tipoNotificacao);
                } else {
                    Funcoes.cancelarNotificacao(this.apiInterface.getActivity(), tipoNotificacao);
                }
                // `onResult` is called with an empty string on failure as well as on success, so
                // callers cannot tell the outcome from this call.
                this.apiInterface.onResult("");
                break;
        }

    }
}
