/*
 * Drives the app's worker features end to end against the test server, tapping views, menus and
 * dialogs as a user would. `entrarComProjeto` must run first in each test that uses it, because it
 * starts the server and sets the `servidor`, `principal` and `controlePrincipal` fields that the
 * later steps and `parar` depend on. Each screen is built from the intent the previous screen
 * started, found with `proxima`, and its result is handed back with `devolver`. Workers are seeded
 * either in the server store (`noServidor`) or in the device database (`noAparelho`), and the
 * list's visible rows are read back as strings by `linhas` for the assertions. The static helpers
 * are shared with other tests.
 */
package br.com.ixvetor.nr18.trabalhador;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.CadastroFuncionarioActivity;
import br.com.ixvetor.nr18.activity.ConfiguracaoActivity;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.components.AutoCompleteTextViewDropDown;
import br.com.ixvetor.nr18.projeto.ProjetoActivity;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import servidor.Loja;
import servidor.Servidor;

/**
 * The workers' jobs from the launcher against the backend replacement: the list and its sync
 * (refresh, refresh all, export), the doctors' and instructors' reload, the worker form, the worker
 * picker and the badge link.
 */
@RunWith(RobolectricTestRunner.class)
public class TrabalhadorListagemFragmentTest {

    /**
     * Set by `entrarComProjeto` and stopped in `parar`; it stays null in a test that never signs
     * in, which is why `parar` checks it.
     */
    private Servidor servidor;
    private Activity principal;
    private ActivityController<? extends Activity> controlePrincipal;

