/*
 * Robolectric test that records a deviation involving third parties inside one finding of a new
 * IPS, then exports it and checks what the server store received. Two third parties are created
 * from the search screen through its "new" dialog, one is picked and given a count of people
 * involved, and the deviation, finding and record are saved in turn. Export follows the same
 * prompt-then-export path as the record tests. The test checks both the IPS JSON and the
 * third-party collection.
 */
package br.com.ixvetor.nr18.ips;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.abrir;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.devolver;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.salvar;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.tocarLinha;
import static br.com.ixvetor.nr18.ips.IpsListagemFragmentTest.abrirMenu;
import static br.com.ixvetor.nr18.ips.IpsListagemFragmentTest.criarProjeto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.textfield.TextInputLayout;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.setor.SearchableSetorActivity;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.nr18.terceiro.TerceiroSearchableActivity;

import fr.ganfra.materialspinner.MaterialSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import servidor.Servidor;

/**
 * A deviation with third parties: new third parties added in the search, the deviation saved in
 * its finding, the third parties sent with POST v2/terceiros/multiplo before the IPS.
 */
@RunWith(RobolectricTestRunner.class)
public class IpsDesvioCadastroActivityTest {

    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** Fills and confirms the dialog the screen last showed. */
    private static void confirmarDialogo(int idCampo, String texto) {
        // getLatestDialog returns the most recently shown dialog, so this must run right after the
        // action that opens the dialog to be filled.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((TextView) dialogo.findViewById(idCampo)).setText(texto);
        ((AlertDialog) dialogo).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the positive button's handler posted, such as adding the row or
        // returning the value, before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void novoTerceiro(Activity pesquisa, String nome) {
        clicar(pesquisa, R.id.fabNovo);
        confirmarDialogo(R.id.txtNome, nome);
    }

    @Test
    public void desvioComTerceirosVaiAoServidorComOsTerceiros() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Davi Melo", "davi@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Ponte Leste");
        String tenant = Moblean.getClientePrincipal().getId().toString();
        String idProjeto = Moblean.getIdProjetoSelecionado().toString();
        aguardar("os setores do projeto no servidor", () -> !servidor.loja().listar("setor", tenant, Map.of("idObra", idProjeto), null).isEmpty());
        abrirMenu(principal, R.id.nav_ips);
        // The test waits for more than one category because the selection loop below starts at
        // position 1 and needs entries there.
        aguardar("as categorias", () -> new IpsCategoriaService(principal).listar(true).size() > 1);
        aguardar("os setores no aparelho", () -> !new SetorService().listarPorIdProjeto(Moblean.getIdProjetoSelecionado()).isEmpty());

        clicar(principal, R.id.fabNovo);
        Activity cadastro = abrir(principal, IpsCadastroActivity.class);
        clicar(cadastro, R.id.tvSetor);
        Activity setores = abrir(cadastro, SearchableSetorActivity.class);
        tocarLinha(setores, R.id.rvPesquisa, 0);
        devolver(cadastro, setores);
        ((ViewPager) cadastro.findViewById(R.id.vpIps)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        clicar(cadastro, R.id.fabNovo);
        Activity apontamento = abrir(cadastro, IpsApontamentoCadastroActivity.class);
        escrever(apontamento, R.id.txtEfetivos, "6");

        clicar(apontamento, R.id.btnAdicionarDesvio);
        Activity desvio = abrir(apontamento, IpsDesvioCadastroActivity.class);
        // Nothing typed: the deviation, its category and its count are checked.
        escrever(desvio, R.id.txtEfetivos, "");
        salvar(desvio);
        assertFalse(desvio.isFinishing());
        assertEquals(desvio.getString(R.string.desvio_e_obrigatorio), ((TextInputLayout) desvio.findViewById(R.id.tilDesvio)).getError());
        assertEquals(desvio.getString(R.string.selecione_a_categoria), ((MaterialSpinner) desvio.findViewById(R.id.spCategoria)).getError());

        escrever(desvio, R.id.txtDesvio, "Trabalhador sem cinto na borda da laje");
        clicar(desvio, R.id.rbAlto);
        MaterialSpinner categorias = desvio.findViewById(R.id.spCategoria);
        int posicao = 1;
        // Steps past entries that cannot be selected until it reaches the first one that can; the
        // loop has no upper bound and relies on the category wait above.
        while (!((IpsCategoria) categorias.getItemAtPosition(posicao)).isSelecionavel()) {
            posicao++;
        }
        categorias.setSelection(posicao);
        escrever(desvio, R.id.txtEfetivos, "2");

        clicar(desvio, R.id.txtTerceiro);
        Activity pesquisa = abrir(desvio, TerceiroSearchableActivity.class);
        novoTerceiro(pesquisa, "Construtora Alfa");
        novoTerceiro(pesquisa, "Elétrica Beta");
        RecyclerView terceiros = pesquisa.findViewById(R.id.rvPesquisa);
        // Both new third parties appear in the search list before one is picked.
        assertEquals(2, terceiros.getAdapter().getItemCount());
        tocarLinha(pesquisa, R.id.rvPesquisa, 0);
        devolver(desvio, pesquisa);
        // Returning a third party opens a dialog for the number of people involved; the 3 typed
        // here must come back in the JSON as qtdeTerceirosEnvolvidos.
        confirmarDialogo(R.id.txtQuantidade, "3");
        salvar(desvio);
        devolver(apontamento, desvio);
        RecyclerView desvios = apontamento.findViewById(R.id.rvDesvios);
        assertEquals(1, desvios.getAdapter().getItemCount());
        salvar(apontamento);
        devolver(cadastro, apontamento);
        salvar(cadastro);
        devolver(principal, cadastro);

        // This is the same export prompt as in gravarEEnviar, accepted here without checking its
        // text.
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        abrir(principal, ExportacaoActivity.class);
        aguardar("o projeto exportado", () -> Moblean.getProjetoSelecionado().isExportado());
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);

        String idIps = ((IpsCadastroActivity) cadastro).getIps().getId().toString();
        aguardar("o IPS no servidor", () -> servidor.loja().buscar("ips", tenant, idIps) != null);
        // Both third parties created in the search are sent to the server, even though only one
        // was attached to the deviation.
        assertEquals(2, servidor.loja().todos("terceiros").size());
        ObjectNode enviado = (ObjectNode) servidor.loja().buscar("ips", tenant, idIps).path("apontamentos").get(0).path("desvios").get(0);
        assertEquals("Trabalhador sem cinto na borda da laje", enviado.path("desvio").asText());
        // Choosing rbAlto is expected to reach the server as severity 3.
        assertEquals(3.0, enviado.path("severidade").asDouble(), 0);
        assertEquals(3, enviado.path("terceiros").get(0).path("qtdeTerceirosEnvolvidos").asInt());
        assertTrue(servidor.loja().todos("terceiros").stream().anyMatch(t -> "Construtora Alfa".equals(t.path("nome").asText())));
    }
}
