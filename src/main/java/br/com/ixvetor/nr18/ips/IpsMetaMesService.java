/*
 * Starts the IpsMetaMes import worker as unique work and passes its state changes on to
 * notifications, messages and the ApiInterface callback. atualizar enqueues the request, keeps its
 * id and registers the service itself as an observer on the unique work's WorkInfo list; that
 * observer is not tied to a lifecycle. onChanged then turns RUNNING progress into a notification,
 * failure or cancellation into messages, and success into the saved version preference.
 * localizarPorIdUsuario separately reads the logged user's main goal for the current year from the
 * local database.
 */
package br.com.ixvetor.nr18.ips;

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
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.ApiInterface;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.Preferencias;
import br.com.ixvetor.utils.TipoNotificacao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;

public class IpsMetaMesService implements Observer<List<WorkInfo>> {
    /**
     * Unique name used for every enqueue. With ExistingWorkPolicy.KEEP, a new request is dropped
     * while work under this name is still pending or running.
     */
    private static final String WORK_NAME = "importacao-ips-meta-mes";
    // Tipo para notificacao de atualizacao
    private int tipoNotificacao = TipoNotificacao.ATUALIZACAO_IPS_META_MES;
    // Interface de callback
    private ApiInterface apiInterface;

    // Chamada de serviço
    private Call<PageableResponse<IpsMetaMes>> callImportar;

    // LiveData observada atualmente
    private LiveData<List<WorkInfo>> workInfosLiveData;
    /**
     * Id of the request built by the last atualizar call; onChanged detaches only when the
     * finished WorkInfo carries this id.
     */
    private UUID idWork;

    /**
     * Leaves apiInterface null, so onChanged ignores updates until atualizar supplies an
     * interface.
     */
    public IpsMetaMesService() {
    }

    public IpsMetaMesService(ApiInterface apiInterface) {
        this.apiInterface = apiInterface;
    }

    public void atualizar(ApiInterface apiInterface) {
        atualizar(apiInterface, false);
    }

