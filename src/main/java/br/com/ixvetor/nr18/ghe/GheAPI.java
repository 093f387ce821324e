package br.com.ixvetor.nr18.ghe;

import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GheAPI {
    /**
     * Paged GHE list of one establishment. The page and size parameters pick the slice; fields and
     * sort are passed as query text.
     */
    @GET("v2/ghes")
    Call<PageableResponse<Ghe>> listar(
            @Query("estabelecimento.id") String idEstabelecimento,
            @Query("versao") Long versao,
            @Query("size") int pageSize,
            @Query("page") int page,
            @Query("fields") String fields,
            @Query("sort") String sort);
}
