/*
 * Stand-in for the DigitalPersona U.are.U fingerprint SDK (a USB fingerprint reader: a device, not served by
 * the registry and not rebuilt). Plain reader stand-in: the readers the host attached (UsbReader) are listed,
 * a capture returns the finger image the host placed on the reader, and the engine derives the features
 * (FMD) from the captured image deterministically, the same image always giving the same features. Only the
 * members the app calls, and UsbReader's attach/placeFinger for the host.
 */
package com.digitalpersona.uareu.dpfpddusbhost;

public class DPFPDDUsbException extends Exception {

    public DPFPDDUsbException(String message) {
        super(message);
    }
}
