/*
 * Robolectric tests that drive the app's training screens against a local test server. Each test
 * starts the server, signs up and logs in, creates a project, and seeds worker or training
 * documents straight into the server's store. It then opens screens from the drawer and uses
 * aguardar to poll until the sync shows the expected rows. Activities started by a screen are
 * caught with proxima, built with Robolectric from that intent, and their result is handed back
 * with devolver. The servidor and principal fields are set by entrarComProjeto and shared by the
 * helpers; parar shuts the server down after each test.
 */
package br.com.ixvetor.nr18.treinamento;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.criarProjeto;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.menu;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.proxima;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.devolver;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.cat.ListagemAcidenteFragmentTest;
import br.com.ixvetor.nr18.cidade.Cidade;
import br.com.ixvetor.nr18.cidade.SearchableCidadeActivity;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorDao;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.DaoManager;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import servidor.Loja;
import servidor.Servidor;

/**
 * Trainings and DDS from the launcher against the backend replacement: the list in both modes and
 * the DDS code rule of the code picker.
 */
@RunWith(RobolectricTestRunner.class)
public class TreinamentoRealizadoListagemFragmentTest {

    /**
     * Set only by entrarComProjeto, so it stays null when a test fails before that call; parar
     * checks for this.
     */
    private Servidor servidor;
    /**
     * The launcher activity after login. Drawer menus, the new-item button and returned results
     * all go through it.
     */
    private Activity principal;

    /**
     * Runs the main looper's pending work before stopping the server, so tasks posted during the
     * test do not run after it is gone.
     */
    @After
    public void parar() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * Order matters: the server must run before signup, and criarProjeto must finish before the
     * selected project is read back from Moblean.
     */
    private Obra entrarComProjeto() {
        servidor = ServidorDeTeste.iniciar();
        principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        return Moblean.getProjetoSelecionado();
    }

    /**
     * The logged-in client's id, used as the store key when documents are saved on the server.
     */
    private String idCliente() {
        return Moblean.getClientePrincipal().getId().toString();
    }

    /**
     * Saves a worker document with a random id, the role "trabalhador" and a link to the project.
     * It returns the id read back from the saved document, which later documents use to refer to
     * this worker.
     */
    private String trabalhadorNoServidor(String nome, Obra projeto) {
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", UUID.randomUUID().toString());
        doc.put("nome", nome);
        doc.put("papeis", "trabalhador");
        doc.putObject("projeto").put("id", projeto.getId().toString());
        return servidor.loja().salvar("trabalhadores", idCliente(), doc).get("id").asText();
    }

    /** A training held, as the web system records it, with its attendees. */
    private void treinamentoNoServidor(String descricao, long codigo, String inicio, String... idsTrabalhadores) {
        // The cliente id is taken from the selected project, while the store key below comes from
        // idCliente(); in these tests both name the same client.
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", UUID.randomUUID().toString());
        doc.putObject("cliente").put("id", Moblean.getProjetoSelecionado().getIdCliente().toString());
        doc.put("descricao", descricao);
        doc.putObject("treinamentoCodigo").put("codigo", codigo);
        // The day string gets fixed times: start at 08:00 and end at 12:00, which matches the 4.0
        // hours set below.
        doc.put("dataInicio", inicio + "T08:00:00");
        doc.put("dataFim", inicio + "T12:00:00");
        doc.put("duracaoHoras", 4.0);
        doc.put("situacao", "concluido");
        // Each attendee is its own object with a fresh random id and a nested reference to the
        // worker. Passing no ids leaves the array empty.
        ArrayNode trabalhadores = doc.putArray("trabalhadores");
        for (String id : idsTrabalhadores) {
            ObjectNode presenca = trabalhadores.addObject();
            presenca.put("id", UUID.randomUUID().toString());
            presenca.putObject("trabalhador").put("id", id);
        }
        servidor.loja().salvar("treinamentos_realizados", idCliente(), doc);
    }

