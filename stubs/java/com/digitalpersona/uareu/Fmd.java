/*
 * Stand-in for the DigitalPersona U.are.U fingerprint SDK (a USB fingerprint reader: a device, not served by
 * the registry and not rebuilt). Plain reader stand-in: the readers the host attached (UsbReader) are listed,
 * a capture returns the finger image the host placed on the reader, and the engine derives the features
 * (FMD) from the captured image deterministically, the same image always giving the same features. Only the
 * members the app calls, and UsbReader's attach/placeFinger for the host.
 */
package com.digitalpersona.uareu;

public interface Fmd {

    enum Format { ANSI_378_2004, ISO_19794_2_2005, DP_PRE_REG_FEATURES, DP_REG_FEATURES, DP_VER_FEATURES }

    Format getFormat();

    byte[] getData();
}
