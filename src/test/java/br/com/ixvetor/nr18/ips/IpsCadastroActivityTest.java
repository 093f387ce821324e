/*
 * Robolectric tests that drive the IPS record screen from start to finish against a local test
 * server, which each test starts and the @After method stops. The static helpers stand in for the
 * system's screen handling: a click makes the caller queue an Intent, abrir builds the target
 * screen from that Intent, and devolver hands the finished screen's result back and then drains
 * the main looper. Each test signs up, creates a project, opens the IPS menu, and fills the record
 * through its child screens. gravarEEnviar then saves the record, accepts the export prompt, and
 * the test polls the server store until the record arrives.
 */
package br.com.ixvetor.nr18.ips;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.ServidorDeTeste.mensagem;
import static br.com.ixvetor.nr18.ips.IpsListagemFragmentTest.abrirMenu;
import static br.com.ixvetor.nr18.ips.IpsListagemFragmentTest.criarProjeto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.textfield.TextInputLayout;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.AssinaturaActivity;
import br.com.ixvetor.nr18.activity.CadastroRotaSegurancaActivityTest;
import br.com.ixvetor.nr18.activity.EncarregadoSearchableActivity;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.bean.Encarregado;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.setor.SetorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import servidor.Servidor;

/**
 * Recording an IPS: the general tab, its findings, the executor's signature, saved and sent with
 * PUT v2/ips/{id}.
 */
@RunWith(RobolectricTestRunner.class)
public class IpsCadastroActivityTest {

    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** Starts the screen that the caller started, as the system does. */
    public static Activity abrir(Activity chamador, Class<? extends Activity> classe) {
        // peek reads the queued Intent without removing it, so devolver can later pop the same
        // Intent with getNextStartedActivity and the queue stays in step.
        Intent intent = shadowOf(chamador).peekNextStartedActivity();
        // Fails here, at the launch, if the click opened a different screen than expected, rather
        // than later with a confusing error.
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        // setup() drives the screen through create, start and resume, so its views exist before
        // the test types into them.
        return Robolectric.buildActivity(classe, intent).setup().get();
    }

    /** Hands a finished screen's result back to its caller. */
    public static void devolver(Activity chamador, Activity tela) {
        // A result is only complete once the screen has called finish, so devolver refuses a
        // screen that is still open.
        assertTrue(tela.isFinishing());
        // This consumes the Intent that abrir only peeked at, so the next abrir sees the next
        // started screen; receiveResult uses that Intent to route the result code and data to the
        // caller's onActivityResult.
        Intent intent = shadowOf(chamador).getNextStartedActivity();
        shadowOf(chamador).receiveResult(intent, shadowOf(tela).getResultCode(), shadowOf(tela).getResultIntent());
        // Runs whatever onActivityResult posted to the main thread, such as view updates, before
        // the test checks the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void salvar(Activity tela) {
        // The save runs on the main thread once a helper thread posts it; the form disables its
        // "salvar" item until then.
        RoboMenuItem item = new RoboMenuItem(R.id.menu_salvar);
        // A fake menu item carrying the save id is passed to the screen's options handler, as a
        // real tap on the toolbar item would be.
        tela.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        aguardar("o salvamento", item::isEnabled);
    }

