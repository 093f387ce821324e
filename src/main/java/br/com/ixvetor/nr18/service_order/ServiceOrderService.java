/*
 * Runs the service order import as unique background work and passes its progress to an
 * ApiInterface callback. update stores the callback, enqueues ServiceOrderImportWorker under a
 * fixed unique name, records the request id and observes that unique work's LiveData with a
 * lifecycle-free observer. Each change goes to onChanged, which picks the current WorkInfo through
 * Funcoes.getWorkInfoAtual, reports progress, shows or clears notifications, and detaches the
 * observer once the recorded request finishes. While the work runs, confirmSlowUpdate can offer to
 * cancel a large import. findByRoleId is a separate database lookup.
 */
package br.com.ixvetor.nr18.service_order;

import android.app.AlertDialog;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.nr18.mte.OcupacaoProjeto;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

public class ServiceOrderService {
    private final int notificationType = TipoNotificacao.SERVICE_ORDER_UPDATE;
    /**
     * Set the first time the slow-update dialog is shown and never cleared here, so each instance
     * shows it at most once.
     */
    private boolean confirmLoad = false;
    private ApiInterface apiInterface;
    private static final String WORK_NAME_IMPORT = "service-order-import";
    private static final String WORK_NAME_EXPORT = "service-order-export";
    private LiveData<List<WorkInfo>> importLiveData;
    /**
     * Held in a field so the same instance can later be passed to removeObserver; a fresh lambda
     * would not match the registered one.
     */
    private final Observer<List<WorkInfo>> importObserver = workInfos -> onChanged(WORK_NAME_IMPORT,workInfos);
    private UUID importId;
    private void confirmSlowUpdate(String uniqName,WorkInfo workInfo) {
        long quantity = getQuantity(workInfo);
        // The count must be strictly above 1000: a count of 1500 shows the dialog and exactly 1000
        // does not. A missing or finishing activity skips it without setting the flag.
        if(!confirmLoad && quantity > 1000 && apiInterface.getActivity() != null && !apiInterface.getActivity().isFinishing()) {
            confirmLoad = true;
            new AlertDialog.Builder(apiInterface.getActivity())
                    .setTitle("Atualização demorada")
                    .setMessage(String.format("Esta atualização possui %s registros e para que tudo ocorra de maneira adequada, recomendamos que aguarde sua finalização antes de continuar. Se preferir, você pode interrompê-la",quantity))
                    .setPositiveButton(R.string.cancelar,(di,i)->{
                        // The button labelled cancelar stops the work by its unique name, which
                        // later reaches onChanged as CANCELLED.
                        WorkManager.getInstance(apiInterface.getActivity()).cancelUniqueWork(uniqName);
                    }).setNegativeButton(R.string.continuar,null)
                    .show();
        }
    }

    @Nullable
    private static String getMessage(WorkInfo workInfo) {
        // Falls back to a default waiting text until the worker publishes a String under "msg".
        return workInfo.getProgress().hasKeyWithValueOfType("msg", String.class) ? workInfo.getProgress().getString("msg") : "Aguarde enquanto atualizamos as ordens de serviço";
    }
    @Nullable
    private static int getProgress(WorkInfo workInfo) {
        // Yields 0 when "progress" is absent or not stored as an Integer.
        return workInfo.getProgress().hasKeyWithValueOfType("progress", Integer.class) ? workInfo.getProgress().getInt("progress", 0) : 0;
    }
    @Nullable
    private static long getQuantity(WorkInfo workInfo) {
        // "count" must be stored as a Long; an absent key or any other type reads as 0, so the
        // dialog never appears.
        return workInfo.getProgress().hasKeyWithValueOfType("count", Long.class) ? workInfo.getProgress().getLong("count",0) : 0;
    }
    /**
     * Returns null both when no role has the id and when the query throws SQLException, so callers
     * cannot tell the two apart.
     */
    public ServiceOrder findByRoleId(UUID id) {
        try {
            OcupacaoProjeto role = DaoManager.<Dao<OcupacaoProjeto, UUID>, OcupacaoProjeto>createDao(BaseHelper.getInstance().getConnectionSource(), OcupacaoProjeto.class).queryForId(id);
            return role == null ? null : role.getServiceOrder();
        } catch (SQLException e) {
            return null;
        }
    }

