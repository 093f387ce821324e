package br.com.ixvetor.nr18.treinamento;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.criarProjeto;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.menu;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.bean.Obra;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import servidor.Loja;
import servidor.Servidor;

/**
 * Trainings and DDS from the launcher against the backend replacement: the list in both modes and
 * the DDS code rule of the code picker.
 */
@RunWith(RobolectricTestRunner.class)
public class TreinamentoRealizadoListagemFragmentTest {

    private Servidor servidor;
    private Activity principal;

    /** WorkManager as in TrabalhadorListagemFragmentTest: main process, started again per test. */
    @Before
    public void workManager() {
        ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().getApplicationInfo().processName);
        if (WorkManagerImpl.getInstance() == null) {
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        }
    }

    @After
    public void parar() throws Exception {
        WorkManagerImpl.getInstance().cancelAllWork().getResult().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (servidor != null) {
            servidor.parar();
        }
    }

    private Obra entrarComProjeto() {
        servidor = ServidorDeTeste.iniciar();
        principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        return Moblean.getProjetoSelecionado();
    }

    private String idCliente() {
        return Moblean.getClientePrincipal().getId().toString();
    }

    private String trabalhadorNoServidor(String nome, Obra projeto) {
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", UUID.randomUUID().toString());
        doc.put("nome", nome);
        doc.put("papeis", "trabalhador");
        doc.putObject("projeto").put("id", projeto.getId().toString());
        return servidor.loja().salvar("trabalhadores", idCliente(), doc).get("id").asText();
    }

    /** A training held, as the web system records it, with its attendees. */
    private void treinamentoNoServidor(String descricao, long codigo, String inicio, String... idsTrabalhadores) {
        ObjectNode doc = Loja.JSON.createObjectNode();
        doc.put("id", UUID.randomUUID().toString());
        doc.putObject("cliente").put("id", Moblean.getProjetoSelecionado().getIdCliente().toString());
        doc.put("descricao", descricao);
        doc.putObject("treinamentoCodigo").put("codigo", codigo);
        doc.put("dataInicio", inicio + "T08:00:00");
        doc.put("dataFim", inicio + "T12:00:00");
        doc.put("duracaoHoras", 4.0);
        doc.put("situacao", "concluido");
        ArrayNode trabalhadores = doc.putArray("trabalhadores");
        for (String id : idsTrabalhadores) {
            ObjectNode presenca = trabalhadores.addObject();
            presenca.put("id", UUID.randomUUID().toString());
            presenca.putObject("trabalhador").put("id", id);
        }
        servidor.loja().salvar("treinamentos_realizados", idCliente(), doc);
    }

    private static List<String> codigos(Activity activity) {
        RecyclerView lista = activity.findViewById(R.id.recyclerView);
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 20000);
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            linhas.add(((TextView) lista.getChildAt(i).findViewById(R.id.tvCodigo)).getText().toString());
        }
        return linhas;
    }

    @Test
    public void listaSincronizaOsTreinamentosDoProjetoEOModoDdsMostraSoOsDds() {
        Obra centro = entrarComProjeto();
        String rui = trabalhadorNoServidor("Rui Mendes", centro);
        String bia = trabalhadorNoServidor("Beatriz Lima", centro);
        treinamentoNoServidor("Altura turma 1", 3501, "2026-11-10", rui, bia);
        treinamentoNoServidor("Integração de obra", 1801, "2026-12-01", bia);
        treinamentoNoServidor("DDS uso do cinto", 9999, "2026-12-02", rui, bia);

        menu(principal, R.id.nav_treinamento);
        aguardar("os treinamentos", () -> codigos(principal).size() == 2);
        assertEquals(List.of("1801 - Treinamento inicial na indústria da construção", "3501 - Treinamento inicial para trabalho em altura"), codigos(principal));

        menu(principal, R.id.nav_dds);
        aguardar("os DDS", () -> codigos(principal).size() == 1);
        assertEquals(List.of("9999 - DDS - Diálogo Diário de Segurança"), codigos(principal));
    }

    private static List<String> codigosNaPesquisa(Activity pesquisa) {
        RecyclerView lista = ServidorDeTeste.procurar(pesquisa.getWindow().getDecorView(), RecyclerView.class, 0);
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 20000);
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            linhas.add(ServidorDeTeste.procurar(lista.getChildAt(i), TextView.class, 0).getText().toString());
        }
        return linhas;
    }

    @Test
    public void pesquisaDeCodigosTiraODdsForaDoModoDds() {
        entrarComProjeto();
        menu(principal, R.id.nav_treinamento);
        aguardar("os códigos", () -> new TreinamentoCodigoService(principal).getTreinamentoCodigos().size() == 5);

        Activity treinamento = Robolectric.buildActivity(TreinamentoCodigoSearchableActivity.class,
                new Intent(principal, TreinamentoCodigoSearchableActivity.class)).setup().get();
        aguardar("a lista", () -> codigosNaPesquisa(treinamento).size() == 4);
        assertEquals(false, String.join("|", codigosNaPesquisa(treinamento)).contains("9999"));

        Activity dds = Robolectric.buildActivity(TreinamentoCodigoSearchableActivity.class,
                new Intent("action_dds").setClass(principal, TreinamentoCodigoSearchableActivity.class)).setup().get();
        aguardar("a lista", () -> codigosNaPesquisa(dds).size() == 5);
    }
}
