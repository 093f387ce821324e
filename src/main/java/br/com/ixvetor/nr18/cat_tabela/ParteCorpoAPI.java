/*
 * Retrofit declaration for GET v1/partes_corpo, which sends the local versao as a query parameter.
 */
package br.com.ixvetor.nr18.cat_tabela;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ParteCorpoAPI {
    @GET("v1/partes_corpo")
    Call<List<ParteCorpo>> getParteCorpoList(@Query("versao") Long versao);

}
