package app.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A count badge that ViewAnimations keeps up to date: the tag names what it counts, owner is the
 * screen or element it belongs to.
 */
public class BadgeHolder {
    public String tag;
    public View badge;
    public TextView counter;
    public ImageView icon;
    public Object owner;
}
