package app.animation;

import android.graphics.drawable.Drawable;
import android.view.View;

public class DrawableHelper {
    /** Sets or (with null) clears the view's background. */
    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
