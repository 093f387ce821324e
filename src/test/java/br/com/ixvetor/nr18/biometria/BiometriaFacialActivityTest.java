/*
 * Drives the face screen under Robolectric against the test server: it registers faces for two
 * workers, then signs a delivery by face and checks the result intent, the server store and the
 * local records. Each case starts with entrarComTrabalhadores, which starts the server, signs in,
 * creates a project and pulls the workers to the phone, so Moblean's selected project and client
 * are set before anything reads them. Every capture follows the same path: abrir builds the screen
 * from an action intent, and capturar hands an image to the page's JavaScript interface and waits
 * for the screen to finish. A face must be registered with cadastrarFace before a signature for
 * that worker is accepted. The servidor field is the only state the cases share with the @After
 * method.
 */
package br.com.ixvetor.nr18.biometria;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.biometria.BiometriaActivityTest.id;
import static br.com.ixvetor.nr18.biometria.BiometriaActivityTest.trabalhador;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.criarProjeto;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.BiometriaFacialActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.assinatura.Assinatura;
import br.com.ixvetor.nr18.assinatura.AssinaturaService;
import br.com.ixvetor.nr18.assinatura.AssinaturaTipo;
import br.com.ixvetor.nr18.assinatura.SignerType;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorService;
import br.com.ixvetor.utils.Funcoes;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import servidor.Servidor;

