package app.animation;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import ru.talvovan.app_288000042592.BaseActivity;

/**
 * The look of the app's lists: no selector or cache tint, and a scroll bar when asked for.
 */
public class ListStyler {
    public static void style(ListView list, BaseActivity activity, boolean scrollBar) {
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setVerticalScrollBarEnabled(scrollBar);
        list.setPadding(0, 0, 0, ViewUtils.dpToPx(8.0f, activity));
        list.setClipToPadding(false);
    }
}
