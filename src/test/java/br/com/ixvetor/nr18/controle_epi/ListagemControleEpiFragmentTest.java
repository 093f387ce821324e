/*
 * Drives the PPE delivery control from the launcher against a test server, covering the delivery
 * list and the form actions. These include copy, swap, return, scheduling, the worker's PPE sheet
 * PDF, size groups, CA lookup, stock limits and the export. Each test first calls
 * `entrarComProjeto`, which sets the shared `servidor` and `principal` fields. It then seeds
 * records on the server as the web system would, opens the list from the menu, and where the
 * export matters sends the project. The form is driven through package-level static helpers, also
 * used by the biometric signature tests, that pick the worker, add PPE rows through the search,
 * confirm quantities, save and sign. Results are checked on the device's database, on the list's
 * rows and on the server's records after export.
 */
package br.com.ixvetor.nr18.controle_epi;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.aguardarSegundoPlano;
import static br.com.ixvetor.nr18.acao.ListagemAcaoFragmentTest.quantos;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.criarProjeto;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.menu;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.ServidorDeTeste.mensagem;
import static br.com.ixvetor.nr18.activity.CadastroRotaSegurancaActivityTest.assinar;
import static br.com.ixvetor.nr18.condicao_ambiental.CondicaoAmbientalTabelasTest.parametroNoServidor;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.devolver;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.proxima;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.AssinaturaActivity;
import br.com.ixvetor.nr18.activity.CadastroFuncionarioActivity;
import br.com.ixvetor.nr18.activity.CadastroControleEpiActivity;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.FichaEpiActivity;
import br.com.ixvetor.nr18.components.DatePickerEditText;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.bean.ControleEpi;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.epi.EmployeePpeGroupFormActivity;
import br.com.ixvetor.nr18.epi.EmployeePpeGroupService;
import br.com.ixvetor.nr18.epi.Epi;
import br.com.ixvetor.nr18.epi.PpeGroup;
import br.com.ixvetor.nr18.epi.PpeGroupService;
import br.com.ixvetor.nr18.epi.EpiEmpregador;
import br.com.ixvetor.nr18.epi.SearchableEpiEmpregadorActivity;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity;
import br.com.ixvetor.utils.Preferencias;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import servidor.Loja;
import servidor.Servidor;

