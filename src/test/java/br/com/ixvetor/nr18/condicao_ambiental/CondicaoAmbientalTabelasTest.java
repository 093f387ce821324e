/*
 * Robolectric tests that put employer records (EPCs, a client parameter, employer PPE) into the
 * test server's store and then drive the environmental-condition screens by hand to check what the
 * export sends. Each test follows the same steps: it starts the server, signs up, creates a
 * project and opens the condition list so the app imports the records. It then opens a new
 * condition and reaches a risk-factor screen through novaAnalise. There it picks items in a search
 * screen and saves and sends with salvarEEnviar, which returns the first risk factor of the sent
 * condition. The servidor field is set by each test and stopped after it. The seeding helpers read
 * the selected project and main client, so they only work after login and project creation.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.acao.ListagemAcaoFragmentTest.quantos;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.botao;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.criarProjeto;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.devolver;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.enviarProjeto;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.escolherGheNovo;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.linha;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.menu;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.novaCondicao;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.salvar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.epc.Epc;
import br.com.ixvetor.nr18.epc.SearchableEpcActivity;
import br.com.ixvetor.nr18.fator_risco.SearchableFatorRiscoActivity;
import br.com.ixvetor.nr18.epi.Epi;
import br.com.ixvetor.nr18.epi.EpiEmpregador;
import br.com.ixvetor.nr18.epi.SearchableEpiEmpregadorActivity;
import br.com.ixvetor.utils.Preferencias;
import androidx.preference.PreferenceManager;
import servidor.Loja;
import servidor.Servidor;

/**
 * The reference tables that the condition list refreshes, as the risk-factor analysis uses them:
 * the employer's EPCs from v1/empregadores/{id}/epcs, edited and removed in the EPC search.
 */
@RunWith(RobolectricTestRunner.class)
public class CondicaoAmbientalTabelasTest {

    /**
     * Each test sets this when it starts the server; it stays null if the test fails earlier,
     * which is why parar checks it.
     */
    private Servidor servidor;

    /**
     * Runs after every test so the server a test started is stopped before the next test starts
     * its own.
     */
    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * Builds an EPC with a random id and the given code and name, with the selected project's
     * client as employer, and stores it under the main client's id; the stored node is returned so
     * the test can compare its id after export.
     */
    private ObjectNode epcNoServidor(int codigo, String nome) {
        ObjectNode epc = Loja.JSON.createObjectNode().put("id", java.util.UUID.randomUUID().toString()).put("codigo", codigo).put("nome", nome);
        epc.putObject("empregador").put("id", Moblean.getProjetoSelecionado().getIdCliente().toString());
        return servidor.loja().salvar("epcs", Moblean.getClientePrincipal().getId().toString(), epc);
    }

    /** A client parameter as the portal keeps it for the project's client. */
    public static void parametroNoServidor(Servidor servidor, int codigo, String tipo, String valor) {
        // Static and taking the server as an argument, so other test classes can seed parameters
        // too; the parameter gets a random id, the given value as text, the project's client and a
        // default parameter carrying the given code and type.
        ObjectNode parametro = Loja.JSON.createObjectNode().put("id", java.util.UUID.randomUUID().toString()).put("valor", valor);
        parametro.putObject("cliente").put("id", Moblean.getProjetoSelecionado().getIdCliente().toString());
        parametro.putObject("parametroPadrao").put("codigo", codigo).put("tipo", tipo);
        servidor.loja().salvar("parametros_cliente", Moblean.getClientePrincipal().getId().toString(), parametro);
    }

    /**
     * Stores one employer PPE record pointing at the PPE with id idEpi; its suffix is what the
     * search rows later show in parentheses after the PPE name.
     */
    private void epiDoEmpregadorNoServidor(int idEpi, String sufixo) {
        ObjectNode epi = Loja.JSON.createObjectNode().put("id", java.util.UUID.randomUUID().toString()).put("sufixo", sufixo)
                .put("codigoInterno", "EPI-" + idEpi).put("vidaUtilDia", 90);
        epi.putObject("epi").put("id", idEpi);
        epi.putObject("empregador").put("id", Moblean.getProjetoSelecionado().getIdCliente().toString());
        servidor.loja().salvar("epis_empregador", Moblean.getClientePrincipal().getId().toString(), epi);
    }

