/*
 * Logs messages and exceptions to Logcat under the app's tag and, only when the build flag
 * enableCrashlytics is true, to Firebase Crashlytics as well.
 */
package br.com.ixvetor.utils;

import android.util.Log;

import br.com.ixvetor.nr18.BuildConfig;
import br.com.ixvetor.nr18.activity.Moblean;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics {
    public static void log(String msg) {
        // Null messages are dropped before reaching either destination.
        if (msg == null) return;
        Log.d(Moblean.PACOTE_MOBLEAN, msg);
        if (BuildConfig.enableCrashlytics) FirebaseCrashlytics.getInstance().log(msg);
    }

    public static void logException(Throwable ex) {
        // Falls back to toString when the exception has no message, so the log line still names
        // the exception class.
        Log.e(
            Moblean.PACOTE_MOBLEAN,
            ex.getMessage() != null ? ex.getMessage() : ex.toString(),
            ex
        );
        if (BuildConfig.enableCrashlytics) FirebaseCrashlytics.getInstance().recordException(ex);
    }
}
