/*
 * Drives the help screen the way a signed-in user reaches it, from the main screen's drawer,
 * against a test server started by each test and stopped after it. Each test signs up, opens the
 * help entry, then clicks rows of the help list found by their description text. The feedback
 * tests go on into the feedback screen and check either the record the server stored or the
 * message shown once the server is gone. Screens are not launched by Robolectric here: each
 * started intent is read back from the shadow's queue and the next screen is built by hand from
 * it.
 */
package br.com.ixvetor.nr18.ajuda;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.cadastrarEEntrar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.Moblean;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import servidor.Servidor;

/**
 * Help from the drawer: the feedback sent over the socket, the store page and the links of the
 * help list.
 */
@RunWith(RobolectricTestRunner.class)
public class AjudaActivityTest {

    /**
     * Set by each test; put back to null by a test that already stopped the server itself, so the
     * cleanup does not stop it a second time.
     */
    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    private static Intent proxima(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getClassName().endsWith("ProfileActivity")) {
                return intent;
            }
        }
        return null;
    }

    private AjudaActivity abrirAjuda() {
        Activity principal = cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        // Drains every intent the main screen started on its own after entering, so that the next
        // intent taken is the one the drawer item sends.
        while (shadowOf(principal).getNextStartedActivity() != null) {
            // screens the start opened on its own
        }
        ((NavigationView) principal.findViewById(R.id.navPrincipal)).getMenu().performIdentifierAction(R.id.nav_ajuda, 0);
        Intent intent = shadowOf(principal).getNextStartedActivity();
        assertEquals(AjudaActivity.class.getName(), intent.getComponent().getClassName());
        // The help screen is built from the exact intent the drawer sent and taken through its
        // full setup.
        return Robolectric.buildActivity(AjudaActivity.class, intent).setup().get();
    }

    private static void clicarLinha(AjudaActivity ajuda, String descricao) {
        RecyclerView rv = ajuda.findViewById(R.id.rvAjuda);
        // Only rows the RecyclerView has laid out are its children, so a row that is not laid out
        // is not found and the call ends in the AssertionError naming the missing description.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (((TextView) rv.getChildAt(i).findViewById(R.id.tvDescricao)).getText().toString().equals(descricao)) {
                rv.getChildAt(i).performClick();
                // Runs what the click posted to the main thread before the caller reads the
                // started intent.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("Sem a linha " + descricao);
    }

    @Test
    public void feedbackComNotaEComentarioChegaAoServidor() {
        servidor = ServidorDeTeste.iniciar();
        AjudaActivity ajuda = abrirAjuda();

        clicarLinha(ajuda, "Enviar feedback");
        Intent intent = shadowOf(ajuda).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        ((AppCompatRatingBar) feedback.findViewById(R.id.ratingBar)).setRating(4.5f);
        ((TextView) feedback.findViewById(R.id.txtComentario)).setText("Relatórios ótimos, falta modo escuro");
        shadowOf(feedback).clickMenuItem(R.id.menu_enviar_feedback);

        // The condition passed to aguardar: the latest alert dialog exists and is showing, which
        // happens only after the send has got its answer.
        aguardar("a confirmação", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Feedback enviado", shadowOf(dialogo).getTitle().toString());
        // Confirming the dialog is what closes the feedback screen, checked right after the main
        // looper runs the click.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(feedback.isFinishing());

        // The first stored rating; 4.5 is exact in both float and double, so the comparison uses
        // zero tolerance.
        ObjectNode avaliacao = servidor.loja().todos("avaliacao_usuario").get(0);
        assertEquals(4.5, avaliacao.path("nota").asDouble(), 0.0);
        assertEquals("Relatórios ótimos, falta modo escuro", avaliacao.path("comentario").asText());
        assertEquals("ana@obra.com.br", avaliacao.path("usuario").path("email").asText());
    }

    @Test
    public void feedbackSemServidorAvisaAFalha() {
        servidor = ServidorDeTeste.iniciar();
        AjudaActivity ajuda = abrirAjuda();
        // The test signs in while the server is up, then stops it and clears the field so the
        // cleanup skips it.
        servidor.parar();
        servidor = null;

        // The feedback screen is built here without any intent from the help list.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((AppCompatRatingBar) feedback.findViewById(R.id.ratingBar)).setRating(2f);
        shadowOf(feedback).clickMenuItem(R.id.menu_enviar_feedback);

        // With no server to answer, the send ends in a message on the screen, and the screen stays
        // open.
        aguardar("o aviso", () -> ServidorDeTeste.mensagem(feedback) != null);
        assertTrue(!feedback.isFinishing());
    }

    @Test
    public void linksDaAjudaAbremNoNavegadorEALojaPelaPaginaDoApp() {
        servidor = ServidorDeTeste.iniciar();
        AjudaActivity ajuda = abrirAjuda();

        clicarLinha(ajuda, "Perguntas Frequentes");
        // Each link row starts an intent whose data string is the address, so the intent is
        // checked by its data alone.
        assertEquals("https://atendimento.example", shadowOf(ajuda).getNextStartedActivity().getDataString());
        clicarLinha(ajuda, "Whatsapp");
        assertTrue(shadowOf(ajuda).getNextStartedActivity().getDataString().startsWith("https://api.whatsapp.com/send"));

        // the review flow of the Play services: none on this device, so nothing opens
        clicarLinha(ajuda, "Avaliar o Exemplo App");
        // The rating row starts no activity here, so the queue of started intents is empty.
        assertNull(shadowOf(ajuda).getNextStartedActivity());

        shadowOf(ajuda).clickMenuItem(R.id.menu_abrir_google_play);
        // The store menu item builds a market address from the package name.
        assertEquals("market://details?id=" + Moblean.PACOTE_MOBLEAN, shadowOf(ajuda).getNextStartedActivity().getDataString());
    }
}
