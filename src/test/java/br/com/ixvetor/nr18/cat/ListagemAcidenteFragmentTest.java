package br.com.ixvetor.nr18.cat;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.botao;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.criarProjeto;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.devolver;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.enviarProjeto;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.linha;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.menu;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.salvar;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.trabalhadoresNoServidor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.Moblean;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ListagemAcidenteFragmentTest {

    private Servidor servidor;

    /** As in ListagemCondicaoAmbientalFragmentTest: WorkManager as on a device. */
    @Before
    public void processoPadrao() {
        ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().getApplicationInfo().processName);
        if (androidx.work.impl.WorkManagerImpl.getInstance() == null) {
            androidx.work.WorkManager.initialize(RuntimeEnvironment.getApplication(), new androidx.work.Configuration.Builder().build());
        }
    }

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** Opens a picker from the form, taps its first row (the given row id) and hands the result back. */
    static void escolher(Activity cadastro, int campo, Class<? extends Activity> tela, int idLinha) {
        clicar(cadastro, campo);
        Intent pesquisa = shadowOf(cadastro).getNextStartedActivityForResult().intent;
        Activity lista = Robolectric.buildActivity(tela, pesquisa).setup().get();
        android.view.View linha = linha(lista, R.id.rvPesquisa, 0);
        (idLinha == 0 ? linha : linha.findViewById(idLinha)).performClick();
        devolver(cadastro, pesquisa, lista);
    }

    /** Signs up, creates the project, registers one accident and sends it; returns the main screen. */
    static Activity registrarAcidente(Servidor servidor) {
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        trabalhadoresNoServidor(servidor, "João Pedreiro", "Maria Armadora");
        menu(principal, R.id.nav_cat);
        aguardar("os trabalhadores", () -> {
            try {
                return new br.com.ixvetor.nr18.trabalhador.TrabalhadorService().listar("", 0L, 100L).size() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        aguardar("as tabelas da CAT", () -> {
            try {
                for (Class<?> tabela : new Class<?>[]{br.com.ixvetor.nr18.cat_tabela.AgenteCausador.class,
                        br.com.ixvetor.nr18.cat_tabela.ParteCorpo.class, br.com.ixvetor.nr18.cat_tabela.SituacaoGeradora.class}) {
                    if (com.j256.ormlite.dao.DaoManager.createDao(br.com.ixvetor.nr18.dao.BaseHelper.getInstance().getConnectionSource(), tabela).countOf() < 2) {
                        return false;
                    }
                }
                return true;
            } catch (java.sql.SQLException e) {
                return false;
            }
        });
        clicar(principal, R.id.fabNovo);
        Intent intent = shadowOf(principal).getNextStartedActivityForResult().intent;
        Activity cadastro = Robolectric.buildActivity(CadastroAcidenteTrabalhoActivity.class, intent).setup().get();

        salvar(cadastro);
        assertEquals(cadastro.getString(R.string.erro_campos_obrigatorios), ServidorDeTeste.mensagem(cadastro));

        escolher(cadastro, R.id.tvTrabalhador, br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity.class, 0);
        ((Spinner) cadastro.findViewById(R.id.spTipoAcidente)).setSelection(1);
        ((Spinner) cadastro.findViewById(R.id.spTipoLocal)).setSelection(1);
        escolher(cadastro, R.id.tvAgenteCausador, br.com.ixvetor.nr18.cat_tabela.SearchableAgenteCausadorActivity.class, R.id.rlLista);
        escolher(cadastro, R.id.tvParteCorpo, br.com.ixvetor.nr18.cat_tabela.SearchableParteCorpoActivity.class, R.id.rlLista);
        escolher(cadastro, R.id.tvSituacaoGeradora, br.com.ixvetor.nr18.cat_tabela.SearchableSituacaoGeradoraActivity.class, R.id.rlLista);
        salvar(cadastro);
        devolver(principal, intent, cadastro);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        enviarProjeto(principal);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);

        aguardar("o acidente no servidor", () -> !servidor.loja().todos("acidentes_trabalho").isEmpty());
        return principal;
    }

    @Test
    public void registroDoAcidenteChegaAoServidor() {
        servidor = ServidorDeTeste.iniciar();
        registrarAcidente(servidor);
        ObjectNode acidente = servidor.loja().todos("acidentes_trabalho").get(0);
        assertEquals("João Pedreiro", acidente.path("trabalhador").path("nome").asText());
        assertEquals(Moblean.getIdProjetoSelecionado().toString(), acidente.path("trabalhador").path("projeto").path("id").asText());
        assertEquals(1, acidente.path("codigoTipoAcidente").asInt());
        assertEquals(1, acidente.path("local").path("tipoLocal").asInt());
        assertEquals("Ana Souza", acidente.path("preenchidoPor").asText());
        for (String tabela : new String[]{"agenteCausador", "parteCorpo", "situacaoGeradora"}) {
            assertEquals(tabela, false, acidente.path(tabela).path("descricao").asText().isEmpty());
        }
    }

    /** The last dialog shown that holds the given view (other screens' dialogs may come later). */
    static Dialog dialogoCom(int id) {
        java.util.List<Dialog> dialogos = ShadowDialog.getShownDialogs();
        for (int i = dialogos.size() - 1; i >= 0; i--) {
            if (dialogos.get(i).findViewById(id) != null) {
                return dialogos.get(i);
            }
        }
        throw new AssertionError("nenhum diálogo com " + id);
    }

    static void novoFato(Activity sequencia, String hora, String comentario) {
        clicar(sequencia, R.id.fabNovo);
        Dialog dialogo = dialogoCom(R.id.txtComentario);
        ((br.com.ixvetor.nr18.components.TimePickerEditText) dialogo.findViewById(R.id.txtHora)).setHoras(hora);
        ((TextView) dialogo.findViewById(R.id.txtComentario)).setText(comentario);
        botao(dialogo, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void sequenciaDeFatosDaInvestigacaoChegaAoServidor() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = registrarAcidente(servidor);
        linha(principal, R.id.rvItens, 0).findViewById(R.id.llItem).performClick();
        Intent intent = shadowOf(principal).getNextStartedActivityForResult().intent;
        Activity cadastro = Robolectric.buildActivity(CadastroAcidenteTrabalhoActivity.class, intent).setup().get();
        clicar(cadastro, R.id.fabSequenciaFatos);
        Activity sequencia = Robolectric.buildActivity(SequenciaFatosActivity.class, shadowOf(cadastro).getNextStartedActivity()).setup().get();

        clicar(sequencia, R.id.fabNovo);
        Dialog vazio = dialogoCom(R.id.txtComentario);
        botao(vazio, AlertDialog.BUTTON_POSITIVE);
        assertEquals(sequencia.getString(R.string.erro_comentario_vazio), ((TextInputLayout) vazio.findViewById(R.id.tilComentario)).getError().toString());
        ((TextView) vazio.findViewById(R.id.txtComentario)).setText("Subiu no andaime sem cinto");
        ((br.com.ixvetor.nr18.components.TimePickerEditText) vazio.findViewById(R.id.txtHora)).setHoras("8:10");
        botao(vazio, AlertDialog.BUTTON_POSITIVE);
        novoFato(sequencia, "8:25", "Escorregou na plataforma");
        assertEquals(2, ((RecyclerView) sequencia.findViewById(R.id.rvItensSequenciaFatos)).getAdapter().getItemCount());
        sequencia.finish();

        salvar(cadastro);
        devolver(principal, intent, cadastro);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);

        aguardar("os fatos no servidor", () -> servidor.loja().todos("acidentes_trabalho").get(0).path("sequenciaFatos").size() == 2);
        java.util.Set<String> fatos = new java.util.TreeSet<>();
        servidor.loja().todos("acidentes_trabalho").get(0).path("sequenciaFatos").forEach(f -> fatos.add(f.path("comentario").asText()));
        assertEquals("[Escorregou na plataforma, Subiu no andaime sem cinto]", fatos.toString());
    }
}
