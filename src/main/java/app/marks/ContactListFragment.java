/*
 * Shows the contact list tab: an expandable list of contact groups fed from a ContactsCache, plus
 * an alarms badge, an important-notifications banner and a loading indicator. initViews builds the
 * adapter and wires the views once per inflated layout. The lifecycle callbacks rebuild the list
 * and save or restore which groups are expanded through PreferenceStore. handleMessage reacts to
 * app messages by rebuilding the whole list, redrawing visible rows or updating the badges. Group
 * popup menus are built here and user popup menus come from ContactMenuListener, while move and
 * delete actions keep their PendingOperation in static soft references so handleMessage can report
 * a failed result.
 */
package app.marks;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapters.BadgeHolder;
import app.adapters.LayoutUtils;
import app.animation.AlarmsBadgeHelper;
import app.animation.BundleUtils;
import app.animation.DialogFactory;
import app.animation.DrawableHelper;
import app.animation.FeatureFlags;
import app.animation.GroupRenameDialog;
import app.animation.HandlerQueue;
import app.animation.ImageCache;
import app.animation.ListPositions;
import app.animation.PopupMenu;
import app.animation.PreferenceStore;
import app.animation.ResourceUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;
import app.data.AlarmScheduler;
import app.jalrotix.ColorTint;
import app.jalrotix.DeviceScale;
import app.jalrotix.OneElementController;
import model.ContactInfo;
import model.ContactInfoFactory;
import model.ContactsCache;
import model.Element;
import model.ElementActions;
import system.AppSettings;
import system.Database;
import system.DbSchema;
import text.StringUtils;
import text.TextFormatter;
import util.ContactEvent;
import util.Logger;
import util.PendingOperation;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.ContactsMainMenuActivity;
import ru.talvovan.app_288000042592.R;

/**
 * onCreate retains this instance across activity re-creation, so the cache, adapter and view
 * fields can outlive one layout, which is why initViews checks viewsCreated.
 */
