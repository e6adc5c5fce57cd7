package app.animation;

import android.content.Context;
import android.graphics.Color;
import android.widget.ListView;

/**
 * The look of the app's lists.
 */
public class ListStyler {
    /** Plain background; with noSelector, rows show no pressed highlight of their own. */
    public static void apply(ListView listView, Context context, boolean noSelector) {
        listView.setBackgroundColor(Color.parseColor("#F3F4F8"));
        listView.setCacheColorHint(Color.TRANSPARENT);
        if (noSelector) {
            listView.setSelector(android.R.color.transparent);
        }
    }
}
