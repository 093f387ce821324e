/*
 * Declares the Retrofit HTTP calls for completed trainings. It covers a paged listing filtered by
 * project and version, a full PUT save, notifying the people involved, and multipart uploads of a
 * signature file or a training photo.
 */
package br.com.ixvetor.nr18.treinamento;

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

public interface TreinamentoRealizadoAPI {

    /**
     * versao and the page/size/sort parameters are passed through as query values; fields takes a
     * selector string such as TreinamentoRealizado.CAMPOS.
     */
    @GET("v2/treinamentos_realizados")
    Call<PageableResponse<TreinamentoRealizado>> listar(@Query("trabalhadores.trabalhador.projeto.id") UUID idProjeto, @Query("versao") Long versao, @Query("size") int tamanho, @Query("page") int pagina, @Query("fields") String fields, @Query("sort") String sort);

    @PUT("v2/treinamentos_realizados/{id}")
    Call<TreinamentoRealizado> salvar(@Path("id") UUID id, @Query("fields") String fields, @Body TreinamentoRealizado treinamento);

    /**
     * The action value is sent as a query parameter and the response has no body.
     */
    @POST("v2/treinamentos_realizados/notify_involved/{trainingId}")
    Call<Void> notifyInvolved(@Path("trainingId") UUID idTreinamento, @Query("action") String operation);

    @Multipart
    @POST("v2/treinamentos_realizados/{idTrabalhador}/assinatura")
    Call<ArquivoDTO> uploadAssinatura(@Path("idTrabalhador") UUID idTrabalhador, @Part MultipartBody.Part arquivo);

    @Multipart
    @POST("v2/treinamentos_realizados/{idTreinamento}/fotos")
    Call<ArquivoDTO> uploadFotoTreinamento(@Path("idTreinamento") UUID idTrabalhador, @Part MultipartBody.Part arquivo);

}
