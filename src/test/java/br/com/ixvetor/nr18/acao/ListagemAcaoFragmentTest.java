package br.com.ixvetor.nr18.acao;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.abrir;
import static br.com.ixvetor.nr18.ips.IpsCadastroActivityTest.salvar;
import static br.com.ixvetor.nr18.ips.IpsListagemFragmentTest.abrirMenu;
import static br.com.ixvetor.nr18.ips.IpsListagemFragmentTest.criarProjeto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.textfield.TextInputLayout;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.ips.IpsListagemFragmentTest;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.UUID;

import servidor.Loja;
import servidor.Servidor;

/**
 * The action plan list: actions of the project brought from v2/acoes, a new action recorded and
 * sent back with POST v2/acoes once the project itself is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ListagemAcaoFragmentTest {

    private Servidor servidor;

    @Before
    public void processoPrincipal() {
        IpsListagemFragmentTest.processoDoApp();
    }

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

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

    @Test
    public void listaTrazAsAcoesDoProjetoEEnviaUmaNova() {
        servidor = ServidorDeTeste.iniciar();
        ActivityController<? extends Activity> controller = ServidorDeTeste.cadastrarEEntrar("Bia Nunes", "bia@obra.com.br", "segredo1");
        Activity principal = controller.get();
        criarProjeto(principal, "Edifício Sol");
        String idProjeto = Moblean.getIdProjetoSelecionado().toString();
        String tenant = Moblean.getClientePrincipal().getId().toString();
        String idUsuario = Moblean.getUsuarioLogado().getId().toString();
        servidor.loja().salvar("acoes", tenant, acaoDoServidor(idProjeto, idUsuario, "Instalar guarda-corpo na laje 3"));
        servidor.loja().salvar("acoes", tenant, acaoDoServidor(idProjeto, idUsuario, "Sinalizar área de içamento"));

        Fragment fragment = abrirMenu(principal, R.id.nav_acao);
        RecyclerView lista = fragment.getView().findViewById(R.id.recyclerView);
        aguardar("as ações do servidor", () -> lista.getAdapter().getItemCount() == 2);

        clicar(principal, R.id.fabNovo);
        Activity cadastro = abrir(principal, CadastroAcaoActivity.class);
        salvar(cadastro);
        assertFalse(cadastro.isFinishing());
        assertEquals("Informe o que será feito", ((TextInputLayout) cadastro.findViewById(R.id.tilOque)).getError());
        escrever(cadastro, R.id.txtOque, "Trocar extintor vencido");
        salvar(cadastro);
        assertTrue(cadastro.isFinishing());
        controller.pause().resume();
        assertEquals(3, lista.getAdapter().getItemCount());

        // The project has not been sent yet: the app offers its export first.
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        abrir(principal, ExportacaoActivity.class);
        aguardar("o projeto exportado", () -> Moblean.getProjetoSelecionado().isExportado());
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);

        aguardar("a ação no servidor", () -> servidor.loja().todos("acoes").stream()
                .anyMatch(a -> "Trocar extintor vencido".equals(a.path("oque").asText())));
        ObjectNode enviada = servidor.loja().todos("acoes").stream()
                .filter(a -> "Trocar extintor vencido".equals(a.path("oque").asText())).findFirst().get();
        assertEquals(idProjeto, enviada.path("projeto").path("id").asText());
        assertEquals(3, servidor.loja().todos("acoes").size());
    }
}
