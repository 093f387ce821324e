/*
 * Stores actions and their photos in the local ORMLite database, lists them, and exports them to
 * the server. Export runs in one of two ways. Inline, exportacaoSincrona sends each pending
 * action's photos through enviarFoto and then the action itself. In the background, exportar
 * enqueues AcaoExportacaoWorker as unique work, and onChanged turns its WorkInfo updates into
 * notifications and status calls on the ApiInterface that exportar saved. A photo whose path
 * starts with http counts as already on the server: enviarFoto skips it and excluirFoto only marks
 * it deleted.
 */
package br.com.ixvetor.nr18.acao;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.arquivo.ArquivoDTO;
import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.checklist.ChecklistDao;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.UsuarioProjetoDao;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;
import br.com.ixvetor.utils.FuncoesString;
import br.com.ixvetor.utils.TipoNotificacao;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements Observer so the instance that calls exportar also receives the work updates.
 * idExportacao, apiInterface and liveDataExportacao live in this object, so observation only works
 * on that same instance.
 */
public class AcaoService implements Observer<List<WorkInfo>> {

    /**
     * Unique-work name used both to enqueue and to observe, so observation covers every run under
     * this name, not only the latest request.
     */
    private static final String WORK_NAME = "exportacao_acao";
    /**
     * Set by exportar; until then onChanged ignores every update.
     */
    private ApiInterface apiInterface;
    private LiveData<List<WorkInfo>> liveDataExportacao;
    /**
     * Id of the request built by the latest exportar call; only this run reaching a finished state
     * ends the observation.
     */
    private UUID idExportacao;
    private int tipoNotificacao = TipoNotificacao.EXPORTACAO_ACAO;
    /**
     * DAOs created lazily by listarPorReferencia and reused on later calls; the other methods
     * create their DAOs on each call.
     */
    private Dao<AcaoReferencia, UUID> daoAcaoReferencia;
    private ChecklistDao daoChecklist;
    private Dao<Obra, UUID> daoProjeto;
    private Dao<Setor, UUID> daoSetor;

    /**
     * Método parta exportar as fotos e registros
     *
     * @param acao
     * @return caso não ocorrer nenhum erro a string estara vazia, ou retorna o erro
     */
    private String enviarFoto(final Acao acao) {

        final StringBuilder sbErros = new StringBuilder();

        // um erro de banco ou de rede interrompe o envio das demais fotos
        try {

            if (acao.getFotos() == null || acao.getFotos().isEmpty()) {
                return sbErros.toString();
            }

            //Enviando as fotos para o servidor
            for (final AcaoFoto fotoAcao : acao.getFotos()) {

                // caso o caminho já for url não precisa enviar para o servidor, pois ja foi
                if (Strings.nullToEmpty(fotoAcao.getCaminhoFoto()).startsWith("http")) {
                    continue;
                }

                // A file that can't be loaded is skipped without recording an error, so it does
                // not stop the action from being sent.
                final byte[] bytes = Funcoes.carregarArquivo(fotoAcao.getCaminhoFoto());
                if (bytes == null) {
                    continue;
                }

                final AcaoAPI apiServer = BaseAPI.getClient().create(AcaoAPI.class);
                final Dao daoFotoAcaoLocal = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcaoFoto.class);

                // create a file to represent the image
                final MultipartBody.Part bodyFoto = MultipartBody.Part.createFormData(
                        "arquivo",
                        FuncoesImagem.tratarCaminho(fotoAcao.getCaminhoFoto()),
                        RequestBody.create(MediaType.parse("image/*"), bytes));

                // The upload is keyed by the owning action's id, so the action must already have
                // its id when its photos are sent.
                final Call<ArquivoDTO> upload = apiServer.uploadFotoAcao(fotoAcao.getAcao().getId(),
                        bodyFoto);
                final retrofit2.Response<ArquivoDTO> responseFoto = upload.execute();

                // A failed or empty response records the server message and moves on to the next
                // photo. The returned text is then non-empty, so exportacaoSincrona won't post the
                // action.
                if (!responseFoto.isSuccessful() || responseFoto.body() == null) {
                    sbErros.append(BaseAPI.getMensagemErro(responseFoto)).append("\n");
                    continue;
                }

                // Saving the returned server path in the row and in the object makes later exports
                // skip this photo and makes excluirFoto mark it deleted instead of removing it. If
                // the row update fails it is only logged: the database keeps the local path and
                // the photo is uploaded again on the next export.
                try {
                    //Atualizar para a url no qual a imagem esta localizada
                    final UpdateBuilder updateBuilder = daoFotoAcaoLocal.updateBuilder()
                            .updateColumnValue("caminhoFoto", responseFoto.body().getCaminho());
                    updateBuilder.where().eq("id", fotoAcao.getId());
                    updateBuilder.update();
                    fotoAcao.setCaminhoFoto(responseFoto.body().getCaminho());
                } catch (Exception exUpdate) {
                    Crashlytics.logException(exUpdate);
                }
            }

        } catch (SQLException | IOException e) {
            Crashlytics.logException(e);
            // The message is returned so the caller treats the action as failed and does not post
            // it.
            sbErros.append(e.getMessage()).append("\n");
        }

