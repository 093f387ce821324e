/*
 * Builds and caches the app's Retrofit client and turns failed responses and network errors into
 * user messages. getClient reads the host and secure-connection preferences and installs an
 * interceptor that adds auth, device and version headers to every request. It caches the resulting
 * client per user credentials. The TLS socket factory and trust manager factory are static fields
 * created lazily and shared with BaseCadastroAPI. The error handlers show a message only when
 * called on the main thread; callers on other threads get the text back to display themselves.
 */
package br.com.ixvetor.nr18.interfaces;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.AutenticacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Usuario;
import br.com.ixvetor.nr18.dao.Conversao;
import br.com.ixvetor.nr18.log.Localizacao;
import br.com.ixvetor.utils.Conectividade;
import br.com.ixvetor.utils.Crashlytics;
import br.com.ixvetor.utils.Funcoes;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class BaseAPI {

  /**
   * URL templates where %s takes the host. The trailing slash is needed because Retrofit requires
   * a base URL to end with one.
   */
  protected static final String API_HTTP = "http://%s/";
  protected static final String API_HTTPS = "https://%s/";
  /**
   * Cached by getSocketFactory; it stays null if creation failed, so the next call tries again.
   */
  public static SSLSocketFactory socketFactory;
  /**
   * The cached client and the user it was built for; getClient reuses the client only while that
   * user matches.
   */
  private static Retrofit retrofit;
  private static Usuario usuario;
  /**
   * Last URL built by getClient, quoted in the connection-failure message.
   */
  private static String baseUrl;
  public static TrustManagerFactory trustManagerFactory;

  public static Retrofit getClient() {
    return getClient(Moblean.getUsuarioLogado());
  }

  /**
   * Reads the error body as text and falls back to the response's toString when the body is absent
   * or empty. If reading throws, the result wraps what was held so far, e.g. "Ocorreu uma falha
   * inesperada: Erro desconhecido". An OkHttp body can be read only once, so a second call on the
   * same response cannot get the text again.
   */
  @NonNull
  public static String getMensagemErro(Response<?> response) {
    String mensagemErro = "Erro desconhecido";
    try {

      if (response.errorBody() != null) {
        mensagemErro = response.errorBody().string();
      } else {
        mensagemErro = "";
      }

      if (mensagemErro.isEmpty()) {
        mensagemErro = response.toString();
      }
    } catch (Exception ex) {
      mensagemErro = String.format("Ocorreu uma falha inesperada: %s", mensagemErro);
    }
    return mensagemErro;
  }

  /**
   * Uses the platform's default SSLContext; a failure is only logged, and null is returned.
   */
  public static SSLSocketFactory getSocketFactory() {
    if (BaseAPI.socketFactory != null) {
      return BaseAPI.socketFactory;
    }
    try {
      BaseAPI.socketFactory = SSLContext.getDefault().getSocketFactory();
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
    return BaseAPI.socketFactory;
  }

  /**
   * Initialising with a null KeyStore makes the factory use the platform's default trust anchors.
   */
  protected static TrustManagerFactory getTrustManagerFactory() {
    if (trustManagerFactory == null) {
      try {
        trustManagerFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
      } catch (Exception e) {
        Crashlytics.logException(e);
      }
    }
    return trustManagerFactory;
  }

  /**
   * Every call is logged, and unsuccessful responses are also sent to Crashlytics as an exception.
   * Certain status codes then change the returned text or add UI.
   */
  public static String handleGenericResponse(final Activity activity, Response<?> t) {
    final String mensagem = getMensagemErro(t);
    Crashlytics.log(String.format("handleGenericResponse(%s)\n %s", t.code(), mensagem));
    if (!t.isSuccessful()) {
      Crashlytics.logException(new Exception(mensagem));
    }
    String retorno = mensagem;
    switch (t.code()) {
      case 401:
        // A 401 logs the user out, passing the message.
        AutenticacaoActivity.deslogarESair(mensagem);
        break;
      case 403:
        // There are two 403 variants. The resource-forbidden text is replaced by an
        // unavailable-server message. The plan-limit text gets a dialog and returns early without
        // the toast, unless the activity is finishing, in which case the toast shows the raw
        // message.
        if (mensagem.contains("Access to the specified resource has been forbidden")) {
          retorno = "O servidor está temporariamente indisponível. Tente novamente em instantes";
        } else if (mensagem.contains("limite já foi atingido") &&
            !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Limite de uso do plano atingido")
                .setMessage(String.format("[%s]: %s", t.code(), mensagem))
                .setPositiveButton(R.string.ok, null)
                .show();
          return retorno;
        }
        break;
      case 410:
        // A 410 offers an update button that opens the url_market address; the toast below is
        // still shown.
        android.app.AlertDialog.Builder builder =
            new android.app.AlertDialog.Builder(activity);
        builder
            .setTitle(R.string.sistema_desatualizado)
            .setMessage(R.string.mensagem_atualizar_versao)
            .setNeutralButton(R.string.atualizar,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent("android.intent.action.VIEW",
                        Uri.parse(activity.getString(R.string.url_market)));
                    activity.startActivity(i);
                  }
                })
            .show();
        break;
      case 404:
        // A 404 with an empty body or the resource-not-available text becomes the
        // unavailable-server message; other 404s keep their text.
        if (mensagem.isEmpty() ||
            mensagem.contains("The requested resource is not available")) {
          retorno = "O servidor está temporariamente indisponível. Tente novamente em instantes";
        }
    }
    // Toasts need the main thread, so a caller on another thread only receives the returned text.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      Funcoes.mostrarMensagem(activity, retorno);
    }
    return retorno;
  }

  /**
   * Trata a mensagem do erro.
   */
  public static String handleOnFailure(Activity activity, Throwable t) {
    // The checks run in order, so being offline wins over the exception type. Only the final,
    // unexpected case is reported to Crashlytics.
    String mensagem = "";
    if (!Conectividade.isConnected()) {
      mensagem = "Você está offline. Verifique sua conexão...";

    } else if (t instanceof ConnectException) {
      // baseUrl holds the value from the last getClient build, or null if no client has been built
      // yet.
      mensagem = "Falha ao comunicar com o servidor " + baseUrl + ". Tente novamente em instantes";

    } else if (t instanceof SocketTimeoutException) {
      mensagem = "O servidor está sem responder há algum tempo. Tente novamente em instantes";

    } else {
      mensagem = String.format("[Falha]: %s", t.getMessage());
      Crashlytics.logException(t);
    }
    if (Looper.myLooper() == Looper.getMainLooper()) {
      Funcoes.mostrarMensagem(activity, mensagem);
    }
    return mensagem;
  }

  /**
   * The cached client is returned only when it exists and usr equals the cached user with the same
   * non-null login and password. A null user, a new login or a changed password rebuilds the
   * client, and usr becomes the cached user.
   */
  public static Retrofit getClient(Usuario usr) {
    if (retrofit != null && usr != null && usr.equals(BaseAPI.usuario) &&
        usr.getLogin() != null && usr.getLogin().equals(BaseAPI.usuario.getLogin()) &&
        usr.getSenha() != null && usr.getSenha().equals(BaseAPI.usuario.getSenha())) {
      return retrofit;
    }
    BaseAPI.usuario = usr;

    Interceptor cabecalhosInterceptor = new Interceptor() {

      @Override
      public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {

        // The interceptor reads the static user and the preferences when each request runs, not
        // when the client was built.
        if (BaseAPI.usuario != null) {
          Log.d(Moblean.PACOTE_MOBLEAN, "usuario logado: " + BaseAPI.usuario.getLogin());
        }
        // refreshToken runs before the token is read from preferences on every request; a missing
        // token yields "Bearer " with nothing after it.
        AutenticacaoActivity.refreshToken();
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
        String token = prefs.getString("token", "");
        String device = Moblean.getIdDispositivo();
        Request request = chain.request()
            .newBuilder()
            .header("Authorization", "Bearer " + token)
            .header("Device", device)
            .header("Brand", Build.BRAND)
            .header("Model", Build.MODEL)
            .header("Fingerprint", Build.FINGERPRINT)
            .header("VersionCode", String.valueOf(2025040101))
            .header("Versao", String.valueOf(Conversao.versaoAtual))
            .build();
        // The stored location JSON is attached only if its time is less than 2 * 60 * 1000 =
        // 120000 ms old. A location stored 90 s ago is sent; one stored 3 minutes ago is not.
        String loc = prefs.getString("localizacao", null);

        if (loc != null) {
          Localizacao localizacao = new Gson().fromJson(loc, Localizacao.class);
          if (System.currentTimeMillis() - localizacao.getTime() < 2 * 60 * 1000) {
            request = request.newBuilder().header("Localizacao", loc).build();
          }
        }
        return chain.proceed(request);
      }
    };

    OkHttpClient.Builder httpClient;
    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    // At level NONE the logging interceptor stays in the chain but logs nothing.
    logging.setLevel(HttpLoggingInterceptor.Level.NONE);
    Log.d(Moblean.PACOTE_MOBLEAN, "Nível de log: " + logging.getLevel());

    httpClient =
        new OkHttpClient.Builder()
            .addInterceptor(cabecalhosInterceptor)
            .addInterceptor(logging);

    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

    try {
      if (prefs.getBoolean("host-conexao-segura", true)) {
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .build();
        httpClient.sslSocketFactory(BaseAPI.getSocketFactory(),
            (X509TrustManager) BaseAPI.getTrustManagerFactory().getTrustManagers()[0])
            .connectionSpecs(Collections.singletonList(spec));
        baseUrl = String.format(API_HTTPS,
            prefs.getString("host_api", "api.servidor.example"));
      } else {
        baseUrl = String.format(API_HTTP, prefs.getString("host_api", "api.servidor.example"));
      }
    } catch (Exception ex) {
      // If the TLS setup throws, e.g. because getTrustManagerFactory returned null, the URL still
      // uses https while the builder keeps OkHttp's default TLS settings.
      Crashlytics.log("Dispositivo não compatível com conexão segura.");
      baseUrl = String.format(API_HTTPS, prefs.getString("host_api", "api.servidor.example"));
    }

    OkHttpClient client = httpClient.build();
    ObjectMapper mapper = new ObjectMapper();
    // Jackson then writes dates as ISO text instead of numeric timestamps.
    mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    // Assigning here caches the client for the user stored above. Scalars is registered before
    // Jackson, so String and primitive bodies are handled as plain text.
    return retrofit = new Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(JacksonConverterFactory.create(mapper))
        .client(client)
        .build();
  }

  /**
   * Força o retrofit a reconstruir o objeto
   */
  public static void resetRetrofit() {
    // The cached user is kept, but the next getClient call rebuilds and so rereads host_api and
    // host-conexao-segura.
    retrofit = null;
  }
}
