package br.com.ixvetor.nr18.trabalhador;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.CadastroFuncionarioActivity;
import br.com.ixvetor.nr18.activity.ConfiguracaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Obra;
import br.com.ixvetor.nr18.components.AutoCompleteTextViewDropDown;
import br.com.ixvetor.nr18.projeto.ProjetoActivity;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import servidor.Loja;
import servidor.Servidor;

/**
 * The workers' jobs from the launcher against the backend replacement: the list and its sync
 * (refresh, refresh all, export), the doctors' and instructors' reload, the worker form, the worker
 * picker and the badge link.
 */
@RunWith(RobolectricTestRunner.class)
public class TrabalhadorListagemFragmentTest {

    private Servidor servidor;
    private Activity principal;

    /** WorkManager runs work only in the app's main process, which Robolectric leaves unnamed. */
    @Before
    public void processo() {
        ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().getApplicationInfo().processName);
    }

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** Signs up and creates the first project, as a new user does. */
    private Obra entrarComProjeto(String projeto) {
        servidor = ServidorDeTeste.iniciar();
        principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, projeto);
        return Moblean.getProjetoSelecionado();
    }

    /** Picks a drawer item of the main screen as the user does, and lets the drawer close. */
    public static void menu(Activity principal, int item) {
        DrawerLayout drawer = principal.findViewById(R.id.drawerPrincipal);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        NavigationView navigation = principal.findViewById(R.id.navPrincipal);
        if (navigation.getMenu().findItem(item) == null) {
            navigation.getHeaderView(0).findViewById(R.id.btnMostrarProjetos).performClick();
        }
        navigation.getMenu().performIdentifierAction(item, 0);
        // Robolectric does not draw, so the closing slide never ends: it ends here at once.
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen of the given class that the activity started (skipping permission requests). */
    public static Intent proxima(Activity activity, Class<?> classe) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(classe.getName())));
        assertNotNull("nenhuma " + classe.getSimpleName(), intent);
        return intent;
    }

    /** Hands a finished screen's result back to the screen that started it. */
    public static void devolver(Activity chamador, Intent intent, Activity chamada) {
        shadowOf(chamador).receiveResult(intent, shadowOf(chamada).getResultCode(), shadowOf(chamada).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates a project through the drawer's "criar estabelecimento" and the project wizard. */
    public static void criarProjeto(Activity principal, String nome) {
        menu(principal, R.id.nav_criar_projeto);
        Intent intent = proxima(principal, ProjetoActivity.class);
        Activity projeto = Robolectric.buildActivity(ProjetoActivity.class, intent).setup().get();
        escrever(projeto, R.id.txtNome, nome);
        clicar(projeto, R.id.btnContinuar);
        AutoCompleteTextViewDropDown empregador = projeto.findViewById(R.id.txtEmpregador);
        ListView lista = new ListView(projeto);
        lista.setAdapter(empregador.getAdapter());
        empregador.getOnItemClickListener().onItemClick(lista, null, lista.getCount() - 1, 0);
        clicar(projeto, R.id.btnContinuar);
        ((RadioGroup) projeto.findViewById(R.id.rgTipos)).check(0);
        clicar(projeto, R.id.btnContinuar);
        escrever(projeto, R.id.txtEndereco, "Rua das Obras, 100");
        clicar(projeto, R.id.btnFinalizar);
        aguardar("o projeto " + nome, projeto::isFinishing);
        devolver(principal, intent, projeto);
    }

    /** A worker as the web system registers it on the server. */
    private ObjectNode noServidor(String nome, String matricula, String papeis, Obra projeto) {
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", UUID.randomUUID().toString());
        doc.put("nome", nome);
        doc.put("matricula", matricula);
        doc.put("papeis", papeis);
        doc.putObject("projeto").put("id", projeto.getId().toString());
        return servidor.loja().salvar("trabalhadores", Moblean.getClientePrincipal().getId().toString(), doc);
    }

    private ObjectNode doServidor(UUID id) {
        return servidor.loja().buscar("trabalhadores", Moblean.getClientePrincipal().getId().toString(), id.toString());
    }

    /** The rows the list shows: name, details and whether the not-synced mark is up. */
    static List<String> linhas(Activity activity, int idLista) {
        RecyclerView lista = activity.findViewById(idLista);
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 20000);
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            View linha = lista.getChildAt(i);
            TextView detalhe = linha.findViewById(R.id.tvDetalhe);
            linhas.add(((TextView) linha.findViewById(R.id.tvDescricao)).getText()
                    + (detalhe.getVisibility() == View.VISIBLE ? " | " + detalhe.getText() : "")
                    + (linha.findViewById(R.id.imgNaoSincronizado).getVisibility() == View.VISIBLE ? " *" : ""));
        }
        return linhas;
    }

    private static void clicarLinha(Activity activity, int idLista, int posicao) {
        linhas(activity, idLista);
        ((RecyclerView) activity.findViewById(idLista)).getChildAt(posicao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listaSincronizaOsTrabalhadoresDoProjetoAtualizaEAtualizaTodosOsProjetos() {
        Obra centro = entrarComProjeto("Obra Centro");
        noServidor("Rui Mendes", "0042", "trabalhador", centro);
        noServidor("Beatriz Lima", "0007", "trabalhador", centro);
        noServidor("Dra. Clara Reis", null, "medico", centro);
        criarProjeto(principal, "Obra Norte");
        Obra norte = Moblean.getProjetoSelecionado();
        noServidor("Caio Prado", "0100", "trabalhador", norte);

        menu(principal, R.id.nav_trabalhadores);
        aguardar("os trabalhadores da Obra Norte", () -> linhas(principal, R.id.rvItens).size() == 1);
        assertEquals(List.of("Caio Prado | Matrícula: 0100"), linhas(principal, R.id.rvItens));

        menu(principal, new br.com.ixvetor.nr18.dao.ObraDao().localizarPorId(centro.getId()).getId().hashCode());
        shadowOf(principal).clickMenuItem(R.id.menu_atualizar_todos);
        aguardar("os trabalhadores da Obra Centro", () -> linhas(principal, R.id.rvItens).size() == 2);
        assertEquals(List.of("Beatriz Lima | Matrícula: 0007", "Rui Mendes | Matrícula: 0042"), linhas(principal, R.id.rvItens));

        noServidor("Ana Paula Dias", "0055", "trabalhador", centro);
        shadowOf(principal).clickMenuItem(R.id.menu_atualizar);
        aguardar("o trabalhador novo", () -> linhas(principal, R.id.rvItens).size() == 3);
        assertEquals("Ana Paula Dias | Matrícula: 0055", linhas(principal, R.id.rvItens).get(0));
    }
}
