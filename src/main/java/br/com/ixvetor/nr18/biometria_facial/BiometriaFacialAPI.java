/*
 * Retrofit endpoints to register a worker's face and to check a face against the registered one;
 * both put the worker id in the path and post the image string as the body.
 */
package br.com.ixvetor.nr18.biometria_facial;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface BiometriaFacialAPI {

    @POST("/v2/biometrias_faciais/registrar/{idTrabalhador}")
    Call<BiometriaFacial> registrar(@Path("idTrabalhador") UUID idTabalhador, @Body String imagem);


    @POST("/v2/biometrias_faciais/validar/{idTrabalhador}")
    Call<Boolean> validar(@Path("idTrabalhador") UUID idTabalhador, @Body String imagem);
}
