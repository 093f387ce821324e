/*
 * Stand-in for the DigitalPersona U.are.U fingerprint SDK (a USB fingerprint reader: a device, not served by
 * the registry and not rebuilt). Plain reader stand-in: the readers the host attached (UsbReader) are listed,
 * a capture returns the finger image the host placed on the reader, and the engine derives the features
 * (FMD) from the captured image deterministically, the same image always giving the same features. Only the
 * members the app calls, and UsbReader's attach/placeFinger for the host.
 */
package com.digitalpersona.uareu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A reader on the USB bus. The host attaches it by name (attach) and places a finger on it (placeFinger): the
 * next Capture returns that image; with no finger placed, Capture waits (for timeout ms, -1: until a finger
 * comes or the capture is cancelled).
 */
public class UsbReader implements Reader {

    private static final List<UsbReader> ATTACHED = new ArrayList<>();

    /** Marks a cancelled capture in the queue of placed fingers. */
    private static final byte[] CANCELADO = new byte[0];

    private final LinkedBlockingQueue<byte[]> dedos = new LinkedBlockingQueue<>();
    private final Description description = new Description();
    private final Capabilities capabilities = new Capabilities();
    private boolean open;
    private volatile boolean capturing;

    private UsbReader(String name) {
        description.name = name;
        description.serial_number = Integer.toHexString(name.hashCode());
        description.modality = Modality.AREA;
        description.technology = Technology.OPTICAL;
        description.id.product_name = "U.are.U 4500";
        description.id.vendor_name = "DigitalPersona";
        capabilities.can_capture = true;
        capabilities.can_extract_features = true;
        capabilities.resolutions = new int[]{500};
    }

    /** Host side: plugs a reader with this name in. */
    public static synchronized UsbReader attach(String name) {
        UsbReader reader = new UsbReader(name);
        ATTACHED.add(reader);
        return reader;
    }

    /** Host side: unplugs every reader. */
    public static synchronized void detachAll() {
        ATTACHED.clear();
    }

    static synchronized List<UsbReader> attached() {
        return new ArrayList<>(ATTACHED);
    }

    /** Host side: a finger is put on the reader; its image is what the next capture returns. */
    public void placeFinger(byte[] image) {
        dedos.add(image.clone());
    }

    @Override
    public synchronized void Open(Priority priority) throws UareUException {
        if (open || !attached().contains(this)) {
            throw new UareUException(open ? UareUGlobal.URU_E_DEVICE_BUSY : UareUGlobal.URU_E_NO_DEVICE);
        }
        open = true;
    }

    @Override
    public synchronized void Close() throws UareUException {
        if (!open) {
            throw new UareUException(UareUGlobal.URU_E_INVALID_PARAMETER);
        }
        open = false;
    }

    @Override
    public void CancelCapture() throws UareUException {
        if (capturing) {
            dedos.add(CANCELADO);
        }
    }

    @Override
    public CaptureResult Capture(Fid.Format format, ImageProcessing processing, int resolution, int timeout) throws UareUException {
        synchronized (this) {
            if (!open) {
                throw new UareUException(UareUGlobal.URU_E_INVALID_PARAMETER);
            }
        }
        CaptureResult result = new CaptureResult();
        byte[] imagem;
        capturing = true;
        try {
            imagem = timeout < 0 ? dedos.take() : dedos.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            imagem = CANCELADO;
        } finally {
            capturing = false;
        }
        if (imagem == null) {
            result.quality = CaptureQuality.TIMED_OUT;
        } else if (imagem == CANCELADO) {
            result.quality = CaptureQuality.CANCELED;
        } else if (imagem.length == 0) {
            result.quality = CaptureQuality.NO_FINGER;
        } else {
            byte[] capturada = imagem;
            result.quality = CaptureQuality.GOOD;
            result.image = new Fid() {
                @Override
                public Format getFormat() {
                    return format;
                }

                @Override
                public byte[] getData() {
                    return capturada.clone();
                }
            };
        }
        return result;
    }

    @Override
    public Capabilities GetCapabilities() {
        return capabilities;
    }

    @Override
    public Description GetDescription() {
        return description;
    }
}
