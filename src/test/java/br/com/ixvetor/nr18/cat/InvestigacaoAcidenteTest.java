/*
 * Covers the investigation of an accident already sent: pre-analysis answers, photos from camera
 * and gallery, root causes with an action, the analysis team with its signatures, and the case
 * where no norm is set. The first three cases follow one path: abrirAcidenteRegistrado registers
 * and exports an accident, waits for the investigation's parameters and tables, then opens the
 * accident form. proxima builds each sub-screen from the intent its caller started, and
 * salvarEEnviar saves the form, hands it back to the list and exports. It then waits until the
 * first accident record on the server matches a condition. Only that first record is read, so each
 * case assumes a single accident. The server is the state shared with the @After method, and the
 * static helpers are also used by other tests.
 */
package br.com.ixvetor.nr18.cat;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.cat.ListagemAcidenteFragmentTest.dialogoCom;
import static br.com.ixvetor.nr18.cat.ListagemAcidenteFragmentTest.quantos;
import static br.com.ixvetor.nr18.cat.ListagemAcidenteFragmentTest.registrarAcidente;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.botao;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.devolver;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.linha;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.salvar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.AssinaturaActivity;
import br.com.ixvetor.nr18.activity.CadastroRotaSegurancaActivityTest;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity;
import br.com.ixvetor.utils.Preferencias;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;

import servidor.Servidor;

/** The investigation of a registered accident: pre-analysis, photos, root cause with actions, the team and its signatures. */
@RunWith(RobolectricTestRunner.class)
public class InvestigacaoAcidenteTest {

    /**
     * The bytes of a fixed PNG image, written wherever a test needs an image file.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /**
     * Started in each test and stopped in parar when set.
     */
    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** Opens the screen the caller started last, checking which one it is. */
    static <T extends Activity> T proxima(Activity chamador, Class<T> tela) {
        Intent intent = shadowOf(chamador).getNextStartedActivity();
        // Checks the started screen's class name first, so a wrong screen fails with a clear
        // assertion rather than when it is built.
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(tela, intent).setup().get();
    }

