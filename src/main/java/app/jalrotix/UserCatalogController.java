/*
 * Lists every user in the local ContactUsers table grouped by company in catalogList, and the
 * contact groups with their members in contactsList. A non-empty query switches to
 * searchResultList, filtered in memory from the catalogue. bindViews must run before start,
 * because load and expandOnStart use the bound lists. Reloads go through reload, which shows the
 * preloader and posts load to the activity handler. Message 63 reloads at once only while started
 * and visible, else sets reloadPending for resume or setVisibilityState. Adds go through
 * ElementActions; the result comes back as message 15, reported with the name kept in addTarget.
 */
package app.jalrotix;

import android.database.Cursor;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import app.animation.AddToGroupDialog;
import app.animation.ContactNameFormatter;
import app.animation.PopupMenu;
import model.ContactInfo;
import model.ContactInfoFactory;
import model.Element;
import model.ElementActions;
import model.FolderIcons;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;
import system.Database;
import util.ContactEvent;
import util.Logger;

/**
 * The users catalogue: every user the app knows (local table ContactUsers) grouped by company,
 * above them the user's contact groups with their members; a search over names and companies,
 * filters (online, not yet in the contacts), and adding a user to a contact group: the default
 * group the screen was opened with, else the one the user picks.
 */
public class UserCatalogController {
    /** What the screen wants to hear of the catalogue; the screens so far want nothing. */
    public interface Listener {
    }

    /** A titled run of users: a company of the catalogue or a contact group. */
    static class Section {
        /**
         * A company name, "Без организации" for users without one, or a contact group's name.
         */
        final String title;
        final ArrayList<ContactInfo> users = new ArrayList<>();

        Section(String title) {
            this.title = title;
        }
    }

    private final BaseActivity activity;
    /**
     * Decides where adds go and whether a user counts as addable, and names the contacts section
     * expanded on the first show.
     */
    private final Element defaultGroup;
    /**
     * Found among catalogue users by indexOf, i.e. by equals, on the first load only.
     */
    private final Element initialScrollElement;
    /**
     * How many company sections open on the first load; a negative value opens all.
     */
    private final int groupsOnStart;

    private LinearLayout nothingAvailableLayout;
    private TextView nothingAvailableCaption;
    private ExpandableListView contactsList;
    private ExpandableListView catalogList;
    private ListView searchResultList;
    private EditText searchText;
    private ImageView clearSearch;
    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;

    /**
     * The adapters hold these very lists, so load clears and refills them rather than replacing
     * them.
     */
    private final ArrayList<Section> contactSections = new ArrayList<>();
    private final ArrayList<Section> catalogSections = new ArrayList<>();
    /**
     * Filled only from catalogSections, so the online and not-in-contacts filters also narrow the
     * search.
     */
    private final ArrayList<ContactInfo> found = new ArrayList<>();
    private final SectionAdapter contactsAdapter = new SectionAdapter(contactSections);
    private final SectionAdapter catalogAdapter = new SectionAdapter(catalogSections);
    private final FoundAdapter foundAdapter = new FoundAdapter();

    private boolean onlineOnly;
    private boolean notInContacts;
    /**
     * Starts true, so message 63 can reload before setVisibilityState is ever called.
     */
    private boolean visible = true;
    private boolean started;
    private boolean reloadPending;
    /**
     * Lets expandOnStart run only after the first load, never after later reloads.
     */
    private boolean firstShow = true;
    /** The group of the last add, for the message that reports it. */
    private Element addTarget;

    public UserCatalogController(BaseActivity activity, Listener listener, Element defaultGroup,
                                 Element initialScrollElement, int groupsOnStart) {
        this.activity = activity;
        this.defaultGroup = defaultGroup;
        this.initialScrollElement = initialScrollElement;
        this.groupsOnStart = groupsOnStart;
    }

