/*
 * Answers whether the device currently has a usable network, reading the active network from the
 * app-wide context's ConnectivityManager on every call. All three public checks return false when
 * there is no active network or it is not connected. isConnectedFast also requires Wi-Fi or a
 * mobile subtype classed as fast, and isConnectedMobile requires the mobile type.
 */
package br.com.ixvetor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import br.com.ixvetor.nr18.activity.Moblean;

@SuppressWarnings("WeakerAccess")
public class Conectividade {
    /**
     * May return null when no network is active; each public check tests for that before using the
     * result.
     */
    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Moblean.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isConnectedFast() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return
            networkInfo != null &&
                networkInfo.isConnected() &&
                isFastNetworkType(networkInfo.getType(),  networkInfo.getSubtype());
    }

    public static boolean isConnectedMobile() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return
            networkInfo != null &&
                networkInfo.isConnected() &&
                networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    // Check if the current network is fast.
    private static boolean isFastNetworkType(int type, int subtype) {
        // Wi-Fi is always fast, and any type other than Wi-Fi or mobile is not. For mobile, 1xRTT,
        // CDMA, EDGE, GPRS, IDEN and unknown or unlisted subtypes count as slow, while the EVDO,
        // EHRPD, HSPA-family, UMTS and LTE subtypes count as fast; for example, a mobile LTE
        // connection returns true.
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
                switch (subtype) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT: return false;
                    case TelephonyManager.NETWORK_TYPE_CDMA: return false;
                    case TelephonyManager.NETWORK_TYPE_EDGE: return false;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0: return true;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A: return true;
                    case TelephonyManager.NETWORK_TYPE_GPRS: return false;
                    case TelephonyManager.NETWORK_TYPE_EHRPD: return true;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B: return true;
                    case TelephonyManager.NETWORK_TYPE_HSDPA: return true;
                    case TelephonyManager.NETWORK_TYPE_HSPA: return true;
                    case TelephonyManager.NETWORK_TYPE_HSUPA: return true;
                    case TelephonyManager.NETWORK_TYPE_UMTS: return true;
                    case TelephonyManager.NETWORK_TYPE_HSPAP: return true;
                    case TelephonyManager.NETWORK_TYPE_IDEN: return false;
                    case TelephonyManager.NETWORK_TYPE_LTE: return true;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN: return false;
                    default: return false;
                }
            case ConnectivityManager.TYPE_WIFI: return true;
            default: return false;
        }
    }
}
