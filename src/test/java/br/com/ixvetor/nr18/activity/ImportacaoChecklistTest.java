/*
 * Robolectric tests of importing a project's checklist from the server through the "Mais opções"
 * path. maisOpcoes opens SetoresActivity from the main screen and builds ImportacaoActivity from
 * the intent that screen starts. Each test picks an option, clicks btnImportar, and checks the
 * dialogs and the local ChecklistHistorico and ChecklistValorDao records. Server records are
 * edited directly in servidor.loja() between steps. ExportacaoChecklistTest's helpers produce the
 * exported checklist that the import later continues.
 */
package br.com.ixvetor.nr18.activity;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.mensagem;
import static br.com.ixvetor.nr18.activity.ExportacaoChecklistTest.abrirExportacao;
import static br.com.ixvetor.nr18.activity.ExportacaoChecklistTest.exportarSemAssinaturas;
import static br.com.ixvetor.nr18.activity.ExportacaoChecklistTest.itensDoAmbiente;
import static br.com.ixvetor.nr18.activity.ListagemChecklistValorActivityTest.tocar;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.botaoDialogo;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.fecharImportacao;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.projetoComChecklist;
import static br.com.ixvetor.nr18.activity.ProjetosFragmentTest.proxima;
import static br.com.ixvetor.nr18.activity.SetoresActivityTest.abrirSetores;
import static br.com.ixvetor.nr18.activity.SetoresActivityTest.titulo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.bean.ChecklistHistorico;
import br.com.ixvetor.nr18.bean.ChecklistValor;
import br.com.ixvetor.nr18.checklist.ChecklistHistoricoService;
import br.com.ixvetor.nr18.dao.ChecklistValorDao;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import servidor.Servidor;

