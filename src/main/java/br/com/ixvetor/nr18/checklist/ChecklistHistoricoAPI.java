/*
 * Retrofit endpoint that uploads a signature file as one multipart part for one checklist history
 * entry. The project and entry UUIDs go in the URL path, and the response is read as an
 * ArquivoDTO.
 */
package br.com.ixvetor.nr18.checklist;

import br.com.ixvetor.nr18.arquivo.ArquivoDTO;

import java.util.UUID;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface ChecklistHistoricoAPI {

    @Multipart
    @POST("v2/{idProjeto}/checklist_historicos_assinaturas/{idChecklistHistorico}/assinaturas")
    Call<ArquivoDTO> uploadAssinatura(
            @Path("idProjeto") final UUID idProjeto,
            @Path("idChecklistHistorico") final UUID idChecklistHistorico,
            @Part MultipartBody.Part assinatura
    );
}
