/*
 * Supplies the pages of a ViewPager2 for an element's or a user's page, one fragment per key in
 * the visible-tab list. Each page's fragment is chosen from its tab key and the user flag, then
 * started with a Bundle built from the FilesParams whose tabKey matches. Arguments passed through
 * addFilesParams win over the constructor's map, newest first. Item ids are the keys' hash codes,
 * so a page keeps its fragment when tabs move, and getExistingFragment finds it by that id.
 * buildTabView draws the matching tab icons, and setVisibleTabs swaps the list without notifying
 * the pager.
 */
package app.adapters;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.marks.BaseFragment;
import app.marks.ElementFragment;
import app.marks.ElementInfoFragment;
import app.marks.MessagesFragment;
import app.marks.OneElementMarksFragment;
import app.marks.UserInfoFragment;
import ru.talvovan.app_288000042592.BaseActivity;

/**
 * The pages of an element's (or a user's) page: one fragment per visible tab key (messages_tab,
 * feed_tab, public_files_tab, marks_tab, info_tab), each started with the arguments of its tab.
 */
public class ElementMarksArgs extends FragmentStateAdapter {
    /** The start arguments of one tab. */
    public static class FilesParams {
        /**
         * Empty strings and -1 ids are the values toBundle writes when the caller sets nothing.
         */
        public String elementKey = "";
        /**
         * Must equal a visible tab key for paramsFor to match. The multi-argument constructor
         * leaves it null, so such params match no tab until it is set.
         */
        public String tabKey;
        public boolean fromPush;
        public String messagesSearch = "";
        public boolean scrollToTyping;
        public int scrollMsgNumId = -1;
        public int scrollMsgSerId = -1;
        public boolean scrollFromMark;
        public int forumMsgSerId = -1;
        public int forumMsgNumId = -1;
        public int forumRootSerId = -1;
        public int forumRootNumId = -1;
        public String forumSearch = "";
        public String reminderToOpen = "";
        public String marksSearch = "";
        public int marksFolderId = -1;
        public int startMarkIncrementId = -1;
        public int startMarkSerId = -1;
        public int startMarkNumId = -1;
        public int folderMode = 1;
        public model.Element filesElement;
        public String webdavStartUrl;
        public String webdavCurrentUrl;
        public String webdavTopParentUrl;

        public FilesParams() {
        }

        public FilesParams(boolean fromPush, String elementKey, String startFragment, String reminderToOpen, String marksSearch,
                           int marksFolderId, int forumMsgSerId, int forumMsgNumId, int forumRootSerId, int forumRootNumId,
                           String forumSearch) {
            this.fromPush = fromPush;
            this.elementKey = elementKey;
            this.reminderToOpen = reminderToOpen;
            this.marksSearch = marksSearch;
            this.marksFolderId = marksFolderId;
            this.forumMsgSerId = forumMsgSerId;
            this.forumMsgNumId = forumMsgNumId;
            this.forumRootSerId = forumRootSerId;
            this.forumRootNumId = forumRootNumId;
            this.forumSearch = forumSearch;
        }

