/*
 * Keeps the last synchronised version of checklist answer types in the default SharedPreferences
 * and builds the score map of answer codes for a checklist. It also schedules a checklist import
 * under its own unique work name. atualizar enqueues one ChecklistImportacaoWorker and registers
 * this object as observer, and onChanged mirrors each state in a notification and calls back
 * apiInterface. Observation stops once the work enqueued by the latest call has finished. The
 * static helpers read preferences and the database directly and need no instance.
 */
package br.com.ixvetor.nr18.checklist;

import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.ChecklistTipoResposta;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.ChecklistTipoRespostaDao;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ChecklistTipoRespostaService implements Observer<List<WorkInfo>> {
    private static final String WORK_NAME = "importacao-checklist-tipo-resposta";
    private int tipoNotificacao = TipoNotificacao.ATUALIZACAO_CHECKLIST;
    private ApiInterface apiInterface;
    private LiveData<List<WorkInfo>> workInfosLiveData;
    /**
     * Id of the request enqueued by the latest atualizar call.
     */
    private UUID idTrabalho;

    /**
     * Returns 0 when no version has been stored yet.
     */
    public static Long ultimaVersao() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        return preferences.getLong(Preferencias.getVersaoChecklistTipoResposta(), 0l);
    }

    /**
     * Stores the current time in milliseconds as the version.
     */
    public static void atualizarUltimaVersao() {
        atualizarUltimaVersao(System.currentTimeMillis());
    }

    public static void atualizarUltimaVersao(Long versao) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(Moblean.getContext())
                .edit().putLong(Preferencias.getVersaoChecklistTipoResposta(), versao).apply();
    }

    /**
     * Maps each answer code (sigla) to its score for the checklist; when a code repeats, the last
     * row wins.
     */
    public static HashMap<String, Integer> buscarRespostasPorChecklist(UUID idChecklist) {
        HashMap<String, Integer> respostas = new HashMap<>();
        try {
            ChecklistTipoRespostaDao checklistTipoRespostaDao = new ChecklistTipoRespostaDao();
            List<ChecklistTipoResposta> buscadas = checklistTipoRespostaDao.buscarRespostasPorChecklist(idChecklist);

            // Stored rows replace the defaults entirely; the defaults NA 0, OK 1, IN 2 and NC 3
            // apply only when the query returns null or nothing.
            if (buscadas != null && !buscadas.isEmpty())
                for (ChecklistTipoResposta resposta : buscadas) {
                    respostas.put(resposta.getSigla(), resposta.getValor());
                }
            else {
                //valor default de score
                respostas.put("NA", 0);
                respostas.put("NC", 3);
                respostas.put("IN", 2);
                respostas.put("OK", 1);
            }
        } catch (SQLException ex) {
            // An SQL error returns the empty map, without the defaults.
            Crashlytics.logException(ex);
        }

        return respostas;
    }

    public void atualizar(final ApiInterface apiInterface) {
        atualizar(apiInterface, false);
    }

    public ChecklistTipoResposta localizar(UUID id) {
        // A null id returns null without a query; a missing row or an SQL error also gives null.
        if (id == null) {
            return null;
        }

        try {
            ChecklistTipoRespostaDao dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ChecklistTipoResposta.class);
            return dao.queryForId(id);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        return null;
    }

    /**
     * Runs ChecklistImportacaoWorker alone, the same worker as in ChecklistService's chain, but
     * under this class's WORK_NAME, so KEEP only guards against another run under this name.
     */
    public void atualizar(final ApiInterface apiInterface, boolean forcarImportacao) {
        if (apiInterface == null) {
            throw new RuntimeException("Interface nula. Não é possível executar");
        }

        this.apiInterface = apiInterface;

        try {
            OneTimeWorkRequest checklist = new OneTimeWorkRequest.Builder(ChecklistImportacaoWorker.class)
                    .setInputData(new Data.Builder().putBoolean(ChecklistImportacaoWorker.DATA_FORCE, forcarImportacao).build()).build();

            apiInterface.onProgress(0, "Estamos carregando registros de Checklist da base. Isso pode demorar alguns segundos");
            // Recorded so onChanged can recognise when this call's work ends.
            idTrabalho = checklist.getId();

            // KEEP leaves an unfinished run under this name in place and drops this request.
            WorkManager.getInstance(apiInterface.getActivity())
                    .beginUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, checklist)
                    .enqueue();

            // Detaches from the LiveData of an earlier call so only the latest one is followed.
            if (workInfosLiveData != null) {
                workInfosLiveData.removeObserver(this);
            }
            workInfosLiveData = WorkManager.getInstance(apiInterface.getActivity()).getWorkInfosForUniqueWorkLiveData(WORK_NAME);
            workInfosLiveData.observeForever(this);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Funcoes.mostrarNotificacao(apiInterface.getActivity(),
                    R.string.notificacoes_atualizacao_id,
                    "Atualizando Checklist",
                    "Falha ao localizar os registros para exportação",
                    true, tipoNotificacao);
        }
    }

    @Override
    public void onChanged(List<WorkInfo> workInfos) {
        // Nothing is shown before atualizar has set apiInterface.
        if (apiInterface == null) {
            return;
        }

        WorkInfo workInfo = Funcoes.getWorkInfoAtual(workInfos);

        // A finished WorkInfo of an earlier run may come first; only this call's work ends the
        // observation.
        if (workInfo.getState().isFinished() && workInfosLiveData != null && workInfo.getId().equals(idTrabalho)) {
            // Removal happens before the switch, so the final state is still handled below, and
            // apiInterface stays set.
            workInfosLiveData.removeObserver(this);
        }

        // ENQUEUED and BLOCKED states match no case and get no handling.
        switch (workInfo.getState()) {
            case RUNNING:
                String msg = workInfo.getProgress().hasKeyWithValueOfType(ChecklistImportacaoWorker.DATA_MSG, String.class) ? workInfo.getProgress().getString(ChecklistImportacaoWorker.DATA_MSG) : "Aguarde enquanto atualizamos os checklists";
                Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Checklist", msg, false, tipoNotificacao);
                break;
            case CANCELLED:
            case FAILED:
                // The worker's failure message is shown when present; otherwise the notification
                // is removed.
                if (workInfo.getOutputData().hasKeyWithValueOfType(ChecklistImportacaoWorker.DATA_MSG, String.class)) {
                    Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Checklist", workInfo.getOutputData().getString(ChecklistImportacaoWorker.DATA_MSG), true, tipoNotificacao);
                } else {
                    Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                }
                break;
            case SUCCEEDED:
                Funcoes.cancelarNotificacao(apiInterface.getActivity(), tipoNotificacao);
                // Success reaches the caller as an empty result string.
                apiInterface.onResult("");
                break;
        }
    }
}
