/*
 * Stand-in for the DigitalPersona U.are.U fingerprint SDK (a USB fingerprint reader: a device, not served by
 * the registry and not rebuilt). Plain reader stand-in: the readers the host attached (UsbReader) are listed,
 * a capture returns the finger image the host placed on the reader, and the engine derives the features
 * (FMD) from the captured image deterministically, the same image always giving the same features. Only the
 * members the app calls, and UsbReader's attach/placeFinger for the host.
 */
package com.digitalpersona.uareu;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UareUGlobal {

    /** The SDK's "no device" error code. */
    public static final int URU_E_NO_DEVICE = 0x05BA000D;
    /** This stand-in's error code for a reader already open. */
    public static final int URU_E_DEVICE_BUSY = 0x05BA001E;
    /** This stand-in's error code for a call the reader's state does not allow. */
    public static final int URU_E_INVALID_PARAMETER = 0x05BA0014;

    public static ReaderCollection GetReaderCollection(Context context) throws UareUException {
        return new ReaderCollection();
    }

    /**
     * Feature extraction: the features are the SHA-256 digest of the captured image, whatever the FMD format
     * asked for, so a capture of the same image gives the same features and another image other features.
     */
    public static Engine GetEngine() {
        return (fid, format) -> {
            if (fid == null || fid.getData() == null || fid.getData().length == 0) {
                throw new UareUException(URU_E_INVALID_PARAMETER);
            }
            byte[] dados;
            try {
                dados = MessageDigest.getInstance("SHA-256").digest(fid.getData());
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            return new Fmd() {
                @Override
                public Format getFormat() {
                    return format;
                }

                @Override
                public byte[] getData() {
                    return dados.clone();
                }
            };
        };
    }
}
