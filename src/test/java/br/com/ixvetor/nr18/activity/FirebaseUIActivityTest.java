/*
 * Robolectric tests of signing in through FirebaseUIActivity, with the login screen, that activity
 * and the provider's page chained by hand. Each started intent is read from the shadow and the
 * next activity is built from it. Results are then fed back with receiveResult, first to
 * FirebaseUIActivity and then to the login screen. The checks look for PrincipalActivity among the
 * login screen's started intents, the logged user in Moblean and the usuario records in
 * servidor.loja().
 */
package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.iniciarApp;
import static br.com.ixvetor.nr18.ServidorDeTeste.procurar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import servidor.Servidor;

/**
 * Sign-in with Google from the login screen: FirebaseUIActivity (request 502) opens the provider's
 * page, and the login continues against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseUIActivityTest {

    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * Clicks the Google button of the login screen, types the account on the provider's page (or
     * cancels it there) and hands the results back as Android does. Returns the login screen.
     */
    private Activity entrarComGoogle(int botao, String conta) {
        Activity login = iniciarApp().get();
        clicar(login, botao);
        // The login screen must start FirebaseUIActivity for a result with request code 502. The
        // same intent is used later to deliver that result back.
        ShadowActivity.IntentForResult paraGoogle = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(502, paraGoogle.requestCode);
        Activity firebaseUi = Robolectric.buildActivity(FirebaseUIActivity.class, paraGoogle.intent).setup().get();
        // FirebaseUIActivity in turn starts the provider's page for a result.
        ShadowActivity.IntentForResult paraProvedor = shadowOf(firebaseUi).getNextStartedActivityForResult();
        // the two screens were also recorded as started: the login's next screen comes after them
        while (shadowOf(login).getNextStartedActivity() != null) {
            continue;
        }
        // The provider screen's class is resolved from the intent's component name through classe.
        Activity provedor = Robolectric.buildActivity(classe(paraProvedor.intent), paraProvedor.intent).setup().get();
        // With an account, it is typed into the first EditText and the first Button submits it.
        // With null, the second Button is clicked to cancel.
        if (conta != null) {
            procurar(provedor.getWindow().getDecorView(), EditText.class, 0).setText(conta);
            procurar(provedor.getWindow().getDecorView(), Button.class, 0).performClick();
        } else {
            procurar(provedor.getWindow().getDecorView(), Button.class, 1).performClick();
        }
        // The provider's result code and data go to FirebaseUIActivity, which must finish at once.
        // Its own result then goes to the login screen under the original intent.
        shadowOf(firebaseUi).receiveResult(paraProvedor.intent, shadowOf(provedor).getResultCode(), shadowOf(provedor).getResultIntent());
        assertTrue(firebaseUi.isFinishing());
        shadowOf(login).receiveResult(paraGoogle.intent, shadowOf(firebaseUi).getResultCode(), shadowOf(firebaseUi).getResultIntent());
        return login;
    }

    /**
     * Class.forName returns Class<?>, hence the unchecked cast. A class that cannot be found is
     * rethrown as IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classe(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean abriuPrincipal(Activity activity) {
        // Peeking leaves the intent in the queue, so the check can be repeated while waiting. It
        // is false while nothing has been started.
        Intent proxima = shadowOf(activity).peekNextStartedActivity();
        return proxima != null && PrincipalActivity.class.getName().equals(proxima.getComponent().getClassName());
    }

    @Test
    public void entradaComGoogleCriaAContaNoServidorEAbreATelaPrincipal() {
        servidor = ServidorDeTeste.iniciar();

        Activity login = entrarComGoogle(R.id.btnLoginGoogle, "davi@gmail.com");

        aguardar("a tela principal", () -> abriuPrincipal(login));
        // The account typed on the provider page becomes Moblean's logged user and a server
        // usuario whose providerId is google.com.
        assertEquals("davi@gmail.com", Moblean.getUsuarioLogado().getLogin());
        assertTrue(servidor.loja().todos("usuario").stream()
                .anyMatch(u -> "davi@gmail.com".equals(u.path("login").asText()) && "google.com".equals(u.path("providerId").asText())));
    }

    @Test
    public void googleCanceladoFicaNoLoginEContaJaExistenteEntraDeNovo() {
        servidor = ServidorDeTeste.iniciar();

        // Cancelling on the provider page starts no screen and leaves no logged user.
        Activity cancelado = entrarComGoogle(R.id.btnLoginGoogle, null);
        assertNull(shadowOf(cancelado).peekNextStartedActivity());
        assertNull(Moblean.getUsuarioLogado());

        // The same account enters first through btnCadastrarGoogle and again through
        // btnLoginGoogle after logout. Both reach the main screen, and the server keeps a single
        // usuario with that login.
        Activity primeiro = entrarComGoogle(R.id.btnCadastrarGoogle, "davi@gmail.com");
        aguardar("o primeiro login", () -> abriuPrincipal(primeiro));
        Moblean.logout();
        Activity segundo = entrarComGoogle(R.id.btnLoginGoogle, "davi@gmail.com");
        aguardar("o segundo login", () -> abriuPrincipal(segundo));
        assertEquals(1, servidor.loja().todos("usuario").stream().filter(u -> "davi@gmail.com".equals(u.path("login").asText())).count());
    }
}
