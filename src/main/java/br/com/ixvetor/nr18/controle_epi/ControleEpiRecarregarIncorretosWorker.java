/*
 * Background job that replaces locally stored EPI deliveries flagged by
 * ControleEpiService.listarIncorretos with the server's copy. It fetches each record by id, one at
 * a time, and the response overwrites the local row. Progress text counts the records as it goes.
 */
package br.com.ixvetor.nr18.controle_epi;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.ixvetor.nr18.bean.ControleEpi;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Crashlytics;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class ControleEpiRecarregarIncorretosWorker extends Worker {

    public static final String DATA_MSG = "msg";
    public static final String DATA_NO_DATA = "nodata";

    public ControleEpiRecarregarIncorretosWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        ControleEpiService controleEpiService = new ControleEpiService();
        List<ControleEpi> controles = null;
        try {
            controles = controleEpiService.listarIncorretos();
        } catch (SQLException e) {
            Crashlytics.logException(e);

            return Result.failure(new Data.Builder()
                    .putString(ControleEpiRecarregarIncorretosWorker.DATA_MSG, e.getMessage())
                    .build());
        }

        // Having nothing to reload counts as success here, unlike in the export job.
        if (controles == null || controles.isEmpty()) {
            return Result.success();
        }

        // Logged as a non-fatal exception so that the count shows up in crash reporting.
        Crashlytics.logException(new Exception(String.format("RECARREGANDO %s CONTROLES DE EPI INCORRETOS", controles.size())));

        try {
            Dao<ControleEpi, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ControleEpi.class);

            for (int i = 0; i < controles.size(); i++) {
                ControleEpi c = controles.get(i);
                // The record is read again from the database by id, and that id is then used in
                // the request.
                c = dao.queryForId(c.getId());

                // The count is 1-based: the first of 3 records shows "1 de 3".
                setProgressAsync(new Data.Builder().putString(DATA_MSG, String.format("Aguarde. Recarregando %s de %s entregas de EPI", i + 1, controles.size())).build());

                Response<ControleEpi> response = BaseAPI.getClient().create(ControleEpiAPI.class).localizar(c.getId()).execute();

                // A failed or empty response leaves that local row unchanged and the loop moves
                // on, so the job can still end in success.
                if (response.isSuccessful() && response.body() != null) {
                    dao.update(response.body());
                }
            }


            return Result.success();
        } catch (SQLException | IOException e) {
            Crashlytics.logException(e);

            return Result.failure(new Data.Builder().putString(ControleEpiRecarregarIncorretosWorker.DATA_MSG, e.getMessage()).build());
        }
    }
}
