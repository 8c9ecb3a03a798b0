/*
 * Reads bundled resources and turns every failure into a null result instead of an exception.
 * loadBytes gathers a stream into an array of exactly its length, and loadImage lets
 * Image.createImage read the file directly. Callers must check for null.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads resources of the MIDlet suite.
 */
final class Resources {
    private Resources() {
    }

    /**
     * The whole resource, or null when it is missing or cannot be read.
     */
    public static byte[] loadBytes(String path) {
        InputStream in = null;
        try {
            in = Resources.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            // The buffer starts at 4096 bytes and doubles whenever it fills, so a read always has
            // room; a 5000-byte resource grows it to 8192 before the exact copy is made.
            byte[] data = new byte[4096];
            int length = 0;
            int read;
            while ((read = in.read(data, length, data.length - length)) >= 0) {
                length += read;
                if (length == data.length) {
                    byte[] grown = new byte[data.length << 1];
                    System.arraycopy(data, 0, grown, 0, length);
                    data = grown;
                }
            }
            byte[] result = new byte[length];
            System.arraycopy(data, 0, result, 0, length);
            return result;
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }
}
