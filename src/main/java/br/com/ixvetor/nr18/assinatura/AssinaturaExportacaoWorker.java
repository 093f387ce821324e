/*
 * Runs as a WorkManager job that sends pending signatures to the server. doWork gets the records
 * to export from AssinaturaService. For each one it first uploads the image, which swaps the local
 * path for the server's and saves the row, and then sends the whole record with a PUT and marks it
 * exported. The upload must come first, because the PUT carries the path and size that the upload
 * wrote into the same object. Failure messages from every record are collected, and the job fails
 * once at the end, so one bad record does not stop the others.
 */
package br.com.ixvetor.nr18.assinatura;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.arquivo.ArquivoDTO;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.FuncoesImagem;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

public class AssinaturaExportacaoWorker extends Worker {
    public static final String DATA_MSG = "msg";
    public static final String DATA_NO_DATA = "nodata";

    /**
     * Returns success when the path already starts with http or when both the upload and the local
     * save worked; each failure carries its text under DATA_MSG.
     */
    private Result enviarAssinatura(Assinatura assinatura) {
        try {
            Dao<Assinatura, UUID> assinaturaDao = DaoManager.createDao(
                    BaseHelper.getInstance().getConnectionSource(), Assinatura.class);
            if (Strings.isNullOrEmpty(assinatura.getCaminhoAssinatura())) {
                // sem arquivo local: marca como removido para não tentar enviar de novo
                assinatura.setCaminhoAssinatura("removido");
                assinatura.setExportado(true);
                assinaturaDao.update(assinatura);
                // Returns failure although the row was saved, so doWork skips the PUT for this
                // record and reports the message.
                return Result.failure(new Data.Builder()
                        .putString(DATA_MSG, "Caminho não encontrado")
                        .build());
            } else if (Strings.nullToEmpty(assinatura.getCaminhoAssinatura()).startsWith("http")) {
                // arquivo já está no servidor
                return Result.success();
            }
            // A new service and DAO are made on each call; the blocking execute below is allowed
            // because doWork runs off the main thread.
            AssinaturaAPI service = BaseAPI.getClient().create(AssinaturaAPI.class);
            // Sends the image bytes in form field arquivo; the file name comes from the local path
            // through FuncoesImagem.tratarCaminho.
            MultipartBody.Part part = MultipartBody.Part.createFormData("arquivo",
                    FuncoesImagem.tratarCaminho(assinatura.getCaminhoAssinatura()),
                    RequestBody.create(MediaType.parse("image/*"), assinatura.getImagem()));
            Response<ArquivoDTO> response = service.uploadAssinatura(assinatura.getIdAssinante(),
                    assinatura.getTipo(), part).execute();
            // Success needs both a 2xx status and a body, since the new path and size are read
            // from it.
            if (response.isSuccessful() && response.body() != null) {
                try {
                    ArquivoDTO arquivoDTO = response.body();
                    assinatura.setCaminhoAssinatura(arquivoDTO.getCaminho());
                    assinatura.setAssinadoEm(System.currentTimeMillis());
                    assinatura.setVersao(System.currentTimeMillis());
                    assinatura.setTamanhoArquivo(arquivoDTO.getTamanho());
                    // Drops the uploaded bytes from the row; from here on, the server path is the
                    // record's only file reference.
                    assinatura.setImagem(null);
                    assinaturaDao.update(assinatura);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    return Result.failure(new Data.Builder()
                            .putString(DATA_MSG, e.getMessage())
                            .build());
                }
                return Result.success();
            } else {
                return Result.failure(new Data.Builder()
                        .putString(DATA_MSG, response.errorBody().string())
                        .build());
            }

        } catch (SQLException | IOException e) {
            Crashlytics.logException(e);
            return Result.failure(new Data.Builder()
                    .putString(DATA_MSG, e.getMessage())
                    .build());
        }
    }

    /**
     * Sends the whole record with PUT v2/assinaturas/{id}, and only on a successful status sets
     * exportado and saves; any exception, including a failed save, becomes a failure carrying its
     * message.
     */
    private Result exportarAssinatura(Assinatura assinatura) {
        try {
            Dao<Assinatura, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class);
            AssinaturaAPI service = BaseAPI.getClient().create(AssinaturaAPI.class);
            Response<Void> response = service.enviar(assinatura.getId(), assinatura).execute();
            if (response.isSuccessful()) {
                assinatura.setExportado(true);
                dao.update(assinatura);
                return Result.success();
            } else
                return Result.failure(new Data.Builder().putString(DATA_MSG, response.errorBody().string()).build());
        } catch (Exception e) {
            Crashlytics.logException(e);
            return Result.failure(new Data.Builder()
                    .putString(DATA_MSG, e.getMessage())
                    .build());
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        List<Assinatura> assinaturas;
        try {
            assinaturas = new AssinaturaService().listarParaExportacao();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            return Result.failure(new Data.Builder()
                    .putString(DATA_MSG, e.getMessage())
                    .build());
        }
        // A null or empty list ends in success with text under nodata instead of DATA_MSG, so a
        // caller can tell that nothing was sent.
        if (assinaturas != null && !assinaturas.isEmpty()) {
            try {
                Log.i(Moblean.PACOTE_MOBLEAN, "AssinaturaActivity:exportar: Iniciou exportacao registros: " + assinaturas.size());
                String error = "";
                for (Assinatura assinatura : assinaturas) {
                    Result sendOK = enviarAssinatura(assinatura);
                    // Preset failure under the nodata key, so when the upload fails this adds
                    // nothing to error: its DATA_MSG is null, and nullToEmpty turns that into an
                    // empty string.
                    Result exportOK = Result.failure(new Data.Builder()
                            .putString("nodata", "Sem dados")
                            .build());
                    // WorkManager results compare by type and output data, so only a success with
                    // no data matches; the upload's successes carry none.
                    if (sendOK.equals(Result.success()))
                        exportOK = exportarAssinatura(assinatura);
                    else
                        error += Strings.nullToEmpty(sendOK.getOutputData().getString(DATA_MSG));
                    if (!exportOK.equals(Result.success()))
                        error += Strings.nullToEmpty(exportOK.getOutputData().getString(DATA_MSG));
                }
                // Messages are joined with no separator, for example "Caminho não encontrado"
                // followed by an error body; any text makes the whole job fail, even when other
                // records went through.
                if (!error.isEmpty())
                    throw new Exception(error);
                return Result.success();
            } catch (Exception e) {
                Crashlytics.logException(e);
                return Result.failure(new Data.Builder()
                        .putString(DATA_MSG, e.getMessage())
                        .build());
            }
        } else
            return Result.success(new Data.Builder()
                    .putString("nodata", Moblean.getContext().getString(R.string.nada_para_exportar))
                    .build());
    }

    /**
     * The constructor WorkManager calls to build the job; the worker keeps no state of its own
     * between records.
     */
    public AssinaturaExportacaoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }
}
