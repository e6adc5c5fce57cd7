package app.animation;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import app.jalrotix.DeviceScale;

public class ViewUtils {
    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * (context != null ? context.getResources() : android.content.res.Resources.getSystem()).getDisplayMetrics().density);
    }

    /** The app's body text size, scaled by the user's font scale. */
    public static void applyStyle(TextView view) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, DeviceScale.getTextSize());
    }

    /** The app's font. */
    public static void applyFont(TextView view, Context context) {
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    /** Text size in sp. */
    public static void setTextSize(TextView view, float size) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public static void applyTextScale(TextView view, float scale) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * scale);
    }

    /** Sets the view's width and height in pixels. */
    public static void setSize(android.view.View view, int width, int height) {
        android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new android.view.ViewGroup.LayoutParams(width, height);
        }
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void setClickListener(android.view.View view, android.view.View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /** A text size in whole sp for lists and dialogs: the size rounded, at least 10. */
    public static int scaleTextSize(int size) {
        return Math.max(10, size);
    }

    /** The app's font in its dark text colour. */
    public static void applyTextStyle(TextView view, Context context) {
        applyFont(view, context);
        applyTextColor(view, context);
    }

    public static void applyTextColor(TextView view, Context context) {
        view.setTextColor(android.graphics.Color.parseColor("#212121"));
    }

    /** A badge count: white bold text. */
    public static void applyCountStyle(TextView view, Context context) {
        view.setTextColor(android.graphics.Color.WHITE);
        view.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public static int spToPx(float sp, Context context) {
        return Math.round(sp * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public static void applyBoldFont(TextView view) {
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
    }

    /** The app's text look for a text view (font and body size); other views keep theirs. */
    public static void applyStyle(android.view.View view, Context context) {
        if (view instanceof TextView) {
            applyFont((TextView) view, context);
            applyStyle((TextView) view);
        }
    }

    /** A small grey single line of a list row (dates, reminders), scaled. */
    public static void setupLine(TextView view, Context context, float scale) {
        applyFont(view, context);
        setTextSize(view, 12f * scale);
        view.setSingleLine(true);
        view.setTextColor(android.graphics.Color.parseColor("#767676"));
    }

    /** A button-like text: bold on the app's (rounded) button background. */
    public static void styleButton(TextView view, Context context, boolean rounded) {
        applyBoldFont(view);
        view.setBackgroundResource(rounded ? ru.talvovan.app_288000042592.R.drawable.create_talvovan_community_btn_more_rounded
                : ru.talvovan.app_288000042592.R.color.primary);
        int padding = dpToPx(8, context);
        view.setPadding(padding * 2, padding, padding * 2, padding);
    }

    /** Menu titles in the app's text colour. */
    public static void styleMenu(android.view.Menu menu, Context context) {
        for (int i = 0; i < menu.size(); i++) {
            android.view.MenuItem item = menu.getItem(i);
            android.text.SpannableString title = new android.text.SpannableString(item.getTitle());
            title.setSpan(new android.text.style.ForegroundColorSpan(android.graphics.Color.BLACK), 0, title.length(), 0);
            item.setTitle(title);
        }
    }

    /** The app's typeface (see applyFont). */
    public static Typeface getTypeface(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    /** The scale of dialog texts for a whole-number scale: the scale itself, 1 at least. */
    public static float getUiScale(int scale) {
        return Math.max(1, scale);
    }

    /** The app's plain font, for second lines (file names and sizes). */
    public static void applySecondaryFont(TextView view, Context context) {
        view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    /** Line spacing: extra pixels between the lines (or a multiplier when not extra). */
    public static void applyLineSpacing(TextView view, float spacing, boolean extra) {
        if (extra) view.setLineSpacing(spacing, 1f);
        else view.setLineSpacing(0f, spacing);
    }

    /** Lays the view out again after its text changed. */
    public static void refreshText(TextView view) {
        view.requestLayout();
        view.invalidate();
    }

    /** The number of lines the text takes at this width with this paint. */
    public static int countLines(CharSequence text, android.text.TextPaint paint, int width) {
        if (text == null || text.length() == 0) return 1;
        return android.text.StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(width, 1))
                .build().getLineCount();
    }

    /** The width of the text on one line. */
    public static int measureLineWidth(CharSequence text, android.text.TextPaint paint) {
        return text == null ? 0 : (int) Math.ceil(android.text.Layout.getDesiredWidth(text, paint));
    }

    /** A date header: centred, grey, bold. */
    public static void applyDateStyle(TextView view, Context context) {
        view.setGravity(android.view.Gravity.CENTER);
        view.setTextColor(android.graphics.Color.parseColor("#757575"));
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
    }

    /** The app's font at the given size in sp. */
    public static void setTextSize(TextView view, Context context, float size) {
        applyFont(view, context);
        setTextSize(view, size);
    }

    /** A size in pixels as sp. */
    public static float pxToSp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }
}
