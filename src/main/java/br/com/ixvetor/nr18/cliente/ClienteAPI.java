/*
 * Retrofit interface with one endpoint that uploads a single multipart file part as a backup by
 * POST.
 */
package br.com.ixvetor.nr18.cliente;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ClienteAPI {

    @Multipart
    @POST("v2/empregadores/backup_android")
    Call<Void> enviarBackup(@Part MultipartBody.Part file);

}