    /**
     * Reads the code text of every visible row in the activity's main list, top to bottom.
     */
    private static List<String> codigos(Activity activity) {
        RecyclerView lista = activity.findViewById(R.id.recyclerView);
        // Robolectric does not lay out views by itself, so the list is measured and laid out by
        // hand. The 20000-pixel height lets every row in these tests become a child view.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 20000);
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            linhas.add(((TextView) lista.getChildAt(i).findViewById(R.id.tvCodigo)).getText().toString());
        }
        return linhas;
    }

    @Test
    public void listaSincronizaOsTreinamentosDoProjetoEOModoDdsMostraSoOsDds() {
        Obra centro = entrarComProjeto();
        String rui = trabalhadorNoServidor("Rui Mendes", centro);
        String bia = trabalhadorNoServidor("Beatriz Lima", centro);
        // Three trainings are seeded: two ordinary codes and the DDS code 9999, each with
        // attendees from the two workers.
        treinamentoNoServidor("Altura turma 1", 3501, "2026-11-10", rui, bia);
        treinamentoNoServidor("Integração de obra", 1801, "2026-12-01", bia);
        treinamentoNoServidor("DDS uso do cinto", 9999, "2026-12-02", rui, bia);

        menu(principal, R.id.nav_treinamento);
        // The training mode must drop the DDS and show two rows. The expected order puts 1801
        // first, although it was seeded second.
        aguardar("os treinamentos", () -> codigos(principal).size() == 2);
        assertEquals(List.of("1801 - Treinamento inicial na indústria da construção", "3501 - Treinamento inicial para trabalho em altura"), codigos(principal));

        // The same list in DDS mode keeps only the 9999 entry.
        menu(principal, R.id.nav_dds);
        aguardar("os DDS", () -> codigos(principal).size() == 1);
        assertEquals(List.of("9999 - DDS - Diálogo Diário de Segurança"), codigos(principal));
    }

    /**
     * Works like codigos, but the picker's layout is found by type: the first RecyclerView in the
     * window, and the first TextView in each row.
     */
    private static List<String> codigosNaPesquisa(Activity pesquisa) {
        RecyclerView lista = ServidorDeTeste.procurar(pesquisa.getWindow().getDecorView(), RecyclerView.class, 0);
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 20000);
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            linhas.add(ServidorDeTeste.procurar(lista.getChildAt(i), TextView.class, 0).getText().toString());
        }
        return linhas;
    }

    @Test
    public void pesquisaDeCodigosTiraODdsForaDoModoDds() {
        entrarComProjeto();
        menu(principal, R.id.nav_treinamento);
        // Five codes in the local service means the code sync has finished. The picker is opened
        // only after that, so the counts below are stable.
        aguardar("os códigos", () -> new TreinamentoCodigoService(principal).getTreinamentoCodigos().size() == 5);

        Activity treinamento = Robolectric.buildActivity(TreinamentoCodigoSearchableActivity.class,
                new Intent(principal, TreinamentoCodigoSearchableActivity.class)).setup().get();
        aguardar("a lista", () -> codigosNaPesquisa(treinamento).size() == 4);
        // The rows are joined into one string so a single contains check covers every row.
        assertEquals(false, String.join("|", codigosNaPesquisa(treinamento)).contains("9999"));

        Activity dds = Robolectric.buildActivity(TreinamentoCodigoSearchableActivity.class,
                new Intent("action_dds").setClass(principal, TreinamentoCodigoSearchableActivity.class)).setup().get();
        // With the "action_dds" action the picker keeps all five codes; opened without it, the
        // same picker hides 9999 and shows four.
        aguardar("a lista", () -> codigosNaPesquisa(dds).size() == 5);
    }

    /**
     * Switches page without animation, then runs the looper so the page's fragment is created
     * before the caller touches it. In these tests page 1 holds attendees and page 2 instructors.
     */
    static void abrirAba(Activity cadastro, int aba) {
        ((ViewPager) cadastro.findViewById(R.id.vpTreinamentoRealizado)).setCurrentItem(aba, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks rows of a worker picker the activity started, and hands its result back. */
    static void escolherTrabalhadores(Activity chamador, int linhas, int... posicoes) {
        // Waits for exactly `linhas` rows before clicking, so each position refers to a bound row.
        Intent intent = proxima(chamador, TrabalhadorSearchableActivity.class);
        Activity pesquisa = Robolectric.buildActivity(TrabalhadorSearchableActivity.class, intent).setup().get();
        aguardar("a lista de pessoas", () -> linhasRv(pesquisa, R.id.rvPesquisa).getChildCount() == linhas);
        for (int posicao : posicoes) {
            // The list is laid out again before each click, and the looper runs after it, so the
            // selection is handled before the next row is clicked.
            linhasRv(pesquisa, R.id.rvPesquisa).getChildAt(posicao).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If clicking rows has not already closed the picker, its selection menu item confirms the
        // choice. Without this step nothing would be returned.
        if (!pesquisa.isFinishing()) {
            shadowOf(pesquisa).clickMenuItem(R.id.action_selection);
        }
        devolver(chamador, intent, pesquisa);
    }

    /**
     * Measures and lays out the list at a fixed size so its rows exist as children, then returns
     * it.
     */
    static RecyclerView linhasRv(Activity activity, int id) {
        RecyclerView lista = activity.findViewById(id);
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 20000);
        return lista;
    }

    /** Searches the city picker the form starts, expects that many matches, picks the one named, and hands it back. */
    static void escolherCidade(Activity cadastro, String busca, int achadas, String nome) {
        // Clicking the city field starts the picker. The query is set without submitting, so the
        // list filters as it is typed.
        cadastro.findViewById(R.id.txtCidade).performClick();
        Intent intent = proxima(cadastro, SearchableCidadeActivity.class);
        Activity cidades = Robolectric.buildActivity(SearchableCidadeActivity.class, intent).setup().get();
        ((SearchView) shadowOf(cidades).getOptionsMenu().findItem(R.id.menu_buscar).getActionView()).setQuery(busca, false);
        aguardar("as cidades com " + busca, () -> linhasRv(cidades, R.id.rvPesquisa).getChildCount() == achadas);
        RecyclerView lista = linhasRv(cidades, R.id.rvPesquisa);
        // The loop stops once the picker is finishing, so at most one matching row is clicked even
        // if names repeat.
        for (int i = 0; i < achadas && !cidades.isFinishing(); i++) {
            if (((TextView) lista.getChildAt(i).findViewById(R.id.tvDescricao)).getText().toString().equals(nome)) {
                lista.getChildAt(i).performClick();
            }
        }
        devolver(cadastro, intent, cidades);
    }

    @Test
    public void registroDeTreinamentoComCodigoDataParticipantesEInstrutorVaiParaOServidor() {
        Obra centro = entrarComProjeto();
        trabalhadorNoServidor("Rui Mendes", centro);
        trabalhadorNoServidor("Beatriz Lima", centro);
        ObjectNode vera = Loja.JSON.createObjectNode().put("id", UUID.randomUUID().toString()).put("nome", "Vera Tavares").put("papeis", "instrutor");
        vera.putObject("projeto").put("id", centro.getId().toString());
        servidor.loja().salvar("trabalhadores", idCliente(), vera);
        menu(principal, R.id.nav_treinamento);
        // Waits for the sync to bring two workers, one instructor and nine cities, so the pickers
        // opened later have data.
        aguardar("trabalhadores, instrutores e cidades", () -> daoContar("trabalhador") == 2 && daoContar("instrutor") == 1
                && ListagemAcidenteFragmentTest.quantos(Cidade.class) == 9);

        clicar(principal, R.id.fabNovo);
        Intent intentCadastro = proxima(principal, TreinamentoRealizadoCadastroActivity.class);
        Activity cadastro = Robolectric.buildActivity(TreinamentoRealizadoCadastroActivity.class, intentCadastro).setup().get();
        // Saving an empty form must mark both the code and the description fields with errors.
        shadowOf(cadastro).clickMenuItem(R.id.menu_salvar);
        assertNotNull(((TextInputLayout) cadastro.findViewById(R.id.tilCodigo)).getError());
        assertNotNull(((TextInputLayout) cadastro.findViewById(R.id.tilDescricao)).getError());

        cadastro.findViewById(R.id.txtCodigo).performClick();
        Intent intentCodigo = proxima(cadastro, TreinamentoCodigoSearchableActivity.class);
        Activity codigos = Robolectric.buildActivity(TreinamentoCodigoSearchableActivity.class, intentCodigo).setup().get();
        // The picker opened from the form hides the DDS code, leaving four rows. Row 2 is the code
        // the server check at the end expects, 3501.
        aguardar("os códigos", () -> linhasRv(codigos, R.id.rvPesquisa).getChildCount() == 4);
        linhasRv(codigos, R.id.rvPesquisa).getChildAt(2).performClick();
        devolver(cadastro, intentCodigo, codigos);
        escrever(cadastro, R.id.txtDescricao, "Altura turma 1");
        // the place is typed; the city is searched by name ("po": Florianópolis and Porto Alegre) and picked
        escrever(cadastro, R.id.txtEndereco, "Canteiro da Obra Centro, Rua A 100");
        escolherCidade(cadastro, "po", 2, "Porto Alegre");
        assertEquals("Porto Alegre - RS", ((TextView) cadastro.findViewById(R.id.txtCidade)).getText().toString());
        shadowOf(cadastro).clickMenuItem(R.id.menu_salvar);
        // With the code, description and city filled in but no duration, saving is refused with
        // the zero-duration message.
        assertEquals(cadastro.getString(R.string.erro_duracao_zerada), ServidorDeTeste.mensagem(cadastro));

        // Clicking the duration of the first date row opens a dialog. The loop below picks the
        // shown AlertDialog that contains the duration field; if several match, the last one wins.
        linhasRv(cadastro, R.id.rvDatasTreinamento).getChildAt(0).findViewById(R.id.llDuracao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog data = null;
        for (android.app.Dialog dialogo : ShadowDialog.getShownDialogs()) {
            if (dialogo instanceof android.app.AlertDialog && dialogo.findViewById(R.id.txtDuracao) != null) {
                data = (android.app.AlertDialog) dialogo;
            }
        }
        ((TextView) data.findViewById(R.id.txtDuracao)).setText("04:00");
        // Confirming the dialog stores four hours, which clears the duration error for the next
        // save.
        data.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        abrirAba(cadastro, 1);
        clicar(cadastro, R.id.fabNovo);
        // Tab 1 gets both workers as attendees, and tab 2 gets the single instructor, since that
        // picker lists one person.
        escolherTrabalhadores(cadastro, 2, 0, 1);
        abrirAba(cadastro, 2);
        clicar(cadastro, R.id.fabNovo);
        escolherTrabalhadores(cadastro, 1, 0);

        // A valid save asks whether to notify the people involved. Accepting here is what sets
        // notificarEnvolvidos to true on the server.
        shadowOf(cadastro).clickMenuItem(R.id.menu_salvar);
        AlertDialog notificar = (AlertDialog) ShadowDialog.getLatestDialog();
        notificar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cadastro.isFinishing());
        // The form's result is handed back to the launcher, which then starts the automatic
        // export.
        devolver(principal, intentCadastro, cadastro);

        // The project has not been sent yet: the automatic export offers to send it first.
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent envio = proxima(principal, ExportacaoActivity.class);
        Activity exportacao = Robolectric.buildActivity(ExportacaoActivity.class, envio).setup().get();
        // The export screen is built from the intent it was started with, and the test waits until
        // the project is marked exported. Only then does the menu export send the training.
        aguardar("o envio do projeto", () -> Moblean.getProjetoSelecionado().isExportado());
        exportacao.finish();
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);

        // Exactly one training must reach the server, carrying the picked code, the city chosen by
        // name, the typed address and the people added on both tabs.
        aguardar("o treinamento no servidor", () -> servidor.loja().todos("treinamentos_realizados").size() == 1);
        ObjectNode treinamento = servidor.loja().todos("treinamentos_realizados").get(0);
        assertEquals("Altura turma 1", treinamento.path("descricao").asText());
        assertEquals(3501, treinamento.path("treinamentoCodigo").path("codigo").asInt());
        assertEquals(4314902L, treinamento.path("cidade").path("id").asLong());
        assertEquals("Canteiro da Obra Centro, Rua A 100", treinamento.path("endereco").asText());
        assertEquals(2, treinamento.path("trabalhadores").size());
        assertEquals(1, treinamento.path("instrutores").size());
        assertTrue(treinamento.path("notificarEnvolvidos").asBoolean());
        aguardar("a lista", () -> codigos(principal).equals(List.of("3501 - Treinamento inicial para trabalho em altura")));
    }

    /**
     * The double cast through Object lets the DAO that DaoManager creates be used as
     * TrabalhadorDao. Wrapping SQLException in an unchecked exception lets the lambdas passed to
     * aguardar call this.
     */
    static int daoContar(String papel) {
        try {
            return ((TrabalhadorDao) (Object) DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class)).contar(papel);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the attendee names shown by the first attendee fragment found. It fails if that tab
     * was never opened, because the fragment would not exist yet.
     */
    private static List<String> participantes(Activity cadastro) {
        for (androidx.fragment.app.Fragment fragment : ((androidx.fragment.app.FragmentActivity) cadastro).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TreinamentoRealizadoTrabalhadorFragment) {
                RecyclerView lista = fragment.getView().findViewById(R.id.rvItens);
                lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
                lista.layout(0, 0, 1080, 20000);
                List<String> nomes = new ArrayList<>();
                for (int i = 0; i < lista.getChildCount(); i++) {
                    nomes.add(((TextView) lista.getChildAt(i).findViewById(R.id.tvDescricao)).getText().toString());
                }
                return nomes;
            }
        }
        throw new AssertionError("sem a aba de participantes");
    }

    /** Taps the code reader button and hands the screen what the zxing scanner returns. */
    private static void lerCodigo(Activity cadastro, String conteudo) {
        // The reader button must start the zxing SCAN intent for a result. A null content
        // simulates a cancel: RESULT_CANCELED, with no SCAN_RESULT extra.
        clicar(cadastro, R.id.fabNovoCodigo);
        ShadowActivity.IntentForResult leitura = shadowOf(cadastro).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", leitura.intent.getAction());
        Intent resultado = new Intent();
        if (conteudo != null) {
            resultado.putExtra("SCAN_RESULT", conteudo);
        }
        shadowOf(cadastro).receiveResult(leitura.intent, conteudo != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, resultado);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void crachaLidoPeloLeitorAdicionaOParticipantePeloLinkOuPelaMatricula() {
        Obra centro = entrarComProjeto();
        String rui = trabalhadorNoServidor("Rui Mendes", centro);
        ObjectNode bia = Loja.JSON.createObjectNode().put("id", UUID.randomUUID().toString()).put("nome", "Beatriz Lima").put("papeis", "trabalhador").put("matricula", "7");
        bia.putObject("projeto").put("id", centro.getId().toString());
        servidor.loja().salvar("trabalhadores", idCliente(), bia);
        menu(principal, R.id.nav_treinamento);
        aguardar("os trabalhadores", () -> daoContar("trabalhador") == 2);

        clicar(principal, R.id.fabNovo);
        Activity cadastro = Robolectric.buildActivity(TreinamentoRealizadoCadastroActivity.class,
                proxima(principal, TreinamentoRealizadoCadastroActivity.class)).setup().get();
        abrirAba(cadastro, 1);

        // The badge link carries the worker id as Base64 without line wrapping, so a worker can be
        // found from a scanned link.
        lerCodigo(cadastro, "https://portal.example/cracha?id=" + Base64.encodeToString(rui.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        // "0007" finds the worker whose registration number is "7", so leading zeros do not stop
        // the match.
        lerCodigo(cadastro, "0007");
        // each new attendee takes its place in name order
        assertEquals(List.of("Beatriz Lima", "Rui Mendes"), participantes(cadastro));
        // An unknown number adds no one and shows a message naming the number that was read.
        lerCodigo(cadastro, "9999");
        assertEquals("Não foi possível localizar trabalhador com esta matrícula 9999", ServidorDeTeste.mensagem(cadastro));
        lerCodigo(cadastro, null);
        assertEquals("Leitura de código cancelada", ServidorDeTeste.mensagem(cadastro));
        // Neither the unknown number nor the cancel added a row, so only the two workers found
        // earlier remain.
        assertEquals(2, participantes(cadastro).size());
    }
}
