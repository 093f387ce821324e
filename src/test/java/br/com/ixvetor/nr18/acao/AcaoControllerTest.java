/*
 * Robolectric tests, each run against the local test backend, that drive a source record (an IPS
 * deviation, a checklist item, a visual-inspection finding or a photo-inspection photo) into
 * CadastroAcaoActivity. Each test then checks both the form's prefilled origin and the stored
 * action's link back to its source through AcaoService. Every test starts the backend first and
 * keeps it in servidor, which the @After method stops. Screens are reached by clicking as a user
 * would; escolherNoMenu and gravarAcao are the shared steps for picking from a row's popup menu
 * and for saving a new action form.
 */
package br.com.ixvetor.nr18.acao;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.projetoComChecklist;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.proxima;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.linha;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.abrir;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.devolver;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.salvar;
import static br.com.ixvetor.nr18.ips.IpsListagemFragmentTest.abrirMenu;
import static br.com.ixvetor.nr18.ips.IpsListagemFragmentTest.criarProjeto;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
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
import br.com.ixvetor.nr18.activity.ListagemChecklistValorActivity;
import br.com.ixvetor.nr18.activity.ListagemInspecaoVisualItemFragment;
import br.com.ixvetor.nr18.activity.ListagemInspecaoVisualItemFragmentTest;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.activity.PrincipalActivity;
import br.com.ixvetor.nr18.activity.SetorGrupoActivity;
import br.com.ixvetor.nr18.activity.SetoresActivity;
import br.com.ixvetor.nr18.adapter.ChecklistValorAdapter;
import br.com.ixvetor.nr18.adapter.RotaItemAdapter;
import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.nr18.bean.ChecklistValor;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaItem;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.checklist.ChecklistService;
import br.com.ixvetor.nr18.setor.SetorService;
import br.com.ixvetor.onsafety.inspecao_fotografica.activity.InspecaoFotograficaFragment;
import br.com.ixvetor.onsafety.inspecao_fotografica.activity.ListagemInspecaoFotograficaItemActivity;
import br.com.ixvetor.onsafety.inspecao_fotografica.activity.ListagemInspecaoFotograficaSetorActivity;
import br.com.ixvetor.onsafety.inspecao_fotografica.adapter.InspecaoFotograficaItemAdapter;
import br.com.ixvetor.utils.Funcoes;
import br.com.ixvetor.nr18.ips.IpsApontamentoCadastroActivity;
import br.com.ixvetor.nr18.ips.IpsCadastroActivity;
import br.com.ixvetor.nr18.ips.IpsCategoria;
import br.com.ixvetor.nr18.ips.IpsCategoriaService;
import br.com.ixvetor.nr18.ips.IpsDesvioAdapter;
import br.com.ixvetor.nr18.ips.IpsDesvioCadastroActivity;

import fr.ganfra.materialspinner.MaterialSpinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import servidor.Servidor;

/**
 * Actions opened by other screens through AcaoController: the action form tied to its origin.
 */
@RunWith(RobolectricTestRunner.class)
public class AcaoControllerTest {

    /**
     * Each test sets this in its first step, and it is stopped after the test; it stays null only
     * if starting the backend threw, hence the null check.
     */
    private Servidor servidor;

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
        // The categories load in the background; more than one must be listed because the search
        // for a selectable category starts at position 1.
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
        // Walks forward from position 1 to the first category whose isSelecionavel is true, so a
        // non-selectable entry is never chosen.
        while (!((IpsCategoria) categorias.getItemAtPosition(posicao)).isSelecionavel()) {
            posicao++;
        }
        categorias.setSelection(posicao);
        escrever(desvio, R.id.txtEfetivos, "1");
        salvar(desvio);
        devolver(apontamento, desvio);