    /** Registers and sends one accident, waits for the investigation's norms and opens the accident from the list. */
    static Activity[] abrirAcidenteRegistrado(Servidor servidor) {
        // Returns the main screen after the accident is registered and sent.
        Activity principal = registrarAcidente(servidor);
        aguardar("as normas da investigação", () -> {
            android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Moblean.getContext());
            // Parameters 43 and 44 must both be nonempty in the default preferences, and at least
            // 5 groups and 14 checklists must be stored locally before the accident opens.
            return !sp.getString(Preferencias.getParametroCliente(43), "").isEmpty() && !sp.getString(Preferencias.getParametroCliente(44), "").isEmpty()
                    && quantos(br.com.ixvetor.nr18.checklist.Grupo.class) >= 5 && quantos(br.com.ixvetor.nr18.bean.Checklist.class) >= 14;
        });
        linha(principal, R.id.rvItens, 0).findViewById(R.id.llItem).performClick();
        // The form is started for a result, so its intent comes from the for-result queue.
        Intent intent = shadowOf(principal).getNextStartedActivityForResult().intent;
        // Index 0 is the main screen and index 1 the accident form, as the tests unpack them.
        return new Activity[]{principal, Robolectric.buildActivity(CadastroAcidenteTrabalhoActivity.class, intent).setup().get()};
    }

    /** Saves the accident's form, hands it back to the list and exports again; waits until the server holds what cond asks. */
    static JsonNode salvarEEnviar(Servidor servidor, Activity principal, Activity cadastro, String desc, java.util.function.Predicate<JsonNode> cond) {
        // The form is saved before its result is handed back, so the export sends what it holds.
        salvar(cadastro);
        devolver(principal, cadastro.getIntent(), cadastro);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        // Reads the store again on every check, so the condition sees each new export.
        aguardar(desc, () -> cond.test(servidor.loja().todos("acidentes_trabalho").get(0)));
        // Reads the record once more after the wait, so the caller gets the version that met the
        // condition.
        return servidor.loja().todos("acidentes_trabalho").get(0);
    }

    static File png(String nome) throws Exception {
        // Written to the app's cache dir; calling again with the same name overwrites the file.
        File arquivo = new File(RuntimeEnvironment.getApplication().getCacheDir(), nome);
        Files.write(arquivo.toPath(), PNG);
        return arquivo;
    }

    /** A picked image list (the gallery's multiple choice) of n PNG files. */
    static Intent galeria(int n) throws Exception {
        // The first file is always added, so n of 0 or 1 both give one item; galeria(10) gives
        // galeria0.png through galeria9.png.
        ClipData escolhidas = ClipData.newRawUri("imagens", Uri.fromFile(png("galeria0.png")));
        for (int i = 1; i < n; i++) {
            escolhidas.addItem(new ClipData.Item(Uri.fromFile(png("galeria" + i + ".png"))));
        }
        Intent resultado = new Intent();
        resultado.setClipData(escolhidas);
        return resultado;
    }

    /** A camera and a gallery app on the device, with their permissions granted. */
    static void cameraEGaleria() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The camera feature and two resolvable apps let the photo screen start both its camera
        // and its gallery intents.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        for (String acao : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_GET_CONTENT}) {
            ResolveInfo app = new ResolveInfo();
            app.activityInfo = new ActivityInfo();
            app.activityInfo.packageName = "com.exemplo.camera";
            app.activityInfo.name = "Captura";
            Intent intent = new Intent(acao);
            if (Intent.ACTION_GET_CONTENT.equals(acao)) {
                intent.setType("image/*");
            }
            shadowOf(pm).addResolveInfoForIntent(intent, app);
        }
        // Camera and media-image read permissions are granted up front, so the screen does not
        // stop to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
    }

    @Test
    public void preAnaliseEFotosDaInvestigacaoChegamAoServidor() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        Activity[] telas = abrirAcidenteRegistrado(servidor);
        Activity principal = telas[0], cadastro = telas[1];

        clicar(cadastro, R.id.fabPreAnalise);
        PreAnaliseActivity preAnalise = proxima(cadastro, PreAnaliseActivity.class);
        RecyclerView itens = preAnalise.findViewById(R.id.rvItensPreAnalise);
        // The configured pre-analysis norm gives three items.
        assertEquals(3, itens.getAdapter().getItemCount());
        assertEquals("35.3.2", ((TextView) linha(preAnalise, R.id.rvItensPreAnalise, 0).findViewById(R.id.tvCodigoNr)).getText().toString());
        linha(preAnalise, R.id.rvItensPreAnalise, 0).findViewById(R.id.btnOK).performClick();
        linha(preAnalise, R.id.rvItensPreAnalise, 1).findViewById(R.id.btnNOK).performClick();
        // OK, NOK and N/A on rows 0, 1 and 2 reach the server as values 1, 3 and 0; row 1 is item
        // 35.4.5, the one with the observation.
        linha(preAnalise, R.id.rvItensPreAnalise, 2).findViewById(R.id.btnNA).performClick();
        // an empty observation is refused, a typed one is kept
        linha(preAnalise, R.id.rvItensPreAnalise, 1).findViewById(R.id.btnMostrarObservacao).performClick();
        // Confirming with an empty field only shows a toast, and the observation stays unset.
        botao(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Observação não foi preenchida", ShadowToast.getTextOfLatestToast());
        linha(preAnalise, R.id.rvItensPreAnalise, 1).findViewById(R.id.btnMostrarObservacao).performClick();
        // The first TextInputEditText in the dialog's view tree is the observation field.
        ServidorDeTeste.procurar(ShadowDialog.getLatestDialog().getWindow().getDecorView(), com.google.android.material.textfield.TextInputEditText.class, 0)
                .setText("Sem linha de vida no telhado");
        botao(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        // After saving, the row's button shows the observation text.
        assertTrue(((TextView) linha(preAnalise, R.id.rvItensPreAnalise, 1).findViewById(R.id.btnMostrarObservacao)).getText().toString().contains("Sem linha de vida"));
        clicar(preAnalise, R.id.btnContinuar);
        // Continue starts the next screen with the accident's id as an extra.
        assertEquals(idDoAcidente(cadastro), shadowOf(preAnalise).getNextStartedActivity().getStringExtra(CadastroAcidenteTrabalhoActivity.CAMPO_ID_ACIDENTE_TRABALHO));
        preAnalise.finish();

        cameraEGaleria();
        clicar(cadastro, R.id.fabRegistroFotos);
        RegistrosFotosActivity fotos = proxima(cadastro, RegistrosFotosActivity.class);
        assertEquals(View.VISIBLE, fotos.findViewById(R.id.tvListaVazia).getVisibility());
        clicar(fotos, R.id.fabNovoCamera);
        Intent captura = shadowOf(fotos).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captura.getAction());
        // The capture path is read from the photo screen's own intent, and the file is written
        // there before RESULT_OK arrives with an empty intent.
        Files.write(new File(fotos.getIntent().getStringExtra("caminhoImagem")).toPath(), PNG);
        shadowOf(fotos).receiveResult(captura, Activity.RESULT_OK, new Intent());
        // ten more from the gallery go over its limit of ten; two are taken
        clicar(fotos, R.id.fabNovoGaleria);
        Intent seletor = shadowOf(fotos).getNextStartedActivityForResult().intent;
        shadowOf(fotos).receiveResult(seletor, Activity.RESULT_OK, galeria(10));
        // With one photo already taken, ten more exceed the limit and only the toast results.
        assertEquals(fotos.getString(R.string.mensagem_limite_imagens, 10), ShadowToast.getTextOfLatestToast());
        clicar(fotos, R.id.fabNovoGaleria);
        seletor = shadowOf(fotos).getNextStartedActivityForResult().intent;
        shadowOf(fotos).receiveResult(seletor, Activity.RESULT_OK, galeria(2));
        // Idled so the two added photos are in the list before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        // One from the camera and two from the gallery make three.
        assertEquals(3, ((RecyclerView) fotos.findViewById(R.id.rvItens)).getAdapter().getItemCount());
        assertEquals(View.GONE, fotos.findViewById(R.id.tvListaVazia).getVisibility());
        fotos.finish();

        // Waits for three photos and three pre-analysis items in the sent record.
        JsonNode acidente = salvarEEnviar(servidor, principal, cadastro, "a pré-análise e as fotos no servidor",
                a -> a.path("fotos").size() == 3 && a.path("preAnaliseItens").size() == 3);
        TreeSet<String> respostas = new TreeSet<>();
        // Each answer becomes "code=value" plus the observation if there is one; the TreeSet sorts
        // them so their order on the server does not matter.
        acidente.path("preAnaliseItens").forEach(i -> respostas.add(i.path("checklist").path("idNr").asText() + "=" + i.path("valor").asInt()
                + (i.path("observacao").asText().isEmpty() ? "" : " " + i.path("observacao").asText())));
        assertEquals("[35.3.2=1, 35.4.5=3 Sem linha de vida no telhado, 35.5.3=0]", respostas.toString());
        for (JsonNode foto : acidente.path("fotos")) {
            // Each sent photo path must start with "http"; the assertion message is the path
            // itself.
            assertTrue(foto.path("caminhoImagem").asText(), foto.path("caminhoImagem").asText().startsWith("http"));
        }
    }

    static String idDoAcidente(Activity cadastro) {
        // Cast to the form's class to read the accident it holds; this works only when cadastro is
        // that screen.
        return ((CadastroAcidenteTrabalhoActivity) cadastro).getAcidenteTrabalho().getId().toString();
    }

    @Test
    public void causaRaizComAcaoChegaAoServidor() {
        servidor = ServidorDeTeste.iniciar();
        Activity[] telas = abrirAcidenteRegistrado(servidor);
        Activity principal = telas[0], cadastro = telas[1];

        clicar(cadastro, R.id.fabAnaliseCausaRaiz);
        AnaliseCausaRaizActivity analise = proxima(cadastro, AnaliseCausaRaizActivity.class);
        // The configured root-cause norm gives three groups.
        assertEquals(3, ((RecyclerView) analise.findViewById(R.id.rvGruposCausaRaiz)).getAdapter().getItemCount());
        // Back with groups still undefined shows a dialog that counts them, and the screen stays
        // open.
        analise.onBackPressed();
        assertTrue(((TextView) dialogoCom(android.R.id.message).findViewById(android.R.id.message)).getText().toString().startsWith("3 grupos sem causa definida"));
        assertFalse(analise.isFinishing());

        // The group on row 1 is the one holding cause 18.9.1, as the sent record later shows.
        linha(analise, R.id.rvGruposCausaRaiz, 1).performClick();
        ListagemChecklistCausaRaizActivity causas = proxima(analise, ListagemChecklistCausaRaizActivity.class);
        assertEquals(3, ((RecyclerView) causas.findViewById(R.id.rvItensChecklistCausaRaiz)).getAdapter().getItemCount());
        View primeira = linha(causas, R.id.rvItensChecklistCausaRaiz, 0);
        primeira.findViewById(R.id.btnSim).performClick();
        linha(causas, R.id.rvItensChecklistCausaRaiz, 1).findViewById(R.id.btnNao).performClick();
        // The row is looked up again after the clicks, and the five-whys panel shows only on the
        // cause answered yes.
        primeira = linha(causas, R.id.rvItensChecklistCausaRaiz, 0);
        assertEquals(View.VISIBLE, primeira.findViewById(R.id.llCincoPorques).getVisibility());
        // an action needs a "why" first
        primeira.findViewById(R.id.btnMostrarAcao).performClick();
        assertEquals("Você precisa preencher um dos porques!", ShadowToast.getTextOfLatestToast());
        TextView porque = primeira.findViewById(R.id.txtPorqueUm);
        porque.setText("Guarda-corpo retirado para içar material");
        // The focus listener is called directly with hasFocus false, which is what commits the
        // typed "why".
        porque.getOnFocusChangeListener().onFocusChange(porque, false);
        primeira.findViewById(R.id.btnMostrarAcao).performClick();
        Activity acao = proxima(causas, br.com.ixvetor.nr18.acao.CadastroAcaoActivity.class);
        escrever(acao, R.id.txtOque, "Recolocar o guarda-corpo após cada içamento");
        salvar(acao);
        devolver(causas, acao.getIntent(), acao);
        // This time the count is passed as an int to acoes_variavel.
        assertEquals(causas.getString(R.string.acoes_variavel, 1),
                ((TextView) linha(causas, R.id.rvItensChecklistCausaRaiz, 0).findViewById(R.id.btnMostrarAcao)).getText().toString());
        causas.onBackPressed();
        // Back from the checklist saves its answers and confirms with a toast.
        assertEquals("Informações salvas com sucesso!", ShadowToast.getTextOfLatestToast());

        // onResume is called by hand so the analysis reloads its groups after the checklist
        // closed.
        analise.onResume();
        // Group 1 now shows the "conformes" plural for a count of 1.
        assertEquals(causas.getResources().getQuantityString(R.plurals.conformes, 1, 1),
                ((TextView) linha(analise, R.id.rvGruposCausaRaiz, 1).findViewById(R.id.tvOK)).getText().toString());
        analise.onBackPressed();
        // With one group decided, the dialog counts 2 left.
        assertTrue(((TextView) dialogoCom(android.R.id.message).findViewById(android.R.id.message)).getText().toString().startsWith("2 grupos sem causa definida"));
        analise.finish();

        // All three causes of the group are sent: one yes, one no and one unanswered.
        JsonNode acidente = salvarEEnviar(servidor, principal, cadastro, "as causas no servidor", a -> a.path("causas").size() == 3);
        List<String> sim = new ArrayList<>();
        acidente.path("causas").forEach(c -> {
            // Only causes with value 1 (yes) are collected, as "code: first why".
            if (c.path("valor").asInt() == 1) {
                sim.add(c.path("checklist").path("idNr").asText() + ": " + c.path("porque1").asText());
            }
        });
        assertEquals("[18.9.1: Guarda-corpo retirado para içar material]", sim.toString());
        // The action goes to its own collection, so it is waited for apart from the accident.
        aguardar("a ação no servidor", () -> servidor.loja().todos("acoes").size() == 1);
        ObjectNode acaoNoServidor = servidor.loja().todos("acoes").get(0);
        assertEquals("Recolocar o guarda-corpo após cada içamento", acaoNoServidor.path("oque").asText());
    }
    /** Taps a field that searches for a worker and picks the given row. */
    static void escolherTrabalhador(Activity tela, View campo, int linha) {
        // The click starts the search for a result; idling lets that start happen before the
        // intent is taken.
        campo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pesquisa = shadowOf(tela).getNextStartedActivityForResult().intent;
        Activity lista = Robolectric.buildActivity(TrabalhadorSearchableActivity.class, pesquisa).setup().get();
        linha(lista, R.id.rvPesquisa, linha).performClick();
        // Returns the picked worker through the search intent, so the field that was tapped gets
        // the name.
        devolver(tela, pesquisa, lista);
    }

    @Test
    public void equipeDaAnaliseEAssinaturasChegamAoServidor() {
        servidor = ServidorDeTeste.iniciar();
        Activity[] telas = abrirAcidenteRegistrado(servidor);
        Activity principal = telas[0], cadastro = telas[1];
        // Location permission is granted before the team screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        clicar(cadastro, R.id.fabEquipeAnalise);
        EquipeAnaliseActivity equipe = proxima(cadastro, EquipeAnaliseActivity.class);
        // The sign button stays hidden until the team has been saved.
        assertEquals(View.GONE, equipe.findViewById(R.id.btnAssinar).getVisibility());
        // "Filled by" shows the signed-in user.
        assertEquals("Ana Souza", ((TextView) equipe.findViewById(R.id.tvPreenchidoPor)).getText().toString());
        // Row 0 of the search becomes coordinator, row 1 a participant and row 0 an involved
        // person; after one participant is picked the list has two rows.
        escolherTrabalhador(equipe, equipe.findViewById(R.id.tvCoordenador), 0);
        String coordenador = ((TextView) equipe.findViewById(R.id.tvCoordenador)).getText().toString();
        escolherTrabalhador(equipe, linha(equipe, R.id.rvParticipantes, 0).findViewById(R.id.tvNomeFuncionario), 1);
        escolherTrabalhador(equipe, linha(equipe, R.id.rvEnvolvidos, 0).findViewById(R.id.tvNomeFuncionario), 0);
        assertEquals(2, ((RecyclerView) equipe.findViewById(R.id.rvParticipantes)).getAdapter().getItemCount());
        salvar(equipe);
        // Saving closes the team screen.
        assertTrue(equipe.isFinishing());

        // once the team is saved the coordinator signs: the first time he gives up
        clicar(cadastro, R.id.fabEquipeAnalise);
        equipe = proxima(cadastro, EquipeAnaliseActivity.class);
        // Reopened, the screen shows the saved coordinator.
        assertEquals(coordenador, ((TextView) equipe.findViewById(R.id.tvCoordenador)).getText().toString());
        clicar(equipe, R.id.btnAssinar);
        AssinaturaActivity assinatura = proxima(equipe, AssinaturaActivity.class);
        clicar(assinatura, R.id.btnCancelarAssinatura);
        devolver(equipe, assinatura.getIntent(), assinatura);
        // Cancelling the signature leaves a message on the team screen instead of a signature.
        assertEquals(equipe.getString(R.string.signature_cancelled_by_user), ServidorDeTeste.mensagem(equipe));
        clicar(equipe, R.id.btnAssinar);
        assinatura = proxima(equipe, AssinaturaActivity.class);
        CadastroRotaSegurancaActivityTest.assinar(assinatura);
        devolver(equipe, assinatura.getIntent(), assinatura);
        // After a signature the button offers to redo it.
        assertEquals(equipe.getString(R.string.refazer_assinatura), ((TextView) equipe.findViewById(R.id.btnAssinar)).getText().toString());
        // and the participant on his row
        linha(equipe, R.id.rvParticipantes, 0).findViewById(R.id.btnAssinar).performClick();
        // The participant signs from the sign button on his own row.
        assinatura = proxima(equipe, AssinaturaActivity.class);
        CadastroRotaSegurancaActivityTest.assinar(assinatura);
        devolver(equipe, assinatura.getIntent(), assinatura);
        equipe.finish();

        // Coordinator, participant and involved person make three participants in the sent record.
        JsonNode acidente = salvarEEnviar(servidor, principal, cadastro, "a equipe no servidor", a -> a.path("participantes").size() == 3);
        TreeSet<String> papeis = new TreeSet<>();
        // Each entry is "role name", so the set holds three distinct entries only if every role
        // and name pair differs.
        acidente.path("participantes").forEach(p -> papeis.add(p.path("papel").asText() + " " + p.path("participante").path("nome").asText()));
        assertTrue(papeis.toString(), papeis.contains("COORDENADOR " + coordenador));
        assertEquals(3, papeis.size());
        // Two signatures, coordinator and participant, each with a path starting with "http".
        aguardar("as assinaturas no servidor", () -> servidor.loja().todos("assinaturas").size() == 2
                && servidor.loja().todos("assinaturas").stream().allMatch(a -> a.path("caminhoAssinatura").asText().startsWith("http")));

        // another coordinator for the accident already sent, saved on the team screen, the form left with Back
        linha(principal, R.id.rvItens, 0).findViewById(R.id.llItem).performClick();
        // The sent accident is opened again from the list to change the team.
        Intent intent = shadowOf(principal).getNextStartedActivityForResult().intent;
        cadastro = Robolectric.buildActivity(CadastroAcidenteTrabalhoActivity.class, intent).setup().get();
        clicar(cadastro, R.id.fabEquipeAnalise);
        equipe = proxima(cadastro, EquipeAnaliseActivity.class);
        // Row 1 of the search gives a coordinator different from the first one.
        escolherTrabalhador(equipe, equipe.findViewById(R.id.tvCoordenador), 1);
        String novo = ((TextView) equipe.findViewById(R.id.tvCoordenador)).getText().toString();
        assertFalse(novo.equals(coordenador));
        salvar(equipe);
        // Back leaves the form, and the result is then handed to the list with the form's intent
        // before a new export.
        cadastro.onBackPressed();
        devolver(principal, intent, cadastro);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        aguardar("o novo coordenador no servidor", () -> {
            for (JsonNode p : servidor.loja().todos("acidentes_trabalho").get(0).path("participantes")) {
                // True on the first participant with the coordinator role and the new name; false
                // when none matches.
                if ("COORDENADOR".equals(p.path("papel").asText()) && novo.equals(p.path("participante").path("nome").asText())) {
                    return true;
                }
            }
            return false;
        });
    }
    @Test
    public void investigacaoSemNormasConfiguradasERemocaoNaEquipe() {
        servidor = ServidorDeTeste.iniciar();
        // The CAT list is opened with an empty setup step and a new accident is filled in, so no
        // norm has been configured.
        Activity principal = ListagemAcidenteFragmentTest.listaDaCat(servidor, () -> { });
        Activity cadastro = ListagemAcidenteFragmentTest.novoAcidente(principal);
        ListagemAcidenteFragmentTest.preencher(cadastro);

        // no norm for the pre-analysis nor for the root cause: each screen says so, and leaves freely
        clicar(cadastro, R.id.fabPreAnalise);
        PreAnaliseActivity preAnalise = proxima(cadastro, PreAnaliseActivity.class);
        // Without a norm the screen shows its no-configuration text and hides the empty-list text.
        assertEquals(View.VISIBLE, preAnalise.findViewById(R.id.tvSemConfiguracaoPreAnalise).getVisibility());
        assertEquals(View.GONE, preAnalise.findViewById(R.id.tvListaVazia).getVisibility());
        clicar(cadastro, R.id.fabAnaliseCausaRaiz);
        AnaliseCausaRaizActivity analise = proxima(cadastro, AnaliseCausaRaizActivity.class);
        assertEquals(View.VISIBLE, analise.findViewById(R.id.tvSemConfiguracaoFatoresCausaRaiz).getVisibility());
        // With no groups to decide, Back closes the analysis at once, unlike the case with norms.
        analise.onBackPressed();
        assertTrue(analise.isFinishing());

        // a participant removed from the team is shown as removed, and gone once the team is saved
        clicar(cadastro, R.id.fabEquipeAnalise);
        EquipeAnaliseActivity equipe = proxima(cadastro, EquipeAnaliseActivity.class);
        // The same search row fills both participant rows.
        escolherTrabalhador(equipe, linha(equipe, R.id.rvParticipantes, 0).findViewById(R.id.tvNomeFuncionario), 0);
        escolherTrabalhador(equipe, linha(equipe, R.id.rvParticipantes, 1).findViewById(R.id.tvNomeFuncionario), 0);
        linha(equipe, R.id.rvParticipantes, 0).findViewById(R.id.imgRemover).performClick();
        // Removal asks for confirmation; the row stays but shows the deleted-record text.
        botao(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(equipe.getString(R.string.registro_excluido),
                ((TextView) linha(equipe, R.id.rvParticipantes, 0).findViewById(R.id.tvNomeFuncionario)).getText().toString());
        // The name left on row 1 must become the first row once the team is saved and reopened.
        String fica = ((TextView) linha(equipe, R.id.rvParticipantes, 1).findViewById(R.id.tvNomeFuncionario)).getText().toString();
        salvar(equipe);
        clicar(cadastro, R.id.fabEquipeAnalise);
        equipe = proxima(cadastro, EquipeAnaliseActivity.class);
        // After the save the removed row is gone and two rows remain, the first being the kept
        // participant.
        assertEquals(2, ((RecyclerView) equipe.findViewById(R.id.rvParticipantes)).getAdapter().getItemCount());
        assertEquals(fica, ((TextView) linha(equipe, R.id.rvParticipantes, 0).findViewById(R.id.tvNomeFuncionario)).getText().toString());
    }
}