    /**
     * Returns the first row with the logged user's id, type principal and the year from the device
     * calendar, or null when no row matches.
     */
    public IpsMetaMes localizarPorIdUsuario() throws SQLException {
        final int anoAtual = new GregorianCalendar().get(GregorianCalendar.YEAR);
        Dao<IpsMetaMes, UUID> metaDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), IpsMetaMes.class);
        return metaDao.queryBuilder().where().eq("idUsuario", Moblean.getUsuarioLogado().getId()).and().eq("tipo", "principal").and().eq("ano", anoAtual).queryForFirst();
    }
    /**
     * Atualiza os registros de ips meta da base de dados
     *
     * @param forcar Flag que indica se deseja forcar download de todos registros
     */

    public void atualizar(ApiInterface apiInterface, boolean forcar) {

        // The null check runs before the field is replaced, so a null argument leaves the previous
        // interface in place.
        if (apiInterface == null) {
            throw new RuntimeException("Interface nula. Não é possível executar");
        }
        this.apiInterface = apiInterface;

        try {

            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(IpsMetaMesImportacaoWorker.class)
                    .setInputData(new Data.Builder()
                            .putBoolean(IpsMetaMesImportacaoWorker.DATA_FORCE, forcar)
                            .build())
                    .build();
            // The callback hears about the start before the enqueue, so the caller sees progress 0
            // even when KEEP keeps an earlier request instead.
            this.apiInterface.onProgress(0, "Estamos carregando registros de IpsMetaMes da base. Isso pode demorar alguns segundos");
            WorkManager.getInstance(this.apiInterface.getActivity())
                    .beginUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, work)
                    .enqueue();
            this.idWork = work.getId();

            // observeForever is not bound to a lifecycle, so this instance keeps receiving updates
            // until it is removed. It is removed once its own work reaches a finished state, and
            // calling atualizar again on one service first removes it from the previous LiveData,
            // so updates are not duplicated.
            if (this.workInfosLiveData != null) {
                this.workInfosLiveData.removeObserver(this);
            }
            this.workInfosLiveData = WorkManager.getInstance(this.apiInterface.getActivity())
                    .getWorkInfosForUniqueWorkLiveData(WORK_NAME);
            this.workInfosLiveData.observeForever(this);
        } catch (Exception e) {
            // Errors while building or enqueuing the request are logged and shown as a
            // notification instead of being thrown to the caller.
            Crashlytics.logException(e);
            Funcoes.mostrarNotificacao(this.apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Atualizando IpsMetaMes", "Falha ao localizar os registros para importação", true, tipoNotificacao);
        }
    }

    @Override
    public void onChanged(List<WorkInfo> workInfos) {
        if (this.apiInterface == null) {
            return;
        }
        // The WorkInfo chosen by Funcoes.getWorkInfoAtual drives the whole update. Detaching
        // happens before the switch, so the final state is still handled in this same call.
        WorkInfo workInfo = Funcoes.getWorkInfoAtual(workInfos);
        if (workInfo.getState().isFinished() && workInfo.getId().equals(this.idWork) && this.workInfosLiveData != null) {
            this.workInfosLiveData.removeObserver(this);
            this.workInfosLiveData = null;
        }
        String texto;
        // ENQUEUED and BLOCKED have no case and change nothing.
        switch (workInfo.getState()) {
            case RUNNING:
                texto = workInfo.getProgress().hasKeyWithValueOfType(IpsMetaMesImportacaoWorker.DATA_MSG, String.class) ? workInfo.getProgress().getString(IpsMetaMesImportacaoWorker.DATA_MSG) : "Aguarde enquanto processamos suas metas";
                Funcoes.mostrarNotificacaoExportacao(this.apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Metas de apontamento", texto, false, tipoNotificacao);
                break;
            case CANCELLED:
            case FAILED:
                // A DATA_MSG text is shown both as a persistent notification and as a message. A
                // DATA_NO_DATA text is shown only as a message and the notification is cleared.
                // Any other output just clears the notification.
                if (workInfo.getOutputData().hasKeyWithValueOfType(IpsMetaMesImportacaoWorker.DATA_MSG, String.class)) {
                    Funcoes.mostrarNotificacaoExportacao(this.apiInterface.getActivity(), R.string.notificacoes_atualizacao_id, "Metas de apontamento", workInfo.getOutputData().getString(IpsMetaMesImportacaoWorker.DATA_MSG), true, tipoNotificacao);
                    Funcoes.mostrarMensagem(this.apiInterface.getActivity(), workInfo.getOutputData().getString(IpsMetaMesImportacaoWorker.DATA_MSG));
                } else if (workInfo.getOutputData().hasKeyWithValueOfType(IpsMetaMesImportacaoWorker.DATA_NO_DATA, String.class)) {
                    Funcoes.mostrarMensagem(this.apiInterface.getActivity(), workInfo.getOutputData().getString(IpsMetaMesImportacaoWorker.DATA_NO_DATA));
                    Funcoes.cancelarNotificacao(this.apiInterface.getActivity(), tipoNotificacao);
                } else {
                    Funcoes.cancelarNotificacao(this.apiInterface.getActivity(), tipoNotificacao);
                }

                // onResult gets an empty string for failed and cancelled runs alike, just as for
                // success below.
                this.apiInterface.onResult("");
                break;
            case SUCCEEDED:
                // The version is stored only on success, so a failed or cancelled run fetches
                // again from the previous version next time.
                if (workInfo.getOutputData().hasKeyWithValueOfType(IpsMetaMesImportacaoWorker.DATA_NOVA_VERSAO, Long.class)) {
                    // Example: an unforced run started at time T outputs T as DATA_NOVA_VERSAO,
                    // and the next unforced run asks the server for records from T.
                    PreferenceManager.getDefaultSharedPreferences(Moblean.getContext()).edit().putLong(Preferencias.getParametroVersaoIpsMetaMes(), workInfo.getOutputData().getLong(IpsMetaMesImportacaoWorker.DATA_NOVA_VERSAO, 0)).apply();
                }
                Funcoes.cancelarNotificacao(this.apiInterface.getActivity(), tipoNotificacao);

                this.apiInterface.onResult("");
                break;
        }
    }
}
