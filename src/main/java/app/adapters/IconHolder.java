package app.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A menu row with an icon and a label whose dot ViewAnimations blinks.
 */
public class IconHolder {
    public String tag;
    public View container;
    public TextView label;
    public ImageView icon;
}
