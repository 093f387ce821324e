/*
 * Uploads completed trainings that are waiting for export, as a background WorkManager job. doWork
 * lists the pending trainings. For each one it uploads every worker photo and training photo that
 * still has a local path, then posts the training itself. enviarTreinamento stores the server's
 * reply in treinamentoRealizadoResultado, and doWork reads that reply back to copy trabalhadores,
 * instrutores, datas and versao into the local record before marking it exported and saving it, so
 * the field is only meaningful right after a successful enviarTreinamento. A failure in one
 * training is logged and added to a combined message without stopping the others.
 */
package br.com.ixvetor.nr18.treinamento;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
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

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

public class TreinamentoRealizadoExportacaoWorker extends Worker {

    /**
     * Output key set only when there is nothing to export, so an observer can tell that case apart
     * from a real error carried under DATA_MSG.
     */
    public static final String DATA_NO_DATA = "nodata";
    /**
     * Key shared by the progress text and by every failure message.
     */
    public static final String DATA_MSG = "msg";
    /**
     * Body of the last 200 response to salvar; written by enviarTreinamento and read by doWork in
     * the same loop iteration.
     */
    public TreinamentoRealizado treinamentoRealizadoResultado;

    public TreinamentoRealizadoExportacaoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Dao<TreinamentoRealizado, UUID> dao;
            String mensagem = "";
            List<TreinamentoRealizado> treinamentos = new TreinamentoRealizadoService().listarParaExportacao();

