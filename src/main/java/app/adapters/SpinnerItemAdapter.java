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

    private View bind(int position, View view, ViewGroup parent, boolean dropDown) {
        if (view == null) {
            view = BaseActivity.getInflater(activity).inflate(R.layout.spinner_item_layout, parent, false);
        }
        SpinnerItem item = getItem(position);
        ImageView icon = view.findViewById(R.id.spinnerItemImage);
        TextView title = view.findViewById(R.id.spinnerItemTitle);
        TextView details = view.findViewById(R.id.spinnerItemDetails);
        icon.setImageDrawable(ResourceUtils.getDrawable(dropDown ? item.dropDownIcon : item.icon));
        if (dropDown ? item.dropDownIconBlinking : item.iconBlinking) {
            BaseActivity.startAlarmAnimation(icon);
        }
        title.setText(item.title);
        title.setTypeface(null, item.highlighted ? Typeface.BOLD : Typeface.NORMAL);
        title.setTextColor(Color.BLACK);
        boolean hasDetails = dropDown && item.details != null && item.details.length() > 0;
        details.setText(hasDetails ? item.details : "");
        details.setVisibility(hasDetails ? View.VISIBLE : View.GONE);
        return view;
    }
}
