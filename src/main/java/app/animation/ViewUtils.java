package app.animation;

import android.content.Context;

public class ViewUtils {
    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int spToPx(float sp, android.content.Context context) {
        return Math.round(sp * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /** The app's font, keeping the view's style (bold, italic). */
    public static void applyFont(android.widget.TextView view) {
        if (view != null) {
            android.graphics.Typeface old = view.getTypeface();
            view.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF,
                    old == null ? android.graphics.Typeface.NORMAL : old.getStyle()));
        }
    }

    public static void applyBoldFont(android.widget.TextView view) {
        if (view != null) {
            view.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.BOLD));
        }
    }

    /** The app's text look for a text view (font, no extra font padding); other views stay. */
    public static void applyStyle(android.view.View view, android.content.Context context) {
        if (view instanceof android.widget.TextView) {
            applyFont((android.widget.TextView) view);
            ((android.widget.TextView) view).setIncludeFontPadding(false);
        }
    }

    /** The app's body text: its font at 16 sp. */
    public static void applyTextStyle(android.widget.TextView view, android.content.Context context) {
        if (view != null) {
            applyFont(view);
            setTextSize(view, 16f);
        }
    }

    public static void setTextSize(android.widget.TextView view, float sp) {
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public static void scaleText(android.widget.TextView view, float scale) {
        if (view != null) {
            view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * scale);
        }
    }

    /** A small grey single line of a list row (dates, reminders), scaled. */
    public static void setupLine(android.widget.TextView view, android.content.Context context, float scale) {
        applyFont(view);
        setTextSize(view, 12f * scale);
        view.setSingleLine(true);
        view.setTextColor(android.graphics.Color.parseColor("#767676"));
    }

    public static void setSize(android.view.View view, int width, int height) {
        android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new android.view.ViewGroup.LayoutParams(width, height);
        }
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /** A button-like text: bold on the app's (rounded) button background. */
    public static void styleButton(android.widget.TextView view, android.content.Context context, boolean rounded) {
        applyBoldFont(view);
        view.setBackgroundResource(rounded ? ru.talvovan.app_288000042592.R.drawable.create_talvovan_community_btn_more_rounded
                : ru.talvovan.app_288000042592.R.color.primary);
        int padding = dpToPx(8, context);
        view.setPadding(padding * 2, padding, padding * 2, padding);
    }

    /** Menu titles in the app's text colour. */
    public static void styleMenu(android.view.Menu menu, android.content.Context context) {
        for (int i = 0; i < menu.size(); i++) {
            android.view.MenuItem item = menu.getItem(i);
            android.text.SpannableString title = new android.text.SpannableString(item.getTitle());
            title.setSpan(new android.text.style.ForegroundColorSpan(android.graphics.Color.BLACK), 0, title.length(), 0);
            item.setTitle(title);
        }
    }
}
