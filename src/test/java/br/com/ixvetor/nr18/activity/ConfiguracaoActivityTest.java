package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
<<<<<<< HEAD
import static br.com.ixvetor.nr18.ServidorDeTeste.cadastrarEEntrar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.ServidorDeTeste.iniciarApp;
import static br.com.ixvetor.nr18.ServidorDeTeste.mensagem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
=======
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.ServidorDeTeste.iniciarApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
>>>>>>> i06
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
<<<<<<< HEAD
import android.app.AlertDialog;
import android.content.Intent;
=======
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
>>>>>>> i06
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
<<<<<<< HEAD
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
=======
>>>>>>> i06

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.utils.Preferencias;

<<<<<<< HEAD
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
=======
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
>>>>>>> i06
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
<<<<<<< HEAD
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Supplier;

import servidor.Loja;
import servidor.Servidor;

/**
 * The settings screen opened from the drawer: reloading the reference tables with the counts it
 * shows, the image quality under its permission, the backup sent to the server and the account
 * deletion.
=======
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/**
 * The settings screen: opened by a long press on the login screen's logo before sign-in (or from
 * the drawer), it saves the API and socket hosts, the secure-connection switch and the general
 * settings that the app then uses.
>>>>>>> i06
 */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracaoActivityTest {

    private Servidor servidor;

<<<<<<< HEAD
    /**
     * The host as a device is: the app runs in its default process (WorkManager runs work only
     * there), and WorkManager is set up as its startup provider does; after the first test of a
     * JVM the provider's own record says it already ran (both reported to the lead).
     */
    public static void iniciarWorkManager() {
        ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().getApplicationInfo().processName);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
    }

    @Before
    public void iniciar() {
        iniciarWorkManager();
    }

=======
>>>>>>> i06
    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

<<<<<<< HEAD
    static Intent proxima(Activity activity, Class<?> classe) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(classe.getName())) {
                return intent;
            }
        }
        throw new AssertionError("Não abriu " + classe.getSimpleName());
    }

    static void abrirNoMenu(Activity principal, int item) {
        NavigationView navigationView = principal.findViewById(R.id.navPrincipal);
        navigationView.getMenu().performIdentifierAction(item, 0);
    }

    private ConfiguracaoActivity abrirConfiguracoes(Activity principal) {
        abrirNoMenu(principal, R.id.nav_configuracao);
        return Robolectric.buildActivity(ConfiguracaoActivity.class, proxima(principal, ConfiguracaoActivity.class)).setup().get();
=======
    private static SharedPreferences preferencias() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
>>>>>>> i06
    }

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