/** PPE control from the launcher against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ListagemControleEpiFragmentTest {

    /**
     * Test server started by `entrarComProjeto` and stopped in `parar`. It stays null when a test
     * fails before starting it.
     */
    private Servidor servidor;
    /**
     * Signed-in launcher activity. Menus, the list, its row dialogs and the results that forms
     * hand back all run on it.
     */
    private Activity principal;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * Must run first in every test: it starts the server, signs up and in, and creates the project
     * that the seeded workers and deliveries point to.
     */
    private Obra entrarComProjeto(String projeto) {
        servidor = ServidorDeTeste.iniciar();
        principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, projeto);
        return Moblean.getProjetoSelecionado();
    }

    /**
     * Tenant id of the signed-in client, under which every server record here is saved. It is
     * valid only after sign-in.
     */
    private String cliente() {
        return Moblean.getClientePrincipal().getId().toString();
    }

    /** A worker as the web system registers it on the server. */
    private ObjectNode trabalhador(String nome, String matricula, Obra projeto) {
        ObjectNode doc = Loja.JSON.createObjectNode();
        // A random id lets several workers coexist on the server; tests later use it to pick the
        // worker on the device and to match the exported records.
        doc.put("id", UUID.randomUUID().toString());
        doc.put("nome", nome);
        doc.put("matricula", matricula);
        doc.put("papeis", "trabalhador");
        doc.putObject("projeto").put("id", projeto.getId().toString());
        // The saved document is returned so tests can read its id and change it and save it again,
        // as the copy test does when it adds the CPF and e-mail.
        return servidor.loja().salvar("trabalhadores", cliente(), doc);
    }

    /** A PPE of the catalogue, as the web system keeps it. */
    private ObjectNode epi(long id, String nome, int ca) {
        ObjectNode doc = Loja.JSON.createObjectNode();
        // The catalogue id is a number, unlike the UUIDs of workers and employer PPEs;
        // `local(Epi.class, 9001L)` looks it up by that number.
        doc.put("id", id);
        doc.put("nome", nome);
        doc.put("equipamento", nome);
        doc.put("ca", ca);
        doc.put("validade", "31/12/2030");
        return servidor.loja().salvar("epis", cliente(), doc);
    }

    /** A PPE of the employer's list, with its stock and useful life, as the web system keeps it. */
    private ObjectNode epiEmpregador(ObjectNode epi, int estoque, int vidaUtilDia) {
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", UUID.randomUUID().toString());
        // Only the catalogue id is referenced, and the employer is the selected project's client,
        // so the record belongs to the signed-in client's employer list.
        doc.putObject("epi").put("id", epi.path("id").asLong());
        doc.putObject("empregador").put("id", Moblean.getProjetoSelecionado().getIdCliente().toString());
        doc.put("quantidadeEstoque", estoque);
        doc.put("vidaUtilDia", vidaUtilDia);
        return servidor.loja().salvar("epis_empregador", cliente(), doc);
    }

    /** Whether the client's parameter reached the device (the PPE list loads the parameters). */
    private boolean ligado(int parametro) {
        // Reads false until the parameter arrives, so `aguardar` can poll on it.
        return PreferenceManager.getDefaultSharedPreferences(principal).getBoolean(Preferencias.getParametroCliente(parametro), false);
    }

    /**
     * Builds an ORMLite DAO for the class on each call and reads one row by id, returning null
     * when it is absent so `aguardar` can poll on it. `SQLException` is rethrown unchecked so the
     * method works inside lambdas.
     */
    private static <T> T local(Class<T> classe, Object id) {
        try {
            return DaoManager.<Dao<T, Object>, T>createDao(BaseHelper.getInstance().getConnectionSource(), classe).queryForId(id);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static UUID id(ObjectNode doc) {
        return UUID.fromString(doc.path("id").asText());
    }

    /** Sends the project from the PPE list's export, as the list offers when the project is new. */
    private void enviarProjeto() {
        // The dialog's positive button accepts sending the project. The export screen is then
        // built from the intent the list started, and `aguardar` waits until the selected project
        // reports being exported before finishing it.
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity exportacao = Robolectric.buildActivity(ExportacaoActivity.class, proxima(principal, ExportacaoActivity.class)).setup().get();
        aguardar("o envio do projeto", () -> Moblean.getProjetoSelecionado().isExportado());
        exportacao.finish();
    }

    /** Opens the delivery screen that the list started. */
    private CadastroControleEpiActivity cadastro() {
        // Builds the form from the last intent the launcher started, so a list or row action must
        // have started it just before.
        return Robolectric.buildActivity(CadastroControleEpiActivity.class, proxima(principal, CadastroControleEpiActivity.class)).setup().get();
    }

    /** Picks the worker through the worker search, as its result comes back. */
    static void escolherTrabalhador(Activity cadastro, UUID trabalhador) {
        // Tapping the worker field starts the worker search. Its result is faked by handing back
        // RESULT_OK with the worker's id in `idPesquisa`, and idling the main looper runs what the
        // form does with it.
        clicar(cadastro, R.id.txtFuncionario);
        Intent pesquisa = proxima(cadastro, TrabalhadorSearchableActivity.class);
        shadowOf(cadastro).receiveResult(pesquisa, Activity.RESULT_OK, new Intent().putExtra("idPesquisa", trabalhador.toString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of the delivery form's PPE list. */
    static RecyclerView itens(Activity cadastro) {
        RecyclerView lista = cadastro.findViewById(R.id.rvEpi);
        // The list is given a fixed 1080 × 20000 size so that every row is bound as a child;
        // otherwise `getChildAt` would only see the rows that fit.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 20000);
        return lista;
    }

    /** Opens the PPE search from the "add" button of the form's last row. */
    static Activity pesquisaDeEpi(Activity cadastro) {
        RecyclerView lista = itens(cadastro);
        // The add button is taken from the last child, because that is where the form keeps the
        // add row.
        lista.getChildAt(lista.getChildCount() - 1).findViewById(R.id.btnAdicionar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(SearchableEpiEmpregadorActivity.class, proxima(cadastro, SearchableEpiEmpregadorActivity.class)).setup().get();
    }

    /** The PPE search's row that reads "CA - name", once the search has listed it. */
    static View linhaDaPesquisa(Activity pesquisa, String epi) {
        RecyclerView lista = pesquisa.findViewById(R.id.rvPesquisa);
        // The one-element array lets the polling lambda store the row it finds.
        View[] linha = {null};
        aguardar(epi + " na pesquisa", () -> {
            // The layout is redone on every poll because the search fills its list asynchronously,
            // so rows that are missing at first appear on a later attempt.
            lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            lista.layout(0, 0, 1080, 20000);
            for (int i = 0; i < lista.getChildCount() && linha[0] == null; i++) {
                View candidata = lista.getChildAt(i);
                // A row matches when its CA and equipment text, joined as "CA - name", equals the
                // argument, for example "12345 - Capacete de segurança". The loop stops at the
                // first match.
                if (epi.equals(((TextView) candidata.findViewById(R.id.tvCa)).getText() + " - " + ((TextView) candidata.findViewById(R.id.tvEquipamento)).getText())) {
                    linha[0] = candidata;
                }
            }
            return linha[0] != null;
        });
        return linha[0];
    }

    /** Taps the search's row of the PPE and hands the search's result back to the form; the PPE's dialog opens. */
    static AlertDialog escolherEpi(Activity cadastro, Activity pesquisa, String epi) {
        linhaDaPesquisa(pesquisa, epi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping a row must finish the search; only then is its result handed back to the form,
        // which opens the quantity dialog returned here.
        assertTrue(pesquisa.isFinishing());
        devolver(cadastro, pesquisa.getIntent(), pesquisa);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Adds a PPE ("CA - name") from the row's "add" button, picked in the PPE search as the user does. */
    static AlertDialog adicionarEpi(Activity cadastro, String epi) {
        return escolherEpi(cadastro, pesquisaDeEpi(cadastro), epi);
    }

    /** Types the quantity in the PPE dialog and confirms it. */
    static void confirmarEpi(AlertDialog dialogo, String quantidade) {
        ((TextView) dialogo.findViewById(R.id.txtQuantidade)).setText(quantidade);
        // The positive button validates the quantity. Invalid or over-stock values leave the
        // dialog open, which tests check with `isShowing`.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The form's PPE rows as they read: "CA - name", quantity and reason. */
    static List<String> epis(Activity cadastro) {
        RecyclerView lista = itens(cadastro);
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            View linha = lista.getChildAt(i);
            // Rows whose PPE block is hidden, such as the add row, are skipped, so only filled
            // rows are listed.
            if (linha.findViewById(R.id.llEpi).getVisibility() == View.VISIBLE) {
                // Each row reads as "CA - name | quantity text | reason", for example "12345 -
                // Capacete de segurança | Quantidade: 1 | Admissão".
                linhas.add(((TextView) linha.findViewById(R.id.txtEpi)).getText() + " | " + ((TextView) linha.findViewById(R.id.txtQuantidade)).getText()
                        + " | " + ((TextView) linha.findViewById(R.id.txtMotivo)).getText());
            }
        }
        return linhas;
    }

    /** Taps "salvar"; the form saves once its thread posts back, and then enables the item again. */
    static void salvar(Activity cadastro) {
        // A `RoboMenuItem` stands in for the options item, so the form's own handler runs with it.
        // Polling on `isEnabled` waits for the form to re-enable it once the save is done.
        RoboMenuItem item = new RoboMenuItem(R.id.menu_salvar);
        cadastro.onOptionsItemSelected(item);
        aguardar("o salvamento", item::isEnabled);
    }

    /** Saves the form and picks one of the signature dialog's buttons. */
    static void salvarEAssinarCom(Activity cadastro, int botao) {
        salvar(cadastro);
        // The signature dialog must be the latest one with the expected message, so a validation
        // dialog shown instead fails here. Positive signs on screen, negative opens the biometric
        // choice and neutral asks for a signature by e-mail, as the tests use them.
        AlertDialog assinatura = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(cadastro.getString(R.string.alerta_assinatura_controle_epi), ((TextView) assinatura.findViewById(android.R.id.message)).getText().toString());
        assinatura.getButton(botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A delivery made on the web system. */
    private ObjectNode entrega(ObjectNode trabalhador, ObjectNode epi, int quantidade, long dataEntrega) {
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", UUID.randomUUID().toString());
        doc.putObject("trabalhador").put("id", trabalhador.path("id").asText());
        doc.putObject("epi").put("id", epi.path("id").asLong());
        doc.put("ca", epi.path("ca").asInt());
        // The delivery copies the catalogue PPE's CA and name, which the list then shows as the
        // row's PPE.
        doc.put("nomeEquipamento", epi.path("nome").asText());
        doc.put("quantidade", quantidade);
        doc.put("motivo", "Admissão");
        // The signed-in user is recorded as responsible, so the delivery belongs to this account
        // on import.
        doc.putObject("usuarioResponsavel").put("id", Moblean.getUsuarioLogado().getId().toString());
        doc.put("dataEntrega", dataEntrega);
        return servidor.loja().salvar("controles_epi", cliente(), doc);
    }

    /** A delivery made and signed on the web system, from the employer's PPE list. */
    private ObjectNode entregaAssinada(ObjectNode trabalhador, ObjectNode epi, ObjectNode epiEmpregador, int quantidade, long dataEntrega) {
        // Saves the basic delivery first, then saves it again under the same id with the employer
        // PPE, the "realizada" status and the signature fields added.
        ObjectNode doc = entrega(trabalhador, epi, quantidade, dataEntrega);
        doc.putObject("epiEmpregador").put("id", epiEmpregador.path("id").asText());
        doc.put("statusEntrega", "realizada");
        doc.put("assinadoEm", dataEntrega);
        // The signature path is a URL built from the delivery's id, matching the `http` paths that
        // the exported deliveries carry.
        doc.put("caminhoAssinatura", "http://localhost/assinaturas/" + doc.path("id").asText() + ".jpg");
        // The expected return date is 30 days after delivery: 30 × 86,400,000 ms = 2,592,000,000
        // ms. The `30L` keeps this in `long`, since the product exceeds the `int` range.
        doc.put("previsaoDevolucao", dataEntrega + 30L * 24 * 3600 * 1000);
        return servidor.loja().salvar("controles_epi", cliente(), doc);
    }

    /** Taps a row of the list and one of the actions of its dialog. */
    private void acao(int linha, int botao) {
        // `linhas` lays the list out first, so `getChildAt(linha)` finds a bound row; the row's
        // tap opens the dialog whose action button is then clicked.
        linhas(principal);
        ((RecyclerView) principal.findViewById(R.id.rvControleEpi)).getChildAt(linha).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an option of the dialog's single-choice list (none is picked at first). */
    static void escolherOpcao(AlertDialog dialogo, int opcao) {
        // Clicks the list item directly with the option as both position and id, which marks it as
        // the chosen option.
        dialogo.getListView().performItemClick(null, opcao, opcao);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ObjectNode doServidor(ObjectNode doc) {
        // Reads the server's current copy of a delivery, so changes made by the device's export,
        // such as `tipoDevolucao`, become visible.
        return servidor.loja().buscar("controles_epi", cliente(), doc.path("id").asText());
    }

    /** The rows the list shows: worker, PPE, quantity and the not-synced mark. */
    static List<String> linhas(Activity activity) {
        RecyclerView lista = activity.findViewById(R.id.rvControleEpi);
        // Same fixed size as `itens`, so every delivery row is bound before it is read.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 20000);
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            View linha = lista.getChildAt(i);
            // Each row reads as "worker | PPE xquantity", with " *" added while the not-synced
            // mark is visible, for example "Rui Mendes | Capacete de segurança x1 *".
            linhas.add(((TextView) linha.findViewById(R.id.tvNomeFuncionario)).getText()
                    + " | " + ((TextView) linha.findViewById(R.id.tvNomeEpi)).getText()
                    + " x" + ((TextView) linha.findViewById(R.id.tvQuantidade)).getText()
                    + (linha.findViewById(R.id.ivNaoSincronizado).getVisibility() == View.VISIBLE ? " *" : ""));
        }
        return linhas;
    }

    @Test
    public void listaImportaAsEntregasDoProjetoComOsTrabalhadoresEOCatalogo() {
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode rui = trabalhador("Rui Mendes", "0042", centro);
        ObjectNode bia = trabalhador("Beatriz Lima", "0007", centro);
        ObjectNode capacete = epi(1, "Capacete de segurança", 12345);
        ObjectNode luva = epi(2, "Luva de vaqueta", 67890);
        // One day in milliseconds, 86,400,000. The deliveries are 3 days and 1 day old, and the
        // list shows the newer one, Beatriz's, first.
        long dia = 24L * 3600 * 1000;
        entrega(rui, capacete, 1, System.currentTimeMillis() - 3 * dia);
        entrega(bia, luva, 2, System.currentTimeMillis() - dia);

        menu(principal, R.id.nav_controle_epi);
        aguardar("as entregas", () -> linhas(principal).size() == 2);
        // No export is needed here: opening the list imports the deliveries together with the
        // workers and catalogue they point to.
        assertEquals(List.of("Beatriz Lima | Luva de vaqueta x2", "Rui Mendes | Capacete de segurança x1"), linhas(principal));
    }

    @Test
    public void copiaDoEpiParaOutroTrabalhadorPorEmailECopiaDoTrabalhadorComOutroEpiChegamAoServidor() {
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode rui = trabalhador("Rui Mendes", "0042", centro);
        ObjectNode bia = trabalhador("Beatriz Lima", "0007", centro);
        ObjectNode caio = trabalhador("Caio Prado", "0100", centro);
        // Beatriz and Caio both get a CPF, but only Beatriz gets an e-mail. Caio's copy is
        // therefore refused for the e-mail signature, while Beatriz's goes through.
        for (ObjectNode t : List.of(bia, caio)) {
            t.put("cpf", "52998224725");
            servidor.loja().salvar("trabalhadores", cliente(), t);
        }
        bia.put("email", "beatriz@obra.com.br");
        servidor.loja().salvar("trabalhadores", cliente(), bia);
        ObjectNode capacete = epi(1, "Capacete de segurança", 12345);
        ObjectNode luva = epi(2, "Luva de vaqueta", 67890);
        long dia = 24L * 3600 * 1000;
        ObjectNode capaceteDoEmpregador = epiEmpregador(capacete, 10, 180);
        // These deliveries are 3 and 2 days old, so the list shows the gloves at index 0 and the
        // helmet at index 1, which `acao(1, ...)` copies.
        entregaAssinada(rui, capacete, capaceteDoEmpregador, 1, System.currentTimeMillis() - 3 * dia);
        entregaAssinada(rui, luva, epiEmpregador(luva, 5, 30), 2, System.currentTimeMillis() - 2 * dia);
        // The employer's PPE only (parameter 12): the PPE search lists the employer's PPE.
        parametroNoServidor(servidor, 12, "boolean", "1");
        menu(principal, R.id.nav_controle_epi);
        enviarProjeto();
        // Both the deliveries and parameter 12 must be on the device before the copy, since the
        // form's PPE rows come from the employer list.
        aguardar("as entregas e o parâmetro", () -> linhas(principal).size() == 2 && ligado(12));
        assertEquals("Rui Mendes | Capacete de segurança x1", linhas(principal).get(1));

        acao(1, R.id.btnCopiarEpi);
        CadastroControleEpiActivity copia = cadastro();
        // The PPE copy keeps the PPE and its reason "Admissão" but needs a worker to be picked.
        assertEquals(copia.getString(R.string.nova_entrega_copia_epi), copia.getTitle().toString());
        assertEquals(List.of("12345 - Capacete de segurança | Quantidade: 1 | Admissão"), epis(copia));
        escolherTrabalhador(copia, id(caio));
        salvarEAssinarCom(copia, DialogInterface.BUTTON_NEUTRAL);
        // Asking for an e-mail signature for Caio, who has no e-mail, shows the prerequisites
        // error and keeps the form open; the dialog is dismissed before retrying with Beatriz.
        assertEquals(copia.getString(R.string.erro_pre_requisitos_solicitar_assinatura_por_email), mensagem(copia));
        assertFalse(copia.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        escolherTrabalhador(copia, id(bia));
        salvarEAssinarCom(copia, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(copia.isFinishing());

        devolver(principal, copia.getIntent(), copia);
        // Three records mean the two seeded deliveries plus Beatriz's copy.
        aguardar("a exportação da cópia", () -> servidor.loja().todos("controles_epi").size() == 3);
        // the same request records the e-mail after the deliveries: the export's request is over first
        aguardarSegundoPlano("o fim da exportação");
        // The copy asked for an e-mail signature, so it reaches the server unsigned with the
        // helmet's CA. One `envios` record lists it as the delivery to be signed.
        ObjectNode daBia = servidor.loja().todos("controles_epi").stream().filter(c -> c.path("trabalhador").path("id").asText().equals(bia.path("id").asText())).findFirst().get();
        assertEquals(12345, daBia.path("ca").asInt());
        assertTrue(daBia.path("caminhoAssinatura").isMissingNode() || daBia.path("caminhoAssinatura").isNull());
        List<ObjectNode> envios = servidor.loja().todos("envios");
        assertEquals(1, envios.size());
        assertEquals(daBia.path("id").asText(), envios.get(0).path("controles").get(0).asText());
        aguardar("a lista sincronizada", () -> linhas(principal).contains("Beatriz Lima | Capacete de segurança x1"));

        // The worker's copy keeps the worker and asks for the PPE again.
        acao(linhas(principal).indexOf("Rui Mendes | Luva de vaqueta x2"), R.id.btnCopiarTrabalhador);
        CadastroControleEpiActivity doTrabalhador = cadastro();
        assertEquals(doTrabalhador.getString(R.string.nova_entrega_copia_trabalhador), doTrabalhador.getTitle().toString());
        assertEquals("Rui Mendes", ((TextView) doTrabalhador.findViewById(R.id.txtFuncionario)).getText().toString());
        // The worker copy keeps the worker but starts with no PPE rows.
        assertTrue(epis(doTrabalhador).isEmpty());
        confirmarEpi(adicionarEpi(doTrabalhador, "12345 - Capacete de segurança"), "1");
        assinarNaTela(doTrabalhador);
        devolver(principal, doTrabalhador.getIntent(), doTrabalhador);
        // Four records: the two seeded, Beatriz's copy and this one. Rui now has two helmet
        // deliveries.
        aguardar("a cópia do trabalhador no servidor", () -> servidor.loja().todos("controles_epi").size() == 4);
        assertEquals(2, servidor.loja().todos("controles_epi").stream().filter(c -> c.path("ca").asInt() == 12345
                && c.path("trabalhador").path("id").asText().equals(rui.path("id").asText())).count());
    }

    @Test
    public void trocaPorSubstituicaoDevolveOAntigoEBaixaPorDescarteSaemDaListaEChegamAoServidor() {
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode rui = trabalhador("Rui Mendes", "0042", centro);
        ObjectNode capacete = epi(1, "Capacete de segurança", 12345);
        ObjectNode luva = epi(2, "Luva de vaqueta", 67890);
        long dia = 24L * 3600 * 1000;
        ObjectNode antigo = entregaAssinada(rui, capacete, epiEmpregador(capacete, 10, 180), 1, System.currentTimeMillis() - 3 * dia);
        ObjectNode luvas = entregaAssinada(rui, luva, epiEmpregador(luva, 5, 30), 2, System.currentTimeMillis() - 2 * dia);
        menu(principal, R.id.nav_controle_epi);
        enviarProjeto();
        // Waits for the exact order, gloves then helmet, so that index 1 below is the helmet.
        aguardar("as entregas", () -> linhas(principal).equals(List.of("Rui Mendes | Luva de vaqueta x2", "Rui Mendes | Capacete de segurança x1")));

        // Swap: the replacement's dialog opens at once, and asks for a reason.
        acao(1, R.id.btnTrocar);
        CadastroControleEpiActivity troca = cadastro();
        assertEquals(troca.getString(R.string.trocando_epi), troca.getTitle().toString());
        AlertDialog item = (AlertDialog) ShadowDialog.getLatestDialog();
        // The swap hides the plain "Entrega" reason. Confirming with no reason picked is refused
        // with the message, which is why Substituição is chosen next.
        assertEquals(View.GONE, item.findViewById(R.id.rbEntrega).getVisibility());
        item.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Selecione um motivo de entrega", mensagem(troca));
        item.findViewById(R.id.rbSubstituicao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog destino = (AlertDialog) ShadowDialog.getLatestDialog();
        // In the destination list, option 1 makes the old delivery end up on the server with
        // `tipoDevolucao` "devolucao", as the wait below checks.
        escolherOpcao(destino, 1);
        destino.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        confirmarEpi(item, "1");
        assertEquals(List.of("12345 - Capacete de segurança | Quantidade: 1 | Substituição"), epis(troca));
        assinarNaTela(troca);
        assertTrue(troca.isFinishing());
        devolver(principal, troca.getIntent(), troca);
        // The swap adds a third delivery and marks the old helmet delivery as returned, with a
        // `dataBaixa`.
        aguardar("a troca no servidor", () -> servidor.loja().todos("controles_epi").size() == 3 && "devolucao".equals(doServidor(antigo).path("tipoDevolucao").asText()));
        assertTrue(doServidor(antigo).hasNonNull("dataBaixa"));
        // The new helmet delivery is the newest and comes first, and the old one has left the
        // list, so index 1 is now the gloves.
        aguardar("a lista sincronizada", () -> linhas(principal).equals(List.of("Rui Mendes | Capacete de segurança x1", "Rui Mendes | Luva de vaqueta x2")));

        // Return: the form asks whether the PPE is discarded or back to stock.
        acao(1, R.id.btnBaixa);
        CadastroControleEpiActivity baixa = cadastro();
        assertEquals(baixa.getString(R.string.dar_baixa_epi), baixa.getTitle().toString());
        // Saving a return opens the option dialog. Confirming with nothing picked shows the
        // required-option message, and option 0 is the discard, as the server's `tipoDevolucao`
        // "descarte" shows.
        salvar(baixa);
        AlertDialog opcoes = (AlertDialog) ShadowDialog.getLatestDialog();
        opcoes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(baixa.getString(R.string.necessario_marcar_opcao_devolucao), mensagem(baixa));
        escolherOpcao(opcoes, 0);
        opcoes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(baixa.isFinishing());
        devolver(principal, baixa.getIntent(), baixa);
        aguardar("a baixa no servidor", () -> "descarte".equals(doServidor(luvas).path("tipoDevolucao").asText()));
        // Discarded PPE leaves the list, leaving only the new helmet.
        aguardar("a lista sem a luva", () -> linhas(principal).equals(List.of("Rui Mendes | Capacete de segurança x1")));
    }

    @Test
    public void fichaDoTrabalhadorNoPeriodoAbreOPdfComAsEntregasDoMes() throws Exception {
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode rui = trabalhador("Rui Mendes", "0042", centro);
        ObjectNode bia = trabalhador("Beatriz Lima", "0007", centro);
        ObjectNode capacete = epi(1, "Capacete de segurança", 12345);
        ObjectNode luva = epi(2, "Luva de vaqueta", 67890);
        ObjectNode bota = epi(3, "Botina de couro", 11111);
        long agora = System.currentTimeMillis();
        long dia = 24L * 3600 * 1000;
        Calendar inicioDoMes = Calendar.getInstance();
        inicioDoMes.set(Calendar.DAY_OF_MONTH, 1);
        inicioDoMes.set(Calendar.HOUR_OF_DAY, 0);
        // The signed helmet is dated 2 days ago but never before 1 a.m. on the 1st, so it stays
        // inside the current month even early in the month.
        entregaAssinada(rui, capacete, epiEmpregador(capacete, 10, 180), 1, Math.max(inicioDoMes.getTimeInMillis() + 3600000, agora - 2 * dia));
        entrega(rui, luva, 2, agora - 60000);
        // The boots given to Rui 10 days before the month's start fall outside the period, and
        // Beatriz's boots belong to another worker, so "Botina de couro" must not be in Rui's
        // sheet.
        entrega(rui, bota, 1, inicioDoMes.getTimeInMillis() - 10 * dia);
        entrega(bia, bota, 1, agora - 60000);
        menu(principal, R.id.nav_controle_epi);
        aguardar("as entregas", () -> linhas(principal).size() == 4);

        clicar(principal, R.id.btnFicha);
        Activity ficha = Robolectric.buildActivity(FichaEpiActivity.class, proxima(principal, FichaEpiActivity.class)).setup().get();
        assertEquals("Gerar Ficha de EPI", ficha.getTitle().toString());
        // The sheet's start date defaults to the first day of the current month.
        assertEquals(DatePickerEditText.SDF_DATA_BR.format(inicioDoMes.getTime()), ((TextView) ficha.findViewById(R.id.txtDataDe)).getText().toString());
        clicar(ficha, R.id.btnGerar);
        // Generating with no worker picked is refused with a toast, and no request is made.
        assertEquals(ficha.getString(R.string.preencha_todos_os_campos), ShadowToast.getTextOfLatestToast());
        escolherTrabalhador(ficha, id(rui));
        assertEquals("Rui Mendes", ((TextView) ficha.findViewById(R.id.txtFuncionario)).getText().toString());
        clicar(ficha, R.id.btnGerar);
        Intent[] vista = {null};
        aguardar("o PDF aberto", () -> {
            // Drains every started intent and keeps the last `ACTION_VIEW`, which is the one
            // opening the PDF. The loop polls until such an intent has been started.
            for (Intent i = shadowOf(ficha).getNextStartedActivity(); i != null; i = shadowOf(ficha).getNextStartedActivity()) {
                vista[0] = Intent.ACTION_VIEW.equals(i.getAction()) ? i : vista[0];
            }
            return vista[0] != null;
        });
        Intent abrir = vista[0];
        assertTrue(((TextView) ficha.findViewById(R.id.txtStatus)).getText().toString().contains("Ficha gerada para Rui Mendes"));
        String pdf;
        try (InputStream entrada = new URL(abrir.getData().toString()).openStream()) {
            // windows-1252 maps each byte to one character, so the header and the text checks can
            // be done as plain string searches.
            pdf = new String(entrada.readAllBytes(), Charset.forName("windows-1252"));
        }
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("Trabalhador: Rui Mendes"));
        assertTrue(pdf.contains("Capacete de segurança"));
        assertTrue(pdf.contains("Luva de vaqueta"));
        assertFalse(pdf.contains("Botina de couro"));
        ObjectNode pedido = servidor.loja().todos("relatorios").get(0);
        // The report request carries the worker's UUID without dashes in the
        // `LISTAIDTRABALHADORES` parameter.
        assertEquals(rui.path("id").asText().replace("-", ""), pedido.path("parametros").path("LISTAIDTRABALHADORES").asText());

        // A worker added on the device and not sent yet: the server has no sheet for him.
        menu(principal, R.id.nav_trabalhadores);
        clicar(principal, R.id.fabNovo);
        Activity novo = Robolectric.buildActivity(CadastroFuncionarioActivity.class, proxima(principal, CadastroFuncionarioActivity.class)).setup().get();
        escrever(novo, R.id.txtNome, "Caio Prado");
        salvar(novo);
        // The new worker exists only on the device, so its id is read from the local database by
        // name.
        escolherTrabalhador(ficha, DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Trabalhador.class).queryForEq("nome", "Caio Prado").get(0).getId());
        clicar(ficha, R.id.btnGerar);
        TextView status = ficha.findViewById(R.id.txtStatus);
        aguardar("a falha da ficha", () -> status.getText().toString().contains("Falha ao gerar Ficha de EPI"));
        assertTrue(mensagem(ficha).contains("Falha ao gerar Ficha de EPI"));
        // The failed attempt must add no report record and open no PDF, so the only record is
        // Rui's earlier request.
        assertEquals(1, servidor.loja().todos("relatorios").size());
        assertNull(shadowOf(ficha).getNextStartedActivity());
    }

    /** A PPE size group the web system has deleted (the seed holds Calçado, Luva and Uniforme). */
    private ObjectNode grupoExcluido(String nome, String tamanhos) {
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", UUID.randomUUID().toString());
        doc.put("name", nome);
        doc.put("expression", tamanhos);
        // `deletedAt` is set, so the device must not keep this group: the wait below expects only
        // the three seeded groups.
        doc.put("deletedAt", System.currentTimeMillis());
        return servidor.loja().salvar("ppe_groups", cliente(), doc);
    }

    private static List<PpeGroup> gruposNoAparelho() {
        try {
            return new PpeGroupService().findAll();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void gruposDeEpiChegamPelaListaDeTrabalhadoresEOsTamanhosDoTrabalhadorVoltamAoServidor() {
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode rui = trabalhador("Rui Mendes", "0042", centro);
        // The deleted group must not show on the device, while the size record points to the
        // seeded Luva group by its fixed id.
        grupoExcluido("Avental", "^U$");
        String luva = "80000000-0000-4000-8000-000000000002";
        ObjectNode tamanho = Loja.JSON.createObjectNode();
        tamanho.put("id", UUID.randomUUID().toString());
        tamanho.put("groupSize", "M");
        tamanho.putObject("employee").put("id", rui.path("id").asText());
        tamanho.putObject("ppeGroup").put("id", luva);
        servidor.loja().salvar("employee_ppe_groups", cliente(), tamanho);

        menu(principal, R.id.nav_trabalhadores);
        // Opening the workers list brings the groups and Rui's size; both are awaited before the
        // form opens.
        aguardar("os grupos e o tamanho do trabalhador", () -> gruposNoAparelho().size() == 3 && new EmployeePpeGroupService().exists(id(tamanho)));
        assertEquals(List.of("Calçado", "Luva", "Uniforme"), gruposNoAparelho().stream().map(PpeGroup::getName).collect(Collectors.toList()));

        Intent intent = new Intent(principal, EmployeePpeGroupFormActivity.class).putExtra("id_funcionario", rui.path("id").asText());
        Activity tamanhos = Robolectric.buildActivity(EmployeePpeGroupFormActivity.class, intent).setup().get();
        RecyclerView lista = tamanhos.findViewById(R.id.rvSizes);
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 4000);
        shadowOf(Looper.getMainLooper()).idle();
        // One row per group in name order. Calçado has no size yet and Luva shows Rui's "M".
        assertEquals(3, lista.getChildCount());
        assertEquals("Calçado", ((TextView) lista.getChildAt(0).findViewById(R.id.tvPpeName)).getText().toString());
        assertEquals("", ((TextView) lista.getChildAt(0).findViewById(R.id.txtSize)).getText().toString());
        assertEquals("M", ((TextView) lista.getChildAt(1).findViewById(R.id.txtSize)).getText().toString());
        ((TextView) lista.getChildAt(0).findViewById(R.id.txtSize)).setText("40");
        ((TextView) lista.getChildAt(1).findViewById(R.id.txtSize)).setText("");
        // Calçado is given "40" and Luva's size is cleared before saving.
        salvar(tamanhos);
        assertTrue(tamanhos.isFinishing());

        enviarProjeto();
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        // After export the server holds two size records: the cleared one, now carrying
        // `deletedAt`, and a new one for Calçado with "40".
        aguardar("os tamanhos no servidor", () -> servidor.loja().todos("employee_ppe_groups").size() == 2
                && servidor.loja().buscar("employee_ppe_groups", cliente(), tamanho.path("id").asText()).hasNonNull("deletedAt"));
        ObjectNode calcado = servidor.loja().todos("employee_ppe_groups").stream().filter(t -> !t.path("id").asText().equals(tamanho.path("id").asText())).findFirst().get();
        assertEquals("40", calcado.path("groupSize").asText());
        assertEquals(rui.path("id").asText(), calcado.path("employee").path("id").asText());
        // The export is complete only when the device has nothing left to send.
        aguardar("os tamanhos marcados como enviados", () -> {
            try {
                return new EmployeePpeGroupService().listToExport().isEmpty();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** A new delivery of one PPE to the worker, as the form is filled in. */
    private CadastroControleEpiActivity novaEntrega(ObjectNode trabalhador, String epi, String quantidade) {
        clicar(principal, R.id.btnNovo);
        CadastroControleEpiActivity cadastro = cadastro();
        // The worker comes from the server id, so it must already be on the device.
        escolherTrabalhador(cadastro, id(trabalhador));
        confirmarEpi(adicionarEpi(cadastro, epi), quantidade);
        return cadastro;
    }

    /** Signs the form by drawing and lets it save. */
    private static void assinarNaTela(CadastroControleEpiActivity cadastro) {
        // The positive button opens the drawing screen. After signing, its result is handed back
        // to the form, which then finishes its save.
        salvarEAssinarCom(cadastro, DialogInterface.BUTTON_POSITIVE);
        AssinaturaActivity assinatura = Robolectric.buildActivity(AssinaturaActivity.class, proxima(cadastro, AssinaturaActivity.class)).setup().get();
        assinar(assinatura);
        devolver(cadastro, assinatura.getIntent(), assinatura);
    }

    @Test
    public void entregaAgendadaParaDepoisSaiSemAssinaturaNoMesmoEnvioDaEntregaDeOutroTrabalhador() {
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode rui = trabalhador("Rui Mendes", "0042", centro);
        ObjectNode bia = trabalhador("Beatriz Lima", "0007", centro);
        ObjectNode caio = trabalhador("Caio Prado", "0100", centro);
        ObjectNode capacete = epiEmpregador(epi(1, "Capacete de segurança", 12345), 10, 180);
        parametroNoServidor(servidor, 12, "boolean", "1");
        menu(principal, R.id.nav_controle_epi);
        enviarProjeto();
        // The form's search lists employer PPE only when parameter 12 is on, so both it and the
        // employer record must be on the device before a delivery is made.
        aguardar("o parâmetro e os EPIs do empregador", () -> local(EpiEmpregador.class, id(capacete)) != null && ligado(12));

        CadastroControleEpiActivity hoje = novaEntrega(bia, "12345 - Capacete de segurança", "1");
        assinarNaTela(hoje);
        assertTrue(hoje.isFinishing());

        // Caio is picked first and the PPE added for him; the worker is then changed to Rui.
        CadastroControleEpiActivity agendada = novaEntrega(caio, "12345 - Capacete de segurança", "2");
        // The worker is changed after a PPE row was added for Caio. The server check below shows
        // the scheduled delivery goes to Rui, with the quantity 2 entered earlier.
        escolherTrabalhador(agendada, id(rui));
        assertEquals("Rui Mendes", ((TextView) agendada.findViewById(R.id.txtFuncionario)).getText().toString());
        Calendar depois = Calendar.getInstance();
        // A delivery date 3 days ahead turns the delivery into a scheduled one. The form then
        // shows a notice, and the save item becomes "agendar".
        depois.add(Calendar.DAY_OF_MONTH, 3);
        clicar(agendada, R.id.txtDataEntrega);
        DatePickerDialog calendario = (DatePickerDialog) ShadowDialog.getLatestDialog();
        calendario.updateDate(depois.get(Calendar.YEAR), depois.get(Calendar.MONTH), depois.get(Calendar.DAY_OF_MONTH));
        calendario.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, agendada.findViewById(R.id.tvEntregaSeraAgendada).getVisibility());
        assertEquals(agendada.getString(R.string.agendar), shadowOf(agendada).getOptionsMenu().findItem(R.id.menu_salvar).getTitle().toString());
        // A scheduled delivery is saved without the signature dialog and finishes with the
        // scheduling toast.
        salvar(agendada);
        assertEquals("Entrega agendada com sucesso!", ShadowToast.getTextOfLatestToast());
        assertTrue(agendada.isFinishing());

        devolver(principal, agendada.getIntent(), agendada);
        aguardar("as duas entregas no servidor", () -> servidor.loja().todos("controles_epi").size() == 2);
        // The pending delivery is Rui's, the worker the form shows when it is scheduled, and goes unsigned.
        for (ObjectNode entrega : servidor.loja().todos("controles_epi")) {
            boolean pendente = "pendente".equals(entrega.path("statusEntrega").asText());
            assertEquals((pendente ? rui : bia).path("id").asText(), entrega.path("trabalhador").path("id").asText());
            assertEquals(pendente ? 2 : 1, entrega.path("quantidade").asInt());
            assertEquals(!pendente, entrega.hasNonNull("caminhoAssinatura"));
        }
        // The future delivery sorts first, and only its row shows the scheduled mark.
        aguardar("a lista sincronizada", () -> linhas(principal).equals(List.of("Rui Mendes | Capacete de segurança x2", "Beatriz Lima | Capacete de segurança x1")));
        RecyclerView lista = principal.findViewById(R.id.rvControleEpi);
        assertEquals(View.VISIBLE, lista.getChildAt(0).findViewById(R.id.tvEntregaAgendada).getVisibility());
        assertEquals(View.GONE, lista.getChildAt(1).findViewById(R.id.tvEntregaAgendada).getVisibility());
    }

    /** The state of the last run of the app's unique work of that name (PPE import, deliveries' export). */
    private WorkInfo.State trabalho(String nome) {
        try {
            // Takes the first entry of the unique work's infos; with none recorded, the index
            // error is rethrown as `IllegalStateException`.
            return WorkManager.getInstance(principal).getWorkInfosForUniqueWork(nome).get().get(0).getState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void atualizarEpisTrazOCatalogoEAExportacaoPulaSoOGrupoDeAssinaturaPerdida() throws Exception {
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode rui = trabalhador("Rui Mendes", "0042", centro);
        ObjectNode bia = trabalhador("Beatriz Lima", "0007", centro);
        ObjectNode capacete = epiEmpregador(epi(1, "Capacete de segurança", 12345), 10, 180);
        menu(principal, R.id.nav_controle_epi);
        enviarProjeto();
        aguardar("os EPIs do empregador", () -> local(EpiEmpregador.class, id(capacete)) != null);
        // This PPE is created only after the first import, so it reaches the device only through
        // the "atualizar EPIs" menu item.
        ObjectNode luva = epiEmpregador(epi(9001, "Luva de vaqueta", 67890), 5, 30);
        shadowOf(principal).clickMenuItem(R.id.menu_atualizar_epis);
        aguardar("o EPI novo do catálogo e do empregador", () -> local(Epi.class, 9001L) != null && local(EpiEmpregador.class, id(luva)) != null);
        assertEquals("Luva de vaqueta", local(Epi.class, 9001L).getEquipamento());

        // Parameter 12 off: the PPE search lists the catalogue, with the PPE the refresh brought.
        CadastroControleEpiActivity paraBia = novaEntrega(bia, "67890 - Luva de vaqueta", "1");
        assinarNaTela(paraBia);
        CadastroControleEpiActivity paraRui = novaEntrega(rui, "12345 - Capacete de segurança", "1");
        assinarNaTela(paraRui);
        // Rui's delivery is read locally so that its signature row can be deleted before the
        // export runs.
        ControleEpi doRui = new ControleEpiService().localizarPorTrabalhador(id(rui)).get(0);
        // The signature row is gone before the export runs.
        DaoManager.<Dao<Assinatura, UUID>, Assinatura>createDao(BaseHelper.getInstance().getConnectionSource(), Assinatura.class).deleteById(doRui.getIdAssinatura());
        // Handing back Rui's form starts the export with Beatriz's delivery intact and Rui's
        // missing its signature.
        devolver(principal, paraRui.getIntent(), paraRui);

        aguardar("a entrega da Beatriz no servidor", () -> servidor.loja().todos("controles_epi").size() == 1);
        assertEquals(bia.path("id").asText(), servidor.loja().todos("controles_epi").get(0).path("trabalhador").path("id").asText());
        // Only Beatriz's delivery is sent, yet the work ends SUCCEEDED, so a missing signature
        // skips that delivery's group without failing the run.
        aguardar("a exportação concluída", () -> trabalho("exportacao-controle-epi").isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, trabalho("exportacao-controle-epi"));
        ControleEpi semAssinatura = new ControleEpiService().localizar(doRui.getId());
        // The skipped delivery is marked "removido" with no signature id, and its list row keeps
        // the not-synced " *" mark.
        assertEquals("removido", semAssinatura.getCaminhoAssinatura());
        assertNull(semAssinatura.getIdAssinatura());
        aguardar("a lista", () -> linhas(principal).equals(List.of("Rui Mendes | Capacete de segurança x1 *", "Beatriz Lima | Luva de vaqueta x1")));
    }

    @Test
    public void caQueOAparelhoNaoTemEhConsultadoNoServidorPelaPesquisaEOCaDesconhecidoNaoAcrescentaNada() {
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode rui = trabalhador("Rui Mendes", "0042", centro);
        menu(principal, R.id.nav_controle_epi);
        // Waits for the import work to end as well as the catalogue, so the PPE registered next is
        // surely not on the device.
        aguardar("o catálogo no aparelho", () -> local(Epi.class, 1L) != null && trabalho("importacao-epi").isFinished());
        // Registered on the web system after the device's PPE refresh.
        ObjectNode oculos = epi(9002, "Óculos de ampla visão", 55555);
        // Counts local catalogue rows so the tests below can check that an unknown CA stores
        // nothing and a found one stores exactly one.
        long noAparelho = quantos(Epi.class);

        clicar(principal, R.id.btnNovo);
        CadastroControleEpiActivity cadastro = cadastro();
        escolherTrabalhador(cadastro, id(rui));
        Activity pesquisa = pesquisaDeEpi(cadastro);
        SearchView busca = (SearchView) shadowOf(pesquisa).getOptionsMenu().findItem(R.id.menu_buscar).getActionView();
        // A CA the server doesn't know: its 404 message, and nothing stored.
        busca.setQuery("99999", false);
        // A CA missing from the device shows a placeholder row, and tapping it looks the CA up on
        // the server.
        linhaDaPesquisa(pesquisa, "99999 - C.A. não encontrado no dispositivo").performClick();
        aguardar("a resposta do servidor", () -> "CA não encontrado: 99999".equals(mensagem(pesquisa)));
        assertEquals(noAparelho, quantos(Epi.class));
        // An unknown CA leaves the search open for another query.
        assertFalse(pesquisa.isFinishing());

        // A CA the server holds: stored on the device and listed by that CA.
        busca.setQuery("55555", false);
        linhaDaPesquisa(pesquisa, "55555 - C.A. não encontrado no dispositivo").performClick();
        View achado = linhaDaPesquisa(pesquisa, "55555 - Óculos de ampla visão");
        // After the lookup the search lists only the found PPE.
        assertEquals(1, ((RecyclerView) pesquisa.findViewById(R.id.rvPesquisa)).getAdapter().getItemCount());
        assertEquals(noAparelho + 1, quantos(Epi.class));

        // The row's details → "Atualizar" → "Sim" looks it up again: the web system's new validity comes.
        oculos.put("validade", "30/06/2031");
        servidor.loja().salvar("epis", cliente(), oculos);
        // A long press opens the row's details, and the two dialog buttons that follow are
        // "Atualizar" and then "Sim".
        achado.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refreshed validity is stored locally and shown on the row.
        aguardar("a validade nova no aparelho", () -> "30/06/2031".equals(local(Epi.class, 9002L).getValidade()));
        assertEquals("30/06/2031", ((TextView) linhaDaPesquisa(pesquisa, "55555 - Óculos de ampla visão").findViewById(R.id.tvValidade)).getText().toString());

        confirmarEpi(escolherEpi(cadastro, pesquisa, "55555 - Óculos de ampla visão"), "1");
        // With no reason picked the row reads "Entrega".
        assertEquals(List.of("55555 - Óculos de ampla visão | Quantidade: 1 | Entrega"), epis(cadastro));
    }

    @Test
    public void comEstoqueBloqueadoPeloClienteOItemQuePassaDoEstoqueContandoOsDaListaEhRecusado() {
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode rui = trabalhador("Rui Mendes", "0042", centro);
        ObjectNode luva = epiEmpregador(epi(2, "Luva de vaqueta", 67890), 2, 30);
        parametroNoServidor(servidor, 26, "boolean", "1");
        parametroNoServidor(servidor, 12, "boolean", "1");
        menu(principal, R.id.nav_controle_epi);
        // Parameter 26 is awaited with 12, and with it on, a quantity above the employer stock is
        // refused.
        aguardar("os parâmetros e os EPIs do empregador", () -> local(EpiEmpregador.class, id(luva)) != null && ligado(26) && ligado(12));

        clicar(principal, R.id.btnNovo);
        CadastroControleEpiActivity cadastro = cadastro();
        escolherTrabalhador(cadastro, id(rui));
        AlertDialog dialogo = adicionarEpi(cadastro, "67890 - Luva de vaqueta");
        // The dialog shows the stock, 2. Asking for 3 is over it, so the error is shown and the
        // dialog stays open.
        assertEquals("2", ((TextView) dialogo.findViewById(R.id.txtEstoque)).getText().toString());
        confirmarEpi(dialogo, "3");
        assertEquals(cadastro.getString(R.string.error_ppe_with_empty_stock_variable_ca), mensagem(cadastro));
        assertTrue(dialogo.isShowing());
        // 2 equals the stock and is accepted.
        confirmarEpi(dialogo, "2");
        assertFalse(dialogo.isShowing());
        // A second row of the same PPE counts with the first one against the stock.
        AlertDialog outra = adicionarEpi(cadastro, "67890 - Luva de vaqueta");
        confirmarEpi(outra, "1");
        assertTrue(outra.isShowing());
        // Cancelling the refused dialog leaves only the first row in the list.
        outra.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(List.of("67890 - Luva de vaqueta | Quantidade: 2 | Entrega"), epis(cadastro));

        assinarNaTela(cadastro);
        assertTrue(cadastro.isFinishing());
        // After signing, the stock drops 2 − 2 = 0.
        assertEquals(0, (int) local(EpiEmpregador.class, id(luva)).getQuantidadeEstoque());
    }

    @Test
    public void devolucaoDeParteDaQuantidadeDeixaORestoEmAbertoComOTrabalhador() {
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode rui = trabalhador("Rui Mendes", "0042", centro);
        ObjectNode luva = epi(2, "Luva de vaqueta", 67890);
        // The delivery is 2 days old: 2L × 24 × 3600 × 1000 ms.
        ObjectNode luvas = entregaAssinada(rui, luva, epiEmpregador(luva, 5, 30), 3, System.currentTimeMillis() - 2L * 24 * 3600 * 1000);
        menu(principal, R.id.nav_controle_epi);
        enviarProjeto();
        aguardar("a entrega", () -> linhas(principal).equals(List.of("Rui Mendes | Luva de vaqueta x3")));

        acao(0, R.id.btnBaixa);
        CadastroControleEpiActivity baixa = cadastro();
        // Tapping the row's PPE block reopens its quantity dialog, where only 1 of the 3 is
        // entered for return.
        itens(baixa).getChildAt(0).findViewById(R.id.llEpi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirmarEpi((AlertDialog) ShadowDialog.getLatestDialog(), "1");
        salvar(baixa);
        AlertDialog opcoes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Option 1 records a return to stock, as the server's "devolucao" shows.
        escolherOpcao(opcoes, 1);
        opcoes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(baixa.isFinishing());
        devolver(principal, baixa.getIntent(), baixa);

        aguardar("a devolução no servidor", () -> "devolucao".equals(doServidor(luvas).path("tipoDevolucao").asText()));
        // The returned record keeps quantity 1, and the remaining 2 stay open with the worker.
        // That makes the server hold two records: 3 − 1 = 2 on the new one.
        assertEquals(1, doServidor(luvas).path("quantidade").asInt());
        aguardar("o resto em aberto", () -> linhas(principal).equals(List.of("Rui Mendes | Luva de vaqueta x2")));
        assertEquals(2, servidor.loja().todos("controles_epi").size());
    }

    @Test
    public void entregaDeDoisEpisAssinadaNaTelaBaixaOEstoqueEExportaComAAssinatura() {
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode rui = trabalhador("Rui Mendes", "0042", centro);
        ObjectNode capacete = epiEmpregador(epi(1, "Capacete de segurança", 12345), 10, 180);
        ObjectNode luva = epiEmpregador(epi(2, "Luva de vaqueta", 67890), 5, 30);
        parametroNoServidor(servidor, 12, "boolean", "1");
        menu(principal, R.id.nav_controle_epi);
        enviarProjeto();
        aguardar("o parâmetro, o catálogo e os EPIs do empregador", () -> local(EpiEmpregador.class, id(luva)) != null && local(Epi.class, 2L) != null && ligado(12));

        clicar(principal, R.id.btnNovo);
        CadastroControleEpiActivity cadastro = cadastro();
        assertEquals(cadastro.getString(R.string.nova_entrega_epi), cadastro.getTitle().toString());
        // Saving the empty form fails two ways at once: an error on the worker field and the
        // message asking for at least one PPE.
        salvar(cadastro);
        assertNotNull(((TextInputLayout) cadastro.findViewById(R.id.tilFuncionario)).getError());
        assertEquals(cadastro.getString(R.string.insira_ao_menos_1_epi_entrega), mensagem(cadastro));

        escolherTrabalhador(cadastro, id(rui));
        assertEquals("Rui Mendes", ((TextView) cadastro.findViewById(R.id.txtFuncionario)).getText().toString());
        AlertDialog dialogo = adicionarEpi(cadastro, "12345 - Capacete de segurança");
        // Quantity 0 is refused with the minimum-1 error, and the dialog stays open.
        confirmarEpi(dialogo, "0");
        assertTrue(dialogo.isShowing());
        assertEquals(cadastro.getString(R.string.erro_quantidade_invalida_min_1), ((TextInputLayout) dialogo.findViewById(R.id.tilQuantidade)).getError().toString());
        confirmarEpi(dialogo, "2");
        confirmarEpi(adicionarEpi(cadastro, "67890 - Luva de vaqueta"), "1");
        // The last row added is listed first.
        assertEquals(List.of("67890 - Luva de vaqueta | Quantidade: 1 | Entrega", "12345 - Capacete de segurança | Quantidade: 2 | Entrega"), epis(cadastro));

        salvarEAssinarCom(cadastro, DialogInterface.BUTTON_POSITIVE);
        AssinaturaActivity assinatura = Robolectric.buildActivity(AssinaturaActivity.class, proxima(cadastro, AssinaturaActivity.class)).setup().get();
        // The drawing screen shows the name of the worker who signs.
        assertEquals("Rui Mendes", ((TextView) assinatura.findViewById(R.id.txtNomeAssinatura)).getText().toString());
        assinar(assinatura);
        devolver(cadastro, assinatura.getIntent(), assinatura);
        assertTrue(cadastro.isFinishing());
        // The stock falls as soon as the form finishes: 10 − 2 = 8 helmets and 5 − 1 = 4 pairs of
        // gloves.
        assertEquals(8, (int) local(EpiEmpregador.class, id(capacete)).getQuantidadeEstoque());
        assertEquals(4, (int) local(EpiEmpregador.class, id(luva)).getQuantidadeEstoque());

        devolver(principal, cadastro.getIntent(), cadastro);
        aguardar("a exportação das entregas", () -> servidor.loja().todos("controles_epi").size() == 2);
        // Both deliveries share the same moment, so either order of the two rows is accepted.
        aguardar("a lista sincronizada", () -> linhas(principal).equals(List.of("Rui Mendes | Capacete de segurança x2", "Rui Mendes | Luva de vaqueta x1"))
                || linhas(principal).equals(List.of("Rui Mendes | Luva de vaqueta x1", "Rui Mendes | Capacete de segurança x2")));
        for (ObjectNode entrega : servidor.loja().todos("controles_epi")) {
            assertEquals(rui.path("id").asText(), entrega.path("trabalhador").path("id").asText());
            assertTrue(entrega.path("caminhoAssinatura").asText().startsWith("http"));
            assertEquals("realizada", entrega.path("statusEntrega").asText());
        }
        // A delivery signed on screen sends no e-mail request, so `envios` stays empty.
        assertTrue(servidor.loja().todos("envios").isEmpty());
    }
}
