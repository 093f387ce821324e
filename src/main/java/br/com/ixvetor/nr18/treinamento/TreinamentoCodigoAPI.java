package br.com.ixvetor.nr18.treinamento;

import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * A interface TreinamentoCodigoAPI define a consulta dos Códigos de Treinamento no servidor.
 */
public interface TreinamentoCodigoAPI {

	/**
	 * Este método lista os Códigos de Treinamento a partir de uma versão
	 * @param versao versão a partir da qual os registros são buscados
	 * @param amount quantidade de registros
	 * @param currentPage página atual de acordo com o amount
	 * @param fields campos que serão retornados para cada registro
	 * @param order campos para realizar a ordenação dos dados
	 * @return chamada com a página de Códigos de Treinamento
	 */
	@GET("v2/treinamento_codigos")
	Call<PageableResponse<TreinamentoCodigo>> listar(@Query("versao") Long versao, @Query("size") int amount, @Query("page") int currentPage, @Query("fields") String fields, @Query("sort") String order);
}
