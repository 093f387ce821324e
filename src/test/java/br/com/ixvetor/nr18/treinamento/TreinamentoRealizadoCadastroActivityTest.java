/*
 * Tests the held-training record screen end to end under Robolectric against a local test server,
 * then checks what the export stored there. Shared helpers sign up and seed people on the server,
 * open a new training with a code and a first-date duration, and drive the duration dialog, the
 * signature pad, camera and gallery results and a plugged-in fingerprint reader. They end by
 * saving, sending the project and exporting. The helpers share servidor, principal and
 * intentCadastro, so entrarComPessoas must run first, and novoTreinamento must run before
 * salvarEEnviarProjeto, which hands the record's result back with intentCadastro. Each test then
 * reads the server's treinamentos_realizados, assinaturas, biometrias and stored files.
 */
package br.com.ixvetor.nr18.treinamento;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.criarProjeto;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.devolver;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.menu;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.proxima;
import static br.com.ixvetor.nr18.treinamento.TreinamentoRealizadoListagemFragmentTest.abrirAba;
import static br.com.ixvetor.nr18.treinamento.TreinamentoRealizadoListagemFragmentTest.daoContar;
import static br.com.ixvetor.nr18.treinamento.TreinamentoRealizadoListagemFragmentTest.escolherTrabalhadores;
import static br.com.ixvetor.nr18.treinamento.TreinamentoRealizadoListagemFragmentTest.linhasRv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.AssinaturaActivity;
import br.com.ixvetor.nr18.activity.CadastroFuncionarioActivity;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.biometria.BiometriaActivity;
import br.com.ixvetor.nr18.biometria.BiometriaActivityTest;

import com.digitalpersona.uareu.UsbReader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import servidor.Loja;
import servidor.Servidor;

