/*
 * Robolectric tests walk the photo inspection of a freshly created project, end to end against a
 * local test server started per test and stopped in @After. Each test registers and signs in,
 * creates a project and opens the fragment through helper methods of other test classes reached by
 * reflection. It then moves from screen to screen by taking the intent the last screen started and
 * building the activity it names. Saved results are checked in the local DAOs and, after the
 * export flow, in the server's document store. Asynchronous loads are awaited with aguardar
 * conditions. Views are measured and laid out by hand before their rows are read, and the main
 * looper is idled after clicks that post work. The static helpers are package-visible so other
 * tests of this flow can reuse them.
 */
package br.com.ixvetor.onsafety.inspecao_fotografica.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.view.MenuItem;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.acao.Acao;
import br.com.ixvetor.nr18.acao.AcaoService;
import br.com.ixvetor.nr18.acao.CadastroAcaoActivity;
import br.com.ixvetor.nr18.activity.AssinaturaActivity;
import br.com.ixvetor.nr18.activity.CadastroRotaSegurancaActivityTest;
import br.com.ixvetor.nr18.activity.CadastroRotaSegurancaItemActivityTest;
import br.com.ixvetor.nr18.activity.EncarregadoSearchableActivity;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaAssinaturaEncarregado;
import br.com.ixvetor.nr18.dao.InspecaoFotograficaAssinaturaEncarregadoDao;
import br.com.ixvetor.nr18.activity.SearchableItemChecklistActivity;
import br.com.ixvetor.nr18.bean.Checklist;
import br.com.ixvetor.nr18.bean.InspecaoFotograficaItem;
import br.com.ixvetor.nr18.checklist.ChecklistService;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaItemDao;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.activity.PrincipalActivity;
import br.com.ixvetor.nr18.bean.InspecaoFotografica;
import br.com.ixvetor.nr18.ips.IpsCadastroActivityTest;
import br.com.ixvetor.onsafety.inspecao_fotografica.adapter.InspecaoFotograficaItemAdapter;
import br.com.ixvetor.onsafety.inspecao_fotografica.dao.InspecaoFotograficaDao;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import servidor.Servidor;

/**
 * The photo inspection of the selected project: started with its environments listed, photos per
 * environment with their compliance, drawing and checklist item, signed by the inspector and the
 * foremen, exported with the report request, and an action made from a photo.
 */
@RunWith(RobolectricTestRunner.class)
public class InspecaoFotograficaFragmentTest {

    /**
     * Null until a test starts the server, which is why parar checks it before stopping.
     */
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
        // Finds the method by name and exact parameter types, so a primitive parameter must be
        // given as int.class rather than Integer.class. The null receiver means only static
        // methods can be called, and setAccessible lets non-public helpers run. Every reflective
        // failure, including an exception thrown inside the helper itself (which arrives as
        // InvocationTargetException), is rethrown unchecked so tests need no throws clause. A
        // wrong T surfaces as a ClassCastException at the caller.
        try {
            Method m = Class.forName("br.com.ixvetor.nr18.activity." + classe).getDeclaredMethod(metodo, tipos);
            m.setAccessible(true);
            return (T) m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The project has to exist before the menu opens, since the fragment and the later DAO lookups
     * work on Moblean.getIdProjetoSelecionado().
     */
    static InspecaoFotograficaFragment abrir(PrincipalActivity principal) {
        ajudante("ListagemInspecaoVisualItemFragmentTest", "criarProjeto", new Class<?>[]{PrincipalActivity.class, String.class}, principal, "Obra Centro");
        return ajudante("ListagemInspecaoVisualItemFragmentTest", "abrirMenu", new Class<?>[]{PrincipalActivity.class, int.class, Class.class},
                principal, R.id.nav_inspecao_fotografica, InspecaoFotograficaFragment.class);
    }

    @Test
    public void novaInspecaoAbreOsAmbientesDoProjeto() {
        servidor = ServidorDeTeste.iniciar();
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        InspecaoFotograficaFragment fragment = abrir(principal);
        // With no inspection yet for the project, the finish button is hidden; the same button is
        // expected visible at the end, once one exists.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.btnFinalizar).getVisibility());

        fragment.getView().findViewById(R.id.btnNovo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The new button saves the inspection for the selected project at once, before any
        // environment screen is opened.
        InspecaoFotografica inspecao = new InspecaoFotograficaDao().localizarPorIdProjeto(Moblean.getIdProjetoSelecionado());
        assertNotNull(inspecao);
        Intent intent = shadowOf(principal).getNextStartedActivity();
        Activity setores = Robolectric.buildActivity(ListagemInspecaoFotograficaSetorActivity.class, intent).setup().get();
        RecyclerView lista = procurarLista(setores);
        // The environment list fills asynchronously, so the adapter may be null or empty right
        // after setup; the wait covers both cases.
        aguardar("os ambientes", () -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > 0);
        assertEquals(3, lista.getAdapter().getItemCount());
        // The fragment does not refresh on its own here; listar with an empty filter reloads it,
        // and only then does the finish button show.
        fragment.listar("");
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.btnFinalizar).getVisibility());
    }

