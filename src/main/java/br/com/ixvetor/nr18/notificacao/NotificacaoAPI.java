/*
 * Retrofit declarations for the notification endpoints. listar fetches one page of notifications
 * filtered by version, taking page size, page index, field selection and sort order as query
 * parameters; salvar sends a notification with PUT to the path of its id.
 */
package br.com.ixvetor.nr18.notificacao;

import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface NotificacaoAPI {
    @GET("v2/notificacoes")
    Call<PageableResponse<Notificacao>> listar(
            @Query("versao") Long versao,
            @Query("size") int size,
            @Query("page") int page,
            @Query("fields") String fields,
            @Query("sort") String sort
    );

    @PUT("v2/notificacoes/{id}")
    Call<Void> salvar(@Path("id") UUID id, @Body Notificacao notificacao);
}
