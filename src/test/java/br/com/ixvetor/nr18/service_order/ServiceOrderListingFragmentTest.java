/*
 * Robolectric tests of the service-order list and the issue screen, run against a test server that
 * each test starts and fills through its store. Each test signs up, creates a project and seeds
 * roles, workers, orders and issued orders as server documents. It then opens the service-order
 * menu and polls the list until the sync has brought the rows down. The static helpers force a
 * layout, read rows and signature-mark colours, pick row menu items, drive the signature dialog
 * and biometric popup, and run the two-step export. Tests then compare on-screen text, marks and
 * messages, and the documents saved back to the server. entrarComProjeto must run before anything
 * that touches servidor, principal or cliente(); parar tears down after each test.
 */
package br.com.ixvetor.nr18.service_order;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.criarProjeto;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.menu;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.proxima;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.devolver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.mensagem;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.AssinaturaActivity;
import br.com.ixvetor.nr18.activity.BiometriaFacialActivity;
import br.com.ixvetor.nr18.biometria.BiometriaActivity;
import br.com.ixvetor.nr18.biometria.BiometriaActivityTest;
import br.com.ixvetor.nr18.biometria.BiometriaFacialActivityTest;
import br.com.ixvetor.nr18.activity.CadastroRotaSegurancaActivityTest;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.dao.ObraDao;

import com.digitalpersona.uareu.UsbReader;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.mte.OcupacaoProjeto;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import servidor.Loja;
import servidor.Servidor;

/** Service orders from the launcher against the backend replacement: listing, signing and issuing them. */
@RunWith(RobolectricTestRunner.class)
public class ServiceOrderListingFragmentTest {

    /**
     * Test server of the current test; it stays null until entrarComProjeto starts it, which is
     * why parar checks for null.
     */
    private Servidor servidor;
    /**
     * Main activity after login; the list helpers read its views and its started intents.
     */
    private Activity principal;
    /**
     * Kept so tests can pause the main activity while the issue screen is open and resume it
     * afterwards, before waiting for the list.
     */
    private ActivityController<? extends Activity> controlePrincipal;

