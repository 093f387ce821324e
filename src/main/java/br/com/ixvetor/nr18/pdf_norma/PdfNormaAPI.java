/*
 * Declares two Retrofit calls. One fetches norm records by a version number; the other downloads a
 * file from a URL passed at call time instead of a fixed path.
 */
package br.com.ixvetor.nr18.pdf_norma;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Url;

interface PdfNormaAPI {

    @GET("v1/pdfs_norma/{versao}")
    Call<List<PdfNorma>> getPdfNormaList(@Path("versao") int ultimaVersao);
    
    @GET
    Call<ResponseBody> baixarArquivo(@Url String fileUrl);
}
