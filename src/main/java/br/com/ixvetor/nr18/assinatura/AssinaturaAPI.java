/*
 * Declares the Retrofit calls for signatures under v2/assinaturas: PUT a whole record by id, GET
 * one by id, GET a page filtered by versao with size, page, fields and sort, and a multipart POST
 * that uploads a file for a signer and type and answers with an ArquivoDTO. Each method only
 * builds a Call, and nothing is sent until the caller executes or enqueues it.
 */
package br.com.ixvetor.nr18.assinatura;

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

public interface AssinaturaAPI {
    @PUT("v2/assinaturas/{id}")
    Call<Void> enviar(@Path("id") UUID id, @Body Assinatura assinatura);

    @GET("v2/assinaturas")
    Call<PageableResponse<Assinatura>> listar(@Query("versao") Long versao,
                                              @Query("size") int size,
                                              @Query("page") int page,
                                              @Query("fields") String fields,
                                              @Query("sort") String sort);

    @GET("v2/assinaturas/{id}")
    Call<Assinatura> localizar(@Path("id") UUID id);

    @Multipart
    @POST("v2/assinaturas/{idAssinante}/{tipo}")
    Call<ArquivoDTO> uploadAssinatura(@Path("idAssinante") UUID idAssinante,
                                      @Path("tipo") AssinaturaTipo tipo,
                                      @Part MultipartBody.Part part);
}
