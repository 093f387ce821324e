/*
 * Sends the Play Store INSTALL_REFERRER broadcast to the app and checks what
 * Moblean.getInstance().getUtm() then holds and what the sign-up stores on the test server. The
 * first test expects the campaign fields to reach the user record. The second expects a missing or
 * empty referrer to leave no Utm at all, and a referrer without utm_ fields to leave a Utm with
 * null fields and no campaign on the server.
 */
package br.com.ixvetor.utils.receivers;

import static br.com.ixvetor.nr18.ServidorDeTeste.cadastrarEEntrar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import br.com.ixvetor.nr18.ServidorDeTeste;
import br.com.ixvetor.nr18.activity.Moblean;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.Servidor;

/**
 * Install attribution: the store's INSTALL_REFERRER broadcast gives the campaign that the
 * sign-up sends to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallTrackersReceiverTest {

    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * The broadcast is limited to the app's package; a null referrer omits the extra rather than
     * sending an empty one, and idling the looper delivers it before returning.
     */
    private static void instalar(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (referrer != null) {
            intent.putExtra("referrer", referrer);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks up the user whose login matches; get() throws if the sign-up never reached the server.
     */
    private ObjectNode usuarioNoServidor(String email) {
        return servidor.loja().todos("usuario").stream().filter(u -> email.equals(u.path("login").asText())).findFirst().get();
    }

    @Test
    public void campanhaDaInstalacaoVaiNoCadastro() {
        servidor = ServidorDeTeste.iniciar();
        instalar("utm_source=onsafety&utm_medium=organic&utm_content=K7Q2&utm_campaign=indicacao");

        cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1");

        ObjectNode usuario = usuarioNoServidor("ana@obra.com.br");
        assertEquals("onsafety", usuario.path("utmSource").asText());
        assertEquals("organic", usuario.path("utmMedium").asText());
        assertEquals("indicacao", usuario.path("utmCampaign").asText());
    }

    @Test
    public void referrerVazioOuSemCamposNaoMarcaCampanha() {
        // These two run before any server is started, since only getUtm is checked.
        instalar(null);
        assertNull(Moblean.getInstance().getUtm());
        instalar("");
        assertNull(Moblean.getInstance().getUtm());

        servidor = ServidorDeTeste.iniciar();
        instalar("gclid=abc123");
        Utm utm = Moblean.getInstance().getUtm();
        assertNull(utm.getUtmSource());
        assertNull(utm.getUtmCampaign());

        cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1");
        assertFalse(usuarioNoServidor("ana@obra.com.br").hasNonNull("utmCampaign"));
    }
}
