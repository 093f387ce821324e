/*
 * Declares the Retrofit endpoints for IPS records under v2/ips: a paged listing, a save by id and
 * two multipart signature uploads. Each method returns an unexecuted Call, so the caller chooses
 * synchronous or asynchronous execution.
 */
package br.com.ixvetor.nr18.ips;

import br.com.ixvetor.nr18.arquivo.ArquivoDTO;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import java.util.UUID;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IpsAPI {

    /**
     * Filters by project id, principal auditor id and versao, pages with size and page, selects
     * returned attributes with fields and orders with sort. Retrofit omits a query whose value is
     * null, so the boxed ids and versao are optional while size and page are always sent.
     */
    @GET("v2/ips")
    Call<PageableResponse<Ips>> listar(
            @Query("projeto.id") UUID idProjeto,
            @Query("usuarioAuditorPrincipal.id") UUID idUsuario,
            @Query("versao") Long versao,
            @Query("size") int qtdeRegistros,
            @Query("page") int pagina,
            @Query("fields") String fields,
            @Query("sort") String campoOrdenacao
    );

    /**
     * Sends the Ips as the JSON body to the path of its id; the Void call carries no response
     * body.
     */
    @PUT("v2/ips/{id}")
    Call<Void> salvar(
            @Path("id") UUID id,
            @Query("fields") String fields,
            @Body Ips ips
    );

    /**
     * Sends one file part to the signature endpoint named by the path id and returns the stored
     * file description as an ArquivoDTO.
     */
    @Multipart
    @POST("v2/ips/{idEncarregado}/assinatura_encarregado")
    Call<ArquivoDTO> uploadAssinaturaEncarregado(
            @Path("idEncarregado") UUID idEncarregado,
            @Part MultipartBody.Part arquivo
    );

    @Multipart
    @POST("v2/ips/{idExecutor}/assinatura_executor")
    Call<ArquivoDTO> uploadAssinaturaExecutor(
            @Path("idExecutor") UUID idExecutor,
            @Part MultipartBody.Part arquivo
    );
}
