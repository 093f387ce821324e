/*
 * Covers ListagemSetoresActivity in its two modes, which the starting intent's action selects:
 * choosing environments for a new checklist, and editing the checklist template. Both tests begin
 * from ProjetosFragmentTest.projetoComChecklist, whose template lists three environments. Each
 * screen is driven by taking the intent it started, via proxima, and building the next activity
 * from that intent with Robolectric.
 */
package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.mensagem;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.botaoDialogo;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.projetoComChecklist;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.proxima;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.adapter.SetorAdapter;
import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.checklist.ChecklistHistoricoService;
import br.com.ixvetor.nr18.dao.ChecklistValorDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import servidor.Servidor;

/**
 * Starting a new checklist by choosing the environments, and editing the checklist template.
 */
@RunWith(RobolectricTestRunner.class)
public class ListagemSetoresActivityTest {

    /**
     * Started by each test and stopped in parar; it stays null if the test fails before starting
     * it.
     */
    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    private static void descartar(Activity principal) {
        // Opens the project details, presses the negative button of that dialog, then the positive
        // button of the dialog that follows. The first test shows that the current checklist is
        // gone afterwards.
        clicar(principal, R.id.tvVerDetalhes);
        botaoDialogo(DialogInterface.BUTTON_NEGATIVE);
        botaoDialogo(DialogInterface.BUTTON_POSITIVE);
    }

    private static String titulo() {
        // Reads the title of the most recent dialog through appcompat's alert title view, which
        // works for appcompat alert dialogs.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static RecyclerView lista(Activity activity) {
        RecyclerView rv = activity.findViewById(R.id.rvSetores);
        // Exact 1080x1920 measure and layout passes make the RecyclerView create its row views,
        // which getChildAt and the row clicks need.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    @Test
    public void novoChecklistComOsAmbientesEscolhidos() {
        servidor = ServidorDeTeste.iniciar();
        ActivityController<? extends Activity> controle = projetoComChecklist(servidor);
        Activity principal = controle.get();

        // GPS on and no location permission: the app asks for it, and the host grants it.
        clicar(principal, R.id.btnNovo);
        assertEquals(principal.getString(R.string.titulo_permissao_localizacao), titulo());
        botaoDialogo(DialogInterface.BUTTON_POSITIVE);
        // With the permission granted, the next tap on btnNovo skips the permission dialog and
        // reaches the checklist rule.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // The current checklist was never exported: a new one is refused.
        clicar(principal, R.id.btnNovo);
        assertEquals(principal.getString(R.string.nao_permitido_iniciar_checklist), titulo());
        botaoDialogo(DialogInterface.BUTTON_POSITIVE);

        descartar(principal);
        // After the discard, the creation field shows the not-loaded text, so a new checklist is
        // allowed from here.
        assertEquals("Criação: não carregada", ((TextView) principal.findViewById(R.id.tvDataCriacao)).getText().toString());

        clicar(principal, R.id.btnNovo);
        Intent intent = proxima(principal, ListagemSetoresActivity.class);
        // This action makes the list open in environment-choosing mode.
        assertEquals("action_start_checklist_choose_environment", intent.getAction());
        ListagemSetoresActivity escolha = Robolectric.buildActivity(ListagemSetoresActivity.class, intent).setup().get();
        RecyclerView rv = lista(escolha);
        SetorAdapter adapter = (SetorAdapter) rv.getAdapter();
        assertEquals(3, adapter.getItemCount());
        // The adapter's private action mode is read by reflection. Its subtitle is the selected
        // count, and all three environments start selected.
        ActionMode modo = ReflectionHelpers.getField(adapter, "actionMode");
        assertEquals("3", modo.getSubtitle().toString());

        // None chosen: the start is refused.
        CheckBox todos = ReflectionHelpers.getField(adapter, "checkBoxToolbar");
        // The toolbar's select-all checkbox toggles the whole list; from all selected it clears
        // them, so the count drops to 0.
        todos.performClick();
        assertEquals("0", modo.getSubtitle().toString());
        modo.getMenu().performIdentifierAction(R.id.action_selection, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Selecione pelo menos um ambiente", mensagem(escolha));

        // Two of the three environments.
        rv.getChildAt(0).performClick();
        rv.getChildAt(2).performClick();
        assertEquals("2", modo.getSubtitle().toString());
        modo.getMenu().performIdentifierAction(R.id.action_selection, 0);
        // The next screen is started only after the checklist is created, so this polls instead of
        // checking once.
        aguardar("o novo checklist", () -> shadowOf(escolha).peekNextStartedActivity() != null);

        Intent setores = proxima(escolha, SetoresActivity.class);
        // One id is passed per chosen environment. The DAO count over the latest history confirms
        // that the new checklist holds exactly those two.
        assertEquals(2, setores.getStringArrayExtra("idsPesquisa").length);
        ChecklistHistorico historico = new ChecklistHistoricoService().localizarUltimoHistorico(Moblean.getIdProjetoSelecionado());
        assertEquals(2, new ChecklistValorDao().contarSetor(historico));
        SetoresActivity tela = Robolectric.buildActivity(SetoresActivity.class, setores).setup().get();
        assertEquals(2, lista(tela).getAdapter().getItemCount());
    }

    @Test
    public void editarModeloAdicionaAmbienteEExportaParaOServidor() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = projetoComChecklist(servidor).get();

        clicar(principal, R.id.btnEditarChecklist);
        Intent intent = proxima(principal, ListagemSetoresActivity.class);
        assertEquals("action_edit_checklist_template", intent.getAction());
        ListagemSetoresActivity modelo = Robolectric.buildActivity(ListagemSetoresActivity.class, intent).setup().get();
        assertEquals(3, lista(modelo).getAdapter().getItemCount());

        // An environment without a name is refused and the dialog stays open.
        clicar(modelo, R.id.btnNovo);
        androidx.appcompat.app.AlertDialog dialogo = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // With an empty name, the positive button leaves the dialog showing and sets the
        // invalid-environment error on its input layout.
        botaoDialogo(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogo.isShowing());
        assertEquals(modelo.getString(R.string.erro_setor_invalido),
                ((com.google.android.material.textfield.TextInputLayout) dialogo.findViewById(R.id.tilSetor)).getError().toString());

        ((TextView) dialogo.findViewById(R.id.txtSetor)).setText("Almoxarifado");
        ((TextView) dialogo.findViewById(R.id.txtCodigo)).setText("AL-01");
        botaoDialogo(DialogInterface.BUTTON_POSITIVE);
        assertTrue(!dialogo.isShowing());
        // onResume is called directly to reload the list, which now has the three template
        // environments plus the new one.
        modelo.onResume();
        assertEquals(4, lista(modelo).getAdapter().getItemCount());

        shadowOf(modelo).clickMenuItem(R.id.menu_exportacao);
        // Polls the server's setor collection because the export runs in the background.
        aguardar("o ambiente no servidor", () -> servidor.loja().todos("setor").stream().anyMatch(s -> "Almoxarifado".equals(s.path("nome").asText())));
    }
}
