/*
 * Retrofit endpoint that attaches a promotional code, sent in the path, to the user id sent as the
 * body.
 */
package br.com.ixvetor.nr18.promocao;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface PromocaoAPI {

    @PUT("v1/promocoes/{codigo}/usuarios")
    Call<Void> setPromocao(@Path("codigo") String codigo, @Body UUID usuarioId);

}
