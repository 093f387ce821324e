/*
 * Drives the checklist screens end to end under Robolectric, each test against a test server it
 * starts itself and that parar stops afterwards. Most tests open a project that has a checklist
 * and follow it through environment and NR group to the item list with abrirItens. They then tap
 * row buttons and check both the labels on screen and what the local DAO stored. Camera, gallery,
 * recorder and speech input are played by the test: hostComCameraEGaleria registers features,
 * permissions, app resolvers and the Galeria provider, and tocarEPegar catches the intent a tap
 * started so the test can answer it through receiveResult. Every row lookup relies on medir having
 * idled the main looper and laid the RecyclerView out first.
 */
package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.mensagem;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.botaoDialogo;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.projetoComChecklist;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.proxima;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.adapter.ChecklistValorAdapter;
import br.com.ixvetor.nr18.bean.ChecklistValor;
import br.com.ixvetor.nr18.bean.ChecklistValorAnexo;
import br.com.ixvetor.nr18.bean.ChecklistValorAudio;
import br.com.ixvetor.nr18.bean.ChecklistValorImagem;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.checklist.SetorGrupoService;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.dao.ChecklistValorDao;
import br.com.ixvetor.utils.Funcoes;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.j256.ormlite.dao.DaoManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import servidor.Servidor;

/**
 * Filling a checklist: environment, NR group, then the items with their answer, note, photos from the
 * camera and the gallery, drawing on a photo, audio recorded or picked, PDFs and a note by speech, the
 * host's apps answering with their results; the norms of an environment and the items of a group in the
 * template.
 */
@RunWith(RobolectricTestRunner.class)
public class ListagemChecklistValorActivityTest {

    private Servidor servidor;

    /**
     * Runs after every test, passed or failed; the null check covers a test that never reached its
     * server start.
     */
    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * Finds a RecyclerView by id and passes it through medir so its rows exist for getChildAt.
     */
    static RecyclerView lista(Activity activity, int id) {
        return medir(activity.findViewById(id));
    }

    /**
     * Clicks the view with that id inside row posicao, then lays the list out again so tabs opened
     * or labels changed by the click are in place before the next lookup.
     */
    static void tocar(RecyclerView rv, int posicao, int id) {
        // getChildAt counts laid-out children, so posicao equals the adapter position only while
        // the list is unscrolled and its rows fit in the height medir gives.
        rv.getChildAt(posicao).findViewById(id).performClick();
        medir(rv);
    }

    /** Continues the project's checklist: first environment, first NR group, its items screen. */
    static ListagemChecklistValorActivity abrirItens(Activity principal) {
        // Each hop builds the next screen from the intent the previous one started, which proxima
        // returns, so the extras the app passed carry through to the items screen.
        clicar(principal, R.id.btnContinuar);
        SetoresActivity setores = Robolectric.buildActivity(SetoresActivity.class, proxima(principal, SetoresActivity.class)).setup().get();
        // First environment of the project.
        lista(setores, R.id.rvSetores).getChildAt(0).performClick();
        SetorGrupoActivity grupos = Robolectric.buildActivity(SetorGrupoActivity.class, proxima(setores, SetorGrupoActivity.class)).setup().get();
        // The groups screen's list is found by type rather than by id: the first RecyclerView
        // under the decor view.
        RecyclerView rvGrupos = ServidorDeTeste.procurar(grupos.getWindow().getDecorView(), RecyclerView.class, 0);
        medir(rvGrupos).getChildAt(0).performClick();
        // The returned screen's intent carries id_setor_grupo, which tests use to reach the
        // group's values and its environment in the database.
        return Robolectric.buildActivity(ListagemChecklistValorActivity.class, proxima(grupos, ListagemChecklistValorActivity.class)).setup().get();
    }

    static RecyclerView medir(RecyclerView rv) {
        // Idling the main looper first lets posted adapter updates land, so the rows laid out
        // below match the current data.
        shadowOf(Looper.getMainLooper()).idle();
        // A fixed, exact 1080 by 4000 size gives the short lists in these tests room for every
        // row, and measure plus layout is what creates the child rows that getChildAt returns.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    private static RecyclerView itens(Activity itens) {
        return medir(itens.findViewById(R.id.rvItensChecklist));
    }

    /**
     * Reads the text of one view in a row, such as the tab labels like "Fotos (1)" whose counts
     * the tests check.
     */
    private static String rotulo(Activity itens, int posicao, int id) {
        return ((TextView) itens(itens).getChildAt(posicao).findViewById(id)).getText().toString();
    }

    /**
     * Goes from the adapter's row to its id and reloads that ChecklistValor through the DAO, so
     * assertions check a fresh read from the database.
     */
    private static ChecklistValor valor(Activity itens, int posicao) {
        return new ChecklistValorDao().localizarPorId(((ChecklistValorAdapter) itens(itens).getAdapter()).getChecklistsValor().get(posicao).getId());
    }

