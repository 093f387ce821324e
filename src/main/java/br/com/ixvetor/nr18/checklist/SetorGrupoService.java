/*
 * Gives the app read and write access to locally stored sector/group records and starts their
 * server import. The query methods each obtain a DAO and filter by project, sector, group or
 * export state; some of them treat a non-null excluidoEm as deleted. atualizar enqueues
 * SetorGrupoImportacaoWorker as unique work and registers this object as an observer of that work.
 * onChanged then turns the worker's progress and results into notifications and callbacks on the
 * stored ApiInterface, so atualizar must run before any callback is delivered.
 */
package br.com.ixvetor.nr18.checklist;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Serviço de Registros de Setores Grupo
 */
public class SetorGrupoService implements Observer<List<WorkInfo>> {

    /**
     * Shared by every instance. Under ExistingWorkPolicy.KEEP only one import with this name runs
     * at a time, and observation follows this name rather than a request id.
     */
    private static final String WORK_NAME = "importacao-setores-grupo";

    private int tipoNotificacao = TipoNotificacao.ATUALIZACAO_SETORES_GRUPOS;

    /**
     * Set by atualizar; until then onChanged ignores all updates.
     */
    private ApiInterface apiInterface;

    /**
     * Observed with observeForever, so it has no lifecycle owner and must be removed explicitly.
     * onChanged removes it when this call's work finishes.
     */
    private LiveData<List<WorkInfo>> workInfosLiveData;
    /**
     * Id of the request built by the latest atualizar call, used to tell its final WorkInfo apart
     * from that of an earlier run.
     */
    private UUID idTrabalho;

