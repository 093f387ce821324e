/*
 * Retrofit GET for an employer's records, sending the caller's last sync timestamp as the versao
 * query parameter.
 */
package br.com.ixvetor.nr18.epc;

import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface EpcAPI {
    @GET("v1/empregadores/{idEmpregador}/epcs")
    Call<List<Epc>> getEpcs(@Path("idEmpregador") UUID idEmpregador, @Query("versao") Long versao);
}
