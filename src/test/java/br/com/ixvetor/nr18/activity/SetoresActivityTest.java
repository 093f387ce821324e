/*
 * Checks the inspector's and the foremen's signatures from the environments screen through to the
 * export. Helpers open the environments screen, draw on the signature pad, take the next
 * for-result intent of a given class, register foremen and read dialog titles. The first test
 * signs as the inspector and as two foremen from the screen's menu, then exports. The second signs
 * a foreman from an environment's groups screen, removes that signature and exports. Each screen
 * the app starts is built by hand from the intent Robolectric recorded, and its result is passed
 * back with receiveResult.
 */
package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.activity.ListagemChecklistValorActivityTest.lista;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.botaoDialogo;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.projetoComChecklist;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.proxima;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.bean.ChecklistHistoricoAssinaturaEncarregado;
import br.com.ixvetor.nr18.checklist.ChecklistHistoricoService;
import br.com.ixvetor.nr18.dao.ChecklistHistoricoAssinaturaDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import servidor.Servidor;

/**
 * The checklist's environments screen (SetoresActivity) and its menu: the inspector's and the
 * foremen's drawn signatures, sent with the checklist's export.
 */
@RunWith(RobolectricTestRunner.class)
public class SetoresActivityTest {

    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** "Continuar" on the checklist menu: the environments screen of the current checklist. */
    static SetoresActivity abrirSetores(Activity principal) {
        // Expects the main screen to already show a checklist, as it does after
        // projetoComChecklist.
        clicar(principal, R.id.btnContinuar);
        return Robolectric.buildActivity(SetoresActivity.class, proxima(principal, SetoresActivity.class)).setup().get();
    }

