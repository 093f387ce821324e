/*
 * Keeps the checklist histories of the selected project in the local ORMLite database and uploads
 * their signature images through a Retrofit API. Generating a history creates the history row
 * first, then one value per checklist model of each group, with each value starting at 0 and "NI".
 * Copying a history moves the answers of the newest history onto a newly generated one and deletes
 * the old one. Looking up the newest history also deletes every older history of the project, so a
 * project keeps at most one. Export sends the foreman and executor signatures whose paths are
 * still local, then swaps each path for the server path.
 */
package br.com.ixvetor.nr18.checklist;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.arquivo.ArquivoDTO;
import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.bean.ChecklistHistoricoAssinaturaEncarregado;
import br.com.ixvetor.nr18.bean.ChecklistModelo;
import br.com.ixvetor.nr18.bean.ChecklistValor;
import br.com.ixvetor.nr18.bean.Grupo;
import br.com.ixvetor.nr18.cidade.Endereco;
import br.com.ixvetor.nr18.cidade.EnderecoService;
import br.com.ixvetor.nr18.cliente.ClienteParametro;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.ChecklistHistoricoAssinaturaDao;
import br.com.ixvetor.nr18.dao.ChecklistHistoricoDao;
import br.com.ixvetor.nr18.dao.ChecklistValorDao;
import br.com.ixvetor.nr18.dao.ObraDao;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.interfaces.ITransferencia;
import br.com.ixvetor.nr18.interfaces.ProgressCallback;
import br.com.ixvetor.nr18.log.Localizacao;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.UuidGenerator;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.LazyForeignCollection;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class ChecklistHistoricoService {

    /**
     * Notification id shared by mostrarNotificacao and every cancelarNotificacao call in exportar,
     * so any of those calls closes the same export notification.
     */
    private static final int NOTIFICACAO_EXPORTACAO = 109;

    /**
     * Foreman signature records; exportar lists them per history and saves each one again after a
     * successful upload.
     */
    private ChecklistHistoricoAssinaturaDao dao = new ChecklistHistoricoAssinaturaDao();
    private ChecklistHistoricoDao daoChecklistHistorico = new ChecklistHistoricoDao();
    private boolean novoCopia = false;

    /**
     * Builds one value per model that has a checklist, in group order, and batch-inserts them in
     * one call after the loop. It returns how many models were skipped. Progress is reported once
     * per group: with 4 groups, the third group reports round(3/4*100) = 75. An empty group list
     * never enters the loop, so nothing is divided by zero.
     */
    private int generateChecklistValue(List<Grupo> grupos, ChecklistHistorico checklistHistorico,
                            UUID idChecklistHistorico, ProgressCallback progressCallback) {
        long t = System.currentTimeMillis();
        ChecklistValorDao valorDao = new ChecklistValorDao();
        List<ChecklistValor> newList = new ArrayList<>();
        int ignorados = 0;
        int count = 0;
        for (Grupo grupo : grupos) {
            LazyForeignCollection<ChecklistModelo, UUID> checklistsModelo = grupo.getChecklistsModelo();
            // A group with a null or empty model collection adds no values but still counts toward
            // progress.
            if(checklistsModelo != null && !checklistsModelo.isEmpty()){
                for (ChecklistModelo checklistModelo : checklistsModelo) {
                    // A model without a checklist gets no value; the caller is told how many were
                    // skipped through the returned count.
                    if (checklistModelo.getChecklist() == null) {
                        ignorados++;
                        continue;
                    }
                    ChecklistValor checklistValor = preencheCheckListValor(grupo);
                    checklistValor.setIdSetor(grupo.getSetor().getId());
                    checklistValor.setIdChecklistHistorico(idChecklistHistorico);
                    checklistValor.setDescricao(checklistModelo.getChecklist().getDescricao());
                    checklistValor.setIdChecklist(checklistModelo.getChecklist().getId());
                    checklistValor.setIdNr(checklistModelo.getChecklist().getIdNr());
                    checklistValor.setIdNrOrdem(checklistModelo.getChecklist().getIdNrOrdem());
                    checklistValor.setValor(0);
                    checklistValor.setValorString("NI");
                    newList.add(checklistValor);
                }
            }
            count++;
            if (progressCallback != null) {
                progressCallback.onProgressUpdate(Math.round(((float) count / (float) grupos.size()) * 100));
            }
        }
        // Rows are written only here, so an exception thrown inside the loop leaves no values in
        // the database.
        valorDao.inserirLote(newList);
        // The new values are also added to the in-memory collection, so gerarCopiaChecklist can
        // walk them without querying again.
        checklistHistorico.getChecklistValor().addAll(newList);
        Log.i("ChecklistHistorico", "Tempo de execução: " + (System.currentTimeMillis() - t));
        return ignorados;
    }

    /**
     * Expects the list ordered newest first, as localizarUltimoHistorico gives it: index 0 is kept
     * and every later history is deleted with its values. A list of 0 or 1 entries deletes
     * nothing.
     */
    private void manterApenasUltimoHistoricoDoProjeto(List<ChecklistHistorico> listTemp) {
        if (listTemp.size() > 1) {
            for (int i = 1; i < listTemp.size(); i++) {
                excluirHistorico(listTemp.get(i));
            }
        }
    }

    /**
     * Fills in the fields shared by every value of a group; the group must have a project, or
     * getObra().getId() throws.
     */
    private ChecklistValor preencheCheckListValor(Grupo grupo) {
        ChecklistValor checklistValor = new ChecklistValor();
        checklistValor.setSetorGrupo(grupo);
        checklistValor.setIdSetorGrupo(grupo.getId());
        checklistValor.setIdObra(grupo.getObra().getId());
        checklistValor.setObservacao("");
        return checklistValor;
    }

    /**
     * Starts a new, unexported, unfilled history with a fresh id; it needs a logged-in user and a
     * selected project, and it saves nothing.
     */
    private ChecklistHistorico preencherCheckListHistorico() {
        ChecklistHistorico retorno = new ChecklistHistorico();
        retorno.setId(UuidGenerator.getInstance().generate());
        retorno.setExportado(false);
        retorno.setIdUsuarioCriacao(Moblean.getUsuarioLogado().getId());
        retorno.setIdObra(Moblean.getIdProjetoSelecionado());
        retorno.setIdCliente(Moblean.getProjetoSelecionado().getIdCliente());
        retorno.setIdEncarregado(null);
        retorno.setDataHoraCriacao(new Date());
        retorno.setDataHoraPreenchimento(null);
        retorno.setCaminhoAssinaturaEncarregado("");
        retorno.setCaminhoAssinaturaExecutor("");
        retorno.setObservacao("");

        return retorno;
    }

    /**
     * Returns true only when the project's newest history exists, is unfilled, was created by the
     * current user, and its values match the models of the given groups. The match is a sum of the
     * high 64 bits of the checklist ids on each side, with duplicates counted each time: existing
     * high bits 3, 3 and 4 sum to 10, and the models must also sum to 10. The lookup also deletes
     * older histories.
     */
    private Boolean ultimoChecklistNaoUtilizadoNemAlterado(List<Grupo> lstGrupo) throws SQLException {
        ChecklistHistorico historico = this.localizarUltimoHistorico(Moblean.getIdProjetoSelecionado());
        if (historico == null) {
            return false;
        }

        // Existe checklist e foi preenchido
        if (historico.getDataHoraPreenchimento() != null) {
            return false;
        } else {
            // Foi criado pelo mesmo usuário
            if (historico.getIdUsuarioCriacao() != null) {
                if (Moblean.getUsuarioLogado().getId().equals(historico.getIdUsuarioCriacao())) {
                    List<UUID> idsGrupo = new ArrayList<>();
                    for (Grupo grupo : lstGrupo) {
                        idsGrupo.add(grupo.getId());
                    }

                    // Soma todos os IDs
                    List<UUID> idsExistentes = this.somaChecklistExistente(historico.getId());
                    // BigInteger keeps the sum exact; adding many signed 64-bit values in a long
                    // could overflow.
                    BigInteger intIdsExistentes = BigInteger.ZERO;
                    for (UUID id : idsExistentes) {
                        intIdsExistentes = intIdsExistentes.add(BigInteger.valueOf(id.getMostSignificantBits()));
                    }
                    List<UUID> idsModelos = this.somaChecklistModelo(Moblean.getIdProjetoSelecionado(), idsGrupo);
                    BigInteger intIdsModelos = BigInteger.ZERO;
                    for (UUID id : idsModelos) {
                        intIdsModelos = intIdsModelos.add(BigInteger.valueOf(id.getMostSignificantBits()));
                    }
                    // Se as duas somas forem iguais o último checklist não foi alterado
                    if(intIdsExistentes.equals(intIdsModelos)){
                        return true;
                    }else{
                        return false;
                    }
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }
    }

    /**
     * Counts with a raw count(id) query; it returns 0 when there is no result row or when the
     * query fails, and failures are passed to BaseAPI with no activity.
     */
    public int contar(UUID idProjeto) {
        try {

            QueryBuilder<ChecklistHistorico, ?> qb = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ChecklistHistorico.class).queryBuilder();
            Where<ChecklistHistorico, ?> where = qb.where();
            where.eq("idObra", idProjeto);
            String[] result = qb.selectRaw("count(id)").queryRawFirst();
            if (result != null && result[0] != null) {
                return Integer.parseInt(result[0]);
            }

        } catch (SQLException e) {
            BaseAPI.handleOnFailure(null, e);
        }
        return 0;
    }

    /**
     * Values are deleted before the history row that they point to.
     */
    public void excluirHistorico(ChecklistHistorico checklistHistorico) {
        // Deleta os checklists valor
        ChecklistValorDao valorDao = new ChecklistValorDao();
        valorDao.excluirPorIdChecklistHistorico(checklistHistorico.getId());

        // Deleta o checklist historico
        this.excluirPorId(checklistHistorico.getId());
    }

    /**
     * Deletes by primary key; an unknown id deletes nothing, and an SQL failure is only logged.
     */
    public void excluirPorId(UUID id) {
        try {
            DeleteBuilder<ChecklistHistorico, UUID> deleteBuilder = this.getDao().deleteBuilder();
            Where<ChecklistHistorico, UUID> where = deleteBuilder.where();
            where.idEq(id);
            deleteBuilder.delete();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Deletes the project's history rows in one statement and makes no call to the value DAO,
     * unlike excluirHistorico.
     */
    public void excluirProjeto(UUID projetoId) {
        try {
            DeleteBuilder<ChecklistHistorico, UUID> deleteBuilder = getDao().deleteBuilder();
            Where<ChecklistHistorico, UUID> where = deleteBuilder.where();
            where.eq("idObra", projetoId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Uploads run with call.execute(), which blocks, so this method must run off the Android main
     * thread. When a history has no foreman signatures, only ExportacaoActivity goes on, so that
     * the executor signature can still be sent; other callers get a message and stop.
     */
    public void exportar(UUID idProjeto, ITransferencia iTransferencia) {
        ChecklistHistorico historico;
        List<ChecklistHistoricoAssinaturaEncarregado> listAssinaturas;
        try {
            historico = this.daoChecklistHistorico.localizarParaExportacao(idProjeto);
            listAssinaturas = this.dao.listarPorIdChecklistHistorico(historico.getId());
            if (listAssinaturas.isEmpty() && !(iTransferencia instanceof ExportacaoActivity)) {
                Funcoes.mostrarMensagem(iTransferencia.getActivity(), "Nenhuma assinatura para exportar");
                return;
            }
        } catch (Exception e) {
            // A failure while loading the history or its signatures is reported, the notification
            // is closed, and nothing is uploaded.
            BaseAPI.handleOnFailure(iTransferencia.getActivity(), e);
            // Cancela a notificação
            Funcoes.cancelarNotificacao(iTransferencia.getActivity(), NOTIFICACAO_EXPORTACAO);
            return;
        }

        iTransferencia.escreverStatus(TipoOperacao.EXPORTAR, StatusOperacao.EXECUTANDO, String.format("Enviando Assinaturas do Checklist: %s", listAssinaturas.size()));
        Log.i(Moblean.PACOTE_MOBLEAN, "ChecklistAssinaturas: Iniciou exportacao registros: " + listAssinaturas.size());

        // Mostra a notificação de progresso
        this.mostrarNotificacao(iTransferencia.getActivity(), "Enviando Assinaturas", false);

        // Instancia a API
        ChecklistHistoricoAPI checklistHistoricoAPI = BaseAPI.getClient().create(ChecklistHistoricoAPI.class);

        // Each signature is uploaded on its own: a failed upload is logged and closes the
        // notification, but the loop still goes on to the next signature.
        for (ChecklistHistoricoAssinaturaEncarregado assinatura : listAssinaturas) {
            // Se o caminho não for uma URL há arquivo local para enviar; uma assinatura removida segue removida, sem envio
            if (assinatura.getExcluidoEm() == null && !assinatura.getCaminhoAssinatura().startsWith("http")) {
                MultipartBody.Part body = MultipartBody.Part.createFormData(
                    "arquivo",
                    assinatura.getCaminhoAssinatura(),
                    RequestBody.create(MediaType.parse("image/*"), assinatura.getImagem())
                );

                Call<ArquivoDTO> call = checklistHistoricoAPI.uploadAssinatura(historico.getIdObra(), historico.getId(), body);
                try {
                    Response<ArquivoDTO> response = call.execute();
                    if (response.isSuccessful()) {
                        // Storing the returned path means a later export skips this signature
                        // whenever that path begins with "http".
                        assinatura.setCaminhoAssinatura(response.body().getCaminho());
                        dao.salvar(assinatura);
                        Log.d(Moblean.PACOTE_MOBLEAN, String.format("exportar: concluída exportação da assinatura do encarregado %s", assinatura.getIdEncarregado()));
                    } else {
                        // An unsuccessful response becomes an exception, so it shares the catch
                        // block's logging and notification handling.
                        throw new Exception(response.errorBody().string());
                    }
                } catch (Exception e) {
                    Log.e(Moblean.PACOTE_MOBLEAN, String.format("Erro ao enviar assinatura do encarregado %s", assinatura.getIdEncarregado()));
                    BaseAPI.handleOnFailure(iTransferencia.getActivity(), e);
                    // Cancela a notificação
                    Funcoes.cancelarNotificacao(iTransferencia.getActivity(), NOTIFICACAO_EXPORTACAO);
                }
            }
        }

        // Exporta a assinatura do executor
        if (!Strings.isNullOrEmpty(historico.getCaminhoAssinaturaExecutor()) && !historico.getCaminhoAssinaturaExecutor().startsWith("http")) {
            // The executor signature is sent only when its path is set and is not already a URL;
            // unlike foreman signatures, no deletion mark is checked.
            MultipartBody.Part body = MultipartBody.Part.createFormData(
                "arquivo",
                historico.getCaminhoAssinaturaExecutor(),
                RequestBody.create(MediaType.parse("image/*"), historico.getArquivoAssinaturaExecutor())
            );
            Call<ArquivoDTO> call = checklistHistoricoAPI.uploadAssinatura(historico.getIdObra(), historico.getId(), body);

            try {
                Response<ArquivoDTO> response = call.execute();
                if (response.isSuccessful()) {
                    // Troca o caminho local pela URL retornada
                    historico.setCaminhoAssinaturaExecutor(response.body().getCaminho());

                    // Salva no banco de dados o caminho da assinatura alterado
                    this.salvar(historico);
                    Log.d(Moblean.PACOTE_MOBLEAN, "exportar: concluída exportação da assinatura do executor");
                } else {
                    // The message comes from BaseAPI.getMensagemErro, while the foreman path reads
                    // the raw error body.
                    throw new Exception(BaseAPI.getMensagemErro(response));
                }
            } catch (Exception e) {
                Log.e(Moblean.PACOTE_MOBLEAN, "Erro ao enviar assinatura do executor");
                BaseAPI.handleOnFailure(iTransferencia.getActivity(), e);
                // Cancela a notificação
                Funcoes.cancelarNotificacao(iTransferencia.getActivity(), NOTIFICACAO_EXPORTACAO);
            }
        }

        // Fecha a notificação de progresso
        Funcoes.cancelarNotificacao(iTransferencia.getActivity(), NOTIFICACAO_EXPORTACAO);
    }

    /**
     * Gathers the groups of each given sector in the selected project. An SQL failure is logged,
     * and the history is still generated from the groups gathered so far. Unlike the no-argument
     * overload, this one does no unchanged check, no item limit and no location.
     */
    public ChecklistHistorico gerarChecklist(List<UUID> lstSetor, ProgressCallback progressCallback) {
        List<Grupo> lstGrupo = new ArrayList<>();
        SetorGrupoService grupoService = new SetorGrupoService();
        try {
            for (UUID itemSetor : lstSetor) {
                lstGrupo.addAll(grupoService.listarPorIdProjetoEIdSetor(Moblean.getIdProjetoSelecionado(), itemSetor));
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        ChecklistHistorico checklistHistorico = this.preencherCheckListHistorico();
        // The history is saved before its values so that they can carry its id; salvar returns
        // null when the save fails.
        UUID idCheckListHistorico = this.salvar(checklistHistorico);
        generateChecklistValue(lstGrupo, checklistHistorico, idCheckListHistorico, progressCallback);
        return checklistHistorico;
    }

    /**
     * Returns the newest history when gerarChecklist finds it unchanged (null result), the new
     * history when there was none before, and the newest one with a refreshed creation date when
     * both compare equal. In any other case the answers are copied from the old history to the new
     * one, and then the old one is deleted.
     */
    public ChecklistHistorico gerarCopiaChecklist() throws Exception {
        this.novoCopia = true;
        // Must run before gerarChecklist: afterwards the new history would be the newest, and this
        // lookup would delete the old one before its answers could be read.
        ChecklistHistorico ultimoHistorico = this.localizarUltimoHistorico(Moblean.getIdProjetoSelecionado());
        ChecklistHistorico novo = this.gerarChecklist();
        if (ultimoHistorico != null && novo == null) {
            return ultimoHistorico;
        } else if (ultimoHistorico == null && novo != null) {
            return novo;
        } else if (ultimoHistorico != null && ultimoHistorico.equals(novo)){
            ultimoHistorico.setDataHoraCriacao(new Date());
            this.salvar(ultimoHistorico);
            return ultimoHistorico;
        }
        ChecklistValorDao valorDao = new ChecklistValorDao();
        List<ChecklistValor> listValor = valorDao.listarPorIdChecklistHistorico(ultimoHistorico.getId());

        for (ChecklistValor itemNew : novo.getChecklistValor()) {
            // An old value matches when both its checklist id and its group id are equal. Its
            // observation and answer are copied, and it is removed so that it cannot match a
            // second new value.
            for (ListIterator<ChecklistValor> iter = listValor.listIterator(); iter.hasNext(); ) {
                ChecklistValor itemAtual = iter.next();
                if (itemAtual.getIdChecklist().equals(itemNew.getIdChecklist()) &&
                    itemAtual.getIdSetorGrupo().equals(itemNew.getSetorGrupo().getId())) {
                    itemNew.setObservacao(itemAtual.getObservacao());
                    itemNew.setValorString(itemAtual.getValorString());
                    itemNew.setValor(itemAtual.getValor());
                    // The new value was already inserted in the batch, so this updates that row.
                    valorDao.alterar(itemNew);
                    iter.remove();
                }
            }
        }
        // The old history and its values are deleted only after every answer has been copied.
        this.excluirHistorico(ultimoHistorico);
        this.salvar(novo);
        return novo;
    }

    /**
     * Returns the first row with this id, or null when there is none or the query fails.
     */
    public ChecklistHistorico localizar(UUID id) {
        try {
            QueryBuilder<ChecklistHistorico, UUID> qb = this.getDao().queryBuilder();
            Where<ChecklistHistorico, UUID> where = qb.where();
            where.eq("id", id);
            return qb.queryForFirst();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * Orders the project's histories by creation time, newest first, returns the newest, and
     * deletes all the others as a side effect. Returns null when there are none or on an SQL
     * failure.
     */
    public ChecklistHistorico localizarUltimoHistorico(UUID idProjeto) {
        try {

            QueryBuilder<ChecklistHistorico, UUID> qb = this.getDao().queryBuilder();
            Where<ChecklistHistorico, UUID> where = qb.where();
            where.eq("idObra", idProjeto);
            qb.orderBy("dataHoraCriacao", false);

            List<ChecklistHistorico> listTemp = qb.query();
            if (listTemp != null && !listTemp.isEmpty()) {
                this.manterApenasUltimoHistoricoDoProjeto(listTemp);
                return listTemp.get(0);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * An object with an id is inserted or updated; one without gets a fresh id and is inserted.
     * Returns the id, or null after logging an SQL failure.
     */
    public UUID salvar(ChecklistHistorico obj) {

        try {
            Dao<ChecklistHistorico, UUID> dao = this.getDao();
            if (obj.getId() != null) {
                dao.createOrUpdate(obj);
            } else {
                obj.setId(UuidGenerator.getInstance().generate());
                dao.create(obj);
            }
            return obj.getId();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * Selects only the checklist id column of the history's values and returns those ids,
     * duplicates included, for the sum in ultimoChecklistNaoUtilizadoNemAlterado.
     */
    public List<UUID> somaChecklistExistente(UUID idHist) throws SQLException {

        List<UUID> result = new ArrayList<>();
        QueryBuilder<ChecklistValor, ?> qb = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ChecklistValor.class).queryBuilder();
        Where<ChecklistValor, ?> where = qb.where();
        where.eq("idChecklistHistorico", idHist);
        List<ChecklistValor> lstChecklistvalor = qb.selectColumns("idChecklist").query();
        for (ChecklistValor itemCheck : lstChecklistvalor) {
            result.add(itemCheck.getIdChecklist());
        }
        return result;
    }

    /**
     * Returns the checklist ids of the models joined to the matching groups, which the values of a
     * generated history carry. An empty list matches no group.
     */
    public List<UUID> somaChecklistModelo(UUID idProjeto, List<UUID> lstSetor) throws SQLException {

        List<UUID> result = new ArrayList<>();
        Dao<Grupo, UUID> daoGrupo = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Grupo.class);
        QueryBuilder<ChecklistModelo, ?> qb = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ChecklistModelo.class).queryBuilder();
        // Only the checklist id column is selected, which is all the result list needs.
        qb.selectColumns(ChecklistModelo.COLUNA_ID_CHECKLIST);

        QueryBuilder<Grupo, UUID> grupoQueryBuilder = daoGrupo.queryBuilder();
        // The join limits models to groups whose id is in the list and that belong to the project.
        qb.join(grupoQueryBuilder);
        Where<Grupo, UUID> where = grupoQueryBuilder.where();
        where.in("id", lstSetor);
        where.and().eq("idObra", idProjeto);
        List<ChecklistModelo> lstChecklistModelo = qb.query();
        for (ChecklistModelo itemCheck : lstChecklistModelo) {
            result.add(itemCheck.getChecklist().getId());
        }
        return result;
    }

    /**
     * Returns null when the newest history is unchanged, so callers must handle null. Otherwise it
     * checks the item limit, saves the start location, saves the history, and then generates its
     * values.
     */
    public ChecklistHistorico gerarChecklist() throws Exception {

        SetorGrupoService grupoService = new SetorGrupoService();
        List<Grupo> lstGrupo = grupoService.listActiveByEstablishment(Moblean.getIdProjetoSelecionado());
        if (this.ultimoChecklistNaoUtilizadoNemAlterado(lstGrupo)) {
            return null;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        ObraDao obraDao = new ObraDao();
        Long countChecklist = obraDao.contarItensChecklist();
        // The limit is a client preference with a default of 2000; the comparison is strict, so
        // 2000 items pass and 2150 items throw with the counts in the message.
        Float checklistLimit = sharedPreferences.getFloat(Preferencias.getParametroClientePrincipal(ClienteParametro.LIMITE_ITENS_CHECKLIST_PROJETO), 2000.0F);
        if (countChecklist > checklistLimit) {
            throw new Exception("Seu checklist é muito grande e não pode ser gerado (" + countChecklist + " de " + checklistLimit + "). Acesse a configuração do estabelecimento e reduza a quantidade de itens.");
        }

        ChecklistHistorico checklistHistorico = this.preencherCheckListHistorico();

        String jsonLocalizacao = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).getString("localizacao", "");
        Endereco endereco = new Endereco();
        // A location is saved only when the "localizacao" preference holds JSON; otherwise the
        // unsaved Endereco still supplies the start address id.
        if (!jsonLocalizacao.isEmpty()) {
            Localizacao localizacao = new Gson().fromJson(jsonLocalizacao, Localizacao.class);
            endereco.setLatitude(localizacao.getLatitude());
            endereco.setLongitude(localizacao.getLongitude());
            endereco.setProjeto(Moblean.getProjetoSelecionado());
            endereco.setId(UuidGenerator.getInstance().generate());
            endereco.setVersao(System.currentTimeMillis());

            EnderecoService enderecoService = new EnderecoService();
            enderecoService.salvar(endereco);
        }

        checklistHistorico.setIdEnderecoInicio(endereco.getId());
        UUID idCheckListHistorico = this.salvar(checklistHistorico);
        int ignorados = generateChecklistValue(lstGrupo, checklistHistorico, idCheckListHistorico, null);

        if (ignorados > 0) {
            // The skipped count is the one returned by generateChecklistValue for models with no
            // checklist.
            Funcoes.mostrarMensagem(null, String.format("Foram ignorados %s itens de checklist pois pertencem a normas ou grupos inativos", ignorados));
        }
        // Saves again once the values exist; the id is already set, so this is an update.
        this.salvar(checklistHistorico);

        return checklistHistorico;
    }

    /**
     * Asks DaoManager on each call, and DaoManager returns its cached DAO for the class once one
     * has been created.
     */
    private Dao<ChecklistHistorico, UUID> getDao() throws SQLException {
        return DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ChecklistHistorico.class);
    }

    /**
     * Uses the shared notification id, so each cancelarNotificacao call in exportar closes this
     * notification.
     */
    private void mostrarNotificacao(Activity context, String mensagem, boolean alterarProgresso) {
        // Mostra a notificação de progresso
        Funcoes.mostrarNotificacaoExportacao(
            context,
            R.string.notificacoes_atualizacao_id,
            "Exportando Assinaturas do Checklist",
            mensagem,
            alterarProgresso,
            NOTIFICACAO_EXPORTACAO
        );
    }
}
