package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.activity.CadastroRotaSegurancaActivityTest.devolver;
import static br.com.ixvetor.nr18.activity.CadastroRotaSegurancaActivityTest.proxima;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.bean.RotaSegurancaItem;
import br.com.ixvetor.nr18.checklist.ChecklistService;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemChecklistDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemComentarioDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemImagemDao;
import br.com.ixvetor.nr18.dao.RotaSegurancaItemPdfDao;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import servidor.Servidor;

/**
 * A finding of the visual inspection: created with checklist items and a PDF, then commented.
 * (Photos: the camera and gallery buttons ask the package manager for an app, which fails on this
 * host's library versions; reported.)
 */
@RunWith(RobolectricTestRunner.class)
public class CadastroRotaSegurancaItemActivityTest {

    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * The host as a device is: the app runs in its default process, where WorkManager runs its
     * work, and WorkManager is set up as its startup provider does.
     */
    static void iniciarWorkManager() {
        ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().getApplicationInfo().processName);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
    }

    static void desenhar(RecyclerView lista) {
        lista.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1000, 3000);
    }

    /** Picks the first checklist item in the picker that the placeholder row opens. */
    private static void escolherItemChecklist(CadastroRotaSegurancaItemActivity cadastro, int linha) {
        RecyclerView itens = cadastro.findViewById(R.id.rvItensChecklist);
        desenhar(itens);
        itens.getChildAt(itens.getChildCount() - 1).findViewById(R.id.txtChecklist).performClick();
        SearchableItemChecklistActivity busca = proxima(cadastro, SearchableItemChecklistActivity.class);
        RecyclerView achados = busca.findViewById(R.id.rvPesquisa);
        desenhar(achados);
        achados.getChildAt(linha).performClick();
        devolver(cadastro, busca);
    }

    @Test
    public void apontamentoComItensDeChecklistPdfEComentario() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        iniciarWorkManager();
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        ListagemInspecaoVisualItemFragmentTest.criarProjeto(principal, "Obra Centro");
        ListagemInspecaoVisualItemFragment fragment = ListagemInspecaoVisualItemFragmentTest.abrirMenu(principal, R.id.nav_rotas, ListagemInspecaoVisualItemFragment.class);
        aguardar("os itens de checklist", () -> new ChecklistService().temRegistro());

        fragment.getView().findViewById(R.id.btnNovo).performClick();
        CadastroRotaSegurancaItemActivity cadastro = proxima(principal, CadastroRotaSegurancaItemActivity.class);
        shadowOf(cadastro).clickMenuItem(R.id.menu_salvar);
        aguardar("a recusa", () -> ((TextInputLayout) cadastro.findViewById(R.id.tilDescricao)).getError() != null);
        assertEquals("Informe a descrição", ((TextInputLayout) cadastro.findViewById(R.id.tilDescricao)).getError().toString());
        assertEquals("Informe o local", ((TextInputLayout) cadastro.findViewById(R.id.tilLocal)).getError().toString());
        assertFalse(cadastro.isFinishing());

        escrever(cadastro, R.id.txtTitulo, "Guarda-corpo solto");
        escrever(cadastro, R.id.txtDescricao, "Guarda-corpo da periferia sem fixação");
        escrever(cadastro, R.id.txtLocal, "Laje 3");
        ((SeekBar) cadastro.findViewById(R.id.sbImpacto)).setProgress(3);
        ((SeekBar) cadastro.findViewById(R.id.sbProbabilidade)).setProgress(2);
        ((SeekBar) cadastro.findViewById(R.id.sbControle)).setProgress(2);
        escolherItemChecklist(cadastro, 0);
        escolherItemChecklist(cadastro, 1);
        File pdf = File.createTempFile("laudo", ".pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 laudo".getBytes());
        clicar(cadastro, R.id.btnNovoPdf);
        Intent seletor = shadowOf(cadastro).getNextStartedActivity();
        shadowOf(cadastro).receiveResult(seletor, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(cadastro).clickMenuItem(R.id.menu_salvar);
        aguardar("o apontamento gravado", cadastro::isFinishing);

        fragment.onResume();
        RecyclerView lista = fragment.getView().findViewById(R.id.rvRotas);
        assertEquals(1, lista.getAdapter().getItemCount());
        RotaSegurancaItem item = new RotaSegurancaItemDao().localizarPorId(((br.com.ixvetor.nr18.adapter.RotaItemAdapter) lista.getAdapter()).getRotaItens().get(0).getId());
        assertEquals("Laje 3", item.getLocal());
        assertEquals(Integer.valueOf(12), Integer.valueOf(item.getSeveridadeImpacto() * item.getSeveridadeProbabilidade() * item.getSeveridadeControle()));
        assertEquals(2, new RotaSegurancaItemChecklistDao().listarPorIdItem(item.getId()).size());
        assertEquals(1, new RotaSegurancaItemPdfDao().listarPorIdRotaSegurancaItem(item.getId()).size());

        // the row opens the finding again; a comment is added and kept
        desenhar(lista);
        lista.getChildAt(0).performClick();
        CadastroRotaSegurancaItemActivity edicao = proxima(principal, CadastroRotaSegurancaItemActivity.class);
        RecyclerView comentarios = edicao.findViewById(R.id.rvComentarios);
        desenhar(comentarios);
        comentarios.getChildAt(0).findViewById(R.id.txtComentario).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialogo.findViewById(R.id.txtComentario)).setText("Fixado pela equipe de carpintaria");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(edicao).clickMenuItem(R.id.menu_salvar);
        aguardar("o comentário gravado", edicao::isFinishing);
        assertEquals("Fixado pela equipe de carpintaria", new RotaSegurancaItemComentarioDao().listarPorIdRotaSegurancaItem(item.getId()).get(0).getComentario());
    }

    @Test
    public void comentarioSoDepoisDeGravarOApontamento() {
        servidor = ServidorDeTeste.iniciar();
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        ListagemInspecaoVisualItemFragmentTest.criarProjeto(principal, "Obra Centro");
        ListagemInspecaoVisualItemFragment fragment = ListagemInspecaoVisualItemFragmentTest.abrirMenu(principal, R.id.nav_rotas, ListagemInspecaoVisualItemFragment.class);
        fragment.getView().findViewById(R.id.btnNovo).performClick();
        CadastroRotaSegurancaItemActivity cadastro = proxima(principal, CadastroRotaSegurancaItemActivity.class);

        RecyclerView comentarios = cadastro.findViewById(R.id.rvComentarios);
        desenhar(comentarios);
        comentarios.getChildAt(0).findViewById(R.id.txtComentario).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialogo.findViewById(R.id.txtComentario)).setText("Verificar amanhã");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals("Para adicionar um comentário salve a inspeção primeiro.", ((TextInputLayout) dialogo.findViewById(R.id.tilComentario)).getError().toString());
        assertEquals(1, comentarios.getAdapter().getItemCount());
    }
}
