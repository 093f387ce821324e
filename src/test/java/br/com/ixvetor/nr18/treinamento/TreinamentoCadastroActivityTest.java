/*
 * Covers the training-model flow: the model search is opened from the training form, models are
 * created and edited there, one is loaded into the form, and they are exported to the test server.
 * It reuses the worker test's helpers to sign in, create a project, pick drawer items and pass
 * screen results back. Each test must export the project before the models, because the first
 * export only offers to send the project. The second test holds the server store's lock to keep
 * the first export's reply back while a model is edited, then checks that the edit goes with the
 * next export.
 */
package br.com.ixvetor.nr18.treinamento;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.criarProjeto;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.devolver;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.menu;
import static br.com.ixvetor.nr18.trabalhador.TrabalhadorListagemFragmentTest.proxima;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.ExportacaoActivity;
import br.com.ixvetor.nr18.activity.Moblean;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import servidor.Servidor;

/**
 * Training models: the training form's "load a model" opens the model search, whose new-model button opens
 * TreinamentoCadastroActivity; the models saved there are listed, loaded into the form and exported.
 */
@RunWith(RobolectricTestRunner.class)
public class TreinamentoCadastroActivityTest {

    /**
     * Set at the start of each test and stopped in `parar`.
     */
    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * Lays the search list out at a fixed tall size, as the worker test's `linhas` does, and
     * returns only the descriptions, in screen order.
     */
    private static List<String> modelos(Activity pesquisa) {
        RecyclerView lista = pesquisa.findViewById(R.id.rvPesquisa);
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 20000);
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            linhas.add(((TextView) lista.getChildAt(i).findViewById(R.id.tvDescricao)).getText().toString());
        }
        return linhas;
    }

    /** Opens the new-model screen from the model search, fills it and saves it. */
    private static void novoModelo(Activity pesquisa, String descricao, String horas, boolean comCodigo) {
        clicar(pesquisa, R.id.fabNovo);
        // The new-model screen is built from the intent that the search's button started, so its
        // result can be handed back to the search.
        Intent intent = proxima(pesquisa, TreinamentoCadastroActivity.class);
        Activity modelo = Robolectric.buildActivity(TreinamentoCadastroActivity.class, intent).setup().get();
        if (comCodigo) {
            // Tapping the code field opens the code search. The wait asks for more than two rows
            // because the third one (index 2) is picked.
            clicar(modelo, R.id.txtCodigo);
            Intent intentCodigo = proxima(modelo, TreinamentoCodigoSearchableActivity.class);
            Activity codigos = Robolectric.buildActivity(TreinamentoCodigoSearchableActivity.class, intentCodigo).setup().get();
            RecyclerView lista = codigos.findViewById(R.id.rvPesquisa);
            aguardar("os códigos", () -> {
                lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
                lista.layout(0, 0, 1080, 20000);
                return lista.getChildCount() > 2;
            });
            lista.getChildAt(2).performClick();
            devolver(modelo, intentCodigo, codigos);
            // the code brings its validity, hours and syllabus
            assertEquals("730", ((TextView) modelo.findViewById(R.id.txtValidadeDias)).getText().toString());
        }
        escrever(modelo, R.id.txtDescricao, descricao);
        escrever(modelo, R.id.txtDuracaoHoras, horas);
        // Saving is asynchronous, so the test waits for the screen to finish before passing its
        // result back to the search.
        shadowOf(modelo).clickMenuItem(R.id.menu_salvar);
        aguardar("o modelo salvo", modelo::isFinishing);
        devolver(pesquisa, intent, modelo);
    }

    @Test
    public void modeloCriadoNaPesquisaECarregadoNoTreinamentoVaiAoServidor() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        menu(principal, R.id.nav_treinamento);
        clicar(principal, R.id.fabNovo);
        Intent intentCadastro = proxima(principal, TreinamentoRealizadoCadastroActivity.class);
        Activity cadastro = Robolectric.buildActivity(TreinamentoRealizadoCadastroActivity.class, intentCadastro).setup().get();

        clicar(cadastro, R.id.btnCarregarModelo);
        Intent intentPesquisa = proxima(cadastro, TreinamentoSearchableActivity.class);
        Activity pesquisa = Robolectric.buildActivity(TreinamentoSearchableActivity.class, intentPesquisa).setup().get();

        // a model without a description is refused and the screen stays open
        clicar(pesquisa, R.id.fabNovo);
        Activity vazio = Robolectric.buildActivity(TreinamentoCadastroActivity.class, proxima(pesquisa, TreinamentoCadastroActivity.class)).setup().get();
        // Saving with no description sets an error on the description field and leaves the screen
        // open, so no model is created.
        shadowOf(vazio).clickMenuItem(R.id.menu_salvar);
        aguardar("a descrição recusada", () -> ((TextInputLayout) vazio.findViewById(R.id.tilDescricao)).getError() != null);
        assertFalse(vazio.isFinishing());

        novoModelo(pesquisa, "Trabalho em altura - integração", "08:00", true);
        novoModelo(pesquisa, "Uso de andaimes", "02:30", false);
        // The search now lists the two saved models, in the order shown.
        assertEquals(List.of("Trabalho em altura - integração", "Uso de andaimes"), modelos(pesquisa));

        ((RecyclerView) pesquisa.findViewById(R.id.rvPesquisa)).getChildAt(0).performClick();
        devolver(cadastro, intentPesquisa, pesquisa);
        assertEquals("Trabalho em altura - integração", ((TextView) cadastro.findViewById(R.id.txtDescricao)).getText().toString());
        // The loaded model came with a code, so the form locks its code field.
        assertFalse(cadastro.findViewById(R.id.txtCodigo).isEnabled());

        cadastro.finish();
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        // the project goes first, as the screen offers
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity exportacao = Robolectric.buildActivity(ExportacaoActivity.class, proxima(principal, ExportacaoActivity.class)).setup().get();
        aguardar("o envio do projeto", () -> Moblean.getProjetoSelecionado().isExportado());
        exportacao.finish();
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        // The second export uploads both models.
        aguardar("os modelos no servidor", () -> servidor.loja().todos("treinamentos").size() == 2);
        List<String> enviados = new ArrayList<>();
        for (JsonNode modelo : servidor.loja().todos("treinamentos")) {
            // Each model is read as description, code and hours. A model with no code gives an
            // empty middle part, and "02:30" is stored as 2.5 hours.
            enviados.add(modelo.path("descricao").asText() + " / " + modelo.path("treinamentoCodigo").path("codigo").asText() + " / " + modelo.path("duracaoHoras").asDouble());
        }
        // Sorted, so the check does not depend on the order in which the store returns the models.
        enviados.sort(null);
        assertEquals(List.of("Trabalho em altura - integração / 3501 / 8.0", "Uso de andaimes /  / 2.5"), enviados);
    }

    @Test
    public void modeloAlteradoDuranteOEnvioFicaPendenteEVaiNoEnvioSeguinte() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = ServidorDeTeste.cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        criarProjeto(principal, "Obra Centro");
        menu(principal, R.id.nav_treinamento);
        // The project goes to the server before any model exists, so the next export in this test
        // sends only the model.
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity exportacao = Robolectric.buildActivity(ExportacaoActivity.class, proxima(principal, ExportacaoActivity.class)).setup().get();
        aguardar("o envio do projeto", () -> Moblean.getProjetoSelecionado().isExportado());
        exportacao.finish();
        clicar(principal, R.id.fabNovo);
        Activity cadastro = Robolectric.buildActivity(TreinamentoRealizadoCadastroActivity.class, proxima(principal, TreinamentoRealizadoCadastroActivity.class)).setup().get();
        clicar(cadastro, R.id.btnCarregarModelo);
        Activity pesquisa = Robolectric.buildActivity(TreinamentoSearchableActivity.class, proxima(cadastro, TreinamentoSearchableActivity.class)).setup().get();
        novoModelo(pesquisa, "Uso de andaimes", "02:30", false);

        // the model is changed while its export is on the way: the server answers only afterwards
        synchronized (servidor.loja()) {
            shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
            // Lays the list out so that the row's edit icon exists before it is tapped.
            modelos(pesquisa);
            ((RecyclerView) pesquisa.findViewById(R.id.rvPesquisa)).getChildAt(0).findViewById(R.id.imgEditar).performClick();
            Activity modelo = Robolectric.buildActivity(TreinamentoCadastroActivity.class, proxima(pesquisa, TreinamentoCadastroActivity.class)).setup().get();
            escrever(modelo, R.id.txtDescricao, "Uso de andaimes e escadas");
            shadowOf(modelo).clickMenuItem(R.id.menu_salvar);
            aguardar("o modelo salvo", modelo::isFinishing);
        }
        // The first export stored the model under its old description, and only one record exists.
        aguardar("o primeiro envio", () -> servidor.loja().todos("treinamentos").size() == 1);
        // Waits until the app has handled the late reply, so the edit made meanwhile is still
        // pending when the next export runs.
        ServidorDeTeste.aguardarSegundoPlano("a resposta do primeiro envio");
        shadowOf(principal).clickMenuItem(R.id.menu_exportacao);
        // The same single record now holds the new description, rather than a second copy of the
        // model.
        aguardar("o modelo alterado no servidor", () -> "Uso de andaimes e escadas".equals(servidor.loja().todos("treinamentos").get(0).path("descricao").asText()));
    }
}
