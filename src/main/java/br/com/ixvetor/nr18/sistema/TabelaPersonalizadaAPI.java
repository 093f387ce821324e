/*
 * Retrofit endpoint that fetches all rows of one custom table, with the table name as the path
 * segment.
 */
package br.com.ixvetor.nr18.sistema;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface TabelaPersonalizadaAPI {
    @GET("v1/tabelas_personalizadas/{tabela}")
    Call<List<TabelaPersonalizada>> listarDeTabela(@Path("tabela") String tabela);
}
