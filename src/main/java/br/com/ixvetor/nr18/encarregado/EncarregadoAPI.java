/*
 * Retrofit declaration of the Encarregado endpoints: a paged GET that lists records newer than
 * versao with size, page, fields and sort query parameters, and a PUT that sends one record to its
 * id path.
 */
package br.com.ixvetor.nr18.encarregado;

import br.com.ixvetor.nr18.bean.Encarregado;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface EncarregadoAPI {
    @GET ("v2/encarregados")
    Call<PageableResponse<Encarregado>> listar(@Query("versao") Long versao, @Query("size") int pageSize, @Query("page") int pageNumber, @Query("fields") String fields, @Query("sort") String sort);

    @PUT ("v2/encarregados/{id}")
    Call<Void> salvar(@Path("id") UUID id, @Body Encarregado encarregado);

}
