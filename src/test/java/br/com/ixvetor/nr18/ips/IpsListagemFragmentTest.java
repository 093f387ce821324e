/*
 * Robolectric tests that run the app's IPS list against a local test server, which each test
 * starts and the @After hook stops. A test signs up and logs in, creates a project through the
 * drawer wizard with criarProjeto, and saves IPS records straight into the server's store with
 * ipsDoServidor. It then opens the IPS drawer item with abrirMenu and polls with aguardar until
 * the list adapter shows them, since the import runs asynchronously. The static helpers are
 * visible outside the class; criarProjeto depends on abrirMenu and escolher.
 */
package br.com.ixvetor.nr18.ips;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import android.widget.AutoCompleteTextView;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.projeto.ProjetoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import servidor.Loja;
import servidor.Servidor;

/**
 * The IPS list: refreshed from the backend, new records through the FAB, exported to v2/ips.
 */
@RunWith(RobolectricTestRunner.class)
public class IpsListagemFragmentTest {

    private Servidor servidor;

    /**
     * Runs after every test, passed or failed; the null check covers a test that failed before it
     * started a server.
     */
    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** Picks a drawer item as the user does: opens the drawer, taps the item, the drawer closes. */
    public static Fragment abrirMenu(Activity principal, int item) {
        // The drawer is opened and closed with animation off (the false argument), and the main
        // looper is idled after each step so posted UI work runs before the next one.
        DrawerLayout drawer = principal.findViewById(R.id.drawerPrincipal);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        NavigationView navigationView = principal.findViewById(R.id.navPrincipal);
        // If the current drawer menu lacks the item, btnMostrarProjetos is tapped first, and the
        // action then runs on whatever menu that leaves.
        if (navigationView.getMenu().findItem(item) == null) {
            clicar(principal, R.id.btnMostrarProjetos);
        }
        // Runs the item's action as a tap would, reaching the activity's selection listener; flags
        // 0 means no special behaviour.
        navigationView.getMenu().performIdentifierAction(item, 0);
        // Robolectric draws nothing, so the drawer's closing slide never runs: it ends at once.
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns whatever fragment sits in frameAtivo after the looper drains; an item that
        // starts an activity instead, as nav_criar_projeto does, leaves this unrelated to the
        // action.
        return ((FragmentActivity) principal).getSupportFragmentManager().findFragmentById(R.id.frameAtivo);
    }

