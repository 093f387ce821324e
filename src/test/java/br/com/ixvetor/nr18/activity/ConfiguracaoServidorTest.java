/*
 * Tests for the server part of the settings screen, opened by a long press on the login logo or
 * from the drawer. They read and write the default SharedPreferences directly under the keys
 * host_api, host_socket, host-conexao-segura, exibirBoasVindas, permitirColetarInformacoesUso and
 * qualidade_imagem, so each assertion compares what the screen saved. salvar returns after either
 * a finish or a toast, which lets the same helper serve accepted and refused saves.
 */
package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.ServidorDeTeste.iniciarApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.utils.Preferencias;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/**
 * The settings screen: opened by a long press on the login screen's logo before sign-in (or from
 * the drawer), it saves the API and socket hosts, the secure-connection switch and the general
 * settings that the app then uses.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracaoServidorTest {

    /**
     * Stays null in the test that runs without a server, so parar skips it.
     */
    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    private static SharedPreferences preferencias() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean marcado(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private static void salvar(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_salvar);
        // A successful save finishes the screen and a refusal shows a toast; either one ends the
        // wait.
        aguardar("o salvamento", () -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
    }

    private static Activity abrirPeloLogo() {
        Activity login = iniciarApp().get();
        login.findViewById(R.id.imgLogo).performLongClick();
        Intent configuracao = shadowOf(login).getNextStartedActivity();
        // Fails unless the long press started the settings screen, which is then built from that
        // same intent.
        assertEquals(ConfiguracaoActivity.class.getName(), configuracao.getComponent().getClassName());
        return Robolectric.buildActivity(ConfiguracaoActivity.class, configuracao).setup().get();
    }

    @Test
    public void primeiraInstalacaoApontaOAppParaOServidorPelaTelaDeConfiguracoes() {
        servidor = ServidorDeTeste.iniciar();
        // The test server has already written its hosts into preferences; they are kept before the
        // clear so they can be typed back in.
        String hostApi = preferencias().getString("host_api", null);
        String hostSocket = preferencias().getString("host_socket", null);
        // With every preference cleared, the screen shows its defaults, as on a first install.
        preferencias().edit().clear().commit();

        Activity configuracao = abrirPeloLogo();
        assertEquals(ConfiguracaoActivity.DEFAULT_HOST_API, texto(configuracao, R.id.txtServidorApi));
        assertEquals(ConfiguracaoActivity.DEFAULT_HOST_SOCKET, texto(configuracao, R.id.txtServidorSocket));
        assertTrue(marcado(configuracao, R.id.ckConexaoSegura));
        escrever(configuracao, R.id.txtServidorApi, hostApi);
        escrever(configuracao, R.id.txtServidorSocket, hostSocket);
        // The secure-connection box starts ticked, so this click unticks it; the welcome box is
        // unticked the same way.
        clicar(configuracao, R.id.ckConexaoSegura);
        clicar(configuracao, R.id.ckExibirBoasVindas);
        salvar(configuracao);

        assertTrue(configuracao.isFinishing());
        assertEquals(hostApi, preferencias().getString("host_api", null));
        assertEquals(hostSocket, preferencias().getString("host_socket", null));
        assertFalse(preferencias().getBoolean("host-conexao-segura", true));
        assertFalse(preferencias().getBoolean("exibirBoasVindas", true));
        // Usage collection and the "baixa" quality were never touched on screen, yet saving stores
        // them with those values.
        assertTrue(preferencias().getBoolean("permitirColetarInformacoesUso", false));
        assertEquals("baixa", preferencias().getString("qualidade_imagem", null));
        // The sign-up succeeding shows that the app reaches the test server through the hosts just
        // saved.
        ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1");
        assertTrue(servidor.loja().todos("usuario").stream().anyMatch(u -> "ana@obra.com.br".equals(u.path("login").asText())));
    }

    /**
     * No server is started here; the preferences are preset with local hosts, no secure connection
     * and "original" quality.
     */
    @Test
    public void configuracoesRecusamServidorVazioERestauramOsPadroes() {
        preferencias().edit().putString("host_api", "localhost:8080").putString("host_socket", "localhost:1430")
                .putBoolean("host-conexao-segura", false).putString("qualidade_imagem", "original").commit();
        Activity configuracao = abrirPeloLogo();
        assertEquals("localhost:8080", texto(configuracao, R.id.txtServidorApi));
        assertFalse(marcado(configuracao, R.id.ckConexaoSegura));
        // With no one signed in, speed is checked and the original option is disabled, even though
        // "original" is stored.
        assertTrue(((RadioButton) configuracao.findViewById(R.id.rbVelocidade)).isChecked());
        assertFalse(configuracao.findViewById(R.id.rbOriginal).isEnabled());
        // The reload tables and account deletion sections are hidden before sign-in.
        assertEquals(View.GONE, configuracao.findViewById(R.id.llRecarregar).getVisibility());
        assertEquals(View.GONE, configuracao.findViewById(R.id.llExclusaoConta).getVisibility());

        escrever(configuracao, R.id.txtServidorSocket, "");
        salvar(configuracao);
        assertEquals("Preencha o servidor de conexão!", ShadowToast.getTextOfLatestToast());
        assertFalse(configuracao.isFinishing());
        // The refused save leaves the stored socket host unchanged.
        assertEquals("localhost:1430", preferencias().getString("host_socket", null));

        clicar(configuracao, R.id.btnRestaurar);
        assertEquals(ConfiguracaoActivity.DEFAULT_HOST_API, texto(configuracao, R.id.txtServidorApi));
        assertEquals(ConfiguracaoActivity.DEFAULT_HOST_SOCKET, texto(configuracao, R.id.txtServidorSocket));
        assertTrue(marcado(configuracao, R.id.ckConexaoSegura));
        // Restore resets only the fields; preferences keep the old API host until a save.
        assertEquals("localhost:8080", preferencias().getString("host_api", null));
    }

    /**
     * A freshly signed-up user can enable the original option, reached here through the drawer,
     * and saving stores "original".
     */
    @Test
    public void usuarioComPermissaoEscolheAQualidadeDasImagensPeloMenu() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();

        ((NavigationView) principal.findViewById(R.id.navPrincipal)).getMenu().performIdentifierAction(R.id.nav_configuracao, 0);
        Intent aberta = shadowOf(principal).getNextStartedActivity();
        assertEquals(ConfiguracaoActivity.class.getName(), aberta.getComponent().getClassName());
        Activity configuracao = Robolectric.buildActivity(ConfiguracaoActivity.class, aberta).setup().get();
        assertTrue(configuracao.findViewById(R.id.rbOriginal).isEnabled());
        clicar(configuracao, R.id.rbOriginal);
        salvar(configuracao);

        assertTrue(configuracao.isFinishing());
        assertEquals("original", preferencias().getString(Preferencias.getQualidadeImagem(), null));
    }
}
