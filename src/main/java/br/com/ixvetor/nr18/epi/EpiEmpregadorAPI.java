/*
 * Retrofit call listing one employer's PPE links, with the last known version sent as a query
 * parameter.
 */
package br.com.ixvetor.nr18.epi;

import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface EpiEmpregadorAPI {

    @GET("v1/empregador/{idEmpregador}/epis_empregador")
    Call<List<EpiEmpregador>> listar(@Path("idEmpregador") UUID idEmpregador, @Query("versao") Long ultimaVersao);
}
