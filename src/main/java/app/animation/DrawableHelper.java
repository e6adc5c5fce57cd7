/*
 * Puts a drawable on a view: an image view shows it as its image, and any other view takes it as
 * its background.
 */
package app.animation;

import android.graphics.drawable.Drawable;
import android.view.View;

public class DrawableHelper {
    public static void setBackground(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    /** The image of an image view; for other views their background. */
    public static void setDrawable(View view, Drawable drawable) {
        // A null view fails this test and goes on to setBackground, which skips it.
        if (view instanceof android.widget.ImageView) {
            ((android.widget.ImageView) view).setImageDrawable(drawable);
        } else {
            setBackground(view, drawable);
        }
    }
}
