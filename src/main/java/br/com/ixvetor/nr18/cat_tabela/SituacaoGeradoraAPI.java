/*
 * Retrofit interface that fetches the SituacaoGeradora list, passing the caller's latest local
 * versao as a query parameter.
 */
package br.com.ixvetor.nr18.cat_tabela;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SituacaoGeradoraAPI {

    @GET("v1/situacoes_geradoras")
    Call<List<SituacaoGeradora>> getSituacaoGeradoraList(
            @Query("versao") Long versao
    );
}
