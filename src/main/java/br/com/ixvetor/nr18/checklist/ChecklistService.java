/*
 * Runs the checklist import and the checklist configuration export through WorkManager and mirrors
 * their progress in notifications and ApiInterface callbacks. It also reads and writes checklists
 * and checklist models in the local ORMLite database. atualizar enqueues a group import followed
 * by the checklist import under one unique name and registers this object as observer. onChanged
 * then reacts to each state until a finished WorkInfo of that chain arrives, and clears
 * apiInterface and workInfosImportacao. exportarConfiguracao does the same for the export with a
 * lambda observer that forwards to the three-argument onChanged, and the database methods log SQL
 * errors instead of throwing.
 */
package br.com.ixvetor.nr18.checklist;

import android.app.Activity;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.nr18.bean.ChecklistModelo;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.TipoNotificacao;
import br.com.ixvetor.utils.UuidGenerator;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

public class ChecklistService implements Observer<List<WorkInfo>> {
    /**
     * Unique work name of the group-then-checklist import chain; with KEEP, a call while a chain
     * under this name is unfinished does not replace it.
     */
    private static final String WORK_NAME                              = "importacao-checklist";
    private static final String WORK_NAME_EXPORTACAO_CONFIGURACOES_CHECKLIST = "exportacao-configuracoes-checklist";
    /**
     * Notification type used for every notification this service shows or cancels.
     */
    private        int        tipoNotificacao                  = TipoNotificacao.ATUALIZACAO_CHECKLIST;
    /**
     * Callback target of the current import; set by atualizar and cleared in onChanged when this
     * call's chain finishes, which turns later emissions into no-ops.
     */
    private ApiInterface apiInterface;
    private LiveData<List<WorkInfo>> workInfosImportacao;
    /**
     * Ids of the two requests enqueued by the latest atualizar call, used to tell its finished
     * WorkInfo from one left by an earlier run.
     */
    private List<UUID> idsImportacao;
    private LiveData<List<WorkInfo>> workInfosExportacao;
    /**
     * Kept so the previous export observer can be removed before a new one is registered.
     */
    private Observer<List<WorkInfo>> observerExportacao;

    /**
     * Returns the progress message posted by the worker, or a fixed default while none has been
     * posted.
     */
    @Nullable
    private static String getMensagem(WorkInfo workInfo) {
        return workInfo.getProgress().hasKeyWithValueOfType(ChecklistImportacaoWorker.DATA_MSG, String.class) ?
                workInfo.getProgress().getString(ChecklistImportacaoWorker.DATA_MSG) : "Aguarde enquanto atualizamos os trabalhadores";
    }

    /**
     * Returns 0 when the progress data holds no integer under "progress".
     */
    private static int getProgresso(final WorkInfo workInfo) {
        return workInfo.getProgress().hasKeyWithValueOfType("progress", Integer.class) ? workInfo.getProgress().getInt("progress", 0) : 0;
    }

    public void atualizar(final ApiInterface apiInterface) {
        atualizar(apiInterface, false);
    }

    /**
     * Returns the number of stored checklists, or 0 when counting fails, so temRegistro also
     * answers false after a database error.
     */
    public long contar() {
        try {
            ChecklistDao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Checklist.class);
            return dao.contar();
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return 0l;
    }

    public boolean temRegistro() {
        return contar() > 0l;
    }

    public void exportarConfiguracao(final ApiInterface apiInterface) {
        // A null interface throws before anything is scheduled, since both the WorkManager
        // instance and the callbacks come from it.
        if (apiInterface == null) {
            throw new RuntimeException("Interface nula. Não é possível executar");
        }

        try {
            final OneTimeWorkRequest checklistExportacao = new OneTimeWorkRequest.Builder(ConfiguracaoChecklistExportacaoWorker.class).build();

            // KEEP: if an export under this name is still unfinished, this request is dropped and
            // the running one continues.
            WorkManager.getInstance(apiInterface.getActivity())
                    .beginUniqueWork(WORK_NAME_EXPORTACAO_CONFIGURACOES_CHECKLIST, ExistingWorkPolicy.KEEP, checklistExportacao).enqueue();

            // observeForever is not bound to a lifecycle, so the old observer is removed here;
            // otherwise both would keep receiving updates.
            if (workInfosExportacao != null) {
                workInfosExportacao.removeObserver(observerExportacao);
            }
            workInfosExportacao = WorkManager.getInstance(apiInterface.getActivity())
                    .getWorkInfosForUniqueWorkLiveData(WORK_NAME_EXPORTACAO_CONFIGURACOES_CHECKLIST);
            // Stops observing once this call's own export has finished; a finished WorkInfo of an
            // earlier run may come first.
            observerExportacao = workInfos -> {
                onChanged(apiInterface, WORK_NAME_EXPORTACAO_CONFIGURACOES_CHECKLIST, workInfos);
                WorkInfo workInfo = Funcoes.getWorkInfoAtual(workInfos);
                if (workInfo.getState().isFinished() && checklistExportacao.getId().equals(workInfo.getId())) {
                    workInfosExportacao.removeObserver(observerExportacao);
                }
            };
            // Registered without a lifecycle owner; only the lambda above removes it.
            workInfosExportacao.observeForever(observerExportacao);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            // Scheduling failures are reported through a notification on Moblean's context cast to
            // Activity, not through apiInterface.
            Funcoes.mostrarNotificacao((Activity) Moblean.getContext(),
                    R.string.notificacoes_gerais_id,
                    "Falha ao exportar a configuração de checklists",
                    ex.getMessage(), true, TipoNotificacao.EXPORTACAO_CHECKLIST_MODELO);
        }
    }

