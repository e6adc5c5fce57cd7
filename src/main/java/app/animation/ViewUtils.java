package app.animation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.jalrotix.DeviceScale;

public class ViewUtils {
    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The app's typeface for texts. */
    public static void applyFont(TextView view, Context context) {
        view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    public static void applyMediumFont(TextView view, Context context) {
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    /** The text size in sp. */
    public static void setTextSize(TextView view, float size) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public static void applyTextScale(TextView view, float scale) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * scale);
    }

    /** Captions: grey text, centred. */
    public static void applyTextStyle(TextView view, Context context) {
        view.setTextColor(Color.parseColor("#666666"));
        view.setGravity(android.view.Gravity.CENTER);
    }

    /** Scales a text view's text by the user's text scale. */
    public static void applyStyle(View view) {
        if (view instanceof TextView) {
            applyTextScale((TextView) view, DeviceScale.getTextScale());
        }
    }

    public static void setSize(ImageView view, int width, int height) {
        android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    public static void setClickListener(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }
}
