/*
 * Binds SpinnerItem rows for a filter spinner. The closed spinner and its open list share one
 * layout and one bind routine. They differ only in which icon and blink flag are read and in
 * whether details show. measureItems inflates fresh rows through a new adapter and returns the
 * largest width and height among them.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.animation.ResourceUtils;
import app.animation.ViewAnimations;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;

/**
 * Rows of a filter spinner: icon, title and details of each SpinnerItem.
 */
public class SpinnerItemAdapter extends ArrayAdapter<SpinnerItem> {
    private final BaseActivity activity;

    public SpinnerItemAdapter(Context context, ArrayList<SpinnerItem> items, BaseActivity activity) {
        super(context, R.layout.spinner_item_layout, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, true);
    }

    /**
     * The view may be a recycled row, so every field below is set on each call, including the ones
     * reset to defaults.
     */
    private View bind(int position, View view, ViewGroup parent, boolean dropDown) {
        if (view == null) {
            view = BaseActivity.getInflater(activity).inflate(R.layout.spinner_item_layout, parent, false);
        }
        SpinnerItem item = getItem(position);
        ImageView icon = view.findViewById(R.id.spinnerItemImage);
        TextView title = view.findViewById(R.id.spinnerItemTitle);
        TextView details = view.findViewById(R.id.spinnerItemDetails);
        // The open list (dropDown) reads dropDownIcon and dropDownIconBlinking, and the closed
        // spinner reads icon and iconBlinking.
        icon.setImageDrawable(ResourceUtils.getDrawable(dropDown ? item.dropDownIcon : item.icon));
        if (dropDown ? item.dropDownIconBlinking : item.iconBlinking) {
            BaseActivity.startAlarmAnimation(icon);
        } else if (ViewAnimations.updateTarget(111, icon, false, null, null) == 0) {
            icon.setRotation(0);
        }
        title.setText(item.title);
        title.setTypeface(null, item.highlighted ? Typeface.BOLD : Typeface.NORMAL);
        title.setTextColor(Color.BLACK);
        // Details show only in the open list and only when non-empty. For example, details "3" in
        // the closed spinner leave the text empty and the view GONE, so it takes no space.
        boolean hasDetails = dropDown && item.details != null && item.details.length() > 0;
        details.setText(hasDetails ? item.details : "");
        details.setVisibility(hasDetails ? View.VISIBLE : View.GONE);
        return view;
    }

    /** The largest width (x) and height (y) of the items' rows, as the spinner or its list shows them. */
    public static android.graphics.Point measureItems(ArrayList<SpinnerItem> items, BaseActivity context, boolean dropDown, BaseActivity activity) {
        SpinnerItemAdapter adapter = new SpinnerItemAdapter(context, items, activity);
        // The FrameLayout gives inflate a parent for layout params; it is never shown.
        android.widget.FrameLayout parent = new android.widget.FrameLayout(context);
        android.graphics.Point size = new android.graphics.Point(0, 0);
        // UNSPECIFIED in both directions lets each row report its natural size with no bound. With
        // no items the result stays (0, 0).
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < items.size(); i++) {
            View row = dropDown ? adapter.getDropDownView(i, null, parent) : adapter.getView(i, null, parent);
            row.measure(unspecified, unspecified);
            size.x = Math.max(size.x, row.getMeasuredWidth());
            size.y = Math.max(size.y, row.getMeasuredHeight());
        }
        return size;
    }
}
