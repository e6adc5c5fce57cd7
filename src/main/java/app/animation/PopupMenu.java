package app.animation;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;

/**
 * The app's own popup menu: a small window of rows (icon, title, separators) shown at a point of
 * the screen. One menu and one sub-menu can be open; a tap on an entry closes both, except on an
 * entry that opens a sub-menu.
 */
public class PopupMenu {
    private static Dialog menu;
    private static Dialog subMenu;

    /** An entry: icon spec ("@drawable;a;b"), title, and what a tap does. */
    public static class MenuItem2 {
        final String iconSpec;
        final String title;
        final View.OnClickListener listener;
        public boolean separatorAbove;
        public boolean separatorBelow;
        /** The entry opens a sub-menu, so a tap leaves the menus open. */
        boolean opensSubMenu;

        public MenuItem2(String iconSpec, String title, View.OnClickListener listener) {
            this.iconSpec = iconSpec;
            this.title = title;
            this.listener = listener;
        }

        /** Flags in order: separator above, separator below, opens a sub-menu, and three unused by this menu. */
        public MenuItem2(String iconSpec, String title, boolean separatorAbove, boolean separatorBelow,
                         boolean opensSubMenu, boolean f4, boolean f5, boolean f6, View.OnClickListener listener) {
            this(iconSpec, title, listener);
            this.separatorAbove = separatorAbove;
            this.separatorBelow = separatorBelow;
            this.opensSubMenu = opensSubMenu;
        }
    }

    /**
     * Shows the entries at (x, y) of a screen of width x height; sub is true for a sub-menu,
     * which leaves the open menu in place.
     */
    public static void show(ArrayList<MenuItem2> items, BaseActivity activity, View anchor, int x, int y,
                            int width, int height, boolean sub) {
        BaseActivity.dismissDialog(subMenu);
        subMenu = null;
        if (!sub) {
            BaseActivity.dismissDialog(menu);
            menu = null;
        }
        if (items == null || items.isEmpty() || anchor == null) return;
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.parseColor("#37474F"));
        for (final MenuItem2 item : items) {
            if (item.separatorAbove) list.addView(separator(activity));
            View row = BaseActivity.getInflater(activity).inflate(R.layout.context_menu_item_layout, list, false);
            ImageView icon = row.findViewById(R.id.contextMenuItemLayoutImage);
            icon.setImageDrawable(ResourceUtils.getDrawable(item.iconSpec));
            TextView title = row.findViewById(R.id.contextMenuItemLayoutText);
            title.setText(item.title);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.opensSubMenu) {
                        BaseActivity.dismissDialog(subMenu);
                        BaseActivity.dismissDialog(menu);
                        subMenu = null;
                        menu = null;
                    }
                    if (item.listener != null) item.listener.onClick(v);
                }
            });
            list.addView(row);
            if (item.separatorBelow) list.addView(separator(activity));
        }
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(list);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP | Gravity.START;
        // At the touched point, or at the anchor when there was no touch; kept inside the screen.
        if (x < 0 || y < 0) {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            x = location[0];
            y = location[1] + anchor.getHeight();
        }
        params.width = Math.max(width * 2 / 3, 1);
        params.x = Math.max(0, Math.min(x, width - params.width));
        params.y = Math.max(0, Math.min(y, height));
        window.setAttributes(params);
        if (sub) subMenu = dialog;
        else menu = dialog;
        dialog.show();
    }

    private static View separator(BaseActivity activity) {
        View line = new View(activity);
        line.setBackgroundColor(Color.parseColor("#90A4AE"));
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        return line;
    }
}
