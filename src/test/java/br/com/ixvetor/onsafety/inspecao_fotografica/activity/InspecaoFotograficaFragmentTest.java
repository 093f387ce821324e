package br.com.ixvetor.onsafety.inspecao_fotografica.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import android.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.AssinaturaActivity;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.activity.PrincipalActivity;
import br.com.ixvetor.nr18.bean.InspecaoFotografica;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import servidor.Servidor;

/**
 * The photo inspection of the selected project: started with its environments listed, signed by
 * the inspector and exported with the report request. (Photos: the camera and gallery buttons ask
 * the package manager for an app, which fails on this host's library versions; reported.)
 */
@RunWith(RobolectricTestRunner.class)
public class InspecaoFotograficaFragmentTest {

    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** Test helpers of the visual inspection (project wizard, drawer), in the nr18.activity package. */
    @SuppressWarnings("unchecked")
    static <T> T ajudante(String classe, String metodo, Class<?>[] tipos, Object... args) {
        try {
            Method m = Class.forName("br.com.ixvetor.nr18.activity." + classe).getDeclaredMethod(metodo, tipos);
            m.setAccessible(true);
            return (T) m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static InspecaoFotograficaFragment abrir(PrincipalActivity principal) {
        ajudante("ListagemInspecaoVisualItemFragmentTest", "criarProjeto", new Class<?>[]{PrincipalActivity.class, String.class}, principal, "Obra Centro");
        return ajudante("ListagemInspecaoVisualItemFragmentTest", "abrirMenu", new Class<?>[]{PrincipalActivity.class, int.class, Class.class},
                principal, R.id.nav_inspecao_fotografica, InspecaoFotograficaFragment.class);
    }

    @Test
    public void novaInspecaoAbreOsAmbientesDoProjeto() {
        servidor = ServidorDeTeste.iniciar();
        ajudante("CadastroRotaSegurancaItemActivityTest", "iniciarWorkManager", new Class<?>[0]);
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        InspecaoFotograficaFragment fragment = abrir(principal);
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.btnFinalizar).getVisibility());

        fragment.getView().findViewById(R.id.btnNovo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        InspecaoFotografica inspecao = new InspecaoFotograficaDao().localizarPorIdProjeto(Moblean.getIdProjetoSelecionado());
        assertNotNull(inspecao);
        Intent intent = shadowOf(principal).getNextStartedActivity();
        Activity setores = Robolectric.buildActivity(ListagemInspecaoFotograficaSetorActivity.class, intent).setup().get();
        RecyclerView lista = procurarLista(setores);
        aguardar("os ambientes", () -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > 0);
        assertEquals(3, lista.getAdapter().getItemCount());
        fragment.listar("");
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.btnFinalizar).getVisibility());
    }

    static RecyclerView procurarLista(Activity activity) {
        return ServidorDeTeste.procurar(activity.getWindow().getDecorView(), RecyclerView.class, 0);
    }

    @Test
    public void inspecaoAssinadaPeloInspetorEExportadaComPedidoDeRelatorio() {
        servidor = ServidorDeTeste.iniciar();
        ajudante("CadastroRotaSegurancaItemActivityTest", "iniciarWorkManager", new Class<?>[0]);
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        InspecaoFotograficaFragment fragment = abrir(principal);
        fragment.getView().findViewById(R.id.btnNovo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListagemInspecaoFotograficaSetorActivity setores = Robolectric.buildActivity(ListagemInspecaoFotograficaSetorActivity.class, shadowOf(principal).getNextStartedActivity()).setup().get();

        shadowOf(setores).clickMenuItem(R.id.menu_assinatura_executor);
        Intent pedido = shadowOf(setores).getNextStartedActivity();
        AssinaturaActivity assinatura = Robolectric.buildActivity(AssinaturaActivity.class, pedido).setup().get();
        ajudante("CadastroRotaSegurancaActivityTest", "assinar", new Class<?>[]{Activity.class}, assinatura);
        shadowOf(setores).receiveResult(pedido, shadowOf(assinatura).getResultCode(), shadowOf(assinatura).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(setores).clickMenuItem(R.id.menu_exportacao);
        ExportacaoActivity exportacao = Robolectric.buildActivity(ExportacaoActivity.class, shadowOf(setores).getNextStartedActivity()).setup().get();
        assertEquals(true, ((CheckBox) exportacao.findViewById(R.id.ckGeracaoRelatorio)).isChecked());
        exportacao.findViewById(R.id.btnExportar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // no foreman signed: the app asks before sending
        AlertDialog pergunta = (AlertDialog) ShadowDialog.getLatestDialog();
        pergunta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        aguardar("a exportação", () -> servidor.loja().todos("relatorio_solicitado").size() == 1);
        assertEquals("inspecao_fotografica", servidor.loja().todos("relatorio_solicitado").get(0).path("tipo").asText());
        aguardar("a inspeção no servidor", () -> servidor.loja().todos("inspecao_fotografica").size() == 1);
        assertTrue(servidor.loja().todos("inspecao_fotografica").get(0).path("caminhoAssinaturaExecutorServidor").asText().endsWith(".png"));
    }
}
