/*
 * A Retrofit interface for the paged PPE group list: findAll sends version, page size, page index,
 * field list and sort as query parameters to v3/ppe_groups and returns a pageable response.
 */
package br.com.ixvetor.nr18.epi;

import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PpeGroupAPI {
    @GET("v3/ppe_groups")
    Call<PageableResponse<PpeGroup>> findAll(
            @Query("version") Long version,
            @Query("size") int size,
            @Query("page") int page,
            @Query("fields") String fields,
            @Query("sort") String sort
    );
}
