/*
 * Background job that sends locally pending EPI deliveries to the server. It loads them through
 * ControleEpiService and groups them by worker and delivery date. For each group it first uploads
 * the signature image if that image is still only local, then posts the group in one batch call.
 * Groups that succeed are marked exported, and the error texts of failing groups are joined, so
 * one bad group does not stop the others.
 */
package br.com.ixvetor.nr18.controle_epi;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.arquivo.ArquivoDTO;
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.bean.ControleEpi;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.FuncoesImagem;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

public class ControleEpiExportacaoWorker extends Worker {

    /**
     * Key for readable progress and error text. DATA_NO_DATA is set instead when there is nothing
     * to export, which lets the caller tell that case apart from an error.
     */
    public static final String DATA_MSG = "msg";
    public static final String DATA_NO_DATA = "nodata";

    public ControleEpiExportacaoWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        ControleEpiService controleEpiService = new ControleEpiService();
        List<ControleEpi> controles = null;
        try {
            controles = controleEpiService.listarParaExportacao();
        } catch (SQLException e) {
            Crashlytics.logException(e);

            return Result.failure(new Data.Builder()
                    .putString(ControleEpiExportacaoWorker.DATA_MSG, e.getMessage())
                    .build());
        }

        // An empty list is reported as a failure carrying only DATA_NO_DATA, not as a success.
        if (controles == null || controles.isEmpty()) {
            return Result.failure(new Data.Builder()
                    .putString(ControleEpiExportacaoWorker.DATA_NO_DATA, Moblean.getContext().getString(R.string.nada_para_exportar))
                    .build());
        }

        try {
            Dao<ControleEpi, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ControleEpi.class);

            // Collects error text from every failing group. Whether it is still empty at the end
            // decides between success and failure.
            String msg = "";

            setProgressAsync(new Data.Builder().putString(DATA_MSG, String.format("Aguarde. Enviando %s entregas de EPI", controles.size())).build());

            HashMap<String, List<ControleEpi>> mapaAgrupado = new HashMap<>();

            for (ControleEpi controleEpi : controles) {
                // The key is the worker id followed by the delivery date text. Deliveries to the
                // same worker on the same date therefore share one signature upload and one batch
                // request.
                String chave = controleEpi.getTrabalhador().getId().toString().concat(controleEpi.getDataEntrega().toString());

                if (mapaAgrupado.containsKey(chave)) {
                    mapaAgrupado.get(chave).add(controleEpi);
                } else {
                    List<ControleEpi> lista = new ArrayList<>();
                    lista.add(controleEpi);

                    mapaAgrupado.put(chave, lista);
                }
            }

            for (String chave : mapaAgrupado.keySet()) {
                List<ControleEpi> lista = mapaAgrupado.get(chave);

                Result resultAssinatura = enviarAssinaturas(lista);

                // A failure whose output has no message adds nothing here, so a group skipped that
                // way does not by itself make the run fail.
                if (!resultAssinatura.equals(Result.success())) {
                    msg = msg.concat(Strings.nullToEmpty(resultAssinatura.getOutputData().getString(DATA_MSG)));

                    continue;
                }


                // Runs synchronously on the worker thread. Email is requested only when the
                // group's first record has neither a signature path nor a signing time.
                Response<Void> response = BaseAPI.getClient().create(ControleEpiAPI.class).inserirOuAlterarEmLote(lista, lista.get(0).getCaminhoAssinatura() == null && lista.get(0).getAssinadoEm() == null).execute();

                if (response.isSuccessful()) {
                    // After a successful post, each record gets the current time as its version,
                    // which raises the MAX(versao) read by ControleEpiDao.ultimaVersao.
                    for (ControleEpi c : lista) {
                        c.setExportado(true);
                        c.setVersao(System.currentTimeMillis());

                        dao.update(c);
                    }
                } else {
                    // The server's error body is appended without a separator.
                    msg = msg.concat(response.errorBody().string());
                }
            }

