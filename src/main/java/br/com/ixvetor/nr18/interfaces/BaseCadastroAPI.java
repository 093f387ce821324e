/*
 * Builds a new Retrofit client on every call, whose requests carry no Authorization or Localizacao
 * header. It mirrors BaseAPI.getClient, using the same host and secure-connection preferences, the
 * same shared socket factory and trust manager, and the same converters. Its interceptor adds only
 * device and version headers. Nothing is cached, so each call creates its own OkHttpClient with
 * its own connection pool.
 */
package br.com.ixvetor.nr18.interfaces;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.activity.AutenticacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.dao.Conversao;
import br.com.ixvetor.utils.Crashlytics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.Collections;

import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class BaseCadastroAPI {

  public static Retrofit getClient() {
    Interceptor cabecalhosInterceptor = new Interceptor() {

      @Override
      public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
        // refreshToken is still called before each request, although no token header is added
        // here.
        AutenticacaoActivity.refreshToken();
        String device = Moblean.getIdDispositivo();
        Request request = chain.request()
            .newBuilder()
            .header("Device", device)
            .header("Brand", Build.BRAND)
            .header("Model", Build.MODEL)
            .header("Fingerprint", Build.FINGERPRINT)
            .header("VersionCode", String.valueOf(2025040101))
            .header("Versao", String.valueOf(Conversao.versaoAtual))
            .build();
        return chain.proceed(request);
      }
    };

    OkHttpClient.Builder httpClient;
    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    logging.setLevel(HttpLoggingInterceptor.Level.NONE);
    Log.d(Moblean.PACOTE_MOBLEAN, "Nível de log: " + logging.getLevel());

    httpClient =
        new OkHttpClient.Builder()
            .addInterceptor(cabecalhosInterceptor)
            .addInterceptor(logging);
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

    // This URL is local, so building here never changes the baseUrl that BaseAPI.handleOnFailure
    // quotes.
    String baseUrl;
    try {
      // Secure is the default; the TLS setup reuses the factories that BaseAPI creates lazily and
      // caches.
      if (prefs.getBoolean("host-conexao-segura", true)) {
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .build();
        httpClient.sslSocketFactory(BaseAPI.getSocketFactory(),
            (X509TrustManager) BaseAPI.getTrustManagerFactory().getTrustManagers()[0])
            .connectionSpecs(Collections.singletonList(spec));
        baseUrl =  String.format(BaseAPI.API_HTTPS,
            prefs.getString("host_api", "api.servidor.example"));
      } else {
        baseUrl =  String.format(BaseAPI.API_HTTP,
            prefs.getString("host_api", "api.servidor.example"));
      }
    } catch (Exception ex) {
      Crashlytics.log("Dispositivo não compatível com conexão segura.");
      baseUrl =  String.format(BaseAPI.API_HTTPS,
          prefs.getString("host_api", "api.servidor.example"));
    }
    OkHttpClient client = httpClient.build();
    // Dates are written as ISO text, and Scalars comes before Jackson, so String and primitive
    // bodies stay plain text.
    ObjectMapper mapper = new ObjectMapper();
    mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    return new Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(JacksonConverterFactory.create(mapper))
        .client(client)
        .build();
  }
}
