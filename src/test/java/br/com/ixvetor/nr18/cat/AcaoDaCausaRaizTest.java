/*
 * Checks that a cause marked present in an accident's root-cause checklist demands a "why" before
 * its action form opens, and that the saved action carries that cause's id both locally and on the
 * server. The path: an accident is registered on the test server, the client's parameter 44 is
 * stored there, and reselecting the project brings it into the shared preferences. The test then
 * walks from the accident list through the accident form, the analysis, the checklist of a group
 * and the action form. It saves the action, hands the result back and exports from the actions
 * menu. Order matters: the parameter must reach the preferences before the analysis screen is
 * opened.
 */
package br.com.ixvetor.nr18.cat;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.linha;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.menu;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.abrir;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.devolver;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.salvar;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.acao.Acao;
import br.com.ixvetor.nr18.acao.AcaoService;
import br.com.ixvetor.nr18.acao.CadastroAcaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.utils.Preferencias;
import servidor.Loja;
import servidor.Servidor;

/**
 * An action opened from an accident's root-cause analysis (the factors checklist of the norm that
 * the client's parameter 44 names): it asks for a "why" first, then opens the action form tied to
 * the cause.
 */
@RunWith(RobolectricTestRunner.class)
public class AcaoDaCausaRaizTest {

    /**
     * The norm id stored as the parameter's value; the wait compares it with what reaches the
     * preferences.
     */
    private static final String NR35 = "10000000-0000-4000-8000-000000000035";

    /**
     * Started in the test and stopped in parar when set.
     */
    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** The client's value for parameter 44 (the norm of the accident factors checklist), as the portal keeps it. */
    private void normaDosFatoresNoServidor(String idNorma) {
        // A random record id, with "valor" holding the norm id the preference must end up with.
        ObjectNode valor = Loja.JSON.createObjectNode().put("id", UUID.randomUUID().toString()).put("valor", idNorma);
        // The client id comes from the selected project, while the store key below is the
        // principal client's id.
        valor.putObject("cliente").put("id", Moblean.getProjetoSelecionado().getIdCliente().toString());
        // Marks the record as the default parameter with code 44 and type "inputText".
        valor.putObject("parametroPadrao").put("codigo", 44).put("tipo", "inputText");
        servidor.loja().salvar("parametros_cliente", Moblean.getClientePrincipal().getId().toString(), valor);
    }

    @Test
    public void causaDoAcidenteAbreAcaoLigadaAElaDepoisDeUmPorque() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ListagemAcidenteFragmentTest.registrarAcidente(servidor);
        normaDosFatoresNoServidor(NR35);
        // choosing the project again reloads the list's tables and the client's parameters
        menu(principal, Moblean.getIdProjetoSelecionado().hashCode());
        // The default "" keeps the condition false until the synced value is exactly the norm id.
        aguardar("a norma dos fatores", () -> NR35.equals(PreferenceManager.getDefaultSharedPreferences(principal)
                .getString(Preferencias.getParametroCliente(44), "")));

        // The accident form is started for a result, so its intent is taken from the for-result
        // queue.
        linha(principal, R.id.rvItens, 0).findViewById(R.id.llItem).performClick();
        Activity cadastro = Robolectric.buildActivity(CadastroAcidenteTrabalhoActivity.class,
                shadowOf(principal).getNextStartedActivityForResult().intent).setup().get();
        clicar(cadastro, R.id.fabAnaliseCausaRaiz);
        // abrir builds the screen the caller started, so this must follow the click that starts
        // it.
        Activity analise = abrir(cadastro, AnaliseCausaRaizActivity.class);
        linha(analise, R.id.rvGruposCausaRaiz, 0).performClick();
        Activity causas = abrir(analise, ListagemChecklistCausaRaizActivity.class);
        RecyclerView itens = causas.findViewById(R.id.rvItensChecklistCausaRaiz);
        // The first group of the norm's factors holds three causes.
        assertEquals(3, itens.getAdapter().getItemCount());

        // A cause marked as present needs one "why" before its actions.
        linha(itens, 1).findViewById(R.id.btnSim).performClick();
        // Idling the main looper lets the click's posted work redraw the row before it is read
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        linha(itens, 1).findViewById(R.id.btnMostrarAcao).performClick();
        // Asking for actions on a present cause with no "why" only shows this toast and opens
        // nothing.
        assertEquals("Você precisa preencher um dos porques!", ShadowToast.getTextOfLatestToast());
        TextView porque = linha(itens, 1).findViewById(R.id.txtPorqueUm);
        // The field is focused and then cleared so that its focus listener takes the typed "why";
        // setting the text alone is not what the code relies on.
        porque.requestFocus();
        porque.setText("Linha de vida sem ponto de ancoragem");
        porque.clearFocus();
        shadowOf(Looper.getMainLooper()).idle();

        // The same button now opens the action form, tied to this cause.
        linha(itens, 1).findViewById(R.id.btnMostrarAcao).performClick();
        Activity acao = abrir(causas, CadastroAcaoActivity.class);
        // The form shows the origin through the origem_variavel string.
        assertEquals(acao.getString(R.string.origem_variavel, "Análise de causa raiz"), ((TextView) acao.findViewById(R.id.tvOrigem)).getText().toString());
        escrever(acao, R.id.txtOque, "Instalar ponto de ancoragem certificado");
        salvar(acao);
        // The result is handed back to the checklist, which then updates the row's count.
        devolver(causas, acao);

        // The row with one action shows "1", while a row with none shows "+" in the same string.
        assertEquals(causas.getString(R.string.acoes_variavel, "1"), ((TextView) linha(itens, 1).findViewById(R.id.btnMostrarAcao)).getText().toString());
        assertEquals(causas.getString(R.string.acoes_variavel, "+"), ((TextView) linha(itens, 0).findViewById(R.id.btnMostrarAcao)).getText().toString());
        List<Acao> acoes = new AcaoService().listarAtivosDoProjeto("");
        // Exactly one active action exists, so get(0) below is that action.
        assertEquals(1, acoes.size());
        assertEquals("Análise de causa raiz", acoes.get(0).getOrigem());
        // The cause is read straight from its ORMLite table by the "why" typed above, which gives
        // the id the action must carry as its origin.
        AcidenteCausa causa = com.j256.ormlite.dao.DaoManager.<com.j256.ormlite.dao.Dao<AcidenteCausa, UUID>, AcidenteCausa>createDao(
                br.com.ixvetor.nr18.dao.BaseHelper.getInstance().getConnectionSource(), AcidenteCausa.class)
                .queryForEq("porque1", "Linha de vida sem ponto de ancoragem").get(0);
        assertEquals(causa.getId(), acoes.get(0).getIdOrigem());

        menu(principal, R.id.nav_acao);
        // Export runs from the actions screen, so the menu is switched before the export item is
        // clicked.
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        // Waits for any action on the server; with exactly one saved, get(0) below is that one.
        aguardar("a ação no servidor", () -> !servidor.loja().todos("acoes").isEmpty());
        ObjectNode enviada = servidor.loja().todos("acoes").get(0);
        assertEquals("Análise de causa raiz", enviada.path("origem").asText());
        assertEquals(causa.getId().toString(), enviada.path("idOrigem").asText());
    }
}
