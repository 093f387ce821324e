/*
 * Stand-in for Firebase Performance Monitoring's Trace (see FirebasePerformance): logs the trace's duration.
 */
package com.google.firebase.perf.metrics;

import android.util.Log;

public class Trace {

    private final String name;
    private long inicio;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        inicio = System.currentTimeMillis();
    }

    public void stop() {
        Log.d("FirebasePerformance", name + ": " + (System.currentTimeMillis() - inicio) + " ms");
    }
}
