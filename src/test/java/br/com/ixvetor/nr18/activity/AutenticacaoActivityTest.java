package br.com.ixvetor.nr18.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import br.com.ixvetor.nr18.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher that the manifest names opens the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AutenticacaoActivityTest {

    private Activity iniciar() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> classe = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(classe, launcher).setup().get();
    }

    private static void assertVisivel(Activity activity, int visibilidade, int... ids) {
        for (int id : ids) {
            assertEquals(activity.getResources().getResourceEntryName(id), visibilidade, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void primeiraInstalacaoMostraOpcoesDeCadastroEOsLinksAlternamComOLogin() throws Exception {
        Activity activity = iniciar();

        assertEquals(AutenticacaoActivity.class, activity.getClass());
        assertVisivel(activity, View.VISIBLE, R.id.btnCadastrarEmail, R.id.btnCadastrarGoogle, R.id.btnCadastrarSSO, R.id.tvJaTenhoCadastro);
        assertVisivel(activity, View.GONE, R.id.btnLoginEmail, R.id.tilSenha);

        activity.findViewById(R.id.tvJaTenhoCadastro).performClick();
        assertVisivel(activity, View.VISIBLE, R.id.tilLogin, R.id.tilSenha, R.id.btnLoginEmail, R.id.btnLoginGoogle, R.id.btnLoginSSO, R.id.tvNaoTenhoCadastro);
        assertVisivel(activity, View.GONE, R.id.btnCadastrarEmail, R.id.tvJaTenhoCadastro);

        activity.findViewById(R.id.tvNaoTenhoCadastro).performClick();
        assertVisivel(activity, View.VISIBLE, R.id.btnCadastrarEmail, R.id.btnCadastrarGoogle, R.id.btnCadastrarSSO, R.id.tvJaTenhoCadastro);
        assertVisivel(activity, View.GONE, R.id.btnLoginEmail);
    }

    @Test
    public void comPreferenciasGuardadasMostraOFormularioDeLogin() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("host_api", "localhost:8080").commit();

        Activity activity = iniciar();

        assertVisivel(activity, View.VISIBLE, R.id.tilLogin, R.id.tilSenha, R.id.btnLoginEmail, R.id.tvNaoTenhoCadastro, R.id.tvEsqueciMinhaSenha);
        assertVisivel(activity, View.GONE, R.id.btnCadastrarEmail, R.id.tvJaTenhoCadastro, R.id.tilNome);
    }
}
