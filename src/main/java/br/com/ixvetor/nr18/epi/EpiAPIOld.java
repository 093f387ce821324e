/*
 * Retrofit call that fetches one PPE record by its CA number.
 */
package br.com.ixvetor.nr18.epi;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface EpiAPIOld {

    @GET("v1/epi/consulta-ca/{ca}")
    Call<Epi> consultarCA(@Path("ca") Integer numero);

}
