/*
 * Drives MyFirebaseMessagingService under Robolectric by building each RemoteMessage from a data
 * map and calling onMessageReceived directly, then reads what it posted through the shadow
 * NotificationManager. Each test starts the test server first, since pictures and linked pages are
 * fetched from files it stores and serves on its local HTTP port, and parar stops it after every
 * test. The data keys decide the outcome: titulo and notificacao give a general notice,
 * notificacao_epi a PPE notice, a JSON link sets preferences, and silent suppresses the
 * notification.
 */
package br.com.ixvetor.utils;

import static br.com.ixvetor.nr18.ServidorDeTeste.cadastrarEEntrar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.ListagemControleEpiFragment;
import br.com.ixvetor.nr18.activity.PrincipalActivity;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import servidor.Servidor;

/**
 * Push messages handed to the messaging service as the messaging host does: a notification with
 * its picture and link, the PPE notice that opens the PPE screen, remote settings and silent
 * messages.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /** A 4x2 PNG. */
    private static final byte[] IMAGEM = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAIAAADwyuo0AAAAEElEQVR4nGP4z8AARwzIHABvqgf5gNwAKAAAAABJRU5ErkJggg==");

    /**
     * Set by each test that starts the test server; it stays null otherwise, which parar checks.
     */
    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * A fresh service is built and created for every message, and the main looper is idled
     * afterwards so any work the service posted to it has run before the caller asserts.
     */
    private static void receber(Map<String, String> dados) {
        MyFirebaseMessagingService servico = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        servico.onMessageReceived(new RemoteMessage.Builder("remetente@fcm.googleapis.com").setData(dados).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Notification> notificacoes() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Picks the first posted notification whose title matches; get() throws if none does, so a
     * missing notification fails the test here.
     */
    private static Notification notificacao(String titulo) {
        return notificacoes().stream().filter(n -> titulo.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
    }

    /**
     * Stores the bytes in the running server's store and returns a URL on its local HTTP port, so
     * servidor must be started first.
     */
    private String arquivo(String nome, byte[] conteudo) {
        return "http://localhost:" + servidor.portaHttp() + "/arquivos/" + servidor.loja().guardarArquivo(nome, conteudo);
    }

    @Test
    public void notificacaoComTituloTextoImagemELink() {
        servidor = ServidorDeTeste.iniciar();
        String imagem = arquivo("banner.png", IMAGEM);

        receber(Map.of("titulo", "Novidade", "notificacao", "Relatório de CAT disponível", "imagem", imagem,
                "link", "https://atendimento.example/cat"));

        Notification notificacao = notificacao("Novidade");
        assertEquals("Novidade", notificacao.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Relatório de CAT disponível", notificacao.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(4, ((Bitmap) notificacao.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        Intent link = shadowOf(notificacao.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link opens with a time query parameter added, so only the prefix is fixed.
        assertTrue(link.getDataString().startsWith("https://atendimento.example/cat?time="));
        assertEquals("notificacoes_gerais", notificacao.getChannelId());
    }

    @Test
    public void semImagemUsaADaPaginaDoLinkESemLinkAbreOApp() {
        servidor = ServidorDeTeste.iniciar();
        // The picture is stored first and its URL is put in the page's og:image tag; the
        // notification below has no imagem key, so its picture of width 4 must come from that
        // page.
        String pagina = arquivo("novidade.html", ("<html><head><meta property=\"og:image\" content=\"" + arquivo("capa.png", IMAGEM)
                + "\"/></head><body>Novidade</body></html>").getBytes(StandardCharsets.UTF_8));

        receber(Map.of("titulo", "Blog", "notificacao", "Como montar o PGR", "link", pagina));
        receber(Map.of("titulo", "Aviso", "notificacao", "Sincronize seus dados"));

        Notification comPagina = notificacao("Blog");
        assertEquals(4, ((Bitmap) comPagina.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        Notification semLink = notificacao("Aviso");
        // With no link, the text is checked as big text and a tap opens PrincipalActivity.
        assertEquals("Sincronize seus dados", semLink.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals(PrincipalActivity.class.getName(), shadowOf(semLink.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void duasNotificacoesPendentesAbremOAppCadaUma() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        receber(Map.of("titulo", "Aviso", "notificacao", "Sincronize seus dados"));
        // a notification's id comes from the clock's milliseconds
        Thread.sleep(2);
        receber(Map.of("titulo", "Lembrete", "notificacao", "Confira os EPIs da obra"));

        // Sending both pending intents and then draining the started-activity queue twice shows
        // that each notification, not just the last, still starts PrincipalActivity.
        notificacao("Aviso").contentIntent.send();
        notificacao("Lembrete").contentIntent.send();
        for (int i = 0; i < 2; i++) {
            assertEquals(PrincipalActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void avisoDeEpiAbreATelaDeEpis() {
        servidor = ServidorDeTeste.iniciar();
        cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1");

        receber(Map.of("titulo", "EPI vencido", "notificacao_epi", "O capacete de João vence hoje"));

        Notification notificacao = notificacao("EPI vencido");
        assertEquals("O capacete de João vence hoje", notificacao.extras.getString(Notification.EXTRA_TEXT));
        Intent intent = shadowOf(notificacao.contentIntent).getSavedIntent();
        assertEquals("action_controle_epi", intent.getAction());
        // The saved intent is fed to PrincipalActivity, and after the looper is idled the frame
        // must hold the PPE list.
        Activity principal = Robolectric.buildActivity(PrincipalActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((PrincipalActivity) principal).getSupportFragmentManager().findFragmentById(R.id.frameAtivo) instanceof ListagemControleEpiFragment);
    }

    @Test
    public void linkEmJsonGravaAsPreferenciasEMensagemSilenciosaNaoAparece() {
        servidor = ServidorDeTeste.iniciar();
        cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1");
        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The old key and a prior client limit of 5 are seeded so the message must overwrite and
        // remove them; clearing notifications leaves only those from the messages below.
        preferencias.edit().putString("aviso_antigo", "sim").putInt(Preferencias.getParametroCliente("limite_fotos"), 5).commit();
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // One JSON link covers each value kind: false as a boolean, 12 stored under the
        // client-parameter key rather than its plain name, 1.5 as a float, a string, and the text
        // null, which removes the key.
        receber(Map.of("link", "{\"exibirBoasVindas\": false, \"limite_fotos\": 12, \"escala\": 1.5, \"mensagem\": \"Olá\", \"aviso_antigo\": \"null\"}"));
        // A silent message posts nothing, even with a title.
        receber(Map.of("silent", "1", "titulo", "Sincronizar"));

        assertEquals(false, preferencias.getBoolean("exibirBoasVindas", true));
        assertEquals(12, preferencias.getInt(Preferencias.getParametroCliente("limite_fotos"), 0));
        assertTrue(!preferencias.contains("limite_fotos"));
        assertEquals(1.5f, preferencias.getFloat("escala", 0), 0f);
        assertEquals("Olá", preferencias.getString("mensagem", null));
        assertTrue(!preferencias.contains("aviso_antigo"));
        assertTrue(notificacoes().stream().noneMatch(n -> "Sincronizar".equals(n.extras.getString(Notification.EXTRA_TITLE))));

        // Text that is not JSON produces a notification titled Erro with some text.
        receber(Map.of("link", "{nao é json"));
        Notification erro = notificacao("Erro");
        assertEquals("Erro", erro.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(erro.extras.getString(Notification.EXTRA_TEXT));
    }
}
