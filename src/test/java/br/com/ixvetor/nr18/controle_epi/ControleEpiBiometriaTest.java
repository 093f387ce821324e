/*
 * Runs a PPE delivery from the launcher's PPE control that is signed by the worker's fingerprint
 * or face, then checks the exported records on the test server. `entrar` starts the server, signs
 * in, creates a project and seeds workers, two employer PPEs and parameter 12. It then sends the
 * project and waits until the device has imported all of it. `entregarEPedirBiometria` fills and
 * saves the form and taps "Biometria", and `escolher` picks fingerprint or face from the popup.
 * `entreguesAssinadas` checks the stock drop and waits for both deliveries on the server. The
 * `servidor` and `principal` fields are shared by these helpers and are set only by `entrar`, so
 * every test calls it first.
 */
package br.com.ixvetor.nr18.controle_epi;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.mensagem;
import static br.com.ixvetor.nr18.biometria.BiometriaActivityTest.cadastrarDigital;
import static br.com.ixvetor.nr18.biometria.BiometriaActivityTest.conectarLeitor;
import static br.com.ixvetor.nr18.biometria.BiometriaActivityTest.dedo;
import static br.com.ixvetor.nr18.biometria.BiometriaActivityTest.log;
import static br.com.ixvetor.nr18.biometria.BiometriaFacialActivityTest.cadastrarFace;
import static br.com.ixvetor.nr18.biometria.BiometriaFacialActivityTest.capturar;
import static br.com.ixvetor.nr18.biometria.BiometriaFacialActivityTest.rosto;
import static br.com.ixvetor.nr18.condicao_ambiental.CondicaoAmbientalTabelasTest.parametroNoServidor;
import static br.com.ixvetor.nr18.controle_epi.ListagemControleEpiFragmentTest.adicionarEpi;
import static br.com.ixvetor.nr18.controle_epi.ListagemControleEpiFragmentTest.confirmarEpi;
import static br.com.ixvetor.nr18.controle_epi.ListagemControleEpiFragmentTest.escolherTrabalhador;
import static br.com.ixvetor.nr18.controle_epi.ListagemControleEpiFragmentTest.salvarEAssinarCom;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.criarProjeto;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.devolver;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.menu;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.proxima;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.BiometriaFacialActivity;
import br.com.ixvetor.nr18.activity.CadastroControleEpiActivity;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.biometria.BiometriaActivity;
import br.com.ixvetor.nr18.biometria.BiometriaActivityTest;
import br.com.ixvetor.nr18.biometria.BiometriaFacialActivityTest;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.epi.EpiEmpregador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.utils.Preferencias;

import com.digitalpersona.uareu.UsbReader;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import servidor.Loja;
import servidor.Servidor;

/**
 * A PPE delivery signed by the worker's fingerprint (reader stand-in) or face (the face page's bridge), from the
 * launcher, exported to the backend replacement with what identifies the signer.
 */
@RunWith(RobolectricTestRunner.class)
public class ControleEpiBiometriaTest {

    /**
     * Test server started by `entrar` and stopped by `parar`. It stays null if a test fails before
     * `entrar` starts it, which `parar` checks.
     */
    private Servidor servidor;
    /**
     * Launcher activity that `entrar` signs in. List screens, menu clicks and the export hand-back
     * all run on it.
     */
    private Activity principal;

