/*
 * Shows the ReminderItem list in the platform's two-line list row, with what happened on the first
 * line and the date on the second; rows for removals are faded. The adapter reads the list it was
 * handed, so the owner changes that list and then calls notifyDataSetChanged.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/** The rows of a user's reminder history: what happened, and when, under it. */
public class ReminderHistoryAdapter extends BaseAdapter {
    private final Context context;
    private final List<ReminderItem> items;

    public ReminderHistoryAdapter(Context context, List<ReminderItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a place in the list, not a particular reminder.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        ReminderItem item = items.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.info);
        ((TextView) view.findViewById(android.R.id.text2)).setText(item.date);
        // Alpha is set on every bind, including back to 1, because a recycled row may still carry
        // 0.6 from a removed item.
        view.setAlpha(item.removed ? 0.6f : 1f);
        return view;
    }
}
