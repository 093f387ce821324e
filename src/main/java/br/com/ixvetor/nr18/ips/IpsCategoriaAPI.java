/*
 * Retrofit endpoint that lists categories, passing a version and a field selection as query
 * parameters.
 */
package br.com.ixvetor.nr18.ips;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IpsCategoriaAPI {

    @GET("v1/ips_categoria")
    Call<List<IpsCategoria>> listar(@Query("versao") Long versao, @Query("fields") String fields);

}
