/*
 * Retrofit interface for the paged GET v2/ips_meta_mes, which returns a PageableResponse of
 * IpsMetaMes. Results are filtered by versao and usuario.id, and the size, page, fields and sort
 * query parameters control paging, field selection and ordering.
 */
package br.com.ixvetor.nr18.ips;

import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IpsMetaMesAPI {
    @GET("v2/ips_meta_mes")
    Call<PageableResponse<IpsMetaMes>> listar(@Query("versao") final Long versao,
                                              @Query("usuario.id") final UUID idUsuario,
                                              @Query("size") final int tamanho,
                                              @Query("page") final int pagina,
                                              @Query("fields") final String campos,
                                              @Query("sort") final String ordenamento);
}
