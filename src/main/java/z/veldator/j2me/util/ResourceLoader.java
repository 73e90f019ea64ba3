/*
 * Reads a jar resource through the class's getResourceAsStream, copying it into a byte array in 1
 * KB chunks, and builds images from those bytes; one lazily made instance serves all callers.
 */
package z.veldator.j2me.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Reads the MIDlet's files from its jar; a missing file gives null.
public final class ResourceLoader {
    private static ResourceLoader instance;

    public static final ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public final byte[] loadBytes(String name) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                baos.write(buffer, 0, n);
            }
            in.close();
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing or undecodable file ends in an exception here, which is caught so the result is
     * null.
     */
    public final Image loadImage(String name) {
        try {
            byte[] data = loadBytes(name);
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }
}