            if (treinamentos == null || treinamentos.isEmpty()) {
                // An empty list still ends as a failure, but under DATA_NO_DATA instead of
                // DATA_MSG.
                return Result.failure(new Data.Builder().putString(DATA_NO_DATA, Moblean.getContext().getString(R.string.nada_para_exportar)).build());
            } else {
                // The DAO is created only when there is at least one training to update.
                dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizado.class);
            }

            // Each training has its own try block, so one that throws is logged, its message is
            // appended to mensagem, and the loop moves on to the next.
            for (int i = 0; i < treinamentos.size(); i++) {
                try {
                    TreinamentoRealizado treinamento = treinamentos.get(i);

                    // With 5 trainings and i = 1 the text reads "Enviando 2 de 5 treinamentos".
                    setProgressAsync(new Data.Builder().putString(DATA_MSG, String.format("Aguarde. Enviando %s de %s treinamentos", (i + 1), treinamentos.size())).build());

                    String erros = "";
                    // Photo failures do not stop the loop; they build up in erros and are checked
                    // only after the training has been posted.
                    for (TreinamentoRealizadoTrabalhador trabalhador : treinamento.getTrabalhadores()) {
                        Result resposta = enviarFoto(trabalhador);
                        if (!resposta.equals(Result.success())) {
                            erros += String.format("%s. Falha ao enviar foto do trabalhador %s", resposta.getOutputData().getString(DATA_MSG), trabalhador.getTrabalhador().getId());
                        }
                    }

                    // Iterates over an array taken from the fotos collection rather than over the
                    // collection itself.
                    for (TreinamentoRealizadoFoto foto : treinamento.getFotos().toArray(new TreinamentoRealizadoFoto[]{})) {
                        Result resposta = enviarFotoTreinamento(foto);
                        if (!resposta.equals(Result.success())) {
                            erros += String.format("%s. Falha ao enviar foto do treinamento", resposta.getOutputData().getString(DATA_MSG));
                        }
                    }

                    // The training is posted even when a photo failed, but in that case the erros
                    // check below keeps it from being marked exported locally.
                    Result resposta = enviarTreinamento(treinamento);

                    // A server failure is reported in preference to the photo errors gathered
                    // earlier.
                    if (!resposta.equals(Result.success())) {
                        throw new Exception(String.format("%s. Falha ao enviar o treinamento %s", resposta.getOutputData().getString(DATA_MSG), treinamento.getId()));
                    } else if (!erros.isEmpty()) {
                        throw new Exception(String.format("%s. Falha ao enviar o treinamento", erros));
                    } else {
                        // Replaces the local collections with those the server returned, so the
                        // saved record matches the server's reply.
                        treinamento.setTrabalhadores(treinamentoRealizadoResultado.getTrabalhadores());
                        treinamento.setInstrutores(treinamentoRealizadoResultado.getInstrutores());
                        treinamento.setDatas(treinamentoRealizadoResultado.getDatas());
                        treinamento.setExportado(true);

                        // The training's dates are flagged as exported through the service before
                        // the version is copied and the record is updated.
                        new TreinamentoRealizadoService(null).alterarDatasParaExportadoPorIdTreinamentoRealizado(treinamento.getId());

                        treinamento.setVersao(treinamentoRealizadoResultado.getVersao());

                        dao.update(treinamento);
                    }
                } catch (Exception ex) {
                    br.com.ixvetor.utils.Crashlytics.logException(ex);
                    // Messages are joined with no separator; an exception with no message
                    // contributes its toString text.
                    mensagem += Strings.isNullOrEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage();
                }
            }

            if (mensagem.isEmpty()) {
                return Result.success();
            } else {
                return Result.failure(new Data.Builder().putString(DATA_MSG, mensagem).build());
            }
        } catch (SQLException ex) {
            br.com.ixvetor.utils.Crashlytics.logException(ex);
            return Result.failure(new Data.Builder().putString(DATA_MSG, ex.getMessage()).build());
        }
    }

    /**
     * Uploads one worker's photo and, on success, saves the server path in place of the local one.
     */
    private Result enviarFoto(TreinamentoRealizadoTrabalhador trabalhador) {
        try {
            // A null path, or one already starting with http, counts as already uploaded and
            // succeeds with no request.
            if (trabalhador.getCaminhoFoto() == null || Strings.nullToEmpty(trabalhador.getCaminhoFoto()).startsWith("http")) {
                return Result.success();
            }

            byte[] bytes = Funcoes.carregarArquivo(trabalhador.getCaminhoFoto());

            // An unreadable file (null bytes) also counts as success, and its local path is left
            // unchanged.
            if (bytes != null) {
                Dao<TreinamentoRealizadoTrabalhador, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizadoTrabalhador.class);
                TreinamentoRealizadoAPI treinamentoRealizadoAPI = BaseAPI.getClient().create(TreinamentoRealizadoAPI.class);

                MultipartBody.Part part =
                        MultipartBody.Part.createFormData(
                                "arquivo",
                                FuncoesImagem.tratarCaminho(trabalhador.getCaminhoFoto()),
                                RequestBody.create(MediaType.parse("image/*"), bytes));

                // execute() runs synchronously, which is acceptable on the worker's background
                // thread.
                Response<ArquivoDTO> resposta = treinamentoRealizadoAPI.uploadAssinatura(trabalhador.getTrabalhador().getId(), part).execute();
                if (resposta.isSuccessful() && resposta.body() != null) {
                    ArquivoDTO arquivoDTO = resposta.body();
                    Log.i(Moblean.PACOTE_MOBLEAN, "enviarFoto: " + arquivoDTO.getCaminho());

                    // A database error after a successful upload is only logged and the upload
                    // still reports success, so the stored row keeps the local path.
                    try {
                        trabalhador.setCaminhoFoto(arquivoDTO.getCaminho());
                        dao.update(trabalhador);
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                    }
                    return Result.success();
                } else {
                    // A non-2xx status or an empty body fails with the HTTP reason phrase.
                    return Result.failure(new Data.Builder().putString(DATA_MSG, resposta.message()).build());
                }
            } else {
                return Result.success();
            }
        } catch (SQLException | IOException ex) {
            Crashlytics.logException(ex);
            return Result.failure(new Data.Builder().putString(DATA_MSG, ex.getMessage()).build());
        }
    }

    /**
     * Same flow as enviarFoto, but the upload is keyed by the owning training's id and the
     * returned size is stored as well.
     */
    private Result enviarFotoTreinamento(TreinamentoRealizadoFoto foto) {
        try {
            if (foto.getCaminhoFoto() == null || Strings.nullToEmpty(foto.getCaminhoFoto()).startsWith("http")) {
                return Result.success();
            }

            byte[] bytes = Funcoes.carregarArquivo(foto.getCaminhoFoto());

            if (bytes != null) {
                Dao<TreinamentoRealizadoFoto, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), TreinamentoRealizadoFoto.class);
                TreinamentoRealizadoAPI treinamentoRealizadoAPI = BaseAPI.getClient().create(TreinamentoRealizadoAPI.class);

                MultipartBody.Part part =
                        MultipartBody.Part.createFormData(
                                "arquivo",
                                FuncoesImagem.tratarCaminho(foto.getCaminhoFoto()),
                                RequestBody.create(MediaType.parse("image/*"), bytes));

                Response<ArquivoDTO> resposta = treinamentoRealizadoAPI.uploadFotoTreinamento(foto.getTreinamentoRealizado().getId(), part).execute();
                if (resposta.isSuccessful() && resposta.body() != null) {
                    ArquivoDTO arquivoDTO = resposta.body();
                    Log.i(Moblean.PACOTE_MOBLEAN, "enviarFoto: " + arquivoDTO.getCaminho());

                    try {
                        // Integer division gives whole KB; for example, 150000 bytes becomes 146.
                        foto.setTamanhokb(arquivoDTO.getTamanho() / 1024L);
                        foto.setCaminhoFoto(arquivoDTO.getCaminho());
                        dao.update(foto);
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                    }
                    return Result.success();
                } else {
                    return Result.failure(new Data.Builder().putString(DATA_MSG, resposta.message()).build());
                }
            } else {
                return Result.success();
            }
        } catch (SQLException | IOException ex) {
            Crashlytics.logException(ex);
            return Result.failure(new Data.Builder().putString(DATA_MSG, ex.getMessage()).build());
        }
    }

    private Result enviarTreinamento(TreinamentoRealizado treinamento) {
        try {
            TreinamentoRealizadoAPI treinamentoRealizadoAPI = BaseAPI.getClient().create(TreinamentoRealizadoAPI.class);

            long inicio = System.currentTimeMillis();
            // The second argument is a field-selection string sent to salvar along with the
            // training.
            Response<TreinamentoRealizado> resposta = treinamentoRealizadoAPI.salvar(treinamento.getId(), "*,cliente{id},treinamentoCodigo{codigo},modelo{id},cidade{id},trabalhadores{*,trabalhador{id},trabalhadorDatas{*,assinatura{*,biometria{id}}}},instrutores{*,instrutor{id},assinatura{*,biometria{id}}},fotos{*},datas{*}", treinamento).execute();
            // Prints the request time in milliseconds to standard output.
            System.out.println(System.currentTimeMillis() - inicio);

            // Only status 200 with a body counts as success; any other 2xx code falls into the
            // error branch.
            if (resposta.code() == 200 && resposta.body() != null) {
                treinamentoRealizadoResultado = resposta.body();
            } else {
                // A 202 status is reported as an outdated training that must be saved again before
                // it can be exported.
                if (resposta.code() == 202) {
                    return Result.failure(new Data.Builder().putString(DATA_MSG, "Treinamento desatualizado, salve novamente para exportar").build());
                } else {
                    // Uses the error body text when the HTTP reason phrase is empty, or the status
                    // code when there is no error body.
                    String mensagem = !Strings.isNullOrEmpty(resposta.message()) ? resposta.message() : resposta.errorBody() != null ? resposta.errorBody().string() : String.valueOf(resposta.code());
                    return Result.failure(new Data.Builder().putString(DATA_MSG, mensagem).build());
                }
            }
        } catch (IOException ex) {
            Crashlytics.logException(ex);
            return Result.failure(new Data.Builder().putString(DATA_MSG, ex.getMessage()).build());
        }

        // Reached only after a 200 response with a body has been stored in
        // treinamentoRealizadoResultado.
        return Result.success();
    }
}
