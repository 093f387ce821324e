/*
 * Robolectric tests that drive the settings screen against a test server that a test starts and
 * the @After method stops. Each test signs up or logs in through the ServidorDeTeste helpers and
 * opens ConfiguracaoActivity from the main screen's drawer. It then checks both the screen and
 * what the server's store, servidor.loja(), holds afterwards. comProjetoDoOperador seeds a project
 * and the user's link to it on the server, then waits out the app's fetch interval so the main
 * screen imports and selects that project. The static session in Moblean (logged user, main
 * client, selected project) is read by the helpers and the assertions alike.
 */
package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.cadastrarEEntrar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.ServidorDeTeste.iniciarApp;
import static br.com.ixvetor.nr18.ServidorDeTeste.mensagem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.utils.Preferencias;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
 */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracaoActivityTest {

    /**
     * Set by each test that starts a server and stopped in parar; it stays null in a test that
     * never starts one.
     */
    private Servidor servidor;

    /**
     * A site that the operator set up for the signed-in user on the server (the project and the
     * user's link to it); the main screen started a while later brings it and selects it.
     */
    public static Activity comProjetoDoOperador(Servidor servidor, String nome) {
        // Both ids come from the static session, so a user must already be signed in; otherwise
        // these calls have nothing to read.
        String idCliente = Moblean.getClientePrincipal().getId().toString();
        String idUsuario = Moblean.getUsuarioLogado().getId().toString();
        ObjectNode obra = Loja.JSON.createObjectNode();
        obra.put("id", java.util.UUID.randomUUID().toString());
        obra.put("nome", nome);
        obra.put("idCliente", idCliente);
        // The client is stored twice, as the flat idCliente and as a nested object carrying id and
        // name, matching the record shape the app reads.
        obra.set("cliente", Loja.JSON.createObjectNode().put("id", idCliente).put("nome", Moblean.getClientePrincipal().getNome()));
        servidor.loja().salvar("obra", idCliente, obra);
        ObjectNode vinculo = Loja.JSON.createObjectNode();
        vinculo.put("idUsuario", idUsuario);
        vinculo.put("idObra", obra.path("id").asText());
        vinculo.set("usuario", Loja.JSON.createObjectNode().put("id", idUsuario));
        vinculo.set("obra", Loja.JSON.createObjectNode().put("id", obra.path("id").asText()));
        // The link names the user and the new project both as flat ids and as nested objects,
        // under the same client id as the project.
        servidor.loja().salvar("usuario_projeto", idCliente, vinculo);
        // the app asks for projects at most once every 15 seconds, counted from the main screen's import
        ServidorDeTeste.aguardarSegundoPlano("a importação da tela principal");
        try {
            // Sleeping 15.5 s after the earlier import leaves half a second past the 15-second
            // interval, so the main screen built next does request projects instead of skipping
            // the fetch.
            Thread.sleep(15500);
        } catch (InterruptedException e) {
            // The interrupt becomes an unchecked exception so this helper keeps a plain signature
            // for the tests that call it.
            throw new IllegalStateException(e);
        }
        // setup() takes the activity through create, start and resume, which starts the import
        // that brings the seeded project.
        Activity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        // The wait ends when any project is selected; it does not check that the selected one
        // carries this name.
        aguardar("o projeto " + nome, () -> Moblean.getIdProjetoSelecionado() != null);
        return principal;
    }

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * Drains the activity's queue of started intents in order, discarding those for other classes
     * and returning the first for classe; when the queue runs out it fails. Intents it reads are
     * consumed, so a later call will not see them again.
     */
    static Intent proxima(Activity activity, Class<?> classe) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(classe.getName())) {
                return intent;
            }
        }
        throw new AssertionError("Não abriu " + classe.getSimpleName());
    }

    /**
     * Fires the drawer item's action directly, as a tap would, without opening the drawer.
     */
    static void abrirNoMenu(Activity principal, int item) {
        NavigationView navigationView = principal.findViewById(R.id.navPrincipal);
        navigationView.getMenu().performIdentifierAction(item, 0);
    }

    private ConfiguracaoActivity abrirConfiguracoes(Activity principal) {
        abrirNoMenu(principal, R.id.nav_configuracao);
        // The activity is built from the intent the menu started, so it receives whatever extras
        // that intent carries.
        return Robolectric.buildActivity(ConfiguracaoActivity.class, proxima(principal, ConfiguracaoActivity.class)).setup().get();
    }

    private static String texto(Activity activity, int id) {
        // The view must be a TextView, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Logs in through the login screen's fields and waits until that screen starts any next
     * activity; peek leaves the intent in the queue.
     */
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
        // A project must be selected, since toString() on a null id would throw; papeis holds a
        // role string such as "trabalhador" or "medico".
        t.set("projeto", Loja.JSON.createObjectNode().put("id", Moblean.getIdProjetoSelecionado().toString()));
        return t;
    }

    /**
     * Expected counts trace the seeding: checklists 16 is the 14 from sign-up plus the 2 added
     * here, workers 2 because the doctor is counted under doctors as 1, and occupations 3. The
     * risk factors, EPIs and procedures come from data not seeded in this test.
     */
    @Test
    public void recarregarTabelasTrazOsRegistrosDoServidorEAsContagensAparecem() {
        servidor = ServidorDeTeste.iniciar();
        cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1");
        Activity principal = comProjetoDoOperador(servidor, "Residencial Aurora");
        String idCliente = Moblean.getClientePrincipal().getId().toString();
        servidor.loja().salvar("trabalhadores", idCliente, trabalhador("João Pedreiro", "trabalhador"));
        servidor.loja().salvar("trabalhadores", idCliente, trabalhador("Pedro Servente", "trabalhador"));
        servidor.loja().salvar("trabalhadores", idCliente, trabalhador("Dra. Marta", "medico"));
        for (String funcao : new String[]{"Pedreiro", "Armador", "Carpinteiro"}) {
            ObjectNode ocupacao = Loja.JSON.createObjectNode().put("id", java.util.UUID.randomUUID().toString()).put("descricao", funcao)
                    .put("codigo", "7152").put("perfilOcupacional", "Obras civis").put("ativo", true);
            ocupacao.set("projeto", Loja.JSON.createObjectNode().put("id", Moblean.getIdProjetoSelecionado().toString()));
            servidor.loja().salvar("ocupacoes_projeto", idCliente, ocupacao);
        }
        // two items added to the checklist library after the sign-up brought its 14
        for (String id : new String[]{"30000000-0000-4000-8000-000000189901", "30000000-0000-4000-8000-000000189902"}) {
            // Copying the first library item gives the new items the same shape; the store must
            // already hold at least one checklist.
            ObjectNode item = servidor.loja().todos("checklists").get(0).deepCopy();
            // The last two characters of the id give distinct descriptions, "Item novo 01" and
            // "Item novo 02".
            item.put("id", id).put("descricao", "Item novo " + id.substring(id.length() - 2));
            // each item has answer types of its own
            item.withArray("respostas").forEach(resposta -> ((ObjectNode) resposta).put("id", java.util.UUID.randomUUID().toString()));
            // Library items are saved with a null client id, unlike the project data above.
            servidor.loja().salvar("checklists", null, item);
        }

        ConfiguracaoActivity configuracao = abrirConfiguracoes(principal);
        int[] botoes = {R.id.tvRecarregarChecklist, R.id.tvRecarregarOcupacao, R.id.tvRecarregarEpis, R.id.tvRecarregarFatoresRisco,
                R.id.tvRecarregarProcedimentos, R.id.tvRecarregarTerceiros, R.id.tvRecarregarTrabalhadores, R.id.tvRecarregarMedicos,
                R.id.tvRecarregarInstrutores};
        // Each check runs right after the tap, before the background reload can finish: the button
        // is disabled and its label no longer offers a reload.
        for (int botao : botoes) {
            clicar(configuracao, botao);
            assertFalse(configuracao.findViewById(botao).isEnabled());
            assertFalse(texto(configuracao, botao).contains("toque para recarregar"));
        }

        // Each poll builds a new screen, so the labels it reads come from that screen's own setup
        // rather than from the tapped screen's loading state.
        Supplier<Activity> reaberta = () -> Robolectric.buildActivity(ConfiguracaoActivity.class).setup().get();
        // A one-element array lets the lambda keep the last labels it read, for use in the failure
        // message.
        String[] rotulos = new String[1];
        try {
            aguardar("as tabelas", () -> {
                Activity a = reaberta.get();
                rotulos[0] = "";
                for (int botao : botoes) {
                    rotulos[0] += texto(a, botao) + " | ";
                }
                return texto(a, R.id.tvRecarregarChecklist).equals("Checklists: 16 (toque para recarregar)")
                        && texto(a, R.id.tvRecarregarFatoresRisco).equals("Fatores de risco: 7 (toque para recarregar)")
                        && texto(a, R.id.tvRecarregarTrabalhadores).startsWith("Trabalhadores: 2 ")
                        && texto(a, R.id.tvRecarregarEpis).startsWith("EPIs: 6, 6 ativos")
                        && texto(a, R.id.tvRecarregarOcupacao).startsWith("Ocupações: 3 ");
            });
        } catch (AssertionError e) {
            // On timeout the error carries every label from the last poll and the selected project
            // id.
            throw new AssertionError(rotulos[0] + " projeto " + Moblean.getIdProjetoSelecionado(), e);
        }
        // With the tables loaded, the remaining labels are read from one more fresh screen;
        // instructors and contractors are 0 because no worker with those roles was seeded.
        Activity a = reaberta.get();
        assertEquals("Procedimentos: 6 (toque para recarregar)", texto(a, R.id.tvRecarregarProcedimentos));
        assertEquals("Médicos: 1 (toque para recarregar)", texto(a, R.id.tvRecarregarMedicos));
        assertEquals("Instrutores: 0 (toque para recarregar)", texto(a, R.id.tvRecarregarInstrutores));
        assertEquals("Terceiros: 0 (toque para recarregar)", texto(a, R.id.tvRecarregarTerceiros));
    }

    /**
     * Speed is checked by default. An empty API host is refused with a toast and leaves the screen
     * open, and restoring the host lets the save finish with QUALIDADE_ORIGINAL stored. After the
     * permission is removed, the higher options are disabled and saving stores QUALIDADE_BAIXA,
     * even though ORIGINAL was saved before.
     */
    @Test
    public void qualidadeDaImagemSoSeEscolheComAPermissaoEOServidorEObrigatorio() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();

        ConfiguracaoActivity configuracao = abrirConfiguracoes(principal);
        assertTrue(((RadioButton) configuracao.findViewById(R.id.rbVelocidade)).isChecked());
        ((RadioButton) configuracao.findViewById(R.id.rbOriginal)).setChecked(true);
        String host = texto(configuracao, R.id.txtServidorApi);
        escrever(configuracao, R.id.txtServidorApi, "");
        shadowOf(configuracao).clickMenuItem(R.id.menu_salvar);
        // The refusal is shown as a toast, and the screen must stay open so the user can fix the
        // field.
        aguardar("a recusa", () -> "Preencha o servidor de conexão!".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertFalse(configuracao.isFinishing());
        escrever(configuracao, R.id.txtServidorApi, host);
        shadowOf(configuracao).clickMenuItem(R.id.menu_salvar);
        aguardar("a gravação", configuracao::isFinishing);
        assertEquals(ConfiguracaoActivity.QUALIDADE_ORIGINAL, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(Preferencias.getQualidadeImagem(), null));

        // the operator takes the permission away; the next login brings it
        ObjectNode usuario = servidor.loja().todos("usuario").stream().filter(u -> "ana@obra.com.br".equals(u.path("login").asText())).findFirst().get();
        ArrayNode permissoes = (ArrayNode) usuario.get("permissoes");
        // Walking backwards keeps the indexes still to visit valid after each removal; every entry
        // with codigo 1005 is removed.
        for (int i = permissoes.size() - 1; i >= 0; i--) {
            if (permissoes.get(i).path("codigo").asInt() == 1005) {
                permissoes.remove(i);
            }
        }
        // asText(null) yields null when the record has no idCliente.
        servidor.loja().salvar("usuario", usuario.path("idCliente").asText(null), usuario);
        // Logging out and back in makes the device load the user's changed permissions from the
        // server.
        Moblean.logout();
        entrar("ana@obra.com.br", "segredo1");

        // A fresh screen reads the permissions of the new session.
        Activity outra = Robolectric.buildActivity(ConfiguracaoActivity.class).setup().get();
        assertFalse(outra.findViewById(R.id.rbOriginal).isEnabled());
        assertFalse(outra.findViewById(R.id.rbQualidade).isEnabled());
        assertTrue(((RadioButton) outra.findViewById(R.id.rbVelocidade)).isChecked());
        shadowOf(outra).clickMenuItem(R.id.menu_salvar);
        aguardar("a gravação", outra::isFinishing);
        assertEquals(ConfiguracaoActivity.QUALIDADE_BAIXA, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(Preferencias.getQualidadeImagem(), null));
    }

    /**
     * Confirms the backup dialog, waits for the "Backup enviado" message, then checks that the
     * first stored backup mentions the logged user's id.
     */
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

    /**
     * The first attempt, with a wrong password, is refused and the server still holds the one
     * user. The second attempt, with the right password, deletes the user on the server, clears
     * the session and opens the login screen.
     */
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
            // The login screen is looked for in the application's queue of started activities, not
            // in the settings activity's queue.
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
        // Idling the main looper runs any work the button posted before the test checks that
        // nothing was deleted and the session is intact.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, servidor.loja().todos("usuario").size());
        assertEquals("ana@obra.com.br", Moblean.getUsuarioLogado().getLogin());
    }
}
