/*
 * Declares the Retrofit endpoints for user accounts: authentication, lookup by id, account
 * deletion, update, paged listing and creation. Each method only describes a request and returns a
 * Call, which the caller runs with execute or enqueue.
 */
package br.com.ixvetor.nr18.usuario;

import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UsuarioAPI {

    @POST("v1/auth")
    Call<Usuario> login();

    @GET("v2/usuarios/{id}")
    Call<Usuario> localizar(@Path("id") UUID id);

    @DELETE("v2/usuarios/excluir_conta/{id}/{uid}")
    Call<Void> excluirConta(@Path("id") UUID id, @Path("uid") String uid);

    @PUT("v1/usuario")
    Call<Void> set(@Body Usuario usuario);

    /**
     * Paged listing filtered by versao, with page size, page index, the attributes to return in
     * fields and the sort key all sent as query parameters.
     */
    @GET("v2/usuarios")
    Call<PageableResponse<Usuario>> list(
            @Query("versao") Long versao,
            @Query("size") int size,
            @Query("page") int page,
            @Query("fields") String fields,
            @Query("sort") String sort
    );
    @POST("v2/usuarios")
    Call<Void> inserir(@Body Usuario usuario, @Query("fields") String fields);
}