/**
 * Importing the project's checklist from the server ("Mais opções", ImportacaoActivity and the
 * socket's Importacao): continuing the last one, the rules on when it may start.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportacaoChecklistTest {

    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /** "Mais opções" on the checklist menu: the environments screen opens the import screen for a result. */
    static ImportacaoActivity maisOpcoes(Activity principal, SetoresActivity[] setores) {
        clicar(principal, R.id.btnMaisOpcoes);
        // The single-slot array hands the built SetoresActivity back to the caller, which needs it
        // to deliver the import's result later.
        setores[0] = Robolectric.buildActivity(SetoresActivity.class, proxima(principal, SetoresActivity.class)).setup().get();
        Intent intent = proxima(setores[0], ImportacaoActivity.class);
        // SetoresActivity must set importacao_mais_opcoes to true on the intent; otherwise the
        // test fails before the import screen is built.
        assertTrue(intent.getBooleanExtra("importacao_mais_opcoes", false));
        return Robolectric.buildActivity(ImportacaoActivity.class, intent).setup().get();
    }

    @Test
    public void continuaOChecklistExportadoComOQueMudouNoServidor() {
        servidor = ServidorDeTeste.iniciar();
        ActivityController<? extends Activity> controle = projetoComChecklist(servidor);
        Activity principal = controle.get();

        // Answered and exported from this device.
        SetoresActivity setores = abrirSetores(principal);
        RecyclerView itens = itensDoAmbiente(setores, "Acessos e circulação");
        // Item 0 is answered OK and item 1 NOK, then exported. The historico found afterwards is
        // the one the import must go on continuing.
        tocar(itens, 0, R.id.btnOK);
        tocar(itens, 1, R.id.btnNOK);
        exportarSemAssinaturas(abrirExportacao(setores));
        ChecklistHistorico historico = new ChecklistHistoricoService().localizarUltimoHistorico(Moblean.getIdProjetoSelecionado());

        // On the web portal: a note on the nonconformity and another answer on a second environment.
        String idCliente = Moblean.getClientePrincipal().getId().toString();
        // The NOK answer is stored on the server as valorString NC, and a note is added to it. The
        // first NI value of this historico is switched to OK.
        ObjectNode nc = servidor.loja().todos("checklist_valor").stream().filter(v -> "NC".equals(v.path("valorString").asText())).findFirst().get();
        servidor.loja().salvar("checklist_valor", idCliente, nc.deepCopy().put("observacao", "Falta corrimão na rampa"));
        ObjectNode outro = servidor.loja().todos("checklist_valor").stream()
                .filter(v -> "NI".equals(v.path("valorString").asText()) && historico.getId().toString().equals(v.path("idChecklistHistorico").asText()))
                .findFirst().get();
        servidor.loja().salvar("checklist_valor", idCliente, outro.deepCopy().put("valorString", "OK"));

        controle.pause().resume();
        SetoresActivity[] telas = new SetoresActivity[1];
        ImportacaoActivity importacao = maisOpcoes(principal, telas);
        // rbContinuar is preselected, so btnImportar continues the last checklist.
        assertTrue(((RadioButton) importacao.findViewById(R.id.rbContinuar)).isChecked());
        clicar(importacao, R.id.btnImportar);
        fecharImportacao(importacao, "Importação realizada com sucesso!");
        // The import's result code is handed to the environments screen by hand, with no data
        // intent.
        shadowOf(telas[0]).receiveResult(importacao.getIntent(), shadowOf(importacao).getResultCode(), null);

        ChecklistValorDao valores = new ChecklistValorDao();
        // The test waits for the server's note to reach the local value. It then checks that the
        // answer is still NC, the other value is now OK, and the last historico keeps its id, so
        // the import updated the same checklist.
        aguardar("os valores do servidor", () -> "Falta corrimão na rampa".equals(valores.localizarPorId(java.util.UUID.fromString(nc.path("id").asText())).getObservacao()));
        assertEquals("NC", valores.localizarPorId(java.util.UUID.fromString(nc.path("id").asText())).getValorString());
        assertEquals("OK", valores.localizarPorId(java.util.UUID.fromString(outro.path("id").asText())).getValorString());
        assertEquals(historico.getId(), new ChecklistHistoricoService().localizarUltimoHistorico(Moblean.getIdProjetoSelecionado()).getId());
    }

    @Test
    public void recusaSemPreenchimentoPedeConfirmacaoDepoisDe15MinutosECriaCopia() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = projetoComChecklist(servidor).get();

        // "Carregar atualização" with the model unchanged: nothing to apply.
        SetoresActivity[] telas = new SetoresActivity[1];
        ImportacaoActivity atualizacao = maisOpcoes(principal, telas);
        ((RadioButton) atualizacao.findViewById(R.id.rbCarregarAtualizacao)).setChecked(true);
        clicar(atualizacao, R.id.btnImportar);
        assertEquals(atualizacao.getString(R.string.titulo_atualizacao_modelo_checklist_atual), titulo());
        assertEquals(atualizacao.getString(R.string.modelo_checklist_sem_alteracao),
                SetoresActivityTest.texto(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));

        // Never exported (not filled): refused; going back closes the environments screen too.
        ImportacaoActivity importacao = maisOpcoes(principal, telas);
        // The default option on a checklist that was never exported is refused with
        // nao_permitido_iniciar_checklist. After the back press, the environments screen finishes
        // once it receives the result.
        clicar(importacao, R.id.btnImportar);
        assertEquals(importacao.getString(R.string.nao_permitido_iniciar_checklist), titulo());
        botaoDialogo(DialogInterface.BUTTON_POSITIVE);
        importacao.onBackPressed();
        shadowOf(telas[0]).receiveResult(importacao.getIntent(), shadowOf(importacao).getResultCode(), null);
        assertTrue(telas[0].isFinishing());

        // Filled 20 minutes ago: the import asks first and needs the box ticked.
        ChecklistHistoricoService servico = new ChecklistHistoricoService();
        ChecklistHistorico historico = servico.localizarUltimoHistorico(Moblean.getIdProjetoSelecionado());
        // The fill time is moved 20 * 60000 ms, or 20 minutes, back and saved. This is past the 15
        // minutes named in the test, so the read-first dialog appears.
        historico.setDataHoraPreenchimento(new Date(System.currentTimeMillis() - 20 * 60000));
        servico.salvar(historico);
        ImportacaoActivity segunda = maisOpcoes(principal, telas);
        clicar(segunda, R.id.btnImportar);
        assertEquals(segunda.getString(R.string.leia_antes_de_continuar), titulo());
        androidx.appcompat.app.AlertDialog confirmacao = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The first positive click without ckConfirmacao keeps the dialog open and shows
        // marque_checkbox_para_continuar. After the box is ticked, the second click goes through
        // and the last historico keeps its id.
        botaoDialogo(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmacao.isShowing());
        assertEquals(segunda.getString(R.string.marque_checkbox_para_continuar), mensagem(segunda));
        ((CheckBox) confirmacao.findViewById(R.id.ckConfirmacao)).setChecked(true);
        botaoDialogo(DialogInterface.BUTTON_POSITIVE);
        fecharImportacao(segunda, "Importação realizada com sucesso!");
        assertEquals(historico.getId(), servico.localizarUltimoHistorico(Moblean.getIdProjetoSelecionado()).getId());

        // "Novo a partir do último": a new checklist copied on the device in place of the last one.
        historico = servico.localizarUltimoHistorico(Moblean.getIdProjetoSelecionado());
        // The fill time is set to now before choosing rbNovoCopia, whose button text reads
        // INICIAR.
        historico.setDataHoraPreenchimento(new Date());
        servico.salvar(historico);
        ImportacaoActivity copia = maisOpcoes(principal, telas);
        ((RadioButton) copia.findViewById(R.id.rbNovoCopia)).setChecked(true);
        assertEquals("INICIAR", ((android.widget.Button) copia.findViewById(R.id.btnImportar)).getText().toString());
        clicar(copia, R.id.btnImportar);
        fecharImportacao(copia, copia.getString(R.string.novo_checklist_a_partir_do_ultimo_criado));
        // The new last historico has a different id and contarSetor counts 3 for it. localizar
        // returning null shows the previous historico is gone from the device.
        ChecklistHistorico nova = servico.localizarUltimoHistorico(Moblean.getIdProjetoSelecionado());
        assertTrue(!historico.getId().equals(nova.getId()));
        assertEquals(3, new ChecklistValorDao().contarSetor(nova));
        assertEquals(null, servico.localizar(historico.getId()));
    }
}
