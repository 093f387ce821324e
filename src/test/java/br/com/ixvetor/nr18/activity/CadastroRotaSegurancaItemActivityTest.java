/*
 * Robolectric tests for the inspection-finding screen, run against a test server started in each
 * test. They cover required-field errors, checklist items picked through a search screen, an
 * attached PDF, comments accepted only once the finding is saved, and photos from a camera and a
 * gallery with a limit of ten. Export and re-editing follow: drawing over a photo marks it as not
 * exported, and a removed photo is gone after saving. proxima and devolver come from the route
 * test. prepararCamera must run before the photo buttons are used so the screen finds apps to
 * launch, and fotografar and escolherNaGaleria answer the intents those buttons start. desenhar
 * gives a RecyclerView a fixed size so that its rows exist as children.
 */
package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.activity.CadastroRotaSegurancaActivityTest.devolver;
import static br.com.ixvetor.nr18.activity.CadastroRotaSegurancaActivityTest.proxima;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
 * A finding of the visual inspection: created with checklist items and a PDF, then commented;
 * its photos from the camera and the gallery, sent with the export.
 */
@RunWith(RobolectricTestRunner.class)
public class CadastroRotaSegurancaItemActivityTest {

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

    /** A device with a camera app and a gallery, the app's permissions granted. */
    public static void prepararCamera() {
        // Both permissions are granted up front, so the screen goes straight to the camera or
        // gallery intent.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), aplicativo("com.android.camera"));
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), aplicativo("com.android.gallery"));
    }

    /**
     * A ResolveInfo needs an activityInfo with a package, a class name (here the package plus
     * ".Main") and an applicationInfo.
     */
    private static ResolveInfo aplicativo(String pacote) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pacote;
        info.activityInfo.name = pacote + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pacote;
        return info;
    }

    /** A small JPEG photo of one colour. */
    public static File foto(File arquivo, int cor) throws IOException {
        // 320x240 filled with one colour and compressed as JPEG at quality 90, so the photo is
        // small but valid for the screens to decode.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(cor);
        // Creates the target folder, for example the folder of the path the screen asked the
        // camera to use.
        arquivo.getParentFile().mkdirs();
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, saida);
        }
        return arquivo;
    }

    /** Taps the camera button; the camera app writes its photo where the app asked and answers. */
    public static File fotografar(Activity tela, View botao, int resultado) throws IOException {
        botao.performClick();
        // Takes the camera intent the button started and checks that it is an image capture.
        Intent pedido = shadowOf(tela).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.getAction());
        // The photo is written to the path in the screen's own "caminhoImagem" extra before the
        // answer, as a real camera would. It is written even for RESULT_CANCELED, so a cancel test
        // can check that the screen deletes it.
        File arquivo = foto(new File(tela.getIntent().getStringExtra("caminhoImagem")), 0xFF3366AA);
        // The result carries no data intent, since the photo is already at the agreed path.
        shadowOf(tela).receiveResult(pedido, resultado, null);
        shadowOf(Looper.getMainLooper()).idle();
        return arquivo;
    }

    /** Taps the gallery button and picks the given number of photos. */
    public static void escolherNaGaleria(Activity tela, View botao, int quantas) throws IOException {
        botao.performClick();
        Intent pedido = shadowOf(tela).getNextStartedActivity();
        // The gallery button starts a chooser, not the gallery intent directly.
        assertEquals(Intent.ACTION_CHOOSER, pedido.getAction());
        Intent escolha = new Intent();
        // Each pick is a temp JPEG with colour 0xFF22AA44 + i, so the files differ. The first URI
        // creates the ClipData and later ones are added as items. With quantas 0, the answer
        // carries no ClipData.
        for (int i = 0; i < quantas; i++) {
            Uri uri = Uri.fromFile(foto(File.createTempFile("galeria" + i, ".jpg"), 0xFF22AA44 + i));
            if (escolha.getClipData() == null) {
                escolha.setClipData(ClipData.newRawUri("fotos", uri));
            } else {
                escolha.getClipData().addItem(new ClipData.Item(uri));
            }
        }
        shadowOf(tela).receiveResult(pedido, Activity.RESULT_OK, escolha);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void desenhar(RecyclerView lista) {
        // Exact specs of 1000x3000 leave room for every row these tests reach to be laid out.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1000, 3000);
    }

    /** Picks the first checklist item in the picker that the placeholder row opens. */
    private static void escolherItemChecklist(CadastroRotaSegurancaItemActivity cadastro, int linha) {
        RecyclerView itens = cadastro.findViewById(R.id.rvItensChecklist);
        desenhar(itens);
        // The last child is the empty placeholder row, and tapping its txtChecklist opens the
        // search screen.
        itens.getChildAt(itens.getChildCount() - 1).findViewById(R.id.txtChecklist).performClick();
        SearchableItemChecklistActivity busca = proxima(cadastro, SearchableItemChecklistActivity.class);
        RecyclerView achados = busca.findViewById(R.id.rvPesquisa);
        desenhar(achados);
        // The row picked is linha, so the calls below pick two different items, 0 and 1.
        achados.getChildAt(linha).performClick();
        devolver(cadastro, busca);
    }

    @Test
    public void apontamentoComItensDeChecklistPdfEComentario() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        ListagemInspecaoVisualItemFragmentTest.criarProjeto(principal, "Obra Centro");
        ListagemInspecaoVisualItemFragment fragment = ListagemInspecaoVisualItemFragmentTest.abrirMenu(principal, R.id.nav_rotas, ListagemInspecaoVisualItemFragment.class);
        // The checklist items must be stored before the form opens, or the search screen has
        // nothing to list.
        aguardar("os itens de checklist", () -> new ChecklistService().temRegistro());

        fragment.getView().findViewById(R.id.btnNovo).performClick();
        CadastroRotaSegurancaItemActivity cadastro = proxima(principal, CadastroRotaSegurancaItemActivity.class);
        // An empty save must set errors on both description and place and keep the form open.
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
        // Each pick adds an item and a new placeholder, which the next call takes as the last
        // child.
        escolherItemChecklist(cadastro, 0);
        escolherItemChecklist(cadastro, 1);
        File pdf = File.createTempFile("laudo", ".pdf");
        // The file starts with a PDF header. The btnNovoPdf picker is answered with the file's
        // URI.
        Files.write(pdf.toPath(), "%PDF-1.4 laudo".getBytes());
        clicar(cadastro, R.id.btnNovoPdf);
        Intent seletor = shadowOf(cadastro).getNextStartedActivity();
        shadowOf(cadastro).receiveResult(seletor, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(cadastro).clickMenuItem(R.id.menu_salvar);
        aguardar("o apontamento gravado", cadastro::isFinishing);

        // onResume makes the fragment reload its list with the saved finding.
        fragment.onResume();
        RecyclerView lista = fragment.getView().findViewById(R.id.rvRotas);
        assertEquals(1, lista.getAdapter().getItemCount());
        RotaSegurancaItem item = new RotaSegurancaItemDao().localizarPorId(((br.com.ixvetor.nr18.adapter.RotaItemAdapter) lista.getAdapter()).getRotaItens().get(0).getId());
        assertEquals("Laje 3", item.getLocal());
        // The three seek bars at 3, 2 and 2 are stored as the severities, and their product is 3 ×
        // 2 × 2 = 12.
        assertEquals(Integer.valueOf(12), Integer.valueOf(item.getSeveridadeImpacto() * item.getSeveridadeProbabilidade() * item.getSeveridadeControle()));
        // Both checklist picks and the one PDF are stored against the finding's id.
        assertEquals(2, new RotaSegurancaItemChecklistDao().listarPorIdItem(item.getId()).size());
        assertEquals(1, new RotaSegurancaItemPdfDao().listarPorIdRotaSegurancaItem(item.getId()).size());

        // the row opens the finding again; a comment is added and kept
        desenhar(lista);
        lista.getChildAt(0).performClick();
        CadastroRotaSegurancaItemActivity edicao = proxima(principal, CadastroRotaSegurancaItemActivity.class);
        RecyclerView comentarios = edicao.findViewById(R.id.rvComentarios);
        desenhar(comentarios);
        // Tapping the comment row opens a dialog, which needs the looper to run before
        // ShadowDialog can return it.
        comentarios.getChildAt(0).findViewById(R.id.txtComentario).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialogo.findViewById(R.id.txtComentario)).setText("Fixado pela equipe de carpintaria");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The comment is stored only when the finding is saved, so the check below runs after the
        // form finishes.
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
        // The same comment steps on a finding that was never saved.
        comentarios.getChildAt(0).findViewById(R.id.txtComentario).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialogo.findViewById(R.id.txtComentario)).setText("Verificar amanhã");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The dialog stays open with this error, and the list keeps its one row, so nothing was
        // added.
        assertEquals("Para adicionar um comentário salve a inspeção primeiro.", ((TextInputLayout) dialogo.findViewById(R.id.tilComentario)).getError().toString());
        assertEquals(1, comentarios.getAdapter().getItemCount());
    }

    @Test
    public void apontamentoComFotosDaCameraEDaGaleriaExportadas() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        prepararCamera();
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        ListagemInspecaoVisualItemFragmentTest.criarProjeto(principal, "Obra Centro");
        ListagemInspecaoVisualItemFragment fragment = ListagemInspecaoVisualItemFragmentTest.abrirMenu(principal, R.id.nav_rotas, ListagemInspecaoVisualItemFragment.class);
        fragment.getView().findViewById(R.id.btnNovo).performClick();
        CadastroRotaSegurancaItemActivity cadastro = proxima(principal, CadastroRotaSegurancaItemActivity.class);
        escrever(cadastro, R.id.txtDescricao, "Andaime sem rodapé");
        escrever(cadastro, R.id.txtLocal, "Fachada norte");
        RecyclerView fotos = cadastro.findViewById(R.id.rvFotos);

        // the user gives up on the camera: the file it was to write is dropped
        File descartada = fotografar(cadastro, cadastro.findViewById(R.id.btnNovaFotoCamera), Activity.RESULT_CANCELED);
        // A cancelled capture deletes the file the camera wrote and adds no photo.
        assertFalse(descartada.exists());
        assertEquals(0, fotos.getAdapter().getItemCount());
        fotografar(cadastro, cadastro.findViewById(R.id.btnNovaFotoCamera), Activity.RESULT_OK);
        escolherNaGaleria(cadastro, cadastro.findViewById(R.id.btnNovaFotoGaleria), 2);
        // One camera photo and two from the gallery make 3.
        assertEquals(3, fotos.getAdapter().getItemCount());
        // eight more would pass the limit of ten: none is taken
        escolherNaGaleria(cadastro, cadastro.findViewById(R.id.btnNovaFotoGaleria), 8);
        // 3 + 8 = 11 is over the limit of 10, so the whole batch is refused with the limit toast
        // and the count stays 3.
        assertEquals(cadastro.getString(R.string.mensagem_limite_imagens, 10), ShadowToast.getTextOfLatestToast());
        assertEquals(3, fotos.getAdapter().getItemCount());

        shadowOf(cadastro).clickMenuItem(R.id.menu_salvar);
        aguardar("o apontamento gravado", cadastro::isFinishing);
        fragment.onResume();
        RecyclerView lista = fragment.getView().findViewById(R.id.rvRotas);
        // The id of the saved finding, which the stored and exported images must reference.
        java.util.UUID id = ((br.com.ixvetor.nr18.adapter.RotaItemAdapter) lista.getAdapter()).getRotaItens().get(0).getId();
        assertEquals(3, new RotaSegurancaItemImagemDao().listarPorIdRotaSegurancaItem(id).size());

        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        clicar(proxima(principal, ExportacaoActivity.class), R.id.btnExportar);
        // All three images reach the server, each tied to this finding and with an http path.
        aguardar("as fotos no servidor", () -> servidor.loja().todos("rota_seguranca_item_imagem").size() == 3);
        for (com.fasterxml.jackson.databind.node.ObjectNode imagem : servidor.loja().todos("rota_seguranca_item_imagem")) {
            assertEquals(id.toString(), imagem.path("idRotaSegurancaItem").asText());
            assertTrue(imagem.path("caminho").asText().startsWith("http"));
        }
        RotaSegurancaItemImagemDao imagens = new RotaSegurancaItemImagemDao();
        // After the upload, every local image row is flagged as exported.
        aguardar("as fotos marcadas como enviadas", () -> imagens.listarPorIdRotaSegurancaItem(id).stream().allMatch(i -> i.isExportado()));

        // opened again: one photo is drawn over, so it is to be sent again, and another is removed
        desenhar(lista);
        lista.getChildAt(0).performClick();
        CadastroRotaSegurancaItemActivity edicao = proxima(principal, CadastroRotaSegurancaItemActivity.class);
        RecyclerView fotosEdicao = edicao.findViewById(R.id.rvFotos);
        // left aside: what the sync after the export opened over this screen (permission prompt, profile)
        while (shadowOf(edicao).getNextStartedActivity() != null) {
        }
        // Rows must exist again before the first photo is tapped.
        desenhar(fotosEdicao);
        // Tapping a photo opens a dialog, and its negative button leads to the drawing screen.
        fotosEdicao.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DesenhoActivity desenho = proxima(edicao, DesenhoActivity.class);
        // The drawing surface is the frame's second child. It is sized 320x240, like the photo, so
        // the touch points land on it.
        View quadro = ((ViewGroup) desenho.findViewById(R.id.flDesenho)).getChildAt(1);
        quadro.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        quadro.layout(0, 0, 320, 240);
        // Down, move and up 10 ms apart make one stroke from (40,40) to (200,120).
        long t = SystemClock.uptimeMillis();
        quadro.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 90, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 120, 0));
        // Going back ends the drawing, and its result returns to the form.
        desenho.onBackPressed();
        devolver(edicao, desenho);
        // Exactly one image, the one drawn over, is no longer flagged as exported.
        assertEquals(1, imagens.listarPorIdRotaSegurancaItem(id).stream().filter(i -> !i.isExportado()).count());
        desenhar(fotosEdicao);
        // The positive button on the second photo's dialog removes it, which leaves 2.
        fotosEdicao.getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, fotosEdicao.getAdapter().getItemCount());
        shadowOf(edicao).clickMenuItem(R.id.menu_salvar);
        aguardar("o apontamento gravado", edicao::isFinishing);
        // The removal is stored only by the save, after which 2 images remain in the database.
        assertEquals(2, imagens.listarPorIdRotaSegurancaItem(id).size());
    }
}
