package app.animation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import text.StringUtils;
import ru.talvovan.app_288000042592.ApplicationCustom;

public class ResourceUtils {
    /** The drawable of this id; null for id 0, which getIdentifier gives for an unknown name. */
    public static Drawable loadDrawable(Context context, int resId) {
        return resId != 0 ? ContextCompat.getDrawable(context, resId) : null;
    }

    /**
     * A drawable named in the form "@drawable;name[;overlay]": the named drawables, each with any
     * "_scale=..." suffix dropped, drawn one over the other. Null when none of them exists.
     */
    public static Drawable getDrawable(String ref) {
        if (ref == null) {
            return null;
        }
        Context context = ApplicationCustom.getAppContext();
        java.util.ArrayList<Drawable> layers = new java.util.ArrayList<>();
        for (String part : ref.replaceFirst("^@drawable;", "").split(";")) {
            String name = part.replaceFirst("[*].*$", "").replaceFirst("_scale=.*$", "");
            int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            if (id != 0) {
                layers.add(ContextCompat.getDrawable(context, id));
            }
        }
        if (layers.isEmpty()) {
            return null;
        }
        return layers.size() == 1 ? layers.get(0) : new android.graphics.drawable.LayerDrawable(layers.toArray(new Drawable[0]));
    }

    /** A size in pixels. */
    public static class Size {
        public final int width;
        public final int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** The size of list icons: 48 dp. */
    public static Size getIconSize() {
        int side = ViewUtils.dpToPx(48.0f, ApplicationCustom.getAppContext());
        return new Size(side, side);
    }

    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    /** The screen's size in pixels. */
    public static Size getScreenSize() {
        android.util.DisplayMetrics metrics = ApplicationCustom.getAppContext().getResources().getDisplayMetrics();
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    /** The drawable drawn into a bitmap of its own size (1x1 at least). */
    public static android.graphics.Bitmap drawableToBitmap(Drawable drawable, String name, boolean opaque) {
        int width = drawable != null ? Math.max(1, drawable.getIntrinsicWidth()) : 1;
        int height = drawable != null ? Math.max(1, drawable.getIntrinsicHeight()) : 1;
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        if (opaque) {
            canvas.drawColor(android.graphics.Color.WHITE);
        }
        if (drawable != null) {
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /** A part of the icon size: its height when vertical, else its width. */
    public static float scaleSize(float part, boolean vertical) {
        Size size = getIconSize();
        return (vertical ? size.height : size.width) * part;
    }

    /** The screen's density in dots per inch. */
    public static int getDpi() {
        return ApplicationCustom.getAppContext().getResources().getDisplayMetrics().densityDpi;
    }

    /** Pixels per sp: the density scaled by the user's font size. */
    public static float getScaledDensity() {
        return ApplicationCustom.getAppContext().getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Looks up a resource id by name and type, -1 if not available.
     */
    public static int getResourceId(Context context, String resourceName, String resourceType) {
        if (StringUtils.orDefault(resourceName, "").length() == 0) {
            return (-1);
        }
        if (StringUtils.orDefault(resourceType, "").length() == 0) {
            return (-1);
        }
        // A null context falls back to the application context.
        if (context == null) {
            context = ApplicationCustom.getAppContext();
        }
        if (context == null) {
            return (-1);
        }
        try {
            Resources res = context.getResources();
            // getIdentifier returns 0 for an unknown name, so callers must treat both 0 and -1 as
            // not found.
            return res.getIdentifier(
                    resourceName,
                    resourceType,
                    context.getPackageName());
        } catch (Exception ex) {
            return (-1);
        }
    }

    /**
     * The name is looked up among drawable resources of this package.
     */
    public static int getDrawableId(Context cx, String name) {
        return getResourceId(cx, name, "drawable");
    }

    public static int getRawId(Context cx, String name) {
        return getResourceId(cx, name, "raw");
    }
}
