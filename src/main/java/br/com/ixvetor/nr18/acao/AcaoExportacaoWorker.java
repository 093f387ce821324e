/*
 * A background WorkManager job that sends every action pending export to the server. It gets the
 * list from AcaoService and reloads each action through an ORMLite DAO. It uploads that action's
 * local photos with enviarFoto and posts the action only if that step succeeded, then marks it
 * exported with a new version. Progress is published as one text message per action. The final
 * Result carries DATA_MSG with an error text, or DATA_NO_DATA when nothing was pending. A failed
 * action does not stop the loop, but a database or network exception ends the job at once.
 */
package br.com.ixvetor.nr18.acao;

import android.content.Context;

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
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

public class AcaoExportacaoWorker extends Worker {

    /**
     * Key for output and progress messages; DATA_NO_DATA is a separate key so a caller can tell an
     * empty export from an error.
     */
    public static final String DATA_MSG = "msg";
    public static final String DATA_NO_DATA = "nodata";

    public AcaoExportacaoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        AcaoService service = new AcaoService();
        List<Acao> acoes;

        try {
            acoes = service.listarParaExportacao();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            return Result.failure(new Data.Builder().putString(DATA_MSG, e.getMessage()).build());
        }

        // Nothing pending is reported as a failure, but under DATA_NO_DATA instead of DATA_MSG.
        if (acoes == null || acoes.isEmpty()) {
            return Result.failure(new Data.Builder().putString(DATA_NO_DATA, Moblean.getContext().getString(R.string.nada_para_exportar)).build());
        }

        try {
            String errorMsg = "";
            Dao<Acao, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Acao.class);

            for (int i = 0; i < acoes.size(); i++) {
                // Each action is read again by id from the database before it is sent.
                Acao acao = dao.queryForId(acoes.get(i).getId());

                // The counter is 1-based: the second of five actions shows "2 de 5".
                setProgressAsync(new Data.Builder()
                        .putString(DATA_MSG, String.format("Aguarde. Enviando %s de %s Acidentes de Trabalho", (i + 1), acoes.size()))
                        .build());
                Result resultFotos = enviarFoto(acao);
                // The action is posted only when enviarFoto returned success, so it already
                // carries the server paths written back for its photos.
                if (resultFotos.equals(Result.success())) {
                    AcaoAPI acaoAPI = BaseAPI.getClient().create(AcaoAPI.class);
                    Response<Void> r = acaoAPI.set(acao,"id").execute();
                    if (r.isSuccessful()) {
                        // The exported flag and a version taken from the current time are saved
                        // only after the server accepted the action.
                        acao.setExportado(true);
                        acao.setVersao(System.currentTimeMillis());
                        dao.update(acao);
                        continue;
                    }
                    // errorMsg is overwritten on each failure and never cleared, so once any
                    // action fails the job fails, reporting the last failure's message.
                    errorMsg = r.errorBody().string();
                } else {
                    String fotoMsg = resultFotos.getOutputData().getString(DATA_MSG);
                    // Falls back to the Result's own text when the photo failure carried no
                    // message.
                    errorMsg = Strings.isNullOrEmpty(fotoMsg) ? resultFotos.toString() : fotoMsg;
                }
            }
            if (errorMsg.isEmpty()) {
                return Result.success();
            }
            return Result.failure(new Data.Builder().putString(DATA_MSG, errorMsg).build());
        } catch (SQLException | IOException e) {
            Crashlytics.logException(e);
            return Result.failure(new Data.Builder().putString(DATA_MSG, e.getMessage()).build());
        }
    }

    /**
     * Returns success when the action has no photos or every local photo was uploaded or skipped;
     * otherwise it returns failure with the last server error or exception message.
     */
    private Result enviarFoto(Acao acao) {
        try {
            if (acao.getFotos() != null && !acao.getFotos().isEmpty()) {
                String errorMsg = "";
                for (AcaoFoto foto : acao.getFotos()) {
                    // Paths starting with http are treated as already on the server and are not
                    // uploaded again.
                    if (!Strings.nullToEmpty(foto.getCaminhoFoto()).startsWith("http")) {
                        byte[] image = Funcoes.carregarArquivo(foto.getCaminhoFoto());
                        if (image == null) {
                            // A file that cannot be loaded is skipped and does not count as an
                            // error.
                            continue;
                        }
                        AcaoAPI acaoAPI = BaseAPI.getClient().create(AcaoAPI.class);
                        Dao<AcaoFoto, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcaoFoto.class);
                        MultipartBody.Part body =
                                MultipartBody.Part.createFormData("arquivo", FuncoesImagem.tratarCaminho(foto.getCaminhoFoto()), RequestBody.create(MediaType.parse("image/*"), image));
                        // Sent as multipart field "arquivo", named by tratarCaminho, under the id
                        // of the owning action.
                        Response<ArquivoDTO> r = acaoAPI.uploadFotoAcao(foto.getAcao().getId(), body).execute();
                        if (r.isSuccessful() && r.body() != null) {
                            ArquivoDTO arquivoDTO = r.body();
                            try {
                                // The stored path is replaced with the server path in the
                                // acao_foto row and in the object, so the action posted next
                                // carries it. A failure here is only logged, and the photo still
                                // counts as sent.
                                UpdateBuilder<AcaoFoto, UUID> ub = dao.updateBuilder().updateColumnValue(AcaoFoto.COLUNA_CAMINHO_FOTO, arquivoDTO.getCaminho());
                                ub.where().eq("id", foto.getId());
                                ub.update();
                                foto.setCaminhoFoto(arquivoDTO.getCaminho());
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                            continue;
                        }
                        errorMsg = r.errorBody().string();
                    }
                }
                if (errorMsg.isEmpty()) {
                    return Result.success();
                }
                return Result.failure(new Data.Builder().putString(DATA_MSG, errorMsg).build());
            }
        } catch (SQLException | IOException e) {
            Crashlytics.logException(e);
            return Result.failure(new Data.Builder().putString(DATA_MSG, e.getMessage()).build());
        }

        // Reached when the action has no photos.
        return Result.success();
    }
}