<<<<<<< HEAD
    private void entrar(String email, String senha) {
        Activity login = iniciarApp().get();
        escrever(login, R.id.txtLogin, email);
        escrever(login, R.id.txtSenha, senha);
        clicar(login, R.id.btnLoginEmail);
        aguardar("o login", () -> shadowOf(login).peekNextStartedActivity() != null);
    }

    private ObjectNode trabalhador(String nome, String tipo) {
        ObjectNode t = Loja.JSON.createObjectNode();
        t.put("id", java.util.UUID.randomUUID().toString());
        t.put("nome", nome);
        t.put("papeis", tipo);
        t.put("ativo", true);
        return t;
    }

    @Test
    public void recarregarTabelasTrazOsRegistrosDoServidorEAsContagensAparecem() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        String idCliente = Moblean.getClientePrincipal().getId().toString();
        servidor.loja().salvar("trabalhadores", idCliente, trabalhador("João Pedreiro", "trabalhador"));
        servidor.loja().salvar("trabalhadores", idCliente, trabalhador("Pedro Servente", "trabalhador"));
        servidor.loja().salvar("trabalhadores", idCliente, trabalhador("Dra. Marta", "medico"));

        ConfiguracaoActivity configuracao = abrirConfiguracoes(principal);
        int[] botoes = {R.id.tvRecarregarChecklist, R.id.tvRecarregarOcupacao, R.id.tvRecarregarEpis, R.id.tvRecarregarFatoresRisco,
                R.id.tvRecarregarProcedimentos, R.id.tvRecarregarTerceiros, R.id.tvRecarregarTrabalhadores, R.id.tvRecarregarMedicos,
                R.id.tvRecarregarInstrutores};
        for (int botao : botoes) {
            clicar(configuracao, botao);
            assertFalse(configuracao.findViewById(botao).isEnabled());
            assertFalse(texto(configuracao, botao).contains("toque para recarregar"));
        }

        Supplier<Activity> reaberta = () -> Robolectric.buildActivity(ConfiguracaoActivity.class).setup().get();
        String[] rotulos = new String[1];
        try {
            aguardar("as tabelas", () -> {
                Activity a = reaberta.get();
                rotulos[0] = "";
                for (int botao : botoes) {
                    rotulos[0] += texto(a, botao) + " | ";
                }
                return texto(a, R.id.tvRecarregarFatoresRisco).equals("Fatores de risco: 7 (toque para recarregar)")
                        && texto(a, R.id.tvRecarregarTrabalhadores).startsWith("Trabalhadores: 2 ")
                        && texto(a, R.id.tvRecarregarEpis).startsWith("EPIs: 6, 6 ativos")
                        && texto(a, R.id.tvRecarregarChecklist).startsWith("Checklists: 14 ");
            });
        } catch (AssertionError e) {
            throw new AssertionError(rotulos[0] + " projeto " + Moblean.getIdProjetoSelecionado(), e);
        }
        Activity a = reaberta.get();
        assertEquals("Checklists: 14 (toque para recarregar)", texto(a, R.id.tvRecarregarChecklist));
        assertEquals("Procedimentos: 6 (toque para recarregar)", texto(a, R.id.tvRecarregarProcedimentos));
        assertEquals("Médicos: 1 (toque para recarregar)", texto(a, R.id.tvRecarregarMedicos));
        assertEquals("Instrutores: 0 (toque para recarregar)", texto(a, R.id.tvRecarregarInstrutores));
        assertEquals("Terceiros: 0 (toque para recarregar)", texto(a, R.id.tvRecarregarTerceiros));
    }

    @Test
    public void qualidadeDaImagemSoSeEscolheComAPermissao() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();

        ConfiguracaoActivity configuracao = abrirConfiguracoes(principal);
        assertTrue(((RadioButton) configuracao.findViewById(R.id.rbVelocidade)).isChecked());
        ((RadioButton) configuracao.findViewById(R.id.rbOriginal)).setChecked(true);
        shadowOf(configuracao).clickMenuItem(R.id.menu_salvar);
        aguardar("a gravação", configuracao::isFinishing);
        assertEquals(ConfiguracaoActivity.QUALIDADE_ORIGINAL, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(Preferencias.getQualidadeImagem(), null));

        // the operator takes the permission away; the next login brings it
        ObjectNode usuario = servidor.loja().todos("usuario").stream().filter(u -> "ana@obra.com.br".equals(u.path("login").asText())).findFirst().get();
        ArrayNode permissoes = (ArrayNode) usuario.get("permissoes");
        for (int i = permissoes.size() - 1; i >= 0; i--) {
            if (permissoes.get(i).path("codigo").asInt() == 1005) {
                permissoes.remove(i);
            }
        }
        servidor.loja().salvar("usuario", usuario.path("idCliente").asText(null), usuario);
        Moblean.logout();
        entrar("ana@obra.com.br", "segredo1");

        Activity outra = Robolectric.buildActivity(ConfiguracaoActivity.class).setup().get();
        assertFalse(outra.findViewById(R.id.rbOriginal).isEnabled());
        assertFalse(outra.findViewById(R.id.rbQualidade).isEnabled());
        assertTrue(((RadioButton) outra.findViewById(R.id.rbVelocidade)).isChecked());
        shadowOf(outra).clickMenuItem(R.id.menu_salvar);
        aguardar("a gravação", outra::isFinishing);
        assertEquals(ConfiguracaoActivity.QUALIDADE_BAIXA, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(Preferencias.getQualidadeImagem(), null));
    }

    @Test
    public void backupDoBancoVaiParaOServidor() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        ConfiguracaoActivity configuracao = abrirConfiguracoes(principal);

        clicar(configuracao, R.id.btnBackup);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        aguardar("o backup", () -> "Backup enviado".equals(mensagem(configuracao)));
        ObjectNode backup = servidor.loja().todos("backups").get(0);
        assertTrue(backup.toString(), backup.toString().contains(Moblean.getUsuarioLogado().getId().toString()));
    }

    @Test
    public void exclusaoDaContaPedeASenhaExcluiNoServidorESai() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        ConfiguracaoActivity configuracao = abrirConfiguracoes(principal);

        clicar(configuracao, R.id.btnExcluirConta);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sua conta e seus dados serão excluídos. Para confirmar, digite sua senha.",
                ((TextView) dialogo.findViewById(R.id.tvMensagem)).getText().toString());
        ((TextView) dialogo.findViewById(R.id.txtAutenticacao)).setText("errada99");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        aguardar("a recusa", () -> "A senha digitada está incorreta".equals(mensagem(configuracao)));
        assertEquals(1, servidor.loja().todos("usuario").size());

        clicar(configuracao, R.id.btnExcluirConta);
        dialogo = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialogo.findViewById(R.id.txtAutenticacao)).setText("segredo1");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        aguardar("a exclusão", () -> Moblean.getUsuarioLogado() == null);
        assertTrue(servidor.loja().todos("usuario").isEmpty());
        aguardar("a tela de login", () -> {
            Intent login = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return login != null && login.getComponent().getClassName().equals(AutenticacaoActivity.class.getName());
        });
    }

    @Test
    public void exclusaoDaContaComAssinaturaAtivaSoInforma() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        ConfiguracaoActivity configuracao = abrirConfiguracoes(principal);
        // a subscriber's account, as the device would hold it
        Moblean.getClientePrincipal().setAssinaturaAtiva(true);

        clicar(configuracao, R.id.btnExcluirConta);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sua conta possui uma assinatura ativa. Para excluí-la, entre em contato com o suporte.",
                ((TextView) dialogo.findViewById(R.id.tvMensagem)).getText().toString());
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, servidor.loja().todos("usuario").size());
        assertEquals("ana@obra.com.br", Moblean.getUsuarioLogado().getLogin());
