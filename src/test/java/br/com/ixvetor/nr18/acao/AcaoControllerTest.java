package br.com.ixvetor.nr18.acao;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.abrir;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.devolver;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.salvar;
import static br.com.ixvetor.nr18.ips.IpsListagemFragmentTest.abrirMenu;
import static br.com.ixvetor.nr18.ips.IpsListagemFragmentTest.criarProjeto;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.ips.IpsApontamentoCadastroActivity;
import br.com.ixvetor.nr18.ips.IpsCadastroActivity;
import br.com.ixvetor.nr18.ips.IpsCategoria;
import br.com.ixvetor.nr18.ips.IpsCategoriaService;
import br.com.ixvetor.nr18.ips.IpsDesvioAdapter;
import br.com.ixvetor.nr18.ips.IpsDesvioCadastroActivity;
import br.com.ixvetor.nr18.ips.IpsListagemFragmentTest;

import fr.ganfra.materialspinner.MaterialSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import servidor.Servidor;

/**
 * Actions opened by other screens through AcaoController: the action form tied to its origin.
 */
@RunWith(RobolectricTestRunner.class)
public class AcaoControllerTest {

    private Servidor servidor;

    @Before
    public void processoPrincipal() {
        IpsListagemFragmentTest.processoDoApp();
    }

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    @Test
    public void desvioDoIpsAbreAcaoLigadaAEle() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Eva Prado", "eva@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Viaduto Oeste");
        abrirMenu(principal, R.id.nav_ips);
        aguardar("as categorias", () -> new IpsCategoriaService(principal).listar(true).size() > 1);
        clicar(principal, R.id.fabNovo);
        Activity cadastro = abrir(principal, IpsCadastroActivity.class);
        ((ViewPager) cadastro.findViewById(R.id.vpIps)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        clicar(cadastro, R.id.fabNovo);
        Activity apontamento = abrir(cadastro, IpsApontamentoCadastroActivity.class);
        clicar(apontamento, R.id.btnAdicionarDesvio);
        Activity desvio = abrir(apontamento, IpsDesvioCadastroActivity.class);
        escrever(desvio, R.id.txtDesvio, "Andaime sem rodapé");
        MaterialSpinner categorias = desvio.findViewById(R.id.spCategoria);
        int posicao = 1;
        while (!((IpsCategoria) categorias.getItemAtPosition(posicao)).isSelecionavel()) {
            posicao++;
        }
        categorias.setSelection(posicao);
        escrever(desvio, R.id.txtEfetivos, "1");
        salvar(desvio);
        devolver(apontamento, desvio);

        RecyclerView desvios = apontamento.findViewById(R.id.rvDesvios);
        desvios.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivMenuMais).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row's menu is a popup window of its own: its last window holds the list of options.
        List<View> janelas = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView opcoes = ServidorDeTeste.procurar(janelas.get(janelas.size() - 1), ListView.class, 0);
        for (int i = 0; i < opcoes.getAdapter().getCount(); i++) {
            if (((MenuItem) opcoes.getAdapter().getItem(i)).getItemId() == R.id.menu_acao) {
                opcoes.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Activity acao = abrir(apontamento, CadastroAcaoActivity.class);

        assertEquals(acao.getString(R.string.origem_variavel, Moblean.getNomeControleDesvios()), ((TextView) acao.findViewById(R.id.tvOrigem)).getText().toString());
        escrever(acao, R.id.txtOque, "Instalar rodapé no andaime");
        salvar(acao);
        devolver(apontamento, acao);

        List<Acao> acoes = new AcaoService().listarAtivosDoProjeto("");
        assertEquals(1, acoes.size());
        assertEquals(Moblean.getNomeControleDesvios(), acoes.get(0).getOrigem());
        assertEquals(((IpsDesvioAdapter) desvios.getAdapter()).getItens().get(0).getId(), acoes.get(0).getIdOrigem());
    }
}