    /** Draws a stroke on the signature pad and saves it; waits for the screen to close. */
    static void assinar(AssinaturaActivity assinatura) {
        // The pad is the first child of the signature layout. A down event, two moves and an up
        // event with rising times make one stroke, and save stays disabled until something is
        // drawn, so the stroke must come before the save click.
        View bloco = ((LinearLayout) assinatura.findViewById(R.id.llAssinatura)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        bloco.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        bloco.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 90, 70, 0));
        bloco.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, 50, 0));
        bloco.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 160, 50, 0));
        clicar(assinatura, R.id.btnSalvarAssinatura);
        aguardar("a assinatura gravada", assinatura::isFinishing);
    }

    /** The next screen the activity started for a result for the given class, skipping host requests (permissions). */
    static Intent paraResultado(Activity activity, Class<?> classe) {
        // Takes for-result requests in order and discards any whose component is missing or names
        // another class, such as host permission requests; discarded requests are gone from the
        // queue. Throws AssertionError when the queue runs out.
        for (ShadowActivity.IntentForResult pedido; (pedido = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (pedido.intent.getComponent() != null && pedido.intent.getComponent().getClassName().equals(classe.getName())) {
                return pedido.intent;
            }
        }
        throw new AssertionError("não abriu " + classe.getSimpleName());
    }

    /** The signature screen the activity started for a result, signed and its result handed back. */
    static void assinarEDevolver(Activity tela) {
        // Builds the signature screen from its request, signs it and returns its result to the
        // screen that asked, so that screen stores the signature.
        Intent intent = paraResultado(tela, AssinaturaActivity.class);
        AssinaturaActivity assinatura = Robolectric.buildActivity(AssinaturaActivity.class, intent).setup().get();
        assinar(assinatura);
        shadowOf(tela).receiveResult(intent, shadowOf(assinatura).getResultCode(), shadowOf(assinatura).getResultIntent());
    }

    /** A foreman through the list's "+" and the form's save menu. */
    static void cadastrarEncarregado(Activity listagem, String nome, String funcao) {
        // Each foreman is saved from a new form, and waiting for the form to finish keeps one save
        // from overlapping the next. The list is not refreshed here; callers pause and resume it.
        clicar(listagem, R.id.btnNovo);
        CadastroEncarregadoActivity cadastro = Robolectric.buildActivity(CadastroEncarregadoActivity.class,
                proxima(listagem, CadastroEncarregadoActivity.class)).setup().get();
        escrever(cadastro, R.id.txtNome, nome);
        escrever(cadastro, R.id.txtFuncao, funcao);
        shadowOf(cadastro).clickMenuItem(R.id.menu_salvar);
        aguardar("o encarregado " + nome, cadastro::isFinishing);
    }

    /** The title of the dialog the app showed last (framework or AppCompat). */
    static String titulo() {
        // A framework AlertDialog gives its title through its shadow, while an AppCompat dialog's
        // title is read from its title view.
        android.app.Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo instanceof android.app.AlertDialog) {
            return String.valueOf(shadowOf((android.app.AlertDialog) dialogo).getTitle());
        }
        return texto(dialogo.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle);
    }

    static String texto(View raiz, int id) {
        // Expects id to name a TextView under raiz.
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    @Test
    public void assinaComoExecutorEEncarregadosEEnviaAsAssinaturas() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = projetoComChecklist(servidor).get();
        SetoresActivity setores = abrirSetores(principal);

        // The inspector: the screen shows the signed-in user; save stays off until something is drawn.
        shadowOf(setores).clickMenuItem(R.id.menu_assinatura_executor);
        // The signature screen opened from the menu names the signed-in user and keeps save
        // disabled until something is drawn. Saving stores a path starting with "executor-" on the
        // latest history.
        Intent intent = paraResultado(setores, AssinaturaActivity.class);
        AssinaturaActivity executor = Robolectric.buildActivity(AssinaturaActivity.class, intent).setup().get();
        assertEquals("Ana Souza", texto(executor.getWindow().getDecorView(), R.id.txtNomeAssinatura));
        assertFalse(executor.findViewById(R.id.btnSalvarAssinatura).isEnabled());
        assinar(executor);
        shadowOf(setores).receiveResult(intent, shadowOf(executor).getResultCode(), shadowOf(executor).getResultIntent());
        assertEquals("Assinatura salva com sucesso!", ShadowToast.getTextOfLatestToast());
        ChecklistHistorico historico = new ChecklistHistoricoService().localizarUltimoHistorico(Moblean.getIdProjetoSelecionado());
        assertTrue(historico.getCaminhoAssinaturaExecutor().startsWith("executor-"));

        // Signing again asks first; "Não" keeps the signature.
        shadowOf(setores).clickMenuItem(R.id.menu_assinatura_executor);
        // With a signature already saved, the menu asks first. Answering "Não" must start no
        // signature screen, so every remaining for-result request is checked to name another
        // class.
        assertEquals(setores.getString(R.string.checklist_assinado),
                titulo());
        botaoDialogo(DialogInterface.BUTTON_NEGATIVE);
        for (ShadowActivity.IntentForResult pedido; (pedido = shadowOf(setores).getNextStartedActivityForResult()) != null; ) {
            assertFalse(AssinaturaActivity.class.getName().equals(pedido.intent.getComponent() == null ? null : pedido.intent.getComponent().getClassName()));
        }

        // Two foremen; the first cancels once, then both sign.
        shadowOf(setores).clickMenuItem(R.id.menu_assinatura);
        // The foremen's list opens with the signature action; after two foremen are added, pause
        // and resume reload the list.
        Intent intentLista = proxima(setores, EncarregadoSearchableActivity.class);
        assertEquals("action_assinatura", intentLista.getAction());
        ActivityController<EncarregadoSearchableActivity> controle = Robolectric.buildActivity(EncarregadoSearchableActivity.class, intentLista).setup();
        EncarregadoSearchableActivity encarregados = controle.get();
        cadastrarEncarregado(encarregados, "João Lima", "Mestre de obras");
        cadastrarEncarregado(encarregados, "Carla Dias", "Encarregada");
        controle.pause().resume();
        RecyclerView rv = lista(encarregados, R.id.rvEncarregados);
        assertEquals(2, rv.getAdapter().getItemCount());

        // The first foreman's screen shows the name and role. Cancelling returns no intent and
        // shows the cancel toast, and no signature is stored, as the count of two further down
        // confirms.
        rv.getChildAt(0).performClick();
        Intent intentAssinatura = paraResultado(encarregados, AssinaturaActivity.class);
        AssinaturaActivity encarregado = Robolectric.buildActivity(AssinaturaActivity.class, intentAssinatura).setup().get();
        assertEquals("João Lima", texto(encarregado.getWindow().getDecorView(), R.id.txtNomeAssinatura));
        assertEquals("Mestre de obras", texto(encarregado.getWindow().getDecorView(), R.id.txtFuncao));
        clicar(encarregado, R.id.btnCancelarAssinatura);
        shadowOf(encarregados).receiveResult(intentAssinatura, shadowOf(encarregado).getResultCode(), null);
        assertEquals("Assinatura cancelada pelo usuário!", ShadowToast.getTextOfLatestToast());

        // Rows are looked up again each round, since handing back a result can rebind the list.
        // Once both have signed, the second row's environment text is the general label, because
        // signing started from the environments screen.
        for (int i = 0; i < 2; i++) {
            lista(encarregados, R.id.rvEncarregados).getChildAt(i).performClick();
            assinarEDevolver(encarregados);
        }
        rv = lista(encarregados, R.id.rvEncarregados);
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.ivAssinado).getVisibility());
        assertEquals(setores.getString(R.string.general), texto(rv.getChildAt(1), R.id.tvAmbiente));
        List<ChecklistHistoricoAssinaturaEncarregado> assinaturas = new ChecklistHistoricoAssinaturaDao().listarPorIdChecklistHistorico(historico.getId());
        assertEquals(2, assinaturas.size());

        // The export uploads the three signatures and keeps the server's addresses.
        shadowOf(setores).clickMenuItem(R.id.menu_exportacao);
        // The export uploads the inspector's signature and both foremen's; afterwards every stored
        // path starts with the test server's HTTP address instead of a local file name.
        ExportacaoActivity exportacao = Robolectric.buildActivity(ExportacaoActivity.class, proxima(setores, ExportacaoActivity.class)).setup().get();
        clicar(exportacao, R.id.btnExportar);
        aguardar("a exportação", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && exportacao.getString(R.string.exportacao_finalizada).equals(titulo()));
        for (ChecklistHistoricoAssinaturaEncarregado assinatura : new ChecklistHistoricoAssinaturaDao().listarPorIdChecklistHistorico(historico.getId())) {
            assertTrue(assinatura.getCaminhoAssinatura(), assinatura.getCaminhoAssinatura().startsWith("http://localhost:" + servidor.portaHttp()));
        }
        historico = new ChecklistHistoricoService().localizarUltimoHistorico(Moblean.getIdProjetoSelecionado());
        assertTrue(historico.getCaminhoAssinaturaExecutor().startsWith("http://localhost:" + servidor.portaHttp()));
    }

    @Test
    public void assinaturaDoEncarregadoNoAmbienteERemocao() {
        servidor = ServidorDeTeste.iniciar();
        SetoresActivity setores = abrirSetores(projetoComChecklist(servidor).get());
        RecyclerView rvSetores = lista(setores, R.id.rvSetores);
        // The first environment's name is kept so the foreman's row and the stored signature can
        // be matched to it.
        String ambiente = ((br.com.ixvetor.nr18.adapter.ChecklistSetorAdapter) rvSetores.getAdapter()).getSetores().get(0).getNome();
        rvSetores.getChildAt(0).performClick();
        SetorGrupoActivity grupos = Robolectric.buildActivity(SetorGrupoActivity.class, proxima(setores, SetorGrupoActivity.class)).setup().get();

        // Signing from an environment's groups screen ties the signature to that environment; here
        // the second foreman, at index 1, signs.
        shadowOf(grupos).clickMenuItem(R.id.menu_assinatura);
        ActivityController<EncarregadoSearchableActivity> controle = Robolectric.buildActivity(EncarregadoSearchableActivity.class,
                proxima(grupos, EncarregadoSearchableActivity.class)).setup();
        EncarregadoSearchableActivity encarregados = controle.get();
        cadastrarEncarregado(encarregados, "João Lima", "Mestre de obras");
        cadastrarEncarregado(encarregados, "Carla Dias", "Encarregada");
        controle.pause().resume();
        lista(encarregados, R.id.rvEncarregados).getChildAt(1).performClick();
        assinarEDevolver(encarregados);

        // The signed foreman shows the environment; the other one is unsigned.
        RecyclerView rv = lista(encarregados, R.id.rvEncarregados);
        // Only the signed row shows the environment; the unsigned row hides both its signed mark
        // and its delete icon.
        assertEquals(ambiente, texto(rv.getChildAt(1), R.id.tvAmbiente));
        assertEquals(View.GONE, rv.getChildAt(0).findViewById(R.id.ivAssinado).getVisibility());
        assertEquals(View.GONE, rv.getChildAt(0).findViewById(R.id.ivApagar).getVisibility());

        // Removing the signature asks first, then marks it deleted.
        rv.getChildAt(1).findViewById(R.id.ivApagar).performClick();
        // The delete icon first asks with the foreman's name. Confirming hides the signed mark and
        // sets a deletion time on the stored signature, which keeps its environment id.
        String nome = texto(rv.getChildAt(1), R.id.tvNome);
        assertEquals("Deseja remover a assinatura de " + nome + "?", String.valueOf(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        botaoDialogo(DialogInterface.BUTTON_POSITIVE);
        rv = lista(encarregados, R.id.rvEncarregados);
        assertEquals(View.GONE, rv.getChildAt(1).findViewById(R.id.ivAssinado).getVisibility());
        ChecklistHistorico historico = new ChecklistHistoricoService().localizarUltimoHistorico(Moblean.getIdProjetoSelecionado());
        ChecklistHistoricoAssinaturaEncarregado assinatura = new ChecklistHistoricoAssinaturaDao().listarPorIdChecklistHistorico(historico.getId()).get(0);
        assertTrue(assinatura.getExcluidoEm() != null);
        assertEquals(ambiente, new br.com.ixvetor.nr18.setor.SetorService().localizar(assinatura.getEnvironmentId()).getNome());

        // The export keeps it removed on the device and sends it as removed.
        ExportacaoChecklistTest.exportarSemAssinaturas(ExportacaoChecklistTest.abrirExportacao(setores));
        // After the export the local signature still has its deletion time, and the server's
        // record carries excluidoEm.
        assertTrue(new ChecklistHistoricoAssinaturaDao().localizarPorId(assinatura.getId()).getExcluidoEm() != null);
        assertTrue(servidor.loja().todos("checklist_historico_assinatura_encarregado").get(0).hasNonNull("excluidoEm"));
    }
}