/**
 * The record screen of a training held, tab by tab: instructors edited and signing by drawing,
 * attendance per date and attendee signatures, photos from camera and gallery; saved and exported
 * (signatures first, then PUT v2/treinamentos_realizados/{id}) to the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class TreinamentoRealizadoCadastroActivityTest {

    /**
     * Set by entrarComPessoas. The failing-export test stops it itself and sets it back to null,
     * so the teardown does not stop it twice.
     */
    private Servidor servidor;
    /**
     * The main screen after sign-in: it holds the trainings list, starts the record screen and
     * runs the export from its menu.
     */
    private Activity principal;
    /** The intent the list started the record screen with, to hand its result back. */
    private Intent intentCadastro;

    @After
    public void parar() {
        // Detaches every reader plugged in by leitorComDigitais, so a reader never carries into
        // the next test.
        UsbReader.detachAll();
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** Signs up, creates a project with the given people (name, role) and opens the trainings. */
    private void entrarComPessoas(String... nomesEPapeis) {
        servidor = ServidorDeTeste.iniciar();
        principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        Obra centro = Moblean.getProjetoSelecionado();
        // Counts the pairs whose role is exactly "trabalhador"; every other role is counted as an
        // instructor.
        int trabalhadores = 0;
        // i steps by two, so i is a name and i + 1 is its role. An odd-length argument list throws
        // on the last name.
        for (int i = 0; i < nomesEPapeis.length; i += 2) {
            // Each person gets a random UUID, so ids differ between runs and tests look people up
            // by name through pessoa.
            ObjectNode doc = Loja.JSON.createObjectNode().put("id", UUID.randomUUID().toString())
                    .put("nome", nomesEPapeis[i]).put("papeis", nomesEPapeis[i + 1]);
            // Links the person to the selected project by its id, so the project's sync picks them
            // up.
            doc.putObject("projeto").put("id", centro.getId().toString());
            // Stored under the main client's id, the same tenant key later used to look the
            // instructor up again.
            servidor.loja().salvar("trabalhadores", Moblean.getClientePrincipal().getId().toString(), doc);
            trabalhadores += nomesEPapeis[i + 1].equals("trabalhador") ? 1 : 0;
        }
        int total = trabalhadores;
        // For example, arguments (A, trabalhador, B, instrutor, C, instrutor) have length 6, which
        // gives 6 / 2 = 3 people, 1 worker and 3 − 1 = 2 instructors.
        int instrutores = nomesEPapeis.length / 2 - trabalhadores;
        menu(principal, R.id.nav_treinamento);
        // Opening the trainings list syncs the people, and the test waits until the local database
        // holds each count before any form picks from it.
        aguardar("as pessoas", () -> daoContar("trabalhador") == total && daoContar("instrutor") == instrutores);
        // GPS is on here: signing asks for the location permission, which the host grants.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Opens a new training from the list, picks code 3501, types the description and 04:00 on the first date. */
    private Activity novoTreinamento(String descricao) {
        clicar(principal, R.id.fabNovo);
        intentCadastro = proxima(principal, TreinamentoRealizadoCadastroActivity.class);
        Activity cadastro = Robolectric.buildActivity(TreinamentoRealizadoCadastroActivity.class, intentCadastro).setup().get();
        // The code field opens the training-code search rather than taking typed text.
        cadastro.findViewById(R.id.txtCodigo).performClick();
        Intent intentCodigo = proxima(cadastro, TreinamentoCodigoSearchableActivity.class);
        Activity codigos = Robolectric.buildActivity(TreinamentoCodigoSearchableActivity.class, intentCodigo).setup().get();
        // The search rows are bound asynchronously, so the test waits for all four before tapping
        // the third (index 2).
        aguardar("os códigos", () -> linhasRv(codigos, R.id.rvPesquisa).getChildCount() == 4);
        linhasRv(codigos, R.id.rvPesquisa).getChildAt(2).performClick();
        // Handing the search's result back sets the chosen code on the record before the
        // description is typed.
        devolver(cadastro, intentCodigo, codigos);
        escrever(cadastro, R.id.txtDescricao, descricao);
        duracao(cadastro, 0, "04:00");
        return cadastro;
    }

    /** Types a duration in the dialog of a row of the dates list. */
    private static void duracao(Activity cadastro, int linha, String duracao) {
        // Tapping a row's duration area opens a dialog, and idling the main looper lets it show.
        linhasRv(cadastro, R.id.rvDatasTreinamento).getChildAt(linha).findViewById(R.id.llDuracao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialogo = null;
        // Every shown dialog is scanned, and the last one that is still showing and holds a
        // duration field is used. If none matches, dialogo stays null and the next line fails the
        // test.
        for (android.app.Dialog mostrado : ShadowDialog.getShownDialogs()) {
            if (mostrado instanceof android.app.AlertDialog && mostrado.isShowing() && mostrado.findViewById(R.id.txtDuracao) != null) {
                dialogo = (android.app.AlertDialog) mostrado;
            }
        }
        ((TextView) dialogo.findViewById(R.id.txtDuracao)).setText(duracao);
        // The positive button applies the typed duration to that row; idling afterwards lets the
        // list redraw.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves with the answer to "notify the people involved?", then sends the project and exports. */
    private ObjectNode salvarEExportar(Activity cadastro, boolean notificar) {
        salvarEEnviarProjeto(cadastro, notificar);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        // The export runs in the background, so the server is polled until it holds exactly one
        // training. That one is returned, which also assumes each test exports a single training.
        aguardar("o treinamento no servidor", () -> servidor.loja().todos("treinamentos_realizados").size() == 1);
        return servidor.loja().todos("treinamentos_realizados").get(0);
    }

    /** Saves; the automatic export first offers to send the project, which is accepted. */
    private void salvarEEnviarProjeto(Activity cadastro, boolean notificar) {
        // Saving first asks whether to notify the people involved, and the answer is stored in
        // notificarEnvolvidos.
        shadowOf(cadastro).clickMenuItem(R.id.menu_salvar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(notificar ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The record must close once the question is answered; otherwise the result below would
        // never reach the list.
        assertTrue(cadastro.isFinishing());
        // Hands the record's result to the list using the intent the list started it with.
        devolver(principal, intentCadastro, cadastro);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The export screen is built from the intent the list started, and it sends the project.
        Activity exportacao = Robolectric.buildActivity(ExportacaoActivity.class, proxima(principal, ExportacaoActivity.class)).setup().get();
        // The test waits until the selected project is marked exported, then closes the export
        // screen so that only the training export remains to run.
        aguardar("o envio do projeto", () -> Moblean.getProjetoSelecionado().isExportado());
        exportacao.finish();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T aba(Activity cadastro, Class<T> classe) {
        for (Fragment fragment : ((FragmentActivity) cadastro).getSupportFragmentManager().getFragments()) {
            if (classe.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        throw new AssertionError("sem a aba " + classe.getSimpleName());
    }

    /**
     * The list is measured and laid out at 1080 × 20000 px by hand, because under Robolectric it
     * has no children until laid out. The large height lets every row become a child, so
     * getChildCount equals the row count for the few rows these tests add.
     */
    private static RecyclerView itens(Fragment aba) {
        RecyclerView lista = aba.getView().findViewById(R.id.rvItens);
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 20000);
        return lista;
    }

    /**
     * Reads row descriptions in display order, after forcing a layout through itens.
     */
    private static List<String> nomes(Fragment aba) {
        RecyclerView lista = itens(aba);
        List<String> nomes = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            nomes.add(((TextView) lista.getChildAt(i).findViewById(R.id.tvDescricao)).getText().toString());
        }
        return nomes;
    }

    /** Taps the signature icon of a row, chooses "Assinatura" and returns the drawing screen. */
    private static Activity abrirAssinatura(Activity cadastro, Fragment aba, int linha) {
        // The row's signature icon opens a choice dialog, which is checked by the start of its
        // message.
        itens(aba).getChildAt(linha).findViewById(R.id.inAssinado).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog escolha = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) escolha.findViewById(android.R.id.message)).getText().toString().startsWith("Assinatura para a participação"));
        // The positive button chooses drawing; pedirDigital presses the negative one to choose the
        // fingerprint instead.
        escolha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(AssinaturaActivity.class, proxima(cadastro, AssinaturaActivity.class)).setup().get();
    }

    /** Draws a stroke on the pad, saves it and hands the result back. */
    private static void desenharEDevolver(Activity cadastro, Activity assinatura) {
        // The pad area is laid out at 600 × 300 by hand so the touch points below fall inside it.
        // The drawing view is taken as the area's last child.
        LinearLayout area = assinatura.findViewById(R.id.llAssinatura);
        area.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        area.layout(0, 0, 600, 300);
        View pad = area.getChildAt(area.getChildCount() - 1);
        // One stroke is drawn, down at (100,100), a move to (250,150) and up there, with a shared
        // down time and event times 10 ms apart. This gives the pad something to save.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 150, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 250, 150, 0));
        clicar(assinatura, R.id.btnSalvarAssinatura);
        // The save finishes the screen only after the image is written, so the test polls it
        // before handing back the pad's own starting intent.
        aguardar("a assinatura gravada", assinatura::isFinishing);
        devolver(cadastro, assinatura.getIntent(), assinatura);
    }

    /** The stored signature the server holds for a signature reference, with its uploaded image. */
    private JsonNode assinaturaNoServidor(JsonNode referencia) {
        // The reference's assinatura.id is matched against each stored signature's id on the
        // server.
        String id = referencia.path("assinatura").path("id").asText();
        for (ObjectNode assinatura : servidor.loja().todos("assinaturas")) {
            if (assinatura.path("id").asText().equals(id)) {
                return assinatura;
            }
        }
        // Fails with the reference in the message when its signature never reached the server.
        throw new AssertionError("assinatura não enviada: " + referencia);
    }

    @Test
    public void instrutoresAlteradosNoCadastroEAssinadosPorDesenhoVaoAoServidorSemNotificar() {
        // One worker and two instructors, so the instructor tab can hold two rows.
        entrarComPessoas("Rui Mendes", "trabalhador", "Vera Tavares", "instrutor", "Caio Prado", "instrutor");
        Activity cadastro = novoTreinamento("Altura turma 2");
        abrirAba(cadastro, 1);
        clicar(cadastro, R.id.fabNovo);
        escolherTrabalhadores(cadastro, 1, 0);

        abrirAba(cadastro, 2);
        TreinamentoRealizadoInstrutorFragment instrutores = aba(cadastro, TreinamentoRealizadoInstrutorFragment.class);
        clicar(cadastro, R.id.fabNovo);
        escolherTrabalhadores(cadastro, 2, 1);
        // the instructor already chosen is left out of the next pick
        clicar(cadastro, R.id.fabNovo);
        escolherTrabalhadores(cadastro, 1, 0);
        // Row order is not assumed; the position of the renamed instructor is looked up by name
        // and then reused for that row.
        List<String> escolhidos = nomes(instrutores);
        assertEquals(2, escolhidos.size());
        int vera = escolhidos.indexOf("Vera Tavares");

        // The row opens the instructor's record: an empty name is refused, then the name is changed.
        itens(instrutores).getChildAt(vera).performClick();
        Intent intentFuncionario = proxima(cadastro, CadastroFuncionarioActivity.class);
        assertEquals("instrutor", intentFuncionario.getAction());
        Activity funcionario = Robolectric.buildActivity(CadastroFuncionarioActivity.class, intentFuncionario).setup().get();
        assertEquals("Instrutor", funcionario.getTitle().toString());
        // A name of a single space is refused: the name field shows an error and the screen stays
        // open.
        escrever(funcionario, R.id.txtNome, " ");
        shadowOf(funcionario).clickMenuItem(R.id.menu_salvar);
        aguardar("a recusa", () -> ((TextInputLayout) funcionario.findViewById(R.id.tilNome)).getError() != null);
        assertFalse(funcionario.isFinishing());
        escrever(funcionario, R.id.txtNome, "Vera Tavares Lima");
        shadowOf(funcionario).clickMenuItem(R.id.menu_salvar);
        aguardar("o instrutor gravado", funcionario::isFinishing);
        devolver(cadastro, intentFuncionario, funcionario);
        // The changed name appears in the same row position after the result is handed back.
        assertEquals("Vera Tavares Lima", nomes(instrutores).get(vera));

        // Vera gives up signing once, then signs; Caio does not sign.
        Activity assinatura = abrirAssinatura(cadastro, instrutores, vera);
        assertEquals("Vera Tavares Lima", ((TextView) assinatura.findViewById(R.id.txtNomeAssinatura)).getText().toString());
        // Cancelling the pad leaves the row unsigned, so only a saved drawing marks it.
        clicar(assinatura, R.id.btnCancelarAssinatura);
        devolver(cadastro, assinatura.getIntent(), assinatura);
        assertFalse(assinado(itens(instrutores).getChildAt(vera)));
        desenharEDevolver(cadastro, abrirAssinatura(cadastro, instrutores, vera));
        assertTrue(assinado(itens(instrutores).getChildAt(vera)));
        // 1 − vera gives the other row only because there are exactly two instructor rows.
        assertFalse(assinado(itens(instrutores).getChildAt(1 - vera)));

        // With false as the answer, the stored flag must be false, and the default of true makes a
        // missing field fail.
        ObjectNode treinamento = salvarEExportar(cadastro, false);
        assertFalse(treinamento.path("notificarEnvolvidos").asBoolean(true));
        assertEquals(2, treinamento.path("instrutores").size());
        // Exactly one instructor may carry a signature id: a second one fails the null check on
        // assinante.
        JsonNode assinante = null;
        for (JsonNode instrutor : treinamento.path("instrutores")) {
            if (instrutor.path("assinatura").hasNonNull("id")) {
                assertEquals(null, assinante);
                assinante = instrutor;
            }
        }
        JsonNode imagem = assinaturaNoServidor(assinante);
        // The stored signature has an uploaded image URL and names the signing instructor as
        // idAssinante.
        assertTrue(imagem.path("caminhoAssinatura").asText().startsWith("http"));
        String idVera = assinante.path("instrutor").path("id").asText();
        assertEquals(idVera, imagem.path("idAssinante").asText());
        String tenant = Moblean.getClientePrincipal().getId().toString();
        // The renamed instructor is also sent to the server's trabalhadores under the tenant. It
        // is polled because it may arrive apart from the training.
        aguardar("o instrutor alterado no servidor", () -> servidor.loja().buscar("trabalhadores", tenant, idVera) != null
                && "Vera Tavares Lima".equals(servidor.loja().buscar("trabalhadores", tenant, idVera).path("nome").asText()));
    }

    /**
     * Formats today's date as the date header shows it; the US locale fixes the digits.
     */
    private static final java.text.SimpleDateFormat DIA = new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.US);

    @Test
    public void presencaPorDataEAssinaturaDoParticipanteNumTreinamentoDeDuasDatas() {
        // Two workers and one instructor, so the attendance grid has two rows per date.
        entrarComPessoas("Rui Mendes", "trabalhador", "Beatriz Lima", "trabalhador", "Vera Tavares", "instrutor");
        Activity cadastro = novoTreinamento("Altura turma 3");
        // Two more dates: the second gets no share of the code's hours, so a third is refused
        // until its duration is typed; the third is removed again.
        for (int linha = 1; linha <= 2; linha++) {
            linhasRv(cadastro, R.id.rvDatasTreinamento).getChildAt(linha).findViewById(R.id.tvAdicionar).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The message shown when adding a date is refused.
        assertEquals("Preencha a duração antes de adicionar uma nova data.", ServidorDeTeste.mensagem(cadastro));
        // Typing 02:00 on the second row lets the add on the third row go through; that third row
        // is then removed after its confirmation dialog.
        duracao(cadastro, 1, "02:00");
        linhasRv(cadastro, R.id.rvDatasTreinamento).getChildAt(2).findViewById(R.id.tvAdicionar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        linhasRv(cadastro, R.id.rvDatasTreinamento).getChildAt(2).findViewById(R.id.imgRemover).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, linhasRv(cadastro, R.id.rvDatasTreinamento).getChildCount());

        abrirAba(cadastro, 1);
        TreinamentoRealizadoTrabalhadorFragment participantes = aba(cadastro, TreinamentoRealizadoTrabalhadorFragment.class);
        clicar(cadastro, R.id.fabNovo);
        escolherTrabalhadores(cadastro, 2, 0, 1);
        assertEquals(List.of("Beatriz Lima", "Rui Mendes"), nomes(participantes));
        View tela = participantes.getView();
        // The first date shown is today's, and the previous-date button is hidden on it.
        String hoje = DIA.format(new java.util.Date());
        assertEquals(hoje, ((TextView) tela.findViewById(R.id.tvData)).getText().toString());
        assertEquals(View.INVISIBLE, tela.findViewById(R.id.btnAnterior).getVisibility());

        // Beatriz signs for the first date
        desenharEDevolver(cadastro, abrirAssinatura(cadastro, participantes, 0));
        assertTrue(assinado(itens(participantes).getChildAt(0)));

        // on the second date Rui is absent, and Beatriz has not signed
        tela.findViewById(R.id.btnProximo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, tela.findViewById(R.id.btnProximo).getVisibility());
        assertFalse(hoje.equals(((TextView) tela.findViewById(R.id.tvData)).getText().toString()));
        assertFalse(assinado(itens(participantes).getChildAt(0)));
        ((CheckBox) itens(participantes).getChildAt(1).findViewById(R.id.ckPresente)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        tela.findViewById(R.id.btnAnterior).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the first date the same checkbox is still checked and the signature is still
        // shown, so presence is also kept per date.
        assertTrue(((CheckBox) itens(participantes).getChildAt(1).findViewById(R.id.ckPresente)).isChecked());
        assertTrue(assinado(itens(participantes).getChildAt(0)));

        abrirAba(cadastro, 2);
        clicar(cadastro, R.id.fabNovo);
        escolherTrabalhadores(cadastro, 1, 0);
        ObjectNode treinamento = salvarEExportar(cadastro, true);
        // The stored duration is the sum of the typed durations, 4 + 2 = 6 hours.
        assertEquals(6.0, treinamento.path("duracaoHoras").asDouble(), 0.001);
        // the removed date goes too, marked as deleted
        assertEquals(3, treinamento.path("datas").size());
        // findValues collects every excluidoEm field among the dates, so exactly one date is
        // marked deleted.
        assertEquals(1, treinamento.path("datas").findValues("excluidoEm").size());
        assertEquals(2, treinamento.path("trabalhadores").size());
        for (JsonNode participante : treinamento.path("trabalhadores")) {
            JsonNode datas = participante.path("trabalhadorDatas");
            // Each attendee carries two day entries, one per live date and none for the removed
            // one.
            assertEquals(2, datas.size());
            // The absent attendee is recognised by a positive horasFalta, and the assertion then
            // requires exactly 2.0 hours, the duration of the second date.
            boolean rui = participante.path("horasFalta").asDouble() > 0;
            assertEquals(rui ? 2.0 : 0.0, participante.path("horasFalta").asDouble(), 0.001);
            int faltas = 0;
            int assinaturas = 0;
            for (JsonNode dia : datas) {
                faltas += dia.path("falta").asBoolean() ? 1 : 0;
                if (dia.path("assinatura").hasNonNull("id")) {
                    assinaturas++;
                    assertTrue(assinaturaNoServidor(dia).path("caminhoAssinatura").asText().startsWith("http"));
                }
            }
            // The absent attendee has one absence and no signature; the other has no absence and
            // the one signature drawn on the first date.
            assertEquals(rui ? 1 : 0, faltas);
            assertEquals(rui ? 0 : 1, assinaturas);
        }
    }

    /** A camera and a gallery app on the device, camera hardware and the permissions granted. */
    private static void cameraEGaleria() {
        // Declares the camera feature and grants the camera and media permissions, so the photo
        // buttons go on to start an intent.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // A fake app is registered for both the capture and the image-picking intents; without a
        // resolving activity these intents would find nothing to start.
        for (Intent intent : new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")}) {
            ResolveInfo app = new ResolveInfo();
            app.activityInfo = new ActivityInfo();
            app.activityInfo.packageName = "com.exemplo.fotos";
            app.activityInfo.name = "com.exemplo.fotos.Tela";
            pm.addResolveInfoForIntent(intent, app);
        }
    }

    /** A small real PNG at the path. */
    private static File png(File arquivo, int cor) throws IOException {
        // A 64 × 48 bitmap filled with one color and written as PNG, a real image file that the
        // screen can read and upload.
        Bitmap imagem = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        imagem.eraseColor(cor);
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        return arquivo;
    }

    @Test
    public void fotosDaCameraEDaGaleriaSaoEnviadasComOTreinamento() throws IOException {
        entrarComPessoas("Rui Mendes", "trabalhador", "Vera Tavares", "instrutor");
        cameraEGaleria();
        Activity cadastro = novoTreinamento("Integração turma 4");
        abrirAba(cadastro, 1);
        clicar(cadastro, R.id.fabNovo);
        escolherTrabalhadores(cadastro, 1, 0);
        // the attendee's own photo, taken from the row
        itens(aba(cadastro, TreinamentoRealizadoTrabalhadorFragment.class)).getChildAt(0).findViewById(R.id.ivFoto).performClick();
        Intent retrato = shadowOf(cadastro).getNextStartedActivityForResult().intent;
        // The record screen puts the target file path into its own intent as caminhoImagem, and
        // the test writes the picture there before returning RESULT_OK.
        png(new File(cadastro.getIntent().getStringExtra("caminhoImagem")), Color.YELLOW);
        shadowOf(cadastro).receiveResult(retrato, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        abrirAba(cadastro, 2);
        clicar(cadastro, R.id.fabNovo);
        escolherTrabalhadores(cadastro, 1, 0);
        abrirAba(cadastro, 3);
        TreinamentoRealizadoFotoFragment fotos = aba(cadastro, TreinamentoRealizadoFotoFragment.class);
        // The empty-list label is visible before any photo is added.
        assertEquals(View.VISIBLE, fotos.getView().findViewById(R.id.tvListaVazia).getVisibility());

        // the first shot is cancelled: its file is removed and nothing is added
        clicar(cadastro, R.id.fabNovoFoto);
        Intent camera = shadowOf(cadastro).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File primeira = new File(cadastro.getIntent().getStringExtra("caminhoImagem"));
        // A cancelled capture deletes the prepared file and adds no row.
        shadowOf(cadastro).receiveResult(camera, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(primeira.exists());
        assertEquals(0, itens(fotos).getChildCount());

        clicar(cadastro, R.id.fabNovoFoto);
        camera = shadowOf(cadastro).getNextStartedActivityForResult().intent;
        png(new File(cadastro.getIntent().getStringExtra("caminhoImagem")), Color.BLUE);
        shadowOf(cadastro).receiveResult(camera, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, itens(fotos).getChildCount());
        assertEquals(View.GONE, fotos.getView().findViewById(R.id.tvListaVazia).getVisibility());

        // two pictures picked at once in the gallery
        clicar(cadastro, R.id.fabNovoGaleria);
        Intent galeria = shadowOf(cadastro).getNextStartedActivityForResult().intent;
        // The gallery is opened through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, galeria.getAction());
        File pasta = java.nio.file.Files.createTempDirectory("galeria").toFile();
        // The result carries two file URIs in its ClipData, so two rows are added and the total
        // becomes three.
        ClipData escolhidas = ClipData.newRawUri("fotos", Uri.fromFile(png(new File(pasta, "canteiro.png"), Color.RED)));
        escolhidas.addItem(new ClipData.Item(Uri.fromFile(png(new File(pasta, "turma.png"), Color.GREEN))));
        Intent resultado = new Intent();
        resultado.setClipData(escolhidas);
        shadowOf(cadastro).receiveResult(galeria, Activity.RESULT_OK, resultado);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, itens(fotos).getChildCount());

        ObjectNode treinamento = salvarEExportar(cadastro, true);
        assertEquals(3, treinamento.path("fotos").size());
        // The three training photos plus the attendee's own photo are each checked.
        List<JsonNode> enviadas = new ArrayList<>(treinamento.path("fotos").findParents("caminhoFoto"));
        enviadas.add(treinamento.path("trabalhadores").get(0));
        for (JsonNode foto : enviadas) {
            String caminho = foto.path("caminhoFoto").asText();
            assertTrue(caminho, caminho.startsWith("http"));
            // The part of the URL after "/arquivos/" is the key under which the server stores the
            // uploaded file, and each one must exist.
            assertNotNull(servidor.loja().arquivo(caminho.substring(caminho.indexOf("/arquivos/") + "/arquivos/".length())));
        }
    }

    @Test
    public void exportacaoSemServidorFalhaEOTreinamentoFicaPendenteNaLista() throws Exception {
        entrarComPessoas("Rui Mendes", "trabalhador", "Vera Tavares", "instrutor");
        Activity cadastro = novoTreinamento("Altura turma 5");
        abrirAba(cadastro, 1);
        clicar(cadastro, R.id.fabNovo);
        escolherTrabalhadores(cadastro, 1, 0);
        abrirAba(cadastro, 2);
        clicar(cadastro, R.id.fabNovo);
        escolherTrabalhadores(cadastro, 1, 0);
        salvarEEnviarProjeto(cadastro, true);

        // The server is stopped after the project is sent, so only the training export fails.
        servidor.parar();
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        WorkManager trabalhos = WorkManager.getInstance(principal);
        // The test waits until the unique work has at least one entry and all entries are
        // finished, since an empty list would count as all finished.
        aguardar("a exportação", () -> {
            try {
                // get() on the returned future throws checked exceptions, which the lambda wraps
                // to satisfy its signature.
                List<WorkInfo> exportacao = trabalhos.getWorkInfosForUniqueWork("exportacao-controle-treinamento").get();
                return !exportacao.isEmpty() && exportacao.stream().allMatch(w -> w.getState().isFinished());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        String erro = null;
        for (WorkInfo trabalho : trabalhos.getWorkInfosForUniqueWork("exportacao-controle-treinamento").get()) {
            // Keeps the message of the last failed entry; entries that did not fail leave erro
            // unchanged.
            erro = trabalho.getState() == WorkInfo.State.FAILED ? trabalho.getOutputData().getString("msg") : erro;
        }
        assertTrue(erro, erro.contains("Falha ao enviar o treinamento"));
        aguardar("a lista", () -> linhasRv(principal, R.id.recyclerView).getChildCount() == 1);
        RecyclerView lista = linhasRv(principal, R.id.recyclerView);
        assertEquals(1, lista.getChildCount());
        // The list keeps the training and shows the not-synced icon on its single row.
        assertEquals(View.VISIBLE, lista.getChildAt(0).findViewById(R.id.ivNaoSincronizado).getVisibility());
        // Already stopped above, so it is cleared to keep the teardown from stopping it again.
        servidor = null;
    }

    /** The server's document of a person that entrarComPessoas made. */
    private ObjectNode pessoa(String nome) {
        // Looks the server document up by name; NoSuchElementException is thrown when no person
        // has that name.
        return servidor.loja().todos("trabalhadores").stream().filter(t -> nome.equals(t.path("nome").asText())).findFirst().get();
    }

    /** Plugs the reader in and enrols one finger of each person, with five readings named after the person. */
    private UsbReader leitorComDigitais(String... nomes) {
        // The reader stays attached until the teardown detaches all readers.
        UsbReader leitor = BiometriaActivityTest.conectarLeitor("U.are.U 4500 #1");
        for (String nome : nomes) {
            // The reading names use the first word of the name in lower case, so a person named
            // "Ab Cd" is enrolled with readings ab-1 to ab-5.
            String quem = nome.split(" ")[0].toLowerCase();
            BiometriaActivityTest.cadastrarDigital(principal, leitor, pessoa(nome), "Indicador direito",
                    quem + "-1", quem + "-2", quem + "-3", quem + "-4", quem + "-5");
        }
        return leitor;
    }

    /** Taps a row's signature icon and chooses "Biometria" in the dialog. */
    private static void pedirDigital(Fragment aba, int linha) {
        itens(aba).getChildAt(linha).findViewById(R.id.inAssinado).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** On the fingerprint screen the record screen started, each finger but the last is refused; the last is accepted. */
    private static void lerDigitais(Activity cadastro, UsbReader leitor, String... leituras) {
        // Builds the fingerprint screen the record started, then places each finger in turn.
        Intent intent = proxima(cadastro, BiometriaActivity.class);
        ActivityController<BiometriaActivity> controle = BiometriaActivityTest.abrir(intent);
        BiometriaActivity tela = controle.get();
        for (int i = 0; i < leituras.length; i++) {
            // Splitting the log on the refusal text with limit −1 gives one more piece than there
            // are refusals. After reading i (counting from 0) is refused, the log holds i + 1
            // refusals, so it splits into i + 2 pieces; for example, the first refused finger
            // gives 2 pieces.
            int recusas = i + 2;
            // The last reading must be accepted, which finishes the screen, and the wait checks
            // that instead of the log.
            boolean ultima = i == leituras.length - 1;
            leitor.placeFinger(BiometriaActivityTest.dedo(leituras[i]));
            aguardar("a leitura de " + leituras[i], () -> ultima ? tela.isFinishing()
                    : BiometriaActivityTest.log(tela).split("Digital não foi identificada", -1).length == recusas);
        }
        devolver(cadastro, intent, tela);
        // The screen is destroyed after its result is handed back, so it does not stay running
        // into later steps.
        controle.destroy();
    }

    /** The fingerprint the server holds for a person. */
    private ObjectNode digitalNoServidor(String nome) {
        String id = pessoa(nome).path("id").asText();
        // The server's fingerprint record whose trabalhador.id matches the person's id.
        return servidor.loja().todos("biometrias").stream().filter(b -> id.equals(b.path("trabalhador").path("id").asText())).findFirst().get();
    }

    @Test
    public void participantesEntramEAssinamPelaDigitalEVaoAoServidorComAAssinatura() {
        entrarComPessoas("Rui Mendes", "trabalhador", "Beatriz Lima", "trabalhador", "Vera Tavares", "instrutor");
        Activity cadastro = novoTreinamento("Altura turma 6");
        // Without a reader the fingerprint button refuses.
        abrirAba(cadastro, 1);
        // Before a reader is plugged in, the fingerprint button shows this message and adds no
        // one.
        clicar(cadastro, R.id.fabNovoBiometria);
        assertEquals("Nenhum leitor foi encontrado", ServidorDeTeste.mensagem(cadastro));
        UsbReader leitor = leitorComDigitais("Rui Mendes", "Beatriz Lima");
        abrirAba(cadastro, 0);
        abrirAba(cadastro, 1);
        TreinamentoRealizadoTrabalhadorFragment participantes = aba(cadastro, TreinamentoRealizadoTrabalhadorFragment.class);

        // Rui is found by his finger (a finger never enrolled is refused first) and joins signed.
        clicar(cadastro, R.id.fabNovoBiometria);
        // A finger that was never enrolled is refused before an enrolled reading is accepted; the
        // match adds the attendee already signed.
        lerDigitais(cadastro, leitor, "desconhecido", "rui-2");
        assertEquals(List.of("Rui Mendes"), nomes(participantes));
        assertTrue(assinado(itens(participantes).getChildAt(0)));
        // Found again by his finger, Rui is not added twice.
        clicar(cadastro, R.id.fabNovoBiometria);
        lerDigitais(cadastro, leitor, "rui-5");
        // A second match on the same person is reported as ignored and leaves the list unchanged.
        assertEquals("Houve trabalhador(es) ignorado(s) na importação, pois já haviam sido adicionados anteriormente.", ServidorDeTeste.mensagem(cadastro));
        assertEquals(List.of("Rui Mendes"), nomes(participantes));
        // Beatriz is picked from the list and signs her row by finger: Rui's finger is not hers.
        clicar(cadastro, R.id.fabNovo);
        escolherTrabalhadores(cadastro, 1, 0);
        assertEquals(List.of("Beatriz Lima", "Rui Mendes"), nomes(participantes));
        assertFalse(assinado(itens(participantes).getChildAt(0)));
        pedirDigital(participantes, 0);
        // On a row's own fingerprint request, another person's enrolled finger is refused, so the
        // match is tied to that row's person.
        lerDigitais(cadastro, leitor, "rui-3", "beatriz-4");
        assertTrue(assinado(itens(participantes).getChildAt(0)));

        abrirAba(cadastro, 2);
        clicar(cadastro, R.id.fabNovo);
        escolherTrabalhadores(cadastro, 1, 0);
        ObjectNode treinamento = salvarEExportar(cadastro, true);
        assertEquals(2, treinamento.path("trabalhadores").size());
        for (JsonNode participante : treinamento.path("trabalhadores")) {
            // The attendee is identified by id, since the export's order is not assumed.
            String nome = participante.path("trabalhador").path("id").asText().equals(pessoa("Rui Mendes").path("id").asText()) ? "Rui Mendes" : "Beatriz Lima";
            // The signature sits on the first date, the only one in this training.
            JsonNode assinatura = assinaturaNoServidor(participante.path("trabalhadorDatas").get(0));
            // The stored signature names the matched fingerprint record and the signer.
            assertEquals(digitalNoServidor(nome).path("id").asText(), assinatura.path("idBiometria").asText());
            assertEquals(pessoa(nome).path("id").asText(), assinatura.path("idAssinante").asText());
            assertTrue(assinatura.path("caminhoAssinatura").asText().startsWith("http"));
            // The stored reading must be one of the readings enrolled for that person.
            assertTrue(digitalNoServidor(nome).path("leiturasRegistro").toString().contains(assinatura.path("leituraBiometria").asText()));
        }
    }

    @Test
    public void instrutorAssinaPelaDigitalSoComODedoDele() {
        entrarComPessoas("Rui Mendes", "trabalhador", "Vera Tavares", "instrutor", "Caio Prado", "instrutor");
        Activity cadastro = novoTreinamento("Altura turma 7");
        abrirAba(cadastro, 1);
        clicar(cadastro, R.id.fabNovo);
        escolherTrabalhadores(cadastro, 1, 0);
        abrirAba(cadastro, 2);
        TreinamentoRealizadoInstrutorFragment instrutores = aba(cadastro, TreinamentoRealizadoInstrutorFragment.class);
        clicar(cadastro, R.id.fabNovo);
        // Two instructors are added, so the other row is 1 − vera.
        escolherTrabalhadores(cadastro, 2, 0);
        clicar(cadastro, R.id.fabNovo);
        escolherTrabalhadores(cadastro, 1, 0);
        int vera = nomes(instrutores).indexOf("Vera Tavares");
        // Without a reader "Biometria" refuses and leaves the dialog open.
        pedirDigital(instrutores, vera);
        assertEquals("Nenhum leitor foi encontrado", ServidorDeTeste.mensagem(cadastro));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        UsbReader leitor = leitorComDigitais("Vera Tavares", "Caio Prado");
        pedirDigital(instrutores, vera);
        // The other instructor's finger is refused first, then the row's own finger signs it.
        lerDigitais(cadastro, leitor, "caio-1", "vera-5");
        assertTrue(assinado(itens(instrutores).getChildAt(vera)));
        assertFalse(assinado(itens(instrutores).getChildAt(1 - vera)));

        ObjectNode treinamento = salvarEExportar(cadastro, false);
        String idVera = pessoa("Vera Tavares").path("id").asText();
        for (JsonNode instrutor : treinamento.path("instrutores")) {
            boolean deVera = instrutor.path("instrutor").path("id").asText().equals(idVera);
            // Only the instructor who signed carries a signature id in the export.
            assertEquals(deVera, instrutor.path("assinatura").hasNonNull("id"));
            if (deVera) {
                JsonNode assinatura = assinaturaNoServidor(instrutor);
                assertEquals(idVera, assinatura.path("idAssinante").asText());
                assertEquals(digitalNoServidor("Vera Tavares").path("id").asText(), assinatura.path("idBiometria").asText());
                assertTrue(assinatura.path("caminhoAssinatura").asText().startsWith("http"));
            }
        }
    }

    /** A row's signature icon is green once a signature with a stored image is attached. */
    static boolean assinado(View linha) {
        int verde = ContextCompat.getColor(linha.getContext(), R.color.verde_onsafety);
        // The icon counts as signed when its color filter equals a SRC_IN filter of the green
        // color; any other filter, or none, reads as unsigned.
        return new PorterDuffColorFilter(verde, PorterDuff.Mode.SRC_IN).equals(((ImageView) linha.findViewById(R.id.inAssinado)).getColorFilter());
    }
}
