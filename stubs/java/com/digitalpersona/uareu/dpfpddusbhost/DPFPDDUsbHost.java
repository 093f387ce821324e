/*
 * Stand-in for the DigitalPersona U.are.U fingerprint SDK (a USB fingerprint reader: a device, not served by
 * the registry and not rebuilt). Plain reader stand-in: the readers the host attached (UsbReader) are listed,
 * a capture returns the finger image the host placed on the reader, and the engine derives the features
 * (FMD) from the captured image deterministically, the same image always giving the same features. Only the
 * members the app calls, and UsbReader's attach/placeFinger for the host.
 */
package com.digitalpersona.uareu.dpfpddusbhost;

import android.app.PendingIntent;
import android.content.Context;

import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;

public class DPFPDDUsbHost {

    /**
     * True when the app already may use the named USB reader: an attached reader's permission is taken as
     * granted; a reader not attached is not found.
     */
    public static boolean DPFPDDUsbCheckAndRequestPermissions(Context context, PendingIntent permissionIntent, String deviceName) throws DPFPDDUsbException {
        try {
            ReaderCollection readers = UareUGlobal.GetReaderCollection(context);
            readers.GetReaders();
            for (Reader reader : readers) {
                if (reader.GetDescription().name.equals(deviceName)) {
                    return true;
                }
            }
        } catch (UareUException e) {
            throw new DPFPDDUsbException(e.getMessage());
        }
        throw new DPFPDDUsbException("Leitor USB não encontrado: " + deviceName);
    }
}
