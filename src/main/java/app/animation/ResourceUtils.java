package app.animation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import ru.talvovan.app_288000042592.ApplicationCustom;

/**
 * The app's drawables and colours, by resource id or by a drawable spec such as
 * "$user_image;@drawable;vmg_empty_scale=1.0f;vmg_mark_folder_new": after "@drawable" come the
 * names of the layers, bottom first, each with optional "_scale=..." or "*..." options.
 */
public class ResourceUtils {
    /** Sides in pixels of a box. */
    public static class Size {
        public final int width;
        public final int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    /** The drawable of a spec; layers whose drawable does not exist are left out (null if none). */
    public static Drawable getDrawable(String spec) {
        if (spec == null) {
            return null;
        }
        Context context = ApplicationCustom.getAppContext();
        ArrayList<Drawable> layers = new ArrayList<>();
        boolean names = false;
        for (String part : spec.split(";")) {
            if (part.equals("@drawable")) {
                names = true;
                continue;
            }
            if (!names || part.startsWith("$")) {
                continue;
            }
            String name = part.split("\\*")[0];
            int option = name.indexOf("_scale");
            if (option >= 0) {
                name = name.substring(0, option);
            }
            int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            if (id != 0) {
                layers.add(getDrawable(context, id));
            }
        }
        if (layers.isEmpty()) {
            return null;
        }
        return layers.size() == 1 ? layers.get(0) : new LayerDrawable(layers.toArray(new Drawable[0]));
    }

    /** The base box of the app's images (list icons are a third of it): 48 dp square. */
    public static Size getScreenSize() {
        int side = ViewUtils.dpToPx(48, ApplicationCustom.getAppContext());
        return new Size(side, side);
    }
}