    @After
    public void parar() {
        // Detaches the fingerprint readers connected through BiometriaActivityTest.conectarLeitor,
        // so a reader from one test is gone before the next, whether or not a server was started.
        UsbReader.detachAll();
        // A test that fails before entrarComProjeto never started a server, so there is nothing to
        // stop.
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * Order matters: the server must be up before signing up, and the project is created through
     * the main activity that the login returns.
     */
    private Obra entrarComProjeto(String projeto) {
        servidor = ServidorDeTeste.iniciar();
        controlePrincipal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1");
        principal = controlePrincipal.get();
        criarProjeto(principal, projeto);
        // Returns the project the app holds as selected after creation, so its id is the one every
        // seeded document points to.
        return Moblean.getProjetoSelecionado();
    }

    private String cliente() {
        // The main client's id as text; each save, search and listing in the store is scoped by
        // it.
        return Moblean.getClientePrincipal().getId().toString();
    }

    /** A worker of a role and a GHE, as the web system registers it on the server. */
    private ObjectNode trabalhador(String nome, String matricula, String papeis, Obra projeto, ObjectNode funcao) {
        // The plain worker is saved first; the same document, with the same id, is then given its
        // role and GHE and saved again.
        ObjectNode doc = trabalhador(nome, matricula, papeis, projeto);
        doc.putObject("ocupacaoProjeto").put("id", funcao.path("id").asText());
        ObjectNode ghe = doc.putObject("gheTransient");
        // The GHE id is a name-based UUID of the role id, so every worker of one role gets the
        // same GHE id; two workers given the same role object share one GHE.
        ghe.put("id", UUID.nameUUIDFromBytes(funcao.path("id").asText().getBytes()).toString());
        // The GHE name is "GHE " plus the role description, e.g. "GHE Pedreiro".
        ghe.put("nome", "GHE " + funcao.path("descricao").asText());
        ghe.putObject("estabelecimento").put("id", projeto.getId().toString());
        return servidor.loja().salvar("trabalhadores", cliente(), doc);
    }

    /** A role of the project. */
    private ObjectNode funcao(String descricao, Obra projeto) {
        // Not saved here: a role reaches the server only inside an order's "roles" array and as
        // the id in a worker's "ocupacaoProjeto".
        ObjectNode doc = Loja.JSON.createObjectNode();
        // A random id per call, so two roles with the same description are still different roles.
        doc.put("id", UUID.randomUUID().toString());
        doc.put("descricao", descricao);
        doc.putObject("projeto").put("id", projeto.getId().toString());
        return doc;
    }

    /** A worker as the web system registers it on the server. */
    private ObjectNode trabalhador(String nome, String matricula, String papeis, Obra projeto) {
        // Only identity, registration, roles string and project are set; role and GHE are added by
        // the five-argument overload.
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
        // Duties and forbidden text are the same for every order; the employer id is the selected
        // project's client id, not the project id.
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", UUID.randomUUID().toString());
        doc.put("name", nome);
        doc.put("duties", "Executar alvenaria");
        doc.put("forbidden", "Trabalhar sem EPI");
        doc.put("createdAt", "2026-12-01T08:00:00.000");
        doc.putObject("employer").put("id", Moblean.getProjetoSelecionado().getIdCliente().toString());
        // withArray creates "roles" on the first call, so an order built with no roles has no
        // array at all; the listing tests use such orders and issue them directly with emitida.
        for (ObjectNode funcao : funcoes) {
            doc.withArray("roles").add(funcao);
        }
        return servidor.loja().salvar("service_orders", cliente(), doc);
    }

    /** An order issued to a worker on the web system, not signed yet. */
    private ObjectNode emitida(ObjectNode ordem, ObjectNode trabalhador, ObjectNode responsavel) {
        // Links order, worker and responsible by id only; with no signature fields set, both marks
        // of the row start grey.
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", UUID.randomUUID().toString());
        doc.putObject("serviceOrder").put("id", ordem.path("id").asText());
        doc.putObject("employee").put("id", trabalhador.path("id").asText());
        doc.putObject("responsible").put("id", responsavel.path("id").asText());
        doc.put("createdAt", "2026-12-02T09:30:00.000");
        return servidor.loja().salvar("service_order_employees", cliente(), doc);
    }

    /** The rows the list shows: worker, registration, responsible and the not-synced mark. */
    static List<String> linhas(Activity activity) {
        // Measuring and laying out by hand makes the RecyclerView bind its rows; the 20000-pixel
        // height keeps every row of these small lists on screen, so child index equals row
        // position.
        RecyclerView lista = activity.findViewById(R.id.rvServiceOrder);
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 20000);
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            View linha = lista.getChildAt(i);
            // Each row reads "name | registration | responsible text", with " *" added while the
            // not-synced icon is visible, e.g. "Name | 0042 | Responsável: Other *".
            linhas.add(((TextView) linha.findViewById(R.id.tvName)).getText()
                    + " | " + ((TextView) linha.findViewById(R.id.tvRegistration)).getText()
                    + " | " + ((TextView) linha.findViewById(R.id.tvResponsible)).getText()
                    + (linha.findViewById(R.id.ivNotSync).getVisibility() == View.VISIBLE ? " *" : ""));
        }
        return linhas;
    }

    @Test
    public void listaImportaAsOrdensEmitidasAosTrabalhadoresDoProjeto() {
        // Three workers are seeded: two get the order, the third only signs as responsible for
        // both.
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode rui = trabalhador("Rui Mendes", "0042", "trabalhador", centro);
        ObjectNode bia = trabalhador("Beatriz Lima", "0007", "trabalhador", centro);
        ObjectNode eng = trabalhador("Eng. Paulo Castro", "0001", "trabalhador", centro);
        ObjectNode pedreiro = ordem("OS Pedreiro");
        ObjectNode osRui = emitida(pedreiro, rui, eng);
        emitida(pedreiro, bia, eng);

        // Rows arrive only after the sync, so the test polls for two rows instead of reading them
        // at once.
        menu(principal, R.id.nav_service_order);
        aguardar("as ordens emitidas", () -> linhas(principal).size() == 2);
        // The second-issued worker's row comes first, so this check also pins the list order,
        // alphabetical by name in this data.
        assertEquals(List.of("Beatriz Lima | 0007 | Responsável: Eng. Paulo Castro", "Rui Mendes | 0042 | Responsável: Eng. Paulo Castro"), linhas(principal));

        // Rui's order report opens in the browser, with the signed-in user's token.
        opcao(principal, 1, R.id.menu_issue);
        // With that order, row 1 is the first-issued order, whose report link must match the one
        // built from its id.
        assertEquals(relatorio(osRui), navegador(principal).getData().toString());
    }

    /** The report link of an issued order: the user's token and the order's key (its id in Base64). */
    static String relatorio(ObjectNode emitida) {
        // The token is the one stored in default shared preferences at login; an empty value would
        // give a link without a token, so the assertion stops there.
        String token = androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("token", "");
        assertFalse(token.isEmpty());
        // The key is the Base64 of the id's text bytes; a 36-character UUID gives 36 bytes and so
        // 48 Base64 characters with no padding.
        return "https://app.example/relatorios/ServiceOrderReport.xhtml?token=" + token + "&serviceOrderEmployeeIdKey="
                + java.util.Base64.getEncoder().encodeToString(emitida.path("id").asText().getBytes());
    }

    /** The next browser page the activity opened. */
    static Intent navegador(Activity activity) {
        // Each getNextStartedActivity call takes one intent off the queue, so intents started
        // before the first view intent are consumed and lost to later checks.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && !Intent.ACTION_VIEW.equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // The view intent must name the browser package given here, not leave the choice to the
        // system.
        assertEquals("com.android.chrome", intent.getPackage());
        return intent;
    }


    /** Picks an item of a row's options menu (appcompat's PopupMenu: a popup window with the menu's list). */
    static void opcao(Activity activity, int linha, int item) {
        // Row index here is screen position, which the tall layout in linhas keeps equal to list
        // position.
        RecyclerView lista = activity.findViewById(R.id.rvServiceOrder);
        // Called only for its layout, so that the asked-for row's view exists before its options
        // icon is clicked.
        linhas(activity);
        lista.getChildAt(linha).findViewById(R.id.ivOptions).performClick();
        // Runs the main looper so that the popup opened by the click is shown before its window is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest popup window's content is the ListView whose adapter items are the row menu's
        // MenuItems.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Items are matched by id, not by place, so a reordered or shortened menu still finds
            // the item or fails clearly.
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == item) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                // Runs what the item's click posted, such as a dialog or a started activity,
                // before the caller checks it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The message gives the resource entry name of the missing item.
        throw new AssertionError("no item " + activity.getResources().getResourceEntryName(item) + " in the row's menu");
    }

    /** The signature marks of the rows, worker's then responsible's: verde signed, roxo asked by e-mail, cinza not. */
    static List<String> assinaturas(Activity activity) {
        // Same layout trick as linhas, so child i is row i.
        RecyclerView lista = activity.findViewById(R.id.rvServiceOrder);
        linhas(activity);
        List<String> marcas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            // One "worker/responsible" pair per row, e.g. "verde/cinza" for a worker who signed
            // and a responsible who has not.
            marcas.add(cor(lista.getChildAt(i).findViewById(R.id.ivEmployeeSigned)) + "/" + cor(lista.getChildAt(i).findViewById(R.id.ivResponsibleSigned)));
        }
        return marcas;
    }

    private static String cor(ImageView marca) {
        // Compares the icon's filter with an SRC_IN filter of each known colour; at most one can
        // match, so the map's iteration order does not matter.
        for (Map.Entry<String, Integer> c : Map.of("verde", R.color.verde_onsafety, "roxo", R.color.roxo_onsafety_claro, "cinza", R.color.cinza).entrySet()) {
            if (new PorterDuffColorFilter(marca.getContext().getColor(c.getValue()), PorterDuff.Mode.SRC_IN).equals(marca.getColorFilter())) {
                return c.getKey();
            }
        }
        // "?" means the icon has no filter or a colour outside the three.
        return "?";
    }

    /** Sends the project made on the phone, then the orders, as the export menu offers. */
    static void exportar(Activity principal, Obra projeto) {
        // First export click: the app asks to send the project made on the phone, and the positive
        // button confirms.
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Started activities are not launched in these tests, so the export screen is built from
        // the intent the main activity started.
        Robolectric.buildActivity(ExportacaoActivity.class, proxima(principal, ExportacaoActivity.class)).setup();
        // Polls the local database until the project is marked as exported.
        aguardar("o projeto enviado", () -> new ObraDao().localizarPorId(projeto.getId()).isExportado());
        // Second export click: with the project on the server, this one sends the service orders.
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
    }

    @Test
    public void assinaOTrabalhadorPorDesenhoEOResponsavelPorEmailESalvaNoServidor() {
        // Same seeding as the listing test, but the responsible below also gets a CPF and an
        // e-mail.
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode rui = trabalhador("Rui Mendes", "0042", "trabalhador", centro);
        ObjectNode bia = trabalhador("Beatriz Lima", "0007", "trabalhador", centro);
        ObjectNode eng = trabalhador("Eng. Paulo Castro", "0001", "trabalhador", centro);
        // Saved again with CPF and e-mail, so only the responsible meets the e-mail request's
        // requirements; the worker lacks them.
        servidor.loja().salvar("trabalhadores", cliente(), eng.put("cpf", "529.982.247-25").put("email", "paulo@obra.com.br"));
        ObjectNode pedreiro = ordem("OS Pedreiro");
        ObjectNode osRui = emitida(pedreiro, rui, eng);
        emitida(pedreiro, bia, eng);
        // Signatures are placed: the user already let the app read the location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Opening the list only after the permission grant lets the signatures be placed.
        menu(principal, R.id.nav_service_order);
        aguardar("as ordens emitidas", () -> linhas(principal).size() == 2);

        // Rui has no e-mail: the e-mail link is refused, and he signs by drawing.
        opcao(principal, 1, R.id.menu_sign_employee);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button asks for the signature by e-mail; for this worker it is refused, and
        // the dialog stays open for the next choice.
        dialogo.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // A long message: the app shows it as a toast.
        assertEquals(principal.getString(R.string.erro_pre_requisitos_solicitar_assinatura_por_email), ShadowToast.getTextOfLatestToast());
        // The positive button is the drawn signature; its screen is built from the started intent,
        // signed and handed back with devolver.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent pedido = proxima(principal, AssinaturaActivity.class);
        Activity desenho = Robolectric.buildActivity(AssinaturaActivity.class, pedido).setup().get();
        CadastroRotaSegurancaActivityTest.assinar(desenho);
        devolver(principal, pedido, desenho);
        // Row 1, the worker who drew, turns green; the responsible marks stay grey.
        assertEquals(List.of("cinza/cinza", "verde/cinza"), assinaturas(principal));

        // The responsible is asked by e-mail, for both orders he issued at once.
        opcao(principal, 0, R.id.menu_sign_responsible);
        dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog counts the other orders of the same responsible; "outras 1" means one more
        // order goes into the same e-mail request.
        assertTrue(((TextView) dialogo.findViewById(android.R.id.message)).getText().toString().contains("outras 1 ordens"));
        dialogo.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the posted work of the e-mail request before the marks are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Both rows turn purple for the responsible, since one request covered both orders.
        assertEquals(List.of("cinza/roxo", "verde/roxo"), assinaturas(principal));
        // The report of an order not sent yet does not open: the user is told to export first.
        opcao(principal, 1, R.id.menu_issue);
        // Local orders not yet on the server get a message instead of a report link.
        assertEquals("Realize a exportação antes de emitir a Ordem de Serviço do Trabalhador.", ServidorDeTeste.mensagem(principal));
        // Drains every started intent and checks none is a view intent, so no browser page was
        // opened.
        for (Intent aberta = shadowOf(principal).getNextStartedActivity(); aberta != null; aberta = shadowOf(principal).getNextStartedActivity()) {
            assertFalse(Intent.ACTION_VIEW.equals(aberta.getAction()));
        }

        exportar(principal, centro);
        // The " *" mark leaves every row once the orders are saved on the server.
        aguardar("as ordens salvas", () -> linhas(principal).stream().noneMatch(l -> l.endsWith("*")));
        ObjectNode salva = servidor.loja().buscar("service_order_employees", cliente(), osRui.path("id").asText());
        // The drawn signature is stored as its own document whose image path is a web address.
        ObjectNode desenhada = servidor.loja().buscar("assinaturas", cliente(), salva.path("employeeSignature").path("id").asText());
        assertTrue(desenhada.path("caminhoAssinatura").asText().startsWith("http"));
        ObjectNode porEmail = servidor.loja().buscar("assinaturas", cliente(), salva.path("responsibleSignature").path("id").asText());
        // The e-mail signature carries a signing link of the responsible's service-order type.
        assertTrue(porEmail.path("linkAssinatura").asText().contains("tipo=ordem_servico_responsavel"));
        // Every issued order on the server points to the same e-mail signature.
        for (ObjectNode os : servidor.loja().listar("service_order_employees", cliente(), Map.of(), null)) {
            assertEquals(porEmail.path("id").asText(), os.path("responsibleSignature").path("id").asText());
        }
        List<ObjectNode> envios = servidor.loja().listar("envios", cliente(), Map.of(), null);
        // One e-mail is sent for the batch, not one per order.
        assertEquals(1, envios.size());
        assertEquals("ordem_servico_assinatura_email", envios.get(0).path("tipo").asText());
        assertEquals(porEmail.path("id").asText(), envios.get(0).path("signatureId").asText());
    }

    /** In the signature dialog, "Biometria" and then the fingerprint or face item. */
    static void biometria(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button of the signature dialog opens the biometric popup; its listener is
        // called directly with the wanted item.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        // Runs what the item posted, such as starting the biometric screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assinaOResponsavelPelaDigitalEOTrabalhadorPelaFace() {
        // Camera is granted along with location, since the face capture needs it.
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode rui = trabalhador("Rui Mendes", "0042", "trabalhador", centro);
        ObjectNode bia = trabalhador("Beatriz Lima", "0007", "trabalhador", centro);
        ObjectNode eng = trabalhador("Eng. Paulo Castro", "0001", "trabalhador", centro);
        ObjectNode pedreiro = ordem("OS Pedreiro");
        emitida(pedreiro, rui, eng);
        ObjectNode osBia = emitida(pedreiro, bia, eng);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        menu(principal, R.id.nav_service_order);
        aguardar("as ordens emitidas", () -> linhas(principal).size() == 2);
        // A simulated reader is connected before enrollment, so the responsible's five
        // fingerprints can be captured.
        UsbReader leitor = BiometriaActivityTest.conectarLeitor("U.are.U 4500 #1");
        BiometriaActivityTest.cadastrarDigital(principal, leitor, eng, "Indicador direito", "eng-1", "eng-2", "eng-3", "eng-4", "eng-5");
        // Only the second worker has a face enrolled.
        BiometriaFacialActivityTest.cadastrarFace(principal, bia, BiometriaFacialActivityTest.rosto("bia"));

        // The responsible signs both orders of the batch with his finger; Rui's finger is not his.
        opcao(principal, 0, R.id.menu_sign_responsible);
        // The responsible's biometric signature covers every order of the batch at once.
        biometria(R.id.item_digital);
        Intent pedido = proxima(principal, BiometriaActivity.class);
        ActivityController<BiometriaActivity> digital = BiometriaActivityTest.abrir(pedido);
        leitor.placeFinger(BiometriaActivityTest.dedo("rui-1"));
        // A finger of someone else is refused in the log and the screen stays open for another
        // try.
        aguardar("a recusa", () -> BiometriaActivityTest.log(digital.get()).contains("Digital não foi identificada"));
        leitor.placeFinger(BiometriaActivityTest.dedo("eng-3"));
        // The responsible's third enrolled finger is matched and the screen finishes, so its
        // result can be returned.
        aguardar("a digital do responsável", digital.get()::isFinishing);
        devolver(principal, pedido, digital.get());
        // Destroying the screen after returning its result releases the reader before the next
        // capture.
        digital.destroy();
        // Both rows turn green for the responsible from that single capture.
        assertEquals(List.of("cinza/verde", "cinza/verde"), assinaturas(principal));

        // Beatriz signs by face: another face is refused and the signature cancelled, hers is accepted.
        opcao(principal, 0, R.id.menu_sign_employee);
        biometria(R.id.item_facial);
        pedido = proxima(principal, BiometriaFacialActivity.class);
        // The capture returns another person's face.
        devolver(principal, pedido, BiometriaFacialActivityTest.capturar(BiometriaFacialActivityTest.abrir(pedido), BiometriaFacialActivityTest.rosto("rui")));
        // A face that does not match cancels the signature with this message, and both marks stay
        // as they were.
        assertEquals(principal.getString(R.string.cancelled_service_order_signature), ServidorDeTeste.mensagem(principal));
        assertEquals(List.of("cinza/verde", "cinza/verde"), assinaturas(principal));
        opcao(principal, 0, R.id.menu_sign_employee);
        biometria(R.id.item_facial);
        pedido = proxima(principal, BiometriaFacialActivity.class);
        devolver(principal, pedido, BiometriaFacialActivityTest.capturar(BiometriaFacialActivityTest.abrir(pedido), BiometriaFacialActivityTest.rosto("bia")));
        // With the matching face, only row 0, the face-signing worker, turns green.
        assertEquals(List.of("verde/verde", "cinza/verde"), assinaturas(principal));

        exportar(principal, centro);
        aguardar("as ordens salvas", () -> linhas(principal).stream().noneMatch(l -> l.endsWith("*")));
        ObjectNode salva = servidor.loja().buscar("service_order_employees", cliente(), osBia.path("id").asText());
        // The face signature points to the worker's own document as its facial biometry.
        ObjectNode porFace = servidor.loja().buscar("assinaturas", cliente(), salva.path("employeeSignature").path("id").asText());
        assertEquals(bia.path("id").asText(), porFace.path("biometriaFacial").path("id").asText());
        ObjectNode porDigital = servidor.loja().buscar("assinaturas", cliente(), salva.path("responsibleSignature").path("id").asText());
        // Only one biometry was enrolled, so the first listed one is the responsible's
        // fingerprint.
        ObjectNode digitalEng = servidor.loja().listar("biometrias", cliente(), Map.of(), null).get(0);
        assertEquals(digitalEng.path("id").asText(), porDigital.path("biometria").path("id").asText());
        // The fingerprint signature also keeps an image path on the server.
        assertTrue(porDigital.path("caminhoAssinatura").asText().startsWith("http"));
    }

    @Test
    public void semLeitorOuFaceABiometriaNaoAssina() {
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode rui = trabalhador("Rui Mendes", "0042", "trabalhador", centro);
        ObjectNode bia = trabalhador("Beatriz Lima", "0007", "trabalhador", centro);
        ObjectNode eng = trabalhador("Eng. Paulo Castro", "0001", "trabalhador", centro);
        ObjectNode pedreiro = ordem("OS Pedreiro");
        emitida(pedreiro, rui, eng);
        emitida(pedreiro, bia, eng);
        // Both permissions are granted, so the offered biometrics depend only on reader and
        // enrollment.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        menu(principal, R.id.nav_service_order);
        aguardar("as ordens emitidas", () -> linhas(principal).size() == 2);
        BiometriaFacialActivityTest.cadastrarFace(principal, bia, BiometriaFacialActivityTest.rosto("bia"));
        // The main activity is paused and resumed after the face enrollment and before the row
        // menus are used.
        controlePrincipal.pause().resume();

        // Rui: no reader and no face, so "Biometria" offers nothing.
        opcao(principal, 1, R.id.menu_sign_employee);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // No popup at all is created when neither biometric is available for the worker.
        assertNull(ShadowPopupMenu.getLatestPopupMenu());

        // Beatriz has a face but there is no reader: the fingerprint is refused with the reason.
        opcao(principal, 0, R.id.menu_sign_employee);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PopupMenu biometrias = ShadowPopupMenu.getLatestPopupMenu();
        // With an enrolled face and no reader, face is enabled and fingerprint is disabled.
        assertTrue(biometrias.getMenu().findItem(R.id.item_facial).isEnabled());
        assertFalse(biometrias.getMenu().findItem(R.id.item_digital).isEnabled());
        // Choosing the disabled item returns false and posts the reason, which appears after the
        // looper runs.
        assertFalse(shadowOf(biometrias).getOnMenuItemClickListener().onMenuItemClick(biometrias.getMenu().findItem(R.id.item_digital)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nenhum leitor foi encontrado", ServidorDeTeste.mensagem(principal));
    }

    @Test
    public void emiteAsOrdensAosTrabalhadoresDaFuncaoEExportaAoServidor() {
        Obra centro = entrarComProjeto("Obra Centro");
        // Two roles, but only one of them gets an order below.
        ObjectNode pedreiro = funcao("Pedreiro", centro);
        ObjectNode pintor = funcao("Pintor", centro);
        ordem("OS Pedreiro", pedreiro);
        ObjectNode rui = trabalhador("Rui Mendes", "0042", "trabalhador", centro, pedreiro);
        ObjectNode bia = trabalhador("Beatriz Lima", "0007", "trabalhador", centro, pedreiro);
        // This worker's role has no order, which the save must refuse.
        ObjectNode caio = trabalhador("Caio Prado", "0100", "trabalhador", centro, pintor);
        ObjectNode eng = trabalhador("Eng. Paulo Castro", "0001", "trabalhador", centro, pedreiro);
        menu(principal, R.id.nav_service_order);
        // Waits until the role has come down with its order and the responsible exists locally,
        // because the issue screen reads local data.
        aguardar("os trabalhadores e a ordem da função", () -> temOrdem(pedreiro)
                && new br.com.ixvetor.nr18.trabalhador.TrabalhadorService().localizar(UUID.fromString(eng.path("id").asText())) != null);

        clicar(principal, R.id.fabNovo);
        Intent intent = proxima(principal, ServiceOrderIssueActivity.class);
        // The main activity is paused while the issue screen is open and resumed after it
        // finishes, then the list is read again.
        controlePrincipal.pause();
        Activity emissao = Robolectric.buildActivity(ServiceOrderIssueActivity.class, intent).setup().get();
        clicar(emissao, R.id.imgSearch);
        // A single search result is returned under "idPesquisa" and fills the responsible.
        escolher(emissao, new Intent().putExtra("idPesquisa", eng.path("id").asText()));
        assertEquals("Eng. Paulo Castro", ((TextView) emissao.findViewById(R.id.txtResponsible)).getText().toString());
        // Laid out so row 0, with its add button, exists before the click.
        linhasEmissao(emissao);
        ((RecyclerView) emissao.findViewById(R.id.rvEmployees)).getChildAt(0).findViewById(R.id.imgAdd).performClick();
        // Several workers come back at once under "idsPesquisa".
        escolher(emissao, new Intent().putExtra("idsPesquisa", new String[]{rui.path("id").asText(), bia.path("id").asText(), caio.path("id").asText()}));
        linhasEmissao(emissao);

        // Caio's role has no service order: the save is refused until he is removed.
        shadowOf(emissao).clickMenuItem(R.id.menu_salvar);
        // Saving with a worker whose role has no order shows a warning and leaves the screen open.
        aguardar("o aviso", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(emissao.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        RecyclerView lista = emissao.findViewById(R.id.rvEmployees);
        // The row is found by name because its position in the list is not fixed.
        int posicaoCaio = linhasEmissao(emissao).indexOf("Caio Prado");
        lista.getChildAt(posicaoCaio).findViewById(R.id.imgRemove).performClick();
        linhasEmissao(emissao);

        shadowOf(emissao).clickMenuItem(R.id.menu_salvar);
        aguardar("a emissão", emissao::isFinishing);
        controlePrincipal.resume();
        aguardar("as ordens emitidas", () -> linhas(principal).size() == 2);
        // New local orders show " *" until they are exported.
        assertEquals(List.of("Beatriz Lima | 0007 | Responsável: Eng. Paulo Castro *", "Rui Mendes | 0042 | Responsável: Eng. Paulo Castro *"), linhas(principal));

        // The project made on the phone goes first, as the export offers.
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Same two-step export as exportar, written out: confirm sending the project, build the
        // export screen, wait for the project flag, then export again.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(ExportacaoActivity.class, proxima(principal, ExportacaoActivity.class)).setup();
        aguardar("o projeto enviado", () -> new ObraDao().localizarPorId(centro.getId()).isExportado());
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        // Polls until both issued orders exist on the server.
        aguardar("as ordens no servidor", () -> servidor.loja().listar("service_order_employees", cliente(), Map.of(), null).size() == 2);
        aguardar("as ordens exportadas", () -> linhas(principal).stream().noneMatch(l -> l.endsWith("*")));
        for (ObjectNode doc : servidor.loja().listar("service_order_employees", cliente(), Map.of(), null)) {
            // Each saved order names the chosen responsible and one of the two remaining workers,
            // never the removed one.
            assertEquals(eng.path("id").asText(), doc.path("responsible").path("id").asText());
            assertTrue(List.of(rui.path("id").asText(), bia.path("id").asText()).contains(doc.path("employee").path("id").asText()));
        }
    }

    @Test
    public void oResponsavelAssinaAoEmitirEAAssinaturaVaiComAsOrdens() {
        // Only location is granted, enough for a drawn signature.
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
        // Asking to sign before a responsible is chosen gives a message and opens no dialog.
        assertEquals("Selecione um responsável antes de tentar assinar", mensagem(emissao));
        clicar(emissao, R.id.imgSearch);
        escolher(emissao, new Intent().putExtra("idPesquisa", eng.path("id").asText()));
        clicar(emissao, R.id.btnSignResponsible);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        // The e-mail link is not offered while issuing; the responsible draws his signature.
        dialogo.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The e-mail request is refused while issuing, and the dialog stays open for drawing.
        assertEquals(emissao.getString(R.string.email_not_allowed_when_issuing_os), mensagem(emissao));
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent pedido = proxima(emissao, AssinaturaActivity.class);
        Activity desenho = Robolectric.buildActivity(AssinaturaActivity.class, pedido).setup().get();
        CadastroRotaSegurancaActivityTest.assinar(desenho);
        devolver(emissao, pedido, desenho);
        // After signing, the button changes to the re-sign text.
        assertEquals(emissao.getString(R.string.resign), ((TextView) emissao.findViewById(R.id.btnSignResponsible)).getText().toString());

        linhasEmissao(emissao);
        ((RecyclerView) emissao.findViewById(R.id.rvEmployees)).getChildAt(0).findViewById(R.id.imgAdd).performClick();
        escolher(emissao, new Intent().putExtra("idsPesquisa", new String[]{rui.path("id").asText(), bia.path("id").asText()}));
        linhasEmissao(emissao);
        shadowOf(emissao).clickMenuItem(R.id.menu_salvar);
        aguardar("a emissão", emissao::isFinishing);
        controlePrincipal.resume();
        aguardar("as ordens emitidas", () -> linhas(principal).size() == 2);
        // Both new orders carry the responsible's signature made while issuing.
        assertEquals(List.of("cinza/verde", "cinza/verde"), ServiceOrderListingFragmentTest.assinaturas(principal));

        ServiceOrderListingFragmentTest.exportar(principal, centro);
        aguardar("as ordens exportadas", () -> linhas(principal).stream().noneMatch(l -> l.endsWith("*")));
        List<ObjectNode> salvas = servidor.loja().listar("service_order_employees", cliente(), Map.of(), null);
        assertEquals(2, salvas.size());
        // Both saved orders point to one shared signature document.
        String idAssinatura = salvas.get(0).path("responsibleSignature").path("id").asText();
        assertEquals(idAssinatura, salvas.get(1).path("responsibleSignature").path("id").asText());
        // That signature is a drawn one, with an image path on the server.
        assertTrue(servidor.loja().buscar("assinaturas", cliente(), idAssinatura).path("caminhoAssinatura").asText().startsWith("http"));
    }

    @Test
    public void trocarOResponsavelDescartaAAssinaturaDoAnterior() {
        // Two workers of the role can be responsible; only the second chosen one is kept.
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode pedreiro = funcao("Pedreiro", centro);
        ordem("OS Pedreiro", pedreiro);
        ObjectNode rui = trabalhador("Rui Mendes", "0042", "trabalhador", centro, pedreiro);
        ObjectNode eng = trabalhador("Eng. Paulo Castro", "0001", "trabalhador", centro, pedreiro);
        ObjectNode mestre = trabalhador("Mestre João Alves", "0002", "trabalhador", centro, pedreiro);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        menu(principal, R.id.nav_service_order);
        // Waits for the last responsible to exist locally, besides the role's order.
        aguardar("os trabalhadores e a ordem da função", () -> temOrdem(pedreiro)
                && new br.com.ixvetor.nr18.trabalhador.TrabalhadorService().localizar(UUID.fromString(mestre.path("id").asText())) != null);
        clicar(principal, R.id.fabNovo);
        Intent intent = proxima(principal, ServiceOrderIssueActivity.class);
        controlePrincipal.pause();
        Activity emissao = Robolectric.buildActivity(ServiceOrderIssueActivity.class, intent).setup().get();

        // Paulo signs as responsible, then the user picks João instead: Paulo's signature is not João's.
        clicar(emissao, R.id.imgSearch);
        escolher(emissao, new Intent().putExtra("idPesquisa", eng.path("id").asText()));
        clicar(emissao, R.id.btnSignResponsible);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent pedido = proxima(emissao, AssinaturaActivity.class);
        Activity desenho = Robolectric.buildActivity(AssinaturaActivity.class, pedido).setup().get();
        CadastroRotaSegurancaActivityTest.assinar(desenho);
        devolver(emissao, pedido, desenho);
        clicar(emissao, R.id.imgSearch);
        escolher(emissao, new Intent().putExtra("idPesquisa", mestre.path("id").asText()));
        assertEquals("Mestre João Alves", ((TextView) emissao.findViewById(R.id.txtResponsible)).getText().toString());
        // Picking another responsible resets the button to its first text, as the earlier
        // signature no longer applies.
        assertEquals("Assinar como responsável", ((TextView) emissao.findViewById(R.id.btnSignResponsible)).getText().toString());

        linhasEmissao(emissao);
        ((RecyclerView) emissao.findViewById(R.id.rvEmployees)).getChildAt(0).findViewById(R.id.imgAdd).performClick();
        escolher(emissao, new Intent().putExtra("idsPesquisa", new String[]{rui.path("id").asText()}));
        linhasEmissao(emissao);
        shadowOf(emissao).clickMenuItem(R.id.menu_salvar);
        aguardar("a emissão", emissao::isFinishing);
        controlePrincipal.resume();
        aguardar("a ordem emitida", () -> linhas(principal).size() == 1);
        assertEquals(List.of("Rui Mendes | 0042 | Responsável: Mestre João Alves *"), linhas(principal));
        // The issued order saves with no responsible signature, so both marks are grey.
        assertEquals(List.of("cinza/cinza"), assinaturas(principal));
    }

    /** Whether the role came down with its service order. */
    private static boolean temOrdem(ObjectNode funcao) {
        // Queries the local database directly through an ORMLite DAO by the role's id.
        try {
            OcupacaoProjeto role = DaoManager.<Dao<OcupacaoProjeto, UUID>, OcupacaoProjeto>createDao(BaseHelper.getInstance().getConnectionSource(), OcupacaoProjeto.class)
                    .queryForId(UUID.fromString(funcao.path("id").asText()));
            // False while the role has not come down, or came down without its order.
            return role != null && role.getServiceOrder() != null;
        } catch (java.sql.SQLException e) {
            // Wrapped in an unchecked exception so the check can run inside the polling lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** Hands the worker search's result back to the issue screen that started it. */
    private static void escolher(Activity emissao, Intent dados) {
        // Takes the search intent that the issue screen started; it must be the next started
        // activity of that class.
        Intent pesquisa = proxima(emissao, TrabalhadorSearchableActivity.class);
        // Delivers the result as if the search screen had returned OK with these extras.
        shadowOf(emissao).receiveResult(pesquisa, Activity.RESULT_OK, dados);
        // Runs the posted updates, so the chosen responsible or the added rows show before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> linhasEmissao(Activity emissao) {
        // Same forced layout as linhas, so rows exist for clicks by index; only the names are
        // returned.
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
