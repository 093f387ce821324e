/*
 * Retrofit endpoints for disciplinary measures: a filtered, sorted listing wrapped in a paged
 * response, and lookup of a single measure by UUID.
 */
package br.com.ixvetor.nr18.medida_disciplinar;

import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MedidaDisciplinarAPI {

    /**
     * Retrofit leaves out of the URL any query parameter passed as null.
     */
    @GET("v2/medidas_disciplinares")
    Call<PageableResponse<MedidaDisciplinar>> listar(@Query("fields") String fields, @Query("ativo") Boolean ativo, @Query("isGrupo") Boolean isGrupo, @Query("sort") String sort);
    @GET("v2/medidas_disciplinares/{id}")
    Call<MedidaDisciplinar> localizar(@Path("id") UUID id);
}
