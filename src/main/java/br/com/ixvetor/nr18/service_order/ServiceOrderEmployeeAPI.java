/*
 * Retrofit endpoints for service order employee links: paged listing filtered by versao, saving
 * one link by id, and requesting a signature email.
 */
package br.com.ixvetor.nr18.service_order;

import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ServiceOrderEmployeeAPI {

    @GET("v2/service_order_employees")
    Call<PageableResponse<ServiceOrderEmployee>> findAll(
            @Query("versao") Long versao,
            @Query("fields") String fields,
            @Query("size") int size,
            @Query("page") int page);

    /**
     * The id goes in the path and the whole object in the body; fields shapes the returned copy
     * the same way FIELDS does for listings.
     */
    @PUT("v2/service_order_employees/{id}")
    Call<ServiceOrderEmployee> save(
            @Path("id") UUID id,
            @Body ServiceOrderEmployee serviceOrderEmployee,
            @Query("fields") String fields
    );

    /**
     * The leading slash makes Retrofit resolve this path from the host root instead of appending
     * it to any path in the base URL, unlike the other endpoints here.
     */
    @POST("/v2/service_order_employees/{serviceOrderEmployeeId}/signature/email")
    Call<Void> sendServiceOrderSignatureEmail(
            @Path("serviceOrderEmployeeId") UUID serviceOrderEmployeeId,
            @Query("signatureId") UUID signatureId,
            @Query("origin") String origin
    );

}
