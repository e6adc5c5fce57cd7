/*
 * Reads the activity's display size, and re-encodes an image stream as a new in-memory stream
 * whose longer side fits a limit. The two methods share no state.
 */
package app.animation;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class ScreenUtils {
    /** The activity's display size in pixels. */
    public static Point getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** The image read from the stream, shrunk so that its longer side is at most maxSide, in the format. */
    public static java.io.InputStream scaleStream(java.io.InputStream in, int maxSide, android.graphics.Bitmap.CompressFormat format)
            throws java.io.IOException {
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(in);
        // The caller's stream is closed before the null check, so it is released even when
        // decoding fails.
        in.close();
        if (bitmap == null) {
            throw new java.io.IOException("not an image");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Only larger images are scaled, keeping the aspect ratio with integer division: 4000x3000
        // with maxSide 1000 gives height 3000*1000/4000 = 750 and width 1000. A square image takes
        // the else branch.
        if (Math.max(width, height) > maxSide) {
            if (width > height) {
                height = height * maxSide / width;
                width = maxSide;
            } else {
                width = width * maxSide / height;
                height = maxSide;
            }
            bitmap = android.graphics.Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Quality 90 applies to lossy formats; PNG ignores it.
        bitmap.compress(format, 90, out);
        return new java.io.ByteArrayInputStream(out.toByteArray());
    }
}