    /**
     * Exclui os setores grupos do projeto informado
     * @param idProjeto ID do projeto
     */
    public void excluirPorProjeto(UUID idProjeto) {
        try {
            // A hard delete by the idObra column, unlike the soft delete used by the import. SQL
            // errors are only logged, so the caller cannot tell whether anything was removed.
            DeleteBuilder deleteBuilder = getDao().deleteBuilder();
            deleteBuilder.where().eq("idObra", idProjeto);
            deleteBuilder.delete();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns the project's non-deleted groups whose sector is active and not deleted, ordered by
     * idNrOrdem ascending. The join to Setor drops groups whose sector fails those checks.
     */
    public List<br.com.ixvetor.nr18.bean.Grupo> listActiveByEstablishment(UUID idProjeto) throws SQLException {
        Dao<br.com.ixvetor.nr18.bean.Grupo, UUID> setorGrupoDao = getDao();
        Dao<Setor, UUID> setorDao;
            setorDao = DaoManager.createDao(
                    setorGrupoDao.getConnectionSource(),
                    Setor.class
            );
        QueryBuilder<br.com.ixvetor.nr18.bean.Grupo, UUID> grupoQueryBuilder = setorGrupoDao.queryBuilder();
        QueryBuilder<Setor, UUID> setorQueryBuilder = setorDao.queryBuilder();
        setorQueryBuilder.where().eq("ativo", true).and().isNull("excluidoEm");
        grupoQueryBuilder.where().eq("idObra", idProjeto).and().isNull("excluidoEm");
        return grupoQueryBuilder.join(setorQueryBuilder).orderBy("idNrOrdem", true).query();
    }

    /**
     * Lista os setores/grupos para a exportação (que não tenham sido exportados)
     * @return Retorna os registros
     * @throws SQLException Exceção de I/O
     */
    public List<br.com.ixvetor.nr18.bean.Grupo> listarParaExportacao() throws SQLException {
        QueryBuilder<br.com.ixvetor.nr18.bean.Grupo, UUID> queryBuilder = DaoManager.<Dao<br.com.ixvetor.nr18.bean.Grupo, UUID>, br.com.ixvetor.nr18.bean.Grupo>createDao(
                BaseHelper.getInstance().getConnectionSource(),
                br.com.ixvetor.nr18.bean.Grupo.class
        ).queryBuilder();
        // Only the export flag is checked, so soft-deleted records that were not exported are
        // returned as well.
        queryBuilder.where().eq("exportado", false);
        return queryBuilder.query();
    }

    /**
     * Lista todos os grupos associados ao checklist para preenchimento
     * @param checklist Checklist
     * @return Listagem de grupos
     */
    public List<br.com.ixvetor.nr18.bean.Grupo> listarPorHistorico(ChecklistHistorico checklist, Setor setor) {
        List<br.com.ixvetor.nr18.bean.Grupo> grupos = new ArrayList<>();
        try {
            // Yields one row per group of the sector that has at least one value in this
            // checklist, because the inner join drops groups without values. The five counts tally
            // the values equal to each answer code, and the group's own columns follow from index
            // 5. The two arguments are bound in the order their placeholders appear.
            GenericRawResults<String[]> results = getDao().queryRaw(
                    "select count(case when cv.valorString = 'NI' then 1 else null end) qtdeNI, " +
                            "count(case when cv.valorString = 'NA' then 1 else null end) qtdeNA, " +
                            "count(case when cv.valorString = 'OK' then 1 else null end) qtdeOK, " +
                            "count(case when cv.valorString = 'IN' then 1 else null end) qtdeIN, " +
                            "count(case when cv.valorString = 'NC' then 1 else null end) qtdeNC, " +
                            "g.* " +
                    "from checklist_valor cv " +
                    "inner join setor_grupo g on cv.idSetorGrupo = g.id " +
                    "where cv.idChecklistHistorico = :idChecklistHistorico and g.idSetor = :idSetor " +
                    "group by g.id " +
                    "order by g.idNrOrdem, g.nome",
                    Funcoes.getStringUUID(checklist.getId()),
                    Funcoes.getStringUUID(setor.getId())
            );
            for (String[] v : results.getResults()) {
                Log.i(Moblean.PACOTE_MOBLEAN, "listarPorHistorico: " + v[5]);
                grupos.add(new br.com.ixvetor.nr18.bean.Grupo(v, results.getColumnNames()));
            }
        } catch (Exception e) {
            // Any failure is logged and the groups read so far are returned, so an error looks
            // like a shorter or empty list.
            Crashlytics.logException(e);
        }
        return grupos;
    }


    /**
     * Lista todos os grupos pelo ID do projeto
     * @param idProjeto ID do projeto
     * @return Listagem de grupos
     * @throws SQLException Exceção de I/O
     */
    public List<br.com.ixvetor.nr18.bean.Grupo> listarPorIdProjeto(UUID idProjeto) throws SQLException {
        QueryBuilder<br.com.ixvetor.nr18.bean.Grupo, UUID> queryBuilder = getDao().queryBuilder();
        // There is no excluidoEm filter here, so soft-deleted records are included.
        queryBuilder.where().eq("idObra", idProjeto);
        return queryBuilder.orderBy("idNrOrdem", true).query();
    }

    /**
     * Lista todos os grupos pelo de um setor e do projeto
     * @param idProjeto ID do projeto
     * @return Listagem de grupos
     * @throws SQLException Exceção de I/O
     */
    public List<br.com.ixvetor.nr18.bean.Grupo> listarPorIdProjetoEIdSetor(UUID idProjeto,  UUID idSetor) throws SQLException {
        QueryBuilder<br.com.ixvetor.nr18.bean.Grupo, UUID> queryBuilder = getDao().queryBuilder();
        // Unlike listarPorIdProjeto, deleted records are excluded and no ordering is applied.
        queryBuilder.where()
                .eq("idObra", idProjeto)
                .and()
                .eq("idSetor", idSetor)
                .and()
                .isNull("excluidoEm");
        return queryBuilder.query();
    }

    /**
     * Localiza o grupo da NR pelo ID do grupo
     * @param id ID do grupo
     * @return Retorna o grupo da NR
     */
    public br.com.ixvetor.nr18.bean.Grupo localizar(UUID id) {
        if (id == null) {
            return null;
        }
        try {
            // queryForId returns null when no row has this id. Otherwise the foreign objects are
            // copied into the plain id fields, so callers can read idSetor, idGrupo and idObra
            // directly.
            br.com.ixvetor.nr18.bean.Grupo g = getDao().queryForId(id);
            if (g == null) {
                return null;
            }
            if (g.getSetor() != null) {
                g.setIdSetor(g.getSetor().getId());
            }
            if (g.getGrupo() != null) {
                g.setIdGrupo(g.getGrupo().getId());
            }
            if (g.getObra() != null) {
                g.setIdObra(g.getObra().getId());
            }
            return g;
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        // Null is returned alike for a null id, a missing row or an SQL error.
        return null;
    }

    public br.com.ixvetor.nr18.bean.Grupo localizarPorIdSetorEIdGrupo(UUID idSetor, UUID idGrupo) {
        try {
            Dao<br.com.ixvetor.nr18.bean.Grupo, UUID> setorGrupoDao = DaoManager.createDao(
                    BaseHelper.getInstance().getConnectionSource(),
                    br.com.ixvetor.nr18.bean.Grupo.class
            );
            // Grupo without a package prefix resolves to the Grupo type of this same package, not
            // the bean; its DAO is only used for the join.
            Dao<Grupo, UUID> grupoColunaDao = DaoManager.createDao(
                    BaseHelper.getInstance().getConnectionSource(),
                    Grupo.class
            );
            QueryBuilder<br.com.ixvetor.nr18.bean.Grupo, UUID> setorGrupoQueryBuilder = setorGrupoDao.queryBuilder();
            QueryBuilder<Grupo, UUID> grupoColunaQueryBuilder = grupoColunaDao.queryBuilder();
            setorGrupoQueryBuilder.join(grupoColunaQueryBuilder);
            setorGrupoQueryBuilder.where()
                    .eq("idSetor", idSetor)
                    .and()
                    .eq("idGrupo", idGrupo)
                    .and()
                    .isNull("excluidoEm");
            // The join requires a matching row in that table. Null comes back when nothing matches
            // or on an SQL error.
            return setorGrupoQueryBuilder.queryForFirst();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * Salva o setor grupo informado
     * @param g Grupo
     * @return ID do Grupo
     */
    public UUID salvar(br.com.ixvetor.nr18.bean.Grupo g) {
        try {
            Dao<br.com.ixvetor.nr18.bean.Grupo, UUID> dao = getDao();
            // A set id means update, otherwise create. An update for an id not in the table
            // changes no rows and still returns that id.
            if (g.getId() != null) {
                dao.update(g);
            } else {
                dao.create(g);
            }
            // After create, the id is whatever the DAO stored in the object; null is returned on
            // an SQL error.
            return g.getId();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * Informa a última versão de acordo com o banco de dados
     * @return Retorna o valor da última versão do registro
     */
    public Long ultimaVersao() {
        Long versao = 0L;
        try {
            QueryBuilder<br.com.ixvetor.nr18.bean.Grupo, UUID> queryBuilder = getDao().queryBuilder();
            // MAX covers every row, deleted ones included. On an empty table it yields NULL, so 0
            // is returned.
            queryBuilder.selectRaw("MAX(versao)");
            String[] results = queryBuilder.queryRawFirst();
            if (results != null && results[0] != null) {
                versao = Long.parseLong(results[0]);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return versao;
    }

    /**
     * Interface com a classe
     * @param apiInterface Interface API
     */
    public void atualizar(ApiInterface apiInterface) {
        // Runs an incremental import, so the worker starts from its saved version.
        atualizar(apiInterface, false);
    }

    /**
     * Atualiza os registros locais com os registros da API
     * @param apiInterface Interface do resultado
     * @param forcar indica se deve forçar a busca dos setores e grupos
     */
    public void atualizar(ApiInterface apiInterface, boolean forcar) {
        if (apiInterface == null) {
            // The interface is required because every later callback and notification goes through
            // it.
            throw new RuntimeException("Interface nula. Não é possível executar");
        }
        this.apiInterface = apiInterface;
        try {
            // The force flag reaches the worker only through its input data.
            OneTimeWorkRequest importarChecklist = new OneTimeWorkRequest.Builder((SetorGrupoImportacaoWorker.class))
                    .setInputData(new Data.Builder().putBoolean(SetorGrupoImportacaoWorker.DATA_FORCE, forcar).build())
                    .build();
            apiInterface.onProgress(0, "Estamos carregando registros de Setores e Grupos da base. Isso pode demorar alguns segundos");
            idTrabalho = importarChecklist.getId();
            // With KEEP, if an unfinished work named WORK_NAME exists, this request is dropped and
            // the running one continues. The observer below still follows that work by name.
            WorkManager.getInstance(apiInterface.getActivity())
                    .beginUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, importarChecklist)
                    .enqueue();
            // Drops the previous registration so that repeated calls on one instance do not
            // receive each change twice.
            if (workInfosLiveData != null) {
                workInfosLiveData.removeObserver(this);
            }
            workInfosLiveData = WorkManager.getInstance(apiInterface.getActivity())
                    .getWorkInfosForUniqueWorkLiveData(WORK_NAME);
            workInfosLiveData.observeForever(this);
        } catch (Exception e) {
            // Failures while building, enqueuing or observing are logged and shown as a
            // notification instead of being thrown.
            Crashlytics.logException(e);
            Funcoes.mostrarNotificacao(
                    apiInterface.getActivity(),
                    R.string.notificacoes_atualizacao_id,
                    "Atualizando Setores e Grupos",
                    "Falha ao localizar os registros para exportação",
                    true,
                    tipoNotificacao
            );
        }
    }

    @Override
    public void onChanged(List<WorkInfo> workInfos) {
        if (apiInterface == null) {
            return;
        }
        WorkInfo workInfo = Funcoes.getWorkInfoAtual(workInfos);
        // A finished WorkInfo of an earlier run may come first; only this call's work ends the
        // observation.
        if (workInfo.getState().isFinished() && workInfosLiveData != null && workInfo.getId().equals(idTrabalho)) {
            workInfosLiveData.removeObserver(this);
            workInfosLiveData = null;
        }
        // ENQUEUED and BLOCKED have no case here, so they produce no notification.
        switch (workInfo.getState()) {
            case RUNNING:
                String msg;
                // The worker publishes progress only from its second page on, so earlier RUNNING
                // updates show the default text.
                if (workInfo.getProgress().hasKeyWithValueOfType(SetorGrupoImportacaoWorker.DATA_MSG, String.class)) {
                    msg = workInfo.getProgress().getString(SetorGrupoImportacaoWorker.DATA_MSG);
                } else {
                    msg = "Aguarde enquanto atualizamos os setores e grupos";
                }
                Funcoes.mostrarNotificacao(
                        apiInterface.getActivity(),
                        R.string.notificacoes_atualizacao_id,
                        "Atualizando Setores e Grupos",
                        msg,
                        false,
                        tipoNotificacao
                );
                break;
            case SUCCEEDED:
                Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                // Success is reported to the caller with an empty string after the progress
                // notification is removed.
                apiInterface.onResult("");
                break;
            case CANCELLED:
            case FAILED:
                // The worker puts its failure message in the output data. When no message is
                // present, the notification is removed instead.
                if (workInfo.getOutputData().hasKeyWithValueOfType(SetorGrupoImportacaoWorker.DATA_MSG, String.class)) {
                    Funcoes.mostrarNotificacao(
                            apiInterface.getActivity(),
                            R.string.notificacoes_atualizacao_id,
                            "Atualizando Setores Grupos",
                            workInfo.getOutputData().getString(SetorGrupoImportacaoWorker.DATA_MSG),
                            true,
                            tipoNotificacao
                    );
                } else {
                    Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                }
                break;
        }
    }

    /**
     * Retorna o DAO para SetorGrupo
     * @return Retorna o DAO para SetorGrupo
     * @throws SQLException Exceção de I/O
     */
    private Dao<br.com.ixvetor.nr18.bean.Grupo, UUID> getDao() throws SQLException {
        // Looks up the DAO on every call, always through the shared BaseHelper connection source.
        return DaoManager.createDao(
                BaseHelper.getInstance().getConnectionSource(),
                br.com.ixvetor.nr18.bean.Grupo .class
        );
    }

}
