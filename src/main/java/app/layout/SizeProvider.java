package app.layout;

import android.graphics.Point;

/** The room a view may take, when it is not the whole screen. */
public interface SizeProvider {
    Point getSize();
}
