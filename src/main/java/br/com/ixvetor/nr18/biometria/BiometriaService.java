/*
 * Wraps the BiometriaAPI calls. Each method gets a Retrofit client from BaseAPI.getClient and
 * creates the API proxy. localizarPorBiometria and verificar block on execute, so they cannot run
 * on Android's main thread. They turn a non-success response into an Exception carrying the error
 * body or a fixed message. registrarBiometria queues its call instead and reports the result to
 * the given Activity.
 */
package br.com.ixvetor.nr18.biometria;

import android.app.Activity;

import br.com.ixvetor.nr18.interfaces.BaseAPI;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.utils.MyFirebaseAnalytics;

import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class BiometriaService {

    public Biometria localizarPorBiometria(UUID idEstabelecimento, String biometria) throws Exception {
        Retrofit retrofit = BaseAPI.getClient();
        BiometriaAPI api = retrofit.create(BiometriaAPI.class);

        // The fingerprint string is sent as a raw text/plain body, not as JSON. Only id, dedo and
        // trabalhador.id are requested back.
        Response<Biometria> response = api.localizarPorBiometria(idEstabelecimento, RequestBody.create(MediaType.parse("text/plain"), biometria),"id,dedo,trabalhador.id").execute();

        if (!response.isSuccessful()) {
            // Reading errorBody can itself throw an IOException, which propagates to the caller.
            throw new Exception(response.errorBody() != null ? response.errorBody().string() : "Falha ao verificar digital");
        }
        // This can be null on a successful response with no content, such as 204.
        return response.body();
    }

    public void registrarBiometria(Biometria biometria, final Activity activity) throws Exception {
        Retrofit retrofit = BaseAPI.getClient();
        BiometriaAPI api = retrofit.create(BiometriaAPI.class);
        // enqueue returns at once. Retrofit on Android delivers the callbacks on the main thread,
        // so they can touch the Activity.
        api.registrar(biometria.getId(), "id", biometria).enqueue(new Callback<Void>() {
            
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    BaseAPI.handleGenericResponse(activity, response);
                } else {
                    Funcoes.mostrarMensagem(activity, "Biometria registrada com sucesso");
                    MyFirebaseAnalytics.logEventoFirebase("evt_biometria_digital_cadastrou");
                    // The Activity is closed only after a successful registration. On failure it
                    // stays open for the error handling.
                    activity.finish();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable throwable) {
                BaseAPI.handleOnFailure(activity, throwable);
            }
        });
    }

    public Biometria verificar(UUID idTrabalhador, String biometria) throws Exception {
        Retrofit retrofit = BaseAPI.getClient();
        BiometriaAPI api = retrofit.create(BiometriaAPI.class);
        // Unlike localizarPorBiometria, this requests the fields in Biometria.CAMPOS.
        Response<Biometria> response = api.verificar(idTrabalhador, RequestBody.create(MediaType.parse("text/plain"), biometria),Biometria.CAMPOS).execute();

        if (!response.isSuccessful()) {
            throw new Exception(response.errorBody() != null ? response.errorBody().string() : "Falha ao verificar digital");
        }
        return response.body();
    }
}
