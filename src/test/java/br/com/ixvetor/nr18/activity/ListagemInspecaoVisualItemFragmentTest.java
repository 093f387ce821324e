/*
 * Exercises the inspection-findings list screen, hosted by Robolectric, against an in-process test
 * server. Findings reach the device in one of two ways: they are seeded straight into the server's
 * store and imported, or they are typed in the registration screen. The drawer then opens the
 * list. Assertions read the device through RotaSegurancaItemDao and the server through its store's
 * collections, so each test checks both sides of the sync. Every test starts its own server, signs
 * up a new account and creates a project before touching findings, because a finding carries the
 * selected project and the signed-in user. The public static helpers let other test classes drive
 * the same screens.
 */
package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.aguardarSegundoPlano;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.ServidorDeTeste.procurar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.dao.RotaSegurancaItemDao;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.navigation.NavigationView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servidor.Loja;
import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ListagemInspecaoVisualItemFragmentTest {

    /**
     * Set only once a test starts a server; it stays null if a test fails before that line, which
     * is why parar checks it.
     */
    private Servidor servidor;

    @After
    public void parar() {
        // Stops the server after each test so no server outlives the test that started it.
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** Creates a project through the drawer's "criar projeto" and the wizard, as the user does (TrabalhadorListagemFragmentTest). */
    public static void criarProjeto(PrincipalActivity principal, String nome) {
        br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.criarProjeto(principal, nome);
    }

    /** Opens a drawer item the way the user does: open the drawer, tap the item, the drawer closes. */
    public static <T extends Fragment> T abrirMenu(PrincipalActivity principal, int item, Class<T> tela) {
        DrawerLayout drawer = principal.findViewById(R.id.drawerPrincipal);
        // Passing false opens the drawer without animation so its state changes at once. The idle
        // call then runs the queued main-looper work, so the navigation view exists before its
        // menu is used.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        NavigationView nav = procurar(drawer, NavigationView.class, 0);
        // Fires the item's selection as a tap would, which makes the activity swap the fragment in
        // frameAtivo.
        nav.getMenu().performIdentifierAction(item, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        // The fragment swap is not immediate. This polls until frameAtivo holds an instance of the
        // requested class that has reached resumed, so the caller can safely read its view.
        aguardar("a tela do menu", () -> {
            Fragment f = principal.getSupportFragmentManager().findFragmentById(R.id.frameAtivo);
            return tela.isInstance(f) && f.isResumed();
        });
        // Cast through the class object so the caller gets the concrete fragment type without an
        // unchecked cast.
        return tela.cast(principal.getSupportFragmentManager().findFragmentById(R.id.frameAtivo));
    }

    /**
     * Builds a finding document in the shape stored in the server's rota_seguranca_item
     * collection. It reads Moblean's selected project and logged-in user, so it must be called
     * after sign-up and criarProjeto. The quando value sets the finding's time: in the first test
     * the finding with the larger value is listed first.
     */
    private ObjectNode apontamento(String id, String titulo, String local, long quando) {
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", id);
        doc.put("idProjeto", Moblean.getIdProjetoSelecionado().toString());
        doc.put("idUsuario", Moblean.getUsuarioLogado().getId().toString());
        doc.put("titulo", titulo);
        doc.put("descricao", "Encontrado na ronda: " + titulo);
        doc.put("local", local);
        doc.put("tipo", "Condição insegura");
        doc.put("aberto", true);
        doc.put("dataHoraApontamento", quando);
        doc.put("severidadeImpacto", 2);
        doc.put("severidadeProbabilidade", 2);
        doc.put("severidadeControle", 2);
        doc.put("ocorrencia", 1);
        return doc;
    }

    private static TextView texto(View linha, int id) {
        return linha.findViewById(id);
    }

    /**
     * Two imported findings are listed newest first. Concluding one changes its button, marks it
     * unsynced, and hides it unless concluded findings are shown. The mark-all-altered action then
     * clears the exported flag of an untouched finding.
     */
    @Test
    public void apontamentosImportadosSaoListadosEConcluidosEReabertos() {
        servidor = ServidorDeTeste.iniciar();
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        String cliente = Moblean.getClientePrincipal().getId().toString();
        // The second finding's time is 100000000 ms later than the first one's, so "Extintor
        // vencido" is expected in row 0 and "Guarda-corpo solto" (Laje 3) in row 1.
        servidor.loja().salvar("rota_seguranca_item", cliente, apontamento("b2000000-0000-4000-8000-000000000001", "Guarda-corpo solto", "Laje 3", 1765000000000L));
        servidor.loja().salvar("rota_seguranca_item", cliente, apontamento("b2000000-0000-4000-8000-000000000002", "Extintor vencido", "Almoxarifado", 1765100000000L));

        ListagemInspecaoVisualItemFragment fragment = abrirMenu(principal, R.id.nav_rotas, ListagemInspecaoVisualItemFragment.class);
        RecyclerView lista = fragment.getView().findViewById(R.id.rvRotas);
        aguardar("os apontamentos importados", () -> lista.getAdapter().getItemCount() == 2);
        // the screen's refreshes (environments, route import) reload the list when they end, hiding a finding concluded before
        aguardarSegundoPlano("as atualizações da tela");
        // The RecyclerView is not laid out on its own here. Measuring it and laying it out at
        // 1000x2000 creates the row views that getChildAt returns.
        lista.measure(0, 0); lista.layout(0, 0, 1000, 2000);
        View primeira = lista.getChildAt(0);
        assertEquals("Extintor vencido", texto(primeira, R.id.tvTitulo).getText().toString());
        assertEquals("Laje 3", texto(lista.getChildAt(1), R.id.tvLocal).getText().toString());
        // An imported finding matches the server, so its unsynced marker starts hidden.
        assertEquals(View.GONE, primeira.findViewById(R.id.ivNaoSincronizado).getVisibility());

        // Tapping the status button concludes the finding; the idle call runs the list refresh
        // that follows.
        primeira.findViewById(R.id.btnStatus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row's button now offers to reopen the finding, and the unsynced marker appears
        // because the change exists only on the device.
        assertEquals(principal.getString(R.string.reabrir), texto(lista.getChildAt(0), R.id.btnStatus).getText().toString());
        assertEquals(View.VISIBLE, lista.getChildAt(0).findViewById(R.id.ivNaoSincronizado).getVisibility());
        assertEquals(Boolean.FALSE, new RotaSegurancaItemDao().localizarPorId(java.util.UUID.fromString("b2000000-0000-4000-8000-000000000002")).getAberto());

        // Reloading the list with the default filter hides concluded findings, which drops the
        // count from 2 to 1.
        fragment.listar(null);
        assertEquals(1, lista.getAdapter().getItemCount());
        // The show-concluded menu toggle brings the concluded finding back, so the count is 2
        // again.
        shadowOf(principal).clickMenuItem(R.id.menu_mostrar_concluidos);
        assertEquals(2, lista.getAdapter().getItemCount());

        shadowOf(principal).clickMenuItem(R.id.menu_marcar_todos_alterados);
        // The first finding was never edited, yet it loses its exported flag, so the action covers
        // every finding and not only changed ones.
        assertEquals(false, new RotaSegurancaItemDao().localizarPorId(java.util.UUID.fromString("b2000000-0000-4000-8000-000000000001")).isExportado());
    }

    /**
     * Eleven findings are stored, but the list loads only ten. Mark-all must still reach the
     * eleventh, which has not been loaded.
     */
    @Test
    public void marcarTodosComoAlteradosAlcancaAsPaginasNaoCarregadas() {
        servidor = ServidorDeTeste.iniciar();
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        String cliente = Moblean.getClientePrincipal().getId().toString();
        for (int i = 1; i <= 11; i++) {
            // The id suffix is i padded to twelve digits (1 gives 000000000001, 11 gives
            // 000000000011). Each time adds i ms, so i = 1 is the oldest finding and falls outside
            // the first page.
            servidor.loja().salvar("rota_seguranca_item", cliente, apontamento(String.format("b2000000-0000-4000-8000-%012d", i), "Apontamento " + i, "Laje " + i, 1765000000000L + i));
        }
        java.util.UUID maisAntigo = java.util.UUID.fromString("b2000000-0000-4000-8000-000000000001");

        ListagemInspecaoVisualItemFragment fragment = abrirMenu(principal, R.id.nav_rotas, ListagemInspecaoVisualItemFragment.class);
        RecyclerView lista = fragment.getView().findViewById(R.id.rvRotas);
        // Waiting for the oldest finding in the DAO shows the import is complete. An item count of
        // 10 with 11 stored shows only one page is in the adapter.
        aguardar("os apontamentos importados", () -> new RotaSegurancaItemDao().localizarPorId(maisAntigo) != null && lista.getAdapter().getItemCount() == 10);
        aguardarSegundoPlano("as atualizações da tela");
        // Imported findings start flagged as exported, so the assertion that follows shows a real
        // change.
        assertTrue(new RotaSegurancaItemDao().localizarPorId(maisAntigo).isExportado());

        shadowOf(principal).clickMenuItem(R.id.menu_marcar_todos_alterados);
        assertFalse(new RotaSegurancaItemDao().localizarPorId(maisAntigo).isExportado());
    }

    /** A finding typed in the finding screen that the list's button opens. */
    public static void novoApontamento(PrincipalActivity principal, ListagemInspecaoVisualItemFragment fragment, String descricao, String local) {
        // The list's new button starts the registration activity, and the helper from
        // CadastroRotaSegurancaActivityTest builds it from the started intent.
        fragment.getView().findViewById(R.id.btnNovo).performClick();
        Activity cadastro = CadastroRotaSegurancaActivityTest.proxima(principal, CadastroRotaSegurancaItemActivity.class);
        escrever(cadastro, R.id.txtDescricao, descricao);
        escrever(cadastro, R.id.txtLocal, local);
        shadowOf(cadastro).clickMenuItem(R.id.menu_salvar);
        // The activity finishing after save is the signal that the finding was written; the next
        // call must not start before that.
        aguardar("o apontamento gravado", cadastro::isFinishing);
    }

    /** The export screen in route mode, from the list's menu. */
    private static ExportacaoActivity abrirExportacao(PrincipalActivity principal) {
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        return CadastroRotaSegurancaActivityTest.proxima(principal, ExportacaoActivity.class);
    }

    private static CheckBox caixa(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Two typed findings are exported with the report request set to cover all users. The server
     * receives both findings and one report request, and the device then has nothing left to
     * export.
     */
    @Test
    public void apontamentosExportadosComPedidoDeRelatorioDeTodosOsUsuarios() {
        servidor = ServidorDeTeste.iniciar();
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        ListagemInspecaoVisualItemFragment fragment = abrirMenu(principal, R.id.nav_rotas, ListagemInspecaoVisualItemFragment.class);
        novoApontamento(principal, fragment, "Guarda-corpo sem fixação", "Laje 3");
        novoApontamento(principal, fragment, "Extintor vencido", "Almoxarifado");

        ExportacaoActivity exportacao = abrirExportacao(principal);
        // During the trial, the report checkbox starts checked and the date-from field is shown.
        assertTrue(caixa(exportacao, R.id.ckGeracaoRelatorio).isChecked());
        assertEquals(View.VISIBLE, exportacao.findViewById(R.id.txtDataDe).getVisibility());
        caixa(exportacao, R.id.ckConsiderarTodosUsuarios).setChecked(true);
        clicar(exportacao, R.id.btnExportar);

        // The report request is the event awaited, so the findings are checked only after it
        // arrives.
        aguardar("a exportação", () -> servidor.loja().todos("relatorio_solicitado").size() == 1);
        assertEquals(2, servidor.loja().todos("rota_seguranca_item").size());
        assertTrue(servidor.loja().todos("rota_seguranca_item").stream().anyMatch(d -> "Almoxarifado".equals(d.path("local").asText())));
        ObjectNode pedido = servidor.loja().todos("relatorio_solicitado").get(0);
        assertEquals("inspecao_visual", pedido.path("tipo").asText());
        assertTrue(pedido.path("parametros").path("considerar_todos_usuarios").asBoolean());
        // After the export the DAO offers nothing more to export, so both findings were flagged as
        // exported on the device.
        aguardar("os apontamentos marcados como exportados", () -> new RotaSegurancaItemDao().listarParaExportacao().isEmpty());
    }

    @Test
    public void avaliacaoTerminadaDesligaORelatorioMasExportaOsApontamentos() {
        servidor = ServidorDeTeste.iniciar();
        // the server gives new accounts a trial that ended yesterday
        ObjectNode configuracao = servidor.loja().todos("configuracoes").get(0);
        // This is written to the only configuration document before sign-up, so the account
        // created next gets the ended trial.
        servidor.loja().salvar("configuracoes", null, configuracao.put("diasTeste", -1));
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        ListagemInspecaoVisualItemFragment fragment = abrirMenu(principal, R.id.nav_rotas, ListagemInspecaoVisualItemFragment.class);
        novoApontamento(principal, fragment, "Guarda-corpo sem fixação", "Laje 3");

        ExportacaoActivity exportacao = abrirExportacao(principal);
        CheckBox relatorio = caixa(exportacao, R.id.ckGeracaoRelatorio);
        // With the trial ended, the report option is unchecked, disabled, and labelled with the
        // unavailable message built from the report label.
        assertFalse(relatorio.isChecked());
        assertFalse(relatorio.isEnabled());
        assertEquals(String.format(exportacao.getString(R.string.variavel_indisponivel_avaliacao_finalizada), exportacao.getString(R.string.gerar_relatorio)), relatorio.getText().toString());
        clicar(exportacao, R.id.btnExportar);

        aguardar("a exportação", () -> servidor.loja().todos("rota_seguranca_item").size() == 1);
        // The export button showing again marks the end of the export. Only then can the empty
        // report-request collection prove that no request was sent, not that it was still on its
        // way.
        aguardar("o fim da exportação", () -> exportacao.findViewById(R.id.btnExportar).getVisibility() == View.VISIBLE);
        assertTrue(servidor.loja().todos("relatorio_solicitado").isEmpty());
    }
}