public class ContactListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created lazily by invalidateContactsCache, and its contents are copied into contactGroups on
     * every invalidation.
     */
    private ContactsCache contactsCache;

    /**
     * Top-level rows handed to the adapter in initViews; invalidateContactsCache refills this same
     * list object in place instead of assigning a new one, and the group menu and long-click code
     * index into it.
     */
    private ArrayList<Element> contactGroups = new ArrayList<>();
    /**
     * Read from the fragment arguments, passed to logTabEvent and written back by saveState.
     */
    private String tabName;
    private ExpandableListView contactsListView;
    private LayoutUtils contactsAdapter;
    private LinearLayout alarmsLayout;
    private ImageView alarmImage;
    private TextView alarmCaption;
    /**
     * Holder returned by AlarmsBadgeHelper.bind and passed back in on the next call, so one holder
     * is reused across updates.
     */
    private BadgeHolder alarmBlinker;
    private RelativeLayout alarmAnimationLayout;
    private TextView alarmCountText;
    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;

    private LinearLayout talvovanNotificationsLayout;
    private ImageView talvovanNotificationsImage;
    private TextView talvovanNotificationsCaption;
    /**
     * Created on the first updateTalvovanNotifications call and re-pointed to the current views on
     * every call.
     */
    private BadgeHolder talvovanNotificationsBlinker;
    private RelativeLayout talvovanNotificationsAnimationLayout;
    private TextView talvovanNotificationsCountText;

    /**
     * Set at the end of initViews and reset by onCreateView when a new layout is inflated, so
     * initViews wires each layout only once.
     */
    private boolean viewsCreated = false;

    /**
     * Builds and shows the popup menu for a contact group row. Returns false and shows nothing for
     * a null anchor view, for the group with id -1000, or for a group no longer in contactGroups;
     * otherwise it shows the menu and returns true.
     */
    private boolean showGroupContextMenu(final Element group, View view) {
        if (view == null) return false;
        if (group.getId() == -1000) return false;
        int groupIdx = contactGroups.indexOf(group);
        if (groupIdx < 0) return false;
        // Index 0 never offers moving, and moving up or to the start needs index 2 or more, so the
        // row at index 1 can only move down. Example with five groups: index 1 gets no up entries,
        // index 3 gets both up entries, and the down entries come from ListPositions.canMoveDown.
        boolean isNotFirst = groupIdx != 0;
        boolean canMoveToFirst = groupIdx > 1;
        boolean canMoveUp = groupIdx > 1;
        boolean canMoveDown = ListPositions.canMoveDown(groupIdx, contactGroups.size());
        boolean canMoveToLast = ListPositions.canMoveDown(groupIdx, contactGroups.size());
        boolean showMoveGroup = isNotFirst && (canMoveToFirst || canMoveUp || canMoveDown || canMoveToLast);
        final ArrayList<PopupMenu.MenuItem2> items = new ArrayList<>();
        boolean isFirst = true;
        // Parent entries appear only for a ContactGroupItem whose parent is non-null and has a
        // positive count or a positive id; a null parent leaves parentGroup null.
        Element parentGroup = null;
        if (group instanceof Element.ContactGroupItem) {
            Element parent = ((Element.ContactGroupItem) group).parent;
            if (parent == null || parent.getCount() > 0 || parent.getId() > 0) {
                parentGroup = parent;
            }
        }
        if (parentGroup != null) {
            String groupName = OneElementController.getElementName(parentGroup);
            final Element userGroup = parentGroup;
            PopupMenu.MenuItem2 item;
            // The info, channel, marks and files entries all act on the parent group, not on the
            // clicked group.
            String title1 = String.format("Информация о %s", groupName);
            item = new PopupMenu.MenuItem2(
                    "@drawable;vmg_empty;vmg_context_menu_info", title1, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userGroup == null) return;
                    BaseActivity.openInfo((ContactsMainMenuActivity) getActivity(), userGroup);
                }
            });
            items.add(item);
            String title2 = String.format("Канал %s", groupName);
            item = new PopupMenu.MenuItem2(
                    "@drawable;vmg_empty;vmg_forums_white", title2, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userGroup == null) return;
                    BaseActivity.openGroupChannel((ContactsMainMenuActivity) getActivity(), userGroup);
                }
            });
            items.add(item);
            String title3 = String.format("Пометки к %s", groupName);
            item = new PopupMenu.MenuItem2(
                    "@drawable;vmg_empty;vmg_main_menu_item_marks_group", title3, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userGroup == null) return;
                    BaseActivity.openGroupMarks((ContactsMainMenuActivity) getActivity(), userGroup, false);
                }
            });
            items.add(item);

            // The files entry is added only when the common files flag is on, and it closes the
            // parent block with a separator below.
            if (FeatureFlags.isCommonFilesEnabled()) {
                String title4 = String.format("Файлы %s", groupName);
                item = new PopupMenu.MenuItem2(
                        "@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                        title4, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userGroup == null) return;
                        BaseActivity.openFilesCatalog((ContactsMainMenuActivity) getActivity(), userGroup, 1, null, null);
                    }
                }
                );
                item.separatorBelow = true;
                item.separatorAbove = false;
                items.add(item);
            }
            // isFirst tells the next move or rename entry whether to draw its separator above
            // (true) or below (false); after the parent entries it is false.
            isFirst = false;
        }
        PopupMenu.MenuItem2 item;
        if (showMoveGroup) {
            final ArrayList<PopupMenu.MenuItem2> subItems = new ArrayList<>();
            if (canMoveToFirst) {
                final boolean toFirstActive = canMoveToFirst;
                item = new PopupMenu.MenuItem2(
                        "@drawable;vmg_empty",
                        StringUtils.getString(R.string.action_move_item_to_list_start), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (group == null) return;
                        if (!toFirstActive) return;
                        // The to-start, higher, lower and to-end entries pass the flag pairs
                        // (true, true), (true, false), (false, false) and (false, true). The
                        // returned operation goes into movedGroupRef so that handleMessage case 15
                        // can recognise its result.
                        PendingOperation operation = ElementActions.moveElement(group, true, true, getHandler(), null);
                        if (operation != null) {
                            ContactListFragment.movedGroupRef = new SoftReference<>(operation);
                        }
                    }
                });
                subItems.add(item);
            }
            if (canMoveUp) {
                final boolean upActive = canMoveUp;
                item = new PopupMenu.MenuItem2(
                        "@drawable;vmg_empty",
                        StringUtils.getString(R.string.action_move_item_in_list_higher), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (group == null) return;
                        if (!upActive) return;
                        PendingOperation operation = ElementActions.moveElement(group, true, false, getHandler(), null);
                        if (operation != null) {
                            ContactListFragment.movedGroupRef = new SoftReference<>(operation);
                        }
                    }
                });
                subItems.add(item);
            }
            if (canMoveDown) {
                final boolean downActive = canMoveDown;
                item = new PopupMenu.MenuItem2(
                        "@drawable;vmg_empty",
                        StringUtils.getString(R.string.action_move_item_in_list_lower), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (group == null) return;
                        if (!downActive) return;
                        PendingOperation operation = ElementActions.moveElement(group, false, false, getHandler(), null);
                        if (operation != null) {
                            ContactListFragment.movedGroupRef = new SoftReference<>(operation);
                        }
                    }
                });
                subItems.add(item);
            }
            if (canMoveToLast) {
                final boolean toLastActive = canMoveToLast;
                item = new PopupMenu.MenuItem2(
                        "@drawable;vmg_empty",
                        StringUtils.getString(R.string.action_move_item_to_list_end), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (group == null) return;
                        if (!toLastActive) return;
                        PendingOperation operation = ElementActions.moveElement(group, false, true, getHandler(), null);
                        if (operation != null) {
                            ContactListFragment.movedGroupRef = new SoftReference<>(operation);
                        }
                    }
                });
                subItems.add(item);
            }
            // Clicking this entry opens subItems as a second popup at the current anchor point;
            // the last argument to PopupMenu.show is true here and false for top-level menus.
            item = new PopupMenu.MenuItem2(
                    "@drawable;vmg_empty",
                    StringUtils.getString(R.string.action_move_contacts_group_in_list), false, false, true, false, false, false,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Object clicked = v;
                            if (group == null) return;
                            if (v == null) return;
                            // The nested popup is anchored to the whole item layout, so a click
                            // that lands on a child view uses that view's parent.
                            LinearLayout actionsLayout = (LinearLayout) (v.getId()
                                    != R.id.contextMenuItemLayoutTotalLayout ? v.getParent() : clicked);
                            BaseActivity activity = getMainActivity();
                            Point point = activity.getMenuAnchorPoint();
                            int x = point.x;
                            int y = point.y;
                            PopupMenu.show(subItems, activity,
                                    actionsLayout, x, y, activity.getScreenWidth(), activity.getScreenHeight(), true);
                        }
                    }
            );
            item.separatorBelow = !isFirst;
            item.separatorAbove = isFirst;
            items.add(item);
            // Resetting isFirst makes the rename entry draw its separator above, under the move
            // entry.
            isFirst = true;
        }
        item = new PopupMenu.MenuItem2(
                "@drawable;vmg_empty",
                StringUtils.getString(R.string.action_rename_contact_group_name), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (group == null) return;
                BaseActivity activity = getMainActivity();
                GroupRenameDialog.show(activity, group, null);
            }
        });
        item.separatorAbove = isFirst;
        item.separatorBelow = !isFirst;
        items.add(item);
        item = new PopupMenu.MenuItem2(
                "@drawable;vmg_empty",
                StringUtils.getString(R.string.action_add_user_contact_to_group_name), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (group == null) return;
                BaseActivity activity = getMainActivity();
                // The add is ignored when the activity reports contacts as not editable or is not
                // a ContactsMainMenuActivity.
                boolean contactsEditable = BaseActivity.isContactsEditable(activity);
                if (!contactsEditable) return;
                if (!(activity instanceof ContactsMainMenuActivity)) return;
                ((ContactsMainMenuActivity) activity).addUserToGroup(false, group);
            }
        });
        item.separatorAbove = true;
        item.separatorBelow = false;
        items.add(item);
        // Deletion goes through GroupDeleteListener, which asks for confirmation before
        // GroupDeleteDialogCallback calls ElementActions.deleteGroup.
        item = new PopupMenu.MenuItem2(
                "@drawable;vmg_empty;vmg_context_menu_delete",
                StringUtils.getString(R.string.action_delete_contacts_group_name), new GroupDeleteListener(ContactListFragment.this, group));
        item.separatorAbove = true;
        item.separatorBelow = false;
        items.add(item);

        String newContactNameTemp = "Новая группа контактов";
        // Unlike the add entry above, this one passes true to addUserToGroup and skips the
        // editability and activity-type checks.
        item = new PopupMenu.MenuItem2(
                "@drawable;vmg_empty;vmg_plus_white", newContactNameTemp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ContactsMainMenuActivity) getActivity()).addUserToGroup(true, group);
            }
        });
        item.separatorAbove = true;
        item.separatorBelow = false;
        items.add(item);

        // The catalogue entry appears only when the catalogue is enabled, and a click does nothing
        // while it is locked; CatalogOpenListener does the same for user menus.
        if (AppSettings.isCatalogueEnabled()) {
            item = new PopupMenu.MenuItem2(
                    "@drawable;vmg_empty;vmg_com_app_icon_inverted",
                    "Справочник и добавление контактов", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppSettings.isCatalogueLocked()) return;
                    Intent intent = new Intent().setClassName((ContactsMainMenuActivity) getActivity(),
                                "ru.talvovan.app_288000042592.UsersCatalogActivity");
                    BaseActivity.startActivitySafe((ContactsMainMenuActivity) getActivity(), intent,
                            "cmma:userCatalogueMenuItemClick>app_catalogue");

                }
            });
            item.separatorAbove = false;
            item.separatorBelow = true;
            items.add(item);
        }
        // The popup is placed from the activity's stored anchor point and screen size, with the
        // clicked view as its anchor.
        BaseActivity activity = getMainActivity();
        Point point = activity.getMenuAnchorPoint();
        PopupMenu.show(items, activity,
                view, point.x, point.y, activity.getScreenWidth(), activity.getScreenHeight(), false);
        return true;
    }

    /**
     * Latest pending operation of each kind, shared by all instances, set from menu actions and
     * confirm callbacks and compared with ContactEvent results in handleMessage. The garbage
     * collector may clear a soft reference, after which that result is no longer matched.
     */
    static SoftReference<PendingOperation> movedContactRef;
    static SoftReference<PendingOperation> deletedContactRef;
    private static SoftReference<PendingOperation> movedGroupRef;
    static SoftReference<PendingOperation> deletedGroupRef;

    /**
     * Fixed id that getTabName returns regardless of the tabName field.
     */
    public static String getTabId() { return "main:contacts"; }

    /**
     * Refills the group list from the cache and redraws it. When refresh is true it also posts a
     * second pass that redraws, reapplies the saved expansion and scrolls back, using the scroll
     * state captured here before the data changed.
     */
    private void refreshContacts(boolean refresh, String source) {
        // Stays -1 when no row is visible, and then the posted pass skips scrolling.
        int scrollPosition = -1;
        int offset = 0;
        if (contactsListView != null) {
            View child = contactsListView.getChildAt(0);
            if (child != null) {
                scrollPosition = contactsListView.getFirstVisiblePosition();
                // Offset of the top row from the list's top padding. Example: a row at top -30
                // with 10 px padding gives -40, and setSelectionFromTop later puts that row back
                // at the same spot.
                offset = child.getTop() - contactsListView.getPaddingTop();
            }
        }
        if (contactsAdapter != null) {
            invalidateContactsCache("CLA.initCatalogs>" + StringUtils.orDefault(source, "(null)"));
            contactsAdapter.notifyDataSetChanged();
        }

        if (refresh) {
            final int position = scrollPosition;
            final int orientationSaveOffsetTopHack = offset;
            BaseActivity.postToUi(this, new Runnable() {
                @Override
                public void run() {
                    if (contactsAdapter != null) {
                        contactsAdapter.notifyDataSetChanged();
                        restoreExpandedGroups();
                    }
                    // Scrolling is skipped when no row was visible at capture time or when the
                    // list view is gone.
                    if (position >= 0 && contactsListView != null) {
                        contactsListView.setSelectionFromTop(
                                position, orientationSaveOffsetTopHack);
                    }
                }
            });
        }
    }

    /**
     * Creates the cache on first use and passes the source string on to the log and to invalidate;
     * clear plus addAll keeps the list object that the adapter was given.
     */
    private void invalidateContactsCache(String source) {
        Logger.debug("CONTACTS_CHECK", String.format("invalidateContactsCache>%s", StringUtils.orDefault(source, "(null)")));
        if (contactsCache == null) {
            contactsCache = new ContactsCache();
        }
        contactsCache.invalidate("CLA.invalidateContactsCache>" + StringUtils.orDefault(source, "(null)"));
        contactGroups.clear();
        contactGroups.addAll(contactsCache.getAll());
    }

    /**
     * Stores the tab name under "tab_name", which initViews reads back through resolveArguments.
     */
    public static ContactListFragment newInstance(String tabName) {
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);
        ContactListFragment fragment = new ContactListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Posts a redraw to the UI thread and does nothing if the list view is gone. With statuses
     * false the adapter always redraws. With statuses true it redraws only when obj is non-null
     * and Element.matchesEvent finds a visible row for it, so events for contacts off screen cause
     * no redraw.
     */
    private void refreshItemIfVisible(final boolean statuses, final Object obj) {
        BaseActivity.postToUi(this, new Runnable() {
            @Override
            public void run() {
                if (contactsListView == null) return;
                int first = contactsListView.getFirstVisiblePosition();
                int last = contactsListView.getLastVisiblePosition();
                boolean needToRefresh = true;
                if (statuses) {
                    needToRefresh = false;
                    for (int pos = first; pos <= last; pos++) {
                        // Every visible position is read as an Element, for group rows and child
                        // rows alike.
                        Element element = (Element) contactsListView.getItemAtPosition(pos);
                        needToRefresh = obj != null && Element.matchesEvent(obj, element);
                        if (needToRefresh) break;
                    }
                }
                if (needToRefresh && contactsAdapter != null) {
                    contactsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Applies the string written by saveExpandedGroups. An empty string expands every group;
     * otherwise a group is expanded unless the exact entry "|id=false|" is present, so groups
     * added since the last save open expanded and groups with id -1000 are left as they are.
     * Example: with "|5=true||7=false|", group 7 collapses while groups 5 and 9 expand.
     */
    private void restoreExpandedGroups() {
        String key = "ini_section_contacts";
        String subKey = "ini_expanded_groups_value";
        String current = PreferenceStore.getString(key, subKey, "", true);
        Logger.debug("CLA", "restore:expand>" + current);
        contactsListView.expandGroup(0); // the first group is always expanded
        if (contactsListView == null || contactsAdapter == null) {
            Logger.debug("CLA", "restore:!!!no lv or adapter");
            return;
        }
        int n = contactsAdapter.getGroupCount();
        Logger.debug("CLA", "restore:expand>count=" + n);
        for (int i = 0; i < n; i++) {
            Element element = (Element) contactsAdapter.getGroup(i);
            if (element != null) {
                int groupId = element.getId();
                if (groupId == -1000) continue;
                boolean expand = current.length() == 0;
                if (!expand) {
                    // The surrounding pipes make the match exact: a lookup for group 7 never
                    // matches the entry "|17=false|".
                    expand = !current.contains(String.format("|%d=%s|", groupId, String.valueOf(false)));
                }
                if (expand) {
                    Logger.debug("CLA", "restore:expand>group_" + i);
                    contactsListView.expandGroup(i);
                } else {
                    Logger.debug("CLA", "restore:collapse>group_" + i);
                    contactsListView.collapseGroup(i);
                }
            }
        }
    }

    /**
     * Only one note dialog is tracked, shared by all instances, and showPublicNoteToast dismisses
     * the previous one before building a new one.
     */
    private static Dialog toastDialog;
    /**
     * Shows a contact's public note in a dialog on long press. Returns false for a non-positive user
     * id, an unknown contact, no note, empty text or an empty formatted date.
     */
    private boolean showPublicNoteToast(int userId) {
        BaseActivity.dismissDialog(toastDialog);
        toastDialog = null;
        if (userId <= 0) return false;
        ContactInfo user = (ContactInfo) ContactInfoFactory.getElement(userId, ContactInfoFactory.USER_TYPE);
        if (user == null) return false;
        if (!user.hasPublicNote()) return false;
        ContactInfo.PublicNote note = user.publicNote;
        String text = note.text;
        String date = StringUtils.formatDate(note.date);
        if (text == null || text.length() <= 0) return false;
        if (date.length() <= 0) return false;
        BaseActivity activity = getMainActivity();
        int resource = R.layout.livemsg_toast_layout;
        LayoutInflater inflater = BaseActivity.getInflater(activity);
        LinearLayout root = (LinearLayout) inflater.inflate(resource, null);
        // Built from the live message layout with a transparent, untitled window, so only the
        // nine-patch panels show.
        toastDialog = DialogFactory.createDialog(activity, root);
        toastDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        toastDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DrawableHelper.setBackground(
                (LinearLayout) root.findViewById(R.id.liveMsgToastTopLayout),
                (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_top));
        // The caption gets 15 dp of bottom padding and the body 10 dp on the left, right and
        // bottom, converted to pixels for this device.
        int w3em = ViewUtils.dpToPx(15.0F, activity);
        LinearLayout top1 = (LinearLayout) root.findViewById(R.id.liveMsgToastTopCaptionLayout);
        DrawableHelper.setBackground(top1,
                (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_top_content));
        top1.setPadding(0, 0, 0, w3em);
        int w2em = ViewUtils.dpToPx(10.0F, activity);
        LinearLayout middle = (LinearLayout) root.findViewById(R.id.liveMsgToastMiddlePartLayout);
        DrawableHelper.setBackground(middle,
                (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_bottom_content));
        middle.setPadding(w2em, 0, w2em, w2em);
        DrawableHelper.setBackground((LinearLayout) root.findViewById(R.id.liveMsgToastBottomLayout),
                (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.mipmap.login_bottom));
        TextView top2View = (TextView) root.findViewById(R.id.liveMsgToastCaptionText);
        ViewUtils.applyTextColor(top2View, activity);
        top2View.setText("Публичная заметка");
        TextView top3View = (TextView) root.findViewById(R.id.liveMsgToastDateText);
        ViewUtils.applyTextColor(top3View, activity);
        top3View.setText(date);
        ImageView icon = (ImageView) root.findViewById(R.id.liveMsgToastImg);
        // The icon is a mutated copy made from the drawable's constant state, so changes to it do
        // not reach other users of the same resource.
        icon.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_live").getConstantState().newDrawable().mutate());
        TextView textView = (TextView) root.findViewById(R.id.liveMsgToastText);
        ViewUtils.applyTextColor(textView, activity);
        textView.setText(text);
        // Long notes scroll inside the text view.
        textView.setMovementMethod(new ScrollingMovementMethod());
        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.dismissDialog(toastDialog);
                toastDialog = null;
            }
        };
        ImageButton btn1 = (ImageButton) root.findViewById(R.id.liveMsgToastBtnOk);
        btn1.setOnClickListener(dismiss);
        ImageButton btn2 = (ImageButton) root.findViewById(R.id.liveMsgToastCaptionBtnClose);
        btn2.setOnClickListener(dismiss);
        LinearLayout buttons = (LinearLayout) root.findViewById(R.id.liveMsgToastBtnsLayout);
        buttons.setVisibility(View.GONE);
        toastDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The field is cleared only if it still points at this dialog, so dismissing an
                // older dialog does not drop a newer one.
                if (toastDialog == dialog) {
                    BaseActivity.dismissDialog(toastDialog);
                    toastDialog = null;
                }
            }
        });
        toastDialog.show();
        return true;
    }

    /**
     * Stores one "|id=true|" or "|id=false|" entry per group from index 1 onward, skipping id
     * -1000, for example "|5=true||7=false|". When the list or the adapter is missing it stores an
     * empty string, which restoreExpandedGroups reads as expand all.
     */
    private void saveExpandedGroups() {
        StringBuilder builder = new StringBuilder();
        if (contactsListView != null && contactsAdapter != null) {
            int n = contactsAdapter.getGroupCount();
            for (int i = 1; i < n; i++) { // group 0 is always expanded and not stored
                Element element = (Element) contactsAdapter.getGroup(i);
                if (element != null) {
                    int groupId = element.getId();
                    if (groupId != -1000) {
                        builder.append(String.format("|%d=%s|",
                                groupId,
                                String.valueOf(contactsListView.isGroupExpanded(i))));
                    }
                }
            }
        }
        String current = builder.toString();
        Logger.debug("CLA", "store:expand>" + current);
        String key = "ini_section_contacts";
        String subKey = "ini_expanded_groups_value";
        PreferenceStore.putString(key, subKey, current, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the hide-offline item is handled here; all other items go to the base class.
        if (item.getItemId() != R.id.action_hide_offline) {
            return super.onOptionsItemSelected(item);
        }
        // The check mark shows the current setting, so the new value is its negation. The new
        // value is applied to the adapter and saved under the key initViews reads; with a null
        // adapter the check mark still flips but nothing is saved.
        boolean hideOfflineUsers = item.isChecked();
        if (contactsAdapter != null) {
            contactsAdapter.setHideOffline(!hideOfflineUsers);
            String section = "contact_list_settings";
            String variable = "hide_offline_contacts";
            PreferenceStore.putBoolean(section, variable, !hideOfflineUsers, true);
        }
        item.setChecked(!hideOfflineUsers);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Expansion is saved on pause and again on stop, and restored on start and on resume.
        saveExpandedGroups();
    }

    /**
     * Summarises the notifications table for the banner caption and looks at no more than two
     * rows. One row gives its column 1 text with markup stripped, falling back to "<без текста>"
     * through orDefault. Two or more rows give a fixed summary, and an empty table or null cursor
     * gives an empty string.
     */
    public String getLatestNoticeText() {
        Cursor c = null;
        String result = null;
        boolean beforeFirstRow = true;
        int count = 0;
        try {
            c = Database.query(DbSchema.Notifications.getTable());
            // The cursor is closed in finally even if reading throws.
            if ((c != null) && (c.getCount() > 0) && c.moveToFirst()) {
                do {
                    if (beforeFirstRow) {
                        result = c.getString(1);
                        beforeFirstRow = false;
                    }
                    // Example: with three rows the loop stops after the second with count 2; with
                    // one row it ends when moveToNext fails, with count 1.
                    count++;
                } while ((count <= 1 || beforeFirstRow) && c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (count > 0) {
            if (count == 1) {
                result = StringUtils.orDefault(TextFormatter.stripMarkup(result), "<без текста>");
            } else {
                result = "Есть важные уведомления";
            }
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Builds the adapter and wires every view once per inflated layout, and returns at once if
     * that is already done or v is null. invalidateContactsCache fills contactGroups before the
     * adapter is built around it.
     */
    public void initViews(View v, Bundle savedInstanceState) {
        if (this.viewsCreated) return;
        if (v == null) return;

        // Without arguments, tabName keeps its previous value.
        Bundle args = resolveArguments(savedInstanceState);
        if (args != null) {
            this.tabName = BundleUtils.getString(args, "tab_name", "");
        }

        refreshContacts(false, "CLA.onCreateView");

        invalidateContactsCache("CLA.onCreateView");
        // The listeners are, in order: the user row menu, the group menu button (which reads its
        // Element from the view tag), a long press that shows a public note, and two clicks that
        // open messages or user info for a positive user id read from the view.
        this.contactsAdapter = new LayoutUtils(
                (BaseActivity) getActivity(), contactGroups, new ContactMenuListener(this),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null) return;
                        Object tag = v.getTag();
                        if (tag == null) return;
                        if (!(tag instanceof Element)) return;
                        showGroupContextMenu((Element) tag, v);
                    }
                },
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int userId = StringUtils.getPosition(v, -1);
                        return showPublicNoteToast(userId);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null) return;
                        int userId = StringUtils.getPosition(v, -1);
                        if (userId > 0) {
                            ((ContactsMainMenuActivity) getActivity()).showMessages(userId, true);
                        }
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int userId = StringUtils.getPosition(v, -1);
                        if (userId > 0) {
                            ((ContactsMainMenuActivity) getActivity()).showUserInfo(userId, true);
                        }
                    }
                }, false, null, null, this);
        // The hide-offline setting is restored from the same preference that onOptionsItemSelected
        // writes, with false as the default.
        this.contactsAdapter.setHideOffline(
                PreferenceStore.getBoolean(
                        "contact_list_settings", "hide_offline_contacts", false, true));

        // No group indicator, no dividers and single-choice mode.
        this.contactsListView = (ExpandableListView) v.findViewById(R.id.contactsListView);
        this.contactsListView.setGroupIndicator(null);
        this.contactsListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        this.contactsListView.setAdapter(this.contactsAdapter);
        this.contactsListView.setDividerHeight(0);
        // A long press on a group row opens the same group menu, anchored at that row's menu
        // button; child rows return false and are not consumed.
        this.contactsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The flat list position is converted to a packed one, which tells group rows from
                // child rows and gives the group index.
                long packedPosition = contactsListView.getExpandableListPosition(position);
                int type = ExpandableListView.getPackedPositionType(packedPosition);
                int n = ExpandableListView.getPackedPositionGroup(packedPosition);
                if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP &&
                        n >= 0 && n <= contactGroups.size()) {
                    Element group = contactGroups.get(n);
                    if (group == null) return false;
                    View menuButtonLayout = view.findViewById(
                            R.id.contactListGroupLayoutMenuImgBtnLayout);
                    return showGroupContextMenu(group, menuButtonLayout);
                }
                return false;
            }
        });

        // The preloader stays hidden until onBusyChanged shows it, though its animation is started
        // here.
        this.preloaderLayout = (LinearLayout) v.findViewById(R.id.contactListActivityPreloaderLayout);
        this.preloaderImage = (ImageView) v.findViewById(R.id.contactListActivityPreloaderImageView);
        this.preloaderLayout.setVisibility(View.GONE);
        BaseActivity.startPreloaderAnimation(this.preloaderImage);

        this.alarmsLayout = (LinearLayout) v.findViewById(R.id.contactlistAlarmsLayout);
        this.alarmImage = (ImageView) v.findViewById(R.id.contactlistAlarmImage);
        this.alarmCaption = (TextView) v.findViewById(R.id.contactlistAlarmCaption);
        this.alarmAnimationLayout = (RelativeLayout) v.findViewById(R.id.contactlistAlarmAnimationLayout);
        this.alarmCountText = (TextView) v.findViewById(R.id.contactlistAlarmAnimationCountText);
        ViewUtils.applyStyle(alarmCaption);
        alarmCaption.setIncludeFontPadding(false);
        // The caption uses the base text size and the count uses five sixths of the large size;
        // for example, a 24 px large size gives 20 px.
        float alarmCaptionPx = DeviceScale.getTextSize() * 1.0f;
        ViewUtils.setTextSize(alarmCaption, alarmCaptionPx);
        ViewUtils.applyStyle(alarmCountText);
        alarmCountText.setIncludeFontPadding(false);
        float alarmCountPx = DeviceScale.getLargeTextSize() * 5.0f / 6.0f;
        ViewUtils.setTextSize(alarmCountText, alarmCountPx);
        ViewUtils.applyCountStyle(alarmCountText, getMainActivity());
        alarmCountText.setText("0");
        // Hidden until updateAlarmsBlinker decides to show it.
        this.alarmsLayout.setVisibility(View.GONE);

        this.talvovanNotificationsLayout = (LinearLayout) v.findViewById(R.id.contactlistTalvovanNotificationsLayout);
        this.talvovanNotificationsImage = (ImageView) v.findViewById(R.id.contactlistTalvovanNotificationsImage);
        this.talvovanNotificationsCaption = (TextView) v.findViewById(R.id.contactlistTalvovanNotificationsCaption);
        this.talvovanNotificationsAnimationLayout = (RelativeLayout) v.findViewById(R.id.contactlistTalvovanNotificationsAnimationLayout);
        this.talvovanNotificationsCountText = (TextView) v.findViewById(R.id.contactlistTalvovanNotificationsCountText);
        ViewUtils.applyStyle(talvovanNotificationsCaption);
        talvovanNotificationsCaption.setIncludeFontPadding(false);
        // The banner caption is three quarters of the base size; for example, 16 px gives 12 px.
        float talvovanCaptionPx = DeviceScale.getTextSize() * 0.75f;
        ViewUtils.setTextSize(talvovanNotificationsCaption, talvovanCaptionPx);
        ViewUtils.applyStyle(talvovanNotificationsCountText);
        talvovanNotificationsCountText.setIncludeFontPadding(false);
        float talvovanCountPx = DeviceScale.getLargeTextSize() * 5.0f / 6.0f;
        ViewUtils.setTextSize(talvovanNotificationsCountText, talvovanCountPx);
        ViewUtils.applyCountStyle(talvovanNotificationsCountText, getMainActivity());
        talvovanNotificationsCountText.setText("0");
        this.talvovanNotificationsLayout.setVisibility(View.GONE);

        // The test button is optional in the layout, and its clicks go to this fragment's onClick.
        Button testButton = (Button) v.findViewById(R.id.contactlistButtonTest);
        if (testButton != null) {
            testButton.setOnClickListener(this);
        }
        ((ContactsMainMenuActivity) getActivity()).logTabEvent(this.tabName,
                "contactListActivity_create");

        this.viewsCreated = true;
    }

    /**
     * Rebuilds the list with a posted scroll and expansion restore, also reapplies the expansion
     * straight away, redraws visible rows and refreshes both badges.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshContacts(true, "CLA.onResume");
        ((ContactsMainMenuActivity) getActivity()).logTabEvent(this.tabName, "contactListActivity_resume");
        restoreExpandedGroups();
        refreshItemIfVisible(false, null);
        updateAlarmsBlinker();
        updateTalvovanNotifications();
    }

    /**
     * Binds the alarm views through AlarmsBadgeHelper, keeps the returned holder for the next call
     * and makes a click open the alarms.
     */
    public void updateAlarmsBlinker() {
        this.alarmBlinker = AlarmsBadgeHelper.bind(this, null, this.alarmsLayout, this.alarmImage, this.alarmCaption,
                this.alarmBlinker, this.alarmAnimationLayout, this.alarmCountText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmsBadgeHelper.openAlarms(ContactListFragment.this);
            }
        }
        );
    }

    /**
     * Shows the banner only when BaseActivity reports new notifications, and returns before
     * changing anything if any banner view is missing, as happens before initViews. The caption
     * comes from getLatestNoticeText, and every banner view opens the notifications screen.
     */
    public void updateTalvovanNotifications() {
        getMainActivity();
        int count = BaseActivity.getNewNotificationsCount();

        LinearLayout hostLayout = this.talvovanNotificationsLayout;
        if (hostLayout == null) return;

        ImageView leftImage = this.talvovanNotificationsImage;
        if (leftImage == null) return;

        TextView mainTextField = this.talvovanNotificationsCaption;
        if (mainTextField == null) return;

        RelativeLayout animationContainer = this.talvovanNotificationsAnimationLayout;
        if (animationContainer == null) return;

        TextView animatedTextField = this.talvovanNotificationsCountText;
        if (animatedTextField == null) return;

        if (this.talvovanNotificationsBlinker == null) {
            this.talvovanNotificationsBlinker = new BadgeHolder();
        }
        // The holder is re-pointed to the current views on each call, so it never keeps views from
        // an earlier layout.
        BadgeHolder badge = this.talvovanNotificationsBlinker;
        badge.badge =  animationContainer;
        badge.counter = animatedTextField;
        String animationTag = "CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG";
        badge.tag = animationTag;
        badge.owner = getMainActivity();

        boolean visible = count > 0;
        String countText;
        if (visible) {
            countText = StringUtils.formatCount(count);
            animatedTextField.setText(countText);
            // An empty formatted count stops the blinking and hides the count area while the
            // banner itself stays visible.
            if (countText.length() != 0) {
                ViewAnimations.updateTarget(333,
                        this.talvovanNotificationsBlinker,
                        true, "talvovanNotifCountBlinnk", this);
            } else {
                ViewAnimations.updateTarget(333,
                        this.talvovanNotificationsBlinker,
                        false, "talvovanNotifCountBlinnk", this);
                this.talvovanNotificationsAnimationLayout.setVisibility(View.GONE);
            }
        } else {
            ViewAnimations.updateTarget(333,
                    this.talvovanNotificationsBlinker,
                    false, "talvovanNotifCountBlinnk", this);
            this.talvovanNotificationsAnimationLayout.setVisibility(View.GONE);
        }

        // The caption rereads the notifications table on every update.
        mainTextField.setText(getLatestNoticeText());

        String iconName = "@drawable;vmg_menu_warning_yellow";
        leftImage.setImageDrawable(ResourceUtils.getDrawable(iconName));

        // The banner's visibility depends only on the count and is set after the text and icon are
        // filled.
        int visibility = visible ? View.VISIBLE : View.GONE;
        hostLayout.setVisibility(visibility);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactListFragment.this.openTalvovanNotifications();
            }
        };
        hostLayout.setOnClickListener(clickListener);
        leftImage.setOnClickListener(clickListener);
        mainTextField.setOnClickListener(clickListener);
        animationContainer.setOnClickListener(clickListener);
        animatedTextField.setOnClickListener(clickListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity) getActivity()).logTabEvent(this.tabName, "contactListActivity_start");
        restoreExpandedGroups();
    }

    @Override
    public void onStop() {
        super.onStop();
        saveExpandedGroups();
    }

    /**
     * Opens the notifications screen with the "Важные" filter when the table has at least one row,
     * and starts nothing when it is empty or the cursor is null. The loop visits every row: the
     * first sets id from column 0 and each later row resets it to -1. Example: a single row with
     * id 4 passes 4, while rows with ids 4 and 9 pass no id.
     */
    public void openTalvovanNotifications() {
        Intent intent = null;
        String filter = "Важные";
        Cursor c = null;
        boolean beforeFirstRow = true;
        boolean singleNotification = false;
        int id = -1;
        try {
            c = Database.query(DbSchema.Notifications.getTable());
            if ((c != null) && (c.getCount() > 0) && c.moveToFirst()) {
                do {
                    if (beforeFirstRow) {
                        id = c.getInt(0);
                        beforeFirstRow = false;
                        singleNotification = true;
                    } else {
                        id = -1;
                        singleNotification = false;
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (!beforeFirstRow) {
            intent = new Intent().setClassName(getMainActivity(), "ru.talvovan.app_288000042592.TalvovanNotificationsActivity");
            BundleUtils.putExtra(intent, "talvovan_notification_type", filter);
            if (singleNotification && id >= 0) {
                BundleUtils.putExtra(intent, "talvovan_notification_id", id);
            }
        }
        if (intent != null) {
            BaseActivity.startTrackedFragmentActivity(this, intent, "cla:talvovan_notifications id=" + id);
        }
    }

    @Override
    public void saveState(Bundle out) {
        if (out == null) return;
        try {
            String value = StringUtils.orDefault(this.tabName, "");
            BundleUtils.putString(out, "tab_name", value);
        } catch (Exception ex) {
            // ignored
        }
    }

    @Override
    protected void applyRestoredState(Bundle saved) {
        super.applyRestoredState(saved);
        if (saved == null) return;

        // tabName is replaced only when the key is found; otherwise the current value is kept.
        BundleUtils.BundleValue bv = BundleUtils.readString(saved, "tab_name", this.tabName);
        if (bv != null && bv.found) {
            this.tabName = bv.value;
        }
    }

    @Override
    public String getTabName() {
        // Returns the constant tab id, not the tabName field.
        return getTabId();
    }

    @Override
    public String getLogName() {
        return "ContactListActivity";
    }

    @Override
    public String getMessageTarget() {
        return "Актуализация данных";
    }

    /**
     * The base class sees each message first. Every case here returns false except case 15, which
     * returns true only for a result it matches.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (super.handleMessage(message)) return true;

        switch (message.what) {
            case 1: {
                Object data = message.obj;
                // A catalogs-loaded array containing -1 triggers a full rebuild, and any other
                // array is ignored.
                if (data != null && data instanceof int[]) {
                    int[] loaded = (int[]) data;
                    for (int i = 0; i < loaded.length; i++) {
                        if (loaded[i] == -1) {
                            // Returning at the first -1 means one rebuild per message.
                            refreshContacts(true, "CLA.RM_CATALOGS_LOADED");
                            return false;
                        }
                    }
                }
                return false;
            }

            // Data updates and loaded images redraw visible rows without rebuilding from the
            // cache.
            case 3:
                refreshItemIfVisible(false, message.obj);
                return false;

            // A status change redraws matching visible rows, then hands the new status to the
            // adapter and redraws regardless.
            case 9:
                System.out.println("RM_USER_STATUS_CHANGED");
                Logger.warn("STATUSES", "RM_USER_STATUS_CHANGED");
                refreshItemIfVisible(true, message.obj);
                if (contactsAdapter != null) {
                    contactsAdapter.updateStatus(message.obj);
                    contactsAdapter.notifyDataSetChanged();
                }
                return false;

            case 15: {
                Object object = message.obj;
                // Only ContactEvents that carry this fragment's handler are considered. They are
                // compared with the stored operations in this order: contact move, contact delete,
                // group move, group delete. A match returns true, and a toast appears only for a
                // non-zero code, so successful operations stay silent.
                if (object instanceof ContactEvent && ((ContactEvent) object).getHandler() == getHandler()) {
                    ContactEvent event = (ContactEvent) message.obj;
                    boolean success = event.code == 0;
                    if (movedContactRef != null && movedContactRef.get() != null &&
                            movedContactRef.get().equals(event)) {
                        if (!success) {
                            String resultText = success
                                    ? "перемещен"
                                    : "не перемещен";
                            Toast.makeText(getActivity(),
                                    String.format("Контакт %s", resultText),
                                    Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                    if (deletedContactRef != null && deletedContactRef.get() != null &&
                            deletedContactRef.get().equals(event)) {
                        if (!success) {
                            Toast.makeText(getActivity(),
                                    String.format("Контакт %s",
                                            success
                                                    ? "удален"
                                                    : "не удален"),
                                    Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                    if (movedGroupRef != null && movedGroupRef.get() != null &&
                            movedGroupRef.get().equals(event)) {
                        if (!success) {
                            Toast.makeText(getActivity(),
                                    String.format("Группа %s",
                                            success
                                                    ? "перемещена"
                                                    : "не перемещена"),
                                    Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                    if (deletedGroupRef != null && deletedGroupRef.get() != null &&
                            deletedGroupRef.get().equals(event)) {
                        if (!success) {
                            Toast.makeText(getActivity(),
                                    String.format("Группа %s",
                                            success
                                                    ? "удалена"
                                                    : "не удалена"),
                                    Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                }
                return false;
            }

            // Updates the alarms badge only.
            case 60:
                updateAlarmsBlinker();
                return false;

            // Rebuilds the notifications banner.
            case ColorTint.MSG_NOTIFICATIONS_CHANGED:
                updateTalvovanNotifications();
                return false;

            case ImageCache.MSG_IMAGE_LOADED:
                refreshItemIfVisible(false, message.obj);
                return false;

            // A changed contact list triggers a full rebuild with a scroll restore.
            case 63:
                System.out.println("contactlist changed");
                refreshContacts(true, "CLA.RM_CONTACTLIST_CHANGED");
                return false;

            // All three mark events redraw visible rows, and only MSG_MARK_CHANGED also updates
            // the alarms badge.
            case 56:
            case AlarmScheduler.MSG_MARK_CHANGED:
            case AlarmScheduler.MSG_MARK_LINK_CHANGED:
                refreshItemIfVisible(false, null);
                if (message.what == AlarmScheduler.MSG_MARK_CHANGED) {
                    updateAlarmsBlinker();
                }
                return false;

            // Data changes for marks do both the redraw and the badge update.
            case AlarmScheduler.MSG_MARK_DATA_CHANGED:
                refreshItemIfVisible(false, null);
                updateAlarmsBlinker();
                return false;

            case 66:
                // Only arg1 values 36 and 37 cause a redraw.
                if (message.arg1 == 36 || message.arg1 == 37) {
                    refreshItemIfVisible(false, null);
                }
                return false;

            default:
                return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Logs timing only.
        long started = Logger.logTiming("CLA.onActivityCreated>", 0L);
        Logger.logTiming("CLA.onActivityCreated<", started);
    }

    /**
     * Renames group 0 and user 7 and posts both through HandlerQueue with code 9, the value that
     * handleMessage's status case matches.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.contactlistButtonTest) {
            final List<Element> updated = new ArrayList<>();
            Element groupContact = ContactInfoFactory.getElement(0, -1);
            groupContact.update("gr 0 changed", "", 0);
            Element contact = ContactInfoFactory.getElement(7, 2);
            contact.update("user 7 changed", "", 0);
            updated.add(groupContact);
            updated.add(contact);
            HandlerQueue.post(9, 0, 2, updated);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, and with it the cache, adapter and view fields, across activity
        // re-creation.
        setRetainInstance(true);
    }

    @Override
    public void onBusyChanged(boolean on) {
        // Returns before initViews has found the preloader views.
        if (this.preloaderLayout == null || this.preloaderImage == null) return;
        if (on) {
            ViewAnimations.updateTarget(444, this.preloaderImage, true, "cla.load->show", this);
        } else {
            ViewAnimations.updateTarget(444, this.preloaderImage, false, "cla.load->hide", this);
        }
        this.preloaderLayout.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates and initialises a layout only when no cached view exists, resetting viewsCreated so
     * that initViews runs for the new layout. Otherwise it calls removeCachedView and returns
     * whatever getCachedView then gives, without running initViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View cached = getCachedView();
        if (cached == null) {
            int layout = R.layout.activity_contactlist;
            View view = inflater.inflate(layout, container, false);
            this.viewsCreated = false;
            setCachedView(view);
            initViews(view, savedInstanceState);
        } else {
            removeCachedView();
        }
        return getCachedView();
    }
}
