/*
 * Boots the app under Robolectric with native graphics and dumps its first screen. The manifest's
 * launcher activity is resolved by class name, driven through setup and made visible. Its window's
 * visible texts are then printed, and the window is drawn into a PNG file.
 */
package br.com.ixvetor.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of starting the app (README): Robolectric creates the application from the
 * manifest; this starts the manifest's launcher, prints the visible texts and writes a PNG of the
 * window to target/tela.png. Not part of the test suite: run with -Dtest=IniciarApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IniciarApp {

    @Test
    public void iniciar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher's component gives the class name, and asSubclass throws ClassCastException
        // if that class is not an Activity.
        Class<? extends Activity> classe = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(classe, launcher).setup().visible().get();

        View janela = activity.getWindow().getDecorView();
        System.out.println("Tela: " + activity.getClass().getName());
        imprimirTextos(janela);

        // Math.max keeps each side at least 1 pixel, because createBitmap rejects a zero width or
        // height, which is what a window that was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(janela.getWidth(), 1), Math.max(janela.getHeight(), 1), Bitmap.Config.ARGB_8888);
        janela.draw(new Canvas(bitmap));
        try (FileOutputStream saida = new FileOutputStream("target/tela.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("PNG: target/tela.png");
    }

    private static void imprimirTextos(View view) {
        // A view that is invisible or gone is skipped together with its whole subtree, so its
        // children are never printed even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence texto = ((TextView) view).getText();
            CharSequence dica = ((TextView) view).getHint();
            // Text wins over hint: an empty field with a hint prints as [hint], and an empty field
            // without one prints nothing.
            if (texto.length() > 0) {
                System.out.println("  " + texto);
            } else if (dica != null && dica.length() > 0) {
                System.out.println("  [" + dica + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) view;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                imprimirTextos(grupo.getChildAt(i));
            }
        }
    }
}
