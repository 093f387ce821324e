/*
 * Retrofit endpoint declarations for user registration, login and SSO key lookup. Each method
 * returns an unexecuted Call that the caller either runs or enqueues.
 */
package br.com.ixvetor.nr18.login;

import br.com.ixvetor.nr18.bean.Usuario;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface LoginAPI {

    @POST("v2/cadastro")
    Call<Usuario> cadastro(@Body Usuario usuario);

    @POST("v2/login")
    Call<Usuario> login();

    @GET("v2/cadastro/sso/{chave}")
    Call<String> localizarSSO(@Path("chave") String chave);
}
