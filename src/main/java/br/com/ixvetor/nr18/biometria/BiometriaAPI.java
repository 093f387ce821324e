/*
 * Declares the Retrofit endpoints BiometriaService uses. Each method returns a Call that the
 * caller either runs with execute or queues with enqueue. Where a UUID and a fields string are
 * given, they fill the path placeholders and the fields query parameter.
 */
package br.com.ixvetor.nr18.biometria;

import java.util.List;
import java.util.UUID;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BiometriaAPI {

    @POST("v1/trabalhadores/{idTrabalhador}/biometrias/verificar")
    Call<Biometria> verificar(@Path("idTrabalhador") UUID idTrabalhador, @Body RequestBody biometria, @Query("fields") String campos);

    /**
     * Only the path id is sent. The response body is converted into a list of strings.
     */
    @GET("v1/biometrias/{id}/localizar_dedos")
    Call<List<String>> localizarDedosCadastrados(@Path("id") UUID id);

    @POST("v1/biometrias/{id}/registrar")
    Call<Void> registrar(@Path("id") UUID id, @Query("fields") String fields, @Body Biometria biometria);

    @POST("v1/estabelecimentos/{idEstabelecimento}/biometria")
    Call<Biometria> localizarPorBiometria(@Path("idEstabelecimento") UUID idEstabelecimento, @Body RequestBody biometria, @Query("fields") String campos);

}
