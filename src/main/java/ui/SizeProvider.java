package ui;

import android.graphics.Point;

/** Gives the size a view may take (the host screen's size). */
public interface SizeProvider {
    Point getSize();
}
