/*
 * Robolectric tests that drive the checklist export end to end against an in-process Servidor.
 * Each test seeds or edits records in servidor.loja() and walks the app's screens by hand,
 * building each next activity from the intent the previous one recorded. It then checks both the
 * status text on the export screen and the records the server stored. The static helpers
 * itensDoAmbiente, abrirExportacao and exportarSemAssinaturas are also imported by
 * ImportacaoChecklistTest, so their navigation steps and assertions are part of that test's setup
 * too. Each test starts its own server into the servidor field, and parar stops it afterwards.
 */
package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.activity.ListagemChecklistValorActivityTest.lista;
import static br.com.ixvetor.nr18.activity.ListagemChecklistValorActivityTest.tocar;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.botaoDialogo;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.projetoComChecklist;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.proxima;
import static br.com.ixvetor.nr18.activity.SetoresActivityTest.abrirSetores;
import static br.com.ixvetor.nr18.activity.SetoresActivityTest.texto;
import static br.com.ixvetor.nr18.activity.SetoresActivityTest.titulo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.adapter.ChecklistSetorAdapter;
import br.com.ixvetor.nr18.bean.Setor;
import br.com.ixvetor.nr18.setor.SetorService;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import servidor.Servidor;

/**
 * Exporting a checklist (ExportacaoActivity in checklist mode and the socket's Exportacao): the
 * checks on its answers and signatures, and the e-mailed report that an expired trial turns off.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportacaoChecklistTest {

    /**
     * Name of the environment the tests edit and open. It must match the seeded setor's nome
     * exactly, because both the server-side loop and itensDoAmbiente compare names with equals.
     */
    private static final String ACESSOS = "Acessos e circulação";

    private Servidor servidor;

    /**
     * Runs after every test. The null check covers a test that failed before
     * ServidorDeTeste.iniciar assigned the field.
     */
    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** The items of the environment's first group, from the environments screen. */
    static RecyclerView itensDoAmbiente(SetoresActivity setores, String ambiente) {
        // The environments list must already hold child views here, because the row at the
        // matching position is clicked directly.
        RecyclerView rv = lista(setores, R.id.rvSetores);
        List<Setor> lista = ((ChecklistSetorAdapter) rv.getAdapter()).getSetores();
        int posicao = 0;
        // Finds the first setor whose nome equals ambiente. The loop has no bound of its own, so a
        // name that is not in the list ends in IndexOutOfBoundsException from get.
        while (!ambiente.equals(lista.get(posicao).getNome())) {
            posicao++;
        }
        // The child at the same index as the list entry is clicked, so the rows before it must be
        // laid out as children of the RecyclerView.
        rv.getChildAt(posicao).performClick();
        // The click only records the started intent. proxima reads that intent, and Robolectric
        // builds and sets up the groups screen from it, since started activities are not launched
        // by themselves here.
        SetorGrupoActivity grupos = Robolectric.buildActivity(SetorGrupoActivity.class, proxima(setores, SetorGrupoActivity.class)).setup().get();
        RecyclerView rvGrupos = ServidorDeTeste.procurar(grupos.getWindow().getDecorView(), RecyclerView.class, 0);
        // The RecyclerView is measured and laid out by hand at 1080 by 4000 pixels so that it
        // creates child views. Without this, getChildAt(0) below would have no child to return.
        rvGrupos.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rvGrupos.layout(0, 0, 1080, 4000);
        // Only the first group of the environment is opened.
        rvGrupos.getChildAt(0).performClick();
        ListagemChecklistValorActivity itens = Robolectric.buildActivity(ListagemChecklistValorActivity.class, proxima(grupos, ListagemChecklistValorActivity.class)).setup().get();
        RecyclerView rvItens = ServidorDeTeste.procurar(itens.getWindow().getDecorView(), RecyclerView.class, 0);
        // Same manual layout for the items list, so callers can reach rows by index with
        // getChildAt.
        rvItens.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rvItens.layout(0, 0, 1080, 4000);
        return rvItens;
    }

    /** The export screen from the environments screen's menu. */
    static ExportacaoActivity abrirExportacao(SetoresActivity setores) {
        // The menu click records the start of ExportacaoActivity, which is then built from that
        // intent.
        shadowOf(setores).clickMenuItem(R.id.menu_exportacao);
        return Robolectric.buildActivity(ExportacaoActivity.class, proxima(setores, ExportacaoActivity.class)).setup().get();
    }

    /** "Exportar", "Sim e enviar" for the missing signatures, and the end of the export. */
    static void exportarSemAssinaturas(ExportacaoActivity exportacao) {
        // With no signature on the checklist, the first click shows the inspecao_sem_assinatura
        // dialog, and its positive button confirms sending anyway.
        clicar(exportacao, R.id.btnExportar);
        assertEquals(exportacao.getString(R.string.inspecao_sem_assinatura), titulo());
        botaoDialogo(DialogInterface.BUTTON_POSITIVE);
        // The test waits until the latest dialog is showing with the exportacao_finalizada title,
        // so callers read the server only after the export has ended.
        aguardar("a exportação", () -> ShadowDialog.getLatestDialog().isShowing()
                && exportacao.getString(R.string.exportacao_finalizada).equals(titulo()));
    }

    /**
     * Text of txtStatus, where the export screen writes why it refused. The signature test asserts
     * it is empty when a refusal came through a dialog instead.
     */
    private static String status(ExportacaoActivity exportacao) {
        return texto(exportacao.getWindow().getDecorView(), R.id.txtStatus);
    }

    @Test
    public void exportaDepoisDasVerificacoesEPedeORelatorioPorEmail() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = projetoComChecklist(servidor).get();
        // On the server: this environment's checklist is mandatory and its "not applicable" answers need a note.
        String idCliente = Moblean.getClientePrincipal().getId().toString();
        for (ObjectNode setor : servidor.loja().todos("setor")) {
            if (ACESSOS.equals(setor.path("nome").asText()) && setor.path("projeto").path("id").asText().equals(Moblean.getIdProjetoSelecionado().toString())) {
                servidor.loja().salvar("setor", idCliente, setor.deepCopy().put("checklistObrigatorio", true).put("observacaoObrigatoriaNaoAplicavel", true));
            }
        }
        SetoresActivity setores = abrirSetores(principal);
        // The changed flags reach the device only after the environments screen opens. The test
        // therefore waits until the local SetorService lists ACESSOS with checklistObrigatorio
        // true.
        aguardar("as regras do ambiente", () -> new SetorService().listarPorIdProjeto(Moblean.getIdProjetoSelecionado()).stream()
                .anyMatch(s -> ACESSOS.equals(s.getNome()) && Boolean.TRUE.equals(s.getChecklistObrigatorio())));

        RecyclerView itens = itensDoAmbiente(setores, ACESSOS);
        // The first group holds two items. Item 0 is answered "not applicable" and item 1 stays
        // unanswered, which is the mandatory-but-incomplete case.
        assertEquals(2, itens.getAdapter().getItemCount());
        tocar(itens, 0, R.id.btnNA);

        // Started, mandatory and one item unanswered: refused.
        ExportacaoActivity exportacao = abrirExportacao(setores);
        // For a client whose trial has not expired, the report box is shown and ticked by default;
        // the expired-trial test checks the opposite.
        assertTrue(exportacao.findViewById(R.id.ckGeracaoRelatorio).isShown());
        assertTrue(((CheckBox) exportacao.findViewById(R.id.ckGeracaoRelatorio)).isChecked());
        clicar(exportacao, R.id.btnExportar);
        // The status is passed as the assertion message, so a failure prints the actual text.
        assertTrue(status(exportacao), status(exportacao).contains("Existem checklists não preenchidos que são obrigatórios"));

        // All answered, but "not applicable" without a note: refused.
        tocar(itens, 1, R.id.btnOK);
        // The same export screen is clicked again without reopening it. The one "not applicable"
        // item without a note gives the count 1.
        clicar(exportacao, R.id.btnExportar);
        assertTrue(status(exportacao), status(exportacao).contains("Existem 1 itens não aplicáveis sem observação"));

        // With the note it goes, with the report asked for.
        EditText obs = itens.getChildAt(0).findViewById(R.id.txtObservacao);
        // The field is focused, filled and then unfocused. The server check of observacao below
        // shows that the note reached the saved value through this sequence.
        obs.requestFocus();
        obs.setText("Passarela desativada nesta etapa");
        obs.clearFocus();
        exportarSemAssinaturas(exportacao);
        // After the export, the server's NA value carries the note. Exactly one
        // relatorio_solicitado of tipo checklist exists, because the report box was left ticked.
        ObjectNode valor = servidor.loja().todos("checklist_valor").stream().filter(v -> "NA".equals(v.path("valorString").asText())).findFirst().get();
        assertEquals("Passarela desativada nesta etapa", valor.path("observacao").asText());
        assertEquals(1, servidor.loja().todos("relatorio_solicitado").size());
        assertEquals("checklist", servidor.loja().todos("relatorio_solicitado").get(0).path("tipo").asText());
    }

    @Test
    public void avaliacaoTerminadaDesligaORelatorioPorEmail() {
        servidor = ServidorDeTeste.iniciar();
        projetoComChecklist(servidor);
        ObjectNode cliente = servidor.loja().todos("cliente").get(0);
        // The client's dataCadastro is changed on the server and the main screen is reopened. The
        // next assertion shows Moblean then reports the logged user's trial as expired.
        cliente.put("dataCadastro", "2026-01-05T09:00:00.000+0000");
        servidor.loja().salvar("cliente", cliente.path("id").asText(), cliente);
        PrincipalActivity principal = PrincipalActivityTest.reabrir();
        assertTrue(Moblean.isUsuarioLogadoTesteExpirado());

        ExportacaoActivity exportacao = abrirExportacao(abrirSetores(principal));
        CheckBox relatorio = exportacao.findViewById(R.id.ckGeracaoRelatorio);
        // With the trial over, the box stays visible but is disabled and unticked, and its label
        // states why.
        assertTrue(relatorio.isShown());
        assertFalse(relatorio.isEnabled());
        assertFalse(relatorio.isChecked());
        assertEquals("Gerar relatório (indisponível: período de avaliação finalizado)", relatorio.getText().toString());
        // The export itself still goes through: one checklist_historico is stored, while no
        // relatorio_solicitado is created.
        exportarSemAssinaturas(exportacao);
        assertEquals(1, servidor.loja().todos("checklist_historico").size());
        assertTrue(servidor.loja().todos("relatorio_solicitado").isEmpty());
    }

    @Test
    public void envioConfirmadoSemAssinaturasLevaOEnderecoFinal() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = projetoComChecklist(servidor).get();
        SetoresActivity setores = abrirSetores(principal);
        // The device's last location is known when the inspector exports.
        PreferenceManager.getDefaultSharedPreferences(principal).edit()
                .putString("localizacao", "{\"latitude\":-23.55,\"longitude\":-46.63}").commit();
        exportarSemAssinaturas(abrirExportacao(setores));
        // The historico's idEnderecoFinal names an enderecos record. The test waits for a record
        // with that id and latitude -23.55, because it may reach the server after the historico
        // does.
        String idFinal = servidor.loja().todos("checklist_historico").get(0).path("idEnderecoFinal").asText();
        aguardar("o endereço final", () -> servidor.loja().todos("enderecos").stream()
                .anyMatch(e -> e.path("id").asText().equals(idFinal) && e.path("latitude").asDouble() == -23.55));
    }

    @Test
    public void assinaturasObrigatoriasDoProjetoImpedemAExportacaoAteAssinar() {
        servidor = ServidorDeTeste.iniciar();
        // A new account and project are created. The obra record is then edited on the server
        // before continuar, so the app goes on with both signature flags set.
        org.robolectric.android.controller.ActivityController<? extends Activity> controle = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1");
        ProjetosFragmentTest.criarProjeto(servidor, (PrincipalActivity) controle.get(), "Obra Centro");
        // On the portal: this project needs both the inspector's and a foreman's signature.
        ObjectNode obra = servidor.loja().todos("obra").stream().filter(o -> "Obra Centro".equals(o.path("nome").asText())).findFirst().get();
        servidor.loja().salvar("obra", Moblean.getClientePrincipal().getId().toString(),
                obra.deepCopy().put("assinaturaExecutorObrigatoria", true).put("assinaturaEncarregadoObrigatoria", true));
        ProjetosFragmentTest.continuar(controle);
        SetoresActivity setores = abrirSetores(controle.get());

        ExportacaoActivity exportacao = abrirExportacao(setores);
        // With signatures required by the project, the dialog shows the no-permission message and
        // hides its positive button. The negative button is the only way back.
        clicar(exportacao, R.id.btnExportar);
        android.app.AlertDialog aviso = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(exportacao.getString(R.string.inspecao_sem_assinatura), titulo());
        assertEquals(exportacao.getString(R.string.alerta_historico_sem_assinatura_e_sem_permissao), String.valueOf(shadowOf(aviso).getMessage()));
        assertFalse(aviso.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        botaoDialogo(DialogInterface.BUTTON_NEGATIVE);

        // The inspector signs: still a foreman missing.
        shadowOf(setores).clickMenuItem(R.id.menu_assinatura_executor);
        SetoresActivityTest.assinarEDevolver(setores);
        clicar(exportacao, R.id.btnExportar);
        assertEquals(exportacao.getString(R.string.alerta_historico_sem_assinatura_e_sem_permissao),
                String.valueOf(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        botaoDialogo(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", status(exportacao));

        // A foreman signs: the export goes without asking.
        shadowOf(setores).clickMenuItem(R.id.menu_assinatura);
        // The foreman's signature goes through EncarregadoSearchableActivity. A foreman is
        // registered, and onResume is called by hand before his row is clicked to sign.
        EncarregadoSearchableActivity encarregados = Robolectric.buildActivity(EncarregadoSearchableActivity.class,
                proxima(setores, EncarregadoSearchableActivity.class)).setup().get();
        SetoresActivityTest.cadastrarEncarregado(encarregados, "João Lima", "Mestre de obras");
        encarregados.onResume();
        lista(encarregados, R.id.rvEncarregados).getChildAt(0).performClick();
        SetoresActivityTest.assinarEDevolver(encarregados);
        // His signature removed ("Sim"): it no longer counts.
        lista(encarregados, R.id.rvEncarregados).getChildAt(0).findViewById(R.id.ivApagar).performClick();
        botaoDialogo(DialogInterface.BUTTON_POSITIVE);
        clicar(exportacao, R.id.btnExportar);
        assertEquals(exportacao.getString(R.string.alerta_historico_sem_assinatura_e_sem_permissao),
                String.valueOf(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        botaoDialogo(DialogInterface.BUTTON_NEGATIVE);
        // After signing again, the export goes without a dialog. The single
        // checklist_historico_assinatura_encarregado on the server shows that only the current
        // signature was sent.
        lista(encarregados, R.id.rvEncarregados).getChildAt(0).performClick();
        SetoresActivityTest.assinarEDevolver(encarregados);
        clicar(exportacao, R.id.btnExportar);
        aguardar("a exportação", () -> ShadowDialog.getLatestDialog().isShowing()
                && exportacao.getString(R.string.exportacao_finalizada).equals(titulo()));
        assertEquals(1, servidor.loja().todos("checklist_historico_assinatura_encarregado").size());
    }
}
