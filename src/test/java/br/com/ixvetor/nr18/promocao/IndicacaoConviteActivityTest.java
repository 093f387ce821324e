/*
 * Robolectric tests of the referral screens, each against a fresh local test server. abrirConvite
 * reaches the invite screen from the drawer, where the logged user's code is shown and shared
 * through system chooser intents that textoCompartilhado unpacks. A second user then redeems the
 * first user's code in IndicacaoActivity, and the test checks the promotion stored on the server.
 * The other test checks that an empty, unknown or own code is refused and nothing is stored.
 */
package br.com.ixvetor.nr18.promocao;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.cadastrarEEntrar;
import static br.com.ixvetor.nr18.ServidorDeTeste.clicar;
import static br.com.ixvetor.nr18.ServidorDeTeste.escrever;
import static br.com.ixvetor.nr18.ServidorDeTeste.mensagem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.Moblean;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servidor.Servidor;

/**
 * Referral from the drawer: the user's own code shared as an invite, and a received code
 * redeemed on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class IndicacaoConviteActivityTest {

    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * Empties the queue of started activities first, so the next read returns the one opened by
     * nav_indicacao.
     */
    private IndicacaoConviteActivity abrirConvite(Activity principal) {
        while (shadowOf(principal).getNextStartedActivity() != null) {
            // screens the start opened on its own
        }
        ((NavigationView) principal.findViewById(R.id.navPrincipal)).getMenu().performIdentifierAction(R.id.nav_indicacao, 0);
        Intent intent = shadowOf(principal).getNextStartedActivity();
        assertEquals(IndicacaoConviteActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(IndicacaoConviteActivity.class, intent).setup().get();
    }

    /**
     * Checks that the chooser wraps a plain ACTION_SEND with no target package, then returns the
     * text it would share.
     */
    private static String textoCompartilhado(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals(null, envio.getPackage());
        return envio.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void conviteCompartilhaOCodigoEOutroUsuarioOResgata() {
        servidor = ServidorDeTeste.iniciar();
        Activity principalAna = cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        IndicacaoConviteActivity convite = abrirConvite(principalAna);
        String codigo = ((TextView) convite.findViewById(R.id.txtSeuCodigo)).getText().toString();
        // The code shown must be the logged user's own referral code.
        assertEquals(Moblean.getUsuarioLogado().getCodigoIndicacao(), codigo);
        assertTrue(codigo.length() > 0);

        // no WhatsApp on the device: the system chooser offers the invite
        clicar(convite, R.id.tvShareWhatsapp);
        // %3D and %26 are the encoded = and &, so for a code X the text ends with
        // "utm_content%3DX%26utm_campaign%3Dindicacao".
        assertTrue(textoCompartilhado(shadowOf(convite).getNextStartedActivity())
                .endsWith("utm_content%3D" + codigo + "%26utm_campaign%3Dindicacao"));
        // The toolbar share item must also put the code in the shared text.
        shadowOf(convite).clickMenuItem(R.id.menu_compartilhar);
        assertTrue(textoCompartilhado(shadowOf(convite).getNextStartedActivity()).contains(codigo));

        // Logging out lets the second signup become the logged user, so later calls to
        // getUsuarioLogado refer to the second user.
        Moblean.logout();
        Activity principalBruno = cadastrarEEntrar("Bruno Lima", "bruno@obra.com.br", "segredo2").get();
        IndicacaoConviteActivity conviteBruno = abrirConvite(principalBruno);
        // The activate button on the invite screen opens IndicacaoActivity, whose intent is then
        // taken from the queue and built.
        clicar(conviteBruno, R.id.btnAtivarCodigo);
        Intent intent = shadowOf(conviteBruno).getNextStartedActivity();
        assertEquals(IndicacaoActivity.class.getName(), intent.getComponent().getClassName());
        IndicacaoActivity indicacao = Robolectric.buildActivity(IndicacaoActivity.class, intent).setup().get();
        escrever(indicacao, R.id.txtCodigo, codigo);
        clicar(indicacao, R.id.btnAtivarCodigo);

        // Redeeming goes through the server, so the test polls for the success message.
        aguardar("o resgate", () -> "Código promocional adicionado com sucesso! Em breve teremos vantagens pra você".equals(mensagem(indicacao)));
        // Only one code was redeemed in this test, so the first stored promotion is the one
        // checked.
        ObjectNode promocao = servidor.loja().todos("promocoes").get(0);
        assertEquals(codigo, promocao.path("codigo").asText());
        // The promotion is tied to the redeeming user, who is the one logged in after the logout.
        assertEquals(Moblean.getUsuarioLogado().getId().toString(), promocao.path("usuario").path("id").asText());
    }

    @Test
    public void resgateRecusaCodigoVazioDesconhecidoEOProprio() {
        servidor = ServidorDeTeste.iniciar();
        cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1");
        // Built with no intent, so the redeem screen works without the invite screen that usually
        // opens it.
        IndicacaoActivity indicacao = Robolectric.buildActivity(IndicacaoActivity.class).setup().get();

        clicar(indicacao, R.id.btnAtivarCodigo);
        // Asserted at once without polling, so the empty code is refused before any server call.
        assertEquals("Digite um código promocional", mensagem(indicacao));

        escrever(indicacao, R.id.txtCodigo, "NAOEXISTE");
        clicar(indicacao, R.id.btnAtivarCodigo);
        // An unknown code is refused by the server, so the message is polled for.
        aguardar("a recusa", () -> mensagem(indicacao).contains("Código de indicação não encontrado"));

        escrever(indicacao, R.id.txtCodigo, Moblean.getUsuarioLogado().getCodigoIndicacao());
        clicar(indicacao, R.id.btnAtivarCodigo);
        aguardar("a recusa", () -> mensagem(indicacao).contains("próprio código"));
        // Neither refused attempt may have stored a promotion.
        assertTrue(servidor.loja().todos("promocoes").isEmpty());
    }
}
