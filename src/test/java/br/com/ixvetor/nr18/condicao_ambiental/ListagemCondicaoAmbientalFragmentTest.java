/*
 * Robolectric tests of the environmental-condition list and its entry screens, together with
 * static helpers that the other condition test class imports. The helpers drive the app without
 * real navigation. A click records the started intent in the shadow activity, the helper builds
 * the target activity from that intent with Robolectric, acts on it, and devolver hands its result
 * back to the screen that asked. Each test starts the server, signs up, creates a project and
 * seeds server records. It then fills the condition through its screens, clicks export twice with
 * enviarProjeto in between, and checks what reached the server's store. The servidor field belongs
 * to the running test and is stopped after it.
 */
package br.com.ixvetor.nr18.condicao_ambiental;

import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.criarProjeto;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.devolver;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.menu;
import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.textfield.TextInputLayout;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.Moblean;
import br.com.ixvetor.nr18.acao.ListagemAcaoFragmentTest;
import br.com.ixvetor.nr18.ghe.RegisterGheActivity;
import br.com.ixvetor.nr18.ghe.SearchableGheActivity;
import br.com.ixvetor.nr18.mte.OcupacaoProjeto;
import br.com.ixvetor.nr18.mte.OcupacaoProjetoService;
import br.com.ixvetor.nr18.mte.SearchableRoleActivity;
import br.com.ixvetor.nr18.setor.SearchableSetorActivity;
import br.com.ixvetor.nr18.setor.SetorService;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Loja;
import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ListagemCondicaoAmbientalFragmentTest {

    /**
     * Set when a test starts the server; null until then, so parar checks it.
     */
    private Servidor servidor;

    /**
     * Stops the server after each test so none keeps running into the next.
     */
    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * Builds the activity the caller last started, taking the class from the intent's component
     * name; peek leaves the intent queued. A missing class is rethrown unchecked so the test fails
     * there.
     */
    public static Activity iniciar(Activity chamador) {
        Intent intent = shadowOf(chamador).peekNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Workers of the project as the server keeps them (the app imports them on the list screen). */
    public static void trabalhadoresNoServidor(Servidor servidor, String... nomes) {
        // Workers are stored under the main client's id, each with a random id, the trabalhador
        // role, active, and linked to the selected project; this needs a session with a selected
        // project.
        String idCliente = Moblean.getClientePrincipal().getId().toString();
        for (String nome : nomes) {
            ObjectNode t = Loja.JSON.createObjectNode().put("id", java.util.UUID.randomUUID().toString()).put("nome", nome)
                    .put("papeis", "trabalhador").put("ativo", true);
            t.putObject("projeto").put("id", Moblean.getIdProjetoSelecionado().toString());
            servidor.loja().salvar("trabalhadores", idCliente, t);
        }
    }

    /** Roles (occupations) of the project as the server keeps them; the condition list brings them. */
    public static void funcoesNoServidor(Servidor servidor, String... nomes) {
        String idCliente = Moblean.getClientePrincipal().getId().toString();
        for (String nome : nomes) {
            // Every role gets the same code 7152; they differ only by id and description.
            ObjectNode funcao = Loja.JSON.createObjectNode().put("id", java.util.UUID.randomUUID().toString()).put("descricao", nome)
                    .put("codigo", "7152").put("ativo", true);
            funcao.putObject("projeto").put("id", Moblean.getIdProjetoSelecionado().toString());
            servidor.loja().salvar("ocupacoes_projeto", idCliente, funcao);
        }
    }

    /**
     * Looks the RecyclerView up by id and defers to the RecyclerView overload.
     */
    public static View linha(Activity activity, int idLista, int posicao) {
        return linha((RecyclerView) activity.findViewById(idLista), posicao);
    }

    public static View linha(RecyclerView rv, int posicao) {
        // Waits until the adapter has more than posicao items, then measures and lays the list out
        // in a fixed 1000 by 4000 area; RecyclerView only creates view holders during layout, so
        // without this the holder lookup returns null.
        aguardar("a lista", () -> rv.getAdapter().getItemCount() > posicao);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        return rv.findViewHolderForAdapterPosition(posicao).itemView;
    }

    public static void salvar(Activity activity) {
        // Saving is followed by a wait that ends when the screen finishes or 500 ms pass, so the
        // same helper serves refused saves, where the screen stays open, and accepted ones.
        shadowOf(activity).clickMenuItem(R.id.menu_salvar);
        long fim = System.currentTimeMillis() + 500;
        aguardar("o salvamento", () -> activity.isFinishing() || System.currentTimeMillis() > fim);
    }

    /** Picks a GHE through the GHE tab's search, creating it there first with the given name. */
    public static void escolherGheNovo(Activity cadastro, String nome) {
        // The GHE field opens the GHE search, whose FAB opens the GHE register screen.
        clicar(cadastro, R.id.tvGhe);
        Intent pesquisa = shadowOf(cadastro).getNextStartedActivityForResult().intent;
        Activity ghes = Robolectric.buildActivity(br.com.ixvetor.nr18.ghe.SearchableGheActivity.class, pesquisa).setup().get();
        clicar(ghes, R.id.fabNovo);
        Intent novo = shadowOf(ghes).getNextStartedActivityForResult().intent;
        Activity registro = Robolectric.buildActivity(br.com.ixvetor.nr18.ghe.RegisterGheActivity.class, novo).setup().get();
        // The first save is made with no name and must be refused with the name error; every
        // caller of this helper checks this refusal as well.
        salvar(registro);
        assertEquals("Informe o nome do GHE", ((TextInputLayout) registro.findViewById(R.id.tilNome)).getError().toString());
        escrever(registro, R.id.txtNome, nome);
        // The description is built from the name, so for example "Ruído" gives "Exposição a
        // ruído".
        escrever(registro, R.id.txtDescricao, "Exposição a " + nome.toLowerCase());
        salvar(registro);
        devolver(ghes, novo, registro);
        // The first row of the GHE search is picked, which the helper takes to be the GHE it just
        // created.
        linha(ghes, R.id.rvPesquisa, 0).findViewById(R.id.rlLista).performClick();
        devolver(cadastro, pesquisa, ghes);
    }

    public static void botao(Dialog dialog, int qual) {
        // The dialog can be either the AndroidX or the framework AlertDialog, whose getButton
        // methods belong to different types, so each is cast separately.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(qual).performClick();
        } else {
            ((AlertDialog) dialog).getButton(qual).performClick();
        }
        // Idling runs the button's handlers and any dismissal before the caller checks the dialog
        // or list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's export asks to send the new project first: "Enviar" runs the project export screen. */
    public static void enviarProjeto(Activity principal) {
        // Searches every dialog shown so far for a visible AndroidX alert whose positive button
        // reads the app's enviar string; if several match, the last one wins.
        Dialog pergunta = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof androidx.appcompat.app.AlertDialog && principal.getString(R.string.enviar)
                    .equals(((androidx.appcompat.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString())) {
                pergunta = d;
            }
        }
        assertNotNull(pergunta);
        botao(pergunta, AlertDialog.BUTTON_POSITIVE);
        // The screen started must be the export with tipo_exportacao set to
        // tipo_exportacao_projeto.
        assertEquals("tipo_exportacao_projeto", shadowOf(principal).peekNextStartedActivity().getStringExtra("tipo_exportacao"));
        Activity exportacao = iniciar(principal);
        // Waits until the export finishes by itself or shows a framework alert with a neutral
        // button; any such visible alert is then closed with that button, after which the screen
        // must be finishing and the project marked exported.
        aguardar("a exportação do projeto", () -> exportacao.isFinishing() || ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEUTRAL) != null));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEUTRAL) != null) {
                botao(d, AlertDialog.BUTTON_NEUTRAL);
            }
        }
        assertTrue(exportacao.isFinishing());
        assertTrue(Moblean.getProjetoSelecionado().isExportado());
    }

    /** Opens a new condition from the list's FAB. */
    public static CadastroCondicaoAmbientalActivity novaCondicao(Activity principal) {
        // peek instead of get leaves the intent queued, so the test can later take it with
        // getNextStartedActivityForResult to return the condition's result to the list.
        clicar(principal, R.id.fabNovo);
        Intent intent = shadowOf(principal).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CadastroCondicaoAmbientalActivity.class, intent).setup().get();
    }

    public static Activity entrarComProjetoETrabalhadores(Servidor servidor) {
        // Seeds two workers and two roles after the project exists, then opens the condition list
        // so they are imported.
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        trabalhadoresNoServidor(servidor, "João Pedreiro", "Maria Armadora");
        funcoesNoServidor(servidor, "Pedreiro", "Armador");
        menu(principal, R.id.nav_condicao_ambiental);
        // The wait ends when the local worker service lists two workers; an exception while the
        // import is still running counts as not yet.
        aguardar("os trabalhadores", () -> {
            try {
                return new br.com.ixvetor.nr18.trabalhador.TrabalhadorService().listar("", 0L, 100L).size() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        return principal;
    }

    public static void escolherTrabalhador(CadastroCondicaoAmbientalActivity cadastro) {
        // On the workers tab the FAB opens the worker search and the first row is picked; tests
        // call this twice and expect both seeded workers on the server, so they rely on the second
        // search's first row being the other worker.
        clicar(cadastro, R.id.fabNovo);
        Intent pesquisa = shadowOf(cadastro).getNextStartedActivityForResult().intent;
        Activity trabalhadores = Robolectric.buildActivity(br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity.class, pesquisa).setup().get();
        linha(trabalhadores, R.id.rvPesquisa, 0).performClick();
        devolver(cadastro, pesquisa, trabalhadores);
    }

    @Test
    public void cadastroDaCondicaoComGheETrabalhadoresChegaAoServidor() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = entrarComProjetoETrabalhadores(servidor);
        CadastroCondicaoAmbientalActivity cadastro = novaCondicao(principal);
        // The intent is taken now so the list can receive the condition's result when the
        // condition screen closes.
        Intent intent = shadowOf(principal).getNextStartedActivityForResult().intent;

        // Saving with no GHE is refused with the GHE error, and the screen stays open.
        salvar(cadastro);
        assertEquals("Selecione um GHE", ((TextInputLayout) cadastro.findViewById(R.id.tilGhe)).getError().toString());
        assertTrue(!cadastro.isFinishing());

        escolherGheNovo(cadastro, "Ruído");
        assertEquals("Ruído", ((TextView) cadastro.findViewById(R.id.tvGhe)).getText().toString());
        // Page 2 of the pager is the workers tab, where the FAB picks workers.
        cadastro.getVpCondicaoAmbiental().setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        escolherTrabalhador(cadastro);
        escolherTrabalhador(cadastro);
        salvar(cadastro);
        devolver(principal, intent, cadastro);
        // The first export click leads to the send-project question, and the second click after it
        // sends the condition.
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        enviarProjeto(principal);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);

        aguardar("a condição no servidor", () -> !servidor.loja().todos("condicoes_ambientais").isEmpty());
        ObjectNode condicao = servidor.loja().todos("condicoes_ambientais").get(0);
        assertEquals("Ruído", condicao.path("ghe").path("nome").asText());
        assertEquals(Moblean.getIdProjetoSelecionado().toString(), condicao.path("projeto").path("id").asText());
        java.util.Set<String> nomes = new java.util.TreeSet<>();
        // The names are sorted by the TreeSet, so the check does not depend on the order the
        // workers were sent in.
        condicao.path("condicaoAmbientalTrabalhadores").forEach(t -> nomes.add(t.path("trabalhador").path("nome").asText()));
        assertEquals("[João Pedreiro, Maria Armadora]", nomes.toString());
        // After the export the list still shows the one condition.
        aguardar("a lista marcada como enviada", () -> ((RecyclerView) principal.findViewById(R.id.rvItens)).getAdapter().getItemCount() == 1);
    }

    @Test
    public void depoisDeGirarATelaOGheAindaEhConferidoAoSalvar() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        menu(principal, R.id.nav_condicao_ambiental);
        clicar(principal, R.id.fabNovo);
        // The controller is kept because recreate replaces the activity, and controle.get() then
        // returns the new instance; the test shows the GHE check still runs after that.
        org.robolectric.android.controller.ActivityController<CadastroCondicaoAmbientalActivity> controle = Robolectric.buildActivity(
                CadastroCondicaoAmbientalActivity.class, shadowOf(principal).peekNextStartedActivityForResult().intent).setup();
        controle.recreate();
        salvar(controle.get());
        assertEquals("Selecione um GHE", ((TextInputLayout) controle.get().findViewById(R.id.tilGhe)).getError().toString());
    }

    /** Creates an EPC in the EPC search's dialog (once with the name missing) and picks it. */
    public static void novoEpc(Activity fatorRisco, String codigo, String nome) {
        // The EPC search's FAB opens a dialog for a new EPC.
        clicar(fatorRisco, R.id.txtEpc);
        Intent pesquisa = shadowOf(fatorRisco).getNextStartedActivityForResult().intent;
        Activity epcs = Robolectric.buildActivity(br.com.ixvetor.nr18.epc.SearchableEpcActivity.class, pesquisa).setup().get();
        clicar(epcs, R.id.fabNovo);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((TextView) dialogo.findViewById(R.id.txtCodigo)).setText(codigo);
        // With only the code filled, the positive button leaves the dialog open.
        botao(dialogo, AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogo.isShowing());
        ((TextView) dialogo.findViewById(R.id.txtNome)).setText(nome);
        botao(dialogo, AlertDialog.BUTTON_POSITIVE);
        // Row 0 is picked, which the helper takes to be the EPC just created.
        linha(epcs, R.id.rvPesquisa, 0).findViewById(R.id.llItem).performClick();
        devolver(fatorRisco, pesquisa, epcs);
    }

    /**
     * Opens the employer PPE search from the factor screen, picks the row at posicao and returns
     * it.
     */
    public static void escolherEpi(Activity fatorRisco, int posicao) {
        clicar(fatorRisco, R.id.txtEpi);
        Intent pesquisa = shadowOf(fatorRisco).getNextStartedActivityForResult().intent;
        Activity epis = Robolectric.buildActivity(br.com.ixvetor.nr18.epi.SearchableEpiEmpregadorActivity.class, pesquisa).setup().get();
        linha(epis, R.id.rvPesquisa, posicao).findViewById(R.id.llItem).performClick();
        devolver(fatorRisco, pesquisa, epis);
    }

    @Test
    public void analiseDoFatorDeRiscoComEpcsEpisEMedicaoChegaAoServidor() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = entrarComProjetoETrabalhadores(servidor);
        CadastroCondicaoAmbientalActivity cadastro = novaCondicao(principal);
        Intent intent = shadowOf(principal).getNextStartedActivityForResult().intent;
        escolherGheNovo(cadastro, "Poeira");
        cadastro.getVpCondicaoAmbiental().setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        clicar(cadastro, R.id.fabNovo);
        Intent novo = shadowOf(cadastro).getNextStartedActivityForResult().intent;
        Activity fatorRisco = Robolectric.buildActivity(CadastroCondicaoAmbientalFatorRiscoActivity.class, novo).setup().get();

        // Saving a factor analysis with no agent chosen is refused with this message.
        salvar(fatorRisco);
        assertEquals("Selecione um agente nocivo para este registro", ServidorDeTeste.mensagem(fatorRisco));

        clicar(fatorRisco, R.id.txtFatorRisco);
        Intent pesquisa = shadowOf(fatorRisco).getNextStartedActivityForResult().intent;
        Activity fatores = Robolectric.buildActivity(br.com.ixvetor.nr18.fator_risco.SearchableFatorRiscoActivity.class, pesquisa).setup().get();
        linha(fatores, R.id.rvPesquisa, 0).findViewById(R.id.rlLista).performClick();
        devolver(fatorRisco, pesquisa, fatores);
        // The first factor in the search is picked, so its shown name is read to compare with the
        // server later.
        String fator = ((TextView) fatorRisco.findViewById(R.id.txtFatorRisco)).getText().toString();
        escrever(fatorRisco, R.id.txtDescricao, "Corte de blocos sem aspiração");
        novoEpc(fatorRisco, "10", "Aspirador de pó");
        novoEpc(fatorRisco, "11", "Enclausuramento da serra");
        // Waits until more than one PPE row is stored locally before opening the PPE search.
        aguardar("os EPIs", () -> {
            try {
                return com.j256.ormlite.dao.DaoManager.createDao(br.com.ixvetor.nr18.dao.BaseHelper.getInstance().getConnectionSource(),
                        br.com.ixvetor.nr18.epi.Epi.class).countOf() > 1;
            } catch (java.sql.SQLException e) {
                return false;
            }
        });
        // Row 0 is picked twice, yet two PPE are expected on the server, so the test relies on the
        // second search's first row being another PPE.
        escolherEpi(fatorRisco, 0);
        escolherEpi(fatorRisco, 0);
        // Ticking the quantitative box shows the unit spinner, and the server later gets
        // qualitativo false.
        clicar(fatorRisco, R.id.ckQuantitativo);
        android.widget.Spinner unidade = fatorRisco.findViewById(R.id.spUnidadeMedida);
        assertEquals(View.VISIBLE, unidade.getVisibility());
        unidade.setSelection(1);
        // Reads the code of the unit at spinner position 1 to compare with the unit the server
        // receives.
        int codigoUnidade = ((UnidadeMedida) unidade.getSelectedItem()).getCodigo();
        // The intensity is typed as the digits 852500, and the assertion further down expects
        // 85.25 on the server.
        escrever(fatorRisco, R.id.txtIntensidade, "852500");
        escrever(fatorRisco, R.id.txtTecnica, "Dosimetria");
        salvar(fatorRisco);
        devolver(cadastro, novo, fatorRisco);

        salvar(cadastro);
        devolver(principal, intent, cadastro);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        enviarProjeto(principal);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);

        aguardar("a condição no servidor", () -> !servidor.loja().todos("condicoes_ambientais").isEmpty());
        ObjectNode condicao = servidor.loja().todos("condicoes_ambientais").get(0);
        com.fasterxml.jackson.databind.JsonNode fr = condicao.path("condicaoAmbientalFatoresRisco").get(0);
        assertEquals(fator, fr.path("fatorRisco").path("nome").asText());
        assertEquals("Corte de blocos sem aspiração", fr.path("descricao").asText());
        java.util.Set<String> epcs = new java.util.TreeSet<>();
        fr.path("epcs").forEach(e -> epcs.add(e.path("nome").asText()));
        assertEquals("[Aspirador de pó, Enclausuramento da serra]", epcs.toString());
        assertEquals(2, fr.path("epis").size());
        assertEquals(false, fr.path("qualitativo").asBoolean());
        assertEquals(codigoUnidade, fr.path("unidadeMedida").asInt());
        assertEquals("Dosimetria", fr.path("tecnicaMedicao").asText());
        // The tolerance avoids a failure from floating-point rounding.
        assertEquals(85.25, fr.path("intensidadeConcentracao").asDouble(), 0.0001);
    }

    @Test
    public void listaTrazAsCondicoesDoProjetoQueEstaoNoServidor() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        // Each of the two names gets a GHE of this project's establishment and an active, exported
        // condition of the logged-in user.
        String idCliente = Moblean.getClientePrincipal().getId().toString();
        String idProjeto = Moblean.getIdProjetoSelecionado().toString();
        for (String nome : new String[]{"Ruído", "Calor"}) {
            ObjectNode ghe = Loja.JSON.createObjectNode().put("id", java.util.UUID.randomUUID().toString()).put("nome", nome);
            ghe.putObject("estabelecimento").put("id", idProjeto);
            servidor.loja().salvar("ghes", idCliente, ghe);
            ObjectNode condicao = Loja.JSON.createObjectNode().put("id", java.util.UUID.randomUUID().toString()).put("ativo", true).put("exportado", true)
                    .put("dataCriacao", "2026-12-01T08:00:00.000+00:00");
            condicao.putObject("usuario").put("id", Moblean.getUsuarioLogado().getId().toString());
            condicao.putObject("projeto").put("id", idProjeto);
            condicao.putObject("ghe").put("id", ghe.get("id").asText()).put("nome", nome);
            servidor.loja().salvar("condicoes_ambientais", idCliente, condicao);
        }
        // a GHE of another establishment of the client is not brought to this one
        ObjectNode outro = Loja.JSON.createObjectNode().put("id", java.util.UUID.randomUUID().toString()).put("nome", "Poeira");
        outro.putObject("estabelecimento").put("id", java.util.UUID.randomUUID().toString());
        servidor.loja().salvar("ghes", idCliente, outro);

        menu(principal, R.id.nav_condicao_ambiental);

        RecyclerView lista = principal.findViewById(R.id.rvItens);
        // The two seeded conditions appear in the list.
        aguardar("as condições na lista", () -> lista.getAdapter().getItemCount() == 2);
        // Exactly two GHEs must be local; importing the other establishment's GHE would make
        // three.
        aguardar("os GHEs no aparelho", () -> {
            try {
                return com.j256.ormlite.dao.DaoManager.createDao(br.com.ixvetor.nr18.dao.BaseHelper.getInstance().getConnectionSource(),
                        br.com.ixvetor.nr18.ghe.Ghe.class).countOf() == 2;
            } catch (java.sql.SQLException e) {
                return false;
            }
        });
        // the GHE import ends after the list was drawn: choosing the project again redraws it
        menu(principal, Moblean.getIdProjetoSelecionado().hashCode());
        java.util.Set<String> nomes = new java.util.TreeSet<>();
        for (int i = 0; i < 2; i++) {
            nomes.add(((TextView) linha(principal, R.id.rvItens, i).findViewById(R.id.tvAmbiente)).getText().toString());
        }
        assertEquals("[Calor, Ruído]", nomes.toString());
        // With rows present, the empty-list message is hidden.
        assertEquals(View.GONE, principal.findViewById(R.id.tvListaVazia).getVisibility());
    }

    /** Taps a field of a row and opens the search screen that it starts. */
    private static <T extends Activity> T pesquisa(Activity tela, int idLista, int posicao, int campo, Class<T> classe, Intent[] pedido) {
        // Idling lets the click start the search; the intent goes to pedido[0] because devolver
        // needs it later.
        linha(tela, idLista, posicao).findViewById(campo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pedido[0] = shadowOf(tela).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(classe, pedido[0]).setup().get();
    }

    @Test
    public void gheComAmbientesEFuncoesVaiComACondicaoAoServidor() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = entrarComProjetoETrabalhadores(servidor);
        // Waits for the two seeded roles and for three environments of the project to be stored
        // locally.
        aguardar("as funções do projeto", () -> ListagemAcaoFragmentTest.quantos(OcupacaoProjeto.class) == 2);
        aguardar("os ambientes do projeto", () -> new SetorService().listarPorIdProjeto(Moblean.getIdProjetoSelecionado()).size() == 3);
        CadastroCondicaoAmbientalActivity cadastro = novaCondicao(principal);
        Intent intent = shadowOf(principal).getNextStartedActivityForResult().intent;
        clicar(cadastro, R.id.tvGhe);
        Intent pesquisaGhe = shadowOf(cadastro).getNextStartedActivityForResult().intent;
        Activity ghes = Robolectric.buildActivity(SearchableGheActivity.class, pesquisaGhe).setup().get();
        clicar(ghes, R.id.fabNovo);
        Intent novo = shadowOf(ghes).getNextStartedActivityForResult().intent;
        Activity registro = Robolectric.buildActivity(RegisterGheActivity.class, novo).setup().get();
        escrever(registro, R.id.txtNome, "Ruído");

        // Environments: confirming with none ticked is refused; three ticked, one removed again.
        Intent[] pedido = new Intent[1];
        // The environment list's rows open the environment search from their name field.
        Activity ambientes = pesquisa(registro, R.id.rvAmbientes, 0, R.id.txtNomeAmbiente, SearchableSetorActivity.class, pedido);
        shadowOf(ambientes).clickMenuItem(R.id.action_selection);
        // Confirming with no environment ticked is refused with this message.
        assertEquals("Selecione pelo menos um ambiente", ServidorDeTeste.mensagem(ambientes));
        // Ticks the first three rows, then confirms the selection.
        for (int i = 0; i < 3; i++) {
            linha(ambientes, R.id.rvPesquisa, i).findViewById(R.id.llItem).performClick();
        }
        shadowOf(ambientes).clickMenuItem(R.id.action_selection);
        devolver(registro, pedido[0], ambientes);
        // The name of row 0 is kept before that row is removed. Here and in the last test, the
        // lists show one row more than the items chosen, the last row being the one that opens a
        // new search, so three rows remain.
        String removido = ((TextView) linha(registro, R.id.rvAmbientes, 0).findViewById(R.id.txtNomeAmbiente)).getText().toString();
        linha(registro, R.id.rvAmbientes, 0).findViewById(R.id.imgRemover).performClick();
        assertEquals(3, ((RecyclerView) registro.findViewById(R.id.rvAmbientes)).getAdapter().getItemCount());

        // Roles, one at a time: the second search leaves out the role already chosen.
        Activity funcoes = pesquisa(registro, R.id.rvFuncoes, 0, R.id.txtNomeFuncao, SearchableRoleActivity.class, pedido);
        // The first role is chosen through row 0's search.
        linha(funcoes, R.id.rvPesquisa, 0).performClick();
        devolver(registro, pedido[0], funcoes);
        // Row 1 is now the row that opens a new search; that search leaves out the role already
        // chosen, so only one role is offered.
        funcoes = pesquisa(registro, R.id.rvFuncoes, 1, R.id.txtNomeFuncao, SearchableRoleActivity.class, pedido);
        RecyclerView outras = funcoes.findViewById(R.id.rvPesquisa);
        aguardar("a função que falta", () -> outras.getAdapter().getItemCount() == 1);
        linha(funcoes, R.id.rvPesquisa, 0).performClick();
        devolver(registro, pedido[0], funcoes);
        // Two roles are chosen, and with the search row the list shows three rows.
        assertEquals(3, ((RecyclerView) registro.findViewById(R.id.rvFuncoes)).getAdapter().getItemCount());

        // The GHE is saved, picked in the GHE search and returned to the condition, which is then
        // saved and returned to the list.
        salvar(registro);
        devolver(ghes, novo, registro);
        linha(ghes, R.id.rvPesquisa, 0).findViewById(R.id.rlLista).performClick();
        devolver(cadastro, pesquisaGhe, ghes);
        salvar(cadastro);
        devolver(principal, intent, cadastro);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        enviarProjeto(principal);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);

        aguardar("a condição no servidor", () -> !servidor.loja().todos("condicoes_ambientais").isEmpty());
        com.fasterxml.jackson.databind.JsonNode ghe = servidor.loja().todos("condicoes_ambientais").get(0).path("ghe");
        assertEquals("Ruído", ghe.path("nome").asText());
        java.util.Set<String> nomes = new java.util.TreeSet<>();
        // The server has only environment ids, so names are looked up locally; two must remain and
        // the removed one must be absent.
        ghe.path("ambientes").forEach(a -> nomes.add(new SetorService().localizar(java.util.UUID.fromString(a.path("id").asText())).getNomeCodigo()));
        assertEquals(2, nomes.size());
        assertTrue(!nomes.contains(removido));
        nomes.clear();
        // Roles are resolved the same way, through the local role service.
        ghe.path("funcoes").forEach(f -> nomes.add(new OcupacaoProjetoService(principal).localizar(java.util.UUID.fromString(f.path("id").asText())).getDescricao()));
        assertEquals("[Armador, Pedreiro]", nomes.toString());
    }

    @Test
    public void trabalhadorDaCondicaoEditadoNaAbaDeTrabalhadores() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = entrarComProjetoETrabalhadores(servidor);
        aguardar("as funções do projeto", () -> ListagemAcaoFragmentTest.quantos(OcupacaoProjeto.class) == 2);
        CadastroCondicaoAmbientalActivity cadastro = novaCondicao(principal);
        Intent intent = shadowOf(principal).getNextStartedActivityForResult().intent;
        escolherGheNovo(cadastro, "Calor");
        cadastro.getVpCondicaoAmbiental().setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        escolherTrabalhador(cadastro);
        escolherTrabalhador(cadastro);
        // Finds the workers tab's fragment among the attached fragments and takes its list.
        RecyclerView trabalhadores = cadastro.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CondicaoAmbientalTrabalhadorFragment).findFirst().get().getView().findViewById(R.id.rvItens);
        // The first worker's name is kept to compare across the edit and to find that worker on
        // the server.
        String nome = ((TextView) linha(trabalhadores, 0).findViewById(R.id.tvDescricao)).getText().toString();

        // Tapping a worker row opens the employee edit screen filled with that worker.
        linha(trabalhadores, 0).performClick();
        Intent edicao = shadowOf(cadastro).getNextStartedActivityForResult().intent;
        Activity funcionario = Robolectric.buildActivity(br.com.ixvetor.nr18.activity.CadastroFuncionarioActivity.class, edicao).setup().get();
        assertEquals(nome, ((TextView) funcionario.findViewById(R.id.txtNome)).getText().toString());
        // An incomplete e-mail is refused with the invalid e-mail error, and the screen stays
        // open.
        escrever(funcionario, R.id.txtEmail, "joao@");
        salvar(funcionario);
        assertEquals(funcionario.getString(R.string.erro_email_invalido), ((TextInputLayout) funcionario.findViewById(R.id.tilEmail)).getError().toString());
        assertTrue(!funcionario.isFinishing());
        escrever(funcionario, R.id.txtEmail, "joao@obra.com.br");
        escrever(funcionario, R.id.txtMatricula, "M-101");
        clicar(funcionario, R.id.txtFuncao);
        Intent pesquisaFuncao = shadowOf(funcionario).getNextStartedActivityForResult().intent;
        Activity funcoes = Robolectric.buildActivity(SearchableRoleActivity.class, pesquisaFuncao).setup().get();
        // The first role in the search is Armador, as the next assertion expects.
        linha(funcoes, R.id.rvPesquisa, 0).performClick();
        devolver(funcionario, pesquisaFuncao, funcoes);
        assertEquals("Armador", ((TextView) funcionario.findViewById(R.id.txtFuncao)).getText().toString());
        salvar(funcionario);
        // An accepted edit shows the success toast.
        assertEquals(funcionario.getString(R.string.sucesso_alteracao), ShadowToast.getTextOfLatestToast());
        devolver(cadastro, edicao, funcionario);
        // The row keeps the name and now shows the chosen role as its detail.
        assertEquals(nome, ((TextView) linha(trabalhadores, 0).findViewById(R.id.tvDescricao)).getText().toString());
        assertEquals("Armador", ((TextView) linha(trabalhadores, 0).findViewById(R.id.tvDetalhe)).getText().toString());

        salvar(cadastro);
        devolver(principal, intent, cadastro);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        enviarProjeto(principal);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        aguardar("a condição no servidor", () -> !servidor.loja().todos("condicoes_ambientais").isEmpty());
        // Finds the edited worker in the sent condition by its name.
        com.fasterxml.jackson.databind.JsonNode editado = null;
        for (com.fasterxml.jackson.databind.JsonNode t : servidor.loja().todos("condicoes_ambientais").get(0).path("condicaoAmbientalTrabalhadores")) {
            if (nome.equals(t.path("trabalhador").path("nome").asText())) {
                editado = t.path("trabalhador");
            }
        }
        assertEquals("M-101", editado.path("matricula").asText());
        assertEquals("joao@obra.com.br", editado.path("email").asText());
        assertEquals("Armador", editado.path("ocupacaoProjeto").path("descricao").asText());
        // Both workers are still in the condition after the edit.
        assertEquals(2, servidor.loja().todos("condicoes_ambientais").get(0).path("condicaoAmbientalTrabalhadores").size());
        // and the server's worker record is the edited one
        String idEditado = editado.path("id").asText();
        // The server's own worker record with that id must carry the same edits.
        com.fasterxml.jackson.databind.JsonNode registro = servidor.loja().todos("trabalhadores").stream()
                .filter(t -> t.path("id").asText().equals(idEditado)).findFirst().get();
        assertEquals("M-101", registro.path("matricula").asText());
        assertEquals("joao@obra.com.br", registro.path("email").asText());
        assertEquals("Armador", registro.path("ocupacaoProjeto").path("descricao").asText());
    }

    /**
     * Counts adapter items without laying the list out, for checks that need no row views.
     */
    private static int linhas(Activity tela, int idLista) {
        return ((RecyclerView) tela.findViewById(idLista)).getAdapter().getItemCount();
    }

    @Test
    public void gheReabertoMostraAmbientesEFuncoesEGuardaAsMudancas() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = entrarComProjetoETrabalhadores(servidor);
        aguardar("as funções do projeto", () -> ListagemAcaoFragmentTest.quantos(OcupacaoProjeto.class) == 2);
        CadastroCondicaoAmbientalActivity cadastro = novaCondicao(principal);
        clicar(cadastro, R.id.tvGhe);
        Activity ghes = Robolectric.buildActivity(SearchableGheActivity.class, shadowOf(cadastro).getNextStartedActivityForResult().intent).setup().get();
        clicar(ghes, R.id.fabNovo);
        // pedido keeps the GHE register screen's intent and later the intents of the edit screens;
        // busca holds the search intents, so the two don't overwrite each other.
        Intent[] pedido = {shadowOf(ghes).getNextStartedActivityForResult().intent};
        Activity registro = Robolectric.buildActivity(RegisterGheActivity.class, pedido[0]).setup().get();
        escrever(registro, R.id.txtNome, "Vibração");
        Intent[] busca = new Intent[1];
        Activity ambientes = pesquisa(registro, R.id.rvAmbientes, 0, R.id.txtNomeAmbiente, SearchableSetorActivity.class, busca);
        // Two environments and one role are chosen for the new GHE.
        linha(ambientes, R.id.rvPesquisa, 0).findViewById(R.id.llItem).performClick();
        linha(ambientes, R.id.rvPesquisa, 1).findViewById(R.id.llItem).performClick();
        shadowOf(ambientes).clickMenuItem(R.id.action_selection);
        devolver(registro, busca[0], ambientes);
        Activity funcoes = pesquisa(registro, R.id.rvFuncoes, 0, R.id.txtNomeFuncao, SearchableRoleActivity.class, busca);
        linha(funcoes, R.id.rvPesquisa, 0).performClick();
        devolver(registro, busca[0], funcoes);
        salvar(registro);
        devolver(ghes, pedido[0], registro);

        // Edited from the GHE list: its links come back; a role removed and an environment added.
        Activity edicao = pesquisa(ghes, R.id.rvPesquisa, 0, R.id.imgEditar, RegisterGheActivity.class, pedido);
        // The edit screen is filled from the saved GHE and its subtitle marks an edit.
        assertEquals("Vibração", ((TextView) edicao.findViewById(R.id.txtNome)).getText().toString());
        assertEquals("Alteração", ((androidx.appcompat.app.AppCompatActivity) edicao).getSupportActionBar().getSubtitle());
        // Three environment rows are two environments plus the search row, and two role rows are
        // one role plus the search row.
        assertEquals(3, linhas(edicao, R.id.rvAmbientes));
        assertEquals(2, linhas(edicao, R.id.rvFuncoes));
        // Removes the only role.
        linha(edicao, R.id.rvFuncoes, 0).findViewById(R.id.imgRemover).performClick();
        // Row 2 is the search row; the search leaves out the two environments already chosen, so
        // only one is offered.
        ambientes = pesquisa(edicao, R.id.rvAmbientes, 2, R.id.txtNomeAmbiente, SearchableSetorActivity.class, busca);
        RecyclerView restantes = ambientes.findViewById(R.id.rvPesquisa);
        aguardar("o ambiente que falta", () -> restantes.getAdapter().getItemCount() == 1);
        linha(ambientes, R.id.rvPesquisa, 0).findViewById(R.id.llItem).performClick();
        shadowOf(ambientes).clickMenuItem(R.id.action_selection);
        devolver(edicao, busca[0], ambientes);
        salvar(edicao);
        devolver(ghes, pedido[0], edicao);

        // Reopening shows four environment rows and one role row, so both changes were saved.
        Activity outraVez = pesquisa(ghes, R.id.rvPesquisa, 0, R.id.imgEditar, RegisterGheActivity.class, pedido);
        assertEquals(4, linhas(outraVez, R.id.rvAmbientes));
        assertEquals(1, linhas(outraVez, R.id.rvFuncoes));
    }
}
