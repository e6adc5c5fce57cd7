package app.animation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The results of a search typed in a search box: a list of items under the box; a tap on one
 * hands it to the callback.
 */
public class ContentPanel {
    public static class ContentItem {
        public final String title;
        public final Object data;

        public ContentItem(String title, Object data) {
            this.title = title;
            this.data = data;
        }
    }

    public interface ContentCallback {
        void onItemSelected(ContentItem item);
    }

    /** Puts the pattern into the box and lists the items (those containing it) under the box. */
    public static void show(EditText input, String pattern, ArrayList<ContentItem> items, final ContentCallback callback) {
        if (input == null) return;
        if (pattern != null && !pattern.equals(input.getText().toString())) input.setText(pattern);
        ViewGroup parent = (ViewGroup) input.getParent();
        Context context = input.getContext();
        View old = parent.findViewWithTag("content_panel");
        if (old != null) parent.removeView(old);
        if (items == null) return;
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setTag("content_panel");
        String needle = pattern == null ? "" : pattern.toLowerCase();
        for (final ContentItem item : items) {
            if (item.title == null || !item.title.toLowerCase().contains(needle)) continue;
            TextView row = new TextView(context);
            row.setText(item.title);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) callback.onItemSelected(item);
                }
            });
            list.addView(row);
        }
        parent.addView(list);
    }
}