    /** The main screen comes back to the front after another screen closes. */
    private void voltar() {
        // Pausing and then resuming runs the main screen's `onResume` again, so it reloads its
        // list after the closed screen saved something, much as it would on a device.
        controlePrincipal.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void parar() throws Exception {
        // Runs the main-thread tasks that are still queued before the server stops, so none of
        // them run against a stopped server.
        shadowOf(Looper.getMainLooper()).idle();
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** Signs up and creates the first project, as a new user does. */
    private Obra entrarComProjeto(String projeto) {
        servidor = ServidorDeTeste.iniciar();
        // The sign-up leaves the main screen running; its controller is kept so that `voltar` can
        // pause and resume it later.
        controlePrincipal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1");
        principal = controlePrincipal.get();
        criarProjeto(principal, projeto);
        // The wizard selects the new project, so the selected project is the one just created.
        return Moblean.getProjetoSelecionado();
    }

    /** Picks a drawer item of the main screen as the user does, and lets the drawer close. */
    public static void menu(Activity principal, int item) {
        DrawerLayout drawer = principal.findViewById(R.id.drawerPrincipal);
        // The drawer opens without animation and the looper is idled, so the navigation menu is in
        // place before an item is looked up.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        NavigationView navigation = principal.findViewById(R.id.navPrincipal);
        // When the item is not in the menu as it stands, the header's button is clicked first so
        // the menu holds it; project entries, picked by id, are reached this way.
        if (navigation.getMenu().findItem(item) == null) {
            navigation.getHeaderView(0).findViewById(R.id.btnMostrarProjetos).performClick();
        }
        navigation.getMenu().performIdentifierAction(item, 0);
        // Robolectric does not draw, so the closing slide never ends: it ends here at once.
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen of the given class that the activity started (skipping permission requests). */
    public static Intent proxima(Activity activity, Class<?> classe) {
        // Started intents are taken from a queue one at a time, so any intents queued ahead of the
        // wanted screen are consumed and dropped here.
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(classe.getName())));
        assertNotNull("nenhuma " + classe.getSimpleName(), intent);
        return intent;
    }

    /** Hands a finished screen's result back to the screen that started it. */
    public static void devolver(Activity chamador, Intent intent, Activity chamada) {
        // Passes the called screen's result code and data to the caller's `onActivityResult` as if
        // it had just finished, then idles so the caller handles them.
        shadowOf(chamador).receiveResult(intent, shadowOf(chamada).getResultCode(), shadowOf(chamada).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates a project through the drawer's "criar estabelecimento" and the project wizard. */
    public static void criarProjeto(Activity principal, String nome) {
        menu(principal, R.id.nav_criar_projeto);
        Intent intent = proxima(principal, ProjetoActivity.class);
        // The screen is built from the intent that the drawer started, so it gets the same extras
        // the app passed.
        Activity projeto = Robolectric.buildActivity(ProjetoActivity.class, intent).setup().get();
        escrever(projeto, R.id.txtNome, nome);
        clicar(projeto, R.id.btnContinuar);
        AutoCompleteTextViewDropDown empregador = projeto.findViewById(R.id.txtEmpregador);
        // The employer dropdown is never shown, so a throwaway `ListView` holding its adapter
        // stands in as the parent for a direct call to the item listener. The call picks the last
        // entry, at position `getCount() - 1`.
        ListView lista = new ListView(projeto);
        lista.setAdapter(empregador.getAdapter());
        empregador.getOnItemClickListener().onItemClick(lista, null, lista.getCount() - 1, 0);
        clicar(projeto, R.id.btnContinuar);
        ((RadioGroup) projeto.findViewById(R.id.rgTipos)).check(0);
        clicar(projeto, R.id.btnContinuar);
        escrever(projeto, R.id.txtEndereco, "Rua das Obras, 100");
        clicar(projeto, R.id.btnFinalizar);
        // Saving finishes the wizard asynchronously, so the result is handed back only once it is
        // finishing.
        aguardar("o projeto " + nome, projeto::isFinishing);
        devolver(principal, intent, projeto);
    }

    /** A worker as the web system registers it on the server. */
    private ObjectNode noServidor(String nome, String matricula, String papeis, Obra projeto) {
        // The document is filed in the "trabalhadores" collection under the main client's id, with
        // a fresh random id and the project referenced by its id, so the app's sync can find it
        // for that project.
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", UUID.randomUUID().toString());
        doc.put("nome", nome);
        doc.put("matricula", matricula);
        doc.put("papeis", papeis);
        doc.putObject("projeto").put("id", projeto.getId().toString());
        return servidor.loja().salvar("trabalhadores", Moblean.getClientePrincipal().getId().toString(), doc);
    }

    private ObjectNode doServidor(UUID id) {
        // Reads a worker back from the same collection and client key that `noServidor` writes to.
        return servidor.loja().buscar("trabalhadores", Moblean.getClientePrincipal().getId().toString(), id.toString());
    }

    /** The rows the list shows: name, details and whether the not-synced mark is up. */
    static List<String> linhas(Activity activity, int idLista) {
        RecyclerView lista = activity.findViewById(idLista);
        // The view is never drawn, so the list is measured and laid out by hand at a fixed, very
        // tall size; this binds the rows as child views before they are read. Only the rows that
        // fit in that height are read.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 20000);
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            View linha = lista.getChildAt(i);
            TextView detalhe = linha.findViewById(R.id.tvDetalhe);
            // Each row is read as its description, then " | " and the detail text when the detail
            // is visible, then " *" when the not-synced icon is visible. For example, an unsent
            // worker reads "Marta Alves | Matrícula: 0301 *".
            linhas.add(((TextView) linha.findViewById(R.id.tvDescricao)).getText()
                    + (detalhe.getVisibility() == View.VISIBLE ? " | " + detalhe.getText() : "")
                    + (linha.findViewById(R.id.imgNaoSincronizado).getVisibility() == View.VISIBLE ? " *" : ""));
        }
        return linhas;
    }

    private static void clicarLinha(Activity activity, int idLista, int posicao) {
        // Lays the list out first so that the child at `posicao` exists; the returned strings are
        // not needed.
        linhas(activity, idLista);
        ((RecyclerView) activity.findViewById(idLista)).getChildAt(posicao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listaSincronizaOsTrabalhadoresDoProjetoAtualizaEAtualizaTodosOsProjetos() {
        Obra centro = entrarComProjeto("Obra Centro");
        // Clara Reis is seeded with the role "medico" in the same project; she must not appear
        // among the two Centro rows, so the list shows only workers with the "trabalhador" role.
        noServidor("Rui Mendes", "0042", "trabalhador", centro);
        noServidor("Beatriz Lima", "0007", "trabalhador", centro);
        noServidor("Dra. Clara Reis", null, "medico", centro);
        // Creating a second project selects it, so the first list opened shows only Caio Prado,
        // the one Norte worker.
        criarProjeto(principal, "Obra Norte");
        Obra norte = Moblean.getProjetoSelecionado();
        noServidor("Caio Prado", "0100", "trabalhador", norte);

        menu(principal, R.id.nav_trabalhadores);
        aguardar("os trabalhadores da Obra Norte", () -> linhas(principal, R.id.rvItens).size() == 1);
        assertEquals(List.of("Caio Prado | Matrícula: 0100"), linhas(principal, R.id.rvItens));

        // Switches back to Centro through its drawer entry, whose menu id is the hash code of the
        // project's UUID. The project is reloaded through `ObraDao` first to get that id.
        menu(principal, new br.com.ixvetor.nr18.dao.ObraDao().localizarPorId(centro.getId()).getId().hashCode());
        shadowOf(principal).clickMenuItem(R.id.menu_atualizar_todos);
        // The rows come sorted by name: Beatriz (0007) before Rui (0042).
        aguardar("os trabalhadores da Obra Centro", () -> linhas(principal, R.id.rvItens).size() == 2);
        assertEquals(List.of("Beatriz Lima | Matrícula: 0007", "Rui Mendes | Matrícula: 0042"), linhas(principal, R.id.rvItens));

        // A worker added to the server after the first sync is fetched by a plain refresh. It then
        // sorts first as "Ana Paula Dias", so three rows are expected with it at index 0.
        noServidor("Ana Paula Dias", "0055", "trabalhador", centro);
        shadowOf(principal).clickMenuItem(R.id.menu_atualizar);
        aguardar("o trabalhador novo", () -> linhas(principal, R.id.rvItens).size() == 3);
        assertEquals("Ana Paula Dias | Matrícula: 0055", linhas(principal, R.id.rvItens).get(0));
    }

    @Test
    public void umaPaginaCheiaDeTrabalhadoresNaoMostraAListaVazia() {
        Obra centro = entrarComProjeto("Obra Centro");
        for (int i = 1; i <= 25; i++) {
            // Names and badge numbers are zero-padded, for example "Trabalhador 03" and "0003", so
            // the name order matches the number order.
            noServidor(String.format("Trabalhador %02d", i), String.format("%04d", i), "trabalhador", centro);
        }

        // The 25 rows fill the page, so the list asks for the next one, which is empty.
        menu(principal, R.id.nav_trabalhadores);
        aguardar("os 25 trabalhadores", () -> linhas(principal, R.id.rvItens).size() == 25);
        // One more layout after the wait, so the empty-list label is checked on a list that has
        // been laid out with all 25 rows.
        linhas(principal, R.id.rvItens);
        assertEquals(View.GONE, principal.findViewById(R.id.tvListaVazia).getVisibility());
    }

    private Activity abrirCadastro(Intent intent) {
        // The form is created, started and resumed from the intent the main screen sent, so its
        // mode (new or edit) comes from that intent's extras.
        Activity cadastro = Robolectric.buildActivity(CadastroFuncionarioActivity.class, intent).setup().get();
        return cadastro;
    }

    private static void salvar(Activity cadastro) {
        // Reuses the save step of the IPS form test, since both forms are saved the same way.
        br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.salvar(cadastro);
    }

    private static CharSequence erro(Activity activity, int idCampo) {
        // A null result means the field shows no error.
        return ((TextInputLayout) activity.findViewById(idCampo)).getError();
    }

    @Test
    public void cadastroPeloBotaoNovoRecusaNomeVazioEEmailInvalidoAlteraPelaLinhaEExportaParaOServidor() {
        entrarComProjeto("Obra Centro");
        menu(principal, R.id.nav_trabalhadores);

        clicar(principal, R.id.fabNovo);
        Intent intent = proxima(principal, CadastroFuncionarioActivity.class);
        Activity cadastro = abrirCadastro(intent);
        assertEquals("Trabalhador", cadastro.getTitle().toString());
        assertEquals(View.GONE, cadastro.findViewById(R.id.llOrgaoClasse).getVisibility());
        // An address without "@" is entered while the name is left empty, so the first save must
        // fail on both fields at once and keep the form open.
        escrever(cadastro, R.id.txtEmail, "marta.obra.com.br");
        salvar(cadastro);
        assertFalse(cadastro.isFinishing());
        assertNotNull(erro(cadastro, R.id.tilNome));
        assertNotNull(erro(cadastro, R.id.tilEmail));
        escrever(cadastro, R.id.txtNome, "Marta Alves");
        escrever(cadastro, R.id.txtMatricula, "0301");
        escrever(cadastro, R.id.txtCPF, "52998224725");
        escrever(cadastro, R.id.txtEmail, "marta@obra.com.br");
        // Typing into the name clears its error before any new save.
        assertNull(erro(cadastro, R.id.tilNome));
        salvar(cadastro);
        assertTrue(cadastro.isFinishing());
        devolver(principal, intent, cadastro);
        voltar();

        clicar(principal, R.id.fabNovo);
        Activity segundo = abrirCadastro(proxima(principal, CadastroFuncionarioActivity.class));
        escrever(segundo, R.id.txtNome, "Jorge Nunes");
        escrever(segundo, R.id.txtMatricula, "0302");
        salvar(segundo);
        voltar();
        // Both new workers carry the not-synced " *" mark until they are exported, and the list
        // sorts them by name, so Jorge comes before Marta.
        assertEquals(List.of("Jorge Nunes | Matrícula: 0302 *", "Marta Alves | Matrícula: 0301 *"), linhas(principal, R.id.rvItens));

        // Row 1 is Marta, following the name order checked above. Clicking a row opens the same
        // form in edit mode, filled from the saved worker.
        clicarLinha(principal, R.id.rvItens, 1);
        Activity edicao = abrirCadastro(proxima(principal, CadastroFuncionarioActivity.class));
        assertEquals("Marta Alves", ((TextView) edicao.findViewById(R.id.txtNome)).getText().toString());
        // The CPF was typed as 11 bare digits and is shown back formatted as 529.982.247-25.
        assertEquals("529.982.247-25", ((TextView) edicao.findViewById(R.id.txtCPF)).getText().toString());
        escrever(edicao, R.id.txtNome, "Marta Alves Pereira");
        salvar(edicao);
        voltar();

        // The project has not been sent yet: the app offers to send it first.
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's text is compared to the string resource, so the check follows a change in
        // the wording.
        assertEquals(principal.getString(R.string.envie_projeto_depois_exporte_novamente), ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent envio = proxima(principal, ExportacaoActivity.class);
        Activity exportacao = Robolectric.buildActivity(ExportacaoActivity.class, envio).setup().get();
        aguardar("o envio do projeto", () -> Moblean.getProjetoSelecionado().isExportado());
        exportacao.finish();
        voltar();
        // Sending the project alone uploads no workers; they go only with the next export.
        assertTrue(servidor.loja().todos("trabalhadores").isEmpty());

        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        // The second export uploads both workers, and the list then loses its " *" marks and shows
        // Marta's edited name.
        aguardar("a exportação", () -> servidor.loja().todos("trabalhadores").size() == 2);
        aguardar("a lista sincronizada", () -> linhas(principal, R.id.rvItens).equals(
                List.of("Jorge Nunes | Matrícula: 0302", "Marta Alves Pereira | Matrícula: 0301")));
        // Marta is found by her badge number, since the store's order is not relied on.
        ObjectNode marta = servidor.loja().todos("trabalhadores").stream().filter(t -> t.path("matricula").asText().equals("0301")).findFirst().get();
        assertEquals("Marta Alves Pereira", marta.path("nome").asText());
        assertEquals("marta@obra.com.br", marta.path("email").asText());
        assertEquals("trabalhador", marta.path("papeis").asText());
        // The uploaded worker points at the selected project by its id.
        assertEquals(Moblean.getIdProjetoSelecionado().toString(), marta.path("projeto").path("id").asText());
    }

    @Test
    public void recarregarMedicosEInstrutoresNasConfiguracoesTrazSoOsDoPapel() {
        Obra centro = entrarComProjeto("Obra Centro");
        noServidor("Dra. Clara Reis", null, "medico", centro);
        noServidor("Dr. Paulo Sá", null, "medico", centro);
        // Vera carries two roles in one comma-separated string, to check that an instructor is
        // matched within a list of roles.
        noServidor("Vera Tavares", null, "instrutor,trabalhador", centro);
        // Rui has only the worker role, so neither reload should bring him to the device.
        noServidor("Rui Mendes", "0042", "trabalhador", centro);

        menu(principal, R.id.nav_configuracao);
        Intent intent = proxima(principal, ConfiguracaoActivity.class);
        Activity configuracao = Robolectric.buildActivity(ConfiguracaoActivity.class, intent).setup().get();
        clicar(configuracao, R.id.tvRecarregarMedicos);
        clicar(configuracao, R.id.tvRecarregarInstrutores);
        TrabalhadorDao dao = (TrabalhadorDao) (Object) daoTrabalhador();
        // Both reloads run in the background, so the test waits on the database counts rather than
        // on the screen.
        aguardar("médicos e instrutores", () -> dao.contar("medico") == 2 && dao.contar("instrutor") == 1);
        // Rui is not reloaded, so the single count for the worker role fits Vera alone, who is
        // stored with both of her roles.
        assertEquals(1, dao.contar("trabalhador"));

        // A new screen built from the same intent reads the stored counts, so each reload label
        // shows its number: 2 doctors and 1 instructor.
        Activity reaberta = Robolectric.buildActivity(ConfiguracaoActivity.class, intent).setup().get();
        assertTrue(((TextView) reaberta.findViewById(R.id.tvRecarregarMedicos)).getText().toString().contains("2"));
        assertTrue(((TextView) reaberta.findViewById(R.id.tvRecarregarInstrutores)).getText().toString().contains("1"));
    }

    private static com.j256.ormlite.dao.Dao<Trabalhador, UUID> daoTrabalhador() {
        try {
            // Opens a DAO for `Trabalhador` on the app's own database connection, so the test
            // reads and writes the same tables the app uses. A `SQLException` is rethrown
            // unchecked so the helpers can be called inside lambdas.
            return com.j256.ormlite.dao.DaoManager.createDao(br.com.ixvetor.nr18.dao.BaseHelper.getInstance().getConnectionSource(), Trabalhador.class);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Saves a worker on the device as the worker form does. */
    private Trabalhador noAparelho(String nome, String matricula, String papeis, Obra projeto) {
        // The random id gives each seeded worker a distinct key; the matching link in `cracha` and
        // the search results are checked against it.
        Trabalhador trabalhador = new Trabalhador();
        trabalhador.setId(UUID.randomUUID());
        trabalhador.setNome(nome);
        trabalhador.setMatricula(matricula);
        trabalhador.setPapeis(papeis);
        trabalhador.setProjeto(projeto);
        try {
            daoTrabalhador().create(trabalhador);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        return trabalhador;
    }

    private Activity pesquisa(Intent intent) {
        // The intent's action, for example "trabalhador" or "medico", is kept; only its target is
        // set to the search screen.
        intent.setClass(principal, TrabalhadorSearchableActivity.class);
        return Robolectric.buildActivity(TrabalhadorSearchableActivity.class, intent).setup().get();
    }

    @Test
    public void pesquisaDevolveUmOuVariosTrabalhadoresDoPapelDeixandoDeForaOsJaEscolhidos() {
        Obra centro = entrarComProjeto("Obra Centro");
        Trabalhador rui = noAparelho("Rui Mendes", "0042", "trabalhador", centro);
        Trabalhador bia = noAparelho("Beatriz Lima", "0007", "trabalhador", centro);
        Trabalhador caio = noAparelho("Caio Prado", "0100", "trabalhador", centro);
        noAparelho("Dra. Clara Reis", null, "medico", centro);

        // A single pick, as the CAT, EPI and service-order screens start it.
        Activity simples = pesquisa(new Intent("trabalhador"));
        assertEquals("Trabalhadores", simples.getTitle().toString());
        // Three rows are expected: Clara has the role "medico", so the worker search leaves her
        // out.
        aguardar("a lista", () -> linhas(simples, R.id.rvPesquisa).size() == 3);
        assertEquals(List.of("Beatriz Lima | Matrícula: 0007", "Caio Prado | Matrícula: 0100", "Rui Mendes | Matrícula: 0042"), linhas(simples, R.id.rvPesquisa));
        // Row 2 in name order is Rui, so the single pick finishes with his id in the "idPesquisa"
        // extra.
        clicarLinha(simples, R.id.rvPesquisa, 2);
        assertTrue(simples.isFinishing());
        assertEquals(rui.getId().toString(), shadowOf(simples).getResultIntent().getStringExtra("idPesquisa"));

        // Several at once, as the training attendees and the action's involved start it.
        Intent multipla = new Intent("trabalhador");
        multipla.putExtra("action_pesquisa_multipla", true);
        // Rui is already chosen, so he is left out of the list. The null entry in the chosen ids
        // must not break the screen; the list still shows the other two.
        multipla.putExtra("parametro_ids_registros_selecionados", new String[]{rui.getId().toString(), null});
        Activity varios = pesquisa(multipla);
        aguardar("a lista", () -> linhas(varios, R.id.rvPesquisa).size() == 2);
        assertEquals(List.of("Beatriz Lima | Matrícula: 0007", "Caio Prado | Matrícula: 0100"), linhas(varios, R.id.rvPesquisa));
        shadowOf(varios).clickMenuItem(R.id.action_selection);
        // Confirming with nothing ticked shows a message and leaves the screen open.
        assertEquals("Selecione pelo menos um trabalhador", ServidorDeTeste.mensagem(varios));
        assertFalse(varios.isFinishing());
        clicarLinha(varios, R.id.rvPesquisa, 1);
        clicarLinha(varios, R.id.rvPesquisa, 0);
        shadowOf(varios).clickMenuItem(R.id.action_selection);
        assertTrue(varios.isFinishing());
        // Caio (row 1) was ticked before Beatriz (row 0), and the ids come back in that order of
        // ticking, not in list order.
        assertEquals(List.of(caio.getId().toString(), bia.getId().toString()),
                List.of(shadowOf(varios).getResultIntent().getStringArrayExtra("idsPesquisa")));

        // The CAT's issuer: doctors of every project.
        Intent medico = new Intent("medico");
        // With "parametro_todos_clientes" set, the search lists doctors of every project. Doctors
        // have no badge number, so the row has no detail line.
        medico.putExtra("parametro_todos_clientes", true);
        Activity medicos = pesquisa(medico);
        assertEquals("Médicos", medicos.getTitle().toString());
        aguardar("a lista", () -> linhas(medicos, R.id.rvPesquisa).size() == 1);
        assertEquals(List.of("Dra. Clara Reis"), linhas(medicos, R.id.rvPesquisa));
    }

    private static String cracha(UUID id) {
        // Builds the badge link from the worker's UUID text, base64-encoded without line breaks
        // and followed by a version parameter.
        return "https://portal.example/cracha?id=" + Base64.encodeToString(id.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "&v=1";
    }

    @Test
    public void crachaLocalizaOTrabalhadorAtivoDoProjetoSelecionado() {
        Obra centro = entrarComProjeto("Obra Centro");
        Trabalhador rui = noAparelho("Rui Mendes", "0042", "trabalhador", centro);
        Trabalhador bia = noAparelho("Beatriz Lima", "0007", "trabalhador", centro);
        // Ivo is stored and then deleted below, to check that a removed worker is not found by his
        // badge.
        Trabalhador saiu = noAparelho("Ivo Dantas", "0009", "trabalhador", centro);
        criarProjeto(principal, "Obra Norte");
        Trabalhador outro = noAparelho("Caio Prado", "0100", "trabalhador", Moblean.getProjetoSelecionado());
        // Creating "Obra Norte" selected it, so Centro is selected again through its drawer entry,
        // which is keyed by the hash code of its UUID.
        menu(principal, centro.getId().hashCode());
        try {
            new TrabalhadorService().excluir(saiu.getId());
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }

        TrabalhadorService service = new TrabalhadorService();
        assertEquals("Rui Mendes", service.localizarPorUrl(cracha(rui.getId())).getNome());
        // The link without the trailing "&v=1" still resolves, so the lookup depends only on the
        // id parameter.
        assertEquals("Beatriz Lima", service.localizarPorUrl("https://portal.example/cracha?id="
                + Base64.encodeToString(bia.getId().toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).getNome());
        // Ivo's badge gives null after his removal.
        assertNull(service.localizarPorUrl(cracha(saiu.getId())));
        // Caio's badge also gives null, because he belongs to a project other than the selected
        // one.
        assertNull(service.localizarPorUrl(cracha(outro.getId())));
        // A link with a badge number and no "id" parameter resolves to no worker.
        assertNull(service.localizarPorUrl("https://portal.example/cracha?matricula=0042"));
    }
}
