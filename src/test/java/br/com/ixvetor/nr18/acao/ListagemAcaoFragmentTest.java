/*
 * Robolectric tests for the action plan screens, run against a local test server whose JSON store
 * (loja) each test seeds and later inspects. Every test starts the server, signs up and enters,
 * creates a project, and then drives the list and the CadastroAcaoActivity form through helpers
 * shared with other test classes. Order matters in these flows: the project must be exported
 * before its actions reach the server, and cameraEGaleria must run before a photo button is
 * tapped. Several helpers here are static and package-visible so other tests can reuse them. The
 * server kept in the field is stopped after each test.
 */
package br.com.ixvetor.nr18.acao;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.abrir;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.linha;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.trabalhadoresNoServidor;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.devolver;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.salvar;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.tocarLinha;
import static br.com.ixvetor.nr18.ips.IpsListagemFragmentTest.abrirMenu;
import static br.com.ixvetor.nr18.ips.IpsListagemFragmentTest.criarProjeto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.DaoManager;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.DesenhoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.activity.PrincipalActivity;
import br.com.ixvetor.nr18.activity.SearchableItemChecklistActivity;
import br.com.ixvetor.nr18.activity.SearchableUsuarioActivity;
import br.com.ixvetor.nr18.checklist.ChecklistService;
import br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity;
import br.com.ixvetor.nr18.dao.BaseHelper;
import br.com.ixvetor.nr18.trabalhador.Trabalhador;
import br.com.ixvetor.nr18.usuario.UsuarioService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import java.util.Date;
import java.util.UUID;

import javax.imageio.ImageIO;

import servidor.Loja;
import servidor.Servidor;

