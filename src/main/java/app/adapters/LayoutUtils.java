/*
 * Feeds an expandable list of contact groups, each expanding to its users. It draws user rows by
 * delegating to a ContactListAdapter. users() builds each group's filtered user list lazily and
 * caches it by group id until notifyDataSetChanged. setHideOffline calls notifyDataSetChanged, so
 * a filter change rebuilds the lists. Each child row is drawn by placing one ContactItem in the
 * single-item list the row adapter reads and asking that adapter for position 0. Photos sit in a
 * map shared with the row adapter, keyed by user id; updateStatus drops the entries of users an
 * event matches.
 */
package app.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.marks.ContactListFragment;
import model.ContactInfo;
import model.Element;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;

/**
 * The contact list: contact groups with their users. Group rows carry the group's menu button
 * (its tag is the group); user rows are ContactListAdapter's rows, whose tag reads "userId;groupId".
 * With hide-offline on, only online users are listed.
 */
public class LayoutUtils extends BaseExpandableListAdapter {
    private final BaseActivity activity;
    private final ArrayList<Element> groups;
    private final View.OnClickListener groupMenuListener;
    /**
     * Draws the user rows. It reads rowItems and photoCache, which this class refills and prunes.
     */
    private final ContactListAdapter rows;
    /**
     * Holds only the row being drawn, because getChildView replaces its content on each call.
     */
    private final ArrayList<ContactItem> rowItems = new ArrayList<>();
    /**
     * Keyed by the user id as a string, the same key getChildView sets as the row's photoKey.
     */
    private final HashMap<String, Drawable> photoCache = new HashMap<>();
    /**
     * Filtered users per group id, emptied by notifyDataSetChanged. Groups that share an id share
     * one entry.
     */
    private final HashMap<Integer, List<ContactInfo>> visibleUsers = new HashMap<>();
    private boolean hideOffline;

    public LayoutUtils(BaseActivity activity, ArrayList<Element> groups, View.OnClickListener userMenuListener,
                       View.OnClickListener groupMenuListener, View.OnLongClickListener userLongClickListener,
                       View.OnClickListener userClickListener, View.OnClickListener userInfoListener,
                       boolean selectable, Object selection, Object filter, ContactListFragment fragment) {
        this.activity = activity;
        this.groups = groups;
        this.groupMenuListener = groupMenuListener;
        this.rows = new ContactListAdapter(activity, rowItems, photoCache, userMenuListener, userClickListener,
                userInfoListener, userLongClickListener);
    }

    public void setHideOffline(boolean hideOffline) {
        this.hideOffline = hideOffline;
        notifyDataSetChanged();
    }

    /** The users changed by an update (one element or a list of them) lose their cached photos. */
    public void updateStatus(Object changed) {
        // Walks only the users that pass the current filter, so a hidden offline user keeps its
        // cached photo.
        for (Element group : groups) {
            for (ContactInfo user : users(group)) {
                if (Element.matchesEvent(changed, user)) {
                    // The removal holds the map's monitor, so code that locks the same map cannot
                    // run alongside it.
                    synchronized (photoCache) {
                        photoCache.remove(String.valueOf(user.getId()));
                    }
                }
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Cleared before the base notify, so the counts and children read during the redraw are
        // rebuilt with the current hideOffline.
        visibleUsers.clear();
        super.notifyDataSetChanged();
    }

    private List<ContactInfo> users(Element group) {
        List<ContactInfo> result = visibleUsers.get(group.getId());
        if (result == null) {
            result = new ArrayList<>();
            // Groups that are not ContactGroupItem get an empty, cached list and show no children.
            if (group instanceof Element.ContactGroupItem) {
                for (ContactInfo user : ((Element.ContactGroupItem) group).contacts) {
                    // With hideOffline on, a group of five users of whom two are online lists just
                    // those two.
                    if (!hideOffline || user.isOnline()) result.add(user);
                }
            }
            visibleUsers.put(group.getId(), result);
        }
        return result;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return users(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return users(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groups.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The cast holds because getChild returns an element of a ContactInfo list.
        return ((ContactInfo) getChild(groupPosition, childPosition)).getId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : BaseActivity.getInflater(activity).inflate(R.layout.contactlist_group_layout, parent, false);
        // The count shown comes from group.getChildCount(), not from the filtered list.
        Element group = groups.get(groupPosition);
        ((TextView) view.findViewById(R.id.contactListGroupLayoutName)).setText(group.getName());
        app.animation.ViewUtils.setTextSize(view.findViewById(R.id.contactListGroupLayoutName), app.jalrotix.DeviceScale.getContactGroupNameSize());
        ((TextView) view.findViewById(R.id.contactListGroupLayoutCount)).setText(String.valueOf(group.getChildCount()));
        ((ImageView) view.findViewById(R.id.contactListGroupLayoutExpandImg)).setImageDrawable(
                app.animation.ResourceUtils.getDrawable(isExpanded ? "@drawable;vmg_contact_group_down" : "@drawable;vmg_contact_group_right"));
        View menuButton = view.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout);
        // The menu button carries the group itself, so groupMenuListener can read which group was
        // tapped.
        menuButton.setTag(group);
        menuButton.setOnClickListener(groupMenuListener);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Element group = groups.get(groupPosition);
        // Positions index the filtered list, matching getChildrenCount.
        ContactInfo user = users(group).get(childPosition);
        ContactItem item = new ContactItem();
        item.userId = user.getId();
        item.type = user.getType();
        item.groupId = group.getId();
        item.name = user.getName();
        item.company = user.company;
        item.photoKey = String.valueOf(user.getId());
        // The row adapter is always asked for position 0, so the list must hold exactly this item.
        rowItems.clear();
        rowItems.add(item);
        // The recycled convertView is passed on, so ContactListAdapter decides whether to reuse
        // it.
        return rows.getView(0, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
