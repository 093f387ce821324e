package br.com.ixvetor.nr18.controle_epi;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.criarProjeto;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.menu;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Obra;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import servidor.Loja;
import servidor.Servidor;

/** PPE control from the launcher against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ListagemControleEpiFragmentTest {

    private Servidor servidor;
    private Activity principal;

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

    private Obra entrarComProjeto(String projeto) {
        servidor = ServidorDeTeste.iniciar();
        principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, projeto);
        return Moblean.getProjetoSelecionado();
    }

    private String cliente() {
        return Moblean.getClientePrincipal().getId().toString();
    }

    /** A worker as the web system registers it on the server. */
    private ObjectNode trabalhador(String nome, String matricula, Obra projeto) {
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", UUID.randomUUID().toString());
        doc.put("nome", nome);
        doc.put("matricula", matricula);
        doc.put("papeis", "trabalhador");
        doc.putObject("projeto").put("id", projeto.getId().toString());
        return servidor.loja().salvar("trabalhadores", cliente(), doc);
    }

    /** A PPE of the catalogue, as the web system keeps it. */
    private ObjectNode epi(long id, String nome, int ca) {
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", id);
        doc.put("nome", nome);
        doc.put("ca", ca);
        return servidor.loja().salvar("epis", cliente(), doc);
    }

    /** A delivery made on the web system. */
    private ObjectNode entrega(ObjectNode trabalhador, ObjectNode epi, int quantidade, long dataEntrega) {
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", UUID.randomUUID().toString());
        doc.putObject("trabalhador").put("id", trabalhador.path("id").asText());
        doc.putObject("epi").put("id", epi.path("id").asLong());
        doc.put("ca", epi.path("ca").asInt());
        doc.put("nomeEquipamento", epi.path("nome").asText());
        doc.put("quantidade", quantidade);
        doc.put("motivo", "Admissão");
        doc.putObject("usuarioResponsavel").put("id", Moblean.getUsuarioLogado().getId().toString());
        doc.put("dataEntrega", dataEntrega);
        return servidor.loja().salvar("controles_epi", cliente(), doc);
    }

    /** The rows the list shows: worker, PPE, quantity and the not-synced mark. */
    static List<String> linhas(Activity activity) {
        RecyclerView lista = activity.findViewById(R.id.rvControleEpi);
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 20000);
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            View linha = lista.getChildAt(i);
            linhas.add(((TextView) linha.findViewById(R.id.tvNomeFuncionario)).getText()
                    + " | " + ((TextView) linha.findViewById(R.id.tvNomeEpi)).getText()
                    + " x" + ((TextView) linha.findViewById(R.id.tvQuantidade)).getText()
                    + (linha.findViewById(R.id.ivNaoSincronizado).getVisibility() == View.VISIBLE ? " *" : ""));
        }
        return linhas;
    }

    @Test
    public void listaImportaAsEntregasDoProjetoComOsTrabalhadoresEOCatalogo() {
        Obra centro = entrarComProjeto("Obra Centro");
        ObjectNode rui = trabalhador("Rui Mendes", "0042", centro);
        ObjectNode bia = trabalhador("Beatriz Lima", "0007", centro);
        ObjectNode capacete = epi(1, "Capacete de segurança", 12345);
        ObjectNode luva = epi(2, "Luva de vaqueta", 67890);
        long dia = 24L * 3600 * 1000;
        entrega(rui, capacete, 1, System.currentTimeMillis() - 3 * dia);
        entrega(bia, luva, 2, System.currentTimeMillis() - dia);

        menu(principal, R.id.nav_controle_epi);
        aguardar("as entregas", () -> linhas(principal).size() == 2);
        assertEquals(List.of("Beatriz Lima | Luva de vaqueta x2", "Rui Mendes | Capacete de segurança x1"), linhas(principal));
    }
}
