/*
 * Exercises corporate sign-in: the login screen starts SSOActivity for a result, that activity
 * checks the e-mail and asks the test server for its domain's provider, and its result leads the
 * login screen to the provider's sign-in activity. The first test follows the chain to the main
 * screen and checks the server's user record and its provider id. The second drives SSOActivity
 * alone through a malformed e-mail, a domain with no provider and a domain that has one.
 */
package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.ServidorDeTeste.iniciarApp;
import static br.com.ixvetor.nr18.ServidorDeTeste.mensagem;
import static br.com.ixvetor.nr18.ServidorDeTeste.procurar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.ProviderSignInActivity;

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
 * Corporate SSO from the login screen: SSOActivity (request 501) looks the e-mail's provider up on
 * the backend replacement (v2/cadastro/sso/{key}, the seed's configuracoes.sso domains), and the
 * login screen signs in through that provider's page.
 */
@RunWith(RobolectricTestRunner.class)
public class SSOActivityTest {

    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    private static String erro(Activity sso) {
        // Returns the e-mail field's error as a String, or null when no error is set.
        CharSequence erro = ((TextInputLayout) sso.findViewById(R.id.tilEmail)).getError();
        return erro == null ? null : erro.toString();
    }

    private static boolean abriu(Activity activity, Class<?> tela) {
        // Peeks rather than takes the next started activity, so repeated checks inside aguardar do
        // not consume it; the result is true only when that intent names the given class.
        Intent proxima = shadowOf(activity).peekNextStartedActivity();
        return proxima != null && tela.getName().equals(proxima.getComponent().getClassName());
    }

    @Test
    public void entradaPorSsoConsultaOProvedorDoDominioEAbreATelaPrincipal() {
        servidor = ServidorDeTeste.iniciar();
        Activity login = iniciarApp().get();

        clicar(login, R.id.btnLoginSSO);
        // The SSO screen is started for a result under request 501. Robolectric also records that
        // start in the plain started queue, so it is drained here and the later
        // getNextStartedActivity returns the provider screen.
        ShadowActivity.IntentForResult paraSso = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(501, paraSso.requestCode);
        shadowOf(login).getNextStartedActivity();
        Activity sso = Robolectric.buildActivity(SSOActivity.class, paraSso.intent).setup().get();
        escrever(sso, R.id.txtEmail, "eva@construtora-exemplo.com.br");
        clicar(sso, R.id.btnContinuar);
        // The SSO screen finishes once the lookup returns, and its result carries the provider id
        // for the e-mail's domain.
        aguardar("o provedor do e-mail", sso::isFinishing);
        assertEquals("oidc.construtora-exemplo", shadowOf(sso).getResultIntent().getStringExtra("id_provider"));

        // Passing the SSO result to the login screen makes it start the provider sign-in screen
        // with that provider id; the first text field and the first button found there are filled
        // and pressed.
        shadowOf(login).receiveResult(paraSso.intent, shadowOf(sso).getResultCode(), shadowOf(sso).getResultIntent());
        Intent paraProvedor = shadowOf(login).getNextStartedActivity();
        assertEquals("oidc.construtora-exemplo", paraProvedor.getStringExtra(ProviderSignInActivity.EXTRA_PROVIDER));
        Activity provedor = Robolectric.buildActivity(ProviderSignInActivity.class, paraProvedor).setup().get();
        procurar(provedor.getWindow().getDecorView(), EditText.class, 0).setText("eva@construtora-exemplo.com.br");
        procurar(provedor.getWindow().getDecorView(), Button.class, 0).performClick();

        // Sign-in is complete when the login screen has started the main activity. The user is
        // then signed in on the device and stored on the server with the provider's id.
        aguardar("a tela principal", () -> abriu(login, PrincipalActivity.class));
        assertEquals("eva@construtora-exemplo.com.br", Moblean.getUsuarioLogado().getLogin());
        assertTrue(servidor.loja().todos("usuario").stream().anyMatch(u -> "eva@construtora-exemplo.com.br".equals(u.path("login").asText())
                && "oidc.construtora-exemplo".equals(u.path("providerId").asText())));
    }

    @Test
    public void ssoRecusaEmailInvalidoEEmailSemSsoConfigurado() {
        servidor = ServidorDeTeste.iniciar();
        ServidorDeTeste.iniciarApp();
        Activity sso = Robolectric.buildActivity(SSOActivity.class).setup().get();

        // An address without "@" is refused at once with an inline error.
        escrever(sso, R.id.txtEmail, "eva.construtora-exemplo.com.br");
        clicar(sso, R.id.btnContinuar);
        assertEquals("E-mail inválido", erro(sso));

        // A well-formed address shows a progress message while the lookup runs. A domain with no
        // provider ends with an inline error, and the screen stays open.
        escrever(sso, R.id.txtEmail, "eva@gmail.com");
        clicar(sso, R.id.btnContinuar);
        assertEquals("Validando email para SSO", mensagem(sso));
        aguardar("a consulta", () -> "Seu e-mail não está configurado para utilizar SSO".equals(erro(sso)));
        assertFalse(sso.isFinishing());

        // A configured domain finishes the screen with that domain's provider id and clears the
        // earlier error.
        escrever(sso, R.id.txtEmail, "ivo@engenharia-exemplo.com.br");
        clicar(sso, R.id.btnContinuar);
        aguardar("o provedor", sso::isFinishing);
        assertEquals(null, erro(sso));
        assertEquals("microsoft.com", shadowOf(sso).getResultIntent().getStringExtra("id_provider"));
    }
}
