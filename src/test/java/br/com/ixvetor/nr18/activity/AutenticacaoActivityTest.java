/*
 * Robolectric tests of the authentication screen and the session it leaves behind, using a local
 * test server. The helpers cadastrar and entrar each start a fresh app, fill the e-mail form and
 * tap its button without waiting. Tests then wait for the result and read it from the next started
 * activity, the screen message, Moblean's signed-in user and the server store. Further tests cover
 * switching between the sign-up and login views, the forgotten-password dialog, entering with a
 * stored session while offline, leaving through the menu, token renewal and a 401 answer. The
 * server held in the field is stopped after each test.
 */
package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.aguardarSegundoPlano;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.ServidorDeTeste.iniciarApp;
import static br.com.ixvetor.nr18.ServidorDeTeste.mensagem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.bean.Usuario;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/**
 * The start and the login screen's e-mail jobs: sign-up and sign-in against the backend
 * replacement, through the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AutenticacaoActivityTest {

    /**
     * Null in tests that need no server; parar checks for that before stopping it.
     */
    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * Uses each view's resource entry name as the assertion message, so a failure names the view
     * whose visibility is wrong.
     */
    private static void assertVisivel(Activity activity, int visibilidade, int... ids) {
        for (int id : ids) {
            assertEquals(activity.getResources().getResourceEntryName(id), visibilidade, activity.findViewById(id).getVisibility());
        }
    }

    private static Class<?> proximaTela(Activity activity) {
        // Peeks rather than pops the intent, so calls repeated inside aguardar keep seeing the
        // same one. An intent with no explicit component yields null, like no intent at all.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : classe(intent.getComponent().getClassName());
    }

    /**
     * The checked exception is rethrown unchecked so that proximaTela can be called inside the
     * waiting lambdas.
     */
    private static Class<?> classe(String nome) {
        try {
            return Class.forName(nome);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Switches to the sign-up view, opens the e-mail form and submits it. Callers wait for the
     * outcome themselves.
     */
    private Activity cadastrar(String nome, String email, String senha) {
        Activity activity = iniciarApp().get();
        clicar(activity, R.id.tvNaoTenhoCadastro);
        clicar(activity, R.id.btnCadastrarEmail);
        escrever(activity, R.id.txtNome, nome);
        escrever(activity, R.id.txtLogin, email);
        escrever(activity, R.id.txtSenha, senha);
        clicar(activity, R.id.btnCadastrar);
        return activity;
    }

    /**
     * Fills the login form the new screen shows and taps the e-mail sign-in.
     */
    private Activity entrar(String email, String senha) {
        Activity activity = iniciarApp().get();
        escrever(activity, R.id.txtLogin, email);
        escrever(activity, R.id.txtSenha, senha);
        clicar(activity, R.id.btnLoginEmail);
        return activity;
    }

    @Test
    public void primeiraInstalacaoMostraOpcoesDeCadastroEOsLinksAlternamComOLogin() {
        Activity activity = iniciarApp().get();

        assertEquals(AutenticacaoActivity.class, activity.getClass());
        assertVisivel(activity, View.VISIBLE, R.id.btnCadastrarEmail, R.id.btnCadastrarGoogle, R.id.btnCadastrarSSO, R.id.tvJaTenhoCadastro);
        assertVisivel(activity, View.GONE, R.id.btnLoginEmail, R.id.tilSenha);

        clicar(activity, R.id.tvJaTenhoCadastro);
        assertVisivel(activity, View.VISIBLE, R.id.tilLogin, R.id.tilSenha, R.id.btnLoginEmail, R.id.btnLoginGoogle, R.id.btnLoginSSO, R.id.tvNaoTenhoCadastro);
        assertVisivel(activity, View.GONE, R.id.btnCadastrarEmail, R.id.tvJaTenhoCadastro);

        clicar(activity, R.id.tvNaoTenhoCadastro);
        assertVisivel(activity, View.VISIBLE, R.id.btnCadastrarEmail, R.id.btnCadastrarGoogle, R.id.btnCadastrarSSO, R.id.tvJaTenhoCadastro);
        assertVisivel(activity, View.GONE, R.id.btnLoginEmail);
    }

    @Test
    public void comPreferenciasGuardadasMostraOFormularioDeLogin() {
        // A stored host_api preference alone makes the screen open on the login form rather than
        // on the sign-up options.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("host_api", "localhost:8080").commit();

        Activity activity = iniciarApp().get();

        assertVisivel(activity, View.VISIBLE, R.id.tilLogin, R.id.tilSenha, R.id.btnLoginEmail, R.id.tvNaoTenhoCadastro, R.id.tvEsqueciMinhaSenha);
        assertVisivel(activity, View.GONE, R.id.btnCadastrarEmail, R.id.tvJaTenhoCadastro, R.id.tilNome);
    }

    @Test
    public void cadastroPorEmailCriaAContaNoServidorEAbreATelaPrincipal() {
        servidor = ServidorDeTeste.iniciar();

        Activity activity = cadastrar("Ana Souza", "ana@obra.com.br", "segredo1");

        aguardar("a tela principal", () -> proximaTela(activity) == PrincipalActivity.class);
        assertTrue(servidor.loja().todos("usuario").stream().anyMatch(u -> "ana@obra.com.br".equals(u.path("login").asText())));
        assertEquals("ana@obra.com.br", Moblean.getUsuarioLogado().getLogin());
        // A successful sign-up also sets a main client with a registration date.
        assertNotNull(Moblean.getClientePrincipal().getDataCadastro());
    }

    @Test
    public void cadastroRecusaEmailInvalidoSenhaCurtaNomeVazioEContaQueJaExiste() {
        servidor = ServidorDeTeste.iniciar();

        // Each rejected case runs on a new app instance and waits for its own message.
        Activity emailInvalido = cadastrar("Ana", "ana.obra.com.br", "segredo1");
        aguardar("a recusa do e-mail", () -> "Este login não é um endereço de e-mail. Verifique".equals(mensagem(emailInvalido)));
        Activity senhaCurta = cadastrar("Ana", "ana@obra.com.br", "12345");
        aguardar("a recusa da senha", () -> "A senha deve ter no mínimo 6 dígitos".equals(mensagem(senhaCurta)));
        Activity semNome = cadastrar(" ", "ana@obra.com.br", "segredo1");
        aguardar("a recusa do nome", () -> "Preencha o nome".equals(mensagem(semNome)));

        // The same e-mail is accepted once and refused the second time, even with a different
        // password.
        Activity primeiro = cadastrar("Ana", "ana@obra.com.br", "segredo1");
        aguardar("o primeiro cadastro", () -> proximaTela(primeiro) == PrincipalActivity.class);
        Activity repetido = cadastrar("Ana", "ana@obra.com.br", "outra123");
        aguardar("a recusa", () -> "Não é possível criar este usuário pois ele já existe".equals(mensagem(repetido)));
    }

    @Test
    public void entradaPorEmailESenhaAbreATelaPrincipalDoUsuario() {
        servidor = ServidorDeTeste.iniciar();
        Activity cadastro = cadastrar("Bruno Lima", "bruno@obra.com.br", "segredo2");
        aguardar("o cadastro", () -> proximaTela(cadastro) == PrincipalActivity.class);
        // Logging out clears the session, so the following start shows the login form instead of
        // entering.
        Moblean.logout();

        Activity activity = entrar("bruno@obra.com.br", "segredo2");

        aguardar("a tela principal", () -> proximaTela(activity) == PrincipalActivity.class);
        assertEquals("Bruno Lima", Moblean.getUsuarioLogado().getNome());
    }

    @Test
    public void entradaRecusaUsuarioDesconhecidoESenhaErrada() {
        servidor = ServidorDeTeste.iniciar();
        Activity cadastro = cadastrar("Bruno Lima", "bruno@obra.com.br", "segredo2");
        aguardar("o cadastro", () -> proximaTela(cadastro) == PrincipalActivity.class);
        Moblean.logout();

        Activity desconhecido = entrar("carla@obra.com.br", "segredo2");
        aguardar("a recusa", () -> "Este usuário não existe em nossa base".equals(mensagem(desconhecido)));
        Activity senhaErrada = entrar("bruno@obra.com.br", "errada99");
        aguardar("a recusa", () -> "Usuário ou senha incorretos".equals(mensagem(senhaErrada)));
        // Neither failed attempt leaves a signed-in user.
        assertEquals(null, Moblean.getUsuarioLogado());
    }

    private static void responderDialogo(int botao) {
        // Idling after the click lets the dialog's handler run before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String textoDoDialogo() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void desconectar() {
        // With no active network info, the app sees the device as offline.
        ConnectivityManager rede = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(rede).setActiveNetworkInfo(null);
    }

    private static Activity abrirPrincipal(Activity login) {
        // Builds the main screen from the intent the login screen started, consuming that intent
        // from the queue.
        return Robolectric.buildActivity(PrincipalActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    @Test
    public void esqueciMinhaSenhaEnviaOLinkDeRedefinicaoParaAConta() {
        servidor = ServidorDeTeste.iniciar();
        Activity cadastro = cadastrar("Bruno Lima", "bruno@obra.com.br", "segredo2");
        aguardar("o cadastro", () -> proximaTela(cadastro) == PrincipalActivity.class);
        Moblean.logout();
        Activity activity = iniciarApp().get();

        escrever(activity, R.id.txtLogin, "bruno@obra.com.br");
        clicar(activity, R.id.tvEsqueciMinhaSenha);
        // Confirmation is asked first, and the dialog names the e-mail typed in the login field.
        assertEquals("Ao aceitar redefinir a senha, um link será enviado para o email bruno@obra.com.br para gerar uma nova, deseja prosseguir?", textoDoDialogo());
        responderDialogo(DialogInterface.BUTTON_POSITIVE);

        aguardar("o envio", () -> "E-mail de redefinição de senha enviado para bruno@obra.com.br".equals(mensagem(activity)));
    }

    @Test
    public void esqueciMinhaSenhaRecusaEmailInvalidoEContaDesconhecidaEPodeSerCancelado() {
        servidor = ServidorDeTeste.iniciar();
        Activity activity = iniciarApp().get();

        escrever(activity, R.id.txtLogin, "carla.obra.com.br");
        clicar(activity, R.id.tvEsqueciMinhaSenha);
        // An invalid e-mail is refused before any dialog opens.
        assertEquals("Este login não é um endereço de e-mail. Verifique", mensagem(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        escrever(activity, R.id.txtLogin, "carla@obra.com.br");
        clicar(activity, R.id.tvEsqueciMinhaSenha);
        responderDialogo(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the dialog leaves the earlier message unchanged, so nothing new was shown.
        assertEquals("Este login não é um endereço de e-mail. Verifique", mensagem(activity));
        clicar(activity, R.id.tvEsqueciMinhaSenha);
        responderDialogo(DialogInterface.BUTTON_POSITIVE);
        aguardar("a recusa", () -> "Este usuário não existe em nossa base".equals(mensagem(activity)));
    }

    @Test
    public void semRedeASessaoGuardadaEntraComACopiaLocalDoUsuario() {
        servidor = ServidorDeTeste.iniciar();
        Activity cadastro = cadastrar("Bruno Lima", "bruno@obra.com.br", "segredo2");
        aguardar("o cadastro", () -> proximaTela(cadastro) == PrincipalActivity.class);
        // The user object from the online sign-up, kept to compare with the one restored offline.
        Usuario doServidor = Moblean.getUsuarioLogado();
        servidor.parar();
        desconectar();

        Activity activity = iniciarApp().get();

        // Offline, the stored session enters straight away with a separate Usuario object. That
        // object has the same name and client and carries provider id "password".
        assertEquals(PrincipalActivity.class, proximaTela(activity));
        assertNotSame(doServidor, Moblean.getUsuarioLogado());
        assertEquals("Bruno Lima", Moblean.getUsuarioLogado().getNome());
        assertEquals("password", Moblean.getUsuarioLogado().getProviderId());
        assertEquals(doServidor.getCliente().getId(), Moblean.getClientePrincipal().getId());
    }

    @Test
    public void semRedeEntrarPorEmailFalhaNoServicoDeLogin() {
        servidor = ServidorDeTeste.iniciar();
        Activity cadastro = cadastrar("Bruno Lima", "bruno@obra.com.br", "segredo2");
        aguardar("o cadastro", () -> proximaTela(cadastro) == PrincipalActivity.class);
        Moblean.logout();
        desconectar();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the intents already queued through the sign-up screen, so that leftovers cannot
        // affect the later check that no next screen was started.
        while (shadowOf(cadastro).getNextStartedActivity() != null) {
            continue;
        }

        Activity activity = entrar("bruno@obra.com.br", "segredo2");

        aguardar("a falha", () -> ShadowToast.showedToast("A network error (such as timeout, interrupted connection or unreachable host) has occurred."));
        assertNull(proximaTela(activity));
        assertNull(Moblean.getUsuarioLogado());
    }

    @Test
    public void sairPeloMenuVoltaAoLoginSemASessao() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Bruno Lima", "bruno@obra.com.br", "segredo2").get();
        // as a user who reads the main screen first: its start-up requests are over before the exit
        aguardarSegundoPlano("as atualizações da tela principal");

        NavigationView menu = principal.findViewById(R.id.navPrincipal);
        menu.getMenu().performIdentifierAction(R.id.nav_sair, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Leaving is started from the application context. FLAG_ACTIVITY_NEW_TASK together with
        // FLAG_ACTIVITY_CLEAR_TASK starts the login in a new task and clears the old one.
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AutenticacaoActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertEquals("Saindo do sistema...", ShadowToast.getTextOfLatestToast());
        assertNull(Moblean.getUsuarioLogado());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("token"));
        // A login screen opened with that intent must stay put and show the login form, since no
        // session is left.
        Activity novaTela = Robolectric.buildActivity(AutenticacaoActivity.class, login).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(proximaTela(novaTela));
        assertVisivel(novaTela, View.VISIBLE, R.id.btnLoginEmail);
    }

    @Test
    public void tokenSoERenovadoDepoisDe55MinutosEComRede() {
        servidor = ServidorDeTeste.iniciar();
        Activity cadastro = cadastrar("Bruno Lima", "bruno@obra.com.br", "segredo2");
        aguardar("o cadastro", () -> proximaTela(cadastro) == PrincipalActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        long agora = System.currentTimeMillis();

        // A token timestamp 56 minutes old is past the 55 minutes in this test's name, so opening
        // the main screen must renew it and move the timestamp to now or later.
        prefs.edit().putLong("token_timestamp", agora - 56 * 60000L).commit();
        abrirPrincipal(cadastro);
        aguardar("a renovação", () -> prefs.getLong("token_timestamp", 0) >= agora);
        // the main screen's other requests also renew a token that is 56 minutes old
        aguardarSegundoPlano("as atualizações da tela principal");
        // The default of true means a missing token_vencido key also fails this check.
        assertFalse(prefs.getBoolean("token_vencido", true));

        // At 54 minutes the token is still within 55 minutes, so refreshToken must leave the token
        // value "antigo" untouched.
        prefs.edit().putLong("token_timestamp", agora - 54 * 60000L).putString("token", "antigo").commit();
        AutenticacaoActivity.refreshToken();
        assertEquals("antigo", prefs.getString("token", null));

        // Back at 56 minutes but offline, refreshToken still must not replace the token.
        prefs.edit().putLong("token_timestamp", agora - 56 * 60000L).commit();
        desconectar();
        AutenticacaoActivity.refreshToken();
        assertEquals("antigo", prefs.getString("token", null));
    }

    @Test
    public void resposta401DoServidorVoltaAoLogin() {
        servidor = ServidorDeTeste.iniciar();
        Activity cadastro = cadastrar("Bruno Lima", "bruno@obra.com.br", "segredo2");
        aguardar("o cadastro", () -> proximaTela(cadastro) == PrincipalActivity.class);
        // Deleting every user on the server makes the main screen's next request fail with 401.
        // That failure must sign the user out, end the Firebase session and open the login again.
        servidor.loja().todos("usuario").forEach(u -> servidor.loja().excluir("usuario", u.path("id").asText()));

        abrirPrincipal(cadastro);

        aguardar("a volta ao login", () -> Moblean.getUsuarioLogado() == null
                && proximaTela(cadastro) == AutenticacaoActivity.class);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(ShadowToast.showedToast("Usuário não autenticado"));
    }
}
