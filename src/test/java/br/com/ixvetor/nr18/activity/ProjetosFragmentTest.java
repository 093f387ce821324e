/*
 * Drives the main screen's checklist menu end to end in Robolectric, against a test server that
 * each test starts and the @After method stops. criarProjeto goes through the drawer and the
 * project wizard, then hands the wizard's result back to the main activity. continuar opens the
 * environments screen, closes its automatic import and pauses and resumes the main screen so it
 * shows the checklist's new state. projetoComChecklist chains sign-up, criarProjeto and continuar,
 * and the other screen tests reuse it along with proxima and botaoDialogo. Every wait goes through
 * aguardar with a described condition, because the app loads and syncs its data in the background.
 */
package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.components.AutoCompleteTextViewDropDown;
import br.com.ixvetor.nr18.projeto.ProjetoActivity;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import servidor.Servidor;

/**
 * The checklist menu (ProjetosFragment): the project's checklist status, starting, continuing and
 * discarding a checklist, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjetosFragmentTest {

    private Servidor servidor;

    @After
    public void parar() {
        // The field is set only once a test has started the server, so a test that fails before
        // that leaves it null and teardown must skip it.
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** Creates a project through the drawer's "Criar estabelecimento" and the project wizard. */
    static void criarProjeto(Servidor servidor, PrincipalActivity principal, String nome) {
        // The wizard's type step lists project types from the local database, so creation must
        // wait until those types have been synced; otherwise that step would have nothing to
        // choose.
        aguardar("os tipos de projeto", () -> !new br.com.ixvetor.nr18.dao.TipoProjetoDao().listar().isEmpty());
        NavigationView nav = principal.findViewById(R.id.navPrincipal);
        nav.getHeaderView(0).findViewById(R.id.btnMostrarProjetos).performClick();
        nav.getMenu().performIdentifierAction(R.id.nav_criar_projeto, 0);
        // The wizard is started for a result, and Robolectric does not launch started activities
        // itself, so its intent is taken from the shadow and the activity is built by hand from
        // it.
        Intent intent = shadowOf(principal).getNextStartedActivityForResult().intent;
        ProjetoActivity projeto = Robolectric.buildActivity(ProjetoActivity.class, intent).setup().get();
        escrever(projeto, R.id.txtNome, nome);
        clicar(projeto, R.id.btnContinuar);
        AutoCompleteTextViewDropDown empregador = projeto.findViewById(R.id.txtEmpregador);
        // The employer field is an autocomplete dropdown: showing the list and idling the main
        // looper lets its entries load, then the first entry is selected and completed as if
        // tapped.
        empregador.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        empregador.setListSelection(0);
        empregador.performCompletion();
        clicar(projeto, R.id.btnContinuar);
        ((RadioGroup) projeto.findViewById(R.id.rgTipos)).check(0);
        clicar(projeto, R.id.btnContinuar);
        escrever(projeto, R.id.txtEndereco, "Rua das Flores");
        clicar(projeto, R.id.btnFinalizar);
        // Creation counts as done only when the server holds an "obra" record with this name and
        // the wizard is finishing, so the result code and intent read next are final.
        aguardar("o projeto no servidor", () -> servidor.loja().todos("obra").stream().anyMatch(o -> nome.equals(o.path("nome").asText()))
                && projeto.isFinishing());
        // Returns the wizard's result to the main activity with the same intent it was started
        // with, so the main screen handles the new project as its own request.
        shadowOf(principal).receiveResult(intent, shadowOf(projeto).getResultCode(), shadowOf(projeto).getResultIntent());
        // Waits for the new project's environments, counted for the project the app now has
        // selected, and then for the background updates the creation started, so later steps see a
        // settled state.
        aguardar("os ambientes do projeto", () -> new br.com.ixvetor.nr18.setor.SetorService().contarPorObra(Moblean.getProjetoSelecionado()) > 0);
        ServidorDeTeste.aguardarSegundoPlano("as atualizações do projeto novo");
    }

    /** The next screen the activity started for the given class, skipping host requests (permissions). */
    public static Intent proxima(Activity activity, Class<?> classe) {
        // Delegates to the worker listing test's helper so that every screen test skips host
        // requests the same way.
        return br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.proxima(activity, classe);
    }

    /** Taps a button of the dialog the app showed last. */
    static void botaoDialogo(int botao) {
        // Only the latest dialog is used. AppCompat and framework AlertDialogs share no button
        // API, so each type is cast on its own, and the main looper is idled afterwards so the
        // click's listener and any screen it opens have run before the caller checks.
        android.app.Dialog dialogo = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialogo instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialogo).getButton(botao).performClick();
        } else {
            ((android.app.AlertDialog) dialogo).getButton(botao).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void imprimir(View v) {
        // Debug aid that prints the id name and text of every visible TextView under v, depth
        // first; a view without a positive id prints an empty name.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) System.out.println("TXT " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + ": " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimir(((ViewGroup) v).getChildAt(i));
    }

    /** Signs up, creates a project and continues its first checklist (the automatic import); back on the checklist menu. */
    public static ActivityController<? extends Activity> projetoComChecklist(Servidor servidor) {
        // The controller is returned, not the activity, so callers can pause and resume the main
        // screen to make it show fresh data.
        ActivityController<? extends Activity> controle = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1");
        criarProjeto(servidor, (PrincipalActivity) controle.get(), "Obra Centro");
        continuar(controle);
        return controle;
    }

    /**
     * Taps OK on the import screen's "finished" dialog that carries this message. The users' update, run
     * beside the import, ends with a "finished" dialog of its own that may come first.
     */
    static void fecharImportacao(Activity imp, String mensagem) {
        // A one-slot array lets the lambda passed to aguardar record the matching dialog, since a
        // lambda can only capture effectively final locals.
        androidx.appcompat.app.AlertDialog[] fim = new androidx.appcompat.app.AlertDialog[1];
        aguardar("a importação", () -> {
            // Scans every shown dialog rather than the latest one, because the users' update
            // dialog may sit above the import's. A dialog matches only if it is still showing, has
            // an AppCompat title equal to the import-finished string and carries exactly this
            // message; if several match, the last one in the list wins.
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(androidx.appcompat.R.id.alertTitle) != null
                        && imp.getString(R.string.importacao_finalizada).equals(((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString())
                        && mensagem.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())) {
                    fim[0] = (androidx.appcompat.app.AlertDialog) d;
                }
            }
            return fim[0] != null;
        });
        // The finished dialog is closed with its neutral button, and idling the looper then lets
        // the import activity set its result.
        fim[0].getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "Continuar" on the checklist menu: the environments screen and its automatic import, then back. */
    static void continuar(ActivityController<? extends Activity> controle) {
        Activity principal = controle.get();
        clicar(principal, R.id.btnContinuar);
        // The main screen starts the environments screen, and that screen starts the import at
        // once, so both intents are taken from the shadows and both activities are built by hand.
        SetoresActivity setores = Robolectric.buildActivity(SetoresActivity.class, proxima(principal, SetoresActivity.class)).setup().get();
        Intent importacao = proxima(setores, ImportacaoActivity.class);
        ImportacaoActivity imp = Robolectric.buildActivity(ImportacaoActivity.class, importacao).setup().get();
        fecharImportacao(imp, "Importação realizada com sucesso!");
        // Returning the import's result to the environments screen makes it reload. The wait for
        // three items matches the three environments the tests expect a new project's first
        // checklist to hold.
        shadowOf(setores).receiveResult(importacao, shadowOf(imp).getResultCode(), shadowOf(imp).getResultIntent());
        aguardar("os ambientes importados", () -> ((androidx.recyclerview.widget.RecyclerView) setores.findViewById(R.id.rvSetores)).getAdapter().getItemCount() == 3);
        // Finishing the environments screen and cycling pause and resume on the main screen stands
        // in for going back, and the callers then read the menu's refreshed labels.
        setores.finish();
        controle.pause().resume();
    }

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void projetoNovoMostraOEstadoDoChecklistDepoisDeContinuar() {
        servidor = ServidorDeTeste.iniciar();
        ActivityController<? extends Activity> controle = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1");
        PrincipalActivity principal = (PrincipalActivity) controle.get();
        criarProjeto(servidor, principal, "Obra Centro");

        // Before the first continue the project only exists: the title carries "(novo)", no
        // creation date is loaded and the new and finish buttons stay hidden.
        assertEquals("Obra Centro (novo)", texto(principal, R.id.tvProjeto));
        assertEquals("Criação: não carregada", texto(principal, R.id.tvDataCriacao));
        assertEquals(View.GONE, principal.findViewById(R.id.btnNovo).getVisibility());
        assertEquals(View.GONE, principal.findViewById(R.id.btnFinalizar).getVisibility());

        continuar(controle);
        assertEquals("Obra Centro", texto(principal, R.id.tvProjeto));
        assertTrue(texto(principal, R.id.tvDataCriacao).startsWith("Criação: "));
        assertEquals("Exportação: não exportada", texto(principal, R.id.tvDataPreenchimento));
        // The summary comes from the first checklist the automatic import builds: one history,
        // three environments, five groups and 14 items out of the model's 14. Afterwards the
        // server holds exactly one checklist history.
        assertEquals("Histórico: 1\nAmbientes: 3\nGrupos: 5\nItens: 14 de 14 no modelo\n\nChecklists: 14", texto(principal, R.id.tvInformacoesCarregadas));
        assertEquals(View.VISIBLE, principal.findViewById(R.id.btnNovo).getVisibility());
        assertEquals(View.VISIBLE, principal.findViewById(R.id.btnFinalizar).getVisibility());
        assertEquals(1, servidor.loja().todos("checklist_historico").size());
    }

    @Test
    public void atualizarTrazOsNovosChecklistsEAmbientesDoServidor() {
        servidor = ServidorDeTeste.iniciar();
        ActivityController<? extends Activity> controle = projetoComChecklist(servidor);
        PrincipalActivity principal = (PrincipalActivity) controle.get();
        assertTrue(texto(principal, R.id.tvInformacoesCarregadas).endsWith("Checklists: 14"));

        // On the server: a new checklist item and a renamed environment of this project.
        com.fasterxml.jackson.databind.node.ObjectNode item = servidor.loja().todos("checklists").get(0).deepCopy();
        // The copied server item and each of its answers get new random ids, so saving stores a
        // new item instead of overwriting the original; the new description tells it apart.
        item.put("id", java.util.UUID.randomUUID().toString());
        item.put("descricao", "Os andaimes possuem guarda-corpo e rodapé.");
        for (com.fasterxml.jackson.databind.JsonNode resposta : item.withArray("respostas")) {
            ((com.fasterxml.jackson.databind.node.ObjectNode) resposta).put("id", java.util.UUID.randomUUID().toString());
        }
        servidor.loja().salvar("checklists", null, item);
        // Picks the first server environment whose project id matches the project selected on the
        // device, renames it and saves it under the main client's id.
        com.fasterxml.jackson.databind.node.ObjectNode setor = servidor.loja().todos("setor").stream()
                .filter(s -> s.path("projeto").path("id").asText().equals(Moblean.getIdProjetoSelecionado().toString())).findFirst().get();
        String idCliente = Moblean.getClientePrincipal().getId().toString();
        setor.put("nome", "Canteiro norte");
        servidor.loja().salvar("setor", idCliente, setor);

        // The refresh menu item must pull both changes: the waits check that the local checklist
        // count goes from 14 to 15 and that the renamed environment arrives, and pause and resume
        // then let the summary show 15.
        shadowOf(principal).clickMenuItem(R.id.menu_atualizar);
        aguardar("o novo checklist", () -> new br.com.ixvetor.nr18.checklist.ChecklistService().contar() == 15);
        aguardar("o ambiente renomeado", () -> new br.com.ixvetor.nr18.setor.SetorService().listarPorIdProjeto(Moblean.getIdProjetoSelecionado()).stream().anyMatch(s -> "Canteiro norte".equals(s.getNome())));
        controle.pause().resume();
        assertTrue(texto(principal, R.id.tvInformacoesCarregadas).endsWith("Checklists: 15"));
    }
}
