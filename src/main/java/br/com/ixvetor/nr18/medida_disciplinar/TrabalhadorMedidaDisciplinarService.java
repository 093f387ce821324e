/*
 * Server access for disciplinary records of a worker. Both methods make blocking Retrofit calls,
 * so they must run off the main thread. inserir posts one record and returns the server's copy,
 * and throws when offline or when the server rejects the record. listar fetches a worker's active
 * records, newest first. It returns null when offline, on an error response or on an IOException,
 * so callers must check for null.
 */
package br.com.ixvetor.nr18.medida_disciplinar;

import android.app.Activity;
import android.util.Log;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;
import br.com.ixvetor.utils.Conectividade;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Response;

public class TrabalhadorMedidaDisciplinarService {

    private Activity activity;

    public TrabalhadorMedidaDisciplinarService(Activity activity) {
        this.activity = activity;
    }

    /**
     * IOException from execute is not caught here and reaches the caller, as the throws clause
     * allows. On an error response, an error body "x" becomes the message "x. Falha ao salvar".
     */
    public TrabalhadorMedidaDisciplinar inserir(TrabalhadorMedidaDisciplinar entity) throws Exception {
        if (Conectividade.isConnected()) {
            Log.i(Moblean.PACOTE_MOBLEAN, "MedidaDisciplinarService:inserir");
            TrabalhadorMedidaDisciplinarAPI trabalhadorMedidaDisciplinarAPI = BaseAPI.getClient().create(TrabalhadorMedidaDisciplinarAPI.class);
            Call<TrabalhadorMedidaDisciplinar> call = trabalhadorMedidaDisciplinarAPI.inserir(entity);
            Response<TrabalhadorMedidaDisciplinar> response = call.execute();
            if (response.isSuccessful()) {
                return response.body();
            } else {
                throw new Exception(String.format("%s. Falha ao salvar", response.errorBody().string()));
            }
        } else {
            throw new Exception(activity.getString(R.string.voce_esta_offline));
        }
    }

    public List<TrabalhadorMedidaDisciplinar> listar(UUID idTrabalhador) {

        if (Conectividade.isConnected()) {

            Log.i(Moblean.PACOTE_MOBLEAN, "MedidaDisciplinarService:listar");
            TrabalhadorMedidaDisciplinarAPI trabalhadorMedidaDisciplinarAPI = BaseAPI.getClient().create(TrabalhadorMedidaDisciplinarAPI.class);

            // Requests only what the adapter displays; id is not requested, so listed records have
            // null ids.
            String fields = "dataHora,nomeDesvio,grauMedida,usuario{nome}";

            // true asks for active records only, and "dataHora,desc" puts the most recent first.
            Call<PageableResponse<TrabalhadorMedidaDisciplinar>> call = trabalhadorMedidaDisciplinarAPI.listar(idTrabalhador, true, fields, "dataHora,desc");
            try {
                Response<PageableResponse<TrabalhadorMedidaDisciplinar>> response = call.execute();
                if (response.isSuccessful()) {
                    return response.body().getContent();
                } else {
                    BaseAPI.handleGenericResponse(activity, response);
                    // Unlike MedidaDisciplinarService.listar, failures here return null rather
                    // than an empty list.
                    return null;
                }
            } catch (IOException e) {
                BaseAPI.handleOnFailure(activity, e);
            }
        }
        return null;
    }
}
