/*
 * Handles Firebase Cloud Messaging. Each incoming message has its title, body, image and link read
 * from the data payload first and the notification payload second. The message is then applied as
 * a settings JSON, dropped as silent, shown as an EPI notification, or shown as a general
 * notification. A general notification may carry a big picture taken from an explicit image URL or
 * from the og:image tag of the linked page, and its tap opens either the link or the main
 * activity. Token callbacks store the token in the default SharedPreferences and subscribe the
 * device to the "global" topic.
 */
package br.com.ixvetor.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.activity.PrincipalActivity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.util.Strings;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements OnCompleteListener<String> {

    /**
     * Builds a big-picture style from urlSrc. When urlSrc is null or empty and urlDestino has
     * text, it first fetches that page with Jsoup and takes the URL from its og:image meta tag.
     * Returns null when no image URL is found or on any failure: timeouts and malformed URLs are
     * only logged, and other errors also go to Crashlytics. The page fetch and the image download
     * are blocking network calls on the calling thread.
     */
    private NotificationCompat.Style createBigPictureStyle(String urlSrc, String urlDestino){
        NotificationCompat.BigPictureStyle bigPictureStyle = null;
        try{
            if ((urlSrc == null || urlSrc.isEmpty()) && !Strings.isEmptyOrWhitespace(urlDestino)){
                // ignoreContentType lets Jsoup accept a response that is not HTML instead of
                // throwing on it.
                Document doc = Jsoup.connect(urlDestino).ignoreContentType(true).get();
                Elements meta = doc.select("meta[property=og:image]");

                // When no matching element carries the attribute, attr gives an empty string, so
                // the check below skips the download.
                if (meta != null)
                    urlSrc = meta.attr("content");
            }

            if (urlSrc != null && !urlSrc.isEmpty()){
                // The style is created before the download, so if decodeStream cannot decode the
                // bytes the style is still returned, with a null picture.
                bigPictureStyle = new NotificationCompat.BigPictureStyle();
                URL url = new URL(urlSrc);
                // Wrapping the connection with Firebase Performance records the request as a
                // network trace.
                HttpURLConnection connection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
                try {
                    connection.setDoInput(true);
                    connection.connect();
                    try (InputStream input = connection.getInputStream()) {
                        Bitmap myBitmap = BitmapFactory.decodeStream(input);
                        bigPictureStyle.bigPicture(myBitmap);
                    }
                } finally {
                    // disconnect runs in finally so the connection is released even when reading
                    // fails; the exception then reaches the catches below.
                    connection.disconnect();
                }
            }
            return bigPictureStyle;
        }
        catch (SocketTimeoutException ex){
            Log.d(Moblean.PACOTE_MOBLEAN, "sem imagem na notiticacao");
        }
        catch (MalformedURLException ex){
            Log.d(Moblean.PACOTE_MOBLEAN, "imagem da notificaçao invalida");
        }
        catch (Exception ex){
            Crashlytics.log(String.format("Falha ao ler imagem %s url %s", urlSrc, urlDestino));
            Crashlytics.logException(ex);
        }

        return null;
    }

    /**
     * Posts a notification whose tap opens PrincipalActivity with the action
     * "action_controle_epi", so that activity can tell it apart from a general tap. It uses the
     * general channel id with a different channel name and always a big-text style. Strings and
     * the system service come from Moblean's context rather than from the service.
     */
    private void showEpiNotification(String titulo, String mensagem){
        String channelId = Moblean.getContext().getString(R.string.notificacoes_gerais_id);
        String channelName = Moblean.getContext().getString(R.string.notificacoes_atualizacao);
        Intent myIntent = new Intent(this, PrincipalActivity.class);
        myIntent.setAction("action_controle_epi");
        // FLAG_IMMUTABLE exists from API 23 (M); on older versions only FLAG_ONE_SHOT is set, so
        // the intent can fire once.
        int flags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        int notificationId = Funcoes.notificationId();
        // The notification id doubles as the request code, so notifications with different ids get
        // separate PendingIntents rather than one matching an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, myIntent, flags);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(Moblean.getContext(), channelId)
                .setSmallIcon(R.drawable.ic_onsafety)
                .setContentTitle(titulo)
                .setContentText(mensagem)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri);

        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
        notificationStyle.setBigContentTitle(titulo);
        notificationStyle.bigText(mensagem);
        notificationBuilder.setStyle(notificationStyle);
        notificationBuilder.setChannelId(channelId);

        NotificationManager notificationManager = (NotificationManager) Moblean.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // If the system service is unavailable, nothing is posted.
        if (notificationManager == null)
            return;

        // The channel is set up before notify; on Android 8 and later, a notification posted to a
        // channel that does not exist is not shown.
        Funcoes.criarCanalNotificacao(notificationManager, channelId, channelName, false);

        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }


    /**
     * Posts a general notification. A null intent makes the tap open PrincipalActivity, and a null
     * style is replaced by a big-text style so long messages can expand. Flags, request code,
     * channel setup and the null-manager exit work as in showEpiNotification.
     */
    private void sendNotification(String titulo, String mensagem, NotificationCompat.Style bigPictureStyle, Intent myIntent) {
        String channelId = getString(R.string.notificacoes_gerais_id);
        String channelName = getString(R.string.notificacoes_gerais);

        if (myIntent == null) {
            myIntent = new Intent(this, PrincipalActivity.class);
            // CLEAR_TOP removes any activities above an existing PrincipalActivity in the task
            // instead of stacking another copy on top.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        int flags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        int notificationId = Funcoes.notificationId();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, myIntent, flags);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(Moblean.getContext(), channelId)
                .setSmallIcon(R.drawable.ic_onsafety)
                .setContentTitle(titulo)
                .setContentText(mensagem)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri);
        if (bigPictureStyle == null){
            NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
            notificationStyle.setBigContentTitle(titulo);
            notificationStyle.bigText(mensagem);
            bigPictureStyle = notificationStyle;
        }
        notificationBuilder.setStyle(bigPictureStyle);
        notificationBuilder.setChannelId(channelId);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null)
            return;

        Funcoes.criarCanalNotificacao(notificationManager, channelId, channelName, false);

        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }

    /**
     * With a non-empty link, the tap opens it through ACTION_VIEW, after a "time" query parameter
     * holding the current milliseconds is appended. Otherwise the intent stays null and
     * sendNotification falls back to the main activity.
     */
    private void sendNotificationWithLink(String titulo, String mensagem, NotificationCompat.Style bigPictureStyle, String link){
        Intent intent = null;

        if (link != null && !link.isEmpty()){
            // The timestamp makes each URI distinct. PendingIntent matching compares data, so
            // every link gets its own intent.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link).buildUpon().appendQueryParameter("time", String.valueOf(System.currentTimeMillis())).build());
        }

        sendNotification(titulo, mensagem, bigPictureStyle, intent);
    }

    /**
     * Saves the token under "idDispositivo", subscribes to the "global" topic and sets
     * "sentTokenToServer" to true. If any step throws, the flag is set to false instead.
     */
    private void sendTokenToServer(String token) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());

        try {
            Log.d(Moblean.PACOTE_MOBLEAN, "Refreshed token");
            sharedPreferences.edit().putString("idDispositivo", token).apply();
            FirebaseMessaging.getInstance().subscribeToTopic("global");
            // subscribeToTopic returns a task that finishes later, so the flag is set as soon as
            // the call returns, not when the subscription completes.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (Exception ex) {
            Log.d(Moblean.PACOTE_MOBLEAN, "Failed to complete token refresh", ex);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }

    /**
     * Parses a flat JSON object and writes each entry into the default SharedPreferences in one
     * batch. A key is replaced by its client-, project- or user-scoped form, checked in that
     * order, when that form already exists in the preferences; otherwise the raw key is used.
     * Errors post an "Erro" notification carrying the exception message and are logged to
     * Crashlytics.
     */
    private void saveRemoteSettings(String json) {
        try {
            HashMap<String, Object> map = new ObjectMapper().readValue(json, HashMap.class);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String key;
            Object valor;

            for (Map.Entry<String, Object> val : map.entrySet()) {
                key = val.getKey();
                valor = val.getValue();
                System.out.println(key + "/" + val.getValue());
                if (sharedPreferences.contains(Preferencias.getParametroCliente(key)))
                    key = Preferencias.getParametroCliente(key);
                else if (sharedPreferences.contains(Preferencias.getParametroProjeto(key)))
                    key = Preferencias.getParametroProjeto(key);
                else if (sharedPreferences.contains(Preferencias.getParametroUsuario(key)))
                    key = Preferencias.getParametroUsuario(key);

                // The string "null" removes the key. A JSON null, arrays and nested objects match
                // no branch and are skipped. Doubles are narrowed to float. Example:
                // {"a":"null","b":5,"c":1.5} removes a, stores b with putInt and stores c with
                // putFloat.
                if (valor != null && valor.equals("null"))
                    editor.remove(key);
                else if (valor instanceof Long)
                    editor.putLong(key, (Long) valor);
                else if (valor instanceof Integer)
                    editor.putInt(key, (Integer) valor);
                else if (valor instanceof Float)
                    editor.putFloat(key, (Float) valor);
                else if (valor instanceof Double)
                    editor.putFloat(key, ((Double) valor).floatValue());
                else if (valor instanceof Boolean)
                    editor.putBoolean(key, (Boolean) valor);
                else if (valor instanceof String)
                    editor.putString(key, (String) valor);
            }
            // Any exception before this line leaves the preferences untouched, because no edit has
            // been applied yet.
            editor.apply();
        } catch (Exception ex) {
            sendNotification("Erro", ex.getMessage(), null, null);
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onComplete(@NonNull Task<String> task) {
        // A failed task or a null token is logged and ignored; only a real token reaches
        // sendTokenToServer.
        if (!task.isSuccessful() || task.getResult() == null) {
            Log.w(Moblean.PACOTE_MOBLEAN, "getInstanceId failed", task.getException());
            return;
        }

        sendTokenToServer(task.getResult()); // Get new Instance ID token
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String titulo = "";
        String mensagem = "";
        String imageUrl = null;
        String linkNavegador = null;

        // Each field prefers the data payload and falls back to the notification payload. If
        // neither payload has them, titulo and mensagem stay empty strings, and imageUrl and
        // linkNavegador stay null.
        if (remoteMessage.getData().get("titulo") != null)
            titulo = remoteMessage.getData().get("titulo");
        else if (remoteMessage.getNotification() != null)
            titulo = remoteMessage.getNotification().getTitle();

        if (remoteMessage.getData().get("notificacao") != null)
            mensagem = remoteMessage.getData().get("notificacao");
        else if (remoteMessage.getNotification() != null)
            mensagem = remoteMessage.getNotification().getBody();

        if (remoteMessage.getData().get("imagem") != null)
            imageUrl = remoteMessage.getData().get("imagem");
        else if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getImageUrl() != null)
            imageUrl = remoteMessage.getNotification().getImageUrl().toString();


        if (remoteMessage.getData().get("link") != null)
            linkNavegador = remoteMessage.getData().get("link");
        else if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getLink() != null)
            linkNavegador = remoteMessage.getNotification().getLink().toString();

        // A link starting with "{" is treated as a JSON settings object and applied with no
        // notification, even when "silent" is present. Otherwise "silent" drops the message,
        // "notificacao_epi" shows its value as the EPI message, and anything else becomes a
        // general notification.
        if (linkNavegador != null && linkNavegador.startsWith("{")) {
            saveRemoteSettings(linkNavegador);
        } else if (remoteMessage.getData().containsKey("silent"))
            return;
        else if (remoteMessage.getData().containsKey("notificacao_epi"))
            showEpiNotification(titulo, remoteMessage.getData().get("notificacao_epi"));
        else
            sendNotificationWithLink(titulo, mensagem, createBigPictureStyle(imageUrl, linkNavegador), linkNavegador);
    }

    /**
     * Stores a newly issued token and subscribes to the topic, then sends a local
     * "registrationComplete" broadcast for in-app receivers.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        sendTokenToServer(token);
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
