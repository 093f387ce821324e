/*
 * Retrofit GET that lists procedures, sending versao as a query parameter; a null versao leaves
 * the parameter out of the URL.
 */
package br.com.ixvetor.nr18.exame;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ProcedimentoDiagnosticoAPI {

    @GET("v1/procedimentos_diagnostico")
    Call<List<ProcedimentoDiagnostico>> listar(
            @Query("versao") Long versao
    );
}
