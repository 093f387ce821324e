/*
 * Robolectric tests drive the rating card through its stored state, read back from the default
 * shared preferences under "exibir_avaliacao". Each test first starts the local test server, then
 * registers and signs in. It marks the prompt as the app would after saved work, and moves the
 * static first-seen time back so that reopening the main screen shows the card. Each test then
 * presses the card's buttons and asserts both the card's presence and the state string it leaves
 * behind. The @After method stops the server that the setup helper started.
 */
package br.com.ixvetor.onsafety.componentes;

import static br.com.ixvetor.nr18.ServidorDeTeste.cadastrarEEntrar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.PrincipalActivity;
import br.com.ixvetor.nr18.ajuda.FeedbackActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import servidor.Servidor;

/**
 * The rating prompt: after the user's work marks it, the checklist screen shows the card once two
 * minutes have passed; liking it opens the review flow, disliking offers the feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class AvaliarAppUtilTest {

    /**
     * Set only inside cadastrarTrabalharEEsperar, so it stays null when a test fails before that
     * point; parar checks for that.
     */
    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * Yields the default "" when the key is absent, so the asserts compare plain strings without a
     * null check.
     */
    private static String estado() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("exibir_avaliacao", "");
    }

    /** The main screen again (its checklist list checks the prompt as it opens). */
    private static Activity reabrir() {
        Activity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        // Runs the main looper's queued work, so anything the screen posts while opening has
        // happened before the caller looks for the card.
        shadowOf(Looper.getMainLooper()).idle();
        return principal;
    }

    /**
     * The order matters. The card must be absent before marking. The first reopen after marking
     * still hides it, and the comment below says that reopen starts the wait the reflection then
     * reads. Only the second reopen, after the backdating, returns a screen that shows the card.
     */
    private Activity cadastrarTrabalharEEsperar() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        assertNull(principal.findViewById(R.id.rlAvaliar));
        // what the app does when an inspection, a PPE delivery or a training is saved
        AvaliarAppUtil.getInstance().marcarApresentar();
        assertEquals("apresentar", estado());
        assertNull(reabrir().findViewById(R.id.rlAvaliar));
        // three minutes go by since the first screen checked the prompt
        long primeiraVez = ReflectionHelpers.getStaticField(AvaliarAppUtil.class, "firstSeenTime");
        // Subtracts 180000 ms, so if firstSeenTime held T it now holds T - 180000, and the next
        // check sees at least three minutes elapsed.
        ReflectionHelpers.setStaticField(AvaliarAppUtil.class, "firstSeenTime", primeiraVez - Duration.ofMinutes(3).toMillis());
        return reabrir();
    }

    @Test
    public void quemGostouVaiParaAAvaliacaoEOCartaoNaoVolta() {
        Activity principal = cadastrarTrabalharEEsperar();
        assertNotNull(principal.findViewById(R.id.rlAvaliar));

        clicar(principal, R.id.btnSim);

        // The yes button removes the card from the screen that is open, and the reopen after it
        // proves the new state keeps the card from coming back.
        assertNull(principal.findViewById(R.id.rlAvaliar));
        assertEquals("avaliado_gostou", estado());
        assertNull(reabrir().findViewById(R.id.rlAvaliar));
    }

    @Test
    public void quemNaoGostouPodeContarPorqueOuRecusar() {
        Activity principal = cadastrarTrabalharEEsperar();
        clicar(principal, R.id.btnNao);
        clicar(principal, R.id.btnContar);

        Intent feedback = shadowOf(principal).getNextStartedActivity();
        // Other activities may have been started before the feedback one, so queued intents are
        // skipped until the FeedbackActivity component appears; the loop ends with null if none
        // was started.
        while (feedback != null && !feedback.getComponent().getClassName().equals(FeedbackActivity.class.getName())) {
            feedback = shadowOf(principal).getNextStartedActivity();
        }
        assertNotNull(feedback);
        assertEquals("avaliado_nao_gostou", estado());

        // Removing the key and marking again makes the prompt eligible once more. The backdated
        // static first-seen time is not touched, so the reopened screen goes straight to the card
        // without a second wait.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("exibir_avaliacao").commit();
        AvaliarAppUtil.getInstance().marcarApresentar();
        Activity outra = reabrir();
        clicar(outra, R.id.btnNao);
        clicar(outra, R.id.btnNaoContar);
        assertNull(outra.findViewById(R.id.rlAvaliar));
        assertEquals("recusado_nao_gostou", estado());
    }
}
