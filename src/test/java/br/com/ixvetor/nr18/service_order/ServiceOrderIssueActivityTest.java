package br.com.ixvetor.nr18.service_order;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.criarProjeto;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.menu;
import static br.com.ixvetor.nr18.service_order.ServiceOrderListingFragmentTest.linhas;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.mensagem;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.devolver;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.proxima;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.AssinaturaActivity;
import br.com.ixvetor.nr18.activity.CadastroRotaSegurancaActivityTest;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.ObraDao;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.mte.OcupacaoProjeto;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import servidor.Loja;
import servidor.Servidor;

/** Issuing service orders from the launcher against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ServiceOrderIssueActivityTest {

    private Servidor servidor;
    private Activity principal;
    private ActivityController<? extends Activity> controlePrincipal;

    @Before
    public void processo() {
        ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().getApplicationInfo().processName);
    }

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    private Obra entrarComProjeto(String projeto) {
        servidor = ServidorDeTeste.iniciar();
        controlePrincipal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1");
        principal = controlePrincipal.get();
        criarProjeto(principal, projeto);
        return Moblean.getProjetoSelecionado();
    }

    private String cliente() {
        return Moblean.getClientePrincipal().getId().toString();
    }

    /** A worker of a role and a GHE, as the web system registers it on the server. */
    private ObjectNode trabalhador(String nome, String matricula, String papeis, Obra projeto, ObjectNode funcao) {
        ObjectNode doc = trabalhador(nome, matricula, papeis, projeto);
        doc.putObject("ocupacaoProjeto").put("id", funcao.path("id").asText());
        ObjectNode ghe = doc.putObject("gheTransient");
        ghe.put("id", UUID.nameUUIDFromBytes(funcao.path("id").asText().getBytes()).toString());
        ghe.put("nome", "GHE " + funcao.path("descricao").asText());
        ghe.putObject("estabelecimento").put("id", projeto.getId().toString());
        return servidor.loja().salvar("trabalhadores", cliente(), doc);
    }

    /** A role of the project. */
    private ObjectNode funcao(String descricao, Obra projeto) {
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", UUID.randomUUID().toString());
        doc.put("descricao", descricao);
        doc.putObject("projeto").put("id", projeto.getId().toString());
        return doc;
    }

    /** A worker as the web system registers it on the server. */
    private ObjectNode trabalhador(String nome, String matricula, String papeis, Obra projeto) {
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", UUID.randomUUID().toString());
        doc.put("nome", nome);
        doc.put("matricula", matricula);
        doc.put("papeis", papeis);
        doc.putObject("projeto").put("id", projeto.getId().toString());
        return servidor.loja().salvar("trabalhadores", cliente(), doc);
    }

    /** A service order written on the web system. */
    private ObjectNode ordem(String nome, ObjectNode... funcoes) {
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", UUID.randomUUID().toString());
        doc.put("name", nome);
        doc.put("duties", "Executar alvenaria");
        doc.put("forbidden", "Trabalhar sem EPI");
        doc.put("createdAt", "2026-12-01T08:00:00.000");
        doc.putObject("employer").put("id", Moblean.getProjetoSelecionado().getIdCliente().toString());
        for (ObjectNode funcao : funcoes) {
            doc.withArray("roles").add(funcao);
        }
        return servidor.loja().salvar("service_orders", cliente(), doc);
    }

    /** An order issued to a worker on the web system, not signed yet. */
    private ObjectNode emitida(ObjectNode ordem, ObjectNode trabalhador, ObjectNode responsavel) {
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", UUID.randomUUID().toString());
        doc.putObject("serviceOrder").put("id", ordem.path("id").asText());
        doc.putObject("employee").put("id", trabalhador.path("id").asText());
        doc.putObject("responsible").put("id", responsavel.path("id").asText());
        doc.put("createdAt", "2026-12-02T09:30:00.000");
        return servidor.loja().salvar("service_order_employees", cliente(), doc);
    }

    @Test
    public void emiteAsOrdensAosTrabalhadoresDaFuncaoEExportaAoServidor() {
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode pedreiro = funcao("Pedreiro", centro);
        ObjectNode pintor = funcao("Pintor", centro);
        ordem("OS Pedreiro", pedreiro);
        ObjectNode rui = trabalhador("Rui Mendes", "0042", "trabalhador", centro, pedreiro);
        ObjectNode bia = trabalhador("Beatriz Lima", "0007", "trabalhador", centro, pedreiro);
        ObjectNode caio = trabalhador("Caio Prado", "0100", "trabalhador", centro, pintor);
        ObjectNode eng = trabalhador("Eng. Paulo Castro", "0001", "trabalhador", centro, pedreiro);
        menu(principal, R.id.nav_service_order);
        aguardar("os trabalhadores e a ordem da função", () -> temOrdem(pedreiro)
                && new br.com.ixvetor.nr18.trabalhador.TrabalhadorService().localizar(UUID.fromString(eng.path("id").asText())) != null);

        clicar(principal, R.id.fabNovo);
        Intent intent = proxima(principal, ServiceOrderIssueActivity.class);
        controlePrincipal.pause();
        Activity emissao = Robolectric.buildActivity(ServiceOrderIssueActivity.class, intent).setup().get();
        clicar(emissao, R.id.imgSearch);
        escolher(emissao, new Intent().putExtra("idPesquisa", eng.path("id").asText()));
        assertEquals("Eng. Paulo Castro", ((TextView) emissao.findViewById(R.id.txtResponsible)).getText().toString());
        linhasEmissao(emissao);
        ((RecyclerView) emissao.findViewById(R.id.rvEmployees)).getChildAt(0).findViewById(R.id.imgAdd).performClick();
        escolher(emissao, new Intent().putExtra("idsPesquisa", new String[]{rui.path("id").asText(), bia.path("id").asText(), caio.path("id").asText()}));
        linhasEmissao(emissao);

        // Caio's role has no service order: the save is refused until he is removed.
        shadowOf(emissao).clickMenuItem(R.id.menu_salvar);
        aguardar("o aviso", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(emissao.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        RecyclerView lista = emissao.findViewById(R.id.rvEmployees);
        int posicaoCaio = linhasEmissao(emissao).indexOf("Caio Prado");
        lista.getChildAt(posicaoCaio).findViewById(R.id.imgRemove).performClick();
        linhasEmissao(emissao);

        shadowOf(emissao).clickMenuItem(R.id.menu_salvar);
        aguardar("a emissão", emissao::isFinishing);
        controlePrincipal.resume();
        aguardar("as ordens emitidas", () -> linhas(principal).size() == 2);
        assertEquals(List.of("Beatriz Lima | 0007 | Responsável: Eng. Paulo Castro *", "Rui Mendes | 0042 | Responsável: Eng. Paulo Castro *"), linhas(principal));

        // The project made on the phone goes first, as the export offers.
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(ExportacaoActivity.class, proxima(principal, ExportacaoActivity.class)).setup();
        aguardar("o projeto enviado", () -> new ObraDao().localizarPorId(centro.getId()).isExportado());
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        aguardar("as ordens no servidor", () -> servidor.loja().listar("service_order_employees", cliente(), Map.of(), null).size() == 2);
        aguardar("as ordens exportadas", () -> linhas(principal).stream().noneMatch(l -> l.endsWith("*")));
        for (ObjectNode doc : servidor.loja().listar("service_order_employees", cliente(), Map.of(), null)) {
            assertEquals(eng.path("id").asText(), doc.path("responsible").path("id").asText());
            assertTrue(List.of(rui.path("id").asText(), bia.path("id").asText()).contains(doc.path("employee").path("id").asText()));
        }
    }

    @Test
    public void oResponsavelAssinaAoEmitirEAAssinaturaVaiComAsOrdens() {
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode pedreiro = funcao("Pedreiro", centro);
        ordem("OS Pedreiro", pedreiro);
        ObjectNode rui = trabalhador("Rui Mendes", "0042", "trabalhador", centro, pedreiro);
        ObjectNode bia = trabalhador("Beatriz Lima", "0007", "trabalhador", centro, pedreiro);
        ObjectNode eng = trabalhador("Eng. Paulo Castro", "0001", "trabalhador", centro, pedreiro);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        menu(principal, R.id.nav_service_order);
        aguardar("os trabalhadores e a ordem da função", () -> temOrdem(pedreiro)
                && new br.com.ixvetor.nr18.trabalhador.TrabalhadorService().localizar(UUID.fromString(eng.path("id").asText())) != null);
        clicar(principal, R.id.fabNovo);
        Intent intent = proxima(principal, ServiceOrderIssueActivity.class);
        controlePrincipal.pause();
        Activity emissao = Robolectric.buildActivity(ServiceOrderIssueActivity.class, intent).setup().get();

        // No responsible chosen yet: there is nobody to sign.
        clicar(emissao, R.id.btnSignResponsible);
        assertEquals("Selecione um responsável antes de tentar assinar", mensagem(emissao));
        clicar(emissao, R.id.imgSearch);
        escolher(emissao, new Intent().putExtra("idPesquisa", eng.path("id").asText()));
        clicar(emissao, R.id.btnSignResponsible);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        // The e-mail link is not offered while issuing; the responsible draws his signature.
        dialogo.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(emissao.getString(R.string.email_not_allowed_when_issuing_os), mensagem(emissao));
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent pedido = proxima(emissao, AssinaturaActivity.class);
        Activity desenho = Robolectric.buildActivity(AssinaturaActivity.class, pedido).setup().get();
        CadastroRotaSegurancaActivityTest.assinar(desenho);
        devolver(emissao, pedido, desenho);
        assertEquals(emissao.getString(R.string.resign), ((TextView) emissao.findViewById(R.id.btnSignResponsible)).getText().toString());

        linhasEmissao(emissao);
        ((RecyclerView) emissao.findViewById(R.id.rvEmployees)).getChildAt(0).findViewById(R.id.imgAdd).performClick();
        escolher(emissao, new Intent().putExtra("idsPesquisa", new String[]{rui.path("id").asText(), bia.path("id").asText()}));
        linhasEmissao(emissao);
        shadowOf(emissao).clickMenuItem(R.id.menu_salvar);
        aguardar("a emissão", emissao::isFinishing);
        controlePrincipal.resume();
        aguardar("as ordens emitidas", () -> linhas(principal).size() == 2);
        assertEquals(List.of("cinza/verde", "cinza/verde"), ServiceOrderListingFragmentTest.assinaturas(principal));

        ServiceOrderListingFragmentTest.exportar(principal, centro);
        aguardar("as ordens exportadas", () -> linhas(principal).stream().noneMatch(l -> l.endsWith("*")));
        List<ObjectNode> salvas = servidor.loja().listar("service_order_employees", cliente(), Map.of(), null);
        assertEquals(2, salvas.size());
        String idAssinatura = salvas.get(0).path("responsibleSignature").path("id").asText();
        assertEquals(idAssinatura, salvas.get(1).path("responsibleSignature").path("id").asText());
        assertTrue(servidor.loja().buscar("assinaturas", cliente(), idAssinatura).path("caminhoAssinatura").asText().startsWith("http"));
    }

    /** Whether the role came down with its service order. */
    private static boolean temOrdem(ObjectNode funcao) {
        try {
            OcupacaoProjeto role = DaoManager.<Dao<OcupacaoProjeto, UUID>, OcupacaoProjeto>createDao(BaseHelper.getInstance().getConnectionSource(), OcupacaoProjeto.class)
                    .queryForId(UUID.fromString(funcao.path("id").asText()));
            return role != null && role.getServiceOrder() != null;
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the worker search's result back to the issue screen that started it. */
    private static void escolher(Activity emissao, Intent dados) {
        Intent pesquisa = proxima(emissao, TrabalhadorSearchableActivity.class);
        shadowOf(emissao).receiveResult(pesquisa, Activity.RESULT_OK, dados);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> linhasEmissao(Activity emissao) {
        RecyclerView lista = emissao.findViewById(R.id.rvEmployees);
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 20000);
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            linhas.add(((TextView) lista.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        return linhas;
    }
}