    /** Opens the risk-factor analysis from the condition's factor tab (GHE created on the way), a factor chosen. */
    private static Activity novaAnalise(CadastroCondicaoAmbientalActivity cadastro, Intent[] pedido) {
        // A GHE named Altura is created and chosen first; the pager is then moved to page 1 and
        // the looper idled, so that page's fragment is attached before its FAB is clicked.
        escolherGheNovo(cadastro, "Altura");
        cadastro.getVpCondicaoAmbiental().setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        clicar(cadastro, R.id.fabNovo);
        // The started intent is kept in pedido[0], an out parameter, because the caller needs it
        // later to hand the factor screen's result back to the condition.
        pedido[0] = shadowOf(cadastro).getNextStartedActivityForResult().intent;
        Activity fatorRisco = Robolectric.buildActivity(CadastroCondicaoAmbientalFatorRiscoActivity.class, pedido[0]).setup().get();
        clicar(fatorRisco, R.id.txtFatorRisco);
        Intent pesquisaFator = shadowOf(fatorRisco).getNextStartedActivityForResult().intent;
        Activity fatores = Robolectric.buildActivity(SearchableFatorRiscoActivity.class, pesquisaFator).setup().get();
        // Whatever risk factor is in the first row is taken; the tests only check what is sent for
        // EPCs or PPE, not which factor it is.
        linha(fatores, R.id.rvPesquisa, 0).findViewById(R.id.rlLista).performClick();
        devolver(fatorRisco, pesquisaFator, fatores);
        escrever(fatorRisco, R.id.txtDescricao, "Montagem da laje na borda");
        return fatorRisco;
    }

    /** Saves the analysis and its condition, sends them from the list and returns the factor on the server. */
    private JsonNode salvarEEnviar(Activity principal, Intent intent, Activity cadastro, Intent novo, Activity fatorRisco) {
        // salvar waits at most 500 ms for the screen to finish, so this assertion turns a refused
        // save into an immediate failure.
        salvar(fatorRisco);
        assertTrue(fatorRisco.isFinishing());
        // Results are handed back from the inside out: factor into condition, then condition into
        // the list.
        devolver(cadastro, novo, fatorRisco);
        salvar(cadastro);
        devolver(principal, intent, cadastro);
        // Export is clicked twice: the first click asks to send the new project first, which
        // enviarProjeto answers; the second runs once the project is marked exported.
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        enviarProjeto(principal);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        // Waits until the store holds a condition, then takes the first risk factor of the first
        // condition, so each test must send exactly one.
        aguardar("a condição no servidor", () -> !servidor.loja().todos("condicoes_ambientais").isEmpty());
        return servidor.loja().todos("condicoes_ambientais").get(0).path("condicaoAmbientalFatoresRisco").get(0);
    }

    /**
     * Reads the name in a search row; row order is not assumed, so callers find positions by name.
     */
    private static String nomeNaLinha(Activity tela, int posicao) {
        return ((TextView) linha(tela, R.id.rvPesquisa, posicao).findViewById(R.id.tvNome)).getText().toString();
    }

    @Test
    public void epcsDoServidorEditadoEExcluidoNaPesquisaVaoComAAnalise() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        // The stored node is kept to check later that the edited EPC still has the server's id.
        ObjectNode rede = epcNoServidor(21, "Rede de proteção");
        epcNoServidor(22, "Guarda-corpo");
        menu(principal, R.id.nav_condicao_ambiental);
        // Opening the condition list triggers the import of the employer's EPCs; both must be
        // local before the search screen is opened.
        aguardar("os EPCs do empregador", () -> quantos(Epc.class) == 2);

        CadastroCondicaoAmbientalActivity cadastro = novaCondicao(principal);
        Intent intent = shadowOf(principal).getNextStartedActivityForResult().intent;
        Intent[] novo = new Intent[1];
        Activity fatorRisco = novaAnalise(cadastro, novo);

        clicar(fatorRisco, R.id.txtEpc);
        Intent pesquisa = shadowOf(fatorRisco).getNextStartedActivityForResult().intent;
        Activity epcs = Robolectric.buildActivity(SearchableEpcActivity.class, pesquisa).setup().get();
        RecyclerView lista = epcs.findViewById(R.id.rvPesquisa);
        aguardar("os dois EPCs", () -> lista.getAdapter().getItemCount() == 2);
        // Works out which of the two rows holds the net, since the test does not fix the list
        // order.
        int posRede = "Rede de proteção".equals(nomeNaLinha(epcs, 0)) ? 0 : 1;