    /**
     * True when a model row links this checklist to this sector group; false when none exists or
     * the query fails.
     */
    public boolean isModelo(UUID idChecklist, UUID idSetorGrupo) {
        try {
            QueryBuilder<ChecklistModelo, ?> queryBuilder = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ChecklistModelo.class).queryBuilder();
            queryBuilder.where().eq("idChecklist", idChecklist)
                    .and().eq("idSetorGrupo", idSetorGrupo);

            return queryBuilder.queryForFirst() != null;
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return false;
    }

    public List<Checklist> listarPorGrupo(UUID idGrupo) {
        try {
            Dao<Checklist, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Checklist.class);
            Dao<Grupo, UUID> daoGrupo = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Grupo.class);
            QueryBuilder<Checklist, UUID> queryBuilder = dao.queryBuilder();
            // Grupo here is the class of this package, not bean.Grupo used in
            // salvarChecklistModelo; the join keeps only checklists with a matching group row.
            queryBuilder.join(daoGrupo.queryBuilder());
            // Logically deleted checklists, those with excluidoEm set, are left out, and the
            // result is ordered by idNrOrdem ascending.
            queryBuilder.where().eq("idGrupo", idGrupo)
                    .and().isNull("excluidoEm");
            queryBuilder.orderBy("idNrOrdem", true);
            return queryBuilder.query();
        } catch (SQLException ex) {
            Crashlytics.logException(ex);
        }

        // A query error yields an empty list, the same as a group without checklists.
        return new ArrayList<>();
    }

    public Checklist localizar(UUID id) {
        // A null id returns null without a query; a missing row or an SQL error also gives null.
        if (id == null) {
            return null;
        }

        try {
            ChecklistDao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Checklist.class);
            return dao.queryForId(id);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        return null;
    }

    /**
     * Makes the stored models of a sector group match the selection flags in listaChecklist:
     * selected checklists without a model get one, and unselected ones with a model lose it.
     * Example: stored models A and B, with A unselected and B and C selected, leave models B and
     * C. The group is created, restored or logically deleted as needed.
     */
    public void salvarChecklistModelo(Setor setor, Grupo grupo, List<Checklist> listaChecklist) {
        try {
            Dao<ChecklistModelo, UUID> daoChecklistModelo = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ChecklistModelo.class);
            QueryBuilder<ChecklistModelo, UUID> daoChecklistModeloQb = daoChecklistModelo.queryBuilder();

            Dao<br.com.ixvetor.nr18.bean.Grupo, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), br.com.ixvetor.nr18.bean.Grupo.class);
            QueryBuilder<br.com.ixvetor.nr18.bean.Grupo, UUID> queryBuilder = dao.queryBuilder();
            Dao<Setor, UUID> daoSetor = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Setor.class);

            queryBuilder.where().eq("idSetor", setor.getId())
                    .and().eq("idGrupo", grupo.getId());
            // Among several local groups for this sector and group, the first one ordered by
            // excluidoEm ascending is used.
            queryBuilder.orderBy("excluidoEm", true);
            br.com.ixvetor.nr18.bean.Grupo grupoLocal = queryBuilder.queryForFirst();

            //Não encontrou o grupo. vamos salvar com todos os checklists selecionados
            if (grupoLocal == null) {
                //Verificamos se tem itens selecionados. Se nao tiver, não vamos salvar. Não faz sentido fazer isso
                if (grupo.getQuantidadeItensSelecionados() == 0) {
                    // With no local group and nothing selected there is nothing to save, so no
                    // group is created.
                    return;
                }

                grupoLocal = new br.com.ixvetor.nr18.bean.Grupo();
                grupoLocal.setId(UuidGenerator.getInstance().generate());
                // A new local group gets a fresh id, and its other fields come from the incoming
                // group and sector.
                grupoLocal.atualizarAposImportacao(grupo, setor);
            }

            //Desfaz a deleção lógica, se houver
            if (grupoLocal.getExcluidoEm() != null) {
                // Clears a logical deletion; if no model remains after the loop, the group is
                // deleted again below.
                grupoLocal.setExcluidoEm(null);
            }

            // Group and sector get the current time as versao and exportado false on every call,
            // even when the selection did not change.
            grupoLocal.setVersao(System.currentTimeMillis());
            grupoLocal.setExportado(false);
            dao.createOrUpdate(grupoLocal);
            setor.setVersao(System.currentTimeMillis());
            setor.setExportado(false);
            daoSetor.createOrUpdate(setor);

            // Stores a list of the group's current models in _checklistsModelo, or null when the
            // group has no model collection.
            grupoLocal.set_checklistsModelo(grupoLocal.getChecklistsModelo() != null ? grupoLocal.getChecklistsModelo().toList() : null);

            for (Checklist checklist : listaChecklist) {
                // Looks up the existing model row for this checklist in this group, if any.
                daoChecklistModeloQb.where().eq("idChecklist", checklist.getId())
                        .and().eq("idSetorGrupo", grupoLocal.getId());
                ChecklistModelo checklistModelo = daoChecklistModeloQb.queryForFirst();

                // A selected checklist that already has a model, or an unselected one without a
                // model, needs no change.
                if (checklist.isSelecionado()) {
                    //Verifica se nao é um novo checklist. Se for, vamos salvar o modelo novo
                    if (checklistModelo == null) {
                        checklistModelo = new ChecklistModelo(grupoLocal, checklist);
                        // New models are added through the group's model collection, not through
                        // daoChecklistModelo.
                        grupoLocal.getChecklistsModelo().add(checklistModelo);
                    }
                } else if (checklistModelo != null) {
                    daoChecklistModelo.delete(checklistModelo);
                }
            }

            // A group left with no models is logically deleted with the current date and marked
            // unexported again.
            if (grupoLocal.getChecklistsModelo().isEmpty()) {
                grupoLocal.setExcluidoEm(new Date());
                grupoLocal.setExportado(false);
                dao.update(grupoLocal);
            }
        } catch (SQLException e) {
            // Writes are not grouped in a transaction; an SQL error is only logged, and the rows
            // written before it remain.
            Crashlytics.logException(e);
        }
    }

    /**
     * Enqueues the group import and then the checklist import, both carrying the force flag, and
     * starts observing the unique work. Within the WorkManager chain, the checklist import starts
     * only after the group import succeeds.
     */
    public void atualizar(final ApiInterface apiInterface, boolean forcarImportacao) {
        if (apiInterface == null) {
            throw new RuntimeException("Interface nula. Não é possível executar");
        }

        this.apiInterface = apiInterface;

        try {
            OneTimeWorkRequest grupo = new OneTimeWorkRequest.Builder(GrupoImportacaoWorker.class)
                    .setInputData(new Data.Builder().putBoolean(ChecklistImportacaoWorker.DATA_FORCE, forcarImportacao).build()).build();

            OneTimeWorkRequest checklist = new OneTimeWorkRequest.Builder(ChecklistImportacaoWorker.class)
                    .setInputData(new Data.Builder().putBoolean(ChecklistImportacaoWorker.DATA_FORCE, forcarImportacao).build()).build();

            // The caller gets a starting progress before anything is enqueued.
            apiInterface.onProgress(0, "Estamos carregando registros de Checklist da base. Isso pode demorar alguns segundos");
            // Kept so onChanged can recognise the end of this call's chain.
            idsImportacao = Arrays.asList(grupo.getId(), checklist.getId());

            WorkManager.getInstance(apiInterface.getActivity())
                    .beginUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, grupo)
                    .then(checklist)
                    .enqueue();

            // Detaches from the LiveData of an earlier call so this service follows only the
            // newest one.
            if (workInfosImportacao != null) {
                workInfosImportacao.removeObserver(this);
            }
            workInfosImportacao = WorkManager.getInstance(apiInterface.getActivity()).getWorkInfosForUniqueWorkLiveData(WORK_NAME);
            workInfosImportacao.observeForever(this);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            // Scheduling errors are logged and shown as a notification.
            Funcoes.mostrarNotificacao(apiInterface.getActivity(),
                    R.string.notificacoes_atualizacao_id,
                    "Atualizando Checklist",
                    "Falha ao localizar os registros para exportação",
                    true, tipoNotificacao);
        }
    }

    @Override
    public void onChanged(List<WorkInfo> workInfos) {
        // Updates are ignored while no import is being followed, that is, before atualizar or
        // after this call's chain finished.
        if (apiInterface == null) {
            return;
        }

        WorkInfo workInfo = Funcoes.getWorkInfoAtual(workInfos);

        // ENQUEUED and BLOCKED states match no case and get no handling.
        switch (workInfo.getState()) {
            case RUNNING:
                String msg = workInfo.getProgress().hasKeyWithValueOfType(ChecklistImportacaoWorker.DATA_MSG, String.class) ? workInfo.getProgress().getString(ChecklistImportacaoWorker.DATA_MSG) : "Aguarde enquanto atualizamos os checklists";
                Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Checklist", msg, false, tipoNotificacao);
                break;
            case CANCELLED:
            case FAILED:
                // The worker's failure message from the output data is shown; without one, the
                // notification is removed.
                final boolean hasMsg = workInfo.getOutputData().hasKeyWithValueOfType(ChecklistImportacaoWorker.DATA_MSG, String.class);
                if (hasMsg) {
                    Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Checklist", workInfo.getOutputData().getString(ChecklistImportacaoWorker.DATA_MSG), true, tipoNotificacao);
                } else {
                    Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                }

                // Only FAILED is reported to Crashlytics, with the worker message or a text naming
                // the logged user's id.
                if (WorkInfo.State.FAILED.equals(workInfo.getState())) {
                    String mensagem = hasMsg ? workInfo.getOutputData().getString(ChecklistImportacaoWorker.DATA_MSG) :
                            "Ocorreu uma falha ao atualizar os checklists na requisicao feita pelo usuario: " + Moblean.getUsuarioLogado().getId();
                    Crashlytics.logException(new RuntimeException(mensagem));
                }
                break;
            case SUCCEEDED:
                Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                // Success reaches the caller as an empty result string.
                apiInterface.onResult("");
                break;
        }

        // A finished WorkInfo of an earlier run may come first; only this call's chain ends the
        // observation.
        if (workInfo.getState().isFinished() && workInfosImportacao != null && idsImportacao.contains(workInfo.getId())) {
            // Clearing apiInterface makes further emissions return at once until atualizar runs
            // again.
            workInfosImportacao.removeObserver(this);
            workInfosImportacao = null;
            apiInterface = null;
        }
    }

    /**
     * Handles updates of the export work, with tag choosing the notification style while running.
     * Unlike the one-argument onChanged, it reports progress to apiInterface and handles the
     * remaining states in default.
     */
    public void onChanged(ApiInterface apiInterface, String tag, List<WorkInfo> workInfos) {
        if (apiInterface == null) {
            return;
        }

        WorkInfo workInfo = Funcoes.getWorkInfoAtual(workInfos);

        switch (workInfo.getState()) {
            case RUNNING:
                String msg = getMensagem(workInfo);
                apiInterface.onProgress(getProgresso(workInfo), msg);
                if (ChecklistService.WORK_NAME_EXPORTACAO_CONFIGURACOES_CHECKLIST.equals(tag))
                    Funcoes.mostrarNotificacaoExportacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Exportando configuração", msg, false, tipoNotificacao);
                else
                    Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Configuração", msg, false, tipoNotificacao);
                break;
            case CANCELLED:
            case FAILED:
                // Progress is reset with a null message before the failure is shown.
                apiInterface.onProgress(0, null);
                if (workInfo.getOutputData().hasKeyWithValueOfType(ChecklistImportacaoWorker.DATA_MSG, String.class)) {
                    Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "exportacao configuração", workInfo.getOutputData().getString(ChecklistImportacaoWorker.DATA_MSG), true, tipoNotificacao);
                } else {
                    Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                }
                break;
            case SUCCEEDED:
                Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                apiInterface.onResult("");
                break;
            // ENQUEUED and BLOCKED land here: they are logged with the tag, and any notification
            // is removed.
            default:
                Crashlytics.log(String.format("%s: Status %s não reconhecido para tratar", tag, workInfo.getState().name()));

                Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                break;
        }
    }
}
