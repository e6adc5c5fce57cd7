package app.animation;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000042592.BaseActivity;

/**
 * The app's item menus: a popup window with one row (icon and title) per entry.
 */
public class PopupMenu {
    public static class MenuItem2 {
        final String iconSpec;
        final String title;
        final View.OnClickListener listener;

        public MenuItem2(String iconSpec, String title, View.OnClickListener listener) {
            this.iconSpec = iconSpec;
            this.title = title;
            this.listener = listener;
        }
    }

    /**
     * Shows the entries at (x, y) of the anchor's window, width by height; a tap closes the menu
     * and runs the entry. With modal set the menu takes the focus and closes on an outside tap.
     */
    public static PopupWindow show(ArrayList<MenuItem2> items, BaseActivity activity, View anchor, int x, int y,
                                   int width, int height, boolean modal) {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        final PopupWindow popup = new PopupWindow(list, width, height, true);
        int padding = ViewUtils.dpToPx(12.0f, activity);
        for (final MenuItem2 item : items) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            ImageView icon = new ImageView(activity);
            icon.setImageDrawable(ResourceUtils.getDrawable(item.iconSpec));
            row.addView(icon, new LinearLayout.LayoutParams(ViewUtils.dpToPx(24.0f, activity), ViewUtils.dpToPx(24.0f, activity)));
            TextView title = new TextView(activity);
            title.setText(item.title);
            title.setTextColor(Color.BLACK);
            title.setPadding(padding, 0, 0, 0);
            row.addView(title);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    if (item.listener != null) {
                        item.listener.onClick(v);
                    }
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        popup.setFocusable(modal);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.showAtLocation(anchor, Gravity.TOP | Gravity.START, x, y);
        return popup;
    }
}