        return sbErros.toString();
    }


    //da um insert ou atualiza a foto da ação
    public void alterarFoto(AcaoFoto fotoAcao) throws SQLException {

        // Unlike inserirFoto, no id is assigned here, so the photo should already carry one.
        final Dao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcaoFoto.class);
        dao.createOrUpdate(fotoAcao);
    }

    /**
     * Método para excluir realmente o registro do banco, ou marcar a exclusão
     *
     * @param fotoAcao FotoAcao
     * @throws SQLException
     */
    public void excluirFoto(AcaoFoto fotoAcao) throws SQLException {

        final Dao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcaoFoto.class);

        // Expects a non-null path. For a photo already on the server, the row is kept with a newer
        // version and a deletion date. A local-only photo's row is deleted outright, since nothing
        // of it exists on the server.
        if (fotoAcao.getCaminhoFoto().startsWith("http")) {
            //marca como excluida
            fotoAcao.setVersao(System.currentTimeMillis());
            fotoAcao.setExcluidoEm(new Date());
            alterarFoto(fotoAcao);

        } else {
            //deleta para sempre do aplicativo
            dao.deleteById(fotoAcao.getId());
        }
    }

    /**
     * @param activity tranferencia
     */
    public void exportacaoSincrona(ITransferencia activity) {

        // Only ExportacaoActivity offers escreverStatus here; any other ITransferencia just gets
        // an error message.
        if (!(activity instanceof ExportacaoActivity)) {
            Funcoes.mostrarMensagem(activity.getActivity(), "Erro ao exportar ações");
            return;
        }

        List<Acao> acoes = new ArrayList<>();
        final ExportacaoActivity exportacaoActivity = (ExportacaoActivity) activity;

        // If listing throws, the failure is reported and acoes stays empty, so the loop below
        // sends nothing.
        try {
            acoes = listarParaExportacao();

            if (acoes.isEmpty()) {
                exportacaoActivity.escreverStatus(TipoOperacao.EXPORTAR, StatusOperacao.EXECUTANDO, "Nenhuma ação para exportar");
                return;
            }
        } catch (Exception e) {
            exportacaoActivity.escreverStatus(TipoOperacao.EXPORTAR, StatusOperacao.FALHA, e.getMessage());
            Crashlytics.logException(e);
        }


        for (int i = 0; i < acoes.size(); i++) {
            Acao acao = acoes.get(i);
            // The counter starts at 1; for example, the third of five actions shows 3 of 5.
            exportacaoActivity.escreverStatus(TipoOperacao.EXPORTAR, StatusOperacao.EXECUTANDO, String.format("Aguarde. Enviando %s de %s ações", i + 1, acoes.size()));
            // Photos go first, so the action is posted only after each local photo has been
            // replaced by its server path.
            String erros = enviarFoto(acao);

            if (Strings.isNullOrEmpty(erros)) {
                try {
                    final Dao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Acao.class);
                    Call<Void> call = BaseAPI.getClient().create(AcaoAPI.class).set(acao, "id");

                    Response<Void> response = call.execute();

                    // On success the row is marked exported with a fresh version, which keeps
                    // listarParaExportacao from returning it again. A failure for one action is
                    // reported and the loop goes on with the next.
                    if (response.isSuccessful()) {
                        acao.setExportado(true);
                        acao.setVersao(System.currentTimeMillis());
                        dao.update(acao);
                    } else {
                        throw new Exception(BaseAPI.getMensagemErro(response));
                    }

                } catch (Exception e) {
                    exportacaoActivity.escreverStatus(TipoOperacao.EXPORTAR, StatusOperacao.FALHA, e.getMessage());
                    Crashlytics.logException(e);
                }

            } else {
                exportacaoActivity.escreverStatus(TipoOperacao.EXPORTAR, StatusOperacao.FALHA, erros);
            }
        }
    }

    public void exportar(ApiInterface apiInterface) {

        // A null interface is rejected up front because onChanged needs it for notifications and
        // status calls.
        if (apiInterface == null) {
            throw new RuntimeException("Interface nula. Não é possível executar");
        }

        this.apiInterface = apiInterface;

        try {
            OneTimeWorkRequest workerRequest =
                    new OneTimeWorkRequest.Builder(AcaoExportacaoWorker.class)
                            .build();
            // Saved so onChanged can tell this run's finish apart from updates of an older run
            // under the same name.
            idExportacao = workerRequest.getId();

            // Progress is reset to 0 before enqueueing. With ExistingWorkPolicy.KEEP, a still
            // unfinished run under WORK_NAME is kept and this new request is dropped.
            apiInterface.onProgress(0, "Enviando as imagens e acoes");

            // Enfilera o trablho para ser executado conforme as condicoes
            WorkManager.getInstance(apiInterface.getActivity())
                    .beginUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, workerRequest)
                    .enqueue();


            // passagem de mensagem e atualização dos dados va atualização da progress bar
            if (liveDataExportacao != null) {
                // Detaching first keeps this instance from being registered twice when exportar is
                // called again before the earlier run finishes.
                liveDataExportacao.removeObserver(this);
            }
            liveDataExportacao = WorkManager.getInstance(apiInterface.getActivity())
                    .getWorkInfosForUniqueWorkLiveData(WORK_NAME);
            // observeForever is not tied to a lifecycle, so the observer stays active until
            // onChanged removes it when this run finishes.
            liveDataExportacao.observeForever(this);

        } catch (Exception e) {
            // Any failure while enqueueing or observing is only logged, and the caller receives no
            // status call.
            Crashlytics.logException(e);
        }
    }

    /**
     * Método que insere uma imagem
     *
     * @param fotoAcao FotoAcao
     * @return UUID
     * @throws SQLException Excecao
     */
    public UUID inserirFoto(AcaoFoto fotoAcao) throws SQLException {

        final Dao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcaoFoto.class);

        // A missing id is generated here, and the id actually used is returned so the caller can
        // keep it for later updates.
        if (fotoAcao.getId() == null) {
            fotoAcao.setId(UuidGenerator.getInstance().generate());
        }

        dao.createOrUpdate(fotoAcao);
        return fotoAcao.getId();
    }

    public List<Acao> listarAtivos(String consulta) throws SQLException {
        final Dao daoAcao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Acao.class);
        final Dao daoObra = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class);
        final UsuarioProjetoDao daoUP = new UsuarioProjetoDao();


        // Ids of the projects linked to the logged-in user; the join below keeps only actions
        // belonging to these projects.
        final List<UUID> idObrasUsuario = daoUP.listarIdsPorIdUsuario(Moblean.getUsuarioLogado().getId());


        QueryBuilder<Acao, UUID> builder = daoAcao.queryBuilder();

        // Builds excluidoEm IS NULL AND (oque LIKE x OR onde LIKE x). The or() merges the two
        // likes into one clause, and and(2) joins that clause with the null check.
        Where where = builder.where();
        where.isNull("excluidoEm");
        where.like("oque", FuncoesString.argContains(consulta)).or().like("onde", FuncoesString.argContains(consulta));
        where.and(2);
        //join para pegar o nome da obra
        final QueryBuilder<Obra, UUID> builderProjeto = daoObra.queryBuilder();
        builderProjeto.where().in("id", idObrasUsuario);
        builder.join(builderProjeto);

        // Sorted by exportado, then by oque, both ascending.
        builder.orderBy("exportado", true);

        builder.orderBy("oque", true);

        return builder.query();
    }

    public List<Acao> listarAtivosDoProjeto(String consulta) throws SQLException {

        // With no selected project there is nothing to filter by, so an empty list is returned
        // without querying.
        if (Moblean.getIdProjetoSelecionado() == null) {
            return new ArrayList<>();
        }

        final Dao daoAcao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Acao.class);
        final Dao daoObra = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class);
        QueryBuilder<Acao, UUID> builder = daoAcao.queryBuilder();


        Where where = builder.where();
        where.isNull("excluidoEm");
        where.like("oque", FuncoesString.argContains(consulta)).or().like("onde", FuncoesString.argContains(consulta));
        where.and(2);

        //join para pegar o nome da obra
        final QueryBuilder<Obra, UUID> builderProjeto = daoObra.queryBuilder();
        // Same text filter as listarAtivos, but the join keeps only the selected project.
        builderProjeto.where().idEq(Moblean.getIdProjetoSelecionado());
        builder.orderBy("exportado", true);
        builder.orderBy("oque", true);
        builder.join(builderProjeto);

        return builder.query();

    }

    public List<Acao> listarParaExportacao() throws SQLException {
        final Dao daoAcao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Acao.class);
        final Dao daoObra = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class);

        QueryBuilder<Acao, UUID> builder = daoAcao.queryBuilder();
        // There is no excluidoEm filter here, so actions marked deleted are returned too while
        // they are not yet exported.
        builder.where().eq("exportado", false);

        //join para pegar o nome da obra
        final QueryBuilder<Obra, UUID> builderProjeto = daoObra.queryBuilder();
        builderProjeto.where().idEq(Moblean.getIdProjetoSelecionado());
        builder.join(builderProjeto);

        return builder.query();
    }

    /**
     * Returns an empty list when the query fails; the error is only logged.
     */
    public List<Acao> listarPorOrigem(UUID idOrigem) {
        List<Acao> acoes = new ArrayList<>();

        try {

            final Dao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Acao.class);
            final QueryBuilder builder = dao.queryBuilder();
            final Where where = builder.where();
            where.isNull("excluidoEm").and().eq("idOrigem", idOrigem);
            acoes = builder.query();

        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        return acoes;
    }

    public List<Acao> listarPorReferencia(UUID idSetor, UUID idChecklist) {
        List<Acao> acoes = new ArrayList<>();
        try {
            final Dao daoAcao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Acao.class);

            // Each DAO is created on first use and then reused through its field.
            if (daoAcaoReferencia == null) {
                daoAcaoReferencia = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcaoReferencia.class);
            }
            if (daoChecklist == null) {
                daoChecklist = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Checklist.class);
            }
            if (daoSetor == null) {
                daoSetor = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Setor.class);
            }
            if (daoProjeto == null) {
                daoProjeto = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class);
            }

            final QueryBuilder builder = daoAcao.queryBuilder();
            final QueryBuilder<AcaoReferencia, UUID> builderReferencia = daoAcaoReferencia.queryBuilder();
            final QueryBuilder<Checklist, UUID> builderChecklist = daoChecklist.queryBuilder();
            final QueryBuilder<Setor, UUID> builderSetor = daoSetor.queryBuilder();

            // The joins keep actions of sector idSetor that have a reference whose checklist is
            // idChecklist. ORMLite joins on the foreign fields linking each pair of tables and
            // combines the joined conditions with the main where.
            builderSetor.where().idEq(idSetor);
            builder.join(builderSetor);

            builderChecklist.where().idEq(idChecklist);
            builderReferencia.join(builderChecklist);

            builder.join(builderReferencia);

            builder.where().isNull("excluidoEm");
            acoes = builder.query();

        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        return acoes;
    }

    public List<Acao> listarPorReferenciaEOrigem(UUID idSetor, UUID idChecklist, UUID idOrigem) {

        // A set merges both sources, so an action found by reference and by origin appears once,
        // as far as Acao's equals and hashCode match them. The result order is not kept.
        final Set<Acao> setAcoes = new HashSet<>();
        // The reference query runs only when both ids are given; the origin query always runs,
        // even for a null idOrigem.
        if (idSetor != null && idChecklist != null) {
            setAcoes.addAll(listarPorReferencia(idSetor, idChecklist));
        }

        setAcoes.addAll(listarPorOrigem(idOrigem));

        return new ArrayList<>(setAcoes);
    }

    public List<Acao> listarPorReferenciasEOrigem(UUID idSetor, List<UUID> idsChecklist, UUID idOrigem) {

        final Set<Acao> setAcoes = new HashSet<>();
        if (idSetor != null && idsChecklist != null) {
            // Each non-null checklist id runs its own reference query; null entries are skipped.
            for (UUID idChecklist : idsChecklist) {
                if (idChecklist != null) {
                    setAcoes.addAll(listarPorReferencia(idSetor, idChecklist));
                }
            }

        }

        setAcoes.addAll(listarPorOrigem(idOrigem));

        return new ArrayList<>(setAcoes);
    }

    public Acao localizar(UUID id) throws SQLException {
        final Dao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Acao.class);
        return (Acao) dao.queryForId(id);
    }


    @Override
    public void onChanged(List<WorkInfo> workInfos) {
        // Updates arriving before exportar has set the interface are ignored.
        if (this.apiInterface == null) {
            return;
        }

        // captura os dados enviados pela mentodo doWork() do worker
        // doWork() cria uma mensagem do tipo Data
        // The first update may still be the previous run's; only this call's run ends the watch.
        boolean finalizado = false;
        for (WorkInfo workInfo : workInfos) {
            finalizado |= workInfo.getId().equals(idExportacao) && workInfo.getState().isFinished();

            // Tratar o progresso das tarefas enviando para a notificacao
            switch (workInfo.getState()) {
                case ENQUEUED:
                    break;
                // The worker's progress text under msg replaces the default message in the export
                // notification.
                case RUNNING:

                    String status = "Aguarde enquanto exportamos as ações";
                    if (workInfo.getProgress().hasKeyWithValueOfType("msg", String.class)) {
                        status = workInfo.getProgress().getString("msg");
                    }

                    Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id,
                            "Exportando Imagens e Ações", status, false, tipoNotificacao);
                    break;
                case SUCCEEDED:

                    // Success clears the notification and reports success with an empty message.
                    Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                    apiInterface.escreverStatus(TipoOperacao.EXPORTAR, StatusOperacao.SUCESSO, "");
                    break;
                case BLOCKED:
                    break;
                case CANCELLED:
                case FAILED: {
                    // A failure message under msg stays visible in a notification; without one the
                    // notification is cleared. The status text falls back to the DATA_NO_DATA
                    // entry and is empty if neither key is present.
                    if (workInfo.getOutputData().hasKeyWithValueOfType("msg", String.class)) {
                        Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id,
                                "Exportando Imagens e Ações", workInfo.getOutputData().getString("msg"), true, tipoNotificacao);
                    } else {
                        Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                    }
                    apiInterface.escreverStatus(TipoOperacao.EXPORTAR, StatusOperacao.FALHA,
                            Strings.nullToEmpty(workInfo.getOutputData().hasKeyWithValueOfType("msg", String.class)
                                    ? workInfo.getOutputData().getString("msg") : workInfo.getOutputData().getString(AcaoExportacaoWorker.DATA_NO_DATA)));
                    break;
                }
            }

        }

        // Observation ends only once this call's run is finished. Clearing the field means the
        // next exportar has nothing to detach.
        if (finalizado && liveDataExportacao != null) {
            liveDataExportacao.removeObserver(this);
            liveDataExportacao = null;
        }
    }

}
