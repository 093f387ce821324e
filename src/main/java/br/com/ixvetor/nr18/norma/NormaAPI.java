/*
 * Retrofit endpoint for GET v2/normas that returns one page of normas, with versao, page size,
 * page index, field list and sort sent as query parameters.
 */
package br.com.ixvetor.nr18.norma;

import br.com.ixvetor.nr18.bean.Norma;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface NormaAPI {  
    @GET("v2/normas")
    Call<PageableResponse<Norma>>listar(@Query("versao") Long versao, @Query("size") int size, @Query("page") int page, @Query("fields") String fields, @Query("sort") String sort);
}