        RecyclerView desvios = apontamento.findViewById(R.id.rvDesvios);
        // Row 0 holds the only deviation saved; its more-menu is opened and the action option is
        // picked through escolherNoMenu.
        escolherNoMenu(desvios.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivMenuMais), R.id.menu_acao);
        Activity acao = abrir(apontamento, CadastroAcaoActivity.class);

        // The origin label must be the origem_variavel string filled with Moblean's name for
        // deviation control.
        assertEquals(acao.getString(R.string.origem_variavel, Moblean.getNomeControleDesvios()), ((TextView) acao.findViewById(R.id.tvOrigem)).getText().toString());
        escrever(acao, R.id.txtOque, "Instalar rodapé no andaime");
        salvar(acao);
        devolver(apontamento, acao);

        // Exactly one action must exist, with that name as its origin and the saved deviation's id
        // as its origin id.
        List<Acao> acoes = new AcaoService().listarAtivosDoProjeto("");
        assertEquals(1, acoes.size());
        assertEquals(Moblean.getNomeControleDesvios(), acoes.get(0).getOrigem());
        assertEquals(((IpsDesvioAdapter) desvios.getAdapter()).getItens().get(0).getId(), acoes.get(0).getIdOrigem());
    }

    /** Opens a row's "more" menu and picks an option: the popup is a window of its own, the last one. */
    static void escolherNoMenu(View mais, int opcao) {
        // The click opens the popup, and the idle lets the main looper show it before the window
        // list is read.
        mais.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // WindowManagerGlobal's private mViews list, read by reflection, holds the attached root
        // views in order; the menu items are in the first ListView under the final one.
        List<View> janelas = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView opcoes = ServidorDeTeste.procurar(janelas.get(janelas.size() - 1), ListView.class, 0);
        // Each adapter position whose MenuItem id equals opcao is clicked with no break, so a
        // duplicated id would be clicked more than once and an absent id clicks nothing.
        for (int i = 0; i < opcoes.getAdapter().getCount(); i++) {
            if (((MenuItem) opcoes.getAdapter().getItem(i)).getItemId() == opcao) {
                opcoes.performItemClick(null, i, 0);
            }
        }
        // Drains the main looper so the selection's handlers run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The action form opened by the caller, its "what" typed and saved, its result handed back. */
    private static void gravarAcao(Activity chamador, String oque) {
        Activity acao = abrir(chamador, CadastroAcaoActivity.class);
        escrever(acao, R.id.txtOque, oque);
        salvar(acao);
        devolver(chamador, acao);
    }

    @Test
    public void itemDoChecklistAbreAcaoComOAmbienteEOItemQueNaoSaiDaAcao() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = projetoComChecklist(servidor).get();
        clicar(principal, R.id.btnContinuar);
        // Each screen is built by hand from the intent that proxima returns for the previous one,
        // because Robolectric does not launch started activities by itself.
        SetoresActivity setores = Robolectric.buildActivity(SetoresActivity.class, proxima(principal, SetoresActivity.class)).setup().get();
        linha(setores, R.id.rvSetores, 0).performClick();
        SetorGrupoActivity grupos = Robolectric.buildActivity(SetorGrupoActivity.class, proxima(setores, SetorGrupoActivity.class)).setup().get();
        RecyclerView rvGrupos = ServidorDeTeste.procurar(grupos.getWindow().getDecorView(), RecyclerView.class, 0);
        // Under Robolectric the list is not laid out on its own, so it is measured and laid out at
        // 1000 by 4000 pixels; without this, getChildAt(0) would have no row to click.
        rvGrupos.measure(0, 0);
        rvGrupos.layout(0, 0, 1000, 4000);
        rvGrupos.getChildAt(0).performClick();
        Activity itens = Robolectric.buildActivity(ListagemChecklistValorActivity.class, proxima(grupos, ListagemChecklistValorActivity.class)).setup().get();
        // The items list is found as the first RecyclerView in the window, and its id is then used
        // to address its rows.
        int idLista = ServidorDeTeste.procurar(itens.getWindow().getDecorView(), RecyclerView.class, 0).getId();
        // The second row (index 1) is the item under test; its sector and checklist are loaded to
        // build the expected texts.
        ChecklistValor valor = ((ChecklistValorAdapter) ((RecyclerView) itens.findViewById(idLista)).getAdapter()).getChecklistsValor().get(1);
        Setor setor = new SetorService().localizar(valor.getIdSetor());
        Checklist item = new ChecklistService().localizar(valor.getIdChecklist());

        linha(itens, idLista, 1).findViewById(R.id.btnMostrarAcao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity acao = abrir(itens, CadastroAcaoActivity.class);
        // The form comes prefilled from the item: a fixed origin, the row's sector name code, and
        // one reference that joins the checklist's NR id and description with " - ".
        assertEquals("Origem: Checklist", texto(acao, R.id.tvOrigem));
        assertEquals(setor.getNomeCodigo(), texto(acao, R.id.txtSetor));
        TextView referencia = linha(acao, R.id.rvReferencias, 0).findViewById(R.id.txtChecklist);
        assertEquals(item.getIdNr() + " - " + item.getDescricao(), referencia.getText().toString());
        // Tapping the reference opens a dialog whose negative button is pressed; the app answers
        // with the asserted message, and the list keeps its 2 references.
        referencia.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Por ter origem em Checklist, esta referência não pode ser removida", ServidorDeTeste.mensagem(acao));
        assertEquals(2, ((RecyclerView) acao.findViewById(R.id.rvReferencias)).getAdapter().getItemCount());
        escrever(acao, R.id.txtOque, "Instalar guarda-corpo");
        salvar(acao);
        devolver(itens, acao);
        // The row's button reports how many actions the item has, here 1 after the save.
        assertEquals("Ações (1)", ((TextView) linha(itens, idLista, 1).findViewById(R.id.btnMostrarAcao)).getText().toString());

        // With an action already there, the item lists it and "Nova" opens another one.
        linha(itens, idLista, 1).findViewById(R.id.btnMostrarAcao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        gravarAcao(itens, "Treinar equipe da laje");
        // The second saved action brings the label to 2, and both actions are found by the
        // checklist value's id, with the first one still tied to the row's sector.
        assertEquals("Ações (2)", ((TextView) linha(itens, idLista, 1).findViewById(R.id.btnMostrarAcao)).getText().toString());
        List<Acao> acoes = new AcaoService().listarPorOrigem(valor.getId());
        assertEquals(2, acoes.size());
        assertEquals(setor.getId(), acoes.get(0).getSetorOnde().getId());
    }

    @Test
    public void apontamentoDaInspecaoVisualAbreAcaoNovaOuAJaLigadaAEle() {
        servidor = ServidorDeTeste.iniciar();
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        ListagemInspecaoVisualItemFragmentTest.criarProjeto(principal, "Obra Centro");
        ListagemInspecaoVisualItemFragment fragment = ListagemInspecaoVisualItemFragmentTest.abrirMenu(principal, R.id.nav_rotas, ListagemInspecaoVisualItemFragment.class);
        ListagemInspecaoVisualItemFragmentTest.novoApontamento(principal, fragment, "Guarda-corpo sem fixação", "Laje 3");
        ListagemInspecaoVisualItemFragmentTest.novoApontamento(principal, fragment, "Extintor vencido", "Almoxarifado");
        fragment.listar("");
        // listar refreshes the fragment and the adapter fills asynchronously, so the test waits
        // for both findings to show.
        aguardar("os apontamentos", () -> ((RecyclerView) principal.findViewById(R.id.rvRotas)).getAdapter().getItemCount() == 2);

        // Row 1 gets the action; row 0 is left without one so the two labels can be compared.
        linha(principal, R.id.rvRotas, 1).findViewById(R.id.btnAcao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity acao = abrir(principal, CadastroAcaoActivity.class);
        assertEquals("Origem: Inspeção visual", texto(acao, R.id.tvOrigem));
        escrever(acao, R.id.txtOque, "Fixar guarda-corpo");
        salvar(acao);
        devolver(principal, acao);
        // The label updates in the background: "Ações (1)" for the row with one action, while row
        // 0, with none, reads "Ações (+)".
        aguardar("a ação na linha", () -> "Ações (1)".equals(((TextView) linha(principal, R.id.rvRotas, 1).findViewById(R.id.btnAcao)).getText().toString()));
        assertEquals("Ações (+)", ((TextView) linha(principal, R.id.rvRotas, 0).findViewById(R.id.btnAcao)).getText().toString());

        // The finding's list of actions: a tap on the action opens it for editing.
        linha(principal, R.id.rvRotas, 1).findViewById(R.id.btnAcao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog lista = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView acoes = lista.findViewById(R.id.recyclerView);
        // The dialog's list gets the same manual measure and layout so its first row exists to be
        // clicked.
        acoes.measure(0, 0);
        acoes.layout(0, 0, 1000, 2000);
        acoes.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity edicao = abrir(principal, CadastroAcaoActivity.class);
        assertEquals("Fixar guarda-corpo", texto(edicao, R.id.txtOque));
        assertEquals("Origem: Inspeção visual", texto(edicao, R.id.tvOrigem));
        // Opening the saved action for editing adds no action: row 1's finding still has exactly
        // one.
        assertEquals(1, new AcaoService().listarPorOrigem(((RotaItemAdapter) ((RecyclerView) principal.findViewById(R.id.rvRotas)).getAdapter()).getRotaItens().get(1).getId()).size());
    }

    @Test
    public void fotoDaInspecaoFotograficaAbreAcaoLigadaAElaEAoAmbiente() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        ListagemInspecaoVisualItemFragmentTest.criarProjeto(principal, "Obra Centro");
        InspecaoFotograficaFragment fragment = ListagemInspecaoVisualItemFragmentTest.abrirMenu(principal, R.id.nav_inspecao_fotografica, InspecaoFotograficaFragment.class);
        fragment.getView().findViewById(R.id.btnNovo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity setores = abrir(principal, ListagemInspecaoFotograficaSetorActivity.class);
        RecyclerView rvSetores = ServidorDeTeste.procurar(setores.getWindow().getDecorView(), RecyclerView.class, 0);
        // The sectors load asynchronously, so the test waits for an adapter with at least one row.
        aguardar("os ambientes", () -> rvSetores.getAdapter() != null && rvSetores.getAdapter().getItemCount() > 0);
        linha(setores, rvSetores.getId(), 0).findViewById(R.id.llSetores).performClick();
        // The controller is kept so the photo list's activity can be paused and resumed after the
        // gallery pick.
        ActivityController<ListagemInspecaoFotograficaItemActivity> controle = Robolectric.buildActivity(ListagemInspecaoFotograficaItemActivity.class,
                shadowOf(setores).getNextStartedActivity()).setup();
        Activity fotos = controle.get();
        // The chosen sector is read back from the intent's parametro_id_setor extra, converted by
        // Funcoes.getValorUUID, to check the form's sector text.
        Setor setor = new SetorService().localizar(Funcoes.getValorUUID(fotos.getIntent().getStringExtra("parametro_id_setor")));
        ListagemAcaoFragmentTest.cameraEGaleria();
        ListagemAcaoFragmentTest.escolherNaGaleria(fotos, R.id.btnGaleria, 2);
        // Cycles the activity through pause and resume before waiting for the two picked photos to
        // appear as rows.
        controle.pause().resume();
        aguardar("as fotos", () -> ((RecyclerView) fotos.findViewById(R.id.rvItens)).getAdapter().getItemCount() == 2);

        // Each photo gets its own action: the first one with the form checked step by step, the
        // second one through gravarAcao.
        escolherNoMenu(linha(fotos, R.id.rvItens, 0).findViewById(R.id.ivMenuMais), R.id.menu_acoes);
        Activity acao = abrir(fotos, CadastroAcaoActivity.class);
        assertEquals("Origem: Inspeção fotográfica", texto(acao, R.id.tvOrigem));
        assertEquals(setor.getNomeCodigo(), texto(acao, R.id.txtSetor));
        escrever(acao, R.id.txtOque, "Limpar rota de fuga");
        salvar(acao);
        devolver(fotos, acao);
        escolherNoMenu(linha(fotos, R.id.rvItens, 1).findViewById(R.id.ivMenuMais), R.id.menu_acoes);
        gravarAcao(fotos, "Sinalizar rota de fuga");

        // Every listed photo must own exactly one action with the photo-inspection origin, so two
        // actions attached to the same photo would fail here.
        List<InspecaoFotograficaItem> itens = ((InspecaoFotograficaItemAdapter) ((RecyclerView) fotos.findViewById(R.id.rvItens)).getAdapter()).getItens();
        for (InspecaoFotograficaItem item : itens) {
            List<Acao> acoes = new AcaoService().listarPorOrigem(item.getId());
            assertEquals(1, acoes.size());
            assertEquals("Inspeção fotográfica", acoes.get(0).getOrigem());
        }
    }
}
