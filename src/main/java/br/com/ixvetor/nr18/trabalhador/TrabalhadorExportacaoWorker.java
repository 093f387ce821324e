/*
 * A WorkManager job that loads the workers pending export from TrabalhadorService and sends each
 * one through TrabalhadorAPI.salvar. After each success it marks the record exported and stamps a
 * new version in the local database. Progress is published under DATA_MSG. Errors from all failed
 * records are concatenated into a single failure message. The job returns success only when no
 * record failed.
 */
package br.com.ixvetor.nr18.trabalhador;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Crashlytics;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

/**
 * Sends each unexported worker of the user's projects with one PUT, and marks it exported once the
 * server accepts it.
 */
public class TrabalhadorExportacaoWorker extends Worker {
    /**
     * Key for both the progress text and the error text.
     */
    public static final String DATA_MSG = "msg";
    /**
     * Used only for the empty case, so an observer can tell "nothing to send" apart from a real
     * error.
     */
    public static final String DATA_NO_DATA = "nodata";

    public TrabalhadorExportacaoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        List<Trabalhador> trabalhadores;

        try {
            trabalhadores = new TrabalhadorService().listarParaExportacao();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            return Result.failure(new Data.Builder()
                    .putString(DATA_MSG, e.getMessage())
                    .build()
            );
        }

        // Nothing to send is reported under DATA_NO_DATA, so TrabalhadorService.onChanged finds no
        // message and just cancels the notification.
        if (trabalhadores == null || trabalhadores.isEmpty()) {
            return Result.failure(new Data.Builder()
                    .putString(DATA_NO_DATA, Moblean.getContext().getString(R.string.nada_para_exportar))
                    .build()
            );
        }

        try {
            // One DAO serves every update in the loop.
            Dao<Trabalhador, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);

            String msgErro = "";
            for (int i = 0; i < trabalhadores.size(); i++) {
                // One failed record stays unexported for the next run and does not stop the others.
                try {
                    Trabalhador trabalhador = trabalhadores.get(i);

                    // i is zero-based, so the third of ten records reads "Enviando 3 de 10
                    // trabalhadores".
                    setProgressAsync(new Data.Builder()
                            .putString(DATA_MSG, String.format("Aguarde. Enviando %s de %s trabalhadores", i + 1, trabalhadores.size()))
                            .build()
                    );

                    Response<Void> response = BaseAPI.getClient().create(TrabalhadorAPI.class)
                            .salvar(trabalhador.getId(), trabalhador)
                            .execute();
                    if (!response.isSuccessful()) {
                        // A non-2xx reply becomes an exception carrying the error body text, or
                        // the status message when there is no body, so it is handled like any
                        // other failure below.
                        throw new Exception(response.errorBody() != null ? response.errorBody().string() : response.message());
                    }

                    // The record is marked exported only after the server has accepted it. versao
                    // takes the current time in milliseconds.
                    trabalhador.setExportado(true);
                    trabalhador.setVersao(System.currentTimeMillis());
                    dao.update(trabalhador);
                } catch (Exception e2) {
                    Crashlytics.logException(e2);
                    // Messages are appended with no separator. An exception without a message
                    // contributes its toString instead.
                    msgErro = msgErro.concat(Strings.isNullOrEmpty(e2.getMessage()) ? e2.toString() : e2.getMessage());
                }
            }

            // A single failure fails the whole run with all collected messages, while the records
            // already accepted stay marked exported.
            if (msgErro.isEmpty()) {
                return Result.success();
            } else {
                return Result.failure(new Data.Builder()
                        .putString(DATA_MSG, msgErro)
                        .build()
                );
            }
        } catch (SQLException e) {
            // The loop catches its own exceptions, including SQLException from update, so this
            // catch only sees a failure to create the DAO.
            Crashlytics.logException(e);
            return Result.failure(new Data.Builder()
                    .putString(DATA_MSG, e.getMessage())
                    .build()
            );
        }
    }
}
