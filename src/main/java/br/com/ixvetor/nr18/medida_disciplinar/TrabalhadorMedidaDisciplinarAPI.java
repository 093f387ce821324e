/*
 * Retrofit endpoints for worker disciplinary records: a filtered, paged GET for listing and a POST
 * that sends one record as the JSON body.
 */
package br.com.ixvetor.nr18.medida_disciplinar;

import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface TrabalhadorMedidaDisciplinarAPI {

    /**
     * Filters by worker id and active flag, limits the returned properties through fields, and
     * orders the results through sort.
     */
    @GET("v2/trabalhadores_medidas_disciplinares")
    Call<PageableResponse<TrabalhadorMedidaDisciplinar>> listar(@Query("trabalhador.id") UUID idTrabalhador, @Query("ativo") Boolean ativo, @Query(value = "fields") String fields, @Query(value = "sort") String sort);


    @POST("v2/trabalhadores_medidas_disciplinares")
    Call<TrabalhadorMedidaDisciplinar> inserir(@Body TrabalhadorMedidaDisciplinar trabalhadorMedidaDisciplinar);
}
