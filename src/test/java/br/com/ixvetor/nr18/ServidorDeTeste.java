package br.com.ixvetor.nr18;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SerialExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import servidor.Servidor;

/**
 * Test support: the backend replacement on free loopback ports with the app's own settings pointed
 * at it, the app started from its launcher, and waiting for the app's background work.
 */
public final class ServidorDeTeste {

    private ServidorDeTeste() {
    }

    /** Starts the backend and writes the app's host settings, as its settings screen does. */
    public static Servidor iniciar() {
        Servidor servidor;
        try {
            servidor = Servidor.iniciar(0, 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("host_api", "localhost:" + servidor.portaHttp())
                .putString("host_socket", "localhost:" + servidor.portaSocket())
                .putBoolean("host-conexao-segura", false)
                .commit();
        return servidor;
    }

    public static ActivityController<? extends Activity> iniciarApp() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            return Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs a new account up through the login screen (e-mail, the sign-in stand-in and the
     * backend's v2/cadastro and v2/login) and opens the main screen that the login starts.
     */
    public static ActivityController<? extends Activity> cadastrarEEntrar(String nome, String email, String senha) {
        Activity login = iniciarApp().get();
        clicar(login, R.id.tvNaoTenhoCadastro);
        clicar(login, R.id.btnCadastrarEmail);
        escrever(login, R.id.txtNome, nome);
        escrever(login, R.id.txtLogin, email);
        escrever(login, R.id.txtSenha, senha);
        clicar(login, R.id.btnCadastrar);
        aguardar("o login de " + email, () -> {
            Intent proxima = shadowOf(login).peekNextStartedActivity();
            return proxima != null && proxima.getComponent().getClassName().endsWith(".PrincipalActivity");
        });
        Intent principal = shadowOf(login).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(principal.getComponent().getClassName()).asSubclass(Activity.class), principal).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper while background work (AsyncTask, OkHttp, sockets, WorkManager) goes on. */
    public static void aguardar(String oque, BooleanSupplier condicao) {
        long limite = System.currentTimeMillis() + 20000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("Esperou demais: " + oque);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the background work the app started is over and its results have reached the
     * screen, as a user who reads the screen before going on: no thread runs the app's code
     * (imports, AsyncTasks, workers) or an OkHttp call or is just starting, no WorkManager work is
     * left unfinished, WorkManager's and AsyncTask's serial executors are idle (results on their
     * way to the main thread) and the main looper has nothing due; twice in a row, a looper turn
     * apart.
     */
    public static void aguardarSegundoPlano(String oque) {
        int[] seguidas = {0};
        aguardar(oque, () -> (semSegundoPlano() ? ++seguidas[0] : (seguidas[0] = 0)) >= 2);
    }

    private static boolean semSegundoPlano() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            // a thread just started has no frames yet; the JVM's own threads without any are in "system"
            ThreadGroup grupo = thread.getKey().getThreadGroup();
            if (thread.getValue().length == 0 && grupo != null && !"system".equals(grupo.getName())
                    || thread.getKey().getName().startsWith("OkHttp http")) {
                return false;
            }
            for (StackTraceElement quadro : thread.getValue()) {
                if (quadro.getClassName().startsWith("br.com.ixvetor.")) {
                    return false;
                }
            }
        }
        synchronized (AsyncTask.SERIAL_EXECUTOR) {
            if (ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null
                    || !((Collection<?>) ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mTasks")).isEmpty()) {
                return false;
            }
        }
        WorkManagerImpl trabalhos = WorkManagerImpl.getInstance();
        if (trabalhos != null) {
            SerialExecutor fila = trabalhos.getWorkTaskExecutor().getBackgroundExecutor();
            if (fila.hasPendingTasks() || ReflectionHelpers.getField(fila, "mActive") != null) {
                return false;
            }
            // ENQUEUED, RUNNING and BLOCKED (WorkManager's state ids), read without going through its executor
            try (Cursor pendentes = trabalhos.getWorkDatabase().getOpenHelper().getReadableDatabase()
                    .query("SELECT id FROM workspec WHERE state IN (0, 1, 4)")) {
                if (pendentes.getCount() > 0) {
                    return false;
                }
            }
        }
        return shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The message the app last showed: a Snackbar in the activity, else a Toast. */
    public static String mensagem(Activity activity) {
        TextView snackbar = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (snackbar != null) {
            return snackbar.getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    public static void clicar(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void escrever(Activity activity, int id, String texto) {
        ((TextView) activity.findViewById(id)).setText(texto);
    }

    /** The first view of the given class under the root, for screens built without ids. */
    public static <T extends View> T procurar(View raiz, Class<T> classe, int ordem) {
        int[] contador = {ordem};
        return procurar(raiz, classe, contador);
    }

    private static <T extends View> T procurar(View view, Class<T> classe, int[] contador) {
        if (classe.isInstance(view) && contador[0]-- == 0) {
            return classe.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T achado = procurar(((ViewGroup) view).getChildAt(i), classe, contador);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }
}
