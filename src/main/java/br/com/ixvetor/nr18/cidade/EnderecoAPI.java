/*
 * Uploads one address with a PUT to v2/enderecos/{id}, with the address as the body.
 */
package br.com.ixvetor.nr18.cidade;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface EnderecoAPI {
    @PUT("v2/enderecos/{id}")
    Call<Void> salvar(@Path("id") UUID id, @Body Endereco endereco);
}
