/*
 * Stand-in for Firebase Performance Monitoring's network instrumentation (see FirebasePerformance): the
 * connection is returned as it is.
 */
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {

    public static Object instrument(URLConnection connection) {
        return connection;
    }
}
