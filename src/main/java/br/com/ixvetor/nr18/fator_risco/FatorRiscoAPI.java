/*
 * Retrofit declaration of the GET request that lists risk factors for a given versao query value.
 */
package br.com.ixvetor.nr18.fator_risco;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface FatorRiscoAPI {

    @GET("v1/fatores_risco")
    Call<List<FatorRisco>> getFatorRiscoList(@Query("versao") Long versao);

}