        // Edited: an empty name is refused, then a new code and name are kept.
        linha(epcs, R.id.rvPesquisa, posRede).findViewById(R.id.imgEditar).performClick();
        // Idling lets the edit dialog show before ShadowDialog.getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // The dialog is filled from the stored EPC, so its code field shows 21.
        assertEquals("21", ((TextView) dialogo.findViewById(R.id.txtCodigo)).getText().toString());
        ((TextView) dialogo.findViewById(R.id.txtNome)).setText("");
        botao(dialogo, AlertDialog.BUTTON_POSITIVE);
        // With an empty name the positive button leaves the dialog open, which is how the refusal
        // is seen.
        assertTrue(dialogo.isShowing());
        ((TextView) dialogo.findViewById(R.id.txtCodigo)).setText("31");
        ((TextView) dialogo.findViewById(R.id.txtNome)).setText("Rede de proteção na periferia");
        botao(dialogo, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Rede de proteção na periferia", nomeNaLinha(epcs, posRede));

        // Removed: the other leaves the list after its confirmation.
        linha(epcs, R.id.rvPesquisa, 1 - posRede).findViewById(R.id.imgExcluir).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        botao(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, lista.getAdapter().getItemCount());
        // After the removal only the edited EPC is left, at row 0, and it is picked for the
        // analysis.
        linha(epcs, R.id.rvPesquisa, 0).findViewById(R.id.llItem).performClick();
        devolver(fatorRisco, pesquisa, epcs);

        // Expected on the server: one EPC with the original id but the edited name and code 31;
        // the removed one is absent.
        JsonNode epcsDoFator = salvarEEnviar(principal, intent, cadastro, novo[0], fatorRisco).path("epcs");
        assertEquals(1, epcsDoFator.size());
        assertEquals(rede.path("id").asText(), epcsDoFator.get(0).path("id").asText());
        assertEquals("Rede de proteção na periferia", epcsDoFator.get(0).path("nome").asText());
        assertEquals(31, epcsDoFator.get(0).path("codigo").asInt());
    }

    @Test
    public void comEpiDoEmpregadorLigadoAPesquisaDaAnaliseSoMostraOsEpisDoEmpregador() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        // A boolean client parameter with code 12 and value "1" for the project's client.
        parametroNoServidor(servidor, 12, "boolean", "1");
        epiDoEmpregadorNoServidor(1, "G");
        epiDoEmpregadorNoServidor(4, "M");
        // the PPE control list loads the "employer's PPE only" parameter; the condition list the employer's PPE
        menu(principal, R.id.nav_controle_epi);
        // The parameter arrives in the default shared preferences under the key built by
        // Preferencias.getParametroCliente(12); the wait ends once it reads true.
        aguardar("o parâmetro do empregador", () -> PreferenceManager.getDefaultSharedPreferences(principal)
                .getBoolean(Preferencias.getParametroCliente(12), false));
        menu(principal, R.id.nav_condicao_ambiental);
        // Both tables must be filled: the two employer PPE records and the PPE table they point
        // to.
        aguardar("os EPIs do empregador", () -> quantos(EpiEmpregador.class) == 2 && quantos(Epi.class) == 6);

        CadastroCondicaoAmbientalActivity cadastro = novaCondicao(principal);
        Intent intent = shadowOf(principal).getNextStartedActivityForResult().intent;
        Intent[] novo = new Intent[1];
        Activity fatorRisco = novaAnalise(cadastro, novo);
        clicar(fatorRisco, R.id.txtEpi);
        Intent pesquisa = shadowOf(fatorRisco).getNextStartedActivityForResult().intent;
        Activity epis = Robolectric.buildActivity(SearchableEpiEmpregadorActivity.class, pesquisa).setup().get();
        RecyclerView lista = epis.findViewById(R.id.rvPesquisa);
        // The search shows only the two employer PPE records.
        aguardar("os EPIs do empregador na pesquisa", () -> lista.getAdapter().getItemCount() == 2);
        // A TreeSet sorts the row texts, so the check does not depend on row order; each text is
        // the PPE name followed by its suffix in parentheses.
        java.util.Set<String> nomes = new java.util.TreeSet<>();
        for (int i = 0; i < 2; i++) {
            nomes.add(((TextView) linha(epis, R.id.rvPesquisa, i).findViewById(R.id.tvEquipamento)).getText().toString());
        }
        assertEquals("[Capacete de segurança (G), Luva de segurança (M)]", nomes.toString());
        // Finds the glove row whether it is first or second.
        int luva = ((TextView) linha(epis, R.id.rvPesquisa, 0).findViewById(R.id.tvEquipamento)).getText().toString().startsWith("Luva") ? 0 : 1;
        linha(epis, R.id.rvPesquisa, luva).findViewById(R.id.llItem).performClick();
        devolver(fatorRisco, pesquisa, epis);

        // Only the chosen glove is sent, and its equipamento field holds the name without the
        // suffix.
        JsonNode episDoFator = salvarEEnviar(principal, intent, cadastro, novo[0], fatorRisco).path("epis");
        assertEquals(1, episDoFator.size());
        assertEquals("Luva de segurança", episDoFator.get(0).path("equipamento").asText());
    }
}
