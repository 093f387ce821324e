/*
 * Robolectric tests that drive the accident (CAT) list and form of the app against a local test
 * server. Each test starts the server, keeps it in the shared field and then calls listaDaCat,
 * which signs up, creates a project, seeds two workers and waits for the local tables. The flows
 * then go either way. The form path runs novoAcidente, preencher and salvarEEnviar in that order,
 * and each step needs the screens the one before it left open. The import path puts accident
 * documents straight into the server store and pulls the list to bring them in. The static helpers
 * are package-visible so the steps can be combined, as registrarAcidente does.
 */
package br.com.ixvetor.nr18.cat;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.botao;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.criarProjeto;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.devolver;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.enviarProjeto;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.linha;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.menu;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.salvar;
import static br.com.ixvetor.nr18.condicao_ambiental.ListagemCondicaoAmbientalFragmentTest.trabalhadoresNoServidor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.Moblean;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import servidor.Servidor;

/**
 * The tests run under Robolectric, so activities, dialogs and the main looper are simulated in the
 * JVM and each test drives them by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class ListagemAcidenteFragmentTest {

    /**
     * Each test sets this field to its own started server, so parar can stop it once the test is
     * over.
     */
    private Servidor servidor;

    @After
    public void parar() {
        // The null check covers a test that fails before its server was started.
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** Opens a picker from the form, taps its first row (the given row id) and hands the result back. */
    static void escolher(Activity cadastro, int campo, Class<? extends Activity> tela, int idLinha) {
        // The click only records the picker intent; the picker activity has to be built from that
        // same intent so it gets the form's extras.
        clicar(cadastro, campo);
        Intent pesquisa = shadowOf(cadastro).getNextStartedActivityForResult().intent;
        Activity lista = Robolectric.buildActivity(tela, pesquisa).setup().get();
        // Only row 0 is ever picked, so the first row of the picker's list must be the record the
        // caller wants.
        android.view.View linha = linha(lista, R.id.rvPesquisa, 0);
        (idLinha == 0 ? linha : linha.findViewById(idLinha)).performClick();
        // A zero idLinha means the whole row takes the click, as in the worker picker; the CAT
        // table pickers pass the inner R.id.rlLista view instead.
        devolver(cadastro, pesquisa, lista);
    }

    /** Pre-analysis (parameter 43: NR-35) and root-cause (44: NR-18) norms the client configured on the server. */
    static void normasDaInvestigacao(Servidor servidor) {
        String idCliente = Moblean.getClientePrincipal().getId().toString();
        // Each pair holds a parameter code and the value stored for it; both documents are saved
        // under the main client's id.
        String[][] normas = {{"43", "10000000-0000-4000-8000-000000000035"}, {"44", "10000000-0000-4000-8000-000000000018"}};
        for (String[] norma : normas) {
            ObjectNode parametro = com.fasterxml.jackson.databind.node.JsonNodeFactory.instance.objectNode().put("valor", norma[1]);
            parametro.putObject("cliente").put("id", Moblean.getProjetoSelecionado().getIdCliente().toString());
            parametro.putObject("parametroPadrao").put("codigo", Integer.parseInt(norma[0])).put("tipo", "inputText");
            servidor.loja().salvar("parametros_cliente", idCliente, parametro);
        }
    }

    /** Rows of a local table. */
    public static long quantos(Class<?> tabela) {
        try {
            // A fresh DAO on the app's shared connection source gives the live row count of the
            // mapped table.
            return com.j256.ormlite.dao.DaoManager.createDao(br.com.ixvetor.nr18.dao.BaseHelper.getInstance().getConnectionSource(), tabela).countOf();
        } catch (java.sql.SQLException e) {
            // A failed query gives -1, so any wait for a count of 1 or more just keeps polling.
            return -1;
        }
    }

    /**
     * Signs up, creates the project with two workers on the server (then runs antes, for what else the server
     * should hold) and opens the CAT list once its tables came.
     */
    static Activity listaDaCat(Servidor servidor, Runnable antes) {
        // The signup call hands back a controller; get() gives the main activity that every later
        // step clicks on.
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        trabalhadoresNoServidor(servidor, "João Pedreiro", "Maria Armadora");
        // antes runs after the workers are seeded but before the CAT menu opens, so anything it
        // stores reaches the app's first download.
        antes.run();
        menu(principal, R.id.nav_cat);
        // The local worker service must list both seeded workers before the worker picker can show
        // them.
        aguardar("os trabalhadores", () -> {
            // An exception from the service counts as not ready yet, so aguardar retries rather
            // than failing.
            try {
                return new br.com.ixvetor.nr18.trabalhador.TrabalhadorService().listar("", 0L, 100L).size() >= 2;
            } catch (Exception e) {
                return false;
            }
        });
        // Each of the three CAT tables needs at least two rows before preencher picks the first
        // row of each.
        aguardar("as tabelas da CAT", () -> quantos(br.com.ixvetor.nr18.cat_tabela.AgenteCausador.class) >= 2
                && quantos(br.com.ixvetor.nr18.cat_tabela.ParteCorpo.class) >= 2 && quantos(br.com.ixvetor.nr18.cat_tabela.SituacaoGeradora.class) >= 2);
        return principal;
    }

    /** Opens a new accident from the list's FAB; a save with nothing filled in is refused. */
    static Activity novoAcidente(Activity principal) {
        // The FAB starts the form for a result; the intent is read back and used to build the form
        // activity.
        clicar(principal, R.id.fabNovo);
        Intent intent = shadowOf(principal).getNextStartedActivityForResult().intent;
        Activity cadastro = Robolectric.buildActivity(CadastroAcidenteTrabalhoActivity.class, intent).setup().get();
        salvar(cadastro);
        // The returned form stays open with nothing filled in, because the save was refused.
        assertEquals(cadastro.getString(R.string.erro_campos_obrigatorios), ServidorDeTeste.mensagem(cadastro));
        return cadastro;
    }

    /** Fills in the form's required fields and its three CAT tables (first row of each). */
    static void preencher(Activity cadastro) {
        escolher(cadastro, R.id.tvTrabalhador, br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity.class, 0);
        ((Spinner) cadastro.findViewById(R.id.spTipoAcidente)).setSelection(1);
        ((Spinner) cadastro.findViewById(R.id.spTipoLocal)).setSelection(1);
        escolher(cadastro, R.id.tvAgenteCausador, br.com.ixvetor.nr18.cat_tabela.SearchableAgenteCausadorActivity.class, R.id.rlLista);
        escolher(cadastro, R.id.tvParteCorpo, br.com.ixvetor.nr18.cat_tabela.SearchableParteCorpoActivity.class, R.id.rlLista);
        escolher(cadastro, R.id.tvSituacaoGeradora, br.com.ixvetor.nr18.cat_tabela.SearchableSituacaoGeradoraActivity.class, R.id.rlLista);
    }

    /** Saves the form, hands it back to the list and exports (sending the new project first). */
    static void salvarEEnviar(Servidor servidor, Activity principal, Activity cadastro) {
        // The save must come before devolver, so the list gets the form's result with the record
        // already stored.
        salvar(cadastro);
        devolver(principal, cadastro.getIntent(), cadastro);
        // The first export click comes before the project is sent, and the second click exports
        // the accident itself.
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        enviarProjeto(principal);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        // Any stored accident ends the wait, so callers can take element 0 when only one accident
        // was registered.
        aguardar("o acidente no servidor", () -> !servidor.loja().todos("acidentes_trabalho").isEmpty());
    }

    /** Signs up, creates the project, registers one accident and sends it; returns the main screen. */
    static Activity registrarAcidente(Servidor servidor) {
        Activity principal = listaDaCat(servidor, () -> normasDaInvestigacao(servidor));
        Activity cadastro = novoAcidente(principal);
        preencher(cadastro);
        salvarEEnviar(servidor, principal, cadastro);
        return principal;
    }

    @Test
    public void registroDoAcidenteChegaAoServidor() {
        servidor = ServidorDeTeste.iniciar();
        registrarAcidente(servidor);
        // Only one accident was registered, so element 0 is that accident.
        ObjectNode acidente = servidor.loja().todos("acidentes_trabalho").get(0);
        assertEquals("João Pedreiro", acidente.path("trabalhador").path("nome").asText());
        // The worker is sent nested with its project, so the project id must match the project the
        // app has selected.
        assertEquals(Moblean.getIdProjetoSelecionado().toString(), acidente.path("trabalhador").path("projeto").path("id").asText());
        assertEquals(1, acidente.path("codigoTipoAcidente").asInt());
        assertEquals(1, acidente.path("local").path("tipoLocal").asInt());
        // preenchidoPor carries the name of the user who signed up in listaDaCat.
        assertEquals("Ana Souza", acidente.path("preenchidoPor").asText());
        // Each table is checked for a non-empty description, and the table's name is the failure
        // message.
        for (String tabela : new String[]{"agenteCausador", "parteCorpo", "situacaoGeradora"}) {
            assertEquals(tabela, false, acidente.path(tabela).path("descricao").asText().isEmpty());
        }
    }

    /** An accident as the server keeps it, of the named worker (of the project) at the given time. */
    static ObjectNode acidenteNoServidor(Servidor servidor, String trabalhador, long quando) {
        // findFirst().get() throws if no worker of that name is on the server, so the worker must
        // be seeded first.
        ObjectNode doc = servidor.loja().todos("trabalhadores").stream().filter(t -> trabalhador.equals(t.path("nome").asText())).findFirst().get();
        // A random id per call makes each call a separate record, even for the same worker and
        // time.
        ObjectNode acidente = com.fasterxml.jackson.databind.node.JsonNodeFactory.instance.objectNode()
                .put("id", java.util.UUID.randomUUID().toString()).put("ativo", true).put("acidente", true).put("exportado", true)
                .put("dataHoraAcidente", quando).put("codigoTipoAcidente", 1);
        // The worker is referenced only by id, with the selected project nested inside.
        acidente.putObject("trabalhador").put("id", doc.path("id").asText()).putObject("projeto").put("id", Moblean.getIdProjetoSelecionado().toString());
        acidente.putObject("local").put("id", java.util.UUID.randomUUID().toString()).put("tipoLocal", 1);
        // The CAT tables are referenced only by numeric id; the app resolves them against its
        // local tables.
        acidente.putObject("agenteCausador").put("id", 302010600L);
        acidente.putObject("parteCorpo").put("id", 753070100L);
        return acidente;
    }

    /** The accident list of the CAT screen on show. */
    static RecyclerView lista(Activity principal) {
        // Only a resumed list fragment counts, so a list left on the back stack is never returned.
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) principal).getSupportFragmentManager().getFragments()) {
            if (f instanceof ListagemAcidenteFragment && f.isResumed()) {
                // R.id.rvItens is looked up in the fragment's own view.
                return f.getView().findViewById(R.id.rvItens);
            }
        }
        // Throwing AssertionError when the list is not showing fails the test at once rather than
        // with a null view.
        throw new AssertionError("a lista da CAT não está aberta");
    }

    /** Pulls the CAT list down, as the user does to refresh it from the server. */
    static void puxar(Activity principal) {
        // The accident RecyclerView sits directly inside the SwipeRefreshLayout, so its parent is
        // the refresh layout.
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout lista = (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) lista(principal).getParent();
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(lista, "mListener")).onRefresh();
    }

    /**
     * The server seeds three accidents, and the pull is expected to list only the two active ones.
     */
    @Test
    public void acidentesDoServidorEntramNaListaComAsTabelasDaCat() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = listaDaCat(servidor, () -> { });
        // No accident exists yet on either side, so the list starts empty.
        assertEquals(0, lista(principal).getAdapter().getItemCount());
        // the server gets accidents of the project's workers (registered elsewhere); a pull on the list brings them
        {
            String cliente = Moblean.getClientePrincipal().getId().toString();
            ObjectNode queda = acidenteNoServidor(servidor, "João Pedreiro", 1_700_000_000_000L);
            // The first worker's fall carries a medical certificate with an ICD code and a
            // nature-of-injury id, which the app must resolve locally.
            ObjectNode atestado = queda.putObject("atestado").put("id", java.util.UUID.randomUUID().toString()).put("codigoCid", "S525").put("diasDuracaoTratamento", 15)
                    .put("dataHoraAtendimento", 1_700_000_300_000L);
            atestado.putObject("naturezaLesao").put("id", 702010000L);
            // Two facts with distinct timestamps come nested in the same accident document.
            com.fasterxml.jackson.databind.node.ArrayNode fatos = queda.putArray("sequenciaFatos");
            fatos.addObject().put("id", java.util.UUID.randomUUID().toString()).put("comentario", "Subiu na escada sem apoio").put("dataHora", 1_699_999_000_000L).put("versao", 1_699_999_000_000L);
            fatos.addObject().put("id", java.util.UUID.randomUUID().toString()).put("comentario", "A escada escorregou").put("dataHora", 1_699_999_600_000L).put("versao", 1_699_999_600_000L);
            servidor.loja().salvar("acidentes_trabalho", cliente, queda);
            servidor.loja().salvar("acidentes_trabalho", cliente, acidenteNoServidor(servidor, "Maria Armadora", 1_700_500_000_000L));
            // removed on the server: not listed
            servidor.loja().salvar("acidentes_trabalho", cliente, acidenteNoServidor(servidor, "Maria Armadora", 1_700_600_000_000L)
                    .put("ativo", false).put("excluidoEm", 1_700_700_000_000L));
        }
        puxar(principal);

        // Two rows are expected: the first worker's accident and the second worker's active one.
        aguardar("os acidentes do servidor", () -> lista(principal).getAdapter().getItemCount() == 2);
        // Rows are newest first: the accident at 1_700_500_000_000 is row 0, ahead of the one at
        // 1_700_000_000_000.
        assertEquals("Maria Armadora", ((TextView) linha(principal, R.id.rvItens, 0).findViewById(R.id.tvTrabalhador)).getText().toString());
        assertEquals("João Pedreiro", ((TextView) linha(principal, R.id.rvItens, 1).findViewById(R.id.tvTrabalhador)).getText().toString());
        // The agent cell shows the description looked up from the local table, and here it must
        // contain "Andaime".
        assertEquals(true, ((TextView) linha(principal, R.id.rvItens, 1).findViewById(R.id.tvAgenteCausador)).getText().toString().contains("Andaime"));
        // The tables that the certificate and the place refer to are downloaded too, and each must
        // reach its exact row count.
        aguardar("as tabelas de CID, lesões e cidades", () -> quantos(br.com.ixvetor.nr18.cat_tabela.Cid10.class) == 7
                && quantos(br.com.ixvetor.nr18.cat_tabela.NaturezaLesao.class) == 6 && quantos(br.com.ixvetor.nr18.cidade.Cidade.class) == 9);
        // The local record is read back through the service to check the nested certificate and
        // facts that came with it.
        AcidenteTrabalho joao = new AcidenteTrabalhoService().listar("João").get(0);
        assertEquals("S525", joao.getAtestado().getCodigoCid());
        // The injury is resolved from its id to the full local description.
        assertEquals("Corte, laceração, ferida contusa, punctura", joao.getAtestado().getNaturezaLesao().getDescricao());
        assertEquals(2, joao.getSequenciaFatos().size());
    }

    /**
     * The server holds 201 accidents, and the pull must keep fetching until all of them are stored
     * locally.
     */
    @Test
    public void acidentesDoServidorAlemDaPrimeiraPaginaEntramNaLista() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = listaDaCat(servidor, () -> { });
        // more accidents on the server than one page (200) of the pull
        String cliente = Moblean.getClientePrincipal().getId().toString();
        // The times are one minute apart: 1_700_000_000_000 plus i times 60_000, with i from 0 to
        // 200.
        for (int i = 0; i < 201; i++) {
            servidor.loja().salvar("acidentes_trabalho", cliente, acidenteNoServidor(servidor, "João Pedreiro", 1_700_000_000_000L + i * 60_000L));
        }
        puxar(principal);
        // The first page gives at least 200 rows; the exact count of 201 then proves the second
        // page was fetched.
        aguardar("a primeira página", () -> quantos(AcidenteTrabalho.class) >= 200);
        aguardar("os 201 acidentes", () -> quantos(AcidenteTrabalho.class) == 201);
    }

    /**
     * A local edit not yet sent must survive an import of a newer server copy of the same
     * accident.
     */
    @Test
    public void importacaoNaoSobrescreveAcidenteComEdicaoPendente() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = listaDaCat(servidor, () -> { });
        String cliente = Moblean.getClientePrincipal().getId().toString();
        // The node that salvar returns is kept so that its deep copy can later be changed and
        // saved again under the same id.
        ObjectNode acidente = servidor.loja().salvar("acidentes_trabalho", cliente, acidenteNoServidor(servidor, "João Pedreiro", 1_700_000_000_000L));
        puxar(principal);
        aguardar("o acidente do servidor", () -> lista(principal).getAdapter().getItemCount() == 1);

        // a fact added here waits to be sent; meanwhile the server's copy changes its type, and Maria's accident comes
        linha(principal, R.id.rvItens, 0).findViewById(R.id.llItem).performClick();
        Intent intent = shadowOf(principal).getNextStartedActivityForResult().intent;
        Activity cadastro = Robolectric.buildActivity(CadastroAcidenteTrabalhoActivity.class, intent).setup().get();
        clicar(cadastro, R.id.fabSequenciaFatos);
        // The fact-sequence screen is started without a result, so getNextStartedActivity gives
        // its intent.
        Activity sequencia = Robolectric.buildActivity(SequenciaFatosActivity.class, shadowOf(cadastro).getNextStartedActivity()).setup().get();
        novoFato(sequencia, "7:40", "Descarregava vergalhões do caminhão");
        // Finishing the sequence and pressing back on the form takes both screens down before the
        // server copy changes.
        sequencia.finish();
        cadastro.onBackPressed();
        // The deep copy keeps the node returned earlier unchanged while the server copy takes type
        // 3.
        servidor.loja().salvar("acidentes_trabalho", cliente, acidente.deepCopy().put("codigoTipoAcidente", 3));
        servidor.loja().salvar("acidentes_trabalho", cliente, acidenteNoServidor(servidor, "Maria Armadora", 1_700_500_000_000L));

        puxar(principal);
        // The second worker's new accident in the list shows that the second pull has finished.
        aguardar("o acidente da Maria", () -> lista(principal).getAdapter().getItemCount() == 2);
        AcidenteTrabalho local = new AcidenteTrabalhoService().listar("João").get(0);
        // The local record keeps type 1, its unsent state and its one fact, so the import did not
        // overwrite it.
        assertEquals(Integer.valueOf(1), local.getCodigoTipoAcidente());
        assertEquals(false, local.isExportado());
        assertEquals(1, local.getSequenciaFatos().size());

        // sent, the pending edit wins on the server
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        enviarProjeto(principal);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        // The wait ends once the server copy holds the one fact that was added here.
        aguardar("o fato no servidor", () -> servidor.loja().buscar("acidentes_trabalho", cliente, local.getId().toString()).path("sequenciaFatos").size() == 1);
        // Type 1 is back on the server, so the local edit replaced the type-3 copy.
        assertEquals(1, servidor.loja().buscar("acidentes_trabalho", cliente, local.getId().toString()).path("codigoTipoAcidente").asInt());
    }

    /**
     * Gives the error text of a TextInputLayout, or null when none is shown, so assertions can
     * compare plain strings.
     */
    static String erro(Activity tela, int idCampo) {
        CharSequence erro = ((TextInputLayout) tela.findViewById(idCampo)).getError();
        return erro == null ? null : erro.toString();
    }

    /**
     * The certificate's fields are checked before saving, then the full certificate is sent to the
     * server.
     */
    @Test
    public void atestadoMedicoDoAcidenteChegaAoServidor() {
        servidor = ServidorDeTeste.iniciar();
        // A worker with the role "medico" is seeded before the list opens, so the issuing-doctor
        // picker can offer her.
        Activity principal = listaDaCat(servidor, () -> {
            ObjectNode medica = com.fasterxml.jackson.databind.node.JsonNodeFactory.instance.objectNode()
                    .put("id", java.util.UUID.randomUUID().toString()).put("nome", "Dra. Helena Costa").put("papeis", "medico").put("ativo", true);
            medica.putObject("projeto").put("id", Moblean.getIdProjetoSelecionado().toString());
            servidor.loja().salvar("trabalhadores", Moblean.getClientePrincipal().getId().toString(), medica);
        });
        // The doctor makes the third worker, and at least two injury natures are needed before the
        // form is filled.
        aguardar("a médica", () -> quantos(br.com.ixvetor.nr18.trabalhador.Trabalhador.class) >= 3
                && quantos(br.com.ixvetor.nr18.cat_tabela.NaturezaLesao.class) >= 2);
        Activity cadastro = novoAcidente(principal);
        preencher(cadastro);
        // The ICD field stays hidden until the certificate switch is turned on.
        assertEquals(View.GONE, cadastro.findViewById(R.id.tilCid).getVisibility());
        clicar(cadastro, R.id.scAtestado);
        assertEquals(View.VISIBLE, cadastro.findViewById(R.id.tilCid).getVisibility());
        ((br.com.ixvetor.nr18.components.DatePickerEditText) cadastro.findViewById(R.id.txtDataAtestado)).setData(new java.util.Date());

        // the certificate's checks, one at a time: treatment days, then ICD code, then the issuing doctor
        salvar(cadastro);
        assertEquals(cadastro.getString(R.string.erro_duracao_invalida), erro(cadastro, R.id.tilDuracaoTratamento));
        escrever(cadastro, R.id.txtDuracaoTratamento, "15");
        salvar(cadastro);
        assertEquals(cadastro.getString(R.string.erro_codigo_invalido), erro(cadastro, R.id.tilCid));
        escrever(cadastro, R.id.txtCid, "S525");
        salvar(cadastro);
        assertEquals(cadastro.getString(R.string.erro_medico_dentista_invalido), erro(cadastro, R.id.tilEmitente));
        // The general required-fields message is shown along with the field error.
        assertEquals(cadastro.getString(R.string.erro_campos_obrigatorios), ServidorDeTeste.mensagem(cadastro));

        escolher(cadastro, R.id.txtNaturezaLesao, br.com.ixvetor.nr18.cat_tabela.SearchableNaturezaLesaoActivity.class, R.id.rlLista);
        // Row 0 of the worker picker must be the doctor, as the next assertion confirms.
        escolher(cadastro, R.id.txtEmitente, br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity.class, 0);
        assertEquals("Dra. Helena Costa", ((TextView) cadastro.findViewById(R.id.txtEmitente)).getText().toString());
        escrever(cadastro, R.id.txtDiagnostico, "Fratura do punho");
        // Turning on the hospital switch is sent as internacao true.
        clicar(cadastro, R.id.scInternacao);
        salvarEEnviar(servidor, principal, cadastro);

        // Only one accident was sent, so element 0 holds the certificate.
        ObjectNode atestado = (ObjectNode) servidor.loja().todos("acidentes_trabalho").get(0).path("atestado");
        assertEquals("S525", atestado.path("codigoCid").asText());
        assertEquals(15, atestado.path("diasDuracaoTratamento").asInt());
        assertEquals("Fratura do punho", atestado.path("diagnosticoProvavel").asText());
        assertEquals(true, atestado.path("internacao").asBoolean());
        // The emitente id must be the id of the server worker whose role is "medico".
        assertEquals(servidor.loja().todos("trabalhadores").stream().filter(t -> "medico".equals(t.path("papeis").asText())).findFirst().get().path("id").asText(),
                atestado.path("emitente").path("id").asText());
        assertEquals(false, atestado.path("naturezaLesao").path("id").isMissingNode());
    }

    /**
     * Field rules of the accident form: type and place options, the registration mask, the
     * accent-free search, required place and dropping an empty record.
     */
    @Test
    public void regrasDoFormularioDoAcidente() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = listaDaCat(servidor, () -> { });
        Activity cadastro = novoAcidente(principal);
        Spinner tipo = cadastro.findViewById(R.id.spTipoAcidente);
        Spinner local = cadastro.findViewById(R.id.spTipoLocal);

        // a commute accident asks how it happened; a near miss has no death nor certificate, and is no disease
        tipo.setSelection(3);
        // Spinner selection listeners run through the main looper, so it is idled before each
        // check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, cadastro.findViewById(R.id.rgTipoAcidenteTransito).getVisibility());
        // Marking the commute as a near miss hides the death and certificate switches.
        clicar(cadastro, R.id.rbQuaseAcidente);
        assertEquals(View.GONE, cadastro.findViewById(R.id.scObito).getVisibility());
        assertEquals(View.GONE, cadastro.findViewById(R.id.scAtestado).getVisibility());
        // Position 2 (disease) is refused for a near miss: the message shows, the spinner falls
        // back to position 1 and the commute group hides again.
        tipo.setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Não é possível selecionar a opção 'Doença' em um 'Quase acidente'", ServidorDeTeste.mensagem(cadastro));
        assertEquals(1, tipo.getSelectedItemPosition());
        assertEquals(View.GONE, cadastro.findViewById(R.id.rgTipoAcidenteTransito).getVisibility());

        // the place: abroad asks for the country; a Brazilian establishment for its registration, masked by type
        local.setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, cadastro.findViewById(R.id.tilCodigoPais).getVisibility());
        assertEquals(View.GONE, cadastro.findViewById(R.id.tilCep).getVisibility());
        assertEquals(View.GONE, cadastro.findViewById(R.id.rgTipoInscricao).getVisibility());
        // Position 1, the establishment, hides the country and shows the registration type.
        local.setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, cadastro.findViewById(R.id.tilCodigoPais).getVisibility());
        assertEquals(View.VISIBLE, cadastro.findViewById(R.id.rgTipoInscricao).getVisibility());
        clicar(cadastro, R.id.rbTipoCno);
        // one backspace takes away the separator that the mask added
        EditText inscricao = cadastro.findViewById(R.id.txtNumeroInscricao);
        // Typing "12" under the CNO mask gives "12.", because the mask adds the separator at once.
        escrever(cadastro, R.id.txtNumeroInscricao, "12");
        assertEquals("12.", inscricao.getText().toString());
        // Deleting index 2 to 3 removes only that dot and leaves "12", so the mask does not add it
        // back at once.
        inscricao.getText().delete(2, 3);
        assertEquals("12", inscricao.getText().toString());
        // Twelve digits give "12.345.67890/12": dots after the 2nd and 5th digits and a slash
        // before the last two.
        escrever(cadastro, R.id.txtNumeroInscricao, "123456789012");
        assertEquals("12.345.67890/12", ((TextView) cadastro.findViewById(R.id.txtNumeroInscricao)).getText().toString());

        // the situation search finds a description typed without its accents
        clicar(cadastro, R.id.tvSituacaoGeradora);
        Activity situacoes = Robolectric.buildActivity(br.com.ixvetor.nr18.cat_tabela.SearchableSituacaoGeradoraActivity.class,
                shadowOf(cadastro).getNextStartedActivityForResult().intent).setup().get();
        ((androidx.appcompat.widget.SearchView) shadowOf(situacoes).getOptionsMenu().findItem(R.id.menu_buscar).getActionView()).setQuery("diferenca de nivel", false);
        aguardar("a situação sem acentos", () -> ((RecyclerView) situacoes.findViewById(R.id.rvPesquisa)).getAdapter().getItemCount() == 1);

        // without a place type the worker alone is not enough
        escolher(cadastro, R.id.tvTrabalhador, br.com.ixvetor.nr18.trabalhador.TrabalhadorSearchableActivity.class, 0);
        // Position 0 means no place type, and saving with only a worker chosen is refused.
        local.setSelection(0);
        salvar(cadastro);
        assertEquals(cadastro.getString(R.string.erro_selecione_tipo_local), ((fr.ganfra.materialspinner.MaterialSpinner) local).getError().toString());
        // The form stays open after the refused save.
        assertEquals(false, cadastro.isFinishing());

        // leaving a new record without a worker drops it
        Activity vazio = novoAcidente(principal);
        java.util.UUID id = ((CadastroAcidenteTrabalhoActivity) vazio).getAcidenteTrabalho().getId();
        vazio.onBackPressed();
        // Pressing back with no worker marks the record inactive instead of deleting it, and the
        // accident list stays empty.
        assertEquals(false, new AcidenteTrabalhoService().localizar(id).getAtivo());
        assertEquals(0, new AcidenteTrabalhoService().listar("").size());
    }

    /** The last dialog shown that holds the given view (other screens' dialogs may come later). */
    static Dialog dialogoCom(int id) {
        // Dialogs are searched from the newest back, so a later dialog holding the same view wins.
        java.util.List<Dialog> dialogos = ShadowDialog.getShownDialogs();
        for (int i = dialogos.size() - 1; i >= 0; i--) {
            if (dialogos.get(i).findViewById(id) != null) {
                return dialogos.get(i);
            }
        }
        // The failure message gives the raw view id.
        throw new AssertionError("nenhum diálogo com " + id);
    }

    /**
     * Adds one fact through the sequence screen's dialog, with an "H:MM" time and a comment, then
     * confirms it.
     */
    static void novoFato(Activity sequencia, String hora, String comentario) {
        clicar(sequencia, R.id.fabNovo);
        Dialog dialogo = dialogoCom(R.id.txtComentario);
        ((br.com.ixvetor.nr18.components.TimePickerEditText) dialogo.findViewById(R.id.txtHora)).setHoras(hora);
        ((TextView) dialogo.findViewById(R.id.txtComentario)).setText(comentario);
        // botao presses the positive button of the dialog it is given.
        botao(dialogo, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Two facts are added to a sent accident, and a second export carries both to the server.
     */
    @Test
    public void sequenciaDeFatosDaInvestigacaoChegaAoServidor() {
        servidor = ServidorDeTeste.iniciar();
        // registrarAcidente has already sent the project, so a single export click is enough later
        // on.
        Activity principal = registrarAcidente(servidor);
        linha(principal, R.id.rvItens, 0).findViewById(R.id.llItem).performClick();
        Intent intent = shadowOf(principal).getNextStartedActivityForResult().intent;
        Activity cadastro = Robolectric.buildActivity(CadastroAcidenteTrabalhoActivity.class, intent).setup().get();
        clicar(cadastro, R.id.fabSequenciaFatos);
        Activity sequencia = Robolectric.buildActivity(SequenciaFatosActivity.class, shadowOf(cadastro).getNextStartedActivity()).setup().get();

        clicar(sequencia, R.id.fabNovo);
        // Confirming with no comment is refused, and the same dialog stays open to be filled in
        // and confirmed again.
        Dialog vazio = dialogoCom(R.id.txtComentario);
        botao(vazio, AlertDialog.BUTTON_POSITIVE);
        assertEquals(sequencia.getString(R.string.erro_comentario_vazio), ((TextInputLayout) vazio.findViewById(R.id.tilComentario)).getError().toString());
        ((TextView) vazio.findViewById(R.id.txtComentario)).setText("Subiu no andaime sem cinto");
        ((br.com.ixvetor.nr18.components.TimePickerEditText) vazio.findViewById(R.id.txtHora)).setHoras("8:10");
        botao(vazio, AlertDialog.BUTTON_POSITIVE);
        novoFato(sequencia, "8:25", "Escorregou na plataforma");
        // Both facts are in the sequence list before the screen is finished.
        assertEquals(2, ((RecyclerView) sequencia.findViewById(R.id.rvItensSequenciaFatos)).getAdapter().getItemCount());
        sequencia.finish();

        // The form is saved and handed back so the list has the edited accident before exporting.
        salvar(cadastro);
        devolver(principal, intent, cadastro);
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);

        // The wait ends when the server copy holds both facts.
        aguardar("os fatos no servidor", () -> servidor.loja().todos("acidentes_trabalho").get(0).path("sequenciaFatos").size() == 2);
        // A TreeSet sorts the comments, so the order the server keeps the facts in does not
        // matter.
        java.util.Set<String> fatos = new java.util.TreeSet<>();
        servidor.loja().todos("acidentes_trabalho").get(0).path("sequenciaFatos").forEach(f -> fatos.add(f.path("comentario").asText()));
        assertEquals("[Escorregou na plataforma, Subiu no andaime sem cinto]", fatos.toString());
    }
}
