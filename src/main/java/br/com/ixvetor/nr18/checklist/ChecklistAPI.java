/*
 * Retrofit endpoint that fetches checklists one page at a time, filtered by versao, with page
 * size, page number, returned fields and sort order sent as query parameters.
 */
package br.com.ixvetor.nr18.checklist;

import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ChecklistAPI {

    @GET("v2/checklists")
    Call<PageableResponse<Checklist>> listar(
            @Query("versao") final Long versao,
            @Query("size") final int size,
            @Query("page") final int page,
            @Query("fields") final String fields,
            @Query("sort") final String sort
    );
}
