/*
 * Drives the main screen end to end, hosted by Robolectric, against the in-process server. It
 * covers the drawer and its permission-driven items, the project wizard and the project switcher
 * in the drawer header, first-run steps (terms, profile, tutorial), the trial banner, update
 * prompts and the notification counter. Tests change state in the server's store or in default
 * SharedPreferences, then call reabrir. reabrir relaunches from the launcher, so the stored
 * session signs in again and the start-up imports pick up the change. aguardarImportacao is the
 * sync point after every sign-in, and parar stops the server and clears the system property one
 * test sets.
 */
package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.aguardarSegundoPlano;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.ServidorDeTeste.mensagem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.acao.ListagemAcaoFragment;
import br.com.ixvetor.nr18.bean.Cliente;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.bean.Permissao;
import br.com.ixvetor.nr18.dao.ObraDao;
import br.com.ixvetor.nr18.dao.UsuarioPermissaoDao;
import br.com.ixvetor.nr18.pdf_norma.ListagemPdfNormaFragment;
import br.com.ixvetor.nr18.usuario.ProfileActivity;
import br.com.ixvetor.nr18.usuario.UsuarioService;
import br.com.ixvetor.nr18.components.AutoCompleteTextViewDropDown;
import br.com.ixvetor.nr18.projeto.ProjetoActivity;
import br.com.ixvetor.nr18.projeto.SearchableEstabelecimentoActivity;
import br.com.ixvetor.utils.Preferencias;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import servidor.Loja;
import servidor.Servidor;

