package app.jalrotix;

import android.graphics.drawable.GradientDrawable;

/**
 * Badge backgrounds: a filled rounded shape, with a frame while it shows progress.
 */
public class ColorTint {
    public static class BadgeDrawable extends GradientDrawable {
        public BadgeDrawable(int color) {
            setColor(color);
            setCornerRadius(1000f);
        }
    }

    public static class ProgressDrawable extends BadgeDrawable {
        public ProgressDrawable(int color, int frameColor, int frameWidth) {
            super(color);
            setStroke(frameWidth, frameColor);
        }
    }
}