    /** Creates a project through the drawer's "criar estabelecimento" and the project wizard. */
    public static void criarProjeto(Activity principal, String nome) {
        // This item starts ProjetoActivity rather than swapping a fragment, so the intent is taken
        // from the shadow's queue of started activities.
        abrirMenu(principal, R.id.nav_criar_projeto);
        Intent intent = shadowOf(principal).getNextStartedActivity();
        assertEquals(ProjetoActivity.class.getName(), intent.getComponent().getClassName());
        // setup() drives create, start and resume; passing the intent hands the wizard any extras
        // the main screen set.
        Activity projeto = Robolectric.buildActivity(ProjetoActivity.class, intent).setup().get();
        escrever(projeto, R.id.txtNome, nome);
        clicar(projeto, R.id.btnContinuar);
        AutoCompleteTextView empregador = projeto.findViewById(R.id.txtEmpregador);
        // Picks the last row of the employer dropdown: with 3 rows the count is 3 and position 2
        // is chosen.
        escolher(empregador, empregador.getAdapter().getCount() - 1);
        clicar(projeto, R.id.btnContinuar);
        RadioGroup tipos = projeto.findViewById(R.id.rgTipos);
        tipos.check(0);
        clicar(projeto, R.id.btnContinuar);
        escrever(projeto, R.id.txtEndereco, "Rua das Obras");
        clicar(projeto, R.id.btnFinalizar);
        // A finishing activity shows the wizard accepted the final step and closed itself.
        assertEquals(true, projeto.isFinishing());
        // Activities built separately are not linked by Robolectric, so the wizard's result code
        // and intent are delivered to the main activity by hand, and the idle lets it handle them.
        shadowOf(principal).receiveResult(intent, shadowOf(projeto).getResultCode(), shadowOf(projeto).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // A selected project id shows the main activity took the wizard's result.
        assertNotNull(Moblean.getIdProjetoSelecionado());
    }

    /** Picks a row of a dropdown field as a tap on the open list does. */
    public static void escolher(AutoCompleteTextView campo, int posicao) {
        // The click opens the dropdown and the idle shows it; setListSelection then
        // performCompletion commit the highlighted row, including the item-click callback, as a
        // tap on it would.
        campo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        campo.setListSelection(posicao);
        campo.performCompletion();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An IPS that another device of the same user recorded, as the backend holds it. */
    static ObjectNode ipsDoServidor(String idProjeto, String idSetor, String idUsuario) {
        // Built with the server store's shared Jackson mapper, so fields come out as the store
        // would write them.
        ObjectNode ips = Loja.JSON.createObjectNode();
        ips.put("id", UUID.randomUUID().toString());
        // References are nested objects holding only an id.
        ips.putObject("projeto").put("id", idProjeto);
        ips.putObject("setor").put("id", idSetor);
        ips.putObject("usuarioAuditorPrincipal").put("id", idUsuario);
        // valueToTree turns the Date into whatever form the mapper is configured to write for
        // dates.
        ips.set("dataHora", Loja.JSON.valueToTree(new Date()));
        ips.put("tipo", "oportunidade");
        return ips;
    }

    @Test
    public void listaTrazDoServidorOsRegistrosDoProjeto() {
        // Each test starts a fresh server, so no records carry over between tests.
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Rita Lima", "rita@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Residencial Aurora");
        String idProjeto = Moblean.getIdProjetoSelecionado().toString();
        String tenant = Moblean.getClientePrincipal().getId().toString();
        // Sectors reach the server some time after the project is created, so the test polls until
        // at least one sector with this project's idObra is listed.
        aguardar("os setores do projeto no servidor", () -> !servidor.loja().listar("setor", tenant, Map.of("idObra", idProjeto), null).isEmpty());
        // Both records below use the first sector listed.
        String idSetor = servidor.loja().listar("setor", tenant, Map.of("idObra", idProjeto), null).get(0).path("id").asText();
        String idUsuario = Moblean.getUsuarioLogado().getId().toString();
        // Each call builds a new random id, so these are two distinct records, not one saved
        // twice.
        servidor.loja().salvar("ips", tenant, ipsDoServidor(idProjeto, idSetor, idUsuario));
        servidor.loja().salvar("ips", tenant, ipsDoServidor(idProjeto, idSetor, idUsuario));

        Fragment fragment = abrirMenu(principal, R.id.nav_ips);

        assertEquals(IpsListagemFragment.class, fragment.getClass());
        RecyclerView itens = fragment.getView().findViewById(R.id.rvItens);
        // The list fills asynchronously from the server; exactly 2 rows means both records, and
        // nothing else, were imported.
        aguardar("os registros importados", () -> itens.getAdapter().getItemCount() == 2);
        // The empty-list message must be hidden once rows exist.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.tvListaVazia).getVisibility());
        // the monthly goals loaded with the list keep their version, so the next load asks only for what is newer
        aguardar("a versão das metas", () -> androidx.preference.PreferenceManager.getDefaultSharedPreferences(principal)
                .getLong(br.com.ixvetor.utils.Preferencias.getParametroVersaoIpsMetaMes(), 0) > 0);
    }

    @Test
    public void buscaFiltraALista() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Rita Lima", "rita@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Residencial Aurora");
        String idProjeto = Moblean.getIdProjetoSelecionado().toString();
        String tenant = Moblean.getClientePrincipal().getId().toString();
        // The test expects project creation to have produced sectors with these two names.
        List<String> nomes = List.of("Estrutura e periferia", "Acessos e circulação");
        // A count of exactly 2 means each named sector exists once.
        aguardar("os setores do projeto no servidor", () -> servidor.loja().listar("setor", tenant, Map.of("idObra", idProjeto), null).stream()
                .filter(setor -> nomes.contains(setor.path("nome").asText())).count() == 2);
        String idUsuario = Moblean.getUsuarioLogado().getId().toString();
        // One record per matching sector, so the two records differ only in sector, id and a few
        // milliseconds of date.
        for (ObjectNode setor : servidor.loja().listar("setor", tenant, Map.of("idObra", idProjeto), null)) {
            if (nomes.contains(setor.path("nome").asText())) {
                servidor.loja().salvar("ips", tenant, ipsDoServidor(idProjeto, setor.path("id").asText(), idUsuario));
            }
        }

        Fragment fragment = abrirMenu(principal, R.id.nav_ips);
        RecyclerView itens = fragment.getView().findViewById(R.id.rvItens);
        aguardar("os registros importados", () -> itens.getAdapter().getItemCount() == 2);

        ((SearchView) shadowOf(principal).getOptionsMenu().findItem(R.id.menu_buscar).getActionView()).setQuery("periferia", false);
        // Both records share tipo "oportunidade" and the same user, so the single row left must
        // come from matching "periferia" against the sector named "Estrutura e periferia".
        aguardar("só o da periferia", () -> itens.getAdapter().getItemCount() == 1);
    }
}
