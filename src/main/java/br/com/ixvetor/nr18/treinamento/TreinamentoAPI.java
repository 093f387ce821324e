/*
 * Retrofit calls for training records: a paged, sorted GET that sends a versao value and a field
 * selector, and a batch PUT of trainings.
 */
package br.com.ixvetor.nr18.treinamento;

import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface TreinamentoAPI {

    @GET("v2/treinamentos")
    Call<PageableResponse<Treinamento>> listar(@Query("versao") Long versao, @Query("size") int pageSize, @Query("page") int page, @Query("fields") String fields, @Query("sort") String sort);

    /**
     * Uploads the whole list in one request body; the call yields no response payload.
     */
    @PUT("v1/treinamentos")
    Call<Void> salvar(@Body List<Treinamento> trainings, @Query("fields") String fields);
}