    /**
     * cachedList receives the contact groups and dbList the company catalogue.
     */
    public void bindViews(LinearLayout nothingAvailableLayout, TextView nothingAvailableCaption,
                          ExpandableListView cachedList, ExpandableListView dbList, ListView searchResultList,
                          ImageView globalSearch, EditText searchText, ImageView clearSearch, LinearLayout btnSearch,
                          ImageView btnSearchImg, LinearLayout nothingAvailableCaptionLayout,
                          HorizontalScrollView filtersScroll, LinearLayout filtersLayout, LinearLayout preloaderLayout,
                          ImageView preloaderImage) {
        this.nothingAvailableLayout = nothingAvailableLayout;
        this.nothingAvailableCaption = nothingAvailableCaption;
        this.contactsList = cachedList;
        this.catalogList = dbList;
        this.searchResultList = searchResultList;
        this.searchText = searchText;
        this.clearSearch = clearSearch;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImage = preloaderImage;

        cachedList.setAdapter(contactsAdapter);
        dbList.setAdapter(catalogAdapter);
        searchResultList.setAdapter(foundAdapter);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-filters at once; the search button only hides the keyboard in
                // addition.
                showLists();
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other IME actions return false, so the editor keeps its default handling for
                // them.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                runSearch();
                return true;
            }
        });
        View.OnClickListener search = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runSearch();
            }
        };
        btnSearch.setOnClickListener(search);
        btnSearchImg.setOnClickListener(search);
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which brings the two lists back.
                UserCatalogController.this.searchText.setText("");
            }
        });
        // The search over everything the app has (messages, groups, ...) starts with the typed text.
        globalSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.os.Bundle extras = new android.os.Bundle();
                extras.putString("global_search_string", query());
                extras.putInt("global_search_type", 0); // the contacts tab
                BaseActivity.startScreen(activity, "GlobalSearchActivity", extras, "uc:globalSearch");
            }
        });
        // Both filters are applied in the SQL query and in load, so a toggle needs a full reload,
        // not just showLists.
        filtersLayout.addView(filter("В сети", new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                onlineOnly = checked;
                reload();
            }
        }));
        filtersLayout.addView(filter("Не в контактах", new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                notInContacts = checked;
                reload();
            }
        }));
        nothingAvailableCaptionLayout.setGravity(android.view.Gravity.CENTER);
        // Called before any load, so with both section lists empty the empty caption shows until
        // data arrives.
        showLists();
    }

    private CheckBox filter(String title, CompoundButton.OnCheckedChangeListener onChange) {
        CheckBox box = new CheckBox(activity);
        box.setText(title);
        box.setOnCheckedChangeListener(onChange);
        return box;
    }

    private String query() {
        // Trimmed, so a query of only spaces counts as no search; it is empty before bindViews
        // sets searchText.
        return searchText == null ? "" : searchText.getText().toString().trim();
    }

    /**
     * Reloads even when reloadPending is false, so each start shows current data.
     */
    public void start() {
        started = true;
        reload();
    }

    /**
     * After stop, message 63 only marks reloadPending.
     */
    public void stop() {
        started = false;
    }

    /** Changes that came while the screen was away are shown when it is back. */
    public void resume() {
        // Does not check started or visible; a pending change always reloads here.
        if (reloadPending) {
            reload();
        }
    }

    public void pause() {
        if (searchText != null) {
            BaseActivity.hideKeyboard(activity, searchText);
        }
    }

    /**
     * Being shown again catches up on a change that came while hidden.
     */
    public void setVisibilityState(boolean shown) {
        visible = shown;
        if (shown && reloadPending) {
            reload();
        }
    }

    /** 63: the contact list changed (reloaded now, or once the screen is shown); 15: an add's result. */
    public boolean handleControllerMessage(Message msg) {
        switch (msg.what) {
            case 63:
                // A reload needs both flags; otherwise the change waits in reloadPending.
                if (started && visible) {
                    reload();
                } else {
                    reloadPending = true;
                }
                return true;
            case 15:
                // Only events whose handler is this activity's handler belong to this screen's
                // adds; others return false for another handler.
                if (!(msg.obj instanceof ContactEvent) || ((ContactEvent) msg.obj).getHandler() != activity.getHandler()) {
                    return false;
                }
                String group = ContactNameFormatter.formatName(addTarget);
                // Code 0 reports success, any other code failure; the group name comes from the
                // last add's target.
                Toast.makeText(activity, ((ContactEvent) msg.obj).code == 0 ? "Пользователь добавлен в группу " + group
                        : "Пользователь не добавлен в группу " + group, Toast.LENGTH_SHORT).show();
                return true;
        }
        return false;
    }

    /** Shows the preloader, then reads the catalogue once the screen has drawn it. */
    private void reload() {
        // Cleared first, so a change arriving after this point sets it again.
        reloadPending = false;
        if (preloaderLayout != null) {
            preloaderLayout.setVisibility(View.VISIBLE);
            BaseActivity.startPreloaderAnimation(preloaderImage);
        }
        // Posting lets the preloader appear before the query runs. The alive check stops a load
        // that would run after the activity has ended.
        activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (BaseActivity.isActivityAlive(activity)) {
                    load();
                }
            }
        });
    }

    private void load() {
        // Refreshed first, so getElement and the group list below return current data.
        ContactInfoFactory.reload();
        catalogSections.clear();
        // "1 = 1" lets each filter append " AND ..." freely. With both filters on, the clause
        // reads WHERE 1 = 1 AND USR_ONLINE > 0 AND USR_ID NOT IN (SELECT CM_USER_ID FROM
        // ContactMembers).
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        if (onlineOnly) where.append(" AND USR_ONLINE > 0");
        if (notInContacts) where.append(" AND USR_ID NOT IN (SELECT CM_USER_ID FROM ContactMembers)");
        // The first sort key is false (0) for users with a company and true (1) for those without,
        // so users without one come last; then company, then name. Each company's rows are
        // therefore contiguous.
        try (Cursor c = Database.get().rawQuery("SELECT USR_ID, COALESCE(USR_COMPANY, '') FROM ContactUsers" + where
                + " ORDER BY COALESCE(USR_COMPANY, '') = '', USR_COMPANY, USR_NAME", null)) {
            Section section = null;
            while (c.moveToNext()) {
                String company = c.getString(1).length() > 0 ? c.getString(1) : "Без организации";
                // A new section starts only when the company changes, which relies on the ordering
                // above. All users without a company share one final section.
                if (section == null || !section.title.equals(company)) {
                    section = new Section(company);
                    catalogSections.add(section);
                }
                section.users.add((ContactInfo) ContactInfoFactory.getElement(c.getInt(0), ContactInfoFactory.USER_TYPE));
            }
        }
        contactSections.clear();
        // With the not-in-contacts filter no group sections are built at all, so contactsList is
        // hidden.
        if (!notInContacts) {
            ArrayList<Element> groups = new ArrayList<>();
            ContactInfoFactory.getList(-1).fillElements(groups);
            for (Element element : groups) {
                Section section = new Section(element.getName());
                for (ContactInfo user : ((Element.ContactGroupItem) element).contacts) {
                    // The online filter is applied here in memory. A group with no online members
                    // stays as an empty section with count 0.
                    if (!onlineOnly || user.isOnline()) section.users.add(user);
                }
                contactSections.add(section);
            }
        }
        Logger.debug("USERS_CATALOG", catalogSections.size() + " companies, " + contactSections.size() + " groups");
        if (preloaderLayout != null) preloaderLayout.setVisibility(View.GONE);
        contactsAdapter.notifyDataSetChanged();
        catalogAdapter.notifyDataSetChanged();
        if (firstShow) {
            firstShow = false;
            expandOnStart();
        }
        showLists();
    }

    /** The first groups (all for -1) open; the default group and the initial element's group in view. */
    private void expandOnStart() {
        // groupsOnStart 3 with 5 companies opens 3; with 2 companies it opens 2; -1 opens all 5.
        int count = groupsOnStart < 0 ? catalogSections.size() : Math.min(groupsOnStart, catalogSections.size());
        for (int i = 0; i < count; i++) catalogList.expandGroup(i);
        for (int i = 0; i < contactSections.size(); i++) {
            String name = contactSections.get(i).title;
            // Matched by name, so every contact section whose title equals the default group's
            // name opens.
            if (defaultGroup != null && name != null && name.equals(defaultGroup.getName())) contactsList.expandGroup(i);
        }
        if (initialScrollElement == null) return;
        for (int g = 0; g < catalogSections.size(); g++) {
            // Every section holding the element opens and selects it; when several do, the last
            // one's selection is applied last.
            int child = catalogSections.get(g).users.indexOf(initialScrollElement);
            if (child >= 0) {
                catalogList.expandGroup(g);
                catalogList.setSelectedChild(g, child, true);
            }
        }
    }

    /** The search results while there is a query, else the two lists; the empty caption for none. */
    private void showLists() {
        // Before bindViews there are no views to update.
        if (searchText == null) return;
        String q = query();
        clearSearch.setVisibility(q.length() > 0 ? View.VISIBLE : View.GONE);
        boolean searching = q.length() > 0;
        if (searching) {
            found.clear();
            // Both sides are lower-cased with Locale.ROOT, so "ann" matches a name "Anna" or a
            // company "Hanna Ltd". A user is added once per catalogue section that lists it.
            String needle = q.toLowerCase(Locale.ROOT);
            for (Section section : catalogSections) {
                for (ContactInfo user : section.users) {
                    String name = ContactNameFormatter.format(user).toLowerCase(Locale.ROOT);
                    if (name.contains(needle) || user.company.toLowerCase(Locale.ROOT).contains(needle)) found.add(user);
                }
            }
            foundAdapter.notifyDataSetChanged();
        }
        // While searching, only the results decide emptiness; otherwise both section lists must be
        // empty.
        boolean empty = searching ? found.isEmpty() : catalogSections.isEmpty() && contactSections.isEmpty();
        searchResultList.setVisibility(searching && !empty ? View.VISIBLE : View.GONE);
        // Each list is hidden on its own when it has no sections, so one empty side does not hide
        // the other.
        contactsList.setVisibility(!searching && !contactSections.isEmpty() ? View.VISIBLE : View.GONE);
        catalogList.setVisibility(!searching && !catalogSections.isEmpty() ? View.VISIBLE : View.GONE);
        nothingAvailableLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        // The caption names the query when searching, the filters when one is on, else says the
        // catalogue is empty.
        nothingAvailableCaption.setText(searching ? "Никого не найдено по запросу «" + q + "»"
                : onlineOnly || notInContacts ? "Нет пользователей по выбранным условиям" : "Справочник пуст");
    }

    private void runSearch() {
        BaseActivity.hideKeyboard(activity, searchText);
        showLists();
    }

    /** Whether the user can still be added: not in the default group, or (without one) in no group. */
    private boolean canAdd(ContactInfo user) {
        // With a group as default, only its membership counts. A non-null default that is not a
        // ContactGroupItem falls to the line below and gives false.
        if (defaultGroup instanceof Element.ContactGroupItem) {
            return !((Element.ContactGroupItem) defaultGroup).containsUser(user.getId());
        }
        // Without a default group, a user already in any contact group cannot be added.
        return defaultGroup == null && !ContactInfo.isInContacts(user.getId());
    }

    /** Adds the user to the default group; without one the user picks or names the group. */
    private void addUser(final ContactInfo user) {
        if (defaultGroup != null) {
            // Set before the call so the message 15 result can name this group.
            addTarget = defaultGroup;
            ElementActions.addToGroup(user, defaultGroup, activity.getHandler(), null);
            return;
        }
        AddToGroupDialog.showAddToGroupDialog(activity, user.getId(), user, null, new AddToGroupDialog.AddToGroupCallback() {
            @Override
            public void onGroupChosen(int choice, Element.ContactGroupItem group, String groupName) {
                // Only choice 0 adds anything. A null group means the user typed a new group name.
                if (choice != 0) return;
                if (group != null) {
                    addTarget = group;
                    ElementActions.addToGroup(user, group, activity.getHandler(), null);
                } else {
                    // An Element with ids -1 and the typed name lets the result message name the
                    // new group.
                    addTarget = new Element(-1, -1, groupName);
                    ElementActions.addToNewGroup(user, groupName, activity.getHandler(), null);
                }
            }
        }, 0);
    }

    private void showUserMenu(final ContactInfo user, View anchor) {
        ArrayList<PopupMenu.MenuItem2> items = new ArrayList<>();
        items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_info",
                activity.getString(R.string.action_show_user_info), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.openOtherUser(activity, user.getId(), ContactInfoFactory.USER_TYPE);
            }
        }));
        items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_new_messages",
                activity.getString(R.string.action_messages_name), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.openMessages(activity, user.getId());
            }
        }));
        // The add item appears only for addable users, with the same rule as the row's add button.
        if (canAdd(user)) {
            items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_plus_white", defaultGroup != null
                    ? "Добавить в группу " + ContactNameFormatter.formatName(defaultGroup) : "Добавить в контакты",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addUser(user);
                        }
                    }));
        }
        android.graphics.Point point = activity.getMenuAnchorPoint();
        PopupMenu.show(items, activity, anchor, point.x, point.y, activity.getScreenWidth(), activity.getScreenHeight(), false);
    }

    /**
     * Rows are reused through convertView, so every listener and visibility is set again on each
     * bind; a reused row never keeps another user's handlers.
     */
    private View userRow(final ContactInfo user, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : BaseActivity.getInflater(activity).inflate(R.layout.users_catalog_user_layout, parent, false);
        ((ImageView) row.findViewById(R.id.usersCatalogUserPhoto)).setImageDrawable(FolderIcons.contactIcon(user, false));
        TextView name = row.findViewById(R.id.usersCatalogUserName);
        name.setText(ContactNameFormatter.format(user));
        name.setTextColor(android.graphics.Color.parseColor(Element.getTextColor(user)));
        ((TextView) row.findViewById(R.id.usersCatalogUserCompany)).setText(user.isOnline() ? "в сети" : user.company);
        View add = row.findViewById(R.id.usersCatalogUserAddImg);
        add.setVisibility(canAdd(user) ? View.VISIBLE : View.GONE);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addUser(user);
            }
        });
        row.findViewById(R.id.usersCatalogUserMenuImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserMenu(user, v);
            }
        });
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.openOtherUser(activity, user.getId(), ContactInfoFactory.USER_TYPE);
            }
        });
        return row;
    }

    /**
     * One class serves both lists and reads only the section list it was given.
     */
    private class SectionAdapter extends BaseExpandableListAdapter {
        private final ArrayList<Section> sections;

        SectionAdapter(ArrayList<Section> sections) {
            this.sections = sections;
        }

        @Override
        public int getGroupCount() {
            return sections.size();
        }

        @Override
        public int getChildrenCount(int group) {
            return sections.get(group).users.size();
        }

        @Override
        public Object getGroup(int group) {
            return sections.get(group);
        }

        @Override
        public Object getChild(int group, int child) {
            return sections.get(group).users.get(child);
        }

        @Override
        public long getGroupId(int group) {
            // Group ids are plain positions, which is consistent with hasStableIds returning
            // false.
            return group;
        }

        @Override
        public long getChildId(int group, int child) {
            // Child ids are user ids.
            return sections.get(group).users.get(child).getId();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : BaseActivity.getInflater(activity).inflate(R.layout.users_catalog_group_layout, parent, false);
            ((TextView) row.findViewById(R.id.usersCatalogGroupName)).setText(sections.get(group).title);
            ((TextView) row.findViewById(R.id.usersCatalogGroupCount)).setText(String.valueOf(getChildrenCount(group)));
            return row;
        }

        @Override
        public View getChildView(int group, int child, boolean last, View convertView, ViewGroup parent) {
            return userRow(sections.get(group).users.get(child), convertView, parent);
        }

        @Override
        public boolean isChildSelectable(int group, int child) {
            return true;
        }
    }

    /**
     * Reads found directly; showLists notifies it after each refill.
     */
    private class FoundAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return found.size();
        }

        @Override
        public Object getItem(int position) {
            return found.get(position);
        }

        @Override
        public long getItemId(int position) {
            return found.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return userRow(found.get(position), convertView, parent);
        }
    }
}