=======
    private static boolean marcado(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private static void salvar(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_salvar);
        aguardar("o salvamento", () -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
    }

    private static Activity abrirPeloLogo() {
        Activity login = iniciarApp().get();
        login.findViewById(R.id.imgLogo).performLongClick();
        Intent configuracao = shadowOf(login).getNextStartedActivity();
        assertEquals(ConfiguracaoActivity.class.getName(), configuracao.getComponent().getClassName());
        return Robolectric.buildActivity(ConfiguracaoActivity.class, configuracao).setup().get();
    }

    @Test
    public void primeiraInstalacaoApontaOAppParaOServidorPelaTelaDeConfiguracoes() {
        servidor = ServidorDeTeste.iniciar();
        String hostApi = preferencias().getString("host_api", null);
        String hostSocket = preferencias().getString("host_socket", null);
        preferencias().edit().clear().commit();

        Activity configuracao = abrirPeloLogo();
        assertEquals(ConfiguracaoActivity.DEFAULT_HOST_API, texto(configuracao, R.id.txtServidorApi));
        assertEquals(ConfiguracaoActivity.DEFAULT_HOST_SOCKET, texto(configuracao, R.id.txtServidorSocket));
        assertTrue(marcado(configuracao, R.id.ckConexaoSegura));
        escrever(configuracao, R.id.txtServidorApi, hostApi);
        escrever(configuracao, R.id.txtServidorSocket, hostSocket);
        clicar(configuracao, R.id.ckConexaoSegura);
        clicar(configuracao, R.id.ckExibirBoasVindas);
        salvar(configuracao);

        assertTrue(configuracao.isFinishing());
        assertEquals(hostApi, preferencias().getString("host_api", null));
        assertEquals(hostSocket, preferencias().getString("host_socket", null));
        assertFalse(preferencias().getBoolean("host-conexao-segura", true));
        assertFalse(preferencias().getBoolean("exibirBoasVindas", true));
        assertTrue(preferencias().getBoolean("permitirColetarInformacoesUso", false));
        assertEquals("baixa", preferencias().getString("qualidade_imagem", null));
        ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1");
        assertTrue(servidor.loja().todos("usuario").stream().anyMatch(u -> "ana@obra.com.br".equals(u.path("login").asText())));
    }

    @Test
    public void configuracoesRecusamServidorVazioERestauramOsPadroes() {
        preferencias().edit().putString("host_api", "localhost:8080").putString("host_socket", "localhost:1430")
                .putBoolean("host-conexao-segura", false).putString("qualidade_imagem", "original").commit();
        Activity configuracao = abrirPeloLogo();
        assertEquals("localhost:8080", texto(configuracao, R.id.txtServidorApi));
        assertFalse(marcado(configuracao, R.id.ckConexaoSegura));
        assertTrue(((RadioButton) configuracao.findViewById(R.id.rbVelocidade)).isChecked());
        assertFalse(configuracao.findViewById(R.id.rbOriginal).isEnabled());
        assertEquals(View.GONE, configuracao.findViewById(R.id.llRecarregar).getVisibility());
        assertEquals(View.GONE, configuracao.findViewById(R.id.llExclusaoConta).getVisibility());

        escrever(configuracao, R.id.txtServidorSocket, "");
        salvar(configuracao);
        assertEquals("Preencha o servidor de conexão!", ShadowToast.getTextOfLatestToast());
        assertFalse(configuracao.isFinishing());
        assertEquals("localhost:1430", preferencias().getString("host_socket", null));

        clicar(configuracao, R.id.btnRestaurar);
        assertEquals(ConfiguracaoActivity.DEFAULT_HOST_API, texto(configuracao, R.id.txtServidorApi));
        assertEquals(ConfiguracaoActivity.DEFAULT_HOST_SOCKET, texto(configuracao, R.id.txtServidorSocket));
        assertTrue(marcado(configuracao, R.id.ckConexaoSegura));
        assertEquals("localhost:8080", preferencias().getString("host_api", null));
    }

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
>>>>>>> i06
    }
}
