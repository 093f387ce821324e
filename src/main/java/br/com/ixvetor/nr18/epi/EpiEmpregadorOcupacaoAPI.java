/*
 * Retrofit endpoint that lists the EpiEmpregadorOcupacao links of one employer, sending a versao
 * number as a query parameter.
 */
package br.com.ixvetor.nr18.epi;

import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface EpiEmpregadorOcupacaoAPI {

	@GET("v1/empregador/{idEmpregador}/epis_empregador_ocupacao")
	Call<List<EpiEmpregadorOcupacao>> listar(@Path("idEmpregador") UUID idEmpregador, @Query("versao") Long versao);

}