/**
 * The main screen: its drawer, the project list in its header, the projects created in the wizard
 * and the first-run steps, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class PrincipalActivityTest {

    /**
     * Started by entrar on first use and shared by every later step of the same test.
     */
    private Servidor servidor;

    @After
    public void parar() {
        // The minimum-version property is process-wide, so it is cleared here to keep it from
        // reaching later tests.
        System.clearProperty("servidor.versionCodeMinimo");
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** Signs up and waits for the start's imports; accepts the terms dialog the new account gets. */
    private PrincipalActivity entrar(String nome, String email) {
        // Reuses the server if the test already has one, instead of starting a second one.
        servidor = servidor == null ? ServidorDeTeste.iniciar() : servidor;
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar(nome, email, "segredo1").get();
        aguardarImportacao(principal);
        return principal;
    }

    /** Waits for the socket imports the screen queued (AsyncTasks run one after another) and the users' refresh. */
    private static void aguardarImportacao(Activity principal) {
        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(principal);
        // The two import keys appear in preferences once the imports have been queued; the
        // serial-executor trick below only works after that.
        aguardar("as importações na fila", () -> preferencias.contains("importar_tipo_projeto") && preferencias.contains("importar_projeto"));
        AtomicBoolean fim = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in submission order. A marker task queued now
        // runs only after every import queued before it, so fim turning true means those imports
        // have ended.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> fim.set(true));
        aguardar("as importações", fim::get);
        // The user-version key is written when the users' refresh ends, which is the last thing
        // the start does.
        aguardar("a atualização de usuários", () -> preferencias.contains(Preferencias.getUserVersion()));
    }

    private static Menu gaveta(Activity principal) {
        return ((NavigationView) principal.findViewById(R.id.navPrincipal)).getMenu();
    }

    /** Opens the drawer, taps the item and lets the drawer close, as a user does. */
    private static void tocarNaGaveta(Activity principal, int id) {
        DrawerLayout drawer = principal.findViewById(R.id.drawerPrincipal);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        gaveta(principal).performIdentifierAction(id, 0);
        // the drawer's closing slide is drawn frame by frame, which this host does not do: it ends at once
        drawer.closeDrawer(GravityCompat.START, false);
        // Idle so the fragment swap started by the tap is applied before the caller reads
        // frameAtivo.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment telaAtiva(Activity principal) {
        // The fragment in frameAtivo is the screen the drawer last chose.
        return ((FragmentActivity) principal).getSupportFragmentManager().findFragmentById(R.id.frameAtivo);
    }

    /** Drives ProjetoActivity: name, employer typed, type by position, address; returns the wizard. */
    private static ProjetoActivity preencherProjeto(Activity principal, String nome, String empregador, int tipo, String cnpj) {
        // getNextStartedActivity consumes the intent, so the caller cannot read it again from the
        // shadow.
        Intent intent = shadowOf(principal).getNextStartedActivity();
        assertEquals(ProjetoActivity.class.getName(), intent.getComponent().getClassName());
        ProjetoActivity projeto = Robolectric.buildActivity(ProjetoActivity.class, intent).setup().get();
        escrever(projeto, R.id.txtNome, nome);
        clicar(projeto, R.id.btnContinuar);
        AutoCompleteTextViewDropDown txtEmpregador = projeto.findViewById(R.id.txtEmpregador);
        txtEmpregador.setText(empregador);
        // getObjeto stays null until the typed employer matches a loaded entry; continuing before
        // that would not carry an employer.
        aguardar("a lista de empregadores", () -> txtEmpregador.getObjeto() != null);
        clicar(projeto, R.id.btnContinuar);
        ((RadioGroup) projeto.findViewById(R.id.rgTipos)).check(tipo);
        clicar(projeto, R.id.btnContinuar);
        escrever(projeto, R.id.txtEndereco, "Rua das Obras");
        escrever(projeto, R.id.txtNumero, "100");
        escrever(projeto, R.id.txtBairro, "Centro");
        // Selects CNPJ as the registration type before its number is typed.
        clicar(projeto, R.id.rbCnpj);
        escrever(projeto, R.id.txtNumeroInscricaoProjeto, cnpj);
        clicar(projeto, R.id.btnFinalizar);
        // Returned so the caller can check the validation message or whether the wizard finished.
        return projeto;
    }

    private ObjectNode obraNoServidor(String nome) {
        // Returns null when the server has no project with that name, which lets tests poll for
        // it.
        return servidor.loja().todos("obra").stream().filter(o -> nome.equals(o.path("nome").asText())).findFirst().orElse(null);
    }

    /** Starts the app again from its launcher: the stored session signs in and opens the main screen. */
    static PrincipalActivity reabrir() {
        Activity login = ServidorDeTeste.iniciarApp().get();
        aguardar("a entrada automática", () -> {
            Intent proxima = shadowOf(login).peekNextStartedActivity();
            // Drops any started intent that is not the main screen, including one without a
            // component, and keeps polling. The wait ends only when the next queued intent opens
            // PrincipalActivity.
            if (proxima != null && !PrincipalActivity.class.getName().equals(proxima.getComponent() == null ? null : proxima.getComponent().getClassName())) {
                shadowOf(login).getNextStartedActivity();
                return false;
            }
            return proxima != null;
        });
        // The main screen is built from that intent, and the imports it starts are awaited before
        // returning.
        PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        aguardarImportacao(principal);
        return principal;
    }

    /** Replaces the signed-in user's permissions on the server, as the web portal does. */
    private void permitirNoServidor(int... codigos) {
        // Finds the signed-in user's document by id; get throws if the server has none, which
        // fails the test.
        ObjectNode usuario = servidor.loja().todos("usuario").stream().filter(u -> u.path("id").asText().equals(Moblean.getUsuarioLogado().getId().toString())).findFirst().get();
        // putArray replaces the whole permissions array. Earlier codes are dropped, and calling
        // with no codes leaves an empty list.
        ArrayNode permissoes = usuario.putArray("permissoes");
        for (int codigo : codigos) {
            permissoes.addObject().put("codigo", codigo);
        }
        // Saved under the user's own client id so it stays in the same tenant.
        servidor.loja().salvar("usuario", usuario.path("idCliente").asText(), usuario);
    }

    private static int permissoesNoAparelho() {
        try {
            // The checked SQLException is wrapped so the count can be used inside an aguardar
            // lambda.
            return new UsuarioPermissaoDao().listarPorUsuario(Moblean.getUsuarioLogado().getId()).size();
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> itensVisiveis(Activity principal) {
        List<String> itens = new ArrayList<>();
        Menu menu = gaveta(principal);
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are skipped; the result keeps the menu's order, which the assertions
            // compare exactly.
            if (menu.getItem(i).isVisible()) {
                itens.add(menu.getItem(i).getTitle().toString());
            }
        }
        return itens;
    }

    /** The shown dialog with the given title (AlertDialog of appcompat). */
    private static AlertDialog dialogo(String titulo) {
        // Scans every dialog shown so far and picks the one still showing, of appcompat
        // AlertDialog type, with that exact title. Returns null when none matches, so tests can
        // assert a dialog is absent.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView tvTitulo = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            if (dialog.isShowing() && dialog instanceof AlertDialog && tvTitulo != null && titulo.equals(tvTitulo.getText().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static Intent iniciada(Activity activity, Class<?> classe) {
        Intent intent;
        // Drains the started-activity queue until an intent for the class appears. Any intents
        // before it are consumed and lost; null means none matched.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && classe.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static Intent iniciadaAcao(Activity activity, String acao) {
        Intent intent;
        // Same draining as iniciada, but matches on the intent's action instead of its component.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (acao.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private static void escolher(Activity activity, int grupo, int posicao) {
        ((RadioGroup) activity.findViewById(grupo)).check(posicao);
        clicar(activity, R.id.btnContinuar);
    }

    /**
     * The screen chosen in the drawer opens and the drawer closes. After relaunch the same screen
     * comes back, so the choice is stored.
     */
    @Test
    public void gavetaAbreATelaEscolhidaQueVoltaNaProximaEntrada() {
        PrincipalActivity principal = entrar("Ana Souza", "ana@obra.com.br");
        // A new account lands on the projects screen.
        assertTrue(telaAtiva(principal) instanceof ProjetosFragment);

        tocarNaGaveta(principal, R.id.nav_acao);

        assertTrue(telaAtiva(principal) instanceof ListagemAcaoFragment);
        assertEquals("Plano de ação", principal.getTitle().toString());
        assertFalse(((DrawerLayout) principal.findViewById(R.id.drawerPrincipal)).isDrawerOpen(GravityCompat.START));

        // A fresh launch restores the plan-of-action screen, so the choice outlived the activity.
        PrincipalActivity outra = reabrir();
        assertTrue(telaAtiva(outra) instanceof ListagemAcaoFragment);
    }

    @Test
    public void projetoCriadoNoAssistenteVaiAoServidorEFicaSelecionado() {
        PrincipalActivity principal = entrar("Ana Souza", "ana@obra.com.br");
        principal.findViewById(R.id.btnMostrarProjetos).performClick();
        gaveta(principal).performIdentifierAction(R.id.nav_criar_projeto, 0);

        // The first CNPJ fails the wizard's validation and produces the message below; the second
        // one is accepted.
        ProjetoActivity projeto = preencherProjeto(principal, "Edifício Aurora", "Criar", 0, "11.111.111/1111-11");
        assertEquals("O numero de CNPJ fornecido não é valido. Verifique e tente salvar novamente.", mensagem(projeto));
        escrever(projeto, R.id.txtNumeroInscricaoProjeto, "11.222.333/0001-81");
        clicar(projeto, R.id.btnFinalizar);
        assertTrue(projeto.isFinishing());
        aguardar("o projeto no servidor", () -> obraNoServidor("Edifício Aurora") != null);
        // The wizard and the main screen were built separately, so the wizard's result is handed
        // back by hand to let the main screen select the new project.
        shadowOf(principal).receiveResult(shadowOf(principal).getNextStartedActivityForResult().intent, shadowOf(projeto).getResultCode(), shadowOf(projeto).getResultIntent());

        assertEquals("Edifício Aurora", principal.getSupportActionBar().getSubtitle());
        assertEquals("11.222.333/0001-81", obraNoServidor("Edifício Aurora").path("numeroInscricao").asText());
        // Besides the project itself, the server must hold a usuario_projeto link between the user
        // and the new project.
        assertTrue(servidor.loja().todos("usuario_projeto").stream().anyMatch(u -> u.path("idObra").asText().equals(obraNoServidor("Edifício Aurora").path("id").asText())));
    }

    @Test
    public void permissoesDoUsuarioDecidemOsItensDaGaveta() {
        PrincipalActivity principal = entrar("Ana Souza", "ana@obra.com.br");
        // A new account sees every drawer item in this order.
        assertEquals(Arrays.asList("Checklists", "Inspeção visual", "Inspeção fotográfica", "Controle de desvios", "Plano de ação",
                "Trabalhadores", "Controle de EPI", "Treinamentos", "DDS", "Ordem de serviço", "Condição ambiental", "CAT - Acidentes",
                "Normas", "Notificações", "Atualizar", "Configurações", "Ajuda e feedback", "Acessar o portal", "Indicar para um amigo", "Sair"),
                itensVisiveis(principal));

        // With only these four codes, the checklist, photo, deviation, plan, PPE, training, DDS,
        // service-order and environmental items disappear. The items from Normas onward stay.
        permitirNoServidor(Permissao.INSPECAO_VISUAL_VER, Permissao.TRABALHADOR_VER, Permissao.INVESTIGACAO_ACIDENTE_VER, Permissao.ESTABELECIMENTO_VER);
        PrincipalActivity reduzida = reabrir();
        assertEquals(Arrays.asList("Inspeção visual", "Trabalhadores", "CAT - Acidentes", "Normas", "Notificações",
                "Atualizar", "Configurações", "Ajuda e feedback", "Acessar o portal", "Indicar para um amigo", "Sair"), itensVisiveis(reduzida));
        // the saved screen (checklists) is hidden now: the first visible item opens
        assertTrue(telaAtiva(reduzida) instanceof ListagemInspecaoVisualItemFragment);

        // With the permission list emptied, the full menu comes back with Checklists first.
        permitirNoServidor();
        assertEquals("Checklists", itensVisiveis(reabrir()).get(0));
    }

    @Test
    public void entradaAtualizaOsUsuariosDoClienteEAsPermissoes() {
        PrincipalActivity principal = entrar("Ana Souza", "ana@obra.com.br");
        ObjectNode eu = servidor.loja().todos("usuario").get(0);
        // deepCopy keeps the edits below off the signed-in user's own document.
        ObjectNode colega = eu.deepCopy();
        String idColega = UUID.randomUUID().toString();
        colega.put("id", idColega).put("login", "bia@obra.com.br").put("nome", "Bia Ramos");
        servidor.loja().salvar("usuario", eu.path("idCliente").asText(), colega);
        permitirNoServidor(Permissao.TRABALHADOR_VER, Permissao.PLANO_ACAO_VER);

        reabrir();

        aguardar("a colega no aparelho", () -> new UsuarioService().findById(UUID.fromString(idColega)) != null);
        assertEquals("Bia Ramos", new UsuarioService().findById(UUID.fromString(idColega)).getNome());
        // Polls the device's permission table until the two granted codes have been stored.
        aguardar("as permissões no aparelho", () -> permissoesNoAparelho() == 2);
    }

    @Test
    public void acoesDaIntencaoPortalESair() {
        PrincipalActivity principal = entrar("Ana Souza", "ana@obra.com.br");

        Intent normas = new Intent(principal, PrincipalActivity.class).setAction("action_normas");
        assertTrue(telaAtiva(Robolectric.buildActivity(PrincipalActivity.class, normas).setup().get()) instanceof ListagemPdfNormaFragment);
        Intent epi = new Intent(principal, PrincipalActivity.class).setAction("action_controle_epi");
        assertTrue(telaAtiva(Robolectric.buildActivity(PrincipalActivity.class, epi).setup().get()) instanceof ListagemControleEpiFragment);

        tocarNaGaveta(principal, R.id.nav_portal);
        Intent portal = shadowOf(principal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        // The token query parameter must equal the token stored in default preferences at sign-in.
        assertEquals(PreferenceManager.getDefaultSharedPreferences(principal).getString("token", null), portal.getData().getQueryParameter("token"));

        tocarNaGaveta(principal, R.id.nav_sair);
        assertFalse(Moblean.isUsuarioLogado());
        aguardar("a tela de login", () -> {
            // The login screen is started from the application context, so its intent is read from
            // the application's shadow and not the activity's.
            Intent proxima = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return proxima != null && AutenticacaoActivity.class.getName().equals(proxima.getComponent().getClassName());
        });
    }

    @Test
    public void termosAceitosVaoAoServidorESairFechaATela() {
        PrincipalActivity principal = entrar("Ana Souza", "ana@obra.com.br");
        AlertDialog termos = dialogo("Precisamos da sua aprovação");
        assertNotNull(termos);

        termos.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The acceptance is stored on the server as a non-null verificacaoContratoLicenca field.
        aguardar("o aceite no servidor", () -> servidor.loja().todos("usuario").get(0).hasNonNull("verificacaoContratoLicenca"));
        assertFalse(principal.isFinishing());
        assertNull(dialogo("Precisamos da sua aprovação"));
        // Clears the recorded dialogs so dialogo only finds dialogs opened by the next launch.
        ShadowDialog.reset();
        reabrir();
        assertNull("aceito uma vez, não volta", dialogo("Precisamos da sua aprovação"));

        // the terms change: the server asks for the acceptance again
        ObjectNode usuario = servidor.loja().todos("usuario").get(0);
        servidor.loja().salvar("usuario", usuario.path("idCliente").asText(), usuario.putNull("verificacaoContratoLicenca"));
        ShadowDialog.reset();
        PrincipalActivity outra = reabrir();
        // Refusing the terms must close the main screen.
        dialogo("Precisamos da sua aprovação").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(outra.isFinishing());
    }

    @Test
    public void perfilCompletadoVaiAoServidorEAbreOTutorial() {
        PrincipalActivity principal = entrar("Ana Souza", "ana@obra.com.br");
        // The new account's start opens the profile screen; iniciada finds its intent among the
        // others started.
        Intent intent = iniciada(principal, ProfileActivity.class);
        assertNotNull(intent);
        ProfileActivity perfil = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // The role buttons are created once the roles load, so the steps wait for them.
        aguardar("os cargos", () -> ((RadioGroup) perfil.findViewById(R.id.rgCargos)).getChildCount() > 0);

        // Continuing with no role shows a toast and stays on the step; without a company name, the
        // next step sets an error.
        clicar(perfil, R.id.btnContinuar);
        assertEquals("Qual é o seu cargo?", ShadowToast.getTextOfLatestToast());
        escolher(perfil, R.id.rgCargos, 1);
        clicar(perfil, R.id.btnContinuar);
        assertEquals("Digite o nome da empresa", ((TextInputLayout) perfil.findViewById(R.id.tilEmpresa)).getError().toString());
        escrever(perfil, R.id.txtEmpresa, "Construtora Horizonte");
        escrever(perfil, R.id.txtTelefone, "11987654321");
        clicar(perfil, R.id.btnContinuar);
        // Choosing area position 2 reveals the consultancy field.
        escolher(perfil, R.id.rgAreas, 2);
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.txtAssessoria).getVisibility());
        // Choosing the company size is the last step and finishes the screen.
        escolher(perfil, R.id.rgNumeroColaboradores, 1);

        assertTrue(perfil.isFinishing());
        aguardar("o perfil no servidor", () -> "11 a 50".equals(servidor.loja().todos("cliente").get(0).path("numeroColaborador").asText()));
        // the same request saves the user after the client: the request is over first
        aguardarSegundoPlano("o fim do envio do perfil");
        ObjectNode usuario = servidor.loja().todos("usuario").get(0);
        assertEquals("Engenheiro de Segurança do Trabalho", usuario.path("cargo").asText());
        ObjectNode cliente = servidor.loja().todos("cliente").get(0);
        assertEquals("Construtora Horizonte", cliente.path("nome").asText());
        assertEquals("Consultoria em segurança do trabalho", cliente.path("areaAtuacao").asText());

        // Returning RESULT_OK to the main screen makes it show the TapTargetView tutorial overlay.
        shadowOf(principal).receiveResult(intent, Activity.RESULT_OK, null);
        assertNotNull("o tutorial", ServidorDeTeste.procurar(principal.getWindow().getDecorView(), TapTargetView.class, 0));
    }

    @Test
    public void avaliacaoMostraOsDiasQueFaltamEAbreOsPlanosOuDizQueTerminou() {
        PrincipalActivity principal = entrar("Ana Souza", "ana@obra.com.br");
        TextView banner = principal.findViewById(R.id.tvSejaCliente);
        // A new account sees the trial banner with its remaining days; tapping it opens the plans
        // page.
        assertEquals("Seu período de avaliação termina em 15 dias. Toque aqui e seja cliente.", banner.getText().toString());

        banner.performClick();
        Intent planos = shadowOf(principal).getNextStartedActivity();
        assertEquals("https://site.example/planos/", planos.getDataString());

        // the stored client also claims a subscription: neither the REST answers nor the socket import pass it on
        ObjectNode cliente = servidor.loja().todos("cliente").get(0);
        // Only the stored client's registration date and subscription flag change. After relaunch
        // the banner still says the trial ended.
        cliente.put("dataCadastro", "2026-01-05T09:00:00.000+0000").put("assinaturaAtiva", true);
        servidor.loja().salvar("cliente", cliente.path("id").asText(), cliente);
        PrincipalActivity reaberta = reabrir();
        TextView depois = reaberta.findViewById(R.id.tvSejaCliente);
        assertEquals(View.VISIBLE, depois.getVisibility());
        assertEquals("Seu período de avaliação terminou. Toque aqui e seja cliente.", depois.getText().toString());
        // later on, the projects' update stores the client on the device; offline, that copy decides
        PreferenceManager.getDefaultSharedPreferences(reaberta).edit().putLong("importar_projeto", 0).commit();
        tocarNaGaveta(reaberta, R.id.nav_atualizar_projetos);
        // The update item is disabled while the update runs, so its re-enabling marks the end.
        aguardar("o fim da atualização", () -> gaveta(reaberta).findItem(R.id.nav_atualizar_projetos).isEnabled());
        // With the server stopped and the session disconnected, the app starts offline, so the
        // expired state comes from the copy saved on the device.
        servidor.parar();
        AutenticacaoActivityTest.desconectar();
        ServidorDeTeste.iniciarApp();
        assertTrue(Moblean.isUsuarioLogadoTesteExpirado());
    }

    /** Projects that the web portal gave the user: one of its own client, two of an employer. */
    private void projetosNoPortal() {
        ObjectNode usuario = servidor.loja().todos("usuario").get(0);
        String tenant = usuario.path("idCliente").asText();
        // salvar returns the stored document, whose id the links below use. Beta gets a nested
        // client pointing at the user's tenant and is then saved again.
        ObjectNode beta = servidor.loja().salvar("cliente", tenant, Loja.JSON.createObjectNode().put("nome", "Construtora Beta").put("email", "beta@obra.com.br"));
        beta.putObject("cliente").put("id", tenant);
        servidor.loja().salvar("cliente", tenant, beta);
        // One project belongs to the user's own client, and two belong to Beta.
        String[][] obras = {{"Sede Administrativa", tenant}, {"Obra Sul", beta.path("id").asText()}, {"Obra Norte", beta.path("id").asText()}};
        for (String[] obra : obras) {
            ObjectNode doc = servidor.loja().salvar("obra", tenant, Loja.JSON.createObjectNode().put("nome", obra[0]).put("idCliente", obra[1]));
            // Each project is linked to the user, which is what makes it visible to them.
            servidor.loja().salvar("usuario_projeto", tenant, Loja.JSON.createObjectNode().put("idUsuario", usuario.path("id").asText()).put("idObra", doc.path("id").asText()));
        }
    }

    @Test
    public void atualizarProjetosTrazOsDoPortalAgrupadosPorClienteEAEscolhaFica() {
        PrincipalActivity principal = entrar("Ana Souza", "ana@obra.com.br");
        projetosNoPortal();

        tocarNaGaveta(principal, R.id.nav_atualizar_projetos);
        aguardarImportacao(principal);
        // The update right after sign-in falls inside the interval and imports nothing.
        assertTrue("menos de 15 s depois da entrada: nada a fazer", new ObraDao().listar().isEmpty());

        // later on: the interval has gone by
        PreferenceManager.getDefaultSharedPreferences(principal).edit().putLong("importar_projeto", 0).commit();
        tocarNaGaveta(principal, R.id.nav_atualizar_projetos);
        aguardar("os projetos", () -> new ObraDao().listar().size() == 3);
        aguardar("o fim da atualização", () -> gaveta(principal).findItem(R.id.nav_atualizar_projetos).isEnabled());
        // After the import, the first project becomes the selected one.
        assertEquals("Sede Administrativa", principal.getSupportActionBar().getSubtitle());

        principal.findViewById(R.id.btnMostrarProjetos).performClick();
        Menu projetos = gaveta(principal);
        List<String> grupos = new ArrayList<>();
        // Collects each submenu's title with its item titles. Only the client groups have
        // submenus.
        for (int i = 0; i < projetos.size(); i++) {
            MenuItem item = projetos.getItem(i);
            if (item.hasSubMenu()) {
                List<String> nomes = new ArrayList<>();
                for (int j = 0; j < item.getSubMenu().size(); j++) {
                    nomes.add(item.getSubMenu().getItem(j).getTitle().toString());
                }
                grupos.add(item.getTitle() + ": " + nomes);
            }
        }
        // The user's own client group bears the user's name. Within a group, names are sorted:
        // Norte comes before Sul, although Sul was created first.
        assertEquals(Arrays.asList("Ana Souza: [Sede Administrativa]", "Construtora Beta: [Obra Norte, Obra Sul]"), grupos);
        Obra sul = new ObraDao().listarPorNome("Sul").get(0);
        // Project menu item ids are the hashCode of the project's UUID, so this selects Obra Sul
        // as a tap would.
        projetos.performIdentifierAction(sul.getId().hashCode(), 0);
        assertEquals("Obra Sul", principal.getSupportActionBar().getSubtitle());

        shadowOf(principal).clickMenuItem(R.id.menu_trocar_estabelecimento);
        // Switching establishment opens the search screen for a result.
        Intent intent = shadowOf(principal).getNextStartedActivityForResult().intent;
        SearchableEstabelecimentoActivity busca = Robolectric.buildActivity(SearchableEstabelecimentoActivity.class, intent).setup().get();
        SearchView searchView = (SearchView) ((Toolbar) busca.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_buscar).getActionView();
        RecyclerView lista = busca.findViewById(R.id.rvPesquisa);
        searchView.setQuery("xyz", false);
        // A query that matches nothing shows the empty-list view; "beta" matches only that
        // client's two projects.
        aguardar("a busca sem resultado", () -> busca.findViewById(R.id.tvListaVazia).getVisibility() == View.VISIBLE);
        searchView.setQuery("beta", false);
        // Waiting for the row views as well as the adapter count ensures row 0 can be tapped.
        aguardar("os projetos da Beta", () -> lista.getAdapter().getItemCount() == 2 && lista.getChildCount() == 2);
        // Row 0 is Obra Norte, which becomes the selection once the result is handed back.
        lista.getChildAt(0).findViewById(R.id.rlLista).performClick();
        shadowOf(principal).receiveResult(intent, shadowOf(busca).getResultCode(), shadowOf(busca).getResultIntent());
        assertEquals("Obra Norte", principal.getSupportActionBar().getSubtitle());

        reabrir();
        // After relaunch, the stored selection is still the project chosen in the search.
        assertEquals("Obra Norte", Moblean.getProjetoSelecionado().getNome());
    }

    @Test
    public void pedidoDeAtualizacaoVoltaAteOUsuarioAtualizar() {
        PrincipalActivity principal = entrar("Ana Souza", "ana@obra.com.br");
        // the remote settings (push message) ask for the update
        PreferenceManager.getDefaultSharedPreferences(principal).edit().putString("solicitar_atualizacao", "true").commit();

        reabrir();
        dialogo("Sistema desatualizado").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("não agora: o pedido fica", PreferenceManager.getDefaultSharedPreferences(principal).contains("solicitar_atualizacao"));

        ShadowDialog.reset();
        PrincipalActivity outra = reabrir();
        dialogo("Sistema desatualizado").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(principal).contains("solicitar_atualizacao"));
        assertEquals("market://details?id=br.com.ixvetor.nr18", shadowOf(outra).getNextStartedActivity().getDataString());
    }

    @Test
    public void servidorQueExigeVersaoNovaPedeAtualizacao() {
        PrincipalActivity principal = entrar("Ana Souza", "ana@obra.com.br");
        System.setProperty("servidor.versionCodeMinimo", "2025050101");

        // a push about PPE opens the main screen again
        PrincipalActivity epi = Robolectric.buildActivity(PrincipalActivity.class, new Intent(principal, PrincipalActivity.class).setAction("action_controle_epi")).setup().get();

        // This dialog is a framework AlertDialog, not an appcompat one, so ShadowAlertDialog finds
        // it instead of dialogo.
        aguardar("o aviso de versão", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        android.app.AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sistema desatualizado", shadowOf(aviso).getTitle().toString());
        aviso.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // iniciadaAcao skips any other started activities and finds the view intent for the store.
        assertEquals("market://details?id=br.com.ixvetor.nr18", iniciadaAcao(epi, Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void contadorDeNotificacoesNovas() {
        PrincipalActivity principal = entrar("Ana Souza", "ana@obra.com.br");
        String id = Moblean.getUsuarioLogado().getId().toString();
        String tenant = servidor.loja().todos("usuario").get(0).path("idCliente").asText();
        String[][] avisos = {{"Treinamento vencendo", "aviso"}, {"Nova NR publicada", "aviso"}, {"Inspeção atrasada", "alerta"}};
        for (String[] aviso : avisos) {
            servidor.loja().salvar("notificacoes", tenant, Loja.JSON.createObjectNode().put("idReferencia", id).put("titulo", aviso[0])
                    .put("mensagem", aviso[0]).put("mensagemTexto", aviso[0]).put("link", "https://site.example/avisos").put("tipo", aviso[1]).put("lido", false));
        }
        // a minute later
        PreferenceManager.getDefaultSharedPreferences(principal).edit().putLong(Preferencias.getParametroVersaoNotificacaoUsuario(), 0).commit();

        PrincipalActivity outra = reabrir();

        // The counter lives in the notifications item's action view.
        TextView contador = gaveta(outra).findItem(R.id.nav_notificacao).getActionView().findViewById(R.id.tv_notificacao_constraint);
        // the alert opens on its own and counts as read: two new ones are left
        aguardar("o contador", () -> "2".equals(contador.getText().toString()));
        assertEquals(View.VISIBLE, gaveta(outra).findItem(R.id.nav_notificacao).getActionView().getVisibility());
    }

    /**
     * Builds a client registered dias days ago with a 14-day trial. dias is long, so the product
     * is computed in long; 30 days gives 2592000000 ms, which would overflow int.
     */
    private static Cliente clienteCadastradoHa(long dias) {
        Cliente cliente = new Cliente();
        cliente.setDataCadastro(new Date(System.currentTimeMillis() - dias * 24 * 3600 * 1000));
        cliente.setDiasTeste(14);
        return cliente;
    }

    @Test
    public void diasDeAvaliacaoContamODiaFinalEDepoisTerminam() {
        assertEquals(15, clienteCadastradoHa(0).getRemainingTestDays());
        assertFalse(clienteCadastradoHa(0).isDiasTesteExpirado());
        assertEquals("último dia", 1, clienteCadastradoHa(14).getRemainingTestDays());
        assertFalse(clienteCadastradoHa(14).isDiasTesteExpirado());
        assertEquals(0, clienteCadastradoHa(15).getRemainingTestDays());
        assertTrue(clienteCadastradoHa(15).isDiasTesteExpirado());

        Cliente semData = new Cliente();
        // Without a registration date, no days remain but the trial is not expired.
        assertEquals(0, semData.getRemainingTestDays());
        assertFalse(semData.isDiasTesteExpirado());

        Cliente filial = clienteCadastradoHa(30);
        filial.setCliente(new Cliente());
        // A client that has a parent client throws from isDiasTesteExpirado; the test pins that
        // behaviour.
        assertThrows(RuntimeException.class, filial::isDiasTesteExpirado);
    }

    @Test
    public void assistenteDeProjetoPedeNomeETipo() {
        PrincipalActivity principal = entrar("Ana Souza", "ana@obra.com.br");
        principal.findViewById(R.id.btnMostrarProjetos).performClick();
        gaveta(principal).performIdentifierAction(R.id.nav_criar_projeto, 0);
        ProjetoActivity projeto = Robolectric.buildActivity(ProjetoActivity.class, shadowOf(principal).getNextStartedActivity()).setup().get();

        clicar(projeto, R.id.btnContinuar);
        assertEquals("Nome inválido", ((TextInputLayout) projeto.findViewById(R.id.tilNome)).getError().toString());
        escrever(projeto, R.id.txtNome, "Galpão Leste");
        assertNull(((TextInputLayout) projeto.findViewById(R.id.tilNome)).getError());
        clicar(projeto, R.id.btnContinuar);
        AutoCompleteTextViewDropDown txtEmpregador = projeto.findViewById(R.id.txtEmpregador);
        txtEmpregador.setText("Ana");
        aguardar("a lista de empregadores", () -> txtEmpregador.getObjeto() != null);
        // This continue leaves the employer step; the next continue, with no type chosen, triggers
        // the toast.
        clicar(projeto, R.id.btnContinuar);

        clicar(projeto, R.id.btnContinuar);
        assertEquals("Selecione um tipo.", ShadowToast.getTextOfLatestToast());
        assertTrue(projeto.findViewById(R.id.rgTipos) != null && !projeto.isFinishing());
    }

    @Test
    public void empregadorDigitadoPorInteiroEOEscolhidoMesmoContidoNoNomeDeOutro() {
        PrincipalActivity principal = entrar("Ana Souza", "ana@obra.com.br");
        // On the web portal: an employer named "Souza", with a project of the user.
        ObjectNode usuario = servidor.loja().todos("usuario").get(0);
        String tenant = usuario.path("idCliente").asText();
        ObjectNode souza = Loja.JSON.createObjectNode().put("nome", "Souza").put("email", "souza@obra.com.br").put("idCliente", tenant);
        souza.putObject("cliente").put("id", tenant);
        souza = servidor.loja().salvar("cliente", tenant, souza);
        ObjectNode obra = servidor.loja().salvar("obra", tenant, Loja.JSON.createObjectNode().put("nome", "Obra Sul").put("idCliente", souza.path("id").asText()));
        servidor.loja().salvar("usuario_projeto", tenant, Loja.JSON.createObjectNode().put("idUsuario", usuario.path("id").asText()).put("idObra", obra.path("id").asText()));
        // Zeroing the last-import time lets the manual update bring in the new employer's project.
        PreferenceManager.getDefaultSharedPreferences(principal).edit().putLong("importar_projeto", 0).commit();
        tocarNaGaveta(principal, R.id.nav_atualizar_projetos);
        aguardar("os projetos", () -> new ObraDao().listar().size() == 1);
        aguardar("o fim da atualização", () -> gaveta(principal).findItem(R.id.nav_atualizar_projetos).isEnabled());

        // "Souza" typed in full, while "Ana Souza" comes first in the list.
        principal.findViewById(R.id.btnMostrarProjetos).performClick();
        gaveta(principal).performIdentifierAction(R.id.nav_criar_projeto, 0);
        ProjetoActivity projeto = Robolectric.buildActivity(ProjetoActivity.class, shadowOf(principal).getNextStartedActivity()).setup().get();
        escrever(projeto, R.id.txtNome, "Galpão Leste");
        clicar(projeto, R.id.btnContinuar);
        AutoCompleteTextViewDropDown txtEmpregador = projeto.findViewById(R.id.txtEmpregador);
        txtEmpregador.setText("Souza");
        // Both clients contain "Souza", so the filtered list has two entries; getObjeto must be
        // the exact name match.
        aguardar("a lista filtrada", () -> txtEmpregador.getAdapter().getCount() == 2);
        assertEquals("Souza", txtEmpregador.getObjeto().toString());
    }

    @Test
    public void perfilDeEstudanteVaiDiretoAoFim() {
        PrincipalActivity principal = entrar("Caio Alves", "caio@obra.com.br");
        ProfileActivity perfil = Robolectric.buildActivity(ProfileActivity.class, iniciada(principal, ProfileActivity.class)).setup().get();
        // Seven roles are expected; position 6 is Estudante.
        aguardar("os cargos", () -> ((RadioGroup) perfil.findViewById(R.id.rgCargos)).getChildCount() == 7);

        escolher(perfil, R.id.rgCargos, 6);
        assertNotNull(perfil.findViewById(R.id.btnBlog));
        clicar(perfil, R.id.btnContinuar);

        assertTrue(perfil.isFinishing());
        aguardar("o cargo no servidor", () -> "Estudante".equals(servidor.loja().todos("usuario").get(0).path("cargo").asText()));
        // The flag that asks for profile completion is stored as false. The default passed is
        // true, so a missing key would fail the check.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(perfil).getBoolean(Preferencias.getSolicitarPreenchimentoComplementoCadastro(), true));
    }

    @Test
    public void projetoEditadoPelosDetalhesVaiAoServidor() {
        PrincipalActivity principal = entrar("Ana Souza", "ana@obra.com.br");
        projetosNoPortal();
        PreferenceManager.getDefaultSharedPreferences(principal).edit().putLong("importar_projeto", 0).commit();
        tocarNaGaveta(principal, R.id.nav_atualizar_projetos);
        aguardar("os projetos", () -> new ObraDao().listar().size() == 3);
        aguardar("o projeto na tela", () -> principal.findViewById(R.id.tvVerDetalhes) != null && principal.findViewById(R.id.tvVerDetalhes).isShown());

        clicar(principal, R.id.tvVerDetalhes);
        dialogo("Detalhe do projeto").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = iniciada(principal, ProjetoActivity.class);
        ProjetoActivity projeto = Robolectric.buildActivity(ProjetoActivity.class, intent).setup().get();
        assertEquals("Sede Administrativa", ((TextView) projeto.findViewById(R.id.txtNome)).getText().toString());
        escrever(projeto, R.id.txtNome, "Sede Administrativa - Bloco B");
        clicar(projeto, R.id.btnContinuar);
        assertEquals("Ana Souza", ((TextView) projeto.findViewById(R.id.txtEmpregador)).getText().toString());
        clicar(projeto, R.id.btnContinuar);
        escolher(projeto, R.id.rgTipos, 1);
        escrever(projeto, R.id.txtEndereco, "Av. Central");
        clicar(projeto, R.id.btnFinalizar);

        assertTrue(projeto.isFinishing());
        aguardar("o nome novo no servidor", () -> obraNoServidor("Sede Administrativa - Bloco B") != null);
        assertEquals("Av. Central", obraNoServidor("Sede Administrativa - Bloco B").path("endereco").asText());
        // Still three projects on the server, so the edit updated the existing one instead of
        // creating another.
        assertEquals(3, servidor.loja().todos("obra").size());
    }
}