    @After
    public void parar() {
        // Detaching every reader after each test makes the next test start with no reader
        // connected. The face test relies on this when it expects the fingerprint choice to be
        // disabled.
        UsbReader.detachAll();
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * Tenant id under which every server record is saved and listed. It is read from the signed-in
     * client, so it is valid only after `entrar` has signed in.
     */
    private String cliente() {
        return Moblean.getClientePrincipal().getId().toString();
    }

    /** Signs up, creates a project with the workers and two PPEs of the employer (stock 10 and 5), opens the PPE control. */
    private List<ObjectNode> entrar(String... nomes) {
        // The server must be running before sign-up, because sign-up, the project and all seeding
        // go through it.
        servidor = ServidorDeTeste.iniciar();
        principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        List<ObjectNode> trabalhadores = new ArrayList<>();
        for (String nome : nomes) {
            // Registration numbers are "00" plus the count so far, so the first worker is "000"
            // and the second "001". Each worker is tied to the newly created project by its id.
            ObjectNode t = BiometriaActivityTest.trabalhador(nome, "00" + trabalhadores.size());
            t.putObject("projeto").put("id", Moblean.getProjetoSelecionado().getId().toString());
            trabalhadores.add(servidor.loja().salvar("trabalhadores", cliente(), t));
        }
        // Each row holds id, name, CA and stock. The form searches for "CA - name", and the stocks
        // 10 and 5 are what `entreguesAssinadas` later expects to fall to 8 and 4.
        String[][] epis = {{"1", "Capacete de segurança", "12345", "10"}, {"2", "Luva de vaqueta", "67890", "5"}};
        for (String[] e : epis) {
            ObjectNode epi = Loja.JSON.createObjectNode().put("id", Long.parseLong(e[0])).put("nome", e[1]).put("equipamento", e[1])
                    .put("ca", Integer.parseInt(e[2])).put("validade", "31/12/2030");
            servidor.loja().salvar("epis", cliente(), epi);
            // The employer record's id ends with the PPE id, so PPE 1 gets an id ending in 1.
            // `estoque` rebuilds the same id to find the local row, which only works for one-digit
            // PPE ids.
            ObjectNode doEmpregador = Loja.JSON.createObjectNode().put("id", "00000000-0000-4000-8000-00000000000" + e[0])
                    .put("quantidadeEstoque", Integer.parseInt(e[3])).put("vidaUtilDia", 180);
            doEmpregador.putObject("epi").put("id", Long.parseLong(e[0]));
            doEmpregador.putObject("empregador").put("id", Moblean.getProjetoSelecionado().getIdCliente().toString());
            servidor.loja().salvar("epis_empregador", cliente(), doEmpregador);
        }
        // The employer's PPE only (parameter 12): the PPE search lists the employer's PPE.
        parametroNoServidor(servidor, 12, "boolean", "1");
        // The server is fully seeded before the menu opens the list, so the list's load picks up
        // parameter 12 and the imports find the records.
        menu(principal, R.id.nav_controle_epi);
        // The list offers to send the new project on its export, which is accepted.
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The export screen is built from the intent the list started, so it runs exactly as the
        // list asked. It is finished once the selected project reports being exported.
        Activity exportacao = Robolectric.buildActivity(ExportacaoActivity.class, proxima(principal, ExportacaoActivity.class)).setup().get();
        aguardar("o envio do projeto", () -> Moblean.getProjetoSelecionado().isExportado());
        exportacao.finish();
        // The delivery form needs all three on the device: the employer stock row for PPE 2,
        // parameter 12 read from preferences, and every seeded worker found locally by id.
        aguardar("o parâmetro, os EPIs do empregador e os trabalhadores", () -> estoque(2) != null
                && PreferenceManager.getDefaultSharedPreferences(principal).getBoolean(Preferencias.getParametroCliente(12), false)
                && trabalhadores.stream().allMatch(t -> new TrabalhadorService().localizar(UUID.fromString(t.path("id").asText())) != null));
        return trabalhadores;
    }

    /**
     * Returns the local stock of the employer PPE seeded for that PPE id, or null until the import
     * has stored it, which lets `entrar` poll on it. `SQLException` becomes unchecked so this can
     * be called inside `aguardar` lambdas.
     */
    private static Integer estoque(int epi) {
        try {
            EpiEmpregador local = DaoManager.<Dao<EpiEmpregador, UUID>, EpiEmpregador>createDao(BaseHelper.getInstance().getConnectionSource(), EpiEmpregador.class)
                    .queryForId(UUID.fromString("00000000-0000-4000-8000-00000000000" + epi));
            return local == null ? null : local.getQuantidadeEstoque();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new delivery to the worker of two helmets and one pair of gloves, saved, and the signature dialog's "Biometria" tapped. */
    private CadastroControleEpiActivity entregarEPedirBiometria(ObjectNode trabalhador) {
        clicar(principal, R.id.btnNovo);
        CadastroControleEpiActivity cadastro = Robolectric.buildActivity(CadastroControleEpiActivity.class, proxima(principal, CadastroControleEpiActivity.class)).setup().get();
        // The worker comes from the server's JSON id, so it must already have been imported;
        // `entrar` waits for that.
        escolherTrabalhador(cadastro, UUID.fromString(trabalhador.path("id").asText()));
        // Quantities 2 helmets and 1 pair of gloves are the ones the stock checks in
        // `entreguesAssinadas` rely on.
        confirmarEpi(adicionarEpi(cadastro, "12345 - Capacete de segurança"), "2");
        confirmarEpi(adicionarEpi(cadastro, "67890 - Luva de vaqueta"), "1");
        // `BUTTON_NEGATIVE` is the signature dialog's "Biometria" button. Saving first is what
        // opens that dialog, so the fingerprint/face popup is up when this returns.
        salvarEAssinarCom(cadastro, DialogInterface.BUTTON_NEGATIVE);
        return cadastro;
    }

    /** Taps "Biometria" on the signature dialog; the choice of fingerprint or face pops up. */
    private static void pedirBiometria(Activity cadastro) {
        AlertDialog assinatura = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks that the latest dialog is the signature prompt before tapping it, so an
        // unexpected dialog fails here instead of producing a wrong tap.
        assertEquals(cadastro.getString(R.string.alerta_assinatura_controle_epi), ((TextView) assinatura.findViewById(android.R.id.message)).getText().toString());
        assinatura.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the fingerprint/face popup. */
    private static void escolher(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the chosen item. Idling the main looper
        // then runs what the choice posts, such as starting the biometric screen.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The deliveries on the server once both are exported, each checked to be the worker's and signed. */
    private List<ObjectNode> entreguesAssinadas(Activity cadastro, ObjectNode trabalhador) {
        // The stock falls on the device as soon as the form finishes, before any export: 10
        // helmets − 2 = 8 and 5 gloves − 1 = 4.
        assertTrue(cadastro.isFinishing());
        assertEquals(8, (int) estoque(1));
        assertEquals(4, (int) estoque(2));
        // Handing the form's result back to the launcher is what the export follows. The wait
        // expects exactly two records, one per PPE row of the delivery.
        devolver(principal, cadastro.getIntent(), cadastro);
        aguardar("a exportação das entregas", () -> servidor.loja().todos("controles_epi").size() == 2);
        List<ObjectNode> entregas = servidor.loja().todos("controles_epi");
        for (ObjectNode entrega : entregas) {
            assertEquals(trabalhador.path("id").asText(), entrega.path("trabalhador").path("id").asText());
            // A signed delivery carries its signature as a URL path on the server.
            assertTrue(entrega.path("caminhoAssinatura").asText().startsWith("http"));
            assertEquals("realizada", entrega.path("statusEntrega").asText());
        }
        return entregas;
    }

    @Test
    public void entregaAssinadaPelaDigitalDoTrabalhadorSoComODedoDele() {
        List<ObjectNode> pessoas = entrar("Rui Mendes", "Beatriz Lima");
        ObjectNode rui = pessoas.get(0);
        // Only the fingerprint test connects a reader, so the face test sees none.
        UsbReader leitor = conectarLeitor("U.are.U 4500 #1");
        // Five readings are registered per finger, for both workers. `rui-4` later matches one of
        // Rui's, while `bia-2` is one of Beatriz's, so the refusal shows that matching is limited
        // to the delivery's worker.
        cadastrarDigital(principal, leitor, rui, "Indicador direito", "rui-1", "rui-2", "rui-3", "rui-4", "rui-5");
        cadastrarDigital(principal, leitor, pessoas.get(1), "Polegar esquerdo", "bia-1", "bia-2", "bia-3", "bia-4", "bia-5");

        CadastroControleEpiActivity cadastro = entregarEPedirBiometria(rui);
        // Rui has no face registered: the face choice is off, and only the fingerprint opens.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.item_facial).isEnabled());
        escolher(R.id.item_digital);
        Intent intent = proxima(cadastro, BiometriaActivity.class);
        ActivityController<BiometriaActivity> controle = BiometriaActivityTest.abrir(intent);
        BiometriaActivity tela = controle.get();
        // Beatriz's finger is not Rui's: refused, the screen waits for another.
        leitor.placeFinger(dedo("bia-2"));
        aguardar("a recusa", () -> log(tela).contains("Digital não foi identificada"));
        // After a refusal the fingerprint screen stays open for another try instead of returning
        // to the form.
        assertFalse(tela.isFinishing());
        leitor.placeFinger(dedo("rui-4"));
        aguardar("a assinatura de Rui", tela::isFinishing);
        assertTrue(log(tela).contains("Encontrada assinatura de Rui Mendes"));
        // The accepted result goes back to the form, and destroying the controller ends the
        // fingerprint screen before the export checks begin.
        devolver(cadastro, intent, tela);
        controle.destroy();

        String tenant = cliente();
        // Rui's fingerprint record is picked by its worker id from the tenant's biometrics; the
        // empty map lists them unfiltered.
        ObjectNode digital = servidor.loja().listar("biometrias", tenant, Map.of(), null).stream()
                .filter(b -> b.path("trabalhador").path("id").asText().equals(rui.path("id").asText())).findFirst().get();
        for (ObjectNode entrega : entreguesAssinadas(cadastro, rui)) {
            // Each delivery points to that record by id, and its stored reading must appear among
            // the record's registered readings.
            assertEquals(digital.path("id").asText(), entrega.path("idBiometria").asText());
            assertTrue(digital.path("leiturasRegistro").toString().contains(entrega.path("leituraBiometria").asText()));
        }
    }

    @Test
    public void entregaAssinadaPelaFaceSoComAFaceDoTrabalhador() {
        ObjectNode rui = entrar("Rui Mendes").get(0);
        // Only a face is registered here, and `entrar` connects no reader.
        cadastrarFace(principal, rui, rosto("rui"));

        CadastroControleEpiActivity cadastro = entregarEPedirBiometria(rui);
        // No reader on the USB port: the fingerprint choice is off, the face one on.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.item_digital).isEnabled());
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.item_facial).isEnabled());
        escolher(R.id.item_facial);
        Intent intent = proxima(cadastro, BiometriaFacialActivity.class);
        // Another person's face is refused, and the delivery stays open to sign again.
        Activity recusada = capturar(BiometriaFacialActivityTest.abrir(intent), rosto("bia"));
        devolver(cadastro, intent, recusada);
        assertEquals("Não foi possível validar a face", mensagem(cadastro));
        // A refused face leaves the form open, so the same delivery can be signed again.
        assertFalse(cadastro.isFinishing());

        // After the refusal the signature dialog is back, and `pedirBiometria` checks its message
        // before tapping "Biometria" again.
        pedirBiometria(cadastro);
        escolher(R.id.item_facial);
        intent = proxima(cadastro, BiometriaFacialActivity.class);
        Activity aceita = capturar(BiometriaFacialActivityTest.abrir(intent), rosto("rui"));
        devolver(cadastro, intent, aceita);
        for (ObjectNode entrega : entreguesAssinadas(cadastro, rui)) {
            // For a face signature the delivery's `biometriaFacial` id is the worker's own id, not
            // a separate biometric record as with the fingerprint.
            assertEquals(rui.path("id").asText(), entrega.path("biometriaFacial").path("id").asText());
        }
    }
}