/**
 * The action plan list: actions of the project brought from v2/acoes, a new action recorded and
 * sent back with POST v2/acoes once the project itself is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ListagemAcaoFragmentTest {

    /**
     * Set only by tests that start a server; it stays null otherwise, which is why parar checks it
     * first.
     */
    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * Builds an action in the shape the server store holds. It gets a random id, a project and a
     * creator nested as objects that carry only an id, the new status, and dataCriacao converted
     * from the current Date. The list must fetch actions of this shape for the selected project.
     */
    private static ObjectNode acaoDoServidor(String idProjeto, String idUsuario, String oque) {
        ObjectNode acao = Loja.JSON.createObjectNode();
        acao.put("id", UUID.randomUUID().toString());
        acao.putObject("projeto").put("id", idProjeto);
        acao.putObject("usuarioCriacao").put("id", idUsuario);
        acao.put("oque", oque);
        acao.put("status", Acao.STATUS_NOVA);
        acao.set("dataCriacao", Loja.JSON.valueToTree(new Date()));
        return acao;
    }

    /** Users of the tenant that an operator linked to the selected project on the server. */
    static void equipeNoProjeto(Servidor servidor, String... nomes) {
        String tenant = Moblean.getClientePrincipal().getId().toString();
        String idProjeto = Moblean.getIdProjetoSelecionado().toString();
        for (String nome : nomes) {
            ObjectNode usuario = Loja.JSON.createObjectNode().put("id", UUID.randomUUID().toString()).put("nome", nome)
                    .put("login", nome.split(" ")[0].toLowerCase() + "@obra.com.br").put("ativo", true).put("idCliente", tenant);
            usuario.putObject("cliente").put("id", tenant);
            servidor.loja().salvar("usuario", tenant, usuario);
            servidor.loja().salvar("usuario_projeto", tenant, Loja.JSON.createObjectNode().put("idUsuario", usuario.path("id").asText()).put("idObra", idProjeto));
        }
    }

    /** The list's export of a project not yet sent: "Enviar" runs the project export first. */
    static void enviarProjeto(Activity principal) {
        // Exporting from the list first shows a warning dialog. Accepting it and idling the main
        // looper queues the start of ExportacaoActivity, which abrir then builds. The helper
        // returns only once the selected project reports itself as exported.
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        abrir(principal, ExportacaoActivity.class);
        aguardar("o projeto exportado", () -> Moblean.getProjetoSelecionado().isExportado());
    }

    /** Ticks rows of a multiple search (a long press starts the selection) and confirms it. */
    static void marcarEConfirmar(Activity chamador, Activity pesquisa, int idLinha, int... posicoes) {
        // Each position selects either the whole row (idLinha 0) or the child view with that id. A
        // plain click is used only when the long press is not handled.
        for (int posicao : posicoes) {
            View linha = linha(pesquisa, R.id.rvPesquisa, posicao);
            View alvo = idLinha == 0 ? linha : linha.findViewById(idLinha);
            if (!alvo.performLongClick()) {
                alvo.performClick();
            }
            // Idling after every tick lets the selection state settle before the next row is
            // touched.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The confirm action is looked for as a laid-out view first; if it is not in the window,
        // the menu item is fired instead. devolver then hands the search result back to the
        // caller.
        View confirmar = pesquisa.getWindow().getDecorView().findViewById(R.id.action_selection);
        if (confirmar != null) {
            confirmar.performClick();
        } else {
            shadowOf(pesquisa).clickMenuItem(R.id.action_selection);
        }
        shadowOf(Looper.getMainLooper()).idle();
        devolver(chamador, pesquisa);
    }

    /** Rows of a table on the device. */
    public static long quantos(Class<?> classe) {
        try {
            // Counts rows through an ORMLite DAO on the app's own connection. The checked
            // SQLException is rethrown unchecked so the helper can be called inside the lambdas
            // given to aguardar.
            return DaoManager.createDao(BaseHelper.getInstance().getConnectionSource(), classe).countOf();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A picture the gallery hands over: a small PNG file. */
    static Uri imagem(String nome) throws IOException {
        // Draws a 40×30 RGB image with one coloured pixel and writes it as PNG into the app cache
        // directory. Reusing a name overwrites the earlier file.
        BufferedImage figura = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        figura.setRGB(5, 5, 0xff8800);
        File arquivo = new File(RuntimeEnvironment.getApplication().getCacheDir(), nome + ".png");
        ImageIO.write(figura, "png", arquivo);
        return Uri.fromFile(arquivo);
    }

    /** The gallery's answer to the photo button: the picked pictures as clip data. */
    public static void escolherNaGaleria(Activity tela, int botao, int quantas) throws IOException {
        // The click must start an activity for result; the test takes that intent and answers it
        // with RESULT_OK. The answer carries quantas pictures named foto0 up to foto(quantas-1);
        // quantas 3, for example, yields foto0, foto1 and foto2. The first item is always created,
        // so quantas 0 still sends one picture.
        clicar(tela, botao);
        Intent escolha = shadowOf(tela).getNextStartedActivityForResult().intent;
        ClipData fotos = ClipData.newRawUri("fotos", imagem("foto0"));
        for (int i = 1; i < quantas; i++) {
            fotos.addItem(new ClipData.Item(imagem("foto" + i)));
        }
        Intent dados = new Intent();
        dados.setClipData(fotos);
        shadowOf(tela).receiveResult(escolha, Activity.RESULT_OK, dados);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device has a camera and a gallery app, and the user granted the app their permissions. */
    public static void cameraEGaleria() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName galeria = new ComponentName("com.exemplo.galeria", "com.exemplo.galeria.Escolher");
        pm.addActivityIfNotPresent(galeria);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataType("image/*");
        pm.addIntentFilterForActivity(galeria, filtro);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
    }

    @Test
    public void acaoComFotosParticipantesEnvolvidosEReferenciasVaiAoServidorEVolta() throws Exception {
        // Every field covered by this test goes to the server and then comes back: photos,
        // participants, involved workers and references.
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Bia Nunes", "bia@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Edifício Sol");
        abrirMenu(principal, R.id.nav_acao);
        enviarProjeto(principal);
        equipeNoProjeto(servidor, "Caio Lima", "Dora Melo");
        trabalhadoresNoServidor(servidor, "João Pedreiro", "Maria Armadora");
        // later on the app starts again: it brings the team, and the workers' list brings the workers
        PreferenceManager.getDefaultSharedPreferences(principal).edit().putLong("importar_projeto", 0).commit();
        Activity inicio = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        // Three users are expected: Bia, who is signed in, plus the two team members linked to the
        // project.
        aguardar("a equipe do projeto", () -> new UsuarioService().listByEstablishment("").size() == 3);
        abrirMenu(inicio, R.id.nav_trabalhadores);
        aguardar("os trabalhadores", () -> quantos(Trabalhador.class) == 2);
        cameraEGaleria();

        abrirMenu(inicio, R.id.nav_acao);
        // References are picked from checklist items, so the test waits until more than one is
        // present locally.
        aguardar("os itens de checklist", () -> new ChecklistService().contar() > 1);
        clicar(inicio, R.id.fabNovo);
        Activity cadastro = abrir(inicio, CadastroAcaoActivity.class);
        escrever(cadastro, R.id.txtOque, "Refazer escoramento da laje");
        // Eleven pictures exceed the limit of ten. The toast shows, and the whole pick is dropped,
        // leaving 0 photos rather than keeping the first ten.
        escolherNaGaleria(cadastro, R.id.btnNovaFotoGaleria, 11);
        assertEquals("Limite de 10 imagens atingido.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) cadastro.findViewById(R.id.rvFotos)).getAdapter().getItemCount());
        escolherNaGaleria(cadastro, R.id.btnNovaFotoGaleria, 2);
        assertEquals(2, ((RecyclerView) cadastro.findViewById(R.id.rvFotos)).getAdapter().getItemCount());

        // Each of these lists starts with one empty row whose field opens the matching search.
        // Picking two entries leaves three rows: the two choices plus the empty row for adding
        // more.
        linha(cadastro, R.id.rvParticipantes, 0).findViewById(R.id.txtParticipantes).performClick();
        marcarEConfirmar(cadastro, abrir(cadastro, SearchableUsuarioActivity.class), R.id.llUsuario, 0, 1);
        linha(cadastro, R.id.rvEnvolvidos, 0).findViewById(R.id.txtInvolved).performClick();
        marcarEConfirmar(cadastro, abrir(cadastro, TrabalhadorSearchableActivity.class), 0, 0, 1);
        linha(cadastro, R.id.rvReferencias, 0).findViewById(R.id.txtChecklist).performClick();
        marcarEConfirmar(cadastro, abrir(cadastro, SearchableItemChecklistActivity.class), R.id.llChecklistValor, 0, 1);
        assertEquals(3, ((RecyclerView) cadastro.findViewById(R.id.rvParticipantes)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) cadastro.findViewById(R.id.rvEnvolvidos)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) cadastro.findViewById(R.id.rvReferencias)).getAdapter().getItemCount());
        salvar(cadastro);
        devolver(inicio, cadastro);
        // The project was already exported at the start, so this menu action sends the action
        // directly without the warning dialog.
        shadowOf(inicio).clickMenuItem(R.id.menu_exportacao);

        aguardar("a ação no servidor", () -> !servidor.loja().todos("acoes").isEmpty());
        ObjectNode enviada = servidor.loja().todos("acoes").get(0);
        assertEquals("Refazer escoramento da laje", enviada.path("oque").asText());
        assertEquals(2, enviada.path("fotos").size());
        // The photo path now begins with http, so the server holds an uploaded address rather than
        // a path on the device.
        assertTrue(enviada.path("fotos").get(0).path("caminhoFoto").asText().startsWith("http"));
        assertEquals(2, enviada.path("participantes").size());
        assertEquals(2, enviada.path("involved").size());
        assertEquals(2, enviada.path("referencias").size());

        // Opened again, a photo kept by the server is downloaded before it opens for drawing.
        tocarLinha(inicio, R.id.recyclerView, 0);
        Activity edicao = abrir(inicio, CadastroAcaoActivity.class);
        // The negative button of the photo dialog chooses drawing. For a photo the server keeps,
        // the drawing screen starts only after the download, so the test waits for it and checks
        // that the file passed to it is not empty.
        linha(edicao, R.id.rvFotos, 0).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        aguardar("o desenho da foto baixada", () -> shadowOf(edicao).peekNextStartedActivity() != null);
        Intent desenho = shadowOf(edicao).getNextStartedActivity();
        assertEquals(DesenhoActivity.class.getName(), desenho.getComponent().getClassName());
        assertTrue(new File(desenho.getStringExtra("caminho_arquivo")).length() > 0);
    }

    @Test
    public void listaTrazAsAcoesDoProjetoEEnviaUmaNova() {
        servidor = ServidorDeTeste.iniciar();
        ActivityController<? extends Activity> controller = ServidorDeTeste.cadastrarEEntrar("Bia Nunes", "bia@obra.com.br", "segredo1");
        Activity principal = controller.get();
        criarProjeto(principal, "Edifício Sol");
        String idProjeto = Moblean.getIdProjetoSelecionado().toString();
        String tenant = Moblean.getClientePrincipal().getId().toString();
        String idUsuario = Moblean.getUsuarioLogado().getId().toString();
        // Two actions seeded for this project and user; the list has to fetch them when it opens.
        servidor.loja().salvar("acoes", tenant, acaoDoServidor(idProjeto, idUsuario, "Instalar guarda-corpo na laje 3"));
        servidor.loja().salvar("acoes", tenant, acaoDoServidor(idProjeto, idUsuario, "Sinalizar área de içamento"));

        Fragment fragment = abrirMenu(principal, R.id.nav_acao);
        RecyclerView lista = fragment.getView().findViewById(R.id.recyclerView);
        aguardar("as ações do servidor", () -> lista.getAdapter().getItemCount() == 2);

        clicar(principal, R.id.fabNovo);
        Activity cadastro = abrir(principal, CadastroAcaoActivity.class);
        // Saving with an empty "oque" field keeps the form open and puts the error on its
        // TextInputLayout.
        salvar(cadastro);
        assertFalse(cadastro.isFinishing());
        assertEquals("Informe o que será feito", ((TextInputLayout) cadastro.findViewById(R.id.tilOque)).getError());
        escrever(cadastro, R.id.txtOque, "Trocar extintor vencido");
        salvar(cadastro);
        assertTrue(cadastro.isFinishing());
        // Pausing and resuming the main screen reloads the list, which now shows the two fetched
        // actions plus the new one.
        controller.pause().resume();
        assertEquals(3, lista.getAdapter().getItemCount());

        // The project has not been sent yet: the app offers its export first.
        enviarProjeto(principal);
        // After enviarProjeto, the same menu action sends the pending action.
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);

        aguardar("a ação no servidor", () -> servidor.loja().todos("acoes").stream()
                .anyMatch(a -> "Trocar extintor vencido".equals(a.path("oque").asText())));
        ObjectNode enviada = servidor.loja().todos("acoes").stream()
                .filter(a -> "Trocar extintor vencido".equals(a.path("oque").asText())).findFirst().get();
        assertEquals(idProjeto, enviada.path("projeto").path("id").asText());
        // Three in total means the two seeded actions were not sent back as copies, and only the
        // new one was added.
        assertEquals(3, servidor.loja().todos("acoes").size());
    }

    /** Taps a photo of the action form and answers its dialog ("Excluir" or "Desenhar"). */
    private static void tocarFoto(Activity tela, int posicao, int botao) {
        // Idling after each click lets the dialog appear and then lets the chosen button's handler
        // run.
        linha(tela, R.id.rvFotos, posicao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fotoLocalSaiDaAcaoEFotoDoServidorFicaMarcadaComoExcluida() throws Exception {
        // Deleting a photo behaves in two ways: a photo the server knows is kept and marked as
        // deleted, while a photo only on the device is removed along with its file.
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Bia Nunes", "bia@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Edifício Sol");
        abrirMenu(principal, R.id.nav_acao);
        enviarProjeto(principal);
        cameraEGaleria();
        clicar(principal, R.id.fabNovo);
        Activity cadastro = abrir(principal, CadastroAcaoActivity.class);
        escrever(cadastro, R.id.txtOque, "Trocar tela de proteção");
        escolherNaGaleria(cadastro, R.id.btnNovaFotoGaleria, 2);
        salvar(cadastro);
        devolver(principal, cadastro);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        // Both conditions are checked together, so the wait ends only when the single action
        // arrives with both photos.
        aguardar("as fotos no servidor", () -> servidor.loja().todos("acoes").size() == 1
                && servidor.loja().todos("acoes").get(0).path("fotos").size() == 2);

        tocarLinha(principal, R.id.recyclerView, 0);
        Activity edicao = abrir(principal, CadastroAcaoActivity.class);
        RecyclerView fotos = edicao.findViewById(R.id.rvFotos);
        // A photo the server keeps stays in the list, marked as deleted.
        tocarFoto(edicao, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, fotos.getAdapter().getItemCount());
        escolherNaGaleria(edicao, R.id.btnNovaFotoGaleria, 1);
        // The photo picked from the gallery joins the end of the list, at position 2.
        assertEquals(3, fotos.getAdapter().getItemCount());
        // A photo only on the device opens for drawing at once, and its deletion removes it.
        tocarFoto(edicao, 2, DialogInterface.BUTTON_NEGATIVE);
        Intent desenho = shadowOf(edicao).getNextStartedActivity();
        assertEquals(DesenhoActivity.class.getName(), desenho.getComponent().getClassName());
        File local = new File(desenho.getStringExtra("caminho_arquivo"));
        assertTrue(local.exists());
        // Deleting the device-only photo takes it out of the list and removes its file from disk.
        tocarFoto(edicao, 2, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, fotos.getAdapter().getItemCount());
        assertFalse(local.exists());
        salvar(edicao);
        devolver(principal, edicao);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);

        // The wait ends once any photo on the server has a non-null excluidoEm. The checks that
        // follow require both photos to still be there, with exactly one of them marked.
        aguardar("a exclusão no servidor", () -> servidor.loja().todos("acoes").get(0).path("fotos").findValues("excluidoEm").stream()
                .anyMatch(e -> !e.isNull()));
        com.fasterxml.jackson.databind.JsonNode enviadas = servidor.loja().todos("acoes").get(0).path("fotos");
        assertEquals(2, enviadas.size());
        assertEquals(1, enviadas.findValues("excluidoEm").stream().filter(e -> !e.isNull()).count());
    }

    @Test
    public void fotoTocadaDepoisDeExcluirAAnteriorEAQueEstaNaLinha() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Bia Nunes", "bia@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Edifício Sol");
        abrirMenu(principal, R.id.nav_acao);
        cameraEGaleria();
        clicar(principal, R.id.fabNovo);
        Activity cadastro = abrir(principal, CadastroAcaoActivity.class);
        escolherNaGaleria(cadastro, R.id.btnNovaFotoGaleria, 2);
        RecyclerView fotos = cadastro.findViewById(R.id.rvFotos);
        // The second photo's path is read before the first is deleted, so the later check can
        // prove that the list shifted.
        String segunda = ((AcaoFotoAdapter) fotos.getAdapter()).getItens().get(1).getCaminhoFoto();
        tocarFoto(cadastro, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, fotos.getAdapter().getItemCount());
        // The photo left now heads the list: drawing opens that one.
        tocarFoto(cadastro, 0, DialogInterface.BUTTON_NEGATIVE);
        // After the first photo is deleted, position 0 must resolve to the photo that was second,
        // not to stale data for the removed one.
        assertEquals(segunda, shadowOf(cadastro).getNextStartedActivity().getStringExtra("caminho_arquivo"));
    }

    @Test
    public void acaoSemOrigemPerdeReferenciaEEnvolvidoEAPesquisaDeixaDeForaOsEscolhidos() throws Exception {
        // This test never calls enviarProjeto and gives the action no origin. Under those
        // conditions references can be removed, and the search leaves out entries already chosen.
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Bia Nunes", "bia@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Edifício Sol");
        trabalhadoresNoServidor(servidor, "João Pedreiro", "Maria Armadora");
        abrirMenu(principal, R.id.nav_trabalhadores);
        aguardar("os trabalhadores", () -> quantos(Trabalhador.class) == 2);
        abrirMenu(principal, R.id.nav_acao);
        aguardar("os itens de checklist", () -> new ChecklistService().contar() > 1);
        clicar(principal, R.id.fabNovo);
        Activity cadastro = abrir(principal, CadastroAcaoActivity.class);
        escrever(cadastro, R.id.txtOque, "Revisar andaimes");
        RecyclerView envolvidos = cadastro.findViewById(R.id.rvEnvolvidos);
        RecyclerView referencias = cadastro.findViewById(R.id.rvReferencias);

        linha(cadastro, R.id.rvEnvolvidos, 0).findViewById(R.id.txtInvolved).performClick();
        marcarEConfirmar(cadastro, abrir(cadastro, TrabalhadorSearchableActivity.class), 0, 0);
        // The name of the worker picked first, used later to show that the second search excludes
        // it.
        String escolhido = ((TextView) linha(cadastro, R.id.rvEnvolvidos, 0).findViewById(R.id.txtInvolved)).getText().toString();
        linha(cadastro, R.id.rvEnvolvidos, 1).findViewById(R.id.txtInvolved).performClick();
        Activity outros = abrir(cadastro, TrabalhadorSearchableActivity.class);
        // The search is opened with the ids already chosen (one here). Its first row must not be
        // the worker picked before.
        assertEquals(1, outros.getIntent().getStringArrayExtra("parametro_ids_registros_selecionados").length);
        assertTrue(!((TextView) linha(outros, R.id.rvPesquisa, 0).findViewById(R.id.tvDescricao)).getText().toString().equals(escolhido));
        marcarEConfirmar(cadastro, outros, 0, 0);
        // Three rows: the two chosen workers plus the empty row for adding more.
        assertEquals(3, envolvidos.getAdapter().getItemCount());
        linha(cadastro, R.id.rvEnvolvidos, 0).findViewById(R.id.imgRemover).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, envolvidos.getAdapter().getItemCount());

        // Without an origin the references can be taken out: the empty row stays to add others.
        linha(cadastro, R.id.rvReferencias, 0).findViewById(R.id.txtChecklist).performClick();
        marcarEConfirmar(cadastro, abrir(cadastro, SearchableItemChecklistActivity.class), R.id.llChecklistValor, 0, 1);
        // Two rounds: each taps the first reference and answers its dialog with the negative
        // button, which removes that reference. After both rounds only the empty row is left.
        for (int i = 0; i < 2; i++) {
            linha(cadastro, R.id.rvReferencias, 0).findViewById(R.id.txtChecklist).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, referencias.getAdapter().getItemCount());
        assertEquals("", ((TextView) linha(cadastro, R.id.rvReferencias, 0).findViewById(R.id.txtChecklist)).getText().toString());
        salvar(cadastro);
        devolver(principal, cadastro);

        // The stored action keeps only the worker that was not removed. Its empty reference row is
        // not saved as a reference.
        Acao gravada = new AcaoService().listarAtivosDoProjeto("").get(0);
        assertEquals(1, gravada.getInvolved().size());
        assertTrue(!escolhido.equals(gravada.getInvolved().iterator().next().getEmployee().getNome()));
        assertEquals(0, gravada.getReferencias().size());
    }
}
