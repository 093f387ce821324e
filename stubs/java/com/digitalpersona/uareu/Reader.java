/*
 * Stand-in for the DigitalPersona U.are.U fingerprint SDK (a USB fingerprint reader: a device, not served by
 * the registry and not rebuilt). Plain reader stand-in: the readers the host attached (UsbReader) are listed,
 * a capture returns the finger image the host placed on the reader, and the engine derives the features
 * (FMD) from the captured image deterministically, the same image always giving the same features. Only the
 * members the app calls, and UsbReader's attach/placeFinger for the host.
 */
package com.digitalpersona.uareu;

public interface Reader {

    enum Priority { COOPERATIVE, EXCLUSIVE }

    enum ImageProcessing { IMG_PROC_DEFAULT, IMG_PROC_PIV, IMG_PROC_ENHANCED }

    enum ReaderStatus { READY, BUSY, NEED_CALIBRATION, FAILURE }

    enum Modality { UNKNOWN, SWIPE, AREA }

    enum Technology { UNKNOWN, OPTICAL, CAPACITIVE, THERMAL, PRESSURE }

    enum CaptureQuality { GOOD, TIMED_OUT, CANCELED, NO_FINGER, FAKE_FINGER, FINGER_TOO_LEFT, FINGER_TOO_RIGHT,
        FINGER_TOO_HIGH, FINGER_TOO_LOW, FINGER_OFF_CENTER, SCAN_SKEWED, SCAN_TOO_SHORT, SCAN_TOO_LONG,
        SCAN_TOO_SLOW, SCAN_TOO_FAST, SCAN_WRONG_DIRECTION, READER_DIRTY, READER_FAILED }

    void Open(Priority priority) throws UareUException;

    void Close() throws UareUException;

    void CancelCapture() throws UareUException;

    CaptureResult Capture(Fid.Format format, ImageProcessing processing, int resolution, int timeout) throws UareUException;

    Capabilities GetCapabilities();

    Description GetDescription();

    class CaptureResult {
        public CaptureQuality quality;
        public Fid image;
    }

    class Capabilities {
        public boolean can_capture;
        public boolean can_extract_features;
        public boolean can_identify;
        public boolean can_match;
        public boolean can_stream;
        public boolean has_calibration;
        public boolean has_fingerprint_storage;
        public boolean has_power_management;
        public int indicator_type;
        public boolean piv_compliant;
        public int[] resolutions = new int[0];
    }

    class Description {
        public String name;
        public String serial_number;
        public Modality modality;
        public Technology technology;
        public Id id = new Id();
        public Version version = new Version();

        public static class Id {
            public int product_id;
            public String product_name;
            public int vendor_id;
            public String vendor_name;
        }

        public static class Version {
            public VersionNumber firmware_version = new VersionNumber();
            public VersionNumber hardware_version = new VersionNumber();
        }

        public static class VersionNumber {
            public int major;
            public int minor;
            public int maintenance;
        }
    }
}
