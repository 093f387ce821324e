/*
 * Stand-in for the DigitalPersona U.are.U fingerprint SDK (a USB fingerprint reader: a device, not served by
 * the registry and not rebuilt). Plain stand-in that lets the app's code run on a machine with no reader
 * attached: the reader collection is empty, and a reader asked for by name is not found. Only the members
 * the app calls.
 */
package com.digitalpersona.uareu;

import android.content.Context;

public class UareUGlobal {

    /** The SDK's "no device" error code. */
    public static final int URU_E_NO_DEVICE = 0x05BA000D;

    public static ReaderCollection GetReaderCollection(Context context) throws UareUException {
        return new ReaderCollection();
    }

    /**
     * Feature extraction needs the reader's image: with no reader there is nothing to extract from.
     */
    public static Engine GetEngine() {
        return (fid, format) -> {
            throw new UareUException(URU_E_NO_DEVICE);
        };
    }
}
