/*
 * Robolectric tests of the norms library opened from the drawer, against a fresh local test server
 * that serves two norms. abrirNormas opens the list and linha lays it out so a row view can be
 * tapped. A tap downloads the PDF into the app's files when it is not there yet and then asks the
 * system to open it. The tests check the file, the content URI, the offline marker, and the
 * messages shown when no reader exists and when the server is gone.
 */
package br.com.ixvetor.nr18.pdf_norma;

import static br.com.ixvetor.nr18.ServidorDeTeste.aguardar;
import static br.com.ixvetor.nr18.ServidorDeTeste.cadastrarEEntrar;
import static br.com.ixvetor.nr18.ServidorDeTeste.mensagem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.nr18.ServidorDeTeste;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import servidor.Servidor;

/**
 * The norms library from the drawer: the list from v1/pdfs_norma, a PDF downloaded on its first
 * tap and opened in the device's reader.
 */
@RunWith(RobolectricTestRunner.class)
public class ListagemPdfNormaFragmentTest {

    private Servidor servidor;

    @After
    public void parar() {
        if (servidor != null) {
            servidor.parar();
        }
    }

    /**
     * Selects nav_normas, then advances the looper a second so the fragment and its delayed tasks
     * are in place before rvNormas is looked up.
     */
    private static RecyclerView abrirNormas(Activity principal) {
        DrawerLayout drawer = principal.findViewById(R.id.drawerPrincipal);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        ((NavigationView) principal.findViewById(R.id.navPrincipal)).getMenu().performIdentifierAction(R.id.nav_normas, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return principal.findViewById(R.id.rvNormas);
    }

    /**
     * Forces a layout so the rows exist; the position is a child index, equal to the adapter
     * position only while every row fits in 1000 by 2000.
     */
    private static View linha(RecyclerView rv, int posicao) {
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.getChildAt(posicao);
    }

    @Test
    public void listaBaixaEAbreOPdfDaNorma() throws Exception {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        // Empties the queue of activities started during login so the next read finds the PDF
        // reader intent.
        while (shadowOf(principal).getNextStartedActivity() != null) {
            // screens the start opened on its own
        }

        RecyclerView rv = abrirNormas(principal);
        aguardar("a lista", () -> rv.getAdapter().getItemCount() == 2);
        // NR-35 is expected in the second row.
        View nr35 = linha(rv, 1);
        assertEquals("NR-35", ((TextView) nr35.findViewById(R.id.tvNorma)).getText().toString());
        assertEquals("Trabalho em Altura", ((TextView) nr35.findViewById(R.id.tvDescricao)).getText().toString());
        // The offline marker stays hidden until the PDF is stored locally.
        assertEquals(View.GONE, nr35.findViewById(R.id.ivOffline).getVisibility());
        assertEquals(View.GONE, principal.findViewById(R.id.tvListaVazia).getVisibility());

        nr35.performClick();
        // The download runs before the reader is started, so the test polls with peek, which
        // leaves the intent in the queue for the next line.
        aguardar("o leitor de PDF", () -> shadowOf(principal).peekNextStartedActivity() != null);
        Intent leitor = shadowOf(principal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, leitor.getAction());
        assertEquals("application/pdf", leitor.getType());
        // The file is saved under filesDir/normas as "<norm> - <description>.pdf".
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "normas/NR-35 - Trabalho em Altura.pdf");
        // ISO-8859-1 maps each byte to one character, so the PDF header can be checked on binary
        // content.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        // The reader gets a FileProvider content URI with the spaces encoded as %20.
        assertEquals("content://br.com.ixvetor.nr18.fileprovider/normas/NR-35%20-%20Trabalho%20em%20Altura.pdf", leitor.getDataString());
        // After a download, a fresh layout of the same row shows the offline marker.
        assertEquals(View.VISIBLE, linha(rv, 1).findViewById(R.id.ivOffline).getVisibility());
    }

    @Test
    public void semLeitorDePdfAvisaESemServidorAvisaAFalha() {
        servidor = ServidorDeTeste.iniciar();
        Activity principal = cadastrarEEntrar("Ana Souza", "ana@obra.com.br", "segredo1").get();
        RecyclerView rv = abrirNormas(principal);
        aguardar("a lista", () -> rv.getAdapter().getItemCount() == 2);

        // With checkActivities on, startActivity throws when no activity handles the intent, which
        // stands for a device without a PDF reader.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        linha(rv, 0).performClick();
        // The warning is accepted either through mensagem or as a toast.
        aguardar("o aviso", () -> "Por favor instale um leitor de pdf !".equals(mensagem(principal))
                || "Por favor instale um leitor de pdf !".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        servidor.parar();
        // Set to null so the @After hook does not stop the server a second time.
        servidor = null;
        // Row 1 was never downloaded in this test, so the tap needs the stopped server.
        linha(rv, 1).performClick();
        // Any message other than the reader warning counts as the download failure.
        aguardar("a falha", () -> !"Por favor instale um leitor de pdf !".equals(mensagem(principal)));
        // A failed download leaves the offline marker hidden.
        assertEquals(View.GONE, linha(rv, 1).findViewById(R.id.ivOffline).getVisibility());
    }
}
