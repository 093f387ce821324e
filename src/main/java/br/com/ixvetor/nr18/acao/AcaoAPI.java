/*
 * Declares the Retrofit endpoints for actions: a paged listing filtered by project and versao, a
 * POST that sends one Acao, and a multipart photo upload. The upload path begins with "/", so
 * Retrofit resolves it from the host root rather than under the base URL's path.
 */
package br.com.ixvetor.nr18.acao;

import br.com.ixvetor.nr18.arquivo.ArquivoDTO;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import java.util.UUID;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AcaoAPI {

    @GET("v2/acoes")
    Call<PageableResponse<Acao>> listar(@Query("projeto.id") UUID idProjeto, @Query("versao") Long versao, @Query("size") int pageSize, @Query("page") int pageNum, @Query("fields") String fields, @Query("sort") String sort);

    @POST("v2/acoes")
    Call<Void> set(@Body Acao acao, @Query("fields") String fields);

    @Multipart
    @POST("/v2/acoes/{idAcao}/fotos")
    Call<ArquivoDTO> uploadFotoAcao(@Path("idAcao") UUID idAcao, @Part MultipartBody.Part arquivo);
}
