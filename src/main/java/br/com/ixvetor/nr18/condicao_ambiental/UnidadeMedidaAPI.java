/*
 * Retrofit endpoint that fetches units of measure, sending a version stamp as the versao query
 * parameter.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface UnidadeMedidaAPI {
  @GET("v1/unidades_medida")
  Call<List<UnidadeMedida>> listar(@Query("versao") Long versao);
}
