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
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                image = BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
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
}
