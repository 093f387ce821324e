/*
 * Retrofit endpoint that posts a Usuario as the request body to v2/cadastro and expects a Usuario
 * back.
 */
package br.com.ixvetor.nr18.usuario;

import br.com.ixvetor.nr18.bean.Usuario;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface CadastroAPI {

    @POST("v2/cadastro")
    Call<Usuario> cadastrarUsuario(@Body Usuario usuario);

}
