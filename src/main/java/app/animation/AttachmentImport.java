package app.animation;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.LinkedHashMap;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.utils.CameraUtils;
import util.Logger;

/**
 * Takes the images a screen got back from the camera or the gallery: each image's Uri with its
 * MIME type goes into the given map.
 */
public class AttachmentImport {
    /** What an import gave: how many images were taken, and the message when none could be. */
    public static class Result {
        public final int count;
        public final String error;

        Result(int count, String error) {
            this.count = count;
            this.error = error;
        }
    }

    /**
     * fromMedia: the image is the photo the camera wrote into the file made for cameraReq.
     * Otherwise the images are those the result intent names (one, or several picked at once).
     */
    public static Result parse(BaseActivity activity, LinkedHashMap<Object, String> out, Intent data,
                               boolean fromMedia, int cameraReq) {
        int count = 0;
        if (fromMedia) {
            String path = CameraUtils.getPathForRequest(cameraReq);
            File file = path != null ? new File(path) : null;
            if (file == null || !file.exists() || file.length() == 0) {
                return new Result(0, "Снимок не получен");
            }
            Uri uri = CameraUtils.getUriForFile(file);
            if (uri == null) {
                uri = Uri.fromFile(file);
            }
            out.put(uri, CameraUtils.resolveMimeType(uri, activity.getContentResolver(), "image/jpeg"));
            count++;
        } else if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri uri = clip.getItemAt(i).getUri();
                    if (uri != null) {
                        out.put(uri, CameraUtils.resolveMimeType(uri, activity.getContentResolver(), "image/jpeg"));
                        count++;
                    }
                }
            } else if (data.getData() != null) {
                Uri uri = data.getData();
                out.put(uri, CameraUtils.resolveMimeType(uri, activity.getContentResolver(), "image/jpeg"));
                count++;
            }
        }
        Logger.debug("ATTACH", String.format("import fromMedia=%b images=%d", fromMedia, count));
        return new Result(count, count > 0 ? "" : "Изображение не выбрано");
    }

    /** "" when images were taken, else the message to show. */
    public static String describe(Result result) {
        return result == null ? "Изображение не выбрано" : result.error;
    }
}
