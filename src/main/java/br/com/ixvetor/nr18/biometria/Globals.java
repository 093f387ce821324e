package br.com.ixvetor.nr18.biometria;

import android.content.Context;
import android.graphics.Bitmap;

import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;

/**
 * Shared state and helpers of the fingerprint screens: reader lookup by name, the image
 * processing mode used by Capture, the last captured bitmap and readable capture quality.
 */
public class Globals {

    /**
     * Image processing passed to every Capture call. BiometriaActivity resets it to the default.
     */
    public static Reader.ImageProcessing DefaultImageProcessing = Reader.ImageProcessing.IMG_PROC_DEFAULT;

    private static Globals instance;

    private static Bitmap lastBitmap;

    public static Globals getInstance() {
        if (instance == null) {
            instance = new Globals();
        }
        return instance;
    }

    /**
     * Enumerates the attached readers and returns the one whose description has this name, or
     * null when none has.
     */
    public Reader getReader(String name, Context applContext) throws UareUException {
        ReaderCollection readers = UareUGlobal.GetReaderCollection(applContext);
        readers.GetReaders();
        for (int i = 0; i < readers.size(); i++) {
            if (readers.get(i).GetDescription().name.equals(name)) {
                return readers.get(i);
            }
        }
        return null;
    }

    public static void ClearLastBitmap() {
        lastBitmap = null;
    }

    /**
     * Null when nothing is kept, in which case the screen shows its placeholder image.
     */
    public static Bitmap GetLastBitmap() {
        return lastBitmap;
    }

    /**
     * First resolution the reader reports; Capture is called with it.
     */
    public static int GetFirstDPI(Reader reader) {
        return reader.GetCapabilities().resolutions[0];
    }

    /**
     * Message shown in the screen's log for a capture, for example "Digital capturada".
     */
    public static String QualityToString(Reader.CaptureResult result) {
        switch (result.quality) {
            case GOOD:
                return "Digital capturada";
            case TIMED_OUT:
                return "Tempo de leitura esgotado";
            case CANCELED:
                return "Leitura cancelada";
            case NO_FINGER:
                return "Nenhum dedo detectado";
            case FAKE_FINGER:
                return "Dedo falso detectado";
            case READER_DIRTY:
                return "Leitor sujo. Limpe o leitor e tente novamente";
            default:
                return "Leitura com problema: " + String.valueOf(result.quality).replace('_', ' ').toLowerCase();
        }
    }
}
