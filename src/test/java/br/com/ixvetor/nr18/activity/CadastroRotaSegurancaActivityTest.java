package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.ServidorDeTeste.procurar;
import static org.junit.Assert.assertEquals;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import servidor.Servidor;

/** The routes (signed rounds) of the visual inspection: created, signed, listed and edited. */
@RunWith(RobolectricTestRunner.class)
public class CadastroRotaSegurancaActivityTest {

    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** Opens the activity that the caller started last. */
    static <T extends Activity> T proxima(Activity chamador, Class<T> tela) {
        Intent intent = shadowOf(chamador).getNextStartedActivity();
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(tela, intent).setup().get();
    }

    /** Hands the result of a finished screen back to its caller. */
    static void devolver(Activity chamador, Activity tela) {
        shadowOf(chamador).receiveResult(tela.getIntent(), shadowOf(tela).getResultCode(), shadowOf(tela).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws a stroke on the signature pad and saves it. */
    public static void assinar(Activity assinatura) {
        LinearLayout area = assinatura.findViewById(R.id.llAssinatura);
        area.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        area.layout(0, 0, 600, 300);
        View pad = area.getChildAt(area.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 150, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 120, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 300, 120, 0));
        clicar(assinatura, R.id.btnSalvarAssinatura);
        aguardar("a assinatura gravada", assinatura::isFinishing);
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
        assertEquals(View.VISIBLE, rotas.findViewById(R.id.tvListaVazia).getVisibility());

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
            rotas.onResume();
        }

        List<RotaSeguranca> gravadas = new RotaSegurancaDao().listarPorIdProjeto(Moblean.getIdProjetoSelecionado(), "dataInicio desc", "");
        assertEquals(2, gravadas.size());
        assertEquals(2, lista.getAdapter().getItemCount());
        lista.measure(0, 0); lista.layout(0, 0, 1000, 2000);
        assertEquals(principal.getString(R.string.rota_observacao, "Ronda da tarde"), ((TextView) lista.getChildAt(0).findViewById(R.id.tvObservacao)).getText().toString());
        assertEquals(principal.getString(R.string.label_executor_com_variavel, "Ana Souza"), ((TextView) lista.getChildAt(1).findViewById(R.id.tvExecutor)).getText().toString());

        lista.getChildAt(1).performClick();
        CadastroRotaSegurancaActivity edicao = proxima(rotas, CadastroRotaSegurancaActivity.class);
        assertEquals("Ronda da manhã", ((TextView) edicao.findViewById(R.id.txtObservacao)).getText().toString());
        escrever(edicao, R.id.txtObservacao, "Ronda da manhã, laje 3");
        shadowOf(edicao).clickMenuItem(R.id.menu_salvar);
        aguardar("a rota alterada", edicao::isFinishing);
        assertEquals("Ronda da manhã, laje 3", new RotaSegurancaDao().localizarPorId(gravadas.get(1).getId()).getObservacao());
    }
}
