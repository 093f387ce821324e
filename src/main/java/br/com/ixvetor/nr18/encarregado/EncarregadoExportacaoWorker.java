/*
 * Background WorkManager task that sends locally changed Encarregado records of the selected
 * project to the server one at a time. It loads them with EncarregadoService.listarParaExportacao
 * and PUTs each through EncarregadoAPI. On success it marks the record exported with a new versao
 * and updates it locally. An error on one record does not stop the loop; the messages are
 * collected and returned as one failure. An empty list ends the work as a failure carrying
 * DATA_NO_DATA instead of DATA_MSG.
 */
package br.com.ixvetor.nr18.encarregado;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Encarregado;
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

public class EncarregadoExportacaoWorker extends Worker {
    /**
     * Key for both output and progress; EncarregadoImportacaoWorker uses the same "msg" key.
     */
    public static final String DATA_MSG = "msg";
    /**
     * Output key used only when there is nothing to export.
     */
    public static final String DATA_NO_DATA = "nodata";

    public EncarregadoExportacaoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        List<Encarregado> encarregados;

        try {
            encarregados = new EncarregadoService().listarParaExportacao();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            return Result.failure(new Data.Builder()
                    .putString(DATA_MSG, e.getMessage())
                    .build()
            );
        }

        if(encarregados == null || encarregados.isEmpty()){
            return Result.failure(new Data.Builder()
                    .putString(DATA_NO_DATA, Moblean.getContext().getString(R.string.nada_para_exportar))
                    .build()
            );
        }

        try{
            Dao<Encarregado, UUID> dao = DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Encarregado.class);

            String msgErro = "";
            for(int i = 0; i < encarregados.size(); i++){
                try {
                    Encarregado encarregado = encarregados.get(i);

                    // Progress text counts from one, so the third of five records shows "3 de 5".
                    setProgressAsync(new Data.Builder()
                            .putString(DATA_MSG, String.format("Aguarde. Enviando %s de %s encarregados", i + 1, encarregados.size()))
                            .build()
                    );

                    Response<Void> response = BaseAPI.getClient().create(EncarregadoAPI.class)
                            .salvar(encarregado.getId(), encarregado)
                            .execute();
                    // A non-2xx answer becomes an exception so it takes the same catch path as
                    // network errors; the error body text is preferred over the status message.
                    if (!response.isSuccessful()) {
                        throw new Exception(response.errorBody() != null ? response.errorBody().string() : response.message());
                    }

                    // The record is flagged exported only after a successful PUT, so failed
                    // records keep exportado false and the next run picks them up again.
                    encarregado.setExportado(true);
                    encarregado.setVersao(System.currentTimeMillis());
                    dao.update(encarregado);
                }catch (Exception e2){
                    Crashlytics.logException(e2);
                    // Messages are appended with no separator; an exception without a message
                    // contributes its toString instead.
                    msgErro = msgErro.concat(Strings.isNullOrEmpty(e2.getMessage()) ? e2.toString() : e2.getMessage());
                }
            }

            // Success means every record was sent and updated; a single error makes the whole run
            // fail with the collected text.
            if(msgErro.isEmpty()){
                return Result.success();
            }else{
                return Result.failure(new Data.Builder()
                        .putString(DATA_MSG, msgErro)
                        .build()
                );
            }
        }catch (SQLException e){
            Crashlytics.logException(e);
            return Result.failure(new Data.Builder()
                    .putString(DATA_MSG, e.getMessage())
                    .build()
            );
        }
    }
}