    /** Opens the activity that the caller started last. */
    static <T extends Activity> T proxima(Activity chamador, Class<T> tela) {
        return ajudante("CadastroRotaSegurancaActivityTest", "proxima", new Class<?>[]{Activity.class, Class.class}, chamador, tela);
    }

    static void devolver(Activity chamador, Activity tela) {
        ajudante("CadastroRotaSegurancaActivityTest", "devolver", new Class<?>[]{Activity.class, Activity.class}, chamador, tela);
    }

    /** A new inspection from the menu's screen: its list of environments, loaded. */
    static ListagemInspecaoFotograficaSetorActivity novaInspecao(PrincipalActivity principal) {
        // Waits for exactly three rows, so callers can index environments 0, 1 and 2 directly.
        InspecaoFotograficaFragment fragment = abrir(principal);
        fragment.getView().findViewById(R.id.btnNovo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // proxima builds the environment screen from the intent the main screen started, so the
        // button click and idle above must come first.
        ListagemInspecaoFotograficaSetorActivity setores = proxima(principal, ListagemInspecaoFotograficaSetorActivity.class);
        RecyclerView lista = setores.findViewById(R.id.rvSetores);
        aguardar("os ambientes", () -> lista.getAdapter().getItemCount() == 3);
        return setores;
    }

    /** A row of a list, laid out. */
    static View linha(Activity tela, int idLista, int posicao) {
        RecyclerView lista = tela.findViewById(idLista);
        // A RecyclerView has no view holders until it is measured and laid out. Without this,
        // findViewHolderForAdapterPosition would return null and .itemView would throw. The fixed
        // 1000 by 4000 exact size gives room for the few rows these tests index.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1000, 4000);
        return lista.findViewHolderForAdapterPosition(posicao).itemView;
    }

    private static void tocar(View view, float x, float y, int... acoes) {
        // All events share the down time t, and event i is stamped t + 10·i ms at (x + 20·i, y +
        // 10·i). For (50, 50) with DOWN, MOVE, MOVE, UP, the points are (50,50), (70,60), (90,70)
        // and (110,80), which traces a short stroke; a single action is just one touch at (x, y).
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < acoes.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, acoes[i], x + i * 20, y + i * 10, 0));
        }
        // Runs whatever the touch handlers posted, such as starting an activity or showing a
        // dialog, before the caller inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fotosPorAmbienteComConformidadeDesenhoEItemDeChecklistExportadas() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        // The camera setup precedes sign-in and every fotografar call in this test.
        CadastroRotaSegurancaItemActivityTest.prepararCamera();
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        ListagemInspecaoFotograficaSetorActivity setores = novaInspecao(principal);
        // The norm search later reads the checklist items, which arrive from the server in the
        // background.
        aguardar("os itens de checklist", () -> new ChecklistService().temRegistro());

        // the first environment: a capture given up (its file is dropped), one photo and two from the gallery
        File descartada = CadastroRotaSegurancaItemActivityTest.fotografar(setores, linha(setores, R.id.rvSetores, 0).findViewById(R.id.ivNovaFoto), Activity.RESULT_CANCELED);
        // A canceled capture must leave no file behind; fotografar returns the file path it
        // prepared, so its absence can be checked.
        assertFalse(descartada.exists());
        CadastroRotaSegurancaItemActivityTest.fotografar(setores, linha(setores, R.id.rvSetores, 0).findViewById(R.id.ivNovaFoto), Activity.RESULT_OK);
        CadastroRotaSegurancaItemActivityTest.escolherNaGaleria(setores, linha(setores, R.id.rvSetores, 0).findViewById(R.id.ivNovaFotoGaleria), 2);
        CadastroRotaSegurancaItemActivityTest.fotografar(setores, linha(setores, R.id.rvSetores, 1).findViewById(R.id.ivNovaFoto), Activity.RESULT_OK);
        // Three photos in environment 0 are one from the camera plus two from the gallery; the
        // canceled capture does not count.
        assertEquals("3 fotos", ((TextView) linha(setores, R.id.rvSetores, 0).findViewById(R.id.txtGaleria)).getText().toString());
        assertEquals("1 foto", ((TextView) linha(setores, R.id.rvSetores, 1).findViewById(R.id.txtGaleria)).getText().toString());

        linha(setores, R.id.rvSetores, 0).performClick();
        ListagemInspecaoFotograficaItemActivity fotos = proxima(setores, ListagemInspecaoFotograficaItemActivity.class);
        aguardar("as fotos do ambiente", () -> ((RecyclerView) fotos.findViewById(R.id.rvItens)).getAdapter().getItemCount() == 3);
        linha(fotos, R.id.rvItens, 0).performClick();
        CadastroInspecaoFotograficaItemActivity foto = proxima(fotos, CadastroInspecaoFotograficaItemActivity.class);
        // The item is kept now because its id and image path are needed after the screen is
        // finished.
        InspecaoFotograficaItem item = foto.inspecaoFotograficaItem;
        foto.findViewById(R.id.btnNOK).performClick();
        assertTrue(((CompoundButton) foto.findViewById(R.id.btnNOK)).isChecked());
        // Checking NOK clears NA, so the compliance buttons act as a single choice.
        assertFalse(((CompoundButton) foto.findViewById(R.id.btnNA)).isChecked());
        // the empty norm line opens the checklist item search
        tocar(foto.findViewById(R.id.txtNorma), 10, 10, MotionEvent.ACTION_UP);
        SearchableItemChecklistActivity busca = proxima(foto, SearchableItemChecklistActivity.class);
        linha(busca, R.id.rvPesquisa, 1).performClick();
        devolver(foto, busca);
        Checklist norma = new ChecklistService().localizar(foto.inspecaoFotograficaItem.getIdItemChecklist());
        // The norm line shows the chosen checklist item as "idNr - descricao".
        assertEquals(norma.getIdNr() + " - " + norma.getDescricao(), ((TextView) foto.findViewById(R.id.txtNorma)).getText().toString());
        // a stroke over the photo is written into its file (this host's canvas paints no pixels)
        File arquivo = new File(item.getCaminhoImagem());
        // The canvas here paints no pixels, so the modification time is the signal: it is zeroed
        // first, and any later write makes it positive.
        assertTrue(arquivo.setLastModified(0));
        // Child 1 of flDesenho is the view that receives strokes. It needs a size and layout
        // before touches reach it.
        View desenho = ((ViewGroup) foto.findViewById(R.id.flDesenho)).getChildAt(1);
        desenho.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        desenho.layout(0, 0, 320, 240);
        tocar(desenho, 50, 50, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        assertTrue(arquivo.lastModified() > 0);
        // The drawing already set RESULT_OK on the photo screen before back is pressed.
        assertEquals(Activity.RESULT_OK, shadowOf(foto).getResultCode());
        foto.onBackPressed();
        assertTrue(foto.isFinishing());
        InspecaoFotograficaItem gravado = new InspecaoFotograficaItemDao().localizarPorId(item.getId());
        // Pressing NOK is stored as conformidade 3, and the picked norm's id is saved with the
        // photo.
        assertEquals(Integer.valueOf(3), gravado.getConformidade());
        assertEquals(norma.getId(), gravado.getIdItemChecklist());

        shadowOf(setores).clickMenuItem(R.id.menu_exportacao);
        ExportacaoActivity exportacao = proxima(setores, ExportacaoActivity.class);
        exportacao.findViewById(R.id.btnExportar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Four items on the server are the three photos of environment 0 plus the one of
        // environment 1.
        aguardar("as fotos no servidor", () -> servidor.loja().todos("inspecao_fotografica_item").size() == 4);
        ObjectNode enviado = servidor.loja().todos("inspecao_fotografica_item").stream()
                .filter(d -> d.path("id").asText().equals(item.getId().toString())).findFirst().get();
        assertEquals(3, enviado.path("conformidade").asInt());
        assertEquals(norma.getId().toString(), enviado.path("idItemChecklist").asText());
        // The server copy holds an http URL in place of the local file path, so the image was
        // uploaded before the item was sent.
        assertTrue(enviado.path("caminhoImagem").asText().startsWith("http"));
    }

    @Test
    public void encarregadosAssinamUmaAssinaturaRemovidaEAsImagensSobemAoServidor() {
        servidor = ServidorDeTeste.iniciar();
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        ListagemInspecaoFotograficaSetorActivity setores = novaInspecao(principal);
        shadowOf(setores).clickMenuItem(R.id.menu_assinatura);
        EncarregadoSearchableActivity encarregados = proxima(setores, EncarregadoSearchableActivity.class);
        // The two foremen are created on the search screen and each signs; rows 0 and 1 follow
        // their creation order.
        CadastroRotaSegurancaActivityTest.cadastrarEncarregados(encarregados, "Bruno Lima", "Carla Dias");
        CadastroRotaSegurancaActivityTest.assinarComoEncarregado(encarregados, 0);
        CadastroRotaSegurancaActivityTest.assinarComoEncarregado(encarregados, 1);
        assertEquals(View.VISIBLE, linha(encarregados, R.id.rvEncarregados, 0).findViewById(R.id.ivAssinado).getVisibility());
        assertEquals(View.VISIBLE, linha(encarregados, R.id.rvEncarregados, 1).findViewById(R.id.ivAssinado).getVisibility());

        // the second signature is taken back
        linha(encarregados, R.id.rvEncarregados, 1).findViewById(R.id.ivApagar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, linha(encarregados, R.id.rvEncarregados, 1).findViewById(R.id.ivAssinado).getVisibility());
        assertEquals(View.VISIBLE, linha(encarregados, R.id.rvEncarregados, 0).findViewById(R.id.ivAssinado).getVisibility());
        // The screen is finished first so that devolver can hand its result back to the
        // environment screen.
        encarregados.finish();
        devolver(setores, encarregados);

        UUID idInspecao = new InspecaoFotograficaDao().localizarPorIdProjeto(Moblean.getIdProjetoSelecionado()).getId();
        List<InspecaoFotograficaAssinaturaEncarregado> assinaturas = new InspecaoFotograficaAssinaturaEncarregadoDao().listarPorIdInspecaoFotografica(idInspecao);
        // Deletion is soft: the DAO still returns both signatures, and only one has excluidoEm
        // unset.
        assertEquals(1, assinaturas.stream().filter(a -> a.getExcluidoEm() == null).count());
        InspecaoFotograficaAssinaturaEncarregado valida = assinaturas.stream().filter(a -> a.getExcluidoEm() == null).findFirst().get();
        // Before export the kept signature points to a local file whose name starts with
        // "encarregado-".
        assertTrue(valida.getCaminhoAssinatura().startsWith("encarregado-"));

        shadowOf(setores).clickMenuItem(R.id.menu_exportacao);
        ExportacaoActivity exportacao = proxima(setores, ExportacaoActivity.class);
        exportacao.findViewById(R.id.btnExportar).performClick();
        aguardar("a assinatura no servidor", () -> servidor.loja().todos("inspecao_fotografica_assinatura_encarregado").stream()
                .anyMatch(d -> d.path("idEncarregado").asText().equals(valida.getIdEncarregado().toString())));
        // the image went up to v2/{projeto}/inspecao_fotografica_assinaturas/{id}/assinaturas first
        String caminho = new InspecaoFotograficaAssinaturaEncarregadoDao().localizarPorIdInspecaoFotograficaEIdEncarregado(idInspecao, valida.getIdEncarregado()).getCaminhoAssinatura();
        // After export the local record holds the server URL in place of the local name, and the
        // server document carries the same URL.
        assertTrue(caminho.startsWith("http://localhost:" + servidor.portaHttp()));
        ObjectNode doc = servidor.loja().todos("inspecao_fotografica_assinatura_encarregado").stream()
                .filter(d -> d.path("idEncarregado").asText().equals(valida.getIdEncarregado().toString())).findFirst().get();
        assertEquals(idInspecao.toString(), doc.path("idInspecaoFotografica").asText());
        assertEquals(caminho, doc.path("caminhoAssinatura").asText());
        // the removed one stays removed on the device and is sent as removed
        InspecaoFotograficaAssinaturaEncarregado removida = assinaturas.stream().filter(a -> a.getExcluidoEm() != null).findFirst().get();
        // The removed signature keeps its excluidoEm on the device after the export.
        assertTrue(new InspecaoFotograficaAssinaturaEncarregadoDao().localizarPorIdInspecaoFotograficaEIdEncarregado(idInspecao, removida.getIdEncarregado()).getExcluidoEm() != null);
        aguardar("a assinatura removida no servidor", () -> servidor.loja().todos("inspecao_fotografica_assinatura_encarregado").stream()
                .anyMatch(d -> d.path("idEncarregado").asText().equals(removida.getIdEncarregado().toString())));
        // The removed one is still sent, with excluidoEm non-null in the server document, rather
        // than being left out.
        assertTrue(servidor.loja().todos("inspecao_fotografica_assinatura_encarregado").stream()
                .filter(d -> d.path("idEncarregado").asText().equals(removida.getIdEncarregado().toString())).findFirst().get().hasNonNull("excluidoEm"));
    }

    @Test
    public void ultimaFotoDoAmbienteComObservacaoOcorrenciasENormaDesligada() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        CadastroRotaSegurancaItemActivityTest.prepararCamera();
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        ListagemInspecaoFotograficaSetorActivity setores = novaInspecao(principal);
        aguardar("os itens de checklist", () -> new ChecklistService().temRegistro());
        CadastroRotaSegurancaItemActivityTest.fotografar(setores, linha(setores, R.id.rvSetores, 2).findViewById(R.id.ivNovaFoto), Activity.RESULT_OK);
        // The last-photo area of environment 2 opens that photo's edit screen directly, skipping
        // the photo list.
        linha(setores, R.id.rvSetores, 2).findViewById(R.id.llUltimaFoto).performClick();
        CadastroInspecaoFotograficaItemActivity foto = proxima(setores, CadastroInspecaoFotograficaItemActivity.class);

        foto.findViewById(R.id.txtObservacao).performClick();
        AlertDialog texto = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text dialog's first EditText receives the observation, and the positive button
        // writes it to the photo.
        ServidorDeTeste.procurar(texto.getWindow().getDecorView(), android.widget.EditText.class, 0).setText("Fiação exposta no quadro");
        texto.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        foto.findViewById(R.id.txtOcorrencia).performClick();
        AlertDialog numero = (AlertDialog) ShadowDialog.getLatestDialog();
        // The occurrences dialog holds a NumberPicker; the value 4 set here is the count stored
        // below.
        ServidorDeTeste.procurar(numero.getWindow().getDecorView(), android.widget.NumberPicker.class, 0).setValue(4);
        numero.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // a norm linked, then, from the dialog that the filled line opens, taken off again
        tocar(foto.findViewById(R.id.txtNorma), 10, 10, MotionEvent.ACTION_UP);
        SearchableItemChecklistActivity busca = proxima(foto, SearchableItemChecklistActivity.class);
        linha(busca, R.id.rvPesquisa, 0).performClick();
        devolver(foto, busca);
        String norma = ((TextView) foto.findViewById(R.id.txtNorma)).getText().toString();
        // Touching the line again once it is filled opens a question dialog whose message is the
        // norm text. Its negative button unlinks the norm and clears the line.
        tocar(foto.findViewById(R.id.txtNorma), 10, 10, MotionEvent.ACTION_UP);
        androidx.appcompat.app.AlertDialog pergunta = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(norma, ((TextView) pergunta.findViewById(android.R.id.message)).getText().toString());
        pergunta.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) foto.findViewById(R.id.txtNorma)).getText().toString());

        // Going back saves the photo, so the DAO read below sees the observation, the occurrences
        // and the null checklist item.
        foto.onBackPressed();
        InspecaoFotograficaItem gravado = new InspecaoFotograficaItemDao().localizarPorId(foto.inspecaoFotograficaItem.getId());
        assertEquals("Fiação exposta no quadro", gravado.getObservacao());
        assertEquals(Integer.valueOf(4), gravado.getOcorrencia());
        assertEquals(null, gravado.getIdItemChecklist());
    }

    /** Picks an option of the popup menu that is showing (its own window holds the list). */
    static void escolherNoMenu(int id) {
        // The idle lets the popup's window appear first. WindowManagerGlobal's private mViews list
        // holds one root per window, and the last entry is the most recently added, taken as the
        // popup.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> janelas = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView opcoes = ServidorDeTeste.procurar(janelas.get(janelas.size() - 1), ListView.class, 0);
        // Every item is compared by menu id; if none matches, nothing is clicked and no error is
        // raised.
        for (int i = 0; i < opcoes.getAdapter().getCount(); i++) {
            if (((MenuItem) opcoes.getAdapter().getItem(i)).getItemId() == id) {
                opcoes.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acaoCriadaAPartirDeUmaFoto() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        CadastroRotaSegurancaItemActivityTest.prepararCamera();
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        ListagemInspecaoFotograficaSetorActivity setores = novaInspecao(principal);
        linha(setores, R.id.rvSetores, 1).performClick();
        ListagemInspecaoFotograficaItemActivity fotos = proxima(setores, ListagemInspecaoFotograficaItemActivity.class);
        // Both photos are taken from the list screen's own camera button, not from the environment
        // row.
        CadastroRotaSegurancaItemActivityTest.fotografar(fotos, fotos.findViewById(R.id.btnCamera), Activity.RESULT_OK);
        CadastroRotaSegurancaItemActivityTest.fotografar(fotos, fotos.findViewById(R.id.btnCamera), Activity.RESULT_OK);
        // The list reloads on resume, so calling onResume makes it show the two new photos.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(fotos);
        RecyclerView lista = fotos.findViewById(R.id.rvItens);
        aguardar("as fotos do ambiente", () -> lista.getAdapter().getItemCount() == 2);
        // Photo 1 is kept to check that the action is linked to this photo and its environment.
        InspecaoFotograficaItem item = ((InspecaoFotograficaItemAdapter) lista.getAdapter()).getItens().get(1);

        linha(fotos, R.id.rvItens, 1).findViewById(R.id.ivMenuMais).performClick();
        escolherNoMenu(R.id.menu_acoes);
        Activity acao = proxima(fotos, CadastroAcaoActivity.class);
        assertEquals(acao.getString(R.string.origem_variavel, "Inspeção fotográfica"), ((TextView) acao.findViewById(R.id.tvOrigem)).getText().toString());
        IpsCadastroActivityTest.salvar(acao);
        // Saving with "what" empty keeps the screen open and shows the error on its input layout;
        // only the second save, after filling it, finishes the screen.
        assertEquals("Informe o que será feito", ((TextInputLayout) acao.findViewById(R.id.tilOque)).getError());
        ServidorDeTeste.escrever(acao, R.id.txtOque, "Sinalizar a vala aberta");
        IpsCadastroActivityTest.salvar(acao);
        assertTrue(acao.isFinishing());

        // Exactly one active action exists. It is tied to the photo by its origin text and id, and
        // its place is the photo's environment.
        List<Acao> acoes = new AcaoService().listarAtivosDoProjeto("");
        assertEquals(1, acoes.size());
        assertEquals("Inspeção fotográfica", acoes.get(0).getOrigem());
        assertEquals(item.getId(), acoes.get(0).getIdOrigem());
        assertEquals(item.getIdSetor(), acoes.get(0).getSetorOnde().getId());

        // the photo now has an action: the menu lists it, and "Nova" opens another one for the same photo
        linha(fotos, R.id.rvItens, 1).findViewById(R.id.ivMenuMais).performClick();
        escolherNoMenu(R.id.menu_acoes);
        // With an action already present, the menu entry shows a dialog listing the photo's
        // actions instead of opening the form straight away.
        android.app.AlertDialog dialogo = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, ((RecyclerView) dialogo.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        dialogo.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity outra = proxima(fotos, CadastroAcaoActivity.class);
        // The positive button opens a new action form carrying the same photo id in its intent
        // extra.
        assertEquals(item.getId().toString(), outra.getIntent().getStringExtra("parametro_id_inspecao_fotografica_item"));
    }

    @Test
    public void avaliacaoTerminadaDesligaORelatorioMasExportaAInspecao() {
        servidor = ServidorDeTeste.iniciar();
        // the server gives new accounts a trial that ended yesterday
        ObjectNode configuracao = servidor.loja().todos("configuracoes").get(0);
        // The stored settings document is changed before registering, so the new account is
        // created with the trial already over.
        servidor.loja().salvar("configuracoes", null, configuracao.put("diasTeste", -1));
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        ListagemInspecaoFotograficaSetorActivity setores = novaInspecao(principal);

        shadowOf(setores).clickMenuItem(R.id.menu_exportacao);
        ExportacaoActivity exportacao = proxima(setores, ExportacaoActivity.class);
        CheckBox relatorio = exportacao.findViewById(R.id.ckGeracaoRelatorio);
        assertEquals(View.VISIBLE, relatorio.getVisibility());
        assertFalse(relatorio.isChecked());
        // With the trial over, the report option is shown but unchecked and disabled, and its
        // label says it is unavailable.
        assertFalse(relatorio.isEnabled());
        assertEquals(String.format(exportacao.getString(R.string.variavel_indisponivel_avaliacao_finalizada), exportacao.getString(R.string.gerar_relatorio)), relatorio.getText().toString());
        exportacao.findViewById(R.id.btnExportar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        aguardar("a inspeção no servidor", () -> servidor.loja().todos("inspecao_fotografica").size() == 1);
        // The export screen's own finish (the button visible again) is awaited before checking for
        // report requests. Otherwise the empty check could pass before any request had been sent.
        aguardar("o fim da exportação", () -> exportacao.findViewById(R.id.btnExportar).getVisibility() == View.VISIBLE);
        assertTrue(servidor.loja().todos("relatorio_solicitado").isEmpty());
    }

    static RecyclerView procurarLista(Activity activity) {
        // Takes the first RecyclerView under the decor view, which suits screens that show a
        // single list.
        return ServidorDeTeste.procurar(activity.getWindow().getDecorView(), RecyclerView.class, 0);
    }

    @Test
    public void inspecaoAssinadaPeloInspetorEExportadaComPedidoDeRelatorio() {
        servidor = ServidorDeTeste.iniciar();
        PrincipalActivity principal = (PrincipalActivity) ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        InspecaoFotograficaFragment fragment = abrir(principal);
        fragment.getView().findViewById(R.id.btnNovo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The environment screen is built straight from the intent the new button started, without
        // the proxima helper.
        ListagemInspecaoFotograficaSetorActivity setores = Robolectric.buildActivity(ListagemInspecaoFotograficaSetorActivity.class, shadowOf(principal).getNextStartedActivity()).setup().get();

        shadowOf(setores).clickMenuItem(R.id.menu_assinatura_executor);
        Intent pedido = shadowOf(setores).getNextStartedActivity();
        AssinaturaActivity assinatura = Robolectric.buildActivity(AssinaturaActivity.class, pedido).setup().get();
        ajudante("CadastroRotaSegurancaActivityTest", "assinar", new Class<?>[]{Activity.class}, assinatura);
        // The signature screen was built on its own, so its result code and intent are handed back
        // to the environment screen by hand.
        shadowOf(setores).receiveResult(pedido, shadowOf(assinatura).getResultCode(), shadowOf(assinatura).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(setores).clickMenuItem(R.id.menu_exportacao);
        ExportacaoActivity exportacao = Robolectric.buildActivity(ExportacaoActivity.class, shadowOf(setores).getNextStartedActivity()).setup().get();
        // The report checkbox is checked here, unlike the expired-trial case above.
        assertEquals(true, ((CheckBox) exportacao.findViewById(R.id.ckGeracaoRelatorio)).isChecked());
        exportacao.findViewById(R.id.btnExportar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // no foreman signed: the app asks before sending
        AlertDialog pergunta = (AlertDialog) ShadowDialog.getLatestDialog();
        pergunta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        aguardar("a exportação", () -> servidor.loja().todos("relatorio_solicitado").size() == 1);
        // The export leaves exactly one report request, of type "inspecao_fotografica".
        assertEquals("inspecao_fotografica", servidor.loja().todos("relatorio_solicitado").get(0).path("tipo").asText());
        aguardar("a inspeção no servidor", () -> servidor.loja().todos("inspecao_fotografica").size() == 1);
        // The inspector's signature reaches the server as a path ending in .png on the inspection
        // document.
        assertTrue(servidor.loja().todos("inspecao_fotografica").get(0).path("caminhoAssinaturaExecutorServidor").asText().endsWith(".png"));
    }
}