            if (msg.isEmpty()) {
                return Result.success();
            } else {
                return Result.failure(new Data.Builder().putString(ControleEpiExportacaoWorker.DATA_MSG, msg).build());
            }

        } catch (SQLException | IOException e) {
            Crashlytics.logException(e);

            return Result.failure(new Data.Builder().putString(ControleEpiExportacaoWorker.DATA_MSG, e.getMessage()).build());
        }
    }

    /**
     * Decides the signature step for a group from its first record alone. Returns success when
     * there is nothing to upload, when the signature already has a server address, or after a
     * fresh upload, and failure otherwise.
     */
    private Result enviarAssinaturas(List<ControleEpi> controles) {
        try {
            ControleEpi controleEpi = controles.get(0);

            // Work is needed only when a local signature id exists and the record's path is not
            // yet an http address.
            if (controleEpi.getIdAssinatura() != null && !Strings.nullToEmpty(controleEpi.getCaminhoAssinatura()).startsWith("http")) {
                Dao<ControleEpi, UUID> daoControleEpi = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ControleEpi.class);
                Dao<Assinatura, UUID> daoAssinatura = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class);
                Assinatura assinatura = daoAssinatura.queryForId(controleEpi.getIdAssinatura());

                // Signature row gone: the records are marked "removido" and their ids cleared, so this
                // run skips the group and a later run sends it without a signature.
                if (assinatura == null) {
                    for (ControleEpi ce : controles) {
                        ce.setCaminhoAssinatura("removido");
                        ce.setIdAssinatura(null);
                        daoControleEpi.update(ce);
                    }

                    return Result.failure();
                } else {
                    // The signature row already holds a server address, so that address is copied
                    // to the records and no upload happens.
                    if (Strings.nullToEmpty(assinatura.getCaminhoAssinatura()).startsWith("http")) {
                        for (ControleEpi ce : controles) {
                            ce.setCaminhoAssinatura(assinatura.getCaminhoAssinatura());
                            daoControleEpi.update(ce);
                        }

                        return Result.success();
                    }
                }

                ControleEpiAPI controleEpiAPI = BaseAPI.getClient().create(ControleEpiAPI.class);

                // The form part is named arquivo. Its file name comes from the record's path
                // through FuncoesImagem.tratarCaminho, and its bytes are the stored signature
                // image.
                MultipartBody.Part imagem = MultipartBody.Part.createFormData("arquivo", FuncoesImagem.tratarCaminho(controleEpi.getCaminhoAssinatura()),
                        RequestBody.create(MediaType.parse("image/*"), assinatura.getImagem()));

                Response<ArquivoDTO> response = controleEpiAPI.uploadAssinatura(controleEpi.getTrabalhador().getId(), imagem).execute();

                if (response.isSuccessful() && response.body() != null) {
                    ArquivoDTO arquivoDTO = response.body();
                    UUID idAssinatura = controleEpi.getIdAssinatura();

                    // The records take the server path and drop the local id before the signature
                    // row is deleted. Errors here are only logged, because the upload has already
                    // succeeded.
                    try {
                        for (ControleEpi ce : controles) {
                            ce.setCaminhoAssinatura(arquivoDTO.getCaminho());
                            ce.setIdAssinatura(null);
                            daoControleEpi.update(ce);
                        }

                        daoAssinatura.deleteById(idAssinatura);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    return Result.success();
                } else {
                    // If the upload is rejected or has an empty body, the HTTP status message
                    // becomes the group's error text.
                    return Result.failure(new Data.Builder().putString(DATA_MSG, response.message()).build());
                }
            }
        } catch (SQLException | IOException e) {
            Crashlytics.logException(e);

            return Result.failure(new Data.Builder().putString(DATA_MSG, e.getMessage()).build());
        }

        // Reached when the first record has no local signature left to send.
        return Result.success();
    }
}