    public static void tocarLinha(Activity tela, int idLista, int posicao) {
        RecyclerView lista = tela.findViewById(idLista);
        // Rows are bound only after layout, so the test waits for the ViewHolder at posicao to
        // exist; without the wait, the lookup below could return null and the click would throw.
        aguardar("a linha " + posicao, () -> lista.findViewHolderForAdapterPosition(posicao) != null);
        lista.findViewHolderForAdapterPosition(posicao).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the finding form with fabNovo, types the worker count and saves, but does not call
     * devolver, so the caller can first check whether the form closed; with "0" it stays open.
     */
    private Activity apontamento(Activity cadastro, String efetivos) {
        clicar(cadastro, R.id.fabNovo);
        Activity tela = abrir(cadastro, IpsApontamentoCadastroActivity.class);
        escrever(tela, R.id.txtEfetivos, efetivos);
        salvar(tela);
        return tela;
    }

    /**
     * Saves the record; it is sent at once, but the project goes first: the app offers its export,
     * and then the list's export sends the record.
     */
    private static void gravarEEnviar(Activity principal, Activity cadastro) {
        salvar(cadastro);
        devolver(principal, cadastro);
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt must be the one asking for the project to be sent first; a different message
        // means the flow took another branch.
        assertEquals(cadastro.getString(R.string.envie_projeto_depois_exporte_novamente), ((android.widget.TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        // Accepting the prompt starts ExportacaoActivity, which abrir then builds.
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        abrir(principal, ExportacaoActivity.class);
        // The record can only be exported once its project is flagged as exported, so the test
        // waits for that flag before using the list's export menu.
        aguardar("o projeto exportado", () -> Moblean.getProjetoSelecionado().isExportado());
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
    }

    @Test
    public void encarregadoEscolhidoAssinaEAAssinaturaVaiAoServidor() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Caio Reis", "caio@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Galpão Norte");
        String tenant = Moblean.getClientePrincipal().getId().toString();
        abrirMenu(principal, R.id.nav_ips);
        // Opening the IPS menu syncs the sectors to the phone; if the test did not wait, the
        // sector search would be empty and tocarLinha at row 0 would time out.
        aguardar("os setores no aparelho", () -> !new SetorService().listarPorIdProjeto(Moblean.getIdProjetoSelecionado()).isEmpty());
        clicar(principal, R.id.fabNovo);
        Activity cadastro = abrir(principal, IpsCadastroActivity.class);
        clicar(cadastro, R.id.tvSetor);
        Activity setores = abrir(cadastro, br.com.ixvetor.nr18.setor.SearchableSetorActivity.class);
        tocarLinha(setores, R.id.rvPesquisa, 0);
        devolver(cadastro, setores);

        // the foreman is picked from the foreman list, where two are added first
        clicar(cadastro, R.id.tvEncarregado);
        Activity encarregados = abrir(cadastro, EncarregadoSearchableActivity.class);
        CadastroRotaSegurancaActivityTest.cadastrarEncarregados(encarregados, "Bruno Lima", "Carla Dias");
        // Row 1 is the second foreman added, which the next assertions confirm is "Carla Dias".
        tocarLinha(encarregados, R.id.rvEncarregados, 1);
        devolver(cadastro, encarregados);
        Encarregado escolhido = ((IpsCadastroActivity) cadastro).getIps().getEncarregado();
        assertEquals("Carla Dias", escolhido.getNome());
        assertEquals(escolhido.getNome(), ((android.widget.TextView) cadastro.findViewById(R.id.tvEncarregado)).getText().toString());

        // This menu item collects the chosen foreman's signature, and the signature screen shows
        // that foreman's name.
        shadowOf(cadastro).clickMenuItem(R.id.menu_assinatura);
        Activity assinatura = abrir(cadastro, AssinaturaActivity.class);
        assertEquals(escolhido.getNome(), ((android.widget.TextView) assinatura.findViewById(R.id.txtNomeAssinatura)).getText().toString());
        CadastroRotaSegurancaActivityTest.assinar(assinatura);
        devolver(cadastro, assinatura);
        // On the phone the signature is stored under a local name with this prefix; on the server
        // it becomes an address starting with "http" once uploaded, which is what the wait below
        // checks.
        assertTrue(((IpsCadastroActivity) cadastro).getIps().getCaminhoAssinaturaEncarregado().startsWith("assinatura-encarregado-"));

        ((ViewPager) cadastro.findViewById(R.id.vpIps)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        devolver(cadastro, apontamento(cadastro, "4"));
        gravarEEnviar(principal, cadastro);

        String idIps = ((IpsCadastroActivity) cadastro).getIps().getId().toString();
        // The wait requires both that the record exists and that its signature was uploaded,
        // because the record can arrive before the signature link is filled in.
        aguardar("a assinatura do encarregado no servidor", () -> servidor.loja().buscar("ips", tenant, idIps) != null
                && servidor.loja().buscar("ips", tenant, idIps).path("caminhoAssinaturaEncarregado").asText().startsWith("http"));
        ObjectNode ips = servidor.loja().buscar("ips", tenant, idIps);
        assertEquals(escolhido.getId().toString(), ips.path("encarregado").path("id").asText());
        // Only the foreman signed, so the executor signature field must be null or absent in the
        // stored JSON.
        assertTrue(ips.path("caminhoAssinaturaExecutor").isNull() || ips.path("caminhoAssinaturaExecutor").isMissingNode());
    }

    @Test
    public void depoisDeGirarATelaOsMesmosCamposSaoConferidosAoSalvar() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Caio Reis", "caio@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Galpão Norte");
        abrirMenu(principal, R.id.nav_ips);
        clicar(principal, R.id.fabNovo);
        org.robolectric.android.controller.ActivityController<IpsCadastroActivity> controle = Robolectric.buildActivity(
                IpsCadastroActivity.class, shadowOf(principal).peekNextStartedActivity()).setup();
        // recreate destroys and rebuilds the screen as a rotation does; the save must still check
        // the rebuilt screen's fields and show the same two errors as a screen that was never
        // rotated.
        controle.recreate();
        salvar(controle.get());
        assertEquals("É necessário inserir ao menos 1 apontamento para salvar.", mensagem(controle.get()));
        assertTrue(((TextInputLayout) controle.get().findViewById(R.id.tilSetor)).getError() != null);
    }

    @Test
    public void registroComSetorApontamentosEAssinaturaVaiAoServidor() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Caio Reis", "caio@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Galpão Norte");
        String tenant = Moblean.getClientePrincipal().getId().toString();
        String idProjeto = Moblean.getIdProjetoSelecionado().toString();
        // Waits for the server to hold sectors filtered by idObra for this project before the menu
        // is opened, so the sync on the phone has something to fetch.
        aguardar("os setores do projeto no servidor", () -> !servidor.loja().listar("setor", tenant, Map.of("idObra", idProjeto), null).isEmpty());
        abrirMenu(principal, R.id.nav_ips);
        aguardar("os setores no aparelho", () -> !new SetorService().listarPorIdProjeto(Moblean.getIdProjetoSelecionado()).isEmpty());

        clicar(principal, R.id.fabNovo);
        Activity cadastro = abrir(principal, IpsCadastroActivity.class);

        // Saved with no environment and no finding: both checks stop it.
        salvar(cadastro);
        assertFalse(cadastro.isFinishing());
        assertEquals("É necessário inserir ao menos 1 apontamento para salvar.", mensagem(cadastro));
        assertTrue(((TextInputLayout) cadastro.findViewById(R.id.tilSetor)).getError() != null);

        ((ViewPager) cadastro.findViewById(R.id.vpIps)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        clicar(cadastro, R.id.tvSetor);
        Activity setores = abrir(cadastro, br.com.ixvetor.nr18.setor.SearchableSetorActivity.class);
        tocarLinha(setores, R.id.rvPesquisa, 0);
        devolver(cadastro, setores);

        ((ViewPager) cadastro.findViewById(R.id.vpIps)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // No one observed: the finding stays open with the error on the field.
        Activity vazio = apontamento(cadastro, "0");
        assertFalse(vazio.isFinishing());
        // A finding with 0 workers stays open, with the required-count error on its field; typing
        // 5 and saving again closes it.
        assertEquals(cadastro.getString(R.string.defina_a_quantidade_de_efetivos), ((TextInputLayout) vazio.findViewById(R.id.tilEfetivos)).getError());
        escrever(vazio, R.id.txtEfetivos, "5");
        salvar(vazio);
        devolver(cadastro, vazio);
        // Two findings are recorded, with 5 and 3 workers, so the list adapter holds 2 items.
        devolver(cadastro, apontamento(cadastro, "3"));
        RecyclerView apontamentos = cadastro.findViewById(R.id.rvApontamentos);
        assertEquals(2, apontamentos.getAdapter().getItemCount());

        shadowOf(cadastro).clickMenuItem(R.id.menu_assinatura_executor);
        Activity assinatura = abrir(cadastro, br.com.ixvetor.nr18.activity.AssinaturaActivity.class);
        // The first child of llAssinatura is the drawing surface; one DOWN, MOVE, UP stroke from
        // (20,20) to (120,80) gives it a non-empty signature to save.
        View quadro = ((ViewGroup) assinatura.findViewById(R.id.llAssinatura)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t, and their event times step by 10 ms, as one
        // continuous gesture needs.
        quadro.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 80, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 80, 0));
        clicar(assinatura, R.id.btnSalvarAssinatura);
        // Saving the signature finishes the screen asynchronously, so the test polls isFinishing
        // before calling devolver, which asserts it.
        aguardar("a assinatura gravada", assinatura::isFinishing);
        devolver(cadastro, assinatura);

        gravarEEnviar(principal, cadastro);

        String idIps = ((IpsCadastroActivity) cadastro).getIps().getId().toString();
        aguardar("o IPS no servidor", () -> servidor.loja().buscar("ips", tenant, idIps) != null
                && servidor.loja().buscar("ips", tenant, idIps).path("caminhoAssinaturaExecutor").asText().startsWith("http"));
        ObjectNode ips = servidor.loja().buscar("ips", tenant, idIps);
        assertEquals(idProjeto, ips.path("projeto").path("id").asText());
        assertEquals(2, ips.path("apontamentos").size());
        RecyclerView lista = principal.findViewById(R.id.rvItens);
        // After the export, the main list should show exactly this one record.
        aguardar("o registro na lista", () -> lista.getAdapter().getItemCount() == 1);
    }

    @Test
    public void semEncarregadoNaoColheAssinaturaESairSemSetorExcluiORegistro() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Lia Rocha", "lia@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Armazém Sul");
        abrirMenu(principal, R.id.nav_ips);
        clicar(principal, R.id.fabNovo);
        Activity cadastro = abrir(principal, IpsCadastroActivity.class);
        Ips ips = ((IpsCadastroActivity) cadastro).getIps();

        // With no foreman chosen, the signature menu shows an alert instead of opening the
        // signature screen.
        shadowOf(cadastro).clickMenuItem(R.id.menu_assinatura);
        assertEquals("Você precisa selecionar um encarregado para coletar assinatura", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Drains every queued Intent and checks that none targets AssinaturaActivity, so a launch
        // queued alongside the alert would still fail the test.
        for (Intent aberta = shadowOf(cadastro).getNextStartedActivity(); aberta != null; aberta = shadowOf(cadastro).getNextStartedActivity()) {
            assertFalse(aberta.getComponent() != null && aberta.getComponent().getClassName().endsWith(".AssinaturaActivity"));
        }

        // Leaving with no sector chosen asks for confirmation, and the message ends with the note
        // that the record will be deleted.
        cadastro.onBackPressed();
        AlertDialog sair = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((android.widget.TextView) sair.findViewById(android.R.id.message)).getText().toString().endsWith("O registro será excluido pois não está minimamente preenchido"));
        sair.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cadastro.isFinishing());
        // Confirming deletes the record softly: the stored row gets excluidoEm set, and the
        // listing called with these arguments returns none.
        assertTrue(new IpsService().localizarComContadores(ips.getId()).getExcluidoEm() != null);
        assertEquals(0, new IpsService().listarComContadores("", false, 0L, 25L).size());

        // A record no longer on the phone: the screen closes, as it has nothing to show or save.
        Intent semRegistro = new Intent(principal, IpsCadastroActivity.class).putExtra("id", java.util.UUID.randomUUID().toString());
        assertTrue(Robolectric.buildActivity(IpsCadastroActivity.class, semRegistro).setup().get().isFinishing());
    }
}
