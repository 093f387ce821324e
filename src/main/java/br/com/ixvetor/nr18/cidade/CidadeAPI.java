/*
 * Declares the Retrofit GET that downloads the full city list from v1/cidades.
 */
package br.com.ixvetor.nr18.cidade;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CidadeAPI {
    @GET("v1/cidades")
    Call<List<Cidade>> getCidadeList();
}
