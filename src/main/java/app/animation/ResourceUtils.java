package app.animation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import java.util.ArrayList;

import ru.talvovan.app_288000042592.ApplicationCustom;

/**
 * The app's pictures, named by specs such as "@drawable;vmg_empty;vmg_forums_white*scale=1.5f":
 * each name after "@drawable" is a drawable of the app, drawn one over the other.
 */
public class ResourceUtils {
    /** A size in pixels. */
    public static class Size {
        public final int width;
        public final int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** The drawable of the spec's names (layered when several are found); null when none is. */
    public static Drawable getDrawable(String spec) {
        if (spec == null) {
            return null;
        }
        Context context = ApplicationCustom.getAppContext();
        ArrayList<Drawable> layers = new ArrayList<>();
        boolean drawables = false;
        for (String part : spec.split(";")) {
            if (part.startsWith("$")) {
                continue;
            }
            if (part.equals("@drawable")) {
                drawables = true;
                continue;
            }
            if (!drawables) {
                continue;
            }
            String name = part;
            int options = name.indexOf('*');
            if (options >= 0) {
                name = name.substring(0, options);
            }
            int scale = name.indexOf("_scale=");
            if (scale >= 0) {
                name = name.substring(0, scale);
            }
            int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            if (id != 0) {
                layers.add(context.getResources().getDrawable(id, context.getTheme()));
            }
        }
        if (layers.isEmpty()) {
            return null;
        }
        return layers.size() == 1 ? layers.get(0) : new LayerDrawable(layers.toArray(new Drawable[0]));
    }

    public static Drawable getDrawableById(Context context, int id) {
        return context.getResources().getDrawable(id, context.getTheme());
    }

    /** The size of list icons: 48 dp. */
    public static Size getIconSize() {
        int side = ViewUtils.dpToPx(48.0f, ApplicationCustom.getAppContext());
        return new Size(side, side);
    }
}
