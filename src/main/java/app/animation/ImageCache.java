package app.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

import util.Logger;

/**
 * Images by their address, kept in memory. An image not yet here is downloaded in the background;
 * when it has come, message 86 with its address goes to the screens, which then ask for it again.
 */
public class ImageCache {
    public static final int MSG_IMAGE_LOADED = 86;

    private static final HashMap<String, Bitmap> images = new HashMap<>();
    private static final HashSet<String> loading = new HashSet<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The image at url when it has been downloaded; otherwise null, and the download starts. */
    public static Bitmap getBitmap(Context context, final String url) {
        synchronized (images) {
            Bitmap image = images.get(url);
            if (image != null || url == null || !loading.add(url)) {
                return image;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                load(url);
            }
        }, "ImageCache").start();
        return null;
    }

    private static void load(final String url) {
        Bitmap image = null;
        try {
            java.net.URLConnection connection = new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                image = BitmapFactory.decodeStream(in);
            } finally {
                if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
            }
        } catch (Exception e) {
            Logger.warn("ImageCache", "load " + url + " -> " + e);
        }
        synchronized (images) {
            loading.remove(url);
            if (image == null) {
                return;
            }
            images.put(url, image);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                HandlerQueue.post(MSG_IMAGE_LOADED, 0, 0, url);
            }
        });
    }

    /**
     * Keeps an image attached to an item (e.g. a mark) in the app's files and in the cache, and
     * returns its url ("file://..."), by which the item's text refers to it.
     */
    public static String buildAttachmentKey(String kind, int elementType, int elementId, int itemId, int index,
                                            String mimeType, byte[] data) throws java.io.IOException {
        Context context = ru.talvovan.app_288000042592.ApplicationCustom.getAppContext();
        java.io.File dir = new java.io.File(context.getFilesDir(), "attachments");
        dir.mkdirs();
        String extension = mimeType != null && mimeType.contains("png") ? "png" : "jpg";
        java.io.File file = new java.io.File(dir, String.format(java.util.Locale.ROOT, "%s_%d_%d_%d_%d_%d.%s",
                kind, elementType, elementId, itemId, index, System.currentTimeMillis(), extension));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(data);
        }
        String url = android.net.Uri.fromFile(file).toString();
        Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (image != null) {
            synchronized (images) {
                images.put(url, image);
            }
        }
        return url;
    }
}
