/*
 * Retrofit endpoint sending the last cached versao as a query parameter and returning Cid10
 * records in a PageableResponse.
 */
package br.com.ixvetor.nr18.cat_tabela;

import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface Cid10API {

    @GET("v2/cids")
    Call<PageableResponse<Cid10>> listar(@Query("versao") Long fromVersao);

}
