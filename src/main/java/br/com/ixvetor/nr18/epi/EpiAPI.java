/*
 * Retrofit call for one page of PPE records from v2/epis, with version, page size, page number,
 * field list and sort sent as query parameters.
 */
package br.com.ixvetor.nr18.epi;

import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface EpiAPI {

    @GET("v2/epis")
    Call<PageableResponse<Epi>> listar(
            @Query("versao") Long ultimaVersao,
            @Query("size") int pageSize,
            @Query("page") int page,
            @Query("fields") String campos,
            @Query("sort") String sort);
}