    public void onChanged(String uniqName,List<WorkInfo> workInfos) {
        // Changes arriving before any update call has stored a callback are ignored.
        if (apiInterface == null) return;
        WorkInfo inf = Funcoes.getWorkInfoAtual(workInfos);
        // The observer is detached only when the finished entry is the request recorded by the
        // last update call.
        if (inf.getState().isFinished() && inf.getId().equals(importId) && importLiveData != null) {
            importLiveData.removeObserver(importObserver);
            importLiveData = null;
        }
        String msg;
        // ENQUEUED and BLOCKED states match no case and change nothing.
        switch (inf.getState()){
            case RUNNING:
                msg = getMessage(inf);
                apiInterface.onProgress(getProgress(inf),msg);
                confirmSlowUpdate(uniqName,inf);
                // The export name selects the export notification; any other name, including the
                // import, uses the regular update notification.
                if(WORK_NAME_EXPORT.equals(uniqName)) {
                    Funcoes.mostrarNotificacaoExportacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Exportando Ordem de Serviço", msg, false, notificationType);
                }else {
                    Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Ordem de Serviço", msg, false, notificationType);
                }
                break;
            case FAILED:
            case CANCELLED:
                // Progress is reset to 0 with no message; a "msg" in the output data stays as a
                // notification with the flag set to true, otherwise the notification is cleared.
                apiInterface.onProgress(0,null);
                if (inf.getOutputData().hasKeyWithValueOfType("msg", String.class)) {
                    msg = inf.getOutputData().getString("msg");
                    Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Ordem de Serviço", msg, true, notificationType);
                } else {
                    Funcoes.cancelarNotificacao(apiInterface.getActivity(), notificationType);
                }
                break;
            case SUCCEEDED:
                Funcoes.cancelarNotificacao(apiInterface.getActivity(), notificationType);
                // Completion is reported with an empty string as the result.
                apiInterface.onResult("");
        }
    }

    public void update(ApiInterface apiInterface) {
        update(apiInterface, false);
    }

    /**
     * Throws before any field is changed when the callback is null.
     */
    public void update(ApiInterface apiInterface, boolean forceUpdate) {
        if (apiInterface == null)
            throw new RuntimeException("Interface nula. Não é possível executar");
        this.apiInterface = apiInterface;
        try {
            // forceUpdate reaches the worker as the boolean input "force".
            OneTimeWorkRequest importWorkRequest = new OneTimeWorkRequest.Builder(ServiceOrderImportWorker.class).setInputData(new Data.Builder().putBoolean("force", forceUpdate).build()).build();
            apiInterface.onProgress(0, "Estamos carregando registros de Ordem de Serviço da base. Isso pode demorar alguns segundos");
            // With the KEEP policy, an import already pending under this name is kept and this new
            // request is dropped.
            WorkManager.getInstance(apiInterface.getActivity()).beginUniqueWork(WORK_NAME_IMPORT, ExistingWorkPolicy.KEEP, importWorkRequest).enqueue();
            importId = importWorkRequest.getId();
            // Removing the previous registration stops a repeated update call from delivering
            // every change twice.
            if (importLiveData != null) importLiveData.removeObserver(importObserver);
            importLiveData = WorkManager.getInstance(apiInterface.getActivity()).getWorkInfosForUniqueWorkLiveData(WORK_NAME_IMPORT);
            // observeForever is not tied to a lifecycle, so the observer stays attached until
            // onChanged or the next update removes it.
            importLiveData.observeForever(importObserver);
        } catch (Exception ex) {
            // Any failure while enqueueing is logged and reported as an error notification instead
            // of being thrown.
            Crashlytics.logException(ex);
            Funcoes.mostrarNotificacao(apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando Ordens de Serviço", "Falha ao localizar os registros para exportação", true, notificationType);
        }
    }

}
