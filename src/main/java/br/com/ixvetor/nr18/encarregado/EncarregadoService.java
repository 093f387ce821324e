/*
 * Manages Encarregado data for the selected project. It runs local queries and deletions through
 * ORMLite DAOs, a synchronous export driven by an ExportacaoActivity, and background import and
 * export through WorkManager under one unique work name. atualizar and exportar store the caller's
 * ApiInterface and a notification type, enqueue the matching worker, and register this object as a
 * forever observer of the unique work. onChanged turns RUNNING, FAILED, CANCELLED and SUCCEEDED
 * states into notifications and a callback, then unregisters once the tracked work finishes.
 * Import and export share the name with KEEP, so only one of them runs at a time.
 */
package br.com.ixvetor.nr18.encarregado;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Encarregado;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class EncarregadoService implements Observer<List<WorkInfo>>{
    /**
     * Created in both constructors; a SQLException there is only logged and leaves the field null.
     */
    Dao<Encarregado, UUID> dao;
    /**
     * Created only by the no-argument constructor, which listar and excluirDeProjeto depend on.
     */
    Dao<Obra, UUID> daoProjeto;

    /**
     * Needed by exportar, observarTrabalho and onChanged; set by the second constructor or by
     * atualizar.
     */
    private ApiInterface apiInterface = null;
    /**
     * Shared by import and export work, so with KEEP a new request of either kind is dropped while
     * any work under this name is still pending or running.
     */
    private static final String WORK_NAME = "importacao-encarregado";

    /**
     * Set per request so onChanged can tell export from import, since both workers report under
     * the same key.
     */
    private int tipoNotificacao;

    private LiveData<List<WorkInfo>> workInfosLiveData;

    /**
     * Id of the last request enqueued; onChanged unregisters only when this id finishes.
     */
    private UUID idTrabalho;

    public EncarregadoService() {
        try {
            this.dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Encarregado.class);
            this.daoProjeto = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    public EncarregadoService(ApiInterface apiInterface) {
        this.apiInterface = apiInterface;
        try {
            this.dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Encarregado.class);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Runs a non-forced import, so the download starts from the stored version.
     */
    public void atualizar(ApiInterface apiInterface) {
        atualizar(apiInterface, false);
    }

    /**
     * Finds the Encarregados joined to the given Obra and deletes them with one statement each.
     * The first exception is logged and ends the loop, leaving the remaining rows in place.
     */
    public void excluirDeProjeto(UUID idProjeto) {
        try {
            QueryBuilder<Encarregado, UUID> qbe = dao.queryBuilder();
            QueryBuilder<Obra, UUID> qbp = daoProjeto.queryBuilder();
            qbp.where().idEq(idProjeto);

            List<Encarregado> itens = qbe.join(qbp).query();
            for (Encarregado item : itens) {
                DeleteBuilder<Encarregado, UUID> deleteBuilder = dao.deleteBuilder();
                deleteBuilder.where().idEq(item.getId());
                deleteBuilder.delete();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void exportacaoSincrona(ITransferencia iTransferencia) {
        // Only an ExportacaoActivity can show the per-record status; any other caller gets an
        // error message and nothing is sent.
        if(!(iTransferencia instanceof ExportacaoActivity)){
            Funcoes.mostrarMensagem(iTransferencia.getActivity(), "Erro ao exportar ações");
            return;
        }

        List<Encarregado> encarregados = new ArrayList<>();
        ExportacaoActivity exportacaoActivity = ((ExportacaoActivity)iTransferencia);
        try{
            encarregados = listarParaExportacao();
            if(encarregados.isEmpty()){
                exportacaoActivity.escreverStatus(TipoOperacao.EXPORTAR, StatusOperacao.EXECUTANDO, "Nenhum encarregado para exportar");
                return;
            }
        }catch (SQLException e){
            exportacaoActivity.escreverStatus(TipoOperacao.EXPORTAR, StatusOperacao.FALHA, e.getMessage());
            Crashlytics.logException(e);
        }

        try{
            Dao<Encarregado, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Encarregado.class);
            for(int i = 0; i < encarregados.size(); i++){
                try {
                    Encarregado encarregado = encarregados.get(i);
                    exportacaoActivity.escreverStatus(TipoOperacao.EXPORTAR, StatusOperacao.EXECUTANDO, String.format("Aguarde. Enviando %s de %s encarregados", i + 1, encarregados.size()));
                    Response<Void> response = BaseAPI.getClient().create(EncarregadoAPI.class)
                            .salvar(encarregado.getId(), encarregado)
                            .execute();
                    if (!response.isSuccessful()) {
                        // BaseAPI.getMensagemErro turns the failed response into the text shown on
                        // the status line.
                        throw new Exception(BaseAPI.getMensagemErro(response));
                    }

                    // Same bookkeeping as EncarregadoExportacaoWorker: only a successful PUT marks
                    // the record exported with a fresh versao.
                    encarregado.setExportado(true);
                    encarregado.setVersao(System.currentTimeMillis());
                    dao.update(encarregado);
                }catch (Exception e2){
                    Crashlytics.logException(e2);
                    // Each failed record writes its own FALHA line, and the loop goes on with the
                    // next record.
                    exportacaoActivity.escreverStatus(TipoOperacao.EXPORTAR, StatusOperacao.FALHA, e2.getMessage());
                }
            }
        }catch (SQLException e){
            Crashlytics.logException(e);
        }
    }

    /**
     * Requires an ApiInterface from the second constructor or from an earlier atualizar; otherwise
     * it throws before enqueuing.
     */
    public void exportar() {
        if(apiInterface == null) throw new RuntimeException("Interface nula. Não é possível executar");

        // Set before enqueuing so that the first onChanged call already picks the export texts.
        this.tipoNotificacao = TipoNotificacao.EXPORTACAO_ENCARREGADO;
        try{
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(EncarregadoExportacaoWorker.class)
                    .build();

            WorkManager.getInstance(apiInterface.getActivity()).beginUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, workRequest).enqueue();
            observarTrabalho(workRequest.getId());
        }catch (Exception e){
            Crashlytics.logException(e);
            Funcoes.mostrarNotificacaoExportacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Exportando Encarregado", "Falha ao localizar os registros para exportação", true, tipoNotificacao);
        }
    }


    public List<Encarregado> listar() throws SQLException {
        List<Encarregado> encarregados = new ArrayList<>();

        // Without a selected project an empty list is returned and no query runs.
        if(Moblean.getProjetoSelecionado().getId() == null){
            return encarregados;
        }

        QueryBuilder<Encarregado, UUID> qbe = dao.queryBuilder();
        qbe.where().isNull("excluidoEm");

        QueryBuilder<Obra, UUID> qbp = daoProjeto.queryBuilder();
        qbp.where().idEq(Moblean.getProjetoSelecionado().getId());

        // The join keeps only Encarregados linked to the selected Obra, and excluidoEm null leaves
        // out rows marked as excluded.
        qbe.join(qbp);
        encarregados = qbe.query();

        return encarregados;
    }

    /**
     * Selects rows of the selected project with exportado false. There is no excluidoEm filter
     * here, so records marked as excluded are sent too.
     */
    public List<Encarregado> listarParaExportacao() throws SQLException {
        QueryBuilder<Encarregado, UUID> queryBuilder = dao.queryBuilder();
        queryBuilder.where()
                .eq("exportado", false).and()
                .eq("idProjeto", Moblean.getIdProjetoSelecionado());

        return queryBuilder.query();
    }

    /**
     * Returns null for a null id, an unknown id or a database error; the error is only logged.
     */
    public Encarregado localizar(UUID id){
        if(id == null) return null;

        try {
            return dao.queryForId(id);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    public void atualizar(ApiInterface apiInterface, boolean forcar){
        // Throws before any state changes when no interface is given.
        if(apiInterface == null) throw new RuntimeException("Interface nula. Não é possível executar");

        this.tipoNotificacao = TipoNotificacao.ATUALIZACAO_ENCARREGADO;
        this.apiInterface = apiInterface;
        try{
            // The force flag travels as input data, which the worker reads in its constructor.
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(EncarregadoImportacaoWorker.class)
                    .setInputData(new Data.Builder()
                            .putBoolean(EncarregadoImportacaoWorker.DATA_FORCE, forcar)
                            .build())
                    .build();

            // Progress 0 is reported to the caller before enqueuing, whether or not KEEP later
            // drops the request.
            apiInterface.onProgress(0, "Estamos carregando registros de Encarregado da base. Isso pode demorar alguns segundos");

            WorkManager.getInstance(apiInterface.getActivity()).beginUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, workRequest).enqueue();
            observarTrabalho(workRequest.getId());
        }catch (Exception e){
            Crashlytics.logException(e);
            Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Encarregado", "Falha ao localizar os registros para exportação", true, tipoNotificacao);
        }
    }


    private void observarTrabalho(UUID idTrabalho) {
        this.idTrabalho = idTrabalho;
        // Detaching from the earlier LiveData first keeps this object registered only once.
        // observeForever has no lifecycle, so the removal at the end of onChanged is what stops
        // it.
        if(workInfosLiveData != null) workInfosLiveData.removeObserver(this);
        workInfosLiveData = WorkManager.getInstance(apiInterface.getActivity()).getWorkInfosForUniqueWorkLiveData(WORK_NAME);
        workInfosLiveData.observeForever(this);
    }

    @Override
    public void onChanged(List<WorkInfo> workInfos) {
        // Ignores updates when no interface has been set.
        if(apiInterface == null) return;

        WorkInfo workInfo = Funcoes.getWorkInfoAtual(workInfos);
        switch ((workInfo.getState())){
            case RUNNING:
                String msg = "Aguarde enquanto atualizamos os encarregados";
                // Both workers use the key "msg", so the export check here matches either worker's
                // progress, and the import check is reached only when that key is absent.
                if(workInfo.getProgress().hasKeyWithValueOfType(EncarregadoExportacaoWorker.DATA_MSG, String.class)){
                    msg = workInfo.getProgress().getString(EncarregadoExportacaoWorker.DATA_MSG);
                }else if(workInfo.getProgress().hasKeyWithValueOfType(EncarregadoImportacaoWorker.DATA_MSG, String.class)){
                    msg = workInfo.getProgress().getString(EncarregadoImportacaoWorker.DATA_MSG);
                }
                Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Encarregado", msg, false, tipoNotificacao);
                break;
            case FAILED:
            case CANCELLED:
                // For the same reason, the export branch is chosen by tipoNotificacao. A
                // failure with only DATA_NO_DATA falls through to cancelling the notification.
                if(tipoNotificacao == TipoNotificacao.EXPORTACAO_ENCARREGADO && workInfo.getOutputData().hasKeyWithValueOfType(EncarregadoExportacaoWorker.DATA_MSG, String.class)){
                    Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Exportando Encarregado", workInfo.getOutputData().getString(EncarregadoExportacaoWorker.DATA_MSG), true, tipoNotificacao);
                }else if(workInfo.getOutputData().hasKeyWithValueOfType(EncarregadoImportacaoWorker.DATA_MSG, String.class)){
                    Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Encarregado", workInfo.getOutputData().getString(EncarregadoImportacaoWorker.DATA_MSG), true, tipoNotificacao);
                }else{
                    Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                }
                break;
            // Success cancels the notification and calls onResult with an empty string, for both
            // import and export.
            case SUCCEEDED:
                Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                apiInterface.onResult("");
                break;
            default:
        }
        // Unregisters only when the finished work is the one this service enqueued last; finished
        // states of other work under the name leave it observing.
        if(workInfo.getState().isFinished() && workInfo.getId().equals(idTrabalho) && workInfosLiveData != null){
            workInfosLiveData.removeObserver(this);
        }
    }
}
