/*
 * Stand-in for the DigitalPersona U.are.U fingerprint SDK (a USB fingerprint reader: a device, not served by
 * the registry and not rebuilt). Plain stand-in that lets the app's code run on a machine with no reader
 * attached: the reader collection is empty, and a reader asked for by name is not found. Only the members
 * the app calls.
 */
package com.digitalpersona.uareu.dpfpddusbhost;

import android.app.PendingIntent;
import android.content.Context;

public class DPFPDDUsbHost {

    /**
     * True when the app already may use the named USB reader; no reader is attached here.
     */
    public static boolean DPFPDDUsbCheckAndRequestPermissions(Context context, PendingIntent permissionIntent, String deviceName) throws DPFPDDUsbException {
        throw new DPFPDDUsbException("Leitor USB não encontrado: " + deviceName);
    }
}