    /** The host's camera, gallery, microphone and speech: features, granted permissions and the apps that answer. */
    private static void hostComCameraEGaleria() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Both features on, so the camera and recording taps don't stop at the "not available"
        // toasts that aparelhoSemCameraSemMicrofoneEFalaNaoReconhecida checks with them off.
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        pm.setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // Granted up front, so photo and audio taps go straight to the started intent instead of a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.RECORD_AUDIO);
        // Each entry makes one kind of intent resolve to a made-up app, so the screen finds a
        // handler for photo capture, image picking and audio picking.
        pm.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app("com.android.camera"));
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), app("com.android.gallery"));
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"), app("com.android.music"));
        // Registers Galeria under its authority, so URIs made by Galeria.arquivo answer getType
        // and query through the app's ContentResolver.
        Robolectric.setupContentProvider(Galeria.class, Galeria.AUTORIDADE);
    }

    /**
     * Builds the smallest ResolveInfo the package manager can hand back: package and activity
     * name, with an ApplicationInfo of the same package.
     */
    private static ResolveInfo app(String pacote) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pacote;
        info.activityInfo.name = pacote + ".Principal";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pacote;
        return info;
    }

    /** The host's media store: files the user has on the device, served by name with their type and size. */
    public static class Galeria extends ContentProvider {
        /**
         * Authority of every URI that arquivo builds; getType and query read only the last path
         * segment, so the file name is the key.
         */
        static final String AUTORIDADE = "br.com.ixvetor.teste.galeria";
        /**
         * Temporary folder shared by all tests in the JVM, made on first use and then reused;
         * writing a name already there replaces that file.
         */
        static File pasta;

        /**
         * Writes the bytes to pasta under that name and returns a content URI of AUTORIDADE whose
         * last segment is the name, e.g. arquivo("laje.png", bytes) writes pasta/laje.png and
         * returns a URI ending in /laje.png.
         */
        static Uri arquivo(String nome, byte[] conteudo) throws IOException {
            if (pasta == null) {
                pasta = Files.createTempDirectory("galeria").toFile();
            }
            File arquivo = new File(pasta, nome);
            Files.write(arquivo.toPath(), conteudo);
            Uri uri = Uri.parse("content://" + AUTORIDADE + "/" + nome);
            // the stream as the provider would open it (file descriptors are out of reach on this JVM)
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    // The supplier opens a new stream on each call, so the app can read the same
                    // URI more than once.
                    return new java.io.FileInputStream(arquivo);
                } catch (java.io.FileNotFoundException e) {
                    // If the file is gone when the app opens the URI, the supplier gives null
                    // instead of throwing.
                    return null;
                }
            });
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The type comes from the extension alone: "gravacao.m4a" gives audio/mp4, "laudo.pdf"
            // gives application/pdf, other extensions give null, and a name with no dot is matched
            // whole because lastIndexOf returns -1 and substring starts at 0.
            String nome = uri.getLastPathSegment();
            switch (nome.substring(nome.lastIndexOf('.') + 1)) {
                case "png":
                    return "image/png";
                case "m4a":
                    return "audio/mp4";
                case "pdf":
                    return "application/pdf";
                default:
                    return null;
            }
        }

        @Override
        public Cursor query(Uri uri, String[] colunas, String selecao, String[] args, String ordem) {
            // Answers a single row for whatever columns are asked: DISPLAY_NAME is the file name,
            // SIZE the file length in bytes, "mime_type" the getType result, anything else null;
            // the 6 MB PDF check reads its size from here.
            File f = new File(pasta, uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(colunas);
            Object[] linha = new Object[colunas.length];
            for (int i = 0; i < colunas.length; i++) {
                linha[i] = OpenableColumns.DISPLAY_NAME.equals(colunas[i]) ? f.getName() : OpenableColumns.SIZE.equals(colunas[i]) ? (Object) f.length()
                        : "mime_type".equals(colunas[i]) ? getType(uri) : null;
            }
            cursor.addRow(linha);
            return cursor;
        }

        /**
         * The provider only serves reads: insert returns null and delete and update report zero
         * rows changed.
         */
        @Override
        public Uri insert(Uri uri, ContentValues valores) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selecao, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues valores, String selecao, String[] args) {
            return 0;
        }
    }

    /**
     * Encodes a bitmap of one solid colour and the given size as PNG bytes; tests pick different
     * sizes and colours per file.
     */
    static byte[] png(int largura, int altura, int cor) {
        Bitmap bitmap = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(cor);
        java.io.ByteArrayOutputStream saida = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, saida);
        return saida.toByteArray();
    }

    @Test
    public void preencheOsItensDeUmGrupoComRespostaObservacaoEFoto() throws IOException {
        // Each test starts its own server and keeps it in the field so parar can stop it.
        servidor = ServidorDeTeste.iniciar();
        Activity principal = projetoComChecklist(servidor).get();
        ListagemChecklistValorActivity itens = abrirItens(principal);
        Intent intentItens = itens.getIntent();
        RecyclerView rv = itens(itens);
        // Rows 0 and 1 are used below, so the group must have at least two items.
        assertTrue(rv.getAdapter().getItemCount() >= 2);
        UUID idSetorGrupo = UUID.fromString(intentItens.getStringExtra("id_setor_grupo"));

        // OK on the first item, NOK on the second, and the second's note tab opened so its
        // EditText is laid out.
        tocar(rv, 0, R.id.btnOK);
        tocar(rv, 1, R.id.btnNOK);
        tocar(rv, 1, R.id.btnMostrarObservacao);
        EditText obs = rv.getChildAt(1).findViewById(R.id.txtObservacao);
        // The text is set between gaining and losing focus, as a hand edit would do, and the
        // stored note is checked in the DAO afterwards.
        obs.requestFocus();
        obs.setText("Falta guarda-corpo na laje");
        obs.clearFocus();

        // Reads the group's values directly from the DAO; the asserts index them as rows 0 and 1
        // on screen.
        List<ChecklistValor> valores = new ChecklistValorDao().listarPorIdSetorGrupo(idSetorGrupo, "");
        assertEquals("OK", valores.get(0).getValorString());
        // The NOK button is stored as "NC".
        assertEquals("NC", valores.get(1).getValorString());
        assertEquals("Falta guarda-corpo na laje", valores.get(1).getObservacao());
        // Only the two tapped items differ from "NI", the value every untouched item holds here.
        assertEquals(2, valores.stream().filter(v -> !"NI".equals(v.getValorString())).count());
    }

    @Test
    public void observacaoLimpaNaoVoltaDoBanco() {
        servidor = ServidorDeTeste.iniciar();
        ListagemChecklistValorActivity itens = abrirItens(projetoComChecklist(servidor).get());
        tocar(itens(itens), 1, R.id.btnMostrarObservacao);
        EditText obs = itens(itens).getChildAt(1).findViewById(R.id.txtObservacao);
        obs.requestFocus();
        obs.setText("Falta guarda-corpo na laje");
        obs.clearFocus();
        // Confirms the note reached the database before it is cleared, so the empty note read next
        // can only come from the clear button.
        assertEquals("Falta guarda-corpo na laje", valor(itens, 1).getObservacao());

        tocar(itens(itens), 1, R.id.ivLimparObs);
        assertEquals("", valor(itens, 1).getObservacao());
    }

    /** Taps a button of a row and answers the screen the app started for a result with what the host returns. */
    private static ShadowActivity.IntentForResult tocarEPegar(Activity itens, int posicao, int id) {
        // Empties the queue of intents started earlier, so the one returned is the one this tap
        // started, or null if the tap started none.
        while (shadowOf(itens).getNextStartedActivityForResult() != null) {
            // screens opened before this tap
        }
        itens(itens).getChildAt(posicao).findViewById(id).performClick();
        // Runs whatever the click posted to the main looper before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(itens).getNextStartedActivityForResult();
    }

    @Test
    public void fotoDaCameraEDaGaleriaEntramNoItem() throws IOException {
        servidor = ServidorDeTeste.iniciar();
        ListagemChecklistValorActivity itens = abrirItens(projetoComChecklist(servidor).get());
        hostComCameraEGaleria();
        // Opens the first item's photo tab so its buttons are laid out.
        tocar(itens(itens), 0, R.id.btnMostrarImagens);

        // the camera is closed without a photo: its file goes away and the item keeps none
        ShadowActivity.IntentForResult camera = tocarEPegar(itens, 0, R.id.btnNovaFotoCamera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // 100 is the request code the screen uses for the camera; receiveResult hands the result
        // back under the started intent.
        assertEquals(100, camera.requestCode);
        // The screen keeps the path of the file prepared for the camera in its own intent's
        // caminhoImagem extra, which the test reads to play the camera's part.
        File cancelada = new File(itens.getIntent().getStringExtra("caminhoImagem"));
        shadowOf(itens).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture deletes the prepared file, and the label stays at "(+)", which the
        // screen shows when the item has no photos.
        assertFalse(cancelada.exists());
        assertEquals("Fotos (+)", rotulo(itens, 0, R.id.btnMostrarImagens));

        // the camera writes its photo into the file behind the app's EXTRA_OUTPUT
        camera = tocarEPegar(itens, 0, R.id.btnNovaFotoCamera);
        // EXTRA_OUTPUT is a content URI of the app's file provider; the test writes the PNG to the
        // path behind it before answering RESULT_OK, as a camera would.
        assertTrue(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().startsWith("content://" + Moblean.FILE_AUTHORITY));
        Files.write(new File(itens.getIntent().getStringExtra("caminhoImagem")).toPath(), png(64, 48, Color.BLUE));
        shadowOf(itens).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("Fotos (1)", rotulo(itens, 0, R.id.btnMostrarImagens));

        // two pictures chosen in the gallery for the second item
        ShadowActivity.IntentForResult galeria = tocarEPegar(itens, 1, R.id.btnNovaFotoGaleria);
        // 103 is the gallery's request code.
        assertEquals(103, galeria.requestCode);
        Intent escolhidas = new Intent();
        // A multiple pick comes back as ClipData: the first Galeria URI from newRawUri, the second
        // added as an item.
        ClipData clip = ClipData.newRawUri("fotos", Galeria.arquivo("andaime.png", png(40, 30, Color.GREEN)));
        clip.addItem(new ClipData.Item(Galeria.arquivo("escada.png", png(30, 40, Color.YELLOW))));
        escolhidas.setClipData(clip);
        shadowOf(itens).receiveResult(galeria.intent, Activity.RESULT_OK, escolhidas);
        assertEquals("Fotos (2)", rotulo(itens, 1, R.id.btnMostrarImagens));

        List<ChecklistValorImagem> fotos = valor(itens, 1).getImagens();
        assertEquals(2, fotos.size());
        // Stored copies keep the picked name as a prefix followed by an underscore, e.g.
        // andaime.png becomes a file whose name starts "andaime_", in ClipData order.
        assertTrue(new File(fotos.get(0).getCaminho()).getName().startsWith("andaime_"));
        assertTrue(new File(fotos.get(1).getCaminho()).getName().startsWith("escada_"));
        // The first item still holds the camera photo, and its file is not empty because the test
        // wrote the PNG into it.
        assertEquals(1, valor(itens, 0).getImagens().size());
        assertTrue(new File(valor(itens, 0).getImagens().get(0).getCaminho()).length() > 0);
    }

    @Test
    public void desenhoSobreAFotoGravaOTracoNoArquivo() throws IOException {
        servidor = ServidorDeTeste.iniciar();
        ListagemChecklistValorActivity itens = abrirItens(projetoComChecklist(servidor).get());
        hostComCameraEGaleria();
        tocar(itens(itens), 0, R.id.btnMostrarImagens);
        ShadowActivity.IntentForResult galeria = tocarEPegar(itens, 0, R.id.btnNovaFotoGaleria);
        // A single pick comes back in the intent's data instead of ClipData.
        shadowOf(itens).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(Galeria.arquivo("laje.png", png(80, 60, Color.WHITE))));
        ChecklistValorImagem foto = valor(itens, 0).getImagens().get(0);
        // Bytes before drawing, to show later that the drawing rewrote this same file.
        byte[] antes = Files.readAllBytes(new File(foto.getCaminho()).toPath());

        // The thumbnails are a RecyclerView nested in the row and need their own layout pass.
        RecyclerView fotos = medir(itens(itens).getChildAt(0).findViewById(R.id.rvFotos));
        fotos.getChildAt(0).performClick();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping a photo asks whether to remove or edit it; the negative button edits, starting
        // the drawing screen with request code 106.
        assertEquals("Deseja remover ou editar " + Funcoes.getNomeArquivo(foto.getCaminho()) + "?", shadowOf(dialogo).getMessage().toString());
        dialogo.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult desenhar = shadowOf(itens).getNextStartedActivityForResult();
        assertEquals(106, desenhar.requestCode);

        DesenhoActivity desenho = Robolectric.buildActivity(DesenhoActivity.class, desenhar.intent).setup().get();
        // The drawing surface is the second child of flDesenho, and it needs its own size before
        // touches reach it.
        View tela = ((ViewGroup) desenho.findViewById(R.id.flDesenho)).getChildAt(1);
        tela.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        tela.layout(0, 0, 800, 600);
        // One stroke from (100,100) through (400,300) to (700,500); once the finger lifts, the
        // drawing screen has set RESULT_OK and rewritten the image, with no other action taken.
        tela.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        tela.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 400, 300, 0));
        tela.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 700, 500, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(desenho).getResultCode());
        assertFalse(Arrays.equals(antes, Files.readAllBytes(new File(foto.getCaminho()).toPath())));

        // Hands the drawing screen's result code and intent back to the item screen, which then
        // stores a higher version for the photo.
        shadowOf(itens).receiveResult(desenhar.intent, shadowOf(desenho).getResultCode(), shadowOf(desenho).getResultIntent());
        assertTrue(valor(itens, 0).getImagens().get(0).getVersao() > foto.getVersao());
    }

    /** The app names a new audio by the second it was made: the test's next one comes a second later, as a person's would. */
    private static void proximoSegundo() {
        // The formatted stamp is compared rather than the clock, so the wait ends as soon as a new
        // name becomes possible, whatever the format's finest unit is.
        String agora = Funcoes.FORMATO_DATA_ARQUIVO.format(new java.util.Date());
        aguardar("o próximo segundo", () -> !agora.equals(Funcoes.FORMATO_DATA_ARQUIVO.format(new java.util.Date())));
    }

    @Test
    public void audioGravadoEAudioEscolhidoEntramNoItem() throws IOException {
        servidor = ServidorDeTeste.iniciar();
        ListagemChecklistValorActivity itens = abrirItens(projetoComChecklist(servidor).get());
        hostComCameraEGaleria();
        tocar(itens(itens), 0, R.id.btnMostrarAudios);

        // the host's recorder answers with its recording
        ShadowActivity.IntentForResult gravador = tocarEPegar(itens, 0, R.id.btnNovoAudio);
        // No recorder app is registered, yet the started intent is still caught, since Robolectric
        // only checks that intents resolve when checkActivities is on, as in
        // semGravadorNoAparelhoOAudioEGravadoNaPropriaTela.
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, gravador.intent.getAction());
        assertEquals(105, gravador.requestCode);
        // Arbitrary bytes under a .m4a name; Galeria types them audio/mp4 from the extension, and
        // the stored copy must match them byte for byte.
        byte[] gravacao = "ftypM4A gravacao do ruido da betoneira".getBytes();
        shadowOf(itens).receiveResult(gravador.intent, Activity.RESULT_OK, new Intent().setData(Galeria.arquivo("gravacao.m4a", gravacao)));
        assertEquals("Áudios (1)", rotulo(itens, 0, R.id.btnMostrarAudios));

        // a PDF offered as the audio is refused
        ShadowActivity.IntentForResult escolha = tocarEPegar(itens, 0, R.id.btnNovoAudioGaleria);
        assertEquals(104, escolha.requestCode);
        // The picked file's type comes from Galeria.getType, so laudo.pdf reports application/pdf
        // and the toast names that type.
        shadowOf(itens).receiveResult(escolha.intent, Activity.RESULT_OK, new Intent().setData(Galeria.arquivo("laudo.pdf", "%PDF-1.4".getBytes())));
        assertEquals("Formato de arquivo inválido: application/pdf", ShadowToast.getTextOfLatestToast());
        assertEquals("Áudios (1)", rotulo(itens, 0, R.id.btnMostrarAudios));

        proximoSegundo();
        escolha = tocarEPegar(itens, 0, R.id.btnNovoAudioGaleria);
        shadowOf(itens).receiveResult(escolha.intent, Activity.RESULT_OK, new Intent().setData(Galeria.arquivo("entrevista.m4a", "ftypM4A entrevista".getBytes())));
        assertEquals("Áudios (2)", rotulo(itens, 0, R.id.btnMostrarAudios));

        List<ChecklistValorAudio> audios = valor(itens, 0).getAudios();
        assertEquals(2, audios.size());
        // Stored order is the recording first, then the picked file.
        assertTrue(Arrays.equals(gravacao, Files.readAllBytes(new File(audios.get(0).getCaminho()).toPath())));
        assertEquals("ftypM4A entrevista", new String(Files.readAllBytes(new File(audios.get(1).getCaminho()).toPath())));
    }

    @Test
    public void pdfAnexadoAoItem() throws IOException {
        servidor = ServidorDeTeste.iniciar();
        ListagemChecklistValorActivity itens = abrirItens(projetoComChecklist(servidor).get());
        hostComCameraEGaleria();
        tocar(itens(itens), 1, R.id.btnMostrarPdfs);

        // a picture chosen as the PDF is refused
        ShadowActivity.IntentForResult escolha = tocarEPegar(itens, 1, R.id.btnNovoPdf);
        // The PDF request wraps another intent: the one in EXTRA_INTENT carries the type
        // application/pdf.
        assertEquals(102, escolha.requestCode);
        assertEquals("application/pdf", ((Intent) escolha.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(itens).receiveResult(escolha.intent, Activity.RESULT_OK, new Intent().setData(Galeria.arquivo("fachada.png", png(20, 20, Color.RED))));
        assertEquals("Formato de arquivo inválido: image/png", ShadowToast.getTextOfLatestToast());
        assertEquals("PDFs (+)", rotulo(itens, 1, R.id.btnMostrarPdfs));

        // Two valid picks, each with its own text, so each stored copy can be matched to its
        // source.
        for (String nome : new String[]{"projeto-andaime.pdf", "art-engenheiro.pdf"}) {
            escolha = tocarEPegar(itens, 1, R.id.btnNovoPdf);
            shadowOf(itens).receiveResult(escolha.intent, Activity.RESULT_OK, new Intent().setData(Galeria.arquivo(nome, ("%PDF-1.4 " + nome).getBytes())));
        }
        assertEquals("PDFs (2)", rotulo(itens, 1, R.id.btnMostrarPdfs));
        List<ChecklistValorAnexo> anexos = valor(itens, 1).getAnexos();
        assertEquals(2, anexos.size());
        File projeto = new File(anexos.get(0).getCaminho());
        // The stored name keeps the base name, adds an underscore part and keeps .pdf; the message
        // prints the name if the check fails.
        assertTrue(projeto.getName(), projeto.getName().startsWith("projeto-andaime_") && projeto.getName().endsWith(".pdf"));
        assertEquals("%PDF-1.4 projeto-andaime.pdf", new String(Files.readAllBytes(projeto.toPath())));
        // The first item gets no PDFs: attachments go only to the row that was tapped.
        assertTrue(valor(itens, 0).getAnexos().isEmpty());
    }

    @Test
    public void observacaoPorVozCompletaOTextoDoItem() {
        servidor = ServidorDeTeste.iniciar();
        ListagemChecklistValorActivity itens = abrirItens(projetoComChecklist(servidor).get());
        tocar(itens(itens), 1, R.id.btnMostrarObservacao);
        EditText obs = itens(itens).getChildAt(1).findViewById(R.id.txtObservacao);
        // Text already in the note, which the recognized speech must be appended to with a space
        // between.
        obs.setText("Escada");

        // no microphone permission yet: the app asks the host for it
        tocar(itens(itens), 1, R.id.btnVoz);
        // This test never calls hostComCameraEGaleria, so RECORD_AUDIO isn't granted yet; the tap
        // requests it with code 108 and makes no recognizer.
        assertEquals(108, shadowOf(itens).getLastRequestedPermission().requestCode);
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tocar(itens(itens), 1, R.id.btnVoz);
        ShadowSpeechRecognizer reconhecedor = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, reconhecedor.getLastRecognizerIntent().getAction());
        // Two partial results come first, then the final one; only the final text ends up in the
        // field, with no partial text left behind.
        reconhecedor.triggerOnPartialResults(falado("sem"));
        reconhecedor.triggerOnPartialResults(falado("sem corrimão"));
        reconhecedor.triggerOnResults(falado("sem corrimão"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Escada sem corrimão", obs.getText().toString());
        assertEquals("Escada sem corrimão", valor(itens, 1).getObservacao());
        // The first item's note stays empty, so the result went only to row 1.
        assertEquals("", valor(itens, 0).getObservacao());
    }

    /**
     * Builds the results Bundle a recognizer delivers: RESULTS_RECOGNITION with a single
     * candidate.
     */
    private static Bundle falado(String texto) {
        Bundle resultado = new Bundle();
        resultado.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new java.util.ArrayList<>(java.util.Collections.singletonList(texto)));
        return resultado;
    }

    /**
     * Formats a norm row as the text before " - " plus, when the count view is visible, a space
     * and the count; a row with count "3/8" gives "NR-18 3/8", and one with the count hidden gives
     * just "NR-35".
     */
    private static String norma(RecyclerView normas, int posicao) {
        View linha = normas.getChildAt(posicao);
        TextView quantidade = linha.findViewById(R.id.tvQuantidadeItens);
        return ((TextView) linha.findViewById(R.id.tvNorma)).getText().toString().split(" - ")[0]
                + (quantidade.getVisibility() == View.VISIBLE ? " " + quantidade.getText() : "");
    }

    /** The items of the first group of the norm at that position, expanded on its screen. */
    private static ChecklistGrupoActivity abrirGrupos(ListagemNormasActivity normas, int posicao) {
        // Opening a norm starts ChecklistGrupoActivity, built here from the intent the list
        // started.
        lista(normas, R.id.rvItens).getChildAt(posicao).performClick();
        ChecklistGrupoActivity grupos = Robolectric.buildActivity(ChecklistGrupoActivity.class, proxima(normas, ChecklistGrupoActivity.class)).setup().get();
        ExpandableListView elv = grupos.findViewById(R.id.elvGrupos);
        // Expands the first group and lays the list out, so the group row comes first in
        // getChildAt and its items follow.
        elv.expandGroup(0);
        elv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        elv.layout(0, 0, 1080, 4000);
        return grupos;
    }

    @Test
    public void normasDoAmbienteEItensDeUmGrupoNoModelo() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = projetoComChecklist(servidor).get();
        // The edit button leads to the template side: environments, their norms, and the groups of
        // items of each.
        clicar(principal, R.id.btnEditarChecklist);
        ListagemSetoresActivity modelo = Robolectric.buildActivity(ListagemSetoresActivity.class, proxima(principal, ListagemSetoresActivity.class)).setup().get();
        RecyclerView setores = lista(modelo, R.id.rvSetores);
        String ambiente = ((TextView) setores.getChildAt(0).findViewById(R.id.tvSetor)).getText().toString();
        setores.getChildAt(0).performClick();
        Intent intentNormas = proxima(modelo, ListagemNormasActivity.class);
        // Kept for the final server check, which matches template records by environment id.
        String idSetor = intentNormas.getStringExtra("id_setor");
        // The controller is kept so the norms screen can be paused and resumed later, after which
        // the counts shown are reloaded.
        ActivityController<ListagemNormasActivity> telaNormas = Robolectric.buildActivity(ListagemNormasActivity.class, intentNormas).setup();
        ListagemNormasActivity normas = telaNormas.get();
        assertEquals(ambiente, normas.getTitle().toString());
        RecyclerView rv = lista(normas, R.id.rvItens);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("NR-06 3/3", norma(rv, 0));
        assertEquals("NR-18 3/8", norma(rv, 1));
        assertEquals("NR-35", norma(rv, 2));

        // the search keeps the norms whose name has the text; one that none has leaves the list empty
        SearchView busca = (SearchView) shadowOf(normas).getOptionsMenu().findItem(R.id.menu_buscar).getActionView();
        // Each query filters without blocking, so aguardar polls until the list reflects it;
        // "Altura" leaves only NR-35.
        busca.setQuery("Altura", false);
        aguardar("a busca", () -> lista(normas, R.id.rvItens).getAdapter().getItemCount() == 1);
        assertEquals("NR-35", norma(lista(normas, R.id.rvItens), 0));
        busca.setQuery("NR-99", false);
        // With no match, the empty-list text shows instead of rows.
        aguardar("a busca vazia", () -> normas.findViewById(R.id.txtListaVazia).getVisibility() == View.VISIBLE);
        busca.setQuery("", false);
        // Clearing the query brings all three norms back.
        aguardar("a lista inteira", () -> lista(normas, R.id.rvItens).getAdapter().getItemCount() == 3);

        // NR-06: one item leaves the environment's template
        ChecklistGrupoActivity grupos = abrirGrupos(normas, 0);
        assertEquals(ambiente, grupos.getTitle().toString());
        ExpandableListView elv = grupos.findViewById(R.id.elvGrupos);
        // Four children after expanding: the group row plus its three items, matching NR-06 3/3.
        assertEquals(4, elv.getChildCount());
        // Unticks the item at child index 2; back with a pending change asks whether to save, and
        // the positive button saves and closes.
        elv.getChildAt(2).findViewById(R.id.ivCheckbox).performClick();
        grupos.onBackPressed();
        botaoDialogo(DialogInterface.BUTTON_POSITIVE);
        assertTrue(grupos.isFinishing());

        // NR-35: its first group goes in whole
        grupos = abrirGrupos(normas, 2);
        ((ExpandableListView) grupos.findViewById(R.id.elvGrupos)).getChildAt(0).findViewById(R.id.ivCheckbox).performClick();
        // Child 0 is the group row, whose box adds all its items; saving from the menu closes the
        // screen once the write is done, which aguardar waits for.
        shadowOf(grupos).clickMenuItem(R.id.menu_salvar);
        aguardar("a gravação", grupos::isFinishing);

        // Pause and resume make the screen reload: NR-06 drops to 2/3 after one untick, NR-35
        // shows 3/3 after its whole group, NR-18 stays as it was.
        telaNormas.pause().resume();
        rv = lista(normas, R.id.rvItens);
        assertEquals("NR-06 2/3", norma(rv, 0));
        assertEquals("NR-18 3/8", norma(rv, 1));
        assertEquals("NR-35 3/3", norma(rv, 2));

        // the template goes to the server with the environment's groups and their items
        shadowOf(modelo).clickMenuItem(R.id.menu_exportacao);
        // Exporting sends the template; the store is polled until the group with the first id
        // holds three items, then the group with the second id must hold exactly the two ids
        // listed, in that order.
        aguardar("o modelo no servidor", () -> modeloNoServidor(idSetor, "20000000-0000-4000-8000-000000003501").size() == 3);
        assertEquals(Arrays.asList("30000000-0000-4000-8000-000000060101", "30000000-0000-4000-8000-000000060103"),
                modeloNoServidor(idSetor, "20000000-0000-4000-8000-000000000601"));
    }

    /**
     * Builds a gallery answer of quantidade grey 16 by 12 PNGs named prefixo0.png, prefixo1.png
     * and on, as one ClipData; a quantidade under 1 still gives one picture.
     */
    private static Intent fotos(String prefixo, int quantidade) throws IOException {
        ClipData clip = ClipData.newRawUri("fotos", Galeria.arquivo(prefixo + "0.png", png(16, 12, Color.GRAY)));
        for (int i = 1; i < quantidade; i++) {
            clip.addItem(new ClipData.Item(Galeria.arquivo(prefixo + i + ".png", png(16, 12, Color.GRAY))));
        }
        Intent escolhidas = new Intent();
        escolhidas.setClipData(clip);
        return escolhidas;
    }

    @Test
    public void ambienteQueExigeFotoNoOkEObservacaoNoNa() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        ListagemChecklistValorActivity itens = abrirItens(projetoComChecklist(servidor).get());
        hostComCameraEGaleria();
        // the environment's settings as the operator made them on the server
        Setor setor = new SetorGrupoService().localizar(UUID.fromString(itens.getIntent().getStringExtra("id_setor_grupo"))).getSetor();
        // Turns on two rules of the environment directly in the local database, after the screen
        // opened: OK needs a photo, and N/A needs a note.
        setor.setImagemObrigatoriaConformidade(true);
        setor.setObservacaoObrigatoriaNaoAplicavel(true);
        DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), Setor.class).update(setor);

        // "not applicable" asks for a note and opens its tab
        tocar(itens(itens), 1, R.id.btnNA);
        // N/A shows the required-note message and opens that row's note tab.
        assertEquals(itens.getString(R.string.observacao_obrigatoria_nao_aplicavel), mensagem(itens));
        assertEquals(View.VISIBLE, itens(itens).getChildAt(1).findViewById(R.id.llObs).getVisibility());

        // "OK" asks for a photo: "always open the camera" opens it now
        tocar(itens(itens), 0, R.id.btnOK);
        // OK with the photo rule asks first, in a dialog titled with
        // imagem_obrigatoria_conformidade.
        AlertDialog pergunta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(itens.getString(R.string.imagem_obrigatoria_conformidade), shadowOf(pergunta).getTitle().toString());
        // The positive button opens the camera now and, as the end of the test shows, stops the
        // question from being asked again.
        pergunta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = shadowOf(itens).getNextStartedActivityForResult();
        assertEquals(100, camera.requestCode);
        Files.write(new File(itens.getIntent().getStringExtra("caminhoImagem")).toPath(), png(64, 48, Color.BLUE));
        shadowOf(itens).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("Fotos (1)", rotulo(itens, 0, R.id.btnMostrarImagens));
        // With the photo in, the item is stored as OK.
        assertEquals("OK", valor(itens, 0).getValorString());

        // the only photo of an item that is OK can't be removed
        medir(itens(itens).getChildAt(0).findViewById(R.id.rvFotos)).getChildAt(0).performClick();
        // The positive button of the photo's dialog removes; with the photo rule on, removing the
        // only photo of an OK item is refused with a toast and the photo stays.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("O parâmetro de imagem obrigatória está preenchido, não é possível remover todas as imagens.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, valor(itens, 0).getImagens().size());

        // the choice is kept: the next "OK" goes straight to the camera
        ShadowAlertDialog.reset();
        ShadowActivity.IntentForResult outra = tocarEPegar(itens, 2, R.id.btnOK);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(100, outra.requestCode);
    }

    @Test
    public void limiteDeFotosDoItemEArquivoGrandeDemais() throws IOException {
        servidor = ServidorDeTeste.iniciar();
        ListagemChecklistValorActivity itens = abrirItens(projetoComChecklist(servidor).get());
        hostComCameraEGaleria();
        tocar(itens(itens), 0, R.id.btnMostrarImagens);

        // eleven pictures at once are more than an item takes
        ShadowActivity.IntentForResult galeria = tocarEPegar(itens, 0, R.id.btnNovaFotoGaleria);
        // Eleven pictures in one pick exceed the limit of ten; the whole pick is refused, not cut
        // down to ten, so the label stays "(+)".
        shadowOf(itens).receiveResult(galeria.intent, Activity.RESULT_OK, fotos("demais", 11));
        assertEquals("Limite de 10 imagens atingido.", ShadowToast.getTextOfLatestToast());
        assertEquals("Fotos (+)", rotulo(itens, 0, R.id.btnMostrarImagens));
        galeria = tocarEPegar(itens, 0, R.id.btnNovaFotoGaleria);
        // Exactly ten are accepted.
        shadowOf(itens).receiveResult(galeria.intent, Activity.RESULT_OK, fotos("forma", 10));
        assertEquals("Fotos (10)", rotulo(itens, 0, R.id.btnMostrarImagens));

        // at the limit the camera and the gallery refuse before they open
        ShadowToast.reset();
        // At ten photos, camera and gallery taps show the limit toast and start no intent, so
        // tocarEPegar returns null.
        assertNull(tocarEPegar(itens, 0, R.id.btnNovaFotoCamera));
        assertEquals("Limite de 10 imagens atingido.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertNull(tocarEPegar(itens, 0, R.id.btnNovaFotoGaleria));
        assertEquals("Limite de 10 imagens atingido.", ShadowToast.getTextOfLatestToast());
        assertEquals(10, valor(itens, 0).getImagens().size());

        // removing one frees a place: the camera opens again
        String removida = valor(itens, 0).getImagens().get(0).getCaminho();
        // The removed photo's path, kept above, must no longer exist: removal deletes the file
        // along with the record, and the count drops to nine.
        medir(itens(itens).getChildAt(0).findViewById(R.id.rvFotos)).getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fotos (9)", rotulo(itens, 0, R.id.btnMostrarImagens));
        assertFalse(new File(removida).exists());
        assertEquals(100, tocarEPegar(itens, 0, R.id.btnNovaFotoCamera).requestCode);

        // a PDF over 5 MB is refused
        tocar(itens(itens), 1, R.id.btnMostrarPdfs);
        ShadowActivity.IntentForResult escolha = tocarEPegar(itens, 1, R.id.btnNovoPdf);
        // 6 MB of zeros as planta.pdf; the screen reads the size from Galeria.query, and the
        // message is formatted with 6f as the file's size and 5 as the limit.
        shadowOf(itens).receiveResult(escolha.intent, Activity.RESULT_OK, new Intent().setData(Galeria.arquivo("planta.pdf", new byte[6 * 1024 * 1024])));
        assertEquals(itens.getString(R.string.erro_tamanho_arquivo_invalido_variavel, 6f, 5), ShadowToast.getTextOfLatestToast());
        assertEquals("PDFs (+)", rotulo(itens, 1, R.id.btnMostrarPdfs));
    }

    @Test
    public void semGravadorNoAparelhoOAudioEGravadoNaPropriaTela() throws InterruptedException {
        servidor = ServidorDeTeste.iniciar();
        ListagemChecklistValorActivity itens = abrirItens(projetoComChecklist(servidor).get());
        hostComCameraEGaleria();
        // no app answers the recording request
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent no app resolves fails, and no recorder is
        // registered, so the record tap falls back to a recording dialog inside the screen.
        tocar(itens(itens), 0, R.id.btnMostrarAudios);

        // No intent was queued; the recording dialog is what appeared instead.
        assertNull(tocarEPegar(itens, 0, R.id.btnNovoAudio));
        AlertDialog gravacao = ShadowAlertDialog.getLatestAlertDialog();
        TextView estado = gravacao.findViewById(R.id.txtGravacao);
        // The record button toggles: its first tap starts recording, and the status text then
        // offers to stop.
        gravacao.findViewById(R.id.ibtnGravacao).performClick();
        assertEquals(itens.getString(R.string.parar_gravacao), estado.getText().toString());

        // OK while recording is refused and the dialog stays
        gravacao.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(itens.getString(R.string.gravacao_em_andamento), ShadowToast.getTextOfLatestToast());
        assertTrue(gravacao.isShowing());

        gravacao.findViewById(R.id.ibtnGravacao).performClick();
        assertEquals(itens.getString(R.string.iniciar_gravacao), estado.getText().toString());

        // a second take in the same dialog goes to its own file (named by the second); the first one stays
        Thread.sleep(1000);
        // Start and stop at once; OK then closes the dialog and both takes are stored as separate
        // files.
        gravacao.findViewById(R.id.ibtnGravacao).performClick();
        gravacao.findViewById(R.id.ibtnGravacao).performClick();
        gravacao.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(gravacao.isShowing());
        assertEquals("Áudios (1)", rotulo(itens, 0, R.id.btnMostrarAudios));
        List<ChecklistValorAudio> audios = valor(itens, 0).getAudios();
        assertEquals(2, audios.size());
        assertNotEquals(audios.get(0).getCaminho(), audios.get(1).getCaminho());
        // The in-screen recorder saves .mp4 files.
        assertTrue(audios.get(0).getCaminho().endsWith(".mp4"));
    }

    @Test
    public void aparelhoSemCameraSemMicrofoneEFalaNaoReconhecida() {
        servidor = ServidorDeTeste.iniciar();
        ListagemChecklistValorActivity itens = abrirItens(projetoComChecklist(servidor).get());
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        pm.setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        // Only the audio permission is granted, and voice input still makes a recognizer with the
        // microphone feature off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // With the camera feature off, the tap shows camera_nao_disponivel and starts nothing; the
        // recorder behaves the same way with the microphone off.
        assertNull(tocarEPegar(itens, 0, R.id.btnNovaFotoCamera));
        assertEquals(itens.getString(R.string.camera_nao_disponivel), ShadowToast.getTextOfLatestToast());
        assertNull(tocarEPegar(itens, 0, R.id.btnNovoAudio));
        assertEquals(itens.getString(R.string.microfone_nao_disponivel), ShadowToast.getTextOfLatestToast());

        tocar(itens(itens), 0, R.id.btnMostrarObservacao);
        tocar(itens(itens), 0, R.id.btnVoz);
        ShadowSpeechRecognizer reconhecedor = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // ERROR_NO_MATCH is shown as a message, and the note stays empty.
        reconhecedor.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nenhum resultado de reconhecimento corresponde.", mensagem(itens));
        assertEquals("", valor(itens, 0).getObservacao());
        assertTrue(valor(itens, 0).getImagens().isEmpty() && valor(itens, 0).getAudios().isEmpty());
    }

    @Test
    public void gruposDoModeloSoSeGravamQuandoConfirmados() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = projetoComChecklist(servidor).get();
        clicar(principal, R.id.btnEditarChecklist);
        ListagemSetoresActivity modelo = Robolectric.buildActivity(ListagemSetoresActivity.class, proxima(principal, ListagemSetoresActivity.class)).setup().get();
        lista(modelo, R.id.rvSetores).getChildAt(0).performClick();
        ActivityController<ListagemNormasActivity> telaNormas = Robolectric.buildActivity(ListagemNormasActivity.class, proxima(modelo, ListagemNormasActivity.class)).setup();

        // nothing changed: back leaves without asking
        ChecklistGrupoActivity grupos = abrirGrupos(telaNormas.get(), 1);
        // Resetting the dialogs first lets a null latest dialog prove that back on an unchanged
        // NR-18 asked nothing.
        ShadowDialog.reset();
        grupos.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(grupos.isFinishing());

        // the group's box clears all its items; "no" leaves them as they were
        grupos = abrirGrupos(telaNormas.get(), 1);
        ExpandableListView elv = grupos.findViewById(R.id.elvGrupos);
        // The group row's box clears every item; the list is laid out again so row 1 shows its new
        // ic_checkbox drawable.
        elv.getChildAt(0).findViewById(R.id.ivCheckbox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        elv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        elv.layout(0, 0, 1080, 4000);
        assertEquals(R.drawable.ic_checkbox, shadowOf(((ImageView) elv.getChildAt(1).findViewById(R.id.ivCheckbox)).getDrawable()).getCreatedFromResId());
        grupos.onBackPressed();
        // The negative answer to the save question discards and closes; after the reload NR-18
        // still shows 3/8.
        botaoDialogo(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(grupos.isFinishing());

        telaNormas.pause().resume();
        assertEquals("NR-18 3/8", norma(lista(telaNormas.get(), R.id.rvItens), 1));
    }

    /** The items the server holds in the environment's template for that group. */
    private List<String> modeloNoServidor(String idSetor, String idGrupo) {
        // Walks every setor_grupo record in the server's store and, for those matching both ids,
        // collects the ids under checklistsModelo; path() returns a missing node instead of null,
        // so records without those fields need no null check.
        List<String> itens = new java.util.ArrayList<>();
        for (ObjectNode grupo : servidor.loja().todos("setor_grupo")) {
            if (idSetor.equals(grupo.path("setor").path("id").asText()) && idGrupo.equals(grupo.path("grupo").path("id").asText())) {
                grupo.path("checklistsModelo").forEach(item -> itens.add(item.path("id").asText()));
            }
        }
        // Empty when no record matches; several matching records would have their items joined in
        // store order.
        return itens;
    }
}
