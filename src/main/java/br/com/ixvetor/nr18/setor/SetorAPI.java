package br.com.ixvetor.nr18.setor;

import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Sector (environment) endpoints.
 */
public interface SetorAPI {

    /**
     * Paged fetch of the sectors changed after versao. A null idProjeto leaves the project filter
     * out, so every project of the user comes back.
     */
    @GET("v2/setores")
    Call<PageableResponse<Setor>> listar(@Query("versao") Long versao, @Query("projeto.id") UUID idProjeto,
                                         @Query("size") int size, @Query("page") int page, @Query("fields") String fields, @Query("sort") String sort);

    /**
     * Export callers pass "id" as fields and check only whether the response succeeded.
     */
    @POST("v2/setores")
    Call<Setor> salvar(@Body Setor setor, @Query("fields") String fields);
}
