/*
 * Stores and reads workplace accident records through ORMLite and starts their upload through
 * WorkManager. Each query method creates its DAOs on each call from the BaseHelper connection
 * source. Accident listings reach the selected project by joining accident to worker to site, with
 * the site filtered by that project's id. exportar queues two workers in a chain under one unique
 * name and registers this object as a forever observer of that name. onChanged then turns each
 * work state into a notification and a status on the ApiInterface. The apiInterface field is set
 * only by exportar, so onChanged ignores updates until an export has been started.
 */
package br.com.ixvetor.nr18.cat;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.assinatura.AssinaturaExportacaoWorker;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.socket.StatusOperacao;
import br.com.ixvetor.socket.TipoOperacao;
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
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class AcidenteTrabalhoService implements Observer<List<WorkInfo>> {
   /**
    * One name is used both to queue the chain and to observe it, so the LiveData reports only this
    * export's work.
    */
   private static final String WORK_NAME = "exportacao_acidente";

   /**
    * The same notification type is used for every notification this service shows or cancels, so
    * each one replaces the last.
    */
   private int tipoNotificacao = TipoNotificacao.EXPORTACAO_CAT_REGISTRO_IMAGENS;
   private ApiInterface apiInterface;
   private LiveData<List<WorkInfo>> workInfoLiveData;
   /**
    * Holds the ids of the two requests queued by the latest exportar call, in chain order;
    * onChanged checks the reported WorkInfo against them before it stops observing.
    */
   private List<UUID> idsExportacao;

   public AcidenteTrabalhoService() {
   }

   /**
    * QueryBuilder com a query já montada para listagem dos acidentes para exportação
    */
   private QueryBuilder<AcidenteTrabalho, UUID> queryBuilderParaExportacao() throws SQLException {
      Dao<AcidenteTrabalho, UUID> daoAcidenteTrabalho = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
      Dao<Trabalhador, UUID> daoTrabalhador = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
      Dao<Obra, UUID> daoObra = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class);


      // Pending means exportado is false; the project filter comes from the joins below.
      QueryBuilder<AcidenteTrabalho, UUID> queryBuilderAcidenteTrabalho = daoAcidenteTrabalho.queryBuilder();
      queryBuilderAcidenteTrabalho.where()
            .eq("exportado", false);

      QueryBuilder<Trabalhador, UUID> queryBuilderTrabalhador = daoTrabalhador.queryBuilder();
      QueryBuilder<Obra, UUID> queryBuilderObra = daoObra.queryBuilder();

      // There is no null check here; both callers return early when no project is selected. The
      // site filter on the innermost builder combines with the outer ones through the joins, so
      // only accidents whose worker belongs to the selected site remain.
      queryBuilderObra.where().idEq(Moblean.getIdProjetoSelecionado());
      queryBuilderTrabalhador.join(queryBuilderObra);
      return queryBuilderAcidenteTrabalho.join(queryBuilderTrabalhador);
   }

   /**
    * All three of accident, participant and role must match. Unlike
    * listarTrabalhadoresInvestigacao, rows are not filtered on excluidoEm. When several versions
    * exist, ordering by versao descending makes the highest one win. Any exception is logged and
    * gives null, the same result as no match.
    */
   public AcidenteInvestigacaoParticipante findParticipantByEmployeeRoleAndAccident(UUID idEmployee, UUID idAcidente, PapelParticipanteAcidente papel) {
      try {
         Dao<AcidenteInvestigacaoParticipante, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteInvestigacaoParticipante.class);
         QueryBuilder<AcidenteInvestigacaoParticipante, UUID> builder = dao.queryBuilder();
         builder.where().eq("idAcidente", idAcidente).and().eq("idParticipante", idEmployee).and().eq("papel", papel);
         return builder.orderBy("versao", false)
               .queryForFirst();
      } catch (Exception e) {
         Crashlytics.logException(e);
         return null;
      }
   }

   public AcidenteInvestigacaoParticipante buscarCoordenador(UUID idAcidente) {
      // The list is already sorted by versao descending, so index 0 is the newest coordinator row.
      // A null list, which the listing returns on failure, is treated like an empty one.
      List<AcidenteInvestigacaoParticipante> participantes = listarTrabalhadoresInvestigacao(idAcidente, PapelParticipanteAcidente.COORDENADOR);
      return participantes == null || participantes.isEmpty() ? null : participantes.get(0);
   }

   /**
    * Conta o total de acidentes não exportados
    */
   public float contarParaExportacao() throws SQLException {
      // With no selected project there is no site to join on, so 0 is returned without opening a
      // DAO.
      if (Moblean.getIdProjetoSelecionado() == null) {
         return 0;
      }
      QueryBuilder<AcidenteTrabalho, UUID> queryBuilder = queryBuilderParaExportacao();
      return queryBuilder.countOf();
   }

   /**
    * Exporta os acidentes e as fotos dos acidentes
    */
   public void exportar(ApiInterface apiInterface) {
      // A null interface throws before anything is queued. Later failures are only logged and
      // shown as a failure notification.
      if (apiInterface == null) {
         throw new RuntimeException("Interface nula. Não é possível executar");
      }
      this.apiInterface = apiInterface;
      try {
         OneTimeWorkRequest assinaturaWorkRequest = new OneTimeWorkRequest.Builder(AssinaturaExportacaoWorker.class).build();
         OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AcidenteTrabalhoExportacaoWorker.class).build();
         apiInterface.onProgress(0, "Enviando as imagens");
         // then() runs the accident worker only after the signature worker succeeds. KEEP leaves
         // an unfinished chain of the same name in place and does not replace it.
         WorkManager.getInstance(apiInterface.getActivity()).beginUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, assinaturaWorkRequest)
               .then(workRequest)
               .enqueue();
         // observeForever is not tied to a lifecycle. The previous LiveData is released before a
         // new one is observed, and the observer is removed once this chain finishes (the first
         // update may still be the previous run's finished chain).
         pararObservacao();
         // The ids are stored before observation starts, so the first onChanged call can already
         // compare against them.
         idsExportacao = Arrays.asList(assinaturaWorkRequest.getId(), workRequest.getId());
         // This LiveData lists every WorkInfo under the unique name; onChanged reduces the list to
         // a single entry.
         workInfoLiveData = WorkManager.getInstance(apiInterface.getActivity()).getWorkInfosForUniqueWorkLiveData(AcidenteTrabalhoService.WORK_NAME);
         workInfoLiveData.observeForever(this);
      } catch (Exception e) {
         Crashlytics.logException(e);
         Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Exportando Registro de Acidentes", "Falha ao exportar os registros", true, tipoNotificacao);
      }
   }

   /**
    * Returns active, non-deleted accidents of the selected project, ordered by dataHoraAcidente
    * with the newest first. An empty search text lists all of them. A null text throws at isEmpty.
    */
   public List<AcidenteTrabalho> listar(String acidenteTrabalho) throws SQLException {
      if (Moblean.getIdProjetoSelecionado() == null) {
         return new ArrayList<AcidenteTrabalho>();
      }
      Dao<AcidenteTrabalho, UUID> daoAcidenteTrabalho = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
      Dao<Trabalhador, UUID> daoTrabalhador = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
      Dao<Obra, UUID> daoObra = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Obra.class);


      QueryBuilder<AcidenteTrabalho, UUID> queryBuilderAcidenteTrabalho = daoAcidenteTrabalho.queryBuilder();
      QueryBuilder<Trabalhador, UUID> queryBuilderTrabalhador = daoTrabalhador.queryBuilder();
      QueryBuilder<Obra, UUID> queryBuilderObra = daoObra.queryBuilder();

      Where<AcidenteTrabalho, UUID> where = queryBuilderAcidenteTrabalho.where();
      where.eq("ativo", true);
      where.isNull("excluidoEm");
      where.and(2);

      queryBuilderObra.where().idEq(Moblean.getIdProjetoSelecionado());
      queryBuilderTrabalhador.join(queryBuilderObra);
      queryBuilderAcidenteTrabalho.join(queryBuilderTrabalhador);

      if (!acidenteTrabalho.isEmpty()) {
         // The filter sits on the worker builder, so the text is matched against the worker's
         // name, using the pattern from FuncoesString.argContains.
         queryBuilderTrabalhador.where().like("nome", FuncoesString.argContains(acidenteTrabalho));
      }
      queryBuilderAcidenteTrabalho.orderBy("dataHoraAcidente", false);
      return queryBuilderAcidenteTrabalho.query();
   }

   /**
    * The only filter is excluidoEm, so this returns photos of every project, whatever their export
    * state.
    */
   public List<AcidenteFoto> listarFotosParaExportacao() throws SQLException {
      Dao<AcidenteFoto, UUID> daoFotos = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteFoto.class);
      QueryBuilder<AcidenteFoto, UUID> queryBuilder = daoFotos.queryBuilder();
      queryBuilder.where().isNull("excluidoEm");
      return queryBuilder.query();
   }

   public List<AcidenteTrabalho> listarParaExportacao() throws SQLException {
      if (Moblean.getIdProjetoSelecionado() == null) {
         return new ArrayList<AcidenteTrabalho>();
      }
      QueryBuilder<AcidenteTrabalho, UUID> queryBuilder = queryBuilderParaExportacao();
      return queryBuilder.query();
   }

   /**
    * Returns non-deleted rows for one accident and role, ordered by versao descending. It returns
    * null on failure and an empty list when nothing matches, so callers must handle both.
    */
   public List<AcidenteInvestigacaoParticipante> listarTrabalhadoresInvestigacao(UUID idAcidenteTrabalho, PapelParticipanteAcidente papel) {
      try {
         Dao<AcidenteInvestigacaoParticipante, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteInvestigacaoParticipante.class);
         QueryBuilder<AcidenteInvestigacaoParticipante, UUID> builder = dao.queryBuilder();
         builder.where().eq("idAcidente", idAcidenteTrabalho).and().eq("papel", papel).and().isNull("excluidoEm");
         return builder.orderBy("versao", false)
               .query();
      } catch (Exception e) {
         Crashlytics.logException(e);
      }
      return null;
   }

   public AcidenteTrabalho localizar(UUID idAcidenteTrabalho) throws SQLException {
      Dao<AcidenteTrabalho, UUID> daoAcidenteTrabalho = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
      // queryForId gives null when no row has this id.
      return daoAcidenteTrabalho.queryForId(idAcidenteTrabalho);
   }

   public AcidenteInvestigacaoParticipante localizarParticipante(UUID idParticipante) {
      try {
         Dao<AcidenteInvestigacaoParticipante, UUID> daoParticipante = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteInvestigacaoParticipante.class);
         // A SQLException yields null, which looks the same to the caller as "not found".
         return daoParticipante.queryForId(idParticipante);
      } catch (SQLException e) {
         return null;
      }
   }

   /**
    * preenchidoPor holds editor names separated by commas. With "X,Y" and logged user "Z" it
    * becomes "X,Y,Z"; with logged user "X" it stays "X,Y". The object is changed and returned but
    * not saved here.
    */
   public AcidenteTrabalho registrarEditoresAcidenteTrabalho(AcidenteTrabalho acidenteTrabalho) {
      List<String> editores = new ArrayList<>();
      if (acidenteTrabalho.getPreenchidoPor() != null && !"".equals(acidenteTrabalho.getPreenchidoPor())) {
         // split does not trim, so " Y" and "Y" count as different names in the contains check
         // below.
         editores.addAll(Arrays.asList(acidenteTrabalho.getPreenchidoPor().split(",")));
      }
      if (!editores.contains(Moblean.getUsuarioLogado().getNome())) {
         editores.add(Moblean.getUsuarioLogado().getNome());
      }
      acidenteTrabalho.setPreenchidoPor(TextUtils.join(",", editores));
      return acidenteTrabalho;
   }

   public void salvarEquipe(AcidenteTrabalho acidenteTrabalho, List<AcidenteInvestigacaoParticipante> participantes) throws SQLException {
      Dao<AcidenteInvestigacaoParticipante, UUID> daoParticipante = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteInvestigacaoParticipante.class);
      Dao<AcidenteTrabalho, UUID> daoAcidenteTrabalho = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
      // Null entries and entries without an id are skipped. createOrUpdate inserts or updates each
      // remaining participant by its id.
      for (AcidenteInvestigacaoParticipante participante : participantes) {
         if (participante == null || participante.getId() == null)
            continue;
         daoParticipante.createOrUpdate(participante);
      }
      // The accident is saved after its team, with the current user recorded as an editor, and
      // marked as changed (new version, not exported) like the other investigation screens do.
      acidenteTrabalho.setVersao(System.currentTimeMillis());
      acidenteTrabalho.setExportado(false);
      daoAcidenteTrabalho.createOrUpdate(registrarEditoresAcidenteTrabalho(acidenteTrabalho));
   }

   /**
    * The field is cleared, so a second call does nothing.
    */
   private void pararObservacao() {
      if (workInfoLiveData != null) {
         workInfoLiveData.removeObserver(this);
         workInfoLiveData = null;
      }
   }

   public AcidenteInvestigacaoParticipante salvarParticipante(AcidenteInvestigacaoParticipante participante) throws SQLException {
      Dao<AcidenteInvestigacaoParticipante, UUID> daoParticipante = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteInvestigacaoParticipante.class);
      // idExists decides between update and create.
      if (daoParticipante.idExists(participante.getId())) {
         daoParticipante.update(participante);
      } else {
         daoParticipante.create(participante);
      }
      return participante;
   }

   @Override
   public void onChanged(List<WorkInfo> workInfoList) {
      // No export has been started by this instance, so there is no activity to notify.
      if (apiInterface == null) {
         return;
      }
      // Only the one WorkInfo that getWorkInfoAtual picks from the list drives the reaction.
      WorkInfo workInfo = Funcoes.getWorkInfoAtual(workInfoList);
      switch (workInfo.getState()) {
         case RUNNING:
            // The worker's progress key "msg" supplies the text; without it a default wait message
            // is shown.
            String message = workInfo.getProgress().hasKeyWithValueOfType("msg", String.class) ? workInfo.getProgress().getString("msg") : "Aguarde enquanto exportamos os acidentes";
            Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Exportando Acidentes", message, false, tipoNotificacao);
            break;
         case SUCCEEDED:
            // Observation stops only when the finished request belongs to this run. A finished
            // chain from an earlier run still cancels the notification and reports success, but
            // observing continues.
            if (idsExportacao.contains(workInfo.getId())) pararObservacao();
            Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
            apiInterface.escreverStatus(TipoOperacao.EXPORTAR, StatusOperacao.SUCESSO, "");
            break;
         case FAILED:
         case CANCELLED:
            if (idsExportacao.contains(workInfo.getId())) pararObservacao();
            // A failure message in the output data "msg" is shown both as a notification and as a
            // message. Without it the notification is cancelled with no text. Other states such as
            // ENQUEUED and BLOCKED reach no case and are ignored.
            if (workInfo.getOutputData().hasKeyWithValueOfType("msg", String.class)) {
               Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Exportando Acidentes", workInfo.getOutputData().getString("msg"), true, tipoNotificacao);
               Funcoes.mostrarMensagem(apiInterface.getActivity(), workInfo.getOutputData().getString("msg"));
            } else {
               Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
            }
            break;
      }
   }
}
