/*
 * Checks which training models the model search lists for the DDS form and for the training form,
 * by driving the real screens under Robolectric against a local test server. pesquisaDeModelos
 * opens a new held-training record from the list currently shown, then its model search, and also
 * hands back the search's starting intent through a one-slot array. novoModelo creates and saves a
 * model from inside a search and returns the result to that search. modelos reads the search's
 * rows into a sorted map. The test saves one model from each form, then reopens the DDS search to
 * see both.
 */
package br.com.ixvetor.nr18.treinamento;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.linha;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.criarProjeto;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.devolver;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.menu;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.proxima;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import servidor.Servidor;

/**
 * The DDS rule in the model search (TreinamentoService.removeDdsCodeIfNeeded): a DDS model, which
 * takes the DDS code, is listed in the DDS form's search and left out of the training form's.
 */
@RunWith(RobolectricTestRunner.class)
public class TreinamentoModeloDdsTest {

    /**
     * Set only once the test starts the server, so it stays null if the test fails before then.
     */
    private Servidor servidor;

    @After
    public void parar() {
        // The null check keeps a failure before startup from turning into a second error in
        // teardown.
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** Opens a new record from the list's button and its model search. */
    private static Activity pesquisaDeModelos(Activity principal, Intent[] pedido) {
        // Robolectric does not launch the activities a screen starts, so each next screen is built
        // from the intent that proxima picks up from the one before.
        clicar(principal, R.id.fabNovo);
        Intent intent = proxima(principal, TreinamentoRealizadoCadastroActivity.class);
        Activity cadastro = Robolectric.buildActivity(TreinamentoRealizadoCadastroActivity.class, intent).setup().get();
        clicar(cadastro, R.id.btnCarregarModelo);
        // The intent is written into the caller's array so the test can check its action as well
        // as receive the built search screen.
        pedido[0] = proxima(cadastro, TreinamentoSearchableActivity.class);
        return Robolectric.buildActivity(TreinamentoSearchableActivity.class, pedido[0]).setup().get();
    }

    /**
     * Types a 00:15 duration with the description, because a model is saved with both fields
     * filled.
     */
    private static void novoModelo(Activity pesquisa, String descricao) {
        clicar(pesquisa, R.id.fabNovo);
        Intent intent = proxima(pesquisa, TreinamentoCadastroActivity.class);
        Activity modelo = Robolectric.buildActivity(TreinamentoCadastroActivity.class, intent).setup().get();
        escrever(modelo, R.id.txtDescricao, descricao);
        escrever(modelo, R.id.txtDuracaoHoras, "00:15");
        shadowOf(modelo).clickMenuItem(R.id.menu_salvar);
        // Saving may not finish the form at once, so the helper polls isFinishing before handing
        // the result back; otherwise the search would get no result.
        aguardar("o modelo salvo", modelo::isFinishing);
        devolver(pesquisa, intent, modelo);
    }

    /** The model search's rows: description → code line (empty when the row shows no code). */
    private static java.util.Map<String, String> modelos(Activity pesquisa) {
        // A TreeMap keeps descriptions sorted, so the key list compared later does not depend on
        // row order. Two rows with the same description collapse into one key, and the later row's
        // code wins.
        java.util.Map<String, String> modelos = new java.util.TreeMap<>();
        // The adapter's count is read on every pass, and linha fetches row i of the list.
        for (int i = 0; i < ((RecyclerView) pesquisa.findViewById(R.id.rvPesquisa)).getAdapter().getItemCount(); i++) {
            View linha = linha(pesquisa, R.id.rvPesquisa, i);
            TextView codigo = linha.findViewById(R.id.tvCodigo);
            // A hidden code view is recorded as an empty string, so a row without a code still
            // shows up as a key.
            modelos.put(((TextView) linha.findViewById(R.id.tvDescricao)).getText().toString(), codigo.getVisibility() == View.VISIBLE ? codigo.getText().toString() : "");
        }
        return modelos;
    }

    @Test
    public void modeloDeDdsSoApareceNaPesquisaDoDds() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        menu(principal, R.id.nav_dds);
        // The model search is opened only after the local code service returns five codes, which
        // the DDS model's code line depends on.
        aguardar("os códigos", () -> new TreinamentoCodigoService(principal).getTreinamentoCodigos().size() == 5);

        Intent[] pedido = new Intent[1];
        Activity dds = pesquisaDeModelos(principal, pedido);
        // Only a search started from the DDS list carries this action.
        assertEquals("action_dds", pedido[0].getAction());
        novoModelo(dds, "DDS - Uso do cinto na laje");
        // The model saved from the DDS search shows a code line beginning "9999 - ", the DDS code.
        assertTrue(modelos(dds).get("DDS - Uso do cinto na laje").startsWith("9999 - "));

        // the training form's search (listed again once a model is saved there) leaves it out
        menu(principal, R.id.nav_treinamento);
        // pedido is reused here and its action is not checked for the training form.
        Activity treinamento = pesquisaDeModelos(principal, pedido);
        novoModelo(treinamento, "Uso de andaimes");
        // Only the model saved here is listed, so the DDS model is left out of this search.
        assertEquals(List.of("Uso de andaimes"), new ArrayList<>(modelos(treinamento).keySet()));

        menu(principal, R.id.nav_dds);
        Activity outraVez = pesquisaDeModelos(principal, pedido);
        // Polled rather than read once, because the reopened list may fill after the screen is
        // built. Both models are expected, so the training model is also listed in the DDS search.
        aguardar("os dois modelos no DDS", () -> modelos(outraVez).keySet().equals(Set.of("DDS - Uso do cinto na laje", "Uso de andaimes")));
    }
}
