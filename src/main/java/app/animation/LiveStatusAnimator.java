/*
 * Measures the status text at the available width and compares it with a two-line height. That
 * comparison decides whether the scroll view wraps the text, shows two lines, or grows up to
 * maxHeight, and whether the fold button appears. The returned Result carries the expanded flag it
 * was given and whether the text fit.
 */
package app.animation;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The live-status area of an element page: the status text in a scroll view of at most the given
 * height; when it does not fit, a button folds it in or out.
 */
public class LiveStatusAnimator {
    public static class Result {
        public final boolean expanded;
        public final boolean contentFits;

        Result(boolean expanded, boolean contentFits) {
            this.expanded = expanded;
            this.contentFits = contentFits;
        }
    }

    public static Result bindStatus(ScrollView scroll, LinearLayout layout, TextView text, RelativeLayout buttonLayout,
                                    ImageView buttonImage, SpannableStringBuilder status, boolean animate,
                                    int width, int maxHeight, int padding, boolean expanded, View.OnClickListener toggle) {
        // An empty or null status hides the area and counts as fitting. Only this path tolerates a
        // null layout.
        if (status == null || status.length() == 0) {
            if (layout != null) layout.setVisibility(View.GONE);
            return new Result(false, true);
        }
        layout.setVisibility(View.VISIBLE);
        layout.setPadding(padding, padding, padding, padding);
        text.setText(status);
        // The width is the given width minus padding on both sides, never below 0. The unspecified
        // height yields the full wrapped height.
        text.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, width - 2 * padding), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // For example, a line height of 40 px folds to 80 px, so a text measuring 120 px does not
        // fit.
        int folded = text.getLineHeight() * 2;
        boolean fits = text.getMeasuredHeight() <= folded;
        ViewGroup.LayoutParams params = scroll.getLayoutParams();
        // With maxHeight 300 and a 120 px text, expanded gives 120 and folded gives 80.
        params.height = fits ? ViewGroup.LayoutParams.WRAP_CONTENT : (expanded ? Math.min(maxHeight, text.getMeasuredHeight()) : folded);
        scroll.setLayoutParams(params);
        buttonLayout.setVisibility(fits ? View.GONE : View.VISIBLE);
        buttonLayout.setOnClickListener(toggle);
        buttonImage.setImageDrawable(ResourceUtils.getDrawable(expanded ? "@drawable;vmg_search_round_up" : "@drawable;vmg_search_round_down"));
        return new Result(expanded, fits);
    }
}
