/*
 * Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf is not served by the
 * registry): a monitoring service is not rebuilt; traces are timed and written to the device log.
 */
package com.google.firebase.perf;

import android.util.Log;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {

    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public static Trace startTrace(String name) {
        Trace trace = new Trace(name);
        trace.start();
        return trace;
    }

    public void setPerformanceCollectionEnabled(boolean enable) {
        Log.d("FirebasePerformance", "coleta " + (enable ? "ligada" : "desligada"));
    }
}
