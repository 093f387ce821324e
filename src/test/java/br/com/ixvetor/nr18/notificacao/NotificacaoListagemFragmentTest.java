/*
 * Robolectric tests of the notifications inbox opened from the drawer, each against a fresh local
 * test server. The notificacao helpers save notifications for the logged user or for another id
 * straight into the server store, with ages in minutes. The tests then open the inbox, wait for
 * the asynchronous import, and check the rows, the unread counter on the drawer item, the dialog
 * shown on its own or by a tap, and the read flag on the server. contador, dialogoAberto and
 * lidoNoServidor read that state; lidoNoServidor must be polled, because reads reach the server
 * asynchronously.
 */
package br.com.ixvetor.nr18.notificacao;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.cadastrarEEntrar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.ConfiguracaoActivityTest;
import br.com.ixvetor.nr18.activity.Moblean;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Base64;
import java.util.UUID;

import servidor.Loja;
import servidor.Servidor;

/**
 * The notifications inbox from the drawer: the import from v2/notificacoes, the unread count in
 * the drawer, the latest alert opened on its own, a notification read with its image, and the
 * read flag sent back.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificacaoListagemFragmentTest {

    /** A 4x2 PNG. */
    private static final byte[] IMAGEM = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAIAAADwyuo0AAAAEElEQVR4nGP4z8AARwzIHABvqgf5gNwAKAAAAABJRU5ErkJggg==");

    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * Shortcut for an unread notification addressed to the currently logged user; this needs a
     * user already logged in.
     */
    private ObjectNode notificacao(String titulo, String tipo, String mensagem, long minutosAtras) {
        return notificacao(titulo, tipo, mensagem, minutosAtras, Moblean.getUsuarioLogado().getId().toString(), false);
    }

    /**
     * Builds a notification, saves it in the server store under the main client's id as tenant,
     * and returns the node salvar gives back, which lidoNoServidor later matches by id.
     */
    private ObjectNode notificacao(String titulo, String tipo, String mensagem, long minutosAtras, String idUsuario, boolean lido) {
        ObjectNode n = Loja.JSON.createObjectNode();
        n.put("id", UUID.randomUUID().toString());
        // idReferencia holds the addressee; a random UUID here makes a notification for someone
        // other than the logged user.
        n.put("idReferencia", idUsuario);
        n.put("titulo", titulo);
        n.put("tipo", tipo);
        n.put("mensagem", mensagem);
        // The plain-text copy drops every tag, so "<p>Relatórios de CAT.</p>" becomes "Relatórios
        // de CAT.".
        n.put("mensagemTexto", mensagem.replaceAll("<[^>]*>", ""));
        n.put("link", "https://atendimento.example/novidades");
        // Epoch milliseconds in the past: minutosAtras 30 gives now minus 1,800,000 ms, so a
        // larger value means an older notification.
        n.put("dataCadastro", System.currentTimeMillis() - minutosAtras * 60000);
        n.put("lido", lido);
        return servidor.loja().salvar("notificacoes", Moblean.getClientePrincipal().getId().toString(), n);
    }

    /**
     * Same drawer steps as the IPS test helper, but idleFor advances the looper clock by a second
     * so delayed tasks also run.
     */
    private static void abrirNoMenu(Activity principal, int item) {
        DrawerLayout drawer = principal.findViewById(R.id.drawerPrincipal);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        ((NavigationView) principal.findViewById(R.id.navPrincipal)).getMenu().performIdentifierAction(item, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String contador(Activity principal) {
        // The unread count lives in the action view of the drawer item; while that view is not
        // visible the helper returns "".
        View contador = ((NavigationView) principal.findViewById(R.id.navPrincipal)).getMenu().findItem(R.id.nav_notificacao).getActionView();
        return contador.getVisibility() == View.VISIBLE ? ((TextView) contador.findViewById(R.id.tv_notificacao_constraint)).getText().toString() : "";
    }

    /** The notification dialog on screen (the start may show others, such as the terms). */
    private static AlertDialog dialogoAberto() {
        // getShownDialogs keeps dialogs that were already dismissed, so isShowing is checked, and
        // txtNotificacao tells a notification dialog apart from others.
        for (Dialog dialogo : ShadowDialog.getShownDialogs()) {
            if (dialogo instanceof AlertDialog && dialogo.isShowing() && dialogo.findViewById(R.id.txtNotificacao) != null) {
                return (AlertDialog) dialogo;
            }
        }
        return null;
    }

    private boolean lidoNoServidor(ObjectNode n) {
        // Scans every stored notification for this id with lido true; reading the store again on
        // each call lets aguardar poll it.
        return servidor.loja().todos("notificacoes").stream()
                .anyMatch(d -> d.path("id").asText().equals(n.path("id").asText()) && d.path("lido").asBoolean());
    }

    @Test
    public void caixaDeNotificacoesImportaContaAbreOAlertaEMarcaComoLidas() {
        servidor = ServidorDeTeste.iniciar();
        cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1");
        Activity principal = ConfiguracaoActivityTest.comProjetoDoOperador(servidor, "Residencial Aurora");
        // The image URL points at the test server's file route with the name guardarArquivo
        // returns, so showing the message fetches the PNG over HTTP.
        String imagem = "http://localhost:" + servidor.portaHttp() + "/arquivos/" + servidor.loja().guardarArquivo("grafico.png", IMAGEM);
        // Ages 30, 20 and 10 minutes make this the oldest notification and the alert the newest.
        ObjectNode pendencia = notificacao("Treinamento vencendo", "pendencia",
                "<p>O treinamento de NR-35 vence amanhã.</p><img src=\"" + imagem + "\"/>", 30);
        notificacao("Nova versão", "pendencia", "<p>Relatórios de CAT.</p>", 20);
        ObjectNode alerta = notificacao("Interdição", "alerta", "<p>Andaime interditado no bloco B.</p>", 10);

        abrirNoMenu(principal, R.id.nav_notificacao);
        RecyclerView rv = principal.findViewById(R.id.rvItens);

        // the import finishes: the latest alert opens on its own and is read
        aguardar("o alerta", () -> dialogoAberto() != null);
        AlertDialog dialogo = dialogoAberto();
        // trim removes the line breaks the paragraph markup leaves around the rendered text.
        assertEquals("Andaime interditado no bloco B.", ((TextView) dialogo.findViewById(R.id.txtNotificacao)).getText().toString().trim());
        // Opening the alert on its own also marks it read on the server.
        aguardar("a leitura no servidor", () -> lidoNoServidor(alerta));
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialogo.isShowing());
        // All three are addressed to this user, so all three are listed whether read or not.
        assertEquals(3, rv.getAdapter().getItemCount());

        // the oldest, with its picture
        rv.measure(0, 0);
        // No layout pass happens on its own here, so measure and layout create the row views; 1000
        // by 2000 is room for all three, which keeps child index equal to adapter position.
        rv.layout(0, 0, 1000, 2000);
        // The oldest notification is expected in the third row, so rows run newest first.
        View linha = rv.getChildAt(2);
        assertEquals("Treinamento vencendo", ((TextView) linha.findViewById(R.id.tvTituloNotificacao)).getText().toString());
        linha.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog aberto = dialogoAberto();
        assertEquals("Treinamento vencendo", ((TextView) aberto.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        TextView texto = aberto.findViewById(R.id.txtNotificacao);
        // The img tag becomes one ImageSpan in the rendered text.
        ImageSpan[] imagens = ((Spanned) texto.getText()).getSpans(0, texto.getText().length(), ImageSpan.class);
        assertEquals(1, imagens.length);
        // The width becomes 4 only once the downloaded 4x2 PNG is in the drawable, so this waits
        // for the fetch.
        aguardar("a imagem", () -> imagens[0].getDrawable().getBounds().width() == 4);
        assertTrue(aberto.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        aguardar("a leitura no servidor", () -> lidoNoServidor(pendencia));
        // Three started unread and two have been opened, leaving "Nova versão" as the single
        // unread one.
        assertEquals("1", contador(principal));
    }

    @Test
    public void soAsDoUsuarioAparecemEAsJaLidasNaoContam() {
        servidor = ServidorDeTeste.iniciar();
        cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1");
        Activity principal = ConfiguracaoActivityTest.comProjetoDoOperador(servidor, "Residencial Aurora");
        // Addressed to a random id, so it must not be listed or counted, although it is the newest
        // and an alert.
        notificacao("Para outro usuário", "alerta", "<p>Não é sua.</p>", 5, UUID.randomUUID().toString(), false);
        // Already read, so listed but not counted.
        notificacao("Já lida", "pendencia", "<p>Lida no portal.</p>", 15, Moblean.getUsuarioLogado().getId().toString(), true);
        notificacao("Nova", "pendencia", "<p>Ainda não lida.</p>", 10);

        abrirNoMenu(principal, R.id.nav_notificacao);
        RecyclerView rv = principal.findViewById(R.id.rvItens);

        // Two rows: the other user's notification is left out.
        aguardar("a lista", () -> rv.getAdapter().getItemCount() == 2);
        // Only "Nova" is unread among this user's, so the counter shows 1.
        assertEquals("1", contador(principal));
        // This user's notifications are both "pendencia", so nothing opens on its own here.
        assertEquals(null, dialogoAberto());
        assertEquals(View.GONE, principal.findViewById(R.id.tvListaVazia).getVisibility());
    }

    @Test
    public void buscaTrazSoAsDoUsuario() {
        servidor = ServidorDeTeste.iniciar();
        cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1");
        Activity principal = ConfiguracaoActivityTest.comProjetoDoOperador(servidor, "Residencial Aurora");
        // Its title also contains "Andaime", so a search that ignored the addressee would list it.
        notificacao("Andaime de outro usuário", "pendencia", "<p>Não é sua.</p>", 5, UUID.randomUUID().toString(), false);
        notificacao("Andaime no bloco B", "pendencia", "<p>Verificar o andaime.</p>", 10);
        notificacao("Nova versão", "pendencia", "<p>Relatórios de CAT.</p>", 20);

        abrirNoMenu(principal, R.id.nav_notificacao);
        RecyclerView rv = principal.findViewById(R.id.rvItens);
        aguardar("a lista", () -> rv.getAdapter().getItemCount() == 2);

        ((SearchView) shadowOf(principal).getOptionsMenu().findItem(R.id.menu_buscar).getActionView()).setQuery("andaime", false);
        // The lowercase "andaime" has to match "Andaime no bloco B", and the single result shows
        // the other user's matching title stays out.
        aguardar("a busca", () -> rv.getAdapter().getItemCount() != 2);
        assertEquals(1, rv.getAdapter().getItemCount());
    }
}
