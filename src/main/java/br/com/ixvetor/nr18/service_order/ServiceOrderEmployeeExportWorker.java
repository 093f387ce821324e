/*
 * Pushes locally stored service-order employee records, with their employee and responsible
 * signatures, to the server as a WorkManager job. For each record returned by listToExport, doWork
 * refreshes the attached signatures from the local database, uploads any unsent signature image
 * and then its metadata, saves the record itself, and only after a successful save requests
 * notification e-mails. A signature step that fails throws and ends the whole run. A failed record
 * save only adds its message to an accumulated error text, which fails the run after the loop.
 * Only a run with no accumulated error goes on to send any still-unexported service-order
 * signatures found in the database.
 */
package br.com.ixvetor.nr18.service_order;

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
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.assinatura.AssinaturaAPI;
import br.com.ixvetor.nr18.assinatura.AssinaturaService;
import br.com.ixvetor.nr18.assinatura.AssinaturaTipo;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.FuncoesImagem;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class ServiceOrderEmployeeExportWorker extends Worker {

    /**
     * Output-data key for the error or progress text; failure results put their message under it
     * and getErrorIfThrown reads it back.
     */
    public static final String DATA_MSG = "msg";
    /**
     * Output-data key set only when listToExport finds nothing, so an empty run can be told apart
     * from one that exported records.
     */
    public static final String DATA_NO_DATA = "nodata";
    /**
     * Saves one record on the server and mirrors the server's reply locally. The field-selection
     * string asks for nested employee, service order and responsible reduced to ids, and both
     * signatures in full with their biometric ids. Any failure, including a non-2xx status or an
     * empty body, is logged and returned as a failure result carrying the message instead of being
     * thrown, so doWork continues with the next record.
     */
    private ListenableWorker.Result export(ServiceOrderEmployee serviceOrderEmployee) {
        try {
            Call<ServiceOrderEmployee> call = BaseAPI.getClient()
                    .create(ServiceOrderEmployeeAPI.class)
                    .save(serviceOrderEmployee.getId(), serviceOrderEmployee, "*," +
                            "employee{id}," +
                            "employeeSignature{*,biometria{id},biometriaFacial{id}}," +
                            "serviceOrder{id}," +
                            "responsible{id}," +
                            "responsibleSignature{*,biometria{id},biometriaFacial{id}}");

            Response<ServiceOrderEmployee> response = call.execute();

            // A 2xx reply with no body also counts as failure; the error body text is used as the
            // message when present, otherwise a fixed text.
            if (!response.isSuccessful() || response.body() == null) {
                throw new Exception(response.errorBody() != null ? response.errorBody().string() : "Resposta vazia ao salvar a ordem de serviço");
            }

            // The server's copy, not the local object, is flagged exported and written back by id,
            // so fields the server changed overwrite the local row.
            Dao<ServiceOrderEmployee, Long> serviceOrderEmployeeDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), ServiceOrderEmployee.class);
            ServiceOrderEmployee serviceOrderEmployeeUpdate = response.body();
            serviceOrderEmployeeUpdate.setExported(true);
            serviceOrderEmployeeDao.update(serviceOrderEmployeeUpdate);

        } catch (Exception e) {
            Crashlytics.logException(e);
            Data data = new Data.Builder()
                    .putString(DATA_MSG, e.getMessage())
                    .build();
            return ListenableWorker.Result.failure(data);
        }
        return ListenableWorker.Result.success();
    }

    /**
     * Sends metadata for every unexported service-order signature in the table, passing no record
     * because none needs updating in memory. Only the query's SQLException is rewrapped; a send
     * failure propagates with its own message and stops the remaining sends.
     */
    private void exportPendingSOSignatures() throws Exception {
        try {
            List<Assinatura> assinaturas = this.listPendingSOSignatures();
            if (assinaturas != null && !assinaturas.isEmpty()) {
                for (Assinatura assinatura : assinaturas) {
                    sendSignatureByOrigin(assinatura, null, false);
                }
            }
        } catch (SQLException e) {
            throw new Exception("Erro ao exportar assinaturas de ordem de serviço pendentes.");
        }
    }

    /**
     * Handles each signature that has a local id and is not yet exported, employee before
     * responsible. The image is uploaded before the metadata so the metadata carries the server
     * path. Either step throws on failure, which aborts the whole doWork loop.
     */
    private void exportSignature(ServiceOrderEmployee serviceOrderEmployee) throws Exception {
        Assinatura employeeSignature = serviceOrderEmployee.getEmployeeSignature();
        Assinatura responsibleSignature = serviceOrderEmployee.getResponsibleSignature();

        if (employeeSignature != null && employeeSignature.getId() != null && !employeeSignature.isExportado()) {
            this.uploadSignatureByOrigin(serviceOrderEmployee, false);
            this.sendSignatureByOrigin(employeeSignature, serviceOrderEmployee, false);
        }

        if (responsibleSignature != null && responsibleSignature.getId() != null && !responsibleSignature.isExportado()) {
            this.uploadSignatureByOrigin(serviceOrderEmployee, true);
            this.sendSignatureByOrigin(responsibleSignature, serviceOrderEmployee, true);
        }
    }

    /**
     * On failure, appends the result's DATA_MSG plus a line separator to the running text; on
     * success, returns the text unchanged. For example, "" and a failure carrying "timeout" give
     * "timeout\n".
     */
    private String getErrorIfThrown(ListenableWorker.Result result, String errorMessage) {
        return !result.equals(ListenableWorker.Result.success()) ? errorMessage.concat(String.format("%s%n", result.getOutputData().getString(DATA_MSG))) : errorMessage;
    }

    private List<Assinatura> listPendingSOSignatures() throws SQLException {
        Dao<Assinatura, Long> assinaturaDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class);

        QueryBuilder<Assinatura, Long> assinaturaQueryBuilder = assinaturaDao.queryBuilder();
        // Three clauses are pushed: not exported, type present, and one OR of the two
        // service-order types. and(3) joins exactly those three into exportado = false AND tipo IS
        // NOT NULL AND (either type).
        Where<Assinatura, Long> where = assinaturaQueryBuilder.where();

        where.eq("exportado", false);
        where.isNotNull("tipo");
        where.eq("tipo", AssinaturaTipo.SERVICE_ORDER_EMPLOYEE_SIGNATURE).or().eq("tipo", AssinaturaTipo.SERVICE_ORDER_RESPONSIBLE_SIGNATURE);
        where.and(3);

        return assinaturaQueryBuilder.query();
    }

    /**
     * Sends signature metadata and, on a 2xx, marks it exported with a new version timestamp in
     * the local table. When a record is given, the updated signature is set back in the slot
     * chosen by isResponsible, so the later export of that record carries the exported state. A
     * non-2xx throws before anything local changes.
     */
    private void sendSignatureByOrigin(Assinatura assinatura, ServiceOrderEmployee serviceOrderEmployee, boolean isResponsible) throws Exception {

        Call<Void> call = BaseAPI.getClient()
                .create(AssinaturaAPI.class)
                .enviar(assinatura.getId(), assinatura);

        Response<Void> response = call.execute();

        Dao<Assinatura, Long> assinaturaDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class);

        if (!response.isSuccessful()) {
            throw new Exception("Falha ao enviar a assinatura da ordem de serviço");
        }

        assinatura.setExportado(true);
        assinatura.setVersao(System.currentTimeMillis());
        assinaturaDao.update(assinatura);

        if (serviceOrderEmployee == null) {
            return;
        }

        if (isResponsible) {
            serviceOrderEmployee.setResponsibleSignature(assinatura);
        } else {
            serviceOrderEmployee.setEmployeeSignature(assinatura);
        }
    }

    /**
     * Asks the server to e-mail about each exported signature flagged for notification, tagged as
     * employee or responsible. The flag is cleared and saved only after a 2xx, so a failed request
     * leaves it set and the mail is requested again on a later run. An IOException propagates and
     * ends doWork's loop.
     */
    private void sendSignatureMailIfNeeded(ServiceOrderEmployee serviceOrderEmployee) throws IOException {
        Assinatura employeeSignature = serviceOrderEmployee.getEmployeeSignature();
        Assinatura responsibleSignature = serviceOrderEmployee.getResponsibleSignature();

        AssinaturaService assinaturaService = new AssinaturaService();

        ServiceOrderEmployeeAPI serviceOrderEmployeeAPI = BaseAPI.getClient().create(ServiceOrderEmployeeAPI.class);

        if (employeeSignature != null && employeeSignature.isExportado() && employeeSignature.isSendEmailNotification()) {
            Response<Void> response = serviceOrderEmployeeAPI.sendServiceOrderSignatureEmail(
                    serviceOrderEmployee.getId(),
                    employeeSignature.getId(),
                    "service_order_employee"
            ).execute();

            if (response.isSuccessful()) {
                employeeSignature.setSendEmailNotification(false);
                assinaturaService.alterar(employeeSignature);
            }
        }

        if (responsibleSignature != null && responsibleSignature.isExportado() && responsibleSignature.isSendEmailNotification()) {
            Response<Void> response = serviceOrderEmployeeAPI.sendServiceOrderSignatureEmail(
                    serviceOrderEmployee.getId(),
                    responsibleSignature.getId(),
                    "service_order_responsible"
            ).execute();

            if (response.isSuccessful()) {
                responsibleSignature.setSendEmailNotification(false);
                assinaturaService.alterar(responsibleSignature);
            }
        }
    }

    /**
     * Reloads both attached signatures from the local table by id before anything is sent. This
     * makes the exported flag, path and image checked later reflect the database and not the copy
     * loaded with the record.
     */
    private void updateSignature(ServiceOrderEmployee serviceOrderEmployee) throws SQLException {
        Dao<Assinatura, Long> assinaturaDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class);

        if (serviceOrderEmployee.getResponsibleSignature() != null) {
            assinaturaDao.refresh(serviceOrderEmployee.getResponsibleSignature());
        }

        if (serviceOrderEmployee.getEmployeeSignature() != null) {
            assinaturaDao.refresh(serviceOrderEmployee.getEmployeeSignature());
        }
    }

    /**
     * The checks run in order. A signature with no local path but a remote link and a pending
     * e-mail is left alone as success. Any other empty path becomes "removido" and is marked
     * exported, so exportSignature skips it on later runs, yet this run still fails. A path
     * already starting with "http" counts as uploaded.
     */
    private ListenableWorker.Result uploadSignature(ServiceOrderEmployee serviceOrderEmployee, Assinatura signature, boolean isResponsible) throws SQLException, IOException {
        Dao<Assinatura, Long> assinaturaDao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class);

        // This check must precede the empty-path one, otherwise link-only signatures would be
        // marked "removido".
        if (Strings.isNullOrEmpty(signature.getCaminhoAssinatura()) && !Strings.isNullOrEmpty(signature.getLinkAssinatura()) && signature.isSendEmailNotification()) {
            return ListenableWorker.Result.success();
        }

        if (Strings.isNullOrEmpty(signature.getCaminhoAssinatura())) {
            signature.setCaminhoAssinatura("removido");
            signature.setExportado(true);
            assinaturaDao.update(signature);

            Data data = new Data.Builder()
                    .putString(DATA_MSG, "Caminho não encontrado")
                    .build();
            return ListenableWorker.Result.failure(data);
        }

        if (Strings.nullToEmpty(signature.getCaminhoAssinatura()).startsWith("http")) {
            return ListenableWorker.Result.success();
        }

        AssinaturaAPI assinaturaAPI = BaseAPI.getClient().create(AssinaturaAPI.class);

        // The image bytes go as multipart field "arquivo", named from the local path. The owner id
        // is the responsible's or the employee's, chosen by isResponsible.
        MultipartBody.Part multipartBody = MultipartBody.Part.createFormData("arquivo",
                FuncoesImagem.tratarCaminho(signature.getCaminhoAssinatura()),
                RequestBody.create(MediaType.parse("image/*"), signature.getImagem())
        );

        Response<ArquivoDTO> response = assinaturaAPI.uploadAssinatura(
                (isResponsible ? serviceOrderEmployee.getResponsible() : serviceOrderEmployee.getEmployee()).getId(),
                signature.getTipo(), multipartBody).execute();

        // On success, the local path is replaced by the server path, signed-at and version are set
        // to now, the size is stored and the image bytes are dropped before saving. The signature
        // is then put back on the record for the metadata send that follows.
        if (response.isSuccessful() && response.body() != null) {
            ArquivoDTO arquivoDTO = response.body();
            signature.setCaminhoAssinatura(arquivoDTO.getCaminho());
            signature.setAssinadoEm(System.currentTimeMillis());
            signature.setVersao(System.currentTimeMillis());
            signature.setTamanhoArquivo(arquivoDTO.getTamanho());
            signature.setImagem(null);
            assinaturaDao.update(signature);

            if (isResponsible) {
                serviceOrderEmployee.setResponsibleSignature(signature);
            } else {
                serviceOrderEmployee.setEmployeeSignature(signature);
            }

            return ListenableWorker.Result.success();
        }

        // A non-2xx reply or an empty body fails without output data; uploadSignatureByOrigin then
        // throws its own message.
        return ListenableWorker.Result.failure();
    }

    /**
     * Converts any non-success upload into an exception, so the metadata send in exportSignature
     * never runs after a failed upload.
     */
    private void uploadSignatureByOrigin(ServiceOrderEmployee serviceOrderEmployee, boolean isResponsible) throws Exception {
        ListenableWorker.Result upload = this.uploadSignature(
                serviceOrderEmployee,
                isResponsible ? serviceOrderEmployee.getResponsibleSignature() : serviceOrderEmployee.getEmployeeSignature(),
                isResponsible
        );

        if (!upload.equals(ListenableWorker.Result.success())) {
            throw new Exception("Falha ao fazer upload da assinatura na ordem de serviço");
        }
    }

    /**
     * A query failure or an empty list ends the run early, the empty case as success with
     * DATA_NO_DATA. Otherwise each record goes through refresh, signature export, record save and
     * mail in that order, each step reading state the previous one wrote.
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        List<ServiceOrderEmployee> serviceOrderEmployees;
        try {
            serviceOrderEmployees = new ServiceOrderEmployeeService().listToExport();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            Data data = new Data.Builder()
                    .putString(DATA_MSG, e.getMessage())
                    .build();
            return ListenableWorker.Result.failure(data);
        }

        if (serviceOrderEmployees == null || serviceOrderEmployees.isEmpty()) {
            Data data = new Data.Builder()
                    .putString(DATA_NO_DATA, Moblean.getContext().getString(R.string.nada_para_exportar))
                    .build();
            return ListenableWorker.Result.success(data);
        }

        try {

            Log.i(Moblean.PACOTE_MOBLEAN, "ServiceOrderEmployeeExportWorker: Iniciou exportacao registros: " + serviceOrderEmployees.size());
            int i = 0;
            String errorMessage = "";
            for (ServiceOrderEmployee serviceOrderEmployee : serviceOrderEmployees) {
                i++;

                // Progress is i as a percentage of the list size, rounded and capped at 100. With
                // 3 records, i = 1 gives 1 / 0.03 = 33 and i = 3 gives 100.
                setProgressAsync(new Data.Builder().putString(
                        "msg",
                        String.format(
                                "Estamos a %s%% da exportação de %s registros de Ordens de Serviço",
                                Math.min(Math.round(i / (serviceOrderEmployees.size() / 100f)), 100),
                                serviceOrderEmployees.size()
                        )
                ).build());
                this.updateSignature(serviceOrderEmployee);
                this.exportSignature(serviceOrderEmployee);
                ListenableWorker.Result result = this.export(serviceOrderEmployee);
                // Mail requests are made only for records the server accepted; failed saves just
                // add their message to the error text.
                if (ListenableWorker.Result.success().equals(result)) {
                    this.sendSignatureMailIfNeeded(serviceOrderEmployee);
                }
                errorMessage = this.getErrorIfThrown(result, errorMessage);
            }
            // Any failed save fails the run only after all records were tried, and the
            // pending-signature sweep below is then skipped.
            if (!errorMessage.isEmpty()) {
                throw new Exception(errorMessage);
            }
            this.exportPendingSOSignatures();

            return ListenableWorker.Result.success();
        } catch (Exception e) {
            Crashlytics.logException(e);

            Data data = new Data.Builder()
                    .putString(DATA_MSG, e.getMessage())
                    .build();
            return ListenableWorker.Result.failure(data);
        }
    }

    public ServiceOrderEmployeeExportWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }
}
