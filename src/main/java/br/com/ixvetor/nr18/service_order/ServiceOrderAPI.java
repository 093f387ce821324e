/*
 * Retrofit endpoint that lists service orders page by page, filtered by versao and shaped by the
 * fields projection.
 */
package br.com.ixvetor.nr18.service_order;

import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ServiceOrderAPI {

    @GET("v2/service_orders")
    Call<PageableResponse<ServiceOrder>> listar(
            @Query("versao") Long versao,
            @Query("fields") String fields,
            @Query("size") int size,
            @Query("page") int page
    );

}
