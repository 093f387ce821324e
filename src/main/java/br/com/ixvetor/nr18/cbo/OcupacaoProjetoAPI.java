/*
 * Declares the Retrofit calls for project occupations: fetching a project's list, sending it, and
 * fetching the CBO profiles for one occupation code.
 */
package br.com.ixvetor.nr18.cbo;

import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit endpoints. The list calls use br.com.ixvetor.nr18.mte.OcupacaoProjeto, not the class in
 * this package.
 */
public interface OcupacaoProjetoAPI {

    /**
     * versao and fields go as query parameters, and Retrofit leaves a parameter out of the request
     * when its value is null.
     */
    @GET("v1/projetos/{idProjeto}/ocupacoes_projeto")
    Call<List<br.com.ixvetor.nr18.mte.OcupacaoProjeto>> getOcupacaoProjetoList(@Path("idProjeto") UUID idProjeto, @Query("versao") Long versao,
                                                                              @Query("fields") String fields);

    @PUT("v1/projetos/{idProjeto}/ocupacoes_projeto")
    Call<Void> setOcupacaoProjetoList(@Path("idProjeto") UUID idProjeto, @Body List<br.com.ixvetor.nr18.mte.OcupacaoProjeto> ocupacaoProjetos);

    /**
     * The edit screen passes the typed code as the path segment and stores the returned rows
     * locally.
     */
    @GET("v1/ocupacoes_projeto/{codigo}/perfis")
    Call<List<PerfilOcupacional>> getPerfilOcupacionalList(@Path("codigo") String codigo);
}
