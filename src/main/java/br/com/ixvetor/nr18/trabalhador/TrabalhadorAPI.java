package br.com.ixvetor.nr18.trabalhador;

import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Worker endpoints. One table holds workers, instructors and doctors; papeis filters the records
 * that hold that role ("trabalhador", "instrutor" or "medico").
 */
public interface TrabalhadorAPI {

    /**
     * Paged fetch of one role, with records changed after versao.
     */
    @GET("v2/trabalhadores")
    Call<PageableResponse<Trabalhador>> listar(@Query("papeis") String papel, @Query("versao") long versao, @Query("size") int size,
                                               @Query("page") int page, @Query("fields") String fields, @Query("sort") String sort);

    /**
     * Same as above, limited to one project.
     */
    @GET("v2/trabalhadores")
    Call<PageableResponse<Trabalhador>> listar(@Query("projeto.id") UUID idProjeto, @Query("papeis") String papel, @Query("versao") long versao,
                                               @Query("size") int size, @Query("page") int page, @Query("fields") String fields, @Query("sort") String sort);

    @GET("v2/trabalhadores/{id}")
    Call<Trabalhador> localizar(@Path("id") UUID id, @Query("fields") String fields);

    /**
     * Sends one record under its own id.
     */
    @PUT("v2/trabalhadores/{id}")
    Call<Void> salvar(@Path("id") UUID id, @Body Trabalhador trabalhador);
}
