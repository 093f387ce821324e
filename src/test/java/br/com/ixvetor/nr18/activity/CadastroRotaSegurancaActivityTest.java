/*
 * Robolectric tests that drive the safety-route screens from the main activity against a test
 * server started in each test: routes are created, signed by the executor or by a foreman, listed,
 * edited and exported. The static helpers chain screens together: proxima takes the intent the
 * caller started last and builds that activity, and devolver hands the finished screen's result
 * back and runs the main looper. assinar, cadastrarEncarregados and assinarComoEncarregado are
 * built on these two and are also used by other test classes. A screen must have started an
 * activity before proxima is called, and devolver must come after that activity has finished. Each
 * test keeps its server in a field so that parar can stop it afterwards.
 */
package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.ServidorDeTeste.procurar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.bean.RotaSeguranca;
import br.com.ixvetor.nr18.dao.RotaSegurancaDao;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import servidor.Servidor;

/**
 * The routes (signed rounds) of the visual inspection: created, signed by the executor and the
 * foreman, listed, edited and sent.
 */
@RunWith(RobolectricTestRunner.class)
public class CadastroRotaSegurancaActivityTest {

    /**
     * Stays null in a test that never starts a server, which is why parar checks it before
     * stopping.
     */
    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** Opens the activity that the caller started last. */
    static <T extends Activity> T proxima(Activity chamador, Class<T> tela) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call returns
        // the next launch. If the caller started nothing, intent is null and the next line throws
        // NullPointerException.
        Intent intent = shadowOf(chamador).getNextStartedActivity();
        // Comparing class names makes a wrong launch fail here, not at some later findViewById.
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        // setup() runs the lifecycle through resume and makes the activity visible, so its views
        // can be found and clicked straight away.
        return Robolectric.buildActivity(tela, intent).setup().get();
    }

    /** Hands the result of a finished screen back to its caller. */
    static void devolver(Activity chamador, Activity tela) {
        // The screen's own launch intent lets Robolectric find the request code it was started
        // with, so the caller's onActivityResult gets the screen's result code and data. Idling
        // the main looper then runs whatever that handler posted.
        shadowOf(chamador).receiveResult(tela.getIntent(), shadowOf(tela).getResultCode(), shadowOf(tela).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws a stroke on the signature pad and saves it. */
    public static void assinar(Activity assinatura) {
        LinearLayout area = assinatura.findViewById(R.id.llAssinatura);
        // Without measure and layout the area has zero size. At an exact 600x300, the touch points
        // from 100 to 300 on x and 100 to 150 on y fall inside the pad.
        area.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        area.layout(0, 0, 600, 300);
        // The pad is taken to be the area's last child.
        View pad = area.getChildAt(area.getChildCount() - 1);
        // All four events share down time t and are 10 ms apart: down at (100,100), moves to
        // (200,150) and (300,120), then up, which makes one continuous stroke.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 150, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 120, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 300, 120, 0));
        clicar(assinatura, R.id.btnSalvarAssinatura);
        // Saving the signature finishes the screen, so isFinishing is the condition that the save
        // happened.
        aguardar("a assinatura gravada", assinatura::isFinishing);
    }

    /**
     * Adds foremen from the foreman list's button; the first time without a role, which the
     * screen refuses.
     */
    public static void cadastrarEncarregados(Activity encarregados, String... nomes) {
        // The index matters only for the first name, which goes through the refusal path once
        // before it is saved.
        for (int i = 0; i < nomes.length; i++) {
            clicar(encarregados, R.id.btnNovo);
            CadastroEncarregadoActivity cadastro = proxima(encarregados, CadastroEncarregadoActivity.class);
            escrever(cadastro, R.id.txtNome, nomes[i]);
            if (i == 0) {
                // At this point only the name is filled in. Saving with an empty role must set the
                // error on tilFuncao and keep the form open.
                shadowOf(cadastro).clickMenuItem(R.id.menu_salvar);
                aguardar("a recusa", () -> ((TextInputLayout) cadastro.findViewById(R.id.tilFuncao)).getError() != null);
                assertEquals(cadastro.getString(R.string.erro_funcao_invalida), ((TextInputLayout) cadastro.findViewById(R.id.tilFuncao)).getError().toString());
                assertFalse(cadastro.isFinishing());
            }
            // Every name, the first included after its refusal, is then saved with the same role.
            escrever(cadastro, R.id.txtFuncao, "Mestre de obras");
            shadowOf(cadastro).clickMenuItem(R.id.menu_salvar);
            aguardar("o encarregado gravado", cadastro::isFinishing);
            // Re-running the list's onResume makes it reload the stored foremen, so the next loop
            // or the caller sees the new row in the adapter.
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(encarregados);
        }
    }

    /** Taps a foreman's row in the foreman list opened for signing and signs for them. */
    public static AssinaturaActivity assinarComoEncarregado(Activity encarregados, int linha) {
        RecyclerView lista = encarregados.findViewById(R.id.rvEncarregados);
        // measure(0, 0) passes unspecified specs, and the layout then gives a 1000x2000 box so the
        // RecyclerView creates row views. getChildAt(linha) reaches only rows that were laid out.
        lista.measure(0, 0); lista.layout(0, 0, 1000, 2000);
        lista.getChildAt(linha).performClick();
        AssinaturaActivity assinatura = proxima(encarregados, AssinaturaActivity.class);
        // The name shown on the signature screen is read first so that it can be matched against
        // the list row after signing.
        String nome = ((TextView) assinatura.findViewById(R.id.txtNomeAssinatura)).getText().toString();
        assinar(assinatura);
        // After the result returns to the list, the row at the same position must still show the
        // name that signed.
        devolver(encarregados, assinatura);
        assertEquals(nome, ((TextView) lista.getChildAt(linha).findViewById(R.id.tvNome)).getText().toString());
        return assinatura;
    }

    @Test
    public void rotaAssinadaPeloEncarregadoVaiAoServidorComAAssinatura() {
        servidor = ServidorDeTeste.iniciar();
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        ListagemInspecaoVisualItemFragmentTest.criarProjeto(principal, "Obra Centro");
        ListagemInspecaoVisualItemFragment fragment = ListagemInspecaoVisualItemFragmentTest.abrirMenu(principal, R.id.nav_rotas, ListagemInspecaoVisualItemFragment.class);
        fragment.getView().findViewById(R.id.btnAssinatura).performClick();
        ListagemInspecaoVisualActivity rotas = proxima(principal, ListagemInspecaoVisualActivity.class);
        clicar(rotas, R.id.btnNovo);
        CadastroRotaSegurancaActivity cadastro = proxima(rotas, CadastroRotaSegurancaActivity.class);
        // A new route starts with the "not selected" foreman label.
        assertEquals(cadastro.getString(R.string.responsible_not_selected), ((TextView) cadastro.findViewById(R.id.tvEncarregado)).getText().toString());

        clicar(cadastro, R.id.btnSignResponsible);
        Activity encarregados = proxima(cadastro, EncarregadoSearchableActivity.class);
        // The empty-list message shows before any foreman exists.
        assertEquals(View.VISIBLE, encarregados.findViewById(R.id.tvListaVazia).getVisibility());
        cadastrarEncarregados(encarregados, "Bruno Lima", "Carla Dias");
        RecyclerView lista = encarregados.findViewById(R.id.rvEncarregados);
        assertEquals(2, lista.getAdapter().getItemCount());
        lista.measure(0, 0); lista.layout(0, 0, 1000, 2000);
        // The name in row 1, the second foreman, is read before signing and compared below with
        // the route's label and with the exported foreman.
        String nome = ((TextView) lista.getChildAt(1).findViewById(R.id.tvNome)).getText().toString();
        assinarComoEncarregado(encarregados, 1);
        // Once the foreman has signed, the list closes itself, and its result goes back to the
        // route form.
        assertTrue(encarregados.isFinishing());
        devolver(cadastro, encarregados);

        // The form now shows the chosen foreman and the signed mark.
        assertEquals(cadastro.getString(R.string.label_encarregado_com_variavel, nome), ((TextView) cadastro.findViewById(R.id.tvEncarregado)).getText().toString());
        assertEquals(View.VISIBLE, cadastro.findViewById(R.id.ivResponsibleSigned).getVisibility());
        shadowOf(cadastro).clickMenuItem(R.id.menu_salvar);
        aguardar("a rota gravada", cadastro::isFinishing);

        // opened again, the foreman list marks the one who signed the route
        rotas.onResume();
        RecyclerView rotasLista = rotas.findViewById(R.id.rvRotaItens);
        rotasLista.measure(0, 0); rotasLista.layout(0, 0, 1000, 2000);
        rotasLista.getChildAt(0).performClick();
        CadastroRotaSegurancaActivity edicao = proxima(rotas, CadastroRotaSegurancaActivity.class);
        clicar(edicao, R.id.btnSignResponsible);
        RecyclerView marcados = proxima(edicao, EncarregadoSearchableActivity.class).findViewById(R.id.rvEncarregados);
        marcados.measure(0, 0); marcados.layout(0, 0, 1000, 2000);
        // Only row 1, the foreman who signed, carries the signed mark; row 0 stays GONE.
        assertEquals(View.GONE, marcados.getChildAt(0).findViewById(R.id.ivAssinado).getVisibility());
        assertEquals(View.VISIBLE, marcados.getChildAt(1).findViewById(R.id.ivAssinado).getVisibility());

        // The export starts from the main screen's menu and runs against the test server.
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        clicar(proxima(principal, ExportacaoActivity.class), R.id.btnExportar);
        aguardar("a rota no servidor", () -> servidor.loja().todos("rota_seguranca").size() == 1);
        com.fasterxml.jackson.databind.node.ObjectNode rota = servidor.loja().todos("rota_seguranca").get(0);
        // The exported route's foreman-signature path is an http address, not a local file path.
        assertTrue(rota.path("caminhoAssinaturaEncarregado").asText().startsWith("http"));
        aguardar("os encarregados no servidor", () -> servidor.loja().todos("encarregados").size() == 2);
        // The exported foreman is found by matching its id with the route's idEncarregado; get()
        // throws if no foreman matches.
        com.fasterxml.jackson.databind.node.ObjectNode encarregado = servidor.loja().todos("encarregados").stream()
                .filter(e -> e.path("id").asText().equals(rota.path("idEncarregado").asText())).findFirst().get();
        assertEquals(nome, encarregado.path("nome").asText());
    }

    @Test
    public void rotaCriadaAssinadaPeloExecutorListadaEEditada() {
        servidor = ServidorDeTeste.iniciar();
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        ListagemInspecaoVisualItemFragmentTest.criarProjeto(principal, "Obra Centro");
        ListagemInspecaoVisualItemFragment fragment = ListagemInspecaoVisualItemFragmentTest.abrirMenu(principal, R.id.nav_rotas, ListagemInspecaoVisualItemFragment.class);
        fragment.getView().findViewById(R.id.btnAssinatura).performClick();
        ListagemInspecaoVisualActivity rotas = proxima(principal, ListagemInspecaoVisualActivity.class);
        RecyclerView lista = rotas.findViewById(R.id.rvRotaItens);
        // The empty-list message shows before the first route.
        assertEquals(View.VISIBLE, rotas.findViewById(R.id.tvListaVazia).getVisibility());

        // Both routes are created the same way, except that the morning one first cancels its
        // signature.
        for (String observacao : new String[]{"Ronda da manhã", "Ronda da tarde"}) {
            clicar(rotas, R.id.btnNovo);
            CadastroRotaSegurancaActivity cadastro = proxima(rotas, CadastroRotaSegurancaActivity.class);
            escrever(cadastro, R.id.txtObservacao, observacao);
            clicar(cadastro, R.id.btnAssinatura);
            AssinaturaActivity assinatura = proxima(cadastro, AssinaturaActivity.class);
            if (observacao.endsWith("manhã")) {
                // the first time the executor gives up; the route stays unsigned
                clicar(assinatura, R.id.btnCancelarAssinatura);
                devolver(cadastro, assinatura);
                // Cancelling gives a toast, and the signed mark stays INVISIBLE rather than GONE.
                assertEquals("Assinatura cancelada pelo usuário!", ShadowToast.getTextOfLatestToast());
                assertEquals(View.INVISIBLE, cadastro.findViewById(R.id.ivEmployeeSigned).getVisibility());
                clicar(cadastro, R.id.btnAssinatura);
                assinatura = proxima(cadastro, AssinaturaActivity.class);
            }
            assinar(assinatura);
            devolver(cadastro, assinatura);
            assertEquals(View.VISIBLE, cadastro.findViewById(R.id.ivEmployeeSigned).getVisibility());
            shadowOf(cadastro).clickMenuItem(R.id.menu_salvar);
            aguardar("a rota gravada", cadastro::isFinishing);
            // onResume makes the route list reload after each save.
            rotas.onResume();
        }

        // Read straight from the DAO with "dataInicio desc", so index 0 is the afternoon route and
        // index 1 the morning one.
        List<RotaSeguranca> gravadas = new RotaSegurancaDao().listarPorIdProjeto(Moblean.getIdProjetoSelecionado(), "dataInicio desc", "");
        assertEquals(2, gravadas.size());
        assertEquals(2, lista.getAdapter().getItemCount());
        lista.measure(0, 0); lista.layout(0, 0, 1000, 2000);
        // The screen list also puts the newest route first, so row 0 is the afternoon route and
        // row 1 the morning one.
        assertEquals(principal.getString(R.string.rota_observacao, "Ronda da tarde"), ((TextView) lista.getChildAt(0).findViewById(R.id.tvObservacao)).getText().toString());
        // The executor shown is the user who signed up at the start.
        assertEquals(principal.getString(R.string.label_executor_com_variavel, "Ana Souza"), ((TextView) lista.getChildAt(1).findViewById(R.id.tvExecutor)).getText().toString());

        // Row 1 opens the morning route for editing.
        lista.getChildAt(1).performClick();
        CadastroRotaSegurancaActivity edicao = proxima(rotas, CadastroRotaSegurancaActivity.class);
        assertEquals("Ronda da manhã", ((TextView) edicao.findViewById(R.id.txtObservacao)).getText().toString());
        escrever(edicao, R.id.txtObservacao, "Ronda da manhã, laje 3");
        shadowOf(edicao).clickMenuItem(R.id.menu_salvar);
        aguardar("a rota alterada", edicao::isFinishing);
        // gravadas.get(1) is the morning route because of the descending order, so its stored text
        // must be the edited one.
        assertEquals("Ronda da manhã, laje 3", new RotaSegurancaDao().localizarPorId(gravadas.get(1).getId()).getObservacao());
    }
}