/**
 * Faces from the launcher against the backend replacement. The capture page is on a portal that can't be had:
 * the test calls the page's JavaScript bridge (window.Android) as the page does with the image it took.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometriaFacialActivityTest {

    /**
     * Set by entrarComTrabalhadores and stopped in parar; it stays null when a test fails before
     * the server starts, which is why parar checks it.
     */
    private Servidor servidor;
    /**
     * The signed-in main screen, used as the caller for every intent built here.
     */
    private Activity principal;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * Mutates the nodes it is given: each gets a "projeto" object holding the selected project's
     * id, so callers later read ids from the same nodes. Returns only after the wait has seen
     * every worker through the local TrabalhadorService.
     */
    private void entrarComTrabalhadores(ObjectNode... trabalhadores) {
        servidor = ServidorDeTeste.iniciar();
        principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        Obra obra = Moblean.getProjetoSelecionado();
        for (ObjectNode t : trabalhadores) {
            // The project is taken from Moblean after criarProjeto, so this must come after the
            // project is created and selected.
            t.putObject("projeto").put("id", obra.getId().toString());
            // Records are stored under the principal client's id, the same key the tests later
            // pass to loja().buscar.
            servidor.loja().salvar("trabalhadores", Moblean.getClientePrincipal().getId().toString(), t);
        }
        menu(principal, R.id.nav_trabalhadores);
        aguardar("os trabalhadores no telefone", () -> {
            for (ObjectNode t : trabalhadores) {
                // One missing worker makes the condition false and the wait goes on; with no
                // workers passed it is true at once.
                if (new TrabalhadorService().localizar(id(t)) == null) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The photo the page takes, as the Base64 text it hands to the app. */
    public static String rosto(String quem) {
        // The "photo" is the text "jpeg:" plus the name, Base64 without line breaks; rosto("rui")
        // encodes the 8 bytes of "jpeg:rui". Different names give different texts, and the tests
        // expect a match only for the same name.
        return Base64.encodeToString(("jpeg:" + quem).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The page's capture: it calls Android.coletarImagem, and the screen answers when the server has. */
    public static Activity capturar(ActivityController<BiometriaFacialActivity> controle, String imagem) {
        BiometriaFacialActivity tela = controle.get();
        WebView pagina = tela.findViewById(R.id.wvPagina);
        // Confirms the page loaded is the capture page before calling its bridge, so a wrong page
        // fails here and not as a wait that never ends.
        assertTrue(shadowOf(pagina).getLastLoadedUrl().endsWith("/coletaBiometriaFacial.xhtml"));
        ((BiometriaFacialActivity) shadowOf(pagina).getJavascriptInterface("Android")).coletarImagem(imagem);
        // The screen sets its result before it finishes, so waiting on isFinishing makes the
        // result code and intent readable by the caller.
        aguardar("a resposta da face", tela::isFinishing);
        // Destroyed after finishing so the next abrir builds a new screen; the returned activity's
        // shadow still holds the result.
        controle.destroy();
        return tela;
    }

    public static ActivityController<BiometriaFacialActivity> abrir(Intent intent) {
        // The camera permission must be granted before setup; without it the screen closes with a
        // warning, as the second test checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(BiometriaFacialActivity.class, intent).setup();
    }

    /** Registers a worker's face through the face screen. */
    public static void cadastrarFace(Activity chamador, ObjectNode trabalhador, String imagem) {
        // A registration needs only the worker's id from its JSON, under "signer_id".
        Intent intent = new Intent(chamador, BiometriaFacialActivity.class).setAction(BiometriaFacialActivity.ACTION_CADASTRAR)
                .putExtra("signer_id", trabalhador.path("id").asText());
        Activity tela = capturar(abrir(intent), imagem);
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
    }

    @Test
    public void cadastraAsFacesEValidaAAssinaturaSoComAFaceDoTrabalhador() {
        // Both workers go through entrarComTrabalhadores together, so one sync brings both to the
        // phone.
        ObjectNode rui = trabalhador("Rui Mendes", "0042");
        ObjectNode bia = trabalhador("Beatriz Lima", "0007");
        entrarComTrabalhadores(rui, bia);
        String cliente = Moblean.getClientePrincipal().getId().toString();

        cadastrarFace(principal, rui, rosto("rui"));
        cadastrarFace(principal, bia, rosto("bia"));
        // The stored face is keyed by the worker's id under the client's id, and its "leitura" is
        // the exact Base64 text the page handed over.
        ObjectNode faceRui = servidor.loja().buscar("biometrias_faciais", cliente, rui.path("id").asText());
        assertEquals(rosto("rui"), faceRui.path("leitura").asText());
        assertEquals(rosto("bia"), servidor.loja().buscar("biometrias_faciais", cliente, bia.path("id").asText()).path("leitura").asText());
        Trabalhador local = new TrabalhadorService().localizar(id(rui));
        // Locally the worker is flagged as having a face but is not marked exported.
        assertTrue(local.temBiometriaFacial());
        assertFalse(local.isExportado());

        // Rui signs a PPE delivery by his face: Beatriz's face is refused, his own is accepted.
        UUID entrega = UUID.randomUUID();
        // One signing intent is reused for the refused and the accepted attempts; each capturar
        // opens a new screen from it.
        Intent assinar = new Intent(principal, BiometriaFacialActivity.class).setAction(BiometriaFacialActivity.ACTION_ASSINAR)
                .putExtra("signer_id", rui.path("id").asText())
                .putExtra("signer_type", SignerType.EMPLOYEE.getPrefix())
                .putExtra("signature_source", entrega.toString())
                .putExtra("signature_type", AssinaturaTipo.ASSINATURA_CONTROLE_EPI.getFolder());
        // The other worker's face against this worker's registration ends with RESULT_CANCELED and
        // an error message extra.
        Activity recusada = capturar(abrir(assinar), rosto("bia"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recusada).getResultCode());
        assertEquals("Não foi possível validar a face", shadowOf(recusada).getResultIntent().getStringExtra(BiometriaFacialActivity.MENSAGEM_ERRO));

        Activity aceita = capturar(abrir(assinar), rosto("rui"));
        assertEquals(Activity.RESULT_OK, shadowOf(aceita).getResultCode());
        Intent resultado = shadowOf(aceita).getResultIntent();
        // The face id returned equals the worker's id, since the face record is keyed by the
        // worker.
        assertEquals(rui.path("id").asText(), resultado.getStringExtra("id_biometria_facial"));
        // The returned signature id is parsed to a UUID and looked up in the local signature
        // store.
        Assinatura assinatura = new AssinaturaService().localizar(Funcoes.getValorUUID(resultado.getStringExtra("id_assinatura")));
        assertEquals(id(rui), assinatura.getIdAssinante());
        assertEquals(AssinaturaTipo.ASSINATURA_CONTROLE_EPI, assinatura.getTipo());
        assertEquals(id(rui), assinatura.getBiometriaFacial().getId());
    }

    @Test
    public void semACameraOuSemFaceCadastradaNaoAssina() {
        ObjectNode rui = trabalhador("Rui Mendes", "0042");
        entrarComTrabalhadores(rui);
        // Unlike the first test this intent carries no "signer_type" extra.
        Intent assinar = new Intent(principal, BiometriaFacialActivity.class).setAction(BiometriaFacialActivity.ACTION_ASSINAR)
                .putExtra("signer_id", rui.path("id").asText())
                .putExtra("signature_source", UUID.randomUUID().toString())
                .putExtra("signature_type", AssinaturaTipo.ASSINATURA_CONTROLE_EPI.getFolder());

        // Without the camera permission the screen asks for it and closes with a warning.
        Activity semCamera = Robolectric.buildActivity(BiometriaFacialActivity.class, assinar).setup().get();
        // With no permission granted, setup alone leaves the screen finishing, with no capture at
        // all.
        assertTrue(semCamera.isFinishing());
        assertEquals("Conceda a permissão e abra novamente", shadowOf(semCamera).getResultIntent().getStringExtra(BiometriaFacialActivity.MENSAGEM_AVISO));

        // No face registered: the server answers that it does not match.
        Activity semFace = capturar(abrir(assinar), rosto("rui"));
        // The same intent now has the camera, but no face was ever registered, so the answer is
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(semFace).getResultCode());
        // Nothing was stored on the server for the worker, not even a failed reading.
        assertNull(servidor.loja().buscar("biometrias_faciais", Moblean.getClientePrincipal().getId().toString(), rui.path("id").asText()));
    }
}
