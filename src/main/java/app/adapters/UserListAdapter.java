/*
 * Lists the users to invite, each with the outcome of their invitation. The users list and the
 * status map are read as given, so the owner updates them and refreshes the list. One remove
 * listener serves all rows and finds its user through the view's tag.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.animation.ViewUtils;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;

/**
 * Rows of the users to invite: the user as typed, the outcome of the invitation from the status
 * map ("true" invited, "false" failed, none not sent yet) and a remove control whose tag is the user.
 */
public class UserListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> users;
    private final HashMap<String, String> status;
    private final View.OnClickListener removeListener;

    public UserListAdapter(Context context, ArrayList<String> users, HashMap<String, String> status,
                           View.OnClickListener removeListener) {
        this.context = context;
        this.users = users;
        this.status = status;
        this.removeListener = removeListener;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a place in the list and not a user.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : BaseActivity.getInflater(context).inflate(R.layout.user_list_item_layout, parent, false);
        String user = users.get(position);
        TextView name = row.findViewById(R.id.userListItemName);
        ViewUtils.applyStyle(name, context);
        name.setText(user);
        TextView state = row.findViewById(R.id.userListItemStatus);
        // Status is keyed by the user string exactly as it was typed. A user with no entry gets
        // the status line hidden (GONE) rather than blanked.
        String result = status.get(user);
        state.setVisibility(result == null ? View.GONE : View.VISIBLE);
        // Any value other than "true", not only "false", gets the failure text and colour. For
        // example, "false" gives "Не удалось пригласить" in #933E00.
        state.setText("true".equals(result) ? "Приглашение отправлено" : "Не удалось пригласить");
        state.setTextColor(Color.parseColor("true".equals(result) ? "#00B300" : "#933E00"));
        ImageView remove = row.findViewById(R.id.userListItemRemove);
        // The tag is reset on every bind because rows are recycled; the shared listener reads it
        // to know which user to remove.
        remove.setTag(user);
        remove.setOnClickListener(removeListener);
        return row;
    }
}
