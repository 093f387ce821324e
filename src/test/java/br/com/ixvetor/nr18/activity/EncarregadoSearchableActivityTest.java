/*
 * One Robolectric test walks a foreman through creation, validation, editing, deletion, export and
 * import. It uses the list screen EncarregadoSearchableActivity and the form
 * CadastroEncarregadoActivity, reached from the sectors screen's menu, with helpers taken from
 * other test classes. Pausing and resuming the list's controller refreshes it between steps. The
 * device's copy is read through EncarregadoService and the server's copy through its store.
 */
package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.activity.ListagemChecklistValorActivityTest.lista;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.botaoDialogo;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.projetoComChecklist;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.proxima;
import static br.com.ixvetor.nr18.activity.SetoresActivityTest.abrirSetores;
import static br.com.ixvetor.nr18.activity.SetoresActivityTest.cadastrarEncarregado;
import static br.com.ixvetor.nr18.activity.SetoresActivityTest.texto;
import static br.com.ixvetor.nr18.activity.SetoresActivityTest.titulo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.encarregado.EncarregadoService;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import servidor.Servidor;

/**
 * The project's foremen: created, edited and deleted on the device, sent by the checklist export
 * and brought back by the foremen import.
 */
@RunWith(RobolectricTestRunner.class)
public class EncarregadoSearchableActivityTest {

    /**
     * Started by the test and stopped in parar after it.
     */
    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** The form of the listed foreman with that name, through the row's edit icon. */
    private static CadastroEncarregadoActivity editar(Activity listagem, RecyclerView rv, String nome) {
        int posicao = 0;
        // The name must be on a laid-out row of the list; the scan walks the rows in order until
        // it meets it.
        while (!nome.equals(texto(rv.getChildAt(posicao), R.id.tvNome))) {
            posicao++;
        }
        rv.getChildAt(posicao).findViewById(R.id.ivEditar).performClick();
        return Robolectric.buildActivity(CadastroEncarregadoActivity.class, proxima(listagem, CadastroEncarregadoActivity.class)).setup().get();
    }

