/*
 * Retrofit endpoint listing AgenteCausador records, sending the last cached versao as a query
 * parameter.
 */
package br.com.ixvetor.nr18.cat_tabela;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AgenteCausadorAPI {

    @GET("v1/agentes_causadores")
    Call<List<AgenteCausador>> getAgenteCausadorList(@Query("versao") Long fromVersao);

}
