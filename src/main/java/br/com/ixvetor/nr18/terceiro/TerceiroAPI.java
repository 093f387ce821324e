/*
 * Retrofit endpoints: listar fetches one client's terceiros and passes a versao query parameter;
 * inserirMultiplo posts a whole list in one request and expects no response body.
 */
package br.com.ixvetor.nr18.terceiro;

import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TerceiroAPI {

	@GET("v1/clientes/{idCliente}/terceiros")
	Call<List<Terceiro>> listar(@Path("idCliente") UUID idCliente, @Query("versao") Long versao);

	@POST("v2/terceiros/multiplo")
	Call<Void> inserirMultiplo(@Body List<Terceiro> terceiros);
}
