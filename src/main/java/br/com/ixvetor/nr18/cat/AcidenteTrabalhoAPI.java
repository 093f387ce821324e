/*
 * Declares the Retrofit calls for accident records. There are two listing calls: one per project
 * filtered by version, and one paged with field selection and sorting. There is also a call that
 * saves one record by id, and a multipart call that uploads a photo file for an accident and
 * returns the stored file description.
 */
package br.com.ixvetor.nr18.cat;

import br.com.ixvetor.nr18.arquivo.ArquivoDTO;
import br.com.ixvetor.onsafety.base.bean.PageableResponse;

import java.util.List;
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

public interface AcidenteTrabalhoAPI {

    /**
     * Lists the accidents of one project, filtered by the version query value.
     */
    @GET("v1/projetos/{idProjeto}/acidentes_trabalho")
    Call<List<AcidenteTrabalho>> getAcidenteTrabalhoList(@Path("idProjeto") UUID idProjeto, @Query("versao") Long version);

    /**
     * Returns one page of records. The fields parameter takes a selection string such as
     * AcidenteTrabalho.CAMPOS.
     */
    @GET("v2/acidentes_trabalho")
    Call<PageableResponse<AcidenteTrabalho>> listar(@Query("versao") Long version,
                                                    @Query("size") int size,
                                                    @Query("page") int page,
                                                    @Query("fields") String campos,
                                                    @Query("sort") String sort);

    /**
     * Sends the whole record serialized by Jackson, so only non-null fields and the collection
     * fields are included.
     */
    @PUT("v2/acidentes_trabalho/{id}")
    Call<Void> salvar(@Path("id") UUID id, @Query("fields") String campos, @Body AcidenteTrabalho acidenteTrabalho);

    @Multipart
    @POST("v2/acidentes_trabalho/{idAcidente}/registro_fotos")
    Call<ArquivoDTO> uploadImagem(@Path("idAcidente") UUID idAcidenteTrabalho, @Part MultipartBody.Part arquivo);

}
