/*
 * Retrofit call that pages through checklist groups on the server, sending version, page size,
 * page index, field list and sort as query parameters.
 */
package br.com.ixvetor.nr18.checklist;

import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GrupoAPI {

    @GET("v2/grupos")
    Call<PageableResponse<Grupo>> listar(@Query("versao") Long versao, @Query("size") int size, @Query("page") int page, @Query("fields") String fields, @Query("sort") String sort);

}
