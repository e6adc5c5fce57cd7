package app.adapters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lays out a row's name and second line: the name on top, the second line below it, hidden when
 * empty.
 */
public class LayoutHelper {
    public static void arrangeTexts(LinearLayout layout, TextView name, TextView second) {
        if (layout == null || name == null || second == null) return;
        layout.setOrientation(LinearLayout.VERTICAL);
        boolean hasSecond = second.getText() != null && second.getText().length() > 0;
        second.setVisibility(hasSecond ? View.VISIBLE : View.GONE);
    }
}
