/*
 * Holds one static FirebaseAnalytics handle set by initializeInstance; every public logging
 * overload ends in the private method, which does nothing while that handle is still null.
 */
package br.com.ixvetor.utils;

import android.os.Bundle;

import br.com.ixvetor.nr18.activity.Moblean;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's analytics events. initializeInstance runs once, in Moblean.onCreate; events logged
 * before it are dropped.
 */
public class MyFirebaseAnalytics {

    private static FirebaseAnalytics firebaseAnalytics;

    public static void initializeInstance(Moblean moblean) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(moblean);
    }

    public static void logEventoFirebase(String evento) {
        logEventoFirebase(evento, null);
    }

    public static void logEventoFirebase(String evento, String parametro, String valor) {
        Bundle bundle = new Bundle();
        // The Bundle carries exactly one entry, parametro mapped to valor; the one-argument
        // overload passes a null Bundle instead.
        bundle.putString(parametro, valor);
        logEventoFirebase(evento, bundle);
    }

    private static void logEventoFirebase(String evento, Bundle parametros) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(evento, parametros);
        }
    }
}
