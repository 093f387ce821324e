/*
 * Retrofit endpoints for exchanging records with the server. A GET lists a project's records
 * filtered by a versao query value, one PUT stores a single record under its id, and another PUT
 * stores a whole list in one body.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CondicaoAmbientalAPI {
    @GET("v1/projetos/{idProjeto}/condicoes_ambientais")
    Call<List<CondicaoAmbiental>> listarPorProjeto(
            @Path("idProjeto") UUID idProjeto,
            @Query(value = "versao") Long versao);

    @PUT("v1/condicoes_ambientais/{id}")
    Call<Void> salvar(
            @Path(value = "id") UUID id,
            @Body CondicaoAmbiental condicaoAmbiental);

    @PUT("v1/condicoes_ambientais")
    Call<Void> setList(
            @Body List<CondicaoAmbiental> condicoesAmbientais);
}