        /** The arguments as the tab's fragment reads them. */
        Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("bundle_param_element", elementKey);
            b.putBoolean("bundle_param_from_push", fromPush);
            b.putString("messages_start_search_string", messagesSearch);
            b.putBoolean("need_to_scroll_type_msg", scrollToTyping);
            // Ser and num are joined by a colon; with both unset the fragment receives "-1:-1".
            b.putString("msg_to_scroll_to_on_start", scrollMsgSerId + ":" + scrollMsgNumId);
            b.putBoolean("scroll_to_msg_from_mark", scrollFromMark);
            b.putInt("forum_msg_ser_id", forumMsgSerId);
            b.putInt("forum_msg_num_id", forumMsgNumId);
            b.putInt("forum_msg_root_ser_id", forumRootSerId);
            b.putInt("forum_msg_root_num_id", forumRootNumId);
            b.putString("forums_start_search_string", forumSearch);
            b.putString("marks_try_open_reminder", reminderToOpen);
            b.putString("marks_search_string", marksSearch);
            b.putInt("marks_folder_id", marksFolderId);
            b.putInt("start_mark_increment_id", startMarkIncrementId);
            b.putInt("start_mark_ser_id", startMarkSerId);
            b.putInt("start_mark_num_id", startMarkNumId);
            b.putInt("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", folderMode);
            b.putString("WEBDAV_USER_PUBLIC_FILES_START_URL", webdavStartUrl);
            b.putString("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", webdavCurrentUrl);
            b.putString("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", webdavTopParentUrl);
            // The files element is written only when set, as the key Element.buildKey makes from
            // it; otherwise the Bundle has no such entry.
            if (filesElement != null) b.putString("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", model.Element.buildKey(filesElement));
            return b;
        }
    }

    private final BaseActivity activity;
    private final boolean isUser;
    private boolean feedEnabled;
    /**
     * Only the map's values are searched, by tabKey, so its integer keys play no part in choosing
     * a tab's arguments.
     */
    private final HashMap<Integer, FilesParams> params;
    /**
     * Filled by addFilesParams and never cleared, so a later entry for the same tab shadows
     * earlier ones and the constructor's map.
     */
    private final ArrayList<FilesParams> addedParams = new ArrayList<>();
    /**
     * Page order: position n of the pager shows the tab whose key is at index n.
     */
    private ArrayList<String> visibleKeys;
    private final FragmentManager fragmentManager;
    /** Height of the tab row in pixels. */
    public int tabHeight;

    public ElementMarksArgs(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity, boolean isUser,
                            boolean publicFiles, boolean feed, boolean notTablet, HashMap<Integer, FilesParams> params,
                            ArrayList<String> visibleKeys) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.isUser = isUser;
        this.feedEnabled = feed;
        this.params = params != null ? params : new HashMap<Integer, FilesParams>();
        this.visibleKeys = visibleKeys != null ? visibleKeys : new ArrayList<String>();
        // 48 dp when notTablet is true, 56 dp otherwise, converted to pixels for the activity.
        this.tabHeight = ViewUtils.dpToPx(notTablet ? 48f : 56f, activity);
    }

    /**
     * Newest added params come first, then the first match in the map's iteration order. A null
     * result (no entry with this key) makes createFragment start the fragment with an empty
     * Bundle.
     */
    private FilesParams paramsFor(String key) {
        for (int i = addedParams.size() - 1; i >= 0; i--) {
            if (key.equals(addedParams.get(i).tabKey)) return addedParams.get(i);
        }
        for (FilesParams p : params.values()) {
            if (key.equals(p.tabKey)) return p;
        }
        return null;
    }

    /** Arguments that the next created fragment of their tab starts with. */
    public void addFilesParams(FilesParams p) {
        if (p != null) addedParams.add(p);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        String key = visibleKeys.get(position);
        BaseFragment fragment;
        // Keys not listed here fall through to ElementInfoFragment, as info_tab does for an
        // element.
        if (key.equals("messages_tab")) fragment = new MessagesFragment();
        else if (key.equals("feed_tab")) fragment = new ElementFragment();
        else if (key.equals("marks_tab")) fragment = isUser ? new app.marks.OtherUserMarksFragment() : new OneElementMarksFragment();
        else if (key.equals("public_files_tab")) fragment = new app.marks.OtherUserPublicFilesFragment();
        else if (key.equals("info_tab")) fragment = isUser ? new UserInfoFragment() : new ElementInfoFragment();
        else fragment = new ElementInfoFragment();
        FilesParams p = paramsFor(key);
        // Arguments are set before the fragment is handed to the pager, so they are in place when
        // the fragment is created.
        fragment.setArguments(p != null ? p.toBundle() : new Bundle());
        return fragment;
    }

    /** The fragment of the page if the pager made it already, else null. */
    public Fragment getExistingFragment(int position) {
        // Out-of-range positions return null instead of letting visibleKeys.get throw.
        if (position < 0 || position >= visibleKeys.size()) return null;
        // FragmentStateAdapter adds each fragment under the tag "f" plus its item id, so this
        // finds a page only after the pager has attached it.
        return fragmentManager.findFragmentByTag("f" + getItemId(position));
    }

    @Override
    public int getItemCount() {
        return visibleKeys.size();
    }

    @Override
    public long getItemId(int position) {
        // The key's hash code, not the position, so a page's fragment follows its tab when the
        // list is reordered: moving marks_tab from position 3 to 1 keeps the same id and fragment.
        return visibleKeys.get(position).hashCode();
    }

    @Override
    public boolean containsItem(long itemId) {
        // Must agree with getItemId. The pager drops a fragment whose id is no longer the hash of
        // any visible key.
        for (String key : visibleKeys) {
            if (key.hashCode() == itemId) return true;
        }
        return false;
    }

    public void setFeedEnabled(boolean enabled) {
        this.feedEnabled = enabled;
    }

    public void setVisibleTabs(ArrayList<String> keys) {
        // Null leaves the current tabs in place.
        if (keys != null) this.visibleKeys = keys;
    }

    /** Redraws the tabs' icons after the tab row was rebuilt. */
    public void refreshTabs() {
        // Marks every current page as changed so the pager rebinds them.
        notifyItemRangeChanged(0, getItemCount());
    }

    /** The tab's view: its icon, dimmed when the tab is not available. */
    public View buildTabView(String key, boolean forUser, boolean available) {
        // info_tab and any key not matched below keep this icon.
        String icon = "vmg_tabs_info";
        if ("messages_tab".equals(key)) icon = "vmg_new_messages";
        else if ("feed_tab".equals(key)) icon = "vmg_forums_white";
        else if ("public_files_tab".equals(key)) icon = forUser ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab";
        else if ("marks_tab".equals(key)) icon = "vmg_flag_important";
        View view = BaseActivity.getInflater(activity).inflate(ru.talvovan.app_288000042592.R.layout.tab_indicator_with_number, null, false);
        ImageView image = view.findViewById(ru.talvovan.app_288000042592.R.id.tabWithNumberIndicatorImg);
        image.setImageDrawable(ResourceUtils.getDrawable("@drawable;" + icon));
        // An unavailable tab is drawn at 30% opacity.
        image.setAlpha(available ? 1f : 0.3f);
        // The key is stored on the view, so a tab view can be matched back to its key.
        view.setTag(key);
        view.setContentDescription(key);
        return view;
    }
}
