/*
 * Reads an image stream whole into memory and returns its bytes, either unchanged or re-encoded as
 * JPEG. Callers set the source and, if they want it, the quality, then call encode.
 */
package core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of an image to store: as read from the source with quality 0, else re-compressed as
 * JPEG of that quality (1-100).
 */
public class ImageEncoder {
    private InputStream source;
    private int quality = 0;

    public void setSource(InputStream source) {
        this.source = source;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public byte[] encode() throws IOException {
        if (source == null) {
            throw new IOException("no image source");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The source is read to its end and closed even when reading fails.
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = source.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            source.close();
        }
        byte[] data = out.toByteArray();
        // A quality of 0 or below returns the bytes as read.
        if (quality <= 0) {
            return data;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Bytes that do not decode to a bitmap throw an IOException.
        if (bitmap == null) {
            throw new IOException("not an image");
        }
        out.reset();
        // Quality above 100 is clamped, so 150 compresses at 100; the buffer was reset, so only
        // the JPEG bytes are returned.
        bitmap.compress(Bitmap.CompressFormat.JPEG, Math.min(quality, 100), out);
        return out.toByteArray();
    }
}
