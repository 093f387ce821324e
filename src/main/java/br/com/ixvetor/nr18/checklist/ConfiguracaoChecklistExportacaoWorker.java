/*
 * Uploads locally pending sectors and then sector groups to the server as a background WorkManager
 * job, marking each record as exported in the local database once the server accepts it. doWork
 * loads both pending lists through the services, then runs exportarSetores, and runs
 * exportarConfiguracoes only if the sector step succeeded. Both loops stop at the first error and
 * return a failure Result whose message is stored under DATA_MSG. Records sent before the error
 * keep their exported flag, so a later run carries on from the records that remain.
 */
package br.com.ixvetor.nr18.checklist;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.setor.SetorAPI;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class ConfiguracaoChecklistExportacaoWorker extends Worker {

    /**
     * Key for the error text that each failure Result of this worker carries in its output data.
     */
    public static final String DATA_MSG = "msg";

    public static final String DATA_NO_DATA = "nodata";

    @NonNull
    private static Result exportarConfiguracoes(List<br.com.ixvetor.nr18.bean.Grupo> listGrupos) {
        if (listGrupos != null && !listGrupos.isEmpty()) {
            for (br.com.ixvetor.nr18.bean.Grupo grupo : listGrupos) {
                try {
                    Dao<br.com.ixvetor.nr18.bean.Grupo, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), br.com.ixvetor.nr18.bean.Grupo.class);
                    SetorGrupoAPI setorGrupoAPI = BaseAPI.getClient().create(SetorGrupoAPI.class);
                    // The group goes as the request body, with "id" as the fields query parameter.
                    Response<br.com.ixvetor.nr18.bean.Grupo> response = setorGrupoAPI.salvar(grupo, "id").execute();
                    // A non-successful response is turned into an exception, so it takes the same
                    // catch path as network and database errors, with the text from
                    // BaseAPI.getMensagemErro.
                    if (!response.isSuccessful()) {
                        throw new Exception(BaseAPI.getMensagemErro(response));
                    }
                    // The flag is set only after the server accepted the record; if dao.update
                    // then throws, the worker fails even though the server already holds that
                    // group.
                    grupo.setExportado(true);
                    dao.update(grupo);
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                    // Returning here skips the remaining groups; groups already updated stay
                    // marked as exported.
                    return Result.failure(new Data.Builder().putString(DATA_MSG, ex.getMessage()).build());
                }
            }
            return Result.success();
        }
        return Result.success();
    }

    /**
     * Same loop as exportarConfiguracoes, applied to sectors through SetorAPI and a Setor DAO.
     */
    private Result exportarSetores(List<Setor> listSetores) {
        if (listSetores != null && !listSetores.isEmpty()) {
            for (Setor setor : listSetores) {
                try {
                    Dao<Setor, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Setor.class);
                    SetorAPI setorAPI = BaseAPI.getClient().create(SetorAPI.class);
                    Response<Setor> response = setorAPI.salvar(setor, "id").execute();
                    if (!response.isSuccessful()) {
                        throw new Exception(BaseAPI.getMensagemErro(response));
                    }
                    setor.setExportado(true);
                    dao.update(setor);
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                    return Result.failure(new Data.Builder().putString(DATA_MSG, ex.getMessage()).build());
                }
            }
            return Result.success();
        }
        return Result.success();
    }

    @NonNull
    @Override
    public Result doWork() {
        SetorGrupoService setorGrupoService = new SetorGrupoService();
        List<Setor> listSetores;
        List<br.com.ixvetor.nr18.bean.Grupo> listGrupos;

        try {
            // Both lists are read before any upload, so a query error ends the work with no
            // network call made.
            listSetores = new SetorService().listarParaExportacao();
            listGrupos = setorGrupoService.listarParaExportacao();
        } catch (SQLException ex) {
            Crashlytics.logException(ex);
            return Result.failure(new Data.Builder().putString(DATA_MSG, ex.getMessage()).build());
        }

        // Sectors go first; if they fail, that result is returned and the groups are not sent.
        Result resultSetores = exportarSetores(listSetores);
        if (!(resultSetores instanceof Result.Success)) {
            return resultSetores;
        }
        // Reached only when every sector was sent, or when there were none.
        return exportarConfiguracoes(listGrupos);
    }

    public ConfiguracaoChecklistExportacaoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }
}
