/*
 * Retrofit contract that sends one signature image as a multipart part to a
 * photographic-inspection signature endpoint, addressed by project and inspection ids, and returns
 * an ArquivoDTO.
 */
package br.com.ixvetor.nr18.inspecao_fotografica;

import br.com.ixvetor.nr18.arquivo.ArquivoDTO;

import java.util.UUID;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface InspecaoFotograficaApi {

  @Multipart
  @POST("v2/{idProjeto}/inspecao_fotografica_assinaturas/{idInspecaoFotografica}/assinaturas")
  Call<ArquivoDTO> uploadAssinatura(@Path("idProjeto") UUID idProjeto,
      @Path("idInspecaoFotografica") UUID idInspecaoFotografica, @Part MultipartBody.Part assinatura);
}
