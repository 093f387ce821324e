package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.ServidorDeTeste.iniciarApp;
import static br.com.ixvetor.nr18.ServidorDeTeste.mensagem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.Servidor;

/**
 * The start and the login screen's e-mail jobs: sign-up and sign-in against the backend
 * replacement, through the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AutenticacaoActivityTest {

    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    private static void assertVisivel(Activity activity, int visibilidade, int... ids) {
        for (int id : ids) {
            assertEquals(activity.getResources().getResourceEntryName(id), visibilidade, activity.findViewById(id).getVisibility());
        }
    }

    private static Class<?> proximaTela(Activity activity) {
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : classe(intent.getComponent().getClassName());
    }

    private static Class<?> classe(String nome) {
        try {
            return Class.forName(nome);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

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
        assertNotNull(Moblean.getClientePrincipal().getDataCadastro());
    }

    @Test
    public void cadastroRecusaEmailInvalidoSenhaCurtaNomeVazioEContaQueJaExiste() {
        servidor = ServidorDeTeste.iniciar();

        assertEquals("Este login não é um endereço de e-mail. Verifique", mensagem(cadastrar("Ana", "ana.obra.com.br", "segredo1")));
        assertEquals("A senha deve ter no mínimo 6 dígitos", mensagem(cadastrar("Ana", "ana@obra.com.br", "12345")));
        assertEquals("Preencha o nome", mensagem(cadastrar(" ", "ana@obra.com.br", "segredo1")));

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
        assertEquals(null, Moblean.getUsuarioLogado());
    }
}
