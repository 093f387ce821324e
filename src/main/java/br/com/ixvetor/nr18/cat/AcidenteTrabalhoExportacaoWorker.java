/*
 * Runs as a WorkManager job that sends the work-accident records pending export to the server.
 * doWork gets the pending list from AcidenteTrabalhoService and re-reads each record by id. It
 * uploads the record's local photos through enviarFoto, and only then posts the record through
 * AcidenteTrabalhoAPI.salvar. On success it marks the record exported, stamps versao with the
 * current time, saves it and marks its investigation participants exported. It reports per-record
 * progress, and any failure ends the job as failure with a message under DATA_MSG; an empty
 * pending list fails with DATA_NO_DATA instead, so callers can tell that nothing needed sending.
 */
package br.com.ixvetor.nr18.cat;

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
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.FuncoesImagem;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

public class AcidenteTrabalhoExportacaoWorker extends Worker {

    public AcidenteTrabalhoExportacaoWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * Key for the progress text and for the failure message.
     */
    public static final String DATA_MSG = "msg";
    /**
     * Its presence in the output means there was nothing to export, not that an upload failed.
     */
    public static final String DATA_NO_DATA = "nodata";

    @NonNull
    @Override
    public Result doWork() {
        AcidenteTrabalhoService service = new AcidenteTrabalhoService();
        List<AcidenteTrabalho> acidentesTrabalho = null;
        try {
            // A database error while listing ends the job before anything is sent.
            acidentesTrabalho = service.listarParaExportacao();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            return Result.failure(new Data.Builder().putString(DATA_MSG, e.getMessage()).build());
        }
        if (acidentesTrabalho != null && !acidentesTrabalho.isEmpty()) {
            try {
                Dao<AcidenteTrabalho, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteTrabalho.class);
                String msg = "";
                for (int i = 0; i < acidentesTrabalho.size(); i++) {
                    // The freshly read instance, not the listed one, is what gets uploaded and
                    // updated.
                    AcidenteTrabalho acidenteTrabalho = dao.queryForId(acidentesTrabalho.get(i).getId());

                    // Counts from 1, so the second of five records shows "Enviando 2 de 5".
                    setProgressAsync(new Data.Builder().putString(DATA_MSG, String.format("Aguarde. Enviando %s de %s Acidentes de Trabalho", i + 1, acidentesTrabalho.size())).build());

                    Result resultFotos = enviarFoto(acidenteTrabalho);
                    // enviarFoto reports success with a Result.success() that has no output data,
                    // which equals this one; a photo failure skips the record, which stays
                    // unexported for the next run.
                    if (resultFotos.equals(Result.success())) {
                        Call<Void> callAPI = BaseAPI.getClient().create((AcidenteTrabalhoAPI.class)).salvar(acidenteTrabalho.getId(), "id", acidenteTrabalho);
                        retrofit2.Response<Void> responseAPI = callAPI.execute();

                        if (responseAPI.isSuccessful()) {
                            acidenteTrabalho.setExportado(true);
                            // The new versao is the time shown as "alterado em" in the list.
                            acidenteTrabalho.setVersao(System.currentTimeMillis());
                            dao.update(acidenteTrabalho);
                            // Its result is ignored; that method returns success even when its
                            // updates fail.
                            updateAttendeesIfNeeded(acidenteTrabalho);
                        } else {
                            // Only the latest failure message is kept, and the loop goes on to the
                            // next record.
                            msg = responseAPI.errorBody().string();
                        }
                    } else {
                        String fotoMsg = resultFotos.getOutputData().getString(DATA_MSG);
                        // Falls back to the Result's text when the photo failure carried no
                        // message.
                        msg = Strings.isNullOrEmpty(fotoMsg) ? resultFotos.toString() : fotoMsg;
                    }
                }
                // Success only when no record or photo failed during this run.
                if (msg.isEmpty()) {
                    return Result.success();
                } else {
                    return Result.failure(new Data.Builder().putString(DATA_MSG, msg).build());
                }

            } catch (SQLException | IOException e) {
                Crashlytics.logException(e);
                return Result.failure(new Data.Builder().putString(DATA_MSG, e.getMessage()).build());
            }
        } else {
            return Result.failure(new Data.Builder().putString(DATA_NO_DATA, Moblean.getContext().getString(R.string.nada_para_exportar)).build());
        }
    }

    /**
     * After a record is exported, marks each linked participant worker as exported in the local
     * database, skipping null participants and those already exported. SQL errors are logged and
     * swallowed, and it returns success in every case.
     */
    private Result updateAttendeesIfNeeded(AcidenteTrabalho acidenteTrabalho) {
        if (acidenteTrabalho.getParticipantes() == null || acidenteTrabalho.getParticipantes().isEmpty()) {
            return Result.success();
        }
        try {
            Dao<Trabalhador, UUID> trabalhadorDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
            for (AcidenteInvestigacaoParticipante participante : acidenteTrabalho.getParticipantes()) {
                if (participante.getParticipante() == null || participante.getParticipante().isExportado()) {
                    continue;
                }
                participante.getParticipante().setExportado(true);
                trabalhadorDao.update(participante.getParticipante());
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        return Result.success();
    }

    /**
     * Uploads each photo of the record that still has a local path. Paths that cannot be read
     * (null bytes) are skipped without error. On a successful upload, the server path replaces
     * caminhoImagem both in the database and in the in-memory photo, so the record sent afterwards
     * by salvar carries the remote path. Any failed upload makes the whole step fail, with the
     * last error body as its message.
     */
    private Result enviarFoto(AcidenteTrabalho acidenteTrabalho) {
        try {
            if (acidenteTrabalho.getFotos() == null || acidenteTrabalho.getFotos().isEmpty()) {
                return Result.success();
            }

            String msg = "";
            for (AcidenteFoto foto : acidenteTrabalho.getFotos()) {
                // Fotos com caminho remoto já foram enviadas
                if (Strings.nullToEmpty(foto.getCaminhoImagem()).startsWith("http")) {
                    continue;
                }
                byte[] bytes = Funcoes.carregarArquivo(foto.getCaminhoImagem());
                if (bytes == null) {
                    continue;
                }

                AcidenteTrabalhoAPI api = BaseAPI.getClient().create(AcidenteTrabalhoAPI.class);
                // Created again for each photo that is sent.
                Dao<AcidenteFoto, UUID> daoAcidenteFoto = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), AcidenteFoto.class);

                RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), bytes);
                // The form field is "arquivo", and the file name comes from
                // FuncoesImagem.tratarCaminho applied to the local path.
                MultipartBody.Part body = MultipartBody.Part.createFormData("arquivo", FuncoesImagem.tratarCaminho(foto.getCaminhoImagem()), requestFile);
                // The accident id is read through the photo's own back reference to its record.
                Call<ArquivoDTO> uploadAPI = api.uploadImagem(foto.getAcidenteTrabalho().getId(), body);

                retrofit2.Response<ArquivoDTO> response = uploadAPI.execute();

                if (response.isSuccessful() && response.body() != null) {
                    ArquivoDTO arquivoDTO = response.body();

                    // A failure updating the database is only logged and does not count as a
                    // failed photo; the in-memory path then stays local.
                    try {
                        UpdateBuilder<AcidenteFoto, UUID> updateBuilder = daoAcidenteFoto.updateBuilder();
                        updateBuilder.updateColumnValue("caminhoImagem", arquivoDTO.getCaminho());
                        Where<AcidenteFoto, UUID> where = updateBuilder.where();
                        where.eq("id", foto.getId());
                        updateBuilder.update();

                        foto.setCaminhoImagem(arquivoDTO.getCaminho());
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                    }
                } else {
                    // The loop continues to the remaining photos; a later failure replaces this
                    // message.
                    msg = response.errorBody().string();
                }
            }

            if (msg.isEmpty()) {
                return Result.success();
            } else {
                return Result.failure(new Data.Builder().putString(DATA_MSG, msg).build());
            }

        } catch (SQLException | IOException e) {
            Crashlytics.logException(e);
            return Result.failure(new Data.Builder().putString(DATA_MSG, e.getMessage()).build());
        }
    }
}
