/*
 * Retrofit endpoints for EPI delivery records under v2/controles_epi: a paged listing, a lookup by
 * id, a batch create-or-update, and a signature upload.
 */
package br.com.ixvetor.nr18.controle_epi;

import br.com.ixvetor.nr18.arquivo.ArquivoDTO;
import br.com.ixvetor.nr18.bean.ControleEpi;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import java.util.List;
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

public interface ControleEpiAPI {

    /**
     * versao and baixado are boxed, so passing null leaves them out of the query string. size and
     * page are primitives, so they are always sent.
     */
    @GET("v2/controles_epi")
    Call<PageableResponse<ControleEpi>> listar(@Query("trabalhador.projeto.id") UUID projeto, @Query("versao") Long versao, @Query("baixado") Boolean baixado, @Query("fields") String fields, @Query("size") int size, @Query("page") int page);

    @GET("v2/controles_epi/{id}")
    Call<ControleEpi> localizar(@Path("id") UUID id);

    /**
     * The whole list goes in one JSON body, with enviarEmail sent beside it as a query flag.
     */
    @POST("v2/controles_epi/multiplo")
    Call<Void> inserirOuAlterarEmLote(@Body List<ControleEpi> controles, @Query("enviarEmail") Boolean enviarEmail);

    /**
     * The file is attached to the worker given by idTrabalhador, and the reply describes where the
     * server stored it.
     */
    @Multipart
    @POST("v2/controles_epi/{idTrabalhador}/assinatura")
    Call<ArquivoDTO> uploadAssinatura(@Path("idTrabalhador") UUID idTrabalhador, @Part MultipartBody.Part arquivo);

}
