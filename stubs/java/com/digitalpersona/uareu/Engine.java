/*
 * Stand-in for the DigitalPersona U.are.U fingerprint SDK (a USB fingerprint reader: a device, not served by
 * the registry and not rebuilt). Plain stand-in that lets the app's code run on a machine with no reader
 * attached: the reader collection is empty, and a reader asked for by name is not found. Only the members
 * the app calls.
 */
package com.digitalpersona.uareu;

public interface Engine {

    Fmd CreateFmd(Fid fid, Fmd.Format format) throws UareUException;
}
