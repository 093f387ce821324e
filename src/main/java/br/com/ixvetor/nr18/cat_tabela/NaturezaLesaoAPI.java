/*
 * Retrofit endpoint listing NaturezaLesao records, sending a starting versao as the versao query
 * parameter.
 */
package br.com.ixvetor.nr18.cat_tabela;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface NaturezaLesaoAPI {

    @GET("v1/naturezas_lesao")
    Call<List<NaturezaLesao>> getNaturezaLesaoList(@Query("versao") Long fromVersao);

}
