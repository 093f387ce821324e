/*
 * Exercises the fingerprint screen in three uses (enrolling a worker's finger, matching the finger
 * of a given signer, and finding any worker by finger) over a USB reader attached in the test and
 * the test server. Each test signs up, creates a project, stores workers for it on the server and
 * waits until they are in the phone's local store, then plugs in a reader. Opening the screen
 * through abrir goes by way of the reader list: the screen starts GetReaderActivity, the test
 * clicks its first row, hands the result back and waits for the ready prompt in the screen's log.
 * Readings are made by placing finger images on the reader and are observed through the log text,
 * the list of captured readings, the result intent and the records on the server. The helpers that
 * do this are public static and can be called from other test classes.
 */
package br.com.ixvetor.nr18.biometria;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.linha;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.criarProjeto;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.devolver;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.menu;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.proxima;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.assinatura.AssinaturaService;
import br.com.ixvetor.nr18.assinatura.AssinaturaTipo;
import br.com.ixvetor.nr18.assinatura.SignerType;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.utils.Funcoes;

import com.digitalpersona.uareu.UsbReader;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.ganfra.materialspinner.MaterialSpinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import servidor.Loja;
import servidor.Servidor;

/** Fingerprints from the launcher, through the reader stand-in, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class BiometriaActivityTest {

    /**
     * Shared by the helpers of one test: the server, the main screen reached after entering, and
     * the reader plugged in by entrarComTrabalhadores.
     */
    private Servidor servidor;
    private Activity principal;
    private UsbReader leitor;

    @After
    public void parar() {
        // Unplugs every reader first, so none is left attached for the next test, then stops the
        // server if the test started one.
        UsbReader.detachAll();
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** Signs up, creates a project, and brings the web system's workers of it to the phone. */
    private Obra entrarComTrabalhadores(ObjectNode... trabalhadores) {
        servidor = ServidorDeTeste.iniciar();
        principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        Obra obra = Moblean.getProjetoSelecionado();
        for (ObjectNode t : trabalhadores) {
            // Each worker is tied to the selected project by its id, then stored under the logged
            // client's id, the same key biometrias lists the fingerprint records by.
            t.putObject("projeto").put("id", obra.getId().toString());
            servidor.loja().salvar("trabalhadores", Moblean.getClientePrincipal().getId().toString(), t);
        }
        // Opens the workers entry from the drawer; the wait below checks every worker by id in the
        // local store, and any worker still missing there keeps the condition false.
        menu(principal, R.id.nav_trabalhadores);
        aguardar("os trabalhadores no telefone", () -> {
            for (ObjectNode t : trabalhadores) {
                if (new TrabalhadorService().localizar(id(t)) == null) {
                    return false;
                }
            }
            return true;
        });
        // The reader is plugged in only after all workers are on the phone.
        leitor = conectarLeitor("U.are.U 4500 #1");
        return obra;
    }

    /**
     * A worker document as the server stores it, with a fresh random id on each call so the two
     * workers of a test never share one.
     */
    public static ObjectNode trabalhador(String nome, String matricula) {
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", UUID.randomUUID().toString());
        doc.put("nome", nome);
        doc.put("matricula", matricula);
        doc.put("papeis", "trabalhador");
        return doc;
    }

    /**
     * Reads back the id that trabalhador put; UUID.fromString throws if the field is missing or
     * not a UUID.
     */
    static UUID id(ObjectNode doc) {
        return UUID.fromString(doc.path("id").asText());
    }

    /** Plugs a fingerprint reader into the device's USB port: the reader stand-in and the USB bus. */
    public static UsbReader conectarLeitor(String nome) {
        // UsbDevice is built through reflection and then given a device path as its name.
        UsbDevice dispositivo = ReflectionHelpers.callConstructor(UsbDevice.class);
        ReflectionHelpers.setField(dispositivo, "mName", "/dev/bus/usb/001/002");
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The second argument marks the device as already permitted on the shadow UsbManager.
        shadowOf(usb).addOrUpdateUsbDevice(dispositivo, true);
        return UsbReader.attach(nome);
    }

    /** A finger's image as the reader sees it. */
    public static byte[] dedo(String qual) {
        // The image is the UTF-8 bytes of the prefix plus the name, so "rui-4" becomes the bytes
        // of "digital:rui-4"; equal names give equal images.
        return ("digital:" + qual).getBytes(StandardCharsets.UTF_8);
    }

    /** Opens the fingerprint screen and picks the attached reader on its reader list. */
    public static ActivityController<BiometriaActivity> abrir(Intent intent) {
        // setup() takes the screen through create, start and resume, after which it has already
        // asked for a reader.
        ActivityController<BiometriaActivity> controle = Robolectric.buildActivity(BiometriaActivity.class, intent).setup();
        // The reader request the screen started, taken from its started intents by the target
        // class.
        Intent pedido = proxima(controle.get(), GetReaderActivity.class);
        Activity leitores = Robolectric.buildActivity(GetReaderActivity.class, pedido).setup().get();
        ListView lista = leitores.findViewById(R.id.list);
        // Clicks row 0 of the reader list, the first reader the list offers.
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
        // Hands the reader list's result back to the fingerprint screen as the answer to its
        // request, since Robolectric does not deliver it by itself.
        devolver(controle.get(), pedido, leitores);
        // The screen logs this prompt once the chosen reader is open and waiting for a finger.
        aguardar("o leitor pronto", () -> log(controle.get()).contains("Coloque o dedo no leitor"));
        return controle;
    }

    /** The finger put on the reader and lifted once the screen logged its capture, as the user does. */
    public static void ler(Activity tela, UsbReader leitor, String leitura) {
        // Counts the capture messages logged so far: split with limit -1 keeps trailing empty
        // parts, so the length is occurrences plus one, e.g. a log with two captures gives 3, and
        // the wait ends when a third capture makes it 4.
        int antes = log(tela).split("Digital capturada", -1).length;
        leitor.placeFinger(dedo(leitura));
        aguardar("a captura de " + leitura, () -> log(tela).split("Digital capturada", -1).length > antes);
    }

    public static String log(Activity biometria) {
        return ((TextView) biometria.findViewById(R.id.txtLog)).getText().toString();
    }

    /** Enrols one finger of a worker through the enrolment screen, with five readings of it. */
    public static void cadastrarDigital(Activity chamador, UsbReader leitor, ObjectNode trabalhador, String dedo, String... leituras) {
        // The enrolment action with the worker's id as signer_id; abrir then does the reader
        // selection.
        Intent intent = new Intent(chamador, BiometriaActivity.class).setAction(BiometriaActivity.ACTION_CADASTRAR_BIOMETRIA)
                .putExtra("signer_id", trabalhador.path("id").asText());
        ActivityController<BiometriaActivity> controle = abrir(intent);
        BiometriaActivity tela = controle.get();
        RecyclerView lista = tela.findViewById(R.id.rvBiometria);
        for (String leitura : leituras) {
            ler(tela, leitor, leitura);
        }
        // Every reading must be in the readings list before a finger is chosen.
        assertEquals(leituras.length, lista.getAdapter().getItemCount());
        MaterialSpinner spDedo = tela.findViewById(R.id.spDedo);
        // Position 0 of the spinner is not a finger (the offered list in the last test is read
        // from 1), so a finger's index in DEDOS is shifted by one: the first finger of DEDOS is
        // position 1.
        spDedo.setSelection(Biometria.DEDOS.indexOf(dedo) + 1);
        // The save button is the gate: with four readings it stays off, as the first test shows,
        // so this wait is not met with a short list of readings.
        aguardar("o dedo escolhido", () -> tela.findViewById(R.id.btnCadastrar).isEnabled());
        clicar(tela, R.id.btnCadastrar);
        // The screen finishes once the record is registered; destroying the controller afterwards
        // lets it release what it registered.
        aguardar("a digital registrada", tela::isFinishing);
        controle.destroy();
    }

    private void cadastrar(ObjectNode trabalhador, String dedo, String... leituras) {
        cadastrarDigital(principal, leitor, trabalhador, dedo, leituras);
    }

    private List<ObjectNode> biometrias() {
        // Every fingerprint record the server holds for the logged client, read straight from the
        // server's store.
        return servidor.loja().listar("biometrias", Moblean.getClientePrincipal().getId().toString(), Map.of(), null);
    }

    @Test
    public void cadastraADigitalDeDoisTrabalhadoresComCincoLeituras() {
        ObjectNode rui = trabalhador("Rui Mendes", "0042");
        ObjectNode bia = trabalhador("Beatriz Lima", "0007");
        entrarComTrabalhadores(rui, bia);

        Intent intent = new Intent(principal, BiometriaActivity.class).setAction(BiometriaActivity.ACTION_CADASTRAR_BIOMETRIA)
                .putExtra("signer_id", rui.path("id").asText());
        ActivityController<BiometriaActivity> controle = abrir(intent);
        BiometriaActivity tela = controle.get();
        RecyclerView lista = tela.findViewById(R.id.rvBiometria);
        // Four readings of the right finger, each one waited for before the next is placed.
        for (int i = 1; i <= 4; i++) {
            ler(tela, leitor, "rui-indicador-" + i);
        }
        assertEquals(4, lista.getAdapter().getItemCount());
        MaterialSpinner spDedo = tela.findViewById(R.id.spDedo);
        spDedo.setSelection(Biometria.DEDOS.indexOf("Indicador direito") + 1);
        // Runs the selection callbacks posted to the main thread before the button is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Four readings are not enough: the save stays off until the fifth.
        assertFalse(tela.findViewById(R.id.btnCadastrar).isEnabled());
        // Two wrong readings are taken off: once the first is removed, the row below it removes its own.
        ler(tela, leitor, "rui-polegar");
        ler(tela, leitor, "rui-anelar");
        for (int i = 0; i < 2; i++) {
            // After four good readings (rows 0 to 3) and the two wrong ones (rows 4 and 5),
            // clicking row 4 removes rui-polegar, rui-anelar moves up to row 4, and the second
            // click removes it.
            linha(lista, 4).findViewById(R.id.txtRemover).performClick();
        }
        // Back to the four good readings, so the fifth good one below brings the count to five.
        assertEquals(4, lista.getAdapter().getItemCount());
        ler(tela, leitor, "rui-indicador-5");
        assertTrue(tela.findViewById(R.id.btnCadastrar).isEnabled());
        clicar(tela, R.id.btnCadastrar);
        aguardar("a digital de Rui registrada", tela::isFinishing);
        assertEquals("Biometria registrada com sucesso", ServidorDeTeste.mensagem(tela));
        controle.destroy();

        // Beatriz goes through the shared helper with five readings of her left thumb.
        cadastrar(bia, "Polegar esquerdo", "bia-polegar-1", "bia-polegar-2", "bia-polegar-3", "bia-polegar-4", "bia-polegar-5");

        List<ObjectNode> salvas = biometrias();
        assertEquals(2, salvas.size());
        for (ObjectNode b : salvas) {
            // Each record is matched to its worker by the worker id it points to, so the check
            // does not depend on the order listar returns them in.
            boolean deRui = rui.path("id").asText().equals(b.path("trabalhador").path("id").asText());
            assertEquals(deRui ? "Indicador direito" : "Polegar esquerdo", b.path("dedo").asText());
            // Each record keeps all five readings it was enrolled with.
            assertEquals(5, b.path("leiturasRegistro").size());
        }
        // Each closed screen let go of the USB permission receiver that it registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.digitalpersona.uareu.dpfpddusbhost.USB_PERMISSION")).isEmpty());
    }

    @Test
    public void verificaADigitalDoTrabalhadorQueAssina() {
        ObjectNode rui = trabalhador("Rui Mendes", "0042");
        ObjectNode bia = trabalhador("Beatriz Lima", "0007");
        entrarComTrabalhadores(rui, bia);
        cadastrar(rui, "Indicador direito", "rui-1", "rui-2", "rui-3", "rui-4", "rui-5");
        cadastrar(bia, "Polegar esquerdo", "bia-1", "bia-2", "bia-3", "bia-4", "bia-5");

        // Rui signs a PPE delivery by his finger, as the delivery screen asks.
        UUID entrega = UUID.randomUUID();
        // The extras a delivery would send: the delivery id as source, the PPE-control folder as
        // type, Rui as the employee signer, and no action set.
        Intent intent = new Intent(principal, BiometriaActivity.class)
                .putExtra("signature_source", entrega.toString())
                .putExtra("signature_type", AssinaturaTipo.ASSINATURA_CONTROLE_EPI.getFolder())
                .putExtra("signer_id", rui.path("id").asText())
                .putExtra("signer_type", SignerType.EMPLOYEE.getPrefix());
        ActivityController<BiometriaActivity> controle = abrir(intent);
        BiometriaActivity tela = controle.get();
        // A finger never enrolled, then Beatriz's: neither is Rui's.
        leitor.placeFinger(dedo("desconhecido"));
        // One refusal message makes the split length 2; the second wait needs 3, so each wrong
        // finger is seen refused on its own.
        aguardar("a primeira recusa", () -> log(tela).split("Digital não foi identificada", -1).length == 2);
        leitor.placeFinger(dedo("bia-3"));
        aguardar("a segunda recusa", () -> log(tela).split("Digital não foi identificada", -1).length == 3);
        assertFalse(tela.isFinishing());

        // One of Rui's enrolled readings; the screen then finishes with OK and the new signature's
        // id in id_assinatura.
        leitor.placeFinger(dedo("rui-4"));
        aguardar("a assinatura de Rui", tela::isFinishing);
        assertTrue(log(tela).contains("Encontrada assinatura de Rui Mendes"));
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        // The signature is read from the phone's local store by the id the screen returned.
        Assinatura assinatura = new AssinaturaService().localizar(Funcoes.getValorUUID(shadowOf(tela).getResultIntent().getStringExtra("id_assinatura")));
        controle.destroy();
        assertEquals(id(rui), assinatura.getIdAssinante());
        assertEquals(AssinaturaTipo.ASSINATURA_CONTROLE_EPI, assinatura.getTipo());
        // Rui's record on the server: the signature must point to that record's id and carry one
        // of its registered readings.
        ObjectNode digitalRui = biometrias().stream().filter(b -> b.path("trabalhador").path("id").asText().equals(rui.path("id").asText())).findFirst().get();
        assertEquals(digitalRui.path("id").asText(), String.valueOf(assinatura.getIdBiometria()));
        assertTrue(digitalRui.path("leiturasRegistro").toString().contains(assinatura.getLeituraBiometria()));
    }

    @Test
    public void localizaOTrabalhadorDoEstabelecimentoPelaDigital() {
        ObjectNode rui = trabalhador("Rui Mendes", "0042");
        ObjectNode bia = trabalhador("Beatriz Lima", "0007");
        entrarComTrabalhadores(rui, bia);
        cadastrar(rui, "Indicador direito", "rui-1", "rui-2", "rui-3", "rui-4", "rui-5");
        cadastrar(bia, "Polegar esquerdo", "bia-1", "bia-2", "bia-3", "bia-4", "bia-5");

        // As the training screens look a worker up: the reader kept on.
        Intent intent = new Intent(principal, BiometriaActivity.class).setAction(BiometriaActivity.ACTION_LOCALIZAR_TRABALHADOR_POR_BIOMETRIA)
                .putExtra("manter_leitor_biometrico_ligado", true);
        // This action returns the found worker; the extra keeps the reader on between fingers.
        ActivityController<BiometriaActivity> controle = abrir(intent);
        BiometriaActivity tela = controle.get();
        // rui-6 was never enrolled (Rui has rui-1 to rui-5), so it is refused and the screen stays
        // open.
        leitor.placeFinger(dedo("rui-6"));
        aguardar("a recusa", () -> log(tela).contains("Digital não foi identificada"));
        assertFalse(tela.isFinishing());
        leitor.placeFinger(dedo("bia-2"));
        // bia-2 is one of Beatriz's enrolled readings, so she is found and the screen finishes.
        aguardar("Beatriz encontrada", tela::isFinishing);
        Intent resultado = shadowOf(tela).getResultIntent();
        controle.destroy();
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        // The found worker comes back as idPesquisa, and the matching record's id as id_biometria.
        assertEquals(bia.path("id").asText(), resultado.getStringExtra("idPesquisa"));
        ObjectNode digitalBia = biometrias().stream().filter(b -> b.path("trabalhador").path("id").asText().equals(bia.path("id").asText())).findFirst().get();
        assertEquals(digitalBia.path("id").asText(), resultado.getStringExtra("id_biometria"));
        assertNotNull(resultado.getStringExtra("leitura_biometria"));
    }

    @Test
    public void semLeitorAvisaEOCadastroNaoOfereceOsDedosJaCadastrados() {
        ObjectNode rui = trabalhador("Rui Mendes", "0042");
        entrarComTrabalhadores(rui);
        // Unplugs the reader entrarComTrabalhadores attached, so the reader list has nothing to
        // offer.
        UsbReader.detachAll();
        Intent intent = new Intent(principal, BiometriaActivity.class).setAction(BiometriaActivity.ACTION_CADASTRAR_BIOMETRIA)
                .putExtra("signer_id", rui.path("id").asText())
                .putExtra("dedos_biometria", "Polegar direito,Indicador direito");
        // Built directly instead of through abrir, whose first-row click and ready wait need an
        // attached reader.
        ActivityController<BiometriaActivity> controle = Robolectric.buildActivity(BiometriaActivity.class, intent).setup();
        BiometriaActivity tela = controle.get();

        // No reader on the list: the user goes back, and the screen says so.
        Intent pedido = proxima(tela, GetReaderActivity.class);
        Activity leitores = Robolectric.buildActivity(GetReaderActivity.class, pedido).setup().get();
        // The empty-list notice is visible on the reader list.
        assertEquals(View.VISIBLE, leitores.findViewById(R.id.tvListaVazia).getVisibility());
        leitores.onBackPressed();
        // Backing out of the reader list, then handing its result back, gives the screen an answer
        // with no reader.
        devolver(tela, pedido, leitores);
        // The latest dialog is the screen's warning to connect a reader.
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Conecte um leitor e tente novamente.", ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        assertTrue(log(tela).contains("Erro ao se comunicar com o leitor"));

        // The fingers already enrolled are left out of the choice.
        MaterialSpinner spDedo = tela.findViewById(R.id.spDedo);
        List<Object> oferecidos = new ArrayList<>();
        // Reads every choice from position 1 on, skipping the spinner's position 0.
        for (int i = 1; i < spDedo.getAdapter().getCount(); i++) {
            oferecidos.add(spDedo.getAdapter().getItem(i));
        }
        // dedos_biometria named Polegar direito and Indicador direito, and those two are the ones
        // absent from the offered fingers.
        assertEquals(List.of("Polegar esquerdo", "Indicador esquerdo", "Médio esquerdo", "Anelar esquerdo", "Mínimo esquerdo",
                "Médio direito", "Anelar direito", "Mínimo direito"), oferecidos);
        // With no reader and no readings the save stays off.
        assertFalse(tela.findViewById(R.id.btnCadastrar).isEnabled());
        controle.destroy();
    }
}
