/*
 * Background WorkManager job that sends pending local data to the server. doWork first uploads all
 * pending third parties in one batch and stops if that fails. It then processes each pending IPS
 * record in turn: executor signature, then encarregado signature, then the record itself. A record
 * is marked exported with a fresh version timestamp only after all three steps succeed. Each
 * signature upload replaces the local signature id with the server path and deletes the local
 * Assinatura row. That is why the record sent afterwards carries server paths. Per-record errors
 * are collected into one message, so one failing record does not stop the rest.
 */
package br.com.ixvetor.nr18.ips;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.arquivo.ArquivoDTO;
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.nr18.terceiro.Terceiro;
import br.com.ixvetor.nr18.terceiro.TerceiroAPI;
import br.com.ixvetor.nr18.terceiro.TerceiroService;
import br.com.ixvetor.utils.Crashlytics;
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

@SuppressWarnings("deprecation")
public class IpsExportacaoWorker extends Worker {

    public IpsExportacaoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private Result enviarAssinaturaEncarregado(Ips ips) {
        try {
            // Nothing to send when no local signature is linked or the path already starts with
            // "http", which is what a completed upload stores. Either case counts as success.
            if (ips.getIdAssinaturaEncarregado() == null || Strings.nullToEmpty(ips.getCaminhoAssinaturaEncarregado()).startsWith("http")) {
                return Result.success();
            }
            Dao<Ips, String> daoIps = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ips.class);
            Dao<Assinatura, UUID> daoAssinatura = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class);
            Assinatura assinatura = daoAssinatura.queryForId(ips.getIdAssinaturaEncarregado());
            // The linked signature row no longer exists. The path becomes "removido" and the id is
            // cleared and saved, so later runs take the early success exit above, but this run
            // reports failure.
            if (assinatura == null) {
                ips.setCaminhoAssinaturaEncarregado("removido");
                ips.setIdAssinaturaEncarregado(null);
                daoIps.update(ips);
                return Result.failure(new Data.Builder()
                        .putString("msg", "Assinatura não localizada")
                        .build());
            }

