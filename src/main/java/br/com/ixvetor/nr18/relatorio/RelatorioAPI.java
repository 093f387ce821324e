/*
 * Retrofit endpoint that posts a free-form map to generate the ficha_epi report and returns the
 * resulting file's DTO.
 */
package br.com.ixvetor.nr18.relatorio;

import br.com.ixvetor.nr18.arquivo.ArquivoDTO;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface RelatorioAPI {

    @POST("v2/relatorios/ficha_epi/")
    Call<ArquivoDTO> gerarFichaEpi(@Body Map<String, Object> body);

}
