/*
 * Turns a path or address into a Drawable bound to the application's resources: http(s) addresses
 * are read through a network stream, and anything else is decoded as a local file path.
 */
package helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;

import ru.talvovan.app_288000042592.ApplicationCustom;
import util.Logger;

/**
 * Loads a picture from a file path or an http(s) address; null when there is none or it fails.
 */
public class IconLoader {
    public static Drawable load(String url) {
        // Null or empty input returns null before any I/O.
        if (url == null || url.length() == 0) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // try-with-resources closes the stream even when decoding throws.
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } else {
                bitmap = BitmapFactory.decodeFile(url);
            }
        } catch (Exception e) {
            // Any exception is logged and leaves bitmap null.
            Logger.warn("IconLoader", url + " -> " + e);
        }
        // A decode that yields no bitmap also gives null, not an empty drawable.
        return bitmap != null ? new BitmapDrawable(ApplicationCustom.getAppContext().getResources(), bitmap) : null;
    }
}