    private static boolean noAparelho(String nome) {
        try {
            // Reads the device's database directly; the checked SQLException is rethrown unchecked
            // so the helper can be used inside a lambda.
            return new EncarregadoService().listar().stream().anyMatch(e -> nome.equals(e.getNome()));
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void cadastraAlteraExcluiExportaEImportaEncarregados() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = projetoComChecklist(servidor).get();
        SetoresActivity setores = abrirSetores(principal);
        shadowOf(setores).clickMenuItem(R.id.menu_assinatura);
        ActivityController<EncarregadoSearchableActivity> controle = Robolectric.buildActivity(EncarregadoSearchableActivity.class,
                proxima(setores, EncarregadoSearchableActivity.class)).setup();
        EncarregadoSearchableActivity encarregados = controle.get();
        // A new project has no foremen, so the empty-list message is shown.
        assertTrue(encarregados.findViewById(R.id.tvListaVazia).isShown());

        // A foreman without a function is refused: the form stays open with the field's error.
        clicar(encarregados, R.id.btnNovo);
        CadastroEncarregadoActivity cadastro = Robolectric.buildActivity(CadastroEncarregadoActivity.class,
                proxima(encarregados, CadastroEncarregadoActivity.class)).setup().get();
        escrever(cadastro, R.id.txtNome, "Pedro Alves");
        escrever(cadastro, R.id.txtEmail, "pedro@obra");
        shadowOf(cadastro).clickMenuItem(R.id.menu_salvar);
        // Both errors appear on the same save: the missing function and "pedro@obra", which is
        // refused as an email.
        aguardar("a validação", () -> ((TextInputLayout) cadastro.findViewById(R.id.tilFuncao)).getError() != null);
        assertEquals(cadastro.getString(R.string.erro_funcao_invalida), ((TextInputLayout) cadastro.findViewById(R.id.tilFuncao)).getError().toString());
        assertEquals(cadastro.getString(R.string.erro_email_invalido), ((TextInputLayout) cadastro.findViewById(R.id.tilEmail)).getError().toString());
        assertFalse(cadastro.isFinishing());
        escrever(cadastro, R.id.txtEmail, "pedro@obra.com.br");
        escrever(cadastro, R.id.txtFuncao, "Armador");
        shadowOf(cadastro).clickMenuItem(R.id.menu_salvar);
        aguardar("o encarregado Pedro Alves", cadastro::isFinishing);
        assertEquals(cadastro.getString(R.string.sucesso_cadastro), ShadowToast.getTextOfLatestToast());

        cadastrarEncarregado(encarregados, "João Lima", "Mestre de obras");
        cadastrarEncarregado(encarregados, "Carla Dias", "Encarregada");
        // Pausing and resuming reloads the list, which now holds Pedro, João and Carla, so 3 rows.
        controle.pause().resume();
        RecyclerView rv = lista(encarregados, R.id.rvEncarregados);
        assertEquals(3, rv.getAdapter().getItemCount());

        // João's function changes; Pedro is deleted (kept with excluidoEm, out of the list).
        CadastroEncarregadoActivity edicao = editar(encarregados, rv, "João Lima");
        // The form opens filled with the foreman's current function.
        assertEquals("Mestre de obras", texto(edicao.getWindow().getDecorView(), R.id.txtFuncao));
        escrever(edicao, R.id.txtFuncao, "Mestre de obras geral");
        shadowOf(edicao).clickMenuItem(R.id.menu_salvar);
        aguardar("a alteração", edicao::isFinishing);
        assertEquals(edicao.getString(R.string.sucesso_alteracao), ShadowToast.getTextOfLatestToast());

        CadastroEncarregadoActivity exclusao = editar(encarregados, rv, "Pedro Alves");
        shadowOf(exclusao).clickMenuItem(R.id.menu_excluir);
        // Confirms the deletion dialog with its positive button.
        botaoDialogo(DialogInterface.BUTTON_POSITIVE);
        assertTrue(exclusao.isFinishing());
        controle.pause().resume();
        rv = lista(encarregados, R.id.rvEncarregados);
        assertEquals(2, rv.getAdapter().getItemCount());

        // The export sends the three (the deleted one marked) over REST.
        shadowOf(setores).clickMenuItem(R.id.menu_exportacao);
        ExportacaoActivity exportacao = Robolectric.buildActivity(ExportacaoActivity.class, proxima(setores, ExportacaoActivity.class)).setup().get();
        // These four boxes are left unticked before exporting.
        for (int id : new int[] {R.id.ckChecklists, R.id.ckImagens, R.id.ckAnexos, R.id.ckAudios}) {
            ((CheckBox) exportacao.findViewById(id)).setChecked(false);
        }
        clicar(exportacao, R.id.btnExportar);
        // The export is done when a dialog is showing with the finished title.
        aguardar("a exportação", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && exportacao.getString(R.string.exportacao_finalizada).equals(titulo()));
        // The server receives all 3, including Pedro, whose excluidoEm is neither null nor
        // missing.
        assertEquals(3, servidor.loja().todos("encarregados").size());
        ObjectNode excluido = servidor.loja().todos("encarregados").stream().filter(e -> "Pedro Alves".equals(e.path("nome").asText())).findFirst().get();
        assertFalse(excluido.path("excluidoEm").isNull() || excluido.path("excluidoEm").isMissingNode());
        assertTrue(servidor.loja().todos("encarregados").stream().anyMatch(e -> "Mestre de obras geral".equals(e.path("funcao").asText())));

        // A foreman added on the server for this project comes with the next checklist opening.
        ObjectNode novo = servidor.loja().todos("encarregados").stream().filter(e -> "Carla Dias".equals(e.path("nome").asText())).findFirst().get().deepCopy();
        novo.put("id", UUID.randomUUID().toString());
        novo.put("nome", "Rita Souza");
        servidor.loja().salvar("encarregados", Moblean.getClientePrincipal().getId().toString(), novo);
        // Reopening the sectors screen opens the checklist again, which brings the foremen from
        // the server.
        abrirSetores(principal);
        aguardar("o encarregado do servidor", () -> noAparelho("Rita Souza"));
        controle.pause().resume();
        // The list shows João, Carla and Rita, so 3, with Pedro still left out.
        assertEquals(3, lista(encarregados, R.id.rvEncarregados).getAdapter().getItemCount());
    }
}