            IpsAPI service = BaseAPI.getClient().create(IpsAPI.class);
            // Multipart field "arquivo", with a file name derived from the stored local path and
            // the Assinatura's stored image as the content.
            MultipartBody.Part body = MultipartBody.Part.createFormData("arquivo", FuncoesImagem.tratarCaminho(ips.getCaminhoAssinaturaEncarregado()),
                    RequestBody.create(MediaType.parse("image/*"), assinatura.getImagem()));
            Response<ArquivoDTO> response = service.uploadAssinaturaEncarregado(ips.getId(), body).execute();
            if (response.isSuccessful() && response.body() != null) {
                ArquivoDTO arquivoDTO = response.body();
                Log.i(Moblean.PACOTE_MOBLEAN, "enviarAssinaturaEncarregado: " + arquivoDTO.getCaminho());
                // The id is captured before it is nulled, so it can drive both the WHERE clause
                // and the delete below.
                UUID idAssinaturaEncarregado = ips.getIdAssinaturaEncarregado();
                try {
                    UpdateBuilder<Ips, String> updateBuilder = daoIps.updateBuilder();
                    updateBuilder.updateColumnValue("caminhoAssinaturaEncarregado", arquivoDTO.getCaminho());
                    updateBuilder.updateColumnValue("idAssinaturaEncarregado", null);
                    // Matches on the signature id, not the IPS id, so every Ips row that shares
                    // this signature gets the server path.
                    updateBuilder.where().eq("idAssinaturaEncarregado", idAssinaturaEncarregado);
                    updateBuilder.update();
                    daoAssinatura.deleteById(idAssinaturaEncarregado);
                    // Mirrors the database change on the in-memory object, which doWork later
                    // passes to enviarIps.
                    ips.setIdAssinaturaEncarregado(null);
                    ips.setCaminhoAssinaturaEncarregado(arquivoDTO.getCaminho());
                } catch (Exception ex) {
                    // Errors in this local bookkeeping are only logged; the method still falls
                    // through to success because the upload itself went through.
                    Crashlytics.logException(ex);
                }
            } else {
                // Covers non-2xx responses and successful responses with an empty body; the HTTP
                // status message becomes the failure text.
                return Result.failure(new Data.Builder()
                        .putString("msg", response.message())
                        .build());
            }
        } catch (SQLException | IOException e) {
            Crashlytics.logException(e);
            return Result.failure(new Data.Builder()
                    .putString("msg", e.getMessage())
                    .build());
        }
        return Result.success();
    }

    private Result enviarAssinaturaExecutor(Ips ips) {
        try {
            // Same steps as enviarAssinaturaEncarregado, applied to the executor signature columns
            // and upload endpoint.
            if (ips.getIdAssinaturaExecutor() == null || Strings.nullToEmpty(ips.getCaminhoAssinaturaExecutor()).startsWith("http")) {
                return Result.success();
            }
            Dao<Ips, String> daoIps = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ips.class);
            Dao<Assinatura, UUID> daoAssinatura = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class);
            Assinatura assinatura = daoAssinatura.queryForId(ips.getIdAssinaturaExecutor());
            if (assinatura == null) {
                ips.setCaminhoAssinaturaExecutor("removido");
                ips.setIdAssinaturaExecutor(null);
                daoIps.update(ips);
                return Result.failure(new Data.Builder()
                        .putString("msg", "Assinatura não localizada")
                        .build());
            }

            IpsAPI service = BaseAPI.getClient().create(IpsAPI.class);
            MultipartBody.Part body = MultipartBody.Part.createFormData("arquivo", FuncoesImagem.tratarCaminho(ips.getCaminhoAssinaturaExecutor()),
                    RequestBody.create(MediaType.parse("image/*"), assinatura.getImagem()));
            Response<ArquivoDTO> response = service.uploadAssinaturaExecutor(ips.getId(), body).execute();
            if (response.isSuccessful() && response.body() != null) {
                ArquivoDTO arquivoDTO = response.body();
                Log.i(Moblean.PACOTE_MOBLEAN, "enviarAssinaturaExecutor: " + arquivoDTO.getCaminho());
                UUID idAssinaturaExecutor = ips.getIdAssinaturaExecutor();
                try {
                    UpdateBuilder<Ips, String> updateBuilder = daoIps.updateBuilder();
                    updateBuilder.updateColumnValue("caminhoAssinaturaExecutor", arquivoDTO.getCaminho());
                    updateBuilder.updateColumnValue("idAssinaturaExecutor", null);
                    // Every Ips row holding this executor signature id is moved to the server path
                    // together.
                    updateBuilder.where().eq("idAssinaturaExecutor", idAssinaturaExecutor);
                    updateBuilder.update();
                    daoAssinatura.deleteById(idAssinaturaExecutor);
                    ips.setIdAssinaturaExecutor(null);
                    ips.setCaminhoAssinaturaExecutor(arquivoDTO.getCaminho());
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            } else {
                return Result.failure(new Data.Builder()
                        .putString("msg", response.message())
                        .build());
            }
        } catch (SQLException | IOException e) {
            Crashlytics.logException(e);
            return Result.failure(new Data.Builder()
                    .putString("msg", e.getMessage())
                    .build());
        }
        return Result.success();
    }

    private Result enviarIps(Ips ips) {
        try {
            IpsAPI service = BaseAPI.getClient().create(IpsAPI.class);
            long tempoInicial = System.currentTimeMillis();
            // Sends the whole record keyed by its id, so the signature paths set earlier in this
            // run travel with it.
            Response<Void> response = service.salvar(ips.getId(), "id", ips).execute();
            // Prints the request time in milliseconds to standard output.
            System.out.println(System.currentTimeMillis() - tempoInicial);
            if (response.isSuccessful()) {
                return Result.success();
            } else {
                // The failure text is built from the response by BaseAPI.getMensagemErro.
                return Result.failure(new Data.Builder()
                        .putString("msg", BaseAPI.getMensagemErro(response))
                        .build());
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
            return Result.failure(new Data.Builder()
                    .putString("msg", e.getMessage())
                    .build());
        }
    }

    private Result enviarTerceiros(List<Terceiro> listaServidor) {
        try {
            TerceiroAPI service = BaseAPI.getClient().create(TerceiroAPI.class);
            // All pending third parties go in one request; an empty list is still sent.
            Response<Void> response = service.inserirMultiplo(listaServidor).execute();
            if (response.isSuccessful()) {
                Dao<Terceiro, String> daoTerceiros = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Terceiro.class);
                for (Terceiro terceiro : listaServidor) {
                    Log.d(Moblean.PACOTE_MOBLEAN, "Marcou terceiro como exportado");
                    terceiro.setExportado(true);
                    // Each third party is flagged exported only after the server accepted the
                    // whole batch.
                    daoTerceiros.update(terceiro);
                }
            } else {
                // The server's error body becomes the exception message, which the catch below
                // turns into the failure "msg".
                throw new Exception(response.errorBody().string());
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            return Result.failure(new Data.Builder()
                    .putString("msg", e.getMessage())
                    .build());
        }
        return Result.success();
    }

    @NonNull
    @Override
    public Result doWork() {
        Dao<Ips, String> daoIps;
        List<Ips> listaServidor;
        try {
            IpsService ipsService = new IpsService();
            TerceiroService terceiroService = new TerceiroService();
            // The IPS list is read before the third-party upload, so records created while that
            // upload runs are left for a later run.
            listaServidor = ipsService.listarParaExportacao();
            Result resultTerceiros = enviarTerceiros(terceiroService.listarParaExportacao());
            // Equality with Result.success() holds only for a success with no output data. A
            // failed third-party export returns its own failure, and an empty IPS list ends here
            // under the "nodata" key, so no IPS is sent unless the third parties went through first.
            if (!Result.success().equals(resultTerceiros)) {
                return resultTerceiros;
            }
            // With nothing to send, the worker returns a failure under the "nodata" key, not
            // "msg", so callers can tell this case apart.
            if (listaServidor == null || listaServidor.isEmpty()) {
                return Result.failure(new Data.Builder()
                        .putString("nodata", Moblean.getContext().getString(R.string.nada_para_exportar))
                        .build());
            }
            daoIps = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Ips.class);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            return Result.failure(new Data.Builder()
                    .putString("msg", e.getMessage())
                    .build());
        }

        // Error texts are concatenated with no separator between records.
        String msgErro = "";
        for (int i = 0; i < listaServidor.size(); i++) {
            try {
                Ips ips = listaServidor.get(i);

                // Progress text counts from 1, e.g. "Enviando 2 de 5" for index 1 in a list of
                // five.
                Data progressData = new Data.Builder()
                        .putString("msg", String.format("Aguarde. Enviando %s de %s %s", i + 1, listaServidor.size(), Moblean.getNomeControleDesvios()))
                        .build();
                setProgressAsync(progressData);

                // The executor signature must come first, then the encarregado signature, then the
                // record, so that enviarIps sends the server paths those steps wrote into this
                // object.
                Result result = enviarAssinaturaExecutor(ips);
                if (!result.equals(Result.success())) {
                    // A step failure is rethrown with the step's own "msg" plus an id, so the
                    // catch below records it and moves on to the next record.
                    throw new Exception(String.format("%s. Falha ao enviar assinatura do executor %s", result.getOutputData().getString("msg"), ips.getUsuarioAuditorPrincipal().getId()));
                }

                result = enviarAssinaturaEncarregado(ips);
                if (!result.equals(Result.success())) {
                    throw new Exception(String.format("%s. Falha ao enviar assinatura do encarregado %s", result.getOutputData().getString("msg"), ips.getEncarregado().getId()));
                }

                result = enviarIps(ips);
                if (!result.equals(Result.success())) {
                    throw new Exception(String.format("%s. Falha ao enviar o %s %s", result.getOutputData().getString("msg"), Moblean.getNomeControleDesvios(), ips.getId()));
                }
                ips.setExportado(true);
                // The version is the current time in milliseconds, set only after all three
                // uploads succeed.
                ips.setVersao(System.currentTimeMillis());

                // If this update throws, the error is collected and the record remains unexported
                // locally.
                daoIps.update(ips);
            } catch (Exception e) {
                Crashlytics.logException(e);
                // Falls back to toString when an exception has no message, so each failure adds
                // some text.
                msgErro = msgErro.concat(Strings.isNullOrEmpty(e.getMessage()) ? e.toString() : e.getMessage());
            }
        }
        // Success only if no record added an error; otherwise all collected texts are returned
        // together under "msg".
        if (msgErro.isEmpty()) {
            return Result.success();
        } else {
            return Result.failure(new Data.Builder().putString("msg", msgErro).build());
        }

    }
}
