/*
 * Retrofit endpoints for sector groups: a paged listing filtered by version and project id, and a
 * POST that saves one group. The export worker calls salvar synchronously once for each pending
 * group.
 */
package br.com.ixvetor.nr18.checklist;

import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Sector-group endpoints. They exchange br.com.ixvetor.nr18.bean.Grupo, not the checklist Grupo of
 * this package.
 */
public interface SetorGrupoAPI {

    /**
     * The project filter is sent as the setor.projeto.id query parameter, next to the paging and
     * sort parameters.
     */
    @GET("v2/setores_grupo")
    Call<PageableResponse<br.com.ixvetor.nr18.bean.Grupo>> listar(@Query("versao") Long versao, @Query("setor.projeto.id") UUID idProjeto,
                                                                 @Query("size") int size, @Query("page") int page, @Query("fields") String fields, @Query("sort") String sort);

    /**
     * The group is sent as the JSON body, and fields selects which fields come back.
     */
    @POST("v2/setores_grupo")
    Call<br.com.ixvetor.nr18.bean.Grupo> salvar(@Body br.com.ixvetor.nr18.bean.Grupo setorGrupo,
                                               @Query("fields") String fields);
}
