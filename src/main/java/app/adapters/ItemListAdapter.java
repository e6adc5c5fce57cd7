package app.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.HashSet;

/**
 * Base of the app's list adapters: the context and row layout, and the tags of row images still
 * being loaded.
 */
public abstract class ItemListAdapter extends BaseAdapter {
    protected final Context context;
    protected final int layoutRes;
    protected final HashSet<String> pendingImageTags = new HashSet<String>();

    public ItemListAdapter(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
