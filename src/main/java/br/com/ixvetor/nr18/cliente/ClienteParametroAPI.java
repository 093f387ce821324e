/*
 * Retrofit declarations for looking up one client parameter by client id and numeric code; the
 * first also takes a fields selector that limits which properties the server returns.
 */
package br.com.ixvetor.nr18.cliente;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Classe que consome a API de parametros do cliente.
 */
public interface ClienteParametroAPI {

    @GET("/v2/parametros_cliente/localizar_por_cliente_e_codigo")
    Call<ClienteParametro> localizarPorClienteECodigo(
            @Query("idCliente") UUID idCliente,
            @Query("codigo") int codigo,
            @Query("fields") String fields
    );

    @GET("/v2/parametros_cliente/localizarPorClienteOuPrincipalECodigo")
    Call<ClienteParametro> localizarPorClienteOuPrincipalECodigo(
            @Query("idCliente") UUID idCliente,
            @Query("codigo") int codigo
    );

}
