package ru.talvovan.app_288000042592;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import app.animation.HandlerQueue;
import app.animation.ViewAnimations;
import model.ContactInfoFactory;
import system.Database;
import model.Element;
import util.Logger;

/**
 * Base of the app's screens: a main-thread handler that receives the app's messages and hands
 * them on to the screen's visible fragments.
 */
public class BaseActivity extends AppCompatActivity implements Handler.Callback {
    public static final int BADGE_COLOR = Color.parseColor("#D32F2F");
    public static final int BADGE_ALT_COLOR = Color.parseColor("#FFFFFF");
    public static final int BADGE_TEXT_COLOR = Color.parseColor("#FFFFFF");
    public static final int BADGE_ALT_TEXT_COLOR = Color.parseColor("#D32F2F");
    public static final int BADGE_FRAME_COLOR = Color.parseColor("#D32F2F");

    private Handler handler;
    private HashMap<Integer, HashSet<Object>> animationTargets = new HashMap<>();
    private final LinkedHashSet<Fragment> visibleFragments = new LinkedHashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper(), this);
        HandlerQueue.addScreenHandler(handler);
    }

    @Override
    protected void onDestroy() {
        HandlerQueue.removeScreenHandler(handler);
        super.onDestroy();
    }

    public Handler getHandler() {
        return handler;
    }

    /** Hands the message to each visible fragment that takes messages; true if one handled it. */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == app.animation.ProgressUtils.MSG_BUSY && getTrackingKey().equals(msg.obj)) {
            setSearchPanelVisible(msg.arg2 == 0);
            return true;
        }
        boolean handled = false;
        for (Fragment fragment : new LinkedHashSet<>(visibleFragments)) {
            if (fragment instanceof Handler.Callback && ((Handler.Callback) fragment).handleMessage(msg)) {
                handled = true;
            }
        }
        return handled;
    }

    public void onFragmentVisibilityChanged(Fragment fragment, boolean visible) {
        if (visible) {
            visibleFragments.add(fragment);
        } else {
            visibleFragments.remove(fragment);
        }
    }

    /** Takes the objects registered per animation type out of their animations, then forgets them. */
    public static void unregisterObjects(HashMap<Integer, HashSet<Object>> objects, String tag) {
        if (objects == null) {
            return;
        }
        Logger.debug("BA", "unregisterObjects " + tag);
        synchronized (objects) {
            for (Integer animType : objects.keySet()) {
                ViewAnimations.removeTargets(animType, objects.get(animType), tag);
            }
            objects.clear();
        }
    }

    /** Starts or stops the animation of a progress image, keeping it in tasks so it can be stopped. */
    public static void startProgress(int animType, ImageView view, boolean show, HashMap<Integer, HashSet<Object>> tasks) {
        ViewAnimations.updateTarget(animType, view, show, "progress", null);
        HashSet<Object> targets = tasks.get(animType);
        if (targets == null) {
            targets = new HashSet<>();
            tasks.put(animType, targets);
        }
        if (show) {
            targets.add(view);
        } else {
            targets.remove(view);
        }
    }

    /** Keeps the screen's animation targets so that they stop when the screen pauses. */
    public void onAnimationTargetChanged(int animType, Object target, boolean show) {
        HashSet<Object> targets = animationTargets.get(animType);
        if (targets == null) {
            targets = new HashSet<>();
            animationTargets.put(animType, targets);
        }
        if (show) {
            targets.add(target);
        } else {
            targets.remove(target);
        }
    }

    @Override
    protected void onPause() {
        unregisterObjects(animationTargets, "ba.onpause");
        super.onPause();
    }

    public static void startActivityForResultFromActivity(Activity activity, Intent intent, int requestCode, String tag) {
        Logger.debug("BA", "start for result " + tag);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResultFromFragment(Fragment fragment, Intent intent, int requestCode, String tag) {
        Logger.debug("BA", "start for result " + tag);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static LayoutInflater getInflater(Context context) {
        return LayoutInflater.from(context);
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** The name of the screen in logs and reports. */
    public String getScreenName() {
        return getClass().getSimpleName();
    }

    private static int count(String sql) {
        try (Cursor c = Database.rawQuery(sql)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Important notifications the user has not opened yet. */
    public static int getNewNotificationsCount() {
        return count("SELECT COUNT(*) FROM Notifications WHERE NTF_VIEWED = 0");
    }

    /** All the important notifications. */
    public int getNotificationsCount() {
        return count("SELECT COUNT(*) FROM Notifications");
    }

    /** The users in the address book. */
    public static int getContactsCount() {
        return ContactInfoFactory.count(ContactInfoFactory.USER_TYPE);
    }

    /** New messages of the screen's conversations; a screen that lists messages tells its own. */
    public int getNewMessagesCount() {
        return 0;
    }

    /** Conversations in the screen's history; a screen that lists them tells its own. */
    public int getHistoryCount() {
        return 0;
    }

    /** Forums with new messages; a screen that lists forums tells its own. */
    public int getForumsCount() {
        return 0;
    }

    /** Replies to the user in forums; a screen that lists forums tells its own. */
    public int getForumRepliesCount() {
        return 0;
    }

    /** New forum messages; a screen that lists forums tells its own. */
    public int getNewForumMessagesCount() {
        return 0;
    }

    /** Makes the badge fit its counter's measured text, at least as wide as it is high. */
    public static void fitBadge(View badge, TextView counter, boolean growing) {
        counter.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        resizeBadge(badge, counter.getMeasuredHeight(), counter.getMeasuredWidth(), growing);
    }

    /**
     * Sizes the badge to the text height and width with a margin; a growing badge keeps the
     * largest width it had.
     */
    public static void resizeBadge(View badge, int height, int width, boolean growing) {
        ViewGroup.LayoutParams params = badge.getLayoutParams();
        if (params == null) {
            return;
        }
        int pad = height / 3;
        params.height = height + pad;
        int newWidth = Math.max(width + 2 * pad, params.height);
        params.width = growing ? Math.max(newWidth, params.width) : newWidth;
        badge.setLayoutParams(params);
    }

    /** Message that asks the screen to load the services the user can add (see loadApplications). */
    public static final int MSG_LOAD_APPLICATIONS = 188;

    /** The custom header: the bar, the container that replaces it, and the title view. */
    protected android.view.View actionBar;
    protected android.widget.LinearLayout actionBarContainer;
    protected static android.widget.TextView titleView;
    /** Whether the screen registers a new user (its result then signs the user in). */
    protected boolean needRegister = false;
    private String toolbarTitle;
    private boolean viewsSetUp = false;

    /** Runs the task on the main thread of the fragment's screen; nothing when it has none. */
    public static void postToUi(Fragment fragment, Runnable task) {
        if (fragment != null && fragment.getActivity() != null) {
            postToActivityUi(fragment.getActivity(), task);
        }
    }

    public static void postToActivityUi(Activity activity, Runnable task) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(task);
        }
    }

    public static boolean startFromFragment(Fragment fragment, Intent intent, String tag) {
        return fragment.getActivity() != null && startActivitySafe(fragment.getActivity(), intent, tag);
    }

    /**
     * Starts the screen, logging under the tag what started it. A screen that is not in the app,
     * or an address no installed app opens, is not started: that is logged and reported to the
     * user, and the result is false.
     */
    public static boolean startActivitySafe(Activity activity, Intent intent, String tag) {
        try {
            if (intent.getComponent() != null && intent.resolveActivity(activity.getPackageManager()) == null) {
                throw new android.content.ActivityNotFoundException("no screen " + intent.getComponent());
            }
            Logger.debug("BA", "start " + tag);
            activity.startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            Logger.warn("BA", tag + " -> " + e.getMessage());
            android.widget.Toast.makeText(activity, "Раздел недоступен", android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
    }


    /** The settings of a service of the user's list: its name and its addresses. */
    public static void openItemSettings(BaseActivity activity, int itemId, int groupId) {
        for (Object o : items.ListItems.getAll()) {
            items.ListItems.AppItem item = (items.ListItems.AppItem) o;
            if (item.itemId == itemId && item.groupId == groupId) {
                String ownUrls = item.ownUrls != null && item.ownUrls.length() > 0 ? "\nСвои адреса: " + item.ownUrls : "";
                new androidx.appcompat.app.AlertDialog.Builder(activity)
                        .setTitle(item.name)
                        .setMessage("Адрес: " + item.startUrl + ownUrls)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }
        }
    }

    /**
     * Shakes the alarm icon with the shared shake (ViewAnimations type 111), until the icon is
     * taken out of it again with updateTarget(111, icon, false, ...).
     */
    public static void startAlarmAnimation(android.widget.ImageView view) {
        app.animation.ViewAnimations.updateTarget(111, view, true, null, null);
    }

    /** Opens the element's web app (its start page) in the web-app screen. */
    public static void openApplication(model.Element element, BaseActivity activity) {
        Intent intent = new Intent(activity, WebAppUrlActivity.class);
        intent.putExtra("web_app_title_param", element.getName() != null ? element.getName() : "");
        intent.putExtra("web_app_start_url_param", element.getStartUrl());
        intent.putExtra("web_app_element_ids_param", String.format("%d:%d", element.getType(), element.getId()));
        startActivitySafe(activity, intent, "ba:open_app");
    }

    public static void openForum(BaseActivity activity, model.Element element) {
        openElementPage(activity, element, activity.getString(R.string.action_element_forums), "ba:openForum");
    }

    /** Opens the element's page on its info section. */
    public static void openInfo(BaseActivity activity, model.Element element) {
        openElementPage(activity, element, activity.getString(R.string.action_element_info), "ba:openInfo");
    }

    /** Groups (elements heading a group) have common files. */
    public static boolean hasCommonFiles(int groupType, int type) {
        return groupType != 0;
    }

    /** Item menus open at a sixth of the screen from the left and a quarter from the top. */
    public android.graphics.Point getPopupPosition() {
        android.graphics.Point size = app.animation.ScreenUtils.getScreenSize(this);
        return new android.graphics.Point(size.x / 6, size.y / 4);
    }

    public int getPopupWidth() {
        return app.animation.ScreenUtils.getScreenSize(this).x * 2 / 3;
    }

    public int getPopupHeight() {
        return android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public String getLogDescription() {
        return getScreenName();
    }

    public String getElementKey() {
        return getScreenName();
    }

    /** The screen's arguments: the saved state when there is one, else the start extras. */
    public Bundle getArgs(Bundle savedInstanceState) {
        return savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!viewsSetUp) {
            viewsSetUp = true;
            setupViews();
        }
    }

    /** Runs once after onCreate: the header. */
    public void setupViews() {
        invalidateActionBar();
    }

    public void setToolbarTitle(String title) {
        toolbarTitle = title;
        invalidateActionBar();
    }

    /** Shows the title and the back icon in the action bar. */
    public void invalidateActionBar() {
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar == null) {
            return;
        }
        if (toolbarTitle != null) {
            bar.setTitle(toolbarTitle);
        }
        bar.setDisplayHomeAsUpEnabled(!isTaskRoot());
        android.graphics.drawable.Drawable back = app.animation.ResourceUtils.getDrawable(getBackIcon());
        if (back != null) {
            bar.setHomeAsUpIndicator(back);
        }
    }

    public String getBackIcon() {
        return "@drawable;vmg_ic_arrow_back";
    }

    /** A screen is locked once it is closing. */
    public boolean isLocked() {
        return isFinishing() || isDestroyed();
    }

    public void refreshMenu(boolean rebuild) {
        invalidateOptionsMenu();
    }

    /** Asks the screen to load the services the user can add; it answers MSG_LOAD_APPLICATIONS. */
    public void loadApplications() {
        onLoadingChanged(true);
        handler.sendEmptyMessage(MSG_LOAD_APPLICATIONS);
    }

    /** The screen's background work started (true) or ended; screens with a preloader show it. */
    public void onLoadingChanged(boolean loading) {
        Logger.trace(getScreenName(), "loading " + loading);
    }

    /** Whether the screen sends its own log (the error panel's "send log"). */
    public boolean canSendLog() {
        return false;
    }

    /** One entry of the options menu. */
    public static class MenuConfig {
        public final int id;
        public final boolean visible;
        public final String icon;
        public final java.util.ArrayList<MenuConfig> children;
        public final boolean available;

        protected MenuConfig(int id, boolean visible, String icon, java.util.ArrayList<MenuConfig> children, boolean available) {
            this.id = id;
            this.visible = visible;
            this.icon = icon;
            this.children = children;
            this.available = available;
        }
    }

    /**
     * An options entry: shown while the screen's option is visible, enabled when available; icon
     * and children as given. The three flags after the id place it in its chain of options (the
     * chain's first visible entry, one visible before it, one visible after it), and the three
     * before available follow from the children; a plain menu draws none of them.
     */
    public MenuConfig buildOption(int id, boolean first, boolean afterOther, boolean beforeOther, String icon,
                                  java.util.ArrayList<MenuConfig> children, boolean ticked, boolean grouped,
                                  boolean submenu, boolean available) {
        return new MenuConfig(id, isOptionVisible(id), icon, children, available);
    }

    public MenuConfig createOptionItem(int optionId) {
        return buildOption(optionId, isOptionVisible(optionId), false, false, null, null, false, false, false, true);
    }

    /** The ids of the screen's options menu, in order. */
    public void collectOptionIds(java.util.ArrayList<Integer> result) {
    }

    public String getOptionCaption(int id) {
        return String.valueOf(id);
    }

    public boolean isOptionVisible(int id) {
        return false;
    }

    public boolean processOptionClick(int id) {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        java.util.ArrayList<Integer> ids = new java.util.ArrayList<>();
        collectOptionIds(ids);
        for (int i = 0; i < ids.size(); i++) {
            MenuConfig config = createOptionItem(ids.get(i));
            if (config != null && config.visible && config.children != null) {
                // A submenu: its entries are the children the screen listed, ticked by their tick icon.
                android.view.SubMenu sub = menu.addSubMenu(0, config.id, i, getOptionCaption(config.id));
                for (int k = 0; k < config.children.size(); k++) {
                    MenuConfig child = config.children.get(k);
                    android.view.MenuItem item = sub.add(0, child.id, k, getOptionCaption(child.id));
                    item.setCheckable(true);
                    item.setChecked("vmg_menu_tick".equals(child.icon));
                }
            } else if (config != null && config.visible) {
                android.view.MenuItem item = menu.add(0, config.id, i, getOptionCaption(config.id));
                item.setEnabled(config.available);
                // An entry given the tick icon is drawn ticked, as the submenu's children are.
                if ("vmg_menu_tick".equals(config.icon)) item.setCheckable(true).setChecked(true);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return processOptionClick(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /** Writes what the screen needs to come back as it was. */
    public void saveState(Bundle outState) {
        outState.putString("screen", getScreenName());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    /** The key of the screen in logs and statistics. */
    public String getScreenKey() {
        return getScreenName();
    }

    /** The key under which this screen's background work keeps it busy (see ProgressUtils). */
    public String getTrackingKey() {
        return getScreenName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    /** How the screen lays out its content; 0 is the plain layout. */
    public int getLayoutMode() {
        return 0;
    }

    /** Shows the screen busy (its background work running) or idle. */
    public void setSearchPanelVisible(boolean visible) {
        onLoadingChanged(visible);
    }

    /**
     * Opens the screen of the chosen element (a user's screen for a user); a null element means
     * the list's state changed, which the action bar shows.
     */
    public void openElement(model.Element element, int position) {
        if (element == null) {
            invalidateActionBar();
            return;
        }
        boolean user = element.getType() == model.ContactInfoFactory.USER_TYPE;
        Intent intent = new Intent().setClassName(this, getPackageName() + (user ? ".OtherUserActivity" : ".OneElementActivity"));
        intent.putExtra("bundle_param_element", model.Element.toKey(element.getType(), element.getId()));
        startActivitySafe(this, intent, getScreenName() + ":open_element " + position);
    }

    public static void showKeyboard(BaseActivity activity, android.view.View view) {
        view.requestFocus();
        android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager)
                activity.getSystemService(INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
    }

    private final android.graphics.Point lastTouch = new android.graphics.Point(-1, -1);

    /** Keeps where the user last touched the screen, where popup menus then open. */
    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent event) {
        if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
            lastTouch.set((int) event.getRawX(), (int) event.getRawY());
        }
        return super.dispatchTouchEvent(event);
    }

    /** The last touched point on the screen; (-1, -1) before the first touch. */
    public android.graphics.Point getMenuAnchorPoint() {
        return new android.graphics.Point(lastTouch);
    }

    public int getScreenWidth() {
        return app.animation.ScreenUtils.getScreenSize(this).x;
    }

    public int getScreenHeight() {
        return app.animation.ScreenUtils.getScreenSize(this).y;
    }

    public static boolean startTrackedFragmentActivity(Fragment fragment, Intent intent, String tag) {
        if (intent.resolveActivity(fragment.requireContext().getPackageManager()) == null) {
            Logger.warn("BA", "no screen " + intent.getComponent() + " for " + tag);
            return false;
        }
        Logger.debug("BA", "start " + tag);
        fragment.startActivity(intent);
        return true;
    }

    /** Starts the app's screen of this class name with the given extras; false if it is not in the app. */
    public static boolean startScreen(Activity activity, String screenName, Bundle extras, String tag) {
        Intent intent = new Intent().setClassName(activity, "ru.talvovan.app_288000042592." + screenName);
        if (extras != null) intent.putExtras(extras);
        return startActivitySafe(activity, intent, tag);
    }

    /** Opens an element's page (OneElementActivity) on the given tab. */
    private static boolean openElementPage(BaseActivity activity, Element element, String startFragment, String tag) {
        Bundle extras = new Bundle();
        extras.putString("bundle_param_element", Element.toKey(element.getType(), element.getId()));
        extras.putString("one_element_start_fragment", startFragment);
        return startScreen(activity, "OneElementActivity", extras, tag);
    }

    public static void openGroupChannel(BaseActivity activity, Element group) {
        openElementPage(activity, group, activity.getString(R.string.action_element_messages), "ba:openGroupChannel");
    }

    public static void openGroupMarks(BaseActivity activity, Element group, boolean tryOpenReminder) {
        Bundle extras = new Bundle();
        extras.putString("marks_try_open_reminder", String.valueOf(tryOpenReminder));
        extras.putString("bundle_param_element", Element.toKey(group.getType(), group.getId()));
        extras.putString("one_element_start_fragment", activity.getString(R.string.action_element_marks));
        startScreen(activity, "OneElementActivity", extras, "ba:openGroupMarks");
    }

    /** Opens the files of the element (WebDavPublicFilesActivity) in the given folders mode. */
    public static void openFilesCatalog(BaseActivity activity, Element element, int mode, String startUrl, String currentUrl) {
        Bundle extras = new Bundle();
        // The files screen opens the given folder, else the element's folder for the mode, on its files setting.
        java.util.ArrayList<String> folders = app.marks.OtherUserPublicFilesFragment.buildPathSegments(element.getId(), element.getType(), mode);
        String folder = startUrl != null ? startUrl : folders != null && !folders.isEmpty() ? folders.get(folders.size() - 1) : null;
        extras.putString("WEBDAV_PUBLIC_FILES_START_URL", folder);
        if (currentUrl != null) extras.putString("WEBDAV_PUBLIC_FILES_CURRENT_URL", currentUrl);
        extras.putInt("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", app.animation.FeatureFlags.getWebDavSettingIndex(folder));
        startScreen(activity, "WebDavPublicFilesActivity", extras, "ba:openFilesCatalog mode=" + mode);
    }

    /** Contacts can be changed only while the app can reach the network. */
    public static boolean isContactsEditable(BaseActivity activity) {
        return activity != null && util.AccountHelper.isOnline();
    }

    public static void hideKeyboard(Activity activity, android.view.View view) {
        android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager)
                activity.getSystemService(INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Puts the preloader picture into the view; ViewAnimations turns it while something loads. */
    public static void startPreloaderAnimation(ImageView image) {
        image.setImageDrawable(app.animation.ResourceUtils.getDrawable("@drawable;vmg_preloader"));
    }

    /** The search box over the page and the shade behind a shown search panel, when the layout has them. */
    public android.view.View searchLayout;
    public android.view.View overlayView;

    /** Binds the custom header views of the layout (action bar, its container and title). */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        if (actionBar == null) actionBar = findViewById(R.id.baseActionBarLayout);
        if (actionBarContainer == null) actionBarContainer = findViewById(R.id.baseActionBarCustomLayout);
        if (titleView == null || titleView.getContext() != this) titleView = findViewById(R.id.baseActionBarTitle);
        if (searchLayout == null) searchLayout = findViewById(R.id.baseSearchLayout);
        if (overlayView == null) overlayView = findViewById(R.id.baseOverlayView);
    }

    /** The back key first hides the keyboard (the editors then refresh what they show). */
    public boolean hideOnBack = true;

    /** A screen without a custom header container has no custom header to draw. */
    public boolean isActionBarDisabled() {
        return actionBarContainer == null;
    }

    public void setActionBarVisible(boolean visible) {
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (visible) bar.show(); else bar.hide();
        }
    }

    /** The screen's size in pixels. */
    public android.graphics.Point getScreenSize() {
        return app.animation.ScreenUtils.getScreenSize(this);
    }

    public static void dismissPopup(android.widget.PopupWindow popup) {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /** Runs the task once the screen has been laid out. */
    public static void runAfterLayout(BaseActivity activity, Runnable task) {
        if (isActivityAlive(activity)) {
            activity.getWindow().getDecorView().post(task);
        }
    }

    /** What the screen knows of the item {type, id} for a report; "" when nothing. */
    public String getRvsInfo(Logger.ElementId id) {
        return "";
    }

    /** The keyboard was hidden or shown (its height); screens that care take it over. */
    public void onKeyboardHidden(int keyboardHeight) {
        Logger.trace(getScreenName(), "keyboard hidden " + keyboardHeight);
    }

    public void onKeyboardShown(int keyboardHeight) {
        Logger.trace(getScreenName(), "keyboard shown " + keyboardHeight);
    }

    /**
     * Asks whether the action may run now: true when it may; a screen that first has to ask
     * the user (e.g. to save) returns false and runs it itself once answered.
     */
    public boolean postAction(Runnable action) {
        return true;
    }

    /** The header's back icon: the same as the back key. */
    public void onBackIconClick() {
        onBackPressed();
    }

    /**
     * Sets the alarm for the nearest reminder of the marks, the mark (ser, num) whose reminder is
     * at time (seconds) included.
     */
    public void scheduleReminder(int markSer, int markNum, int kind, long time) {
        Logger.debug("BA", String.format("scheduleReminder mark=%d:%d kind=%d time=%d", markSer, markNum, kind, time));
        if (time > 0) {
            app.data.AlarmScheduler.triggerAlarm(false, this);
        }
    }

    /** Opens the marks of the element (its page's marks tab) in the folder of this id. */
    public static void openMarkEntry(BaseActivity activity, Element element, int folderId, boolean fromDefault) {
        if (element == null) {
            return;
        }
        boolean user = element.getType() == ContactInfoFactory.USER_TYPE;
        Bundle extras = new Bundle();
        extras.putString("bundle_param_element", Element.toKey(element.getType(), element.getId()));
        extras.putString(user ? "user_activity" : "one_element_start_fragment",
                activity.getString(user ? R.string.action_marks_with_user : R.string.action_element_marks));
        extras.putInt("marks_folder_id", folderId);
        extras.putBoolean("from_default", fromDefault);
        startScreen(activity, user ? "OtherUserActivity" : "OneElementActivity", extras, "ba:openMarkEntry folder=" + folderId);
    }

    /** The height of the screen's content area. */
    public int getContentHeight() {
        android.view.View content = findViewById(android.R.id.content);
        return content != null && content.getHeight() > 0 ? content.getHeight() : getScreenSize().y;
    }

    /** The back icon of the header goes back as the back key does. */
    public void navigateBack() {
        onBackPressed();
    }

    /** Closes the search box over the screen. */
    public void closeSearch() {
        if (searchLayout != null) searchLayout.setVisibility(android.view.View.GONE);
        if (overlayView != null) overlayView.setVisibility(android.view.View.GONE);
    }

    /** The handler that gets the answers of contact operations (ElementActions). */
    public Handler getRequestHandler() {
        return getHandler();
    }

    /** Asks for a marks folder name; the marks tab of the page creates it. */
    public void createMarksFolder() {
        showCreateMarksFolderDialog();
    }

    /** Lets the shown marks tab act on a folder request; plain screens have none. */
    public void showCreateMarksFolderDialog() {
    }

    /** Lets the shown fragment act on the header; false when none did. */
    public boolean performFragmentAction() {
        return false;
    }

    /** The link of what the screen shows, for sharing and logs. */
    public String getCurrentObjectLink() {
        return getScreenKey();
    }

    /** The search type global search starts with (0: elements). */
    public int getGlobalSearchType() {
        return 0;
    }

    /** The caption of the element as the shown section names it; null for the default. */
    public String getElementCaption(util.Logger.ElementId elementId) {
        return null;
    }

    /** The count of the app icon badge: new notifications and messages. */
    public int getBadgeCount() {
        return getNewNotificationsCount() + getNewMessagesCount();
    }

    /** Whether a message about this element concerns another element than the one shown. */
    public boolean isDifferentElementFragment(int elementId, int categoryId) {
        return true;
    }

    public boolean isDifferentMessagesElement(int elementId, int categoryId) {
        return true;
    }

    public boolean isDifferentMarksElement(int elementId) {
        return true;
    }

    public boolean isMessageChanged(int serialId, int numberId, int type) {
        return true;
    }

    /** Steps back to the previous page of the screen's pager. */
    public void selectPreviousPage() {
    }

    /** Turns the screen's paging and its sections' updates on or off. */
    public void setUiEnabled(boolean enable) {
    }

    /** The element chosen on the screen, if any. */
    public Element getSelectedElement() {
        return null;
    }

    /** The fragment back-stack name of a section: the tag, or none when not kept. */
    public static String backStackName(String tag, boolean saveToBackStack) {
        return saveToBackStack ? tag : null;
    }

    /** Public files of an element open when common files are on and the element has them. */
    public static boolean isPublicFilesAvailable(int elementId, int categoryId) {
        Element element = model.ContactInfoFactory.getElement(elementId, categoryId);
        return app.animation.FeatureFlags.isCommonFilesEnabled() && hasCommonFiles(element.getGroupType(), categoryId);
    }

    /** The user may open an element's section when signed in, or for his own page. */
    public static boolean canAccessElement(int ownerId, int kind) {
        return util.AccountHelper.isLoggedIn() || (kind == 2 && ownerId == util.AccountHelper.getCurrentUserId());
    }

    /** Opens the page of the element (id, type) on its info section. */
    public static void openOneElement(BaseActivity activity, int id, int type) {
        openInfo(activity, model.ContactInfoFactory.getElement(id, type));
    }

    /** Opens the page of the user (id, type 2) on its info section. */
    public static void openOtherUser(BaseActivity activity, int id, int type) {
        Bundle extras = new Bundle();
        extras.putString("bundle_param_element", Element.toKey(type, id));
        extras.putString("user_activity", activity.getString(R.string.action_other_user_info));
        startScreen(activity, "OtherUserActivity", extras, "ba:openOtherUser");
    }

    /** The screen came to the front (true) or left it; screens with a controller pass it on. */
    public void onVisibilityChanged(boolean isShown) {
        Logger.trace(getScreenName(), "visible " + isShown);
    }

    @Override
    protected void onResume() {
        super.onResume();
        onVisibilityChanged(true);
    }

    @Override
    protected void onStop() {
        onVisibilityChanged(false);
        super.onStop();
    }

    /** Opens the page of the user on the tab with this title. */
    private static void openUserTab(BaseActivity activity, int userId, int tabTitle, String tag) {
        Bundle extras = new Bundle();
        extras.putString("bundle_param_element", Element.toKey(ContactInfoFactory.USER_TYPE, userId));
        extras.putString("user_activity", activity.getString(tabTitle));
        startScreen(activity, "OtherUserActivity", extras, tag);
    }

    /** The user's page on its info section. */
    public static void showUserInfo(BaseActivity activity, Element user) {
        openOtherUser(activity, user.getId(), user.getType());
    }

    /** The messages with the user. */
    public static void openMessages(BaseActivity activity, int userId) {
        openUserTab(activity, userId, R.string.action_messages_with_user, "ba:openMessages");
    }

    public static void showUserForum(BaseActivity activity, Element user) {
        openUserTab(activity, user.getId(), R.string.action_forum_with_user, "ba:showUserForum");
    }

    public static void showUserMarks(BaseActivity activity, Element user, boolean tryOpenReminder) {
        openUserTab(activity, user.getId(), R.string.action_marks_with_user, "ba:showUserMarks " + tryOpenReminder);
    }

    /** Shows the screen's data anew; a plain screen has only its action bar and menu to redraw. */
    public void refreshPage() {
        invalidateActionBar();
        refreshMenu(false);
    }

    /** Whether the screen acted on this key itself; plain screens treat no key specially. */
    public boolean handleSpecialKey(int keyCode) {
        return false;
    }

    /** The name of the screen in statistics. */
    public String getAnalyticsName() {
        return getScreenKey();
    }

    /** Lays the custom header out again after its views changed. */
    public void refreshViews() {
        if (actionBarContainer != null) {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    /** Message that asks the screen to list its files again (see loadFiles). */
    public static final int MSG_LOAD_FILES = 189;

    /** Asks the screen to list its files again; its controller answers MSG_LOAD_FILES. */
    public void loadFiles() {
        handler.sendEmptyMessage(MSG_LOAD_FILES);
    }

    /** The page of the element (id, type) as a created community opens: OneElementActivity. */
    public static Intent createCommunityIntent(Context context, int id, int type, boolean fromPush, String startFragment) {
        Intent intent = new Intent(context, OneElementActivity.class);
        intent.putExtra("bundle_param_element", Element.toKey(type, id));
        intent.putExtra("bundle_param_from_push", fromPush);
        if (startFragment != null && startFragment.length() > 0) {
            intent.putExtra("one_element_start_fragment", startFragment);
        }
        return intent;
    }

    /** The height of all the rows of the list with its dividers, each row measured at the list's width. */
    public static int getListContentHeight(android.widget.ListView list) {
        android.widget.ListAdapter adapter = list.getAdapter();
        if (adapter == null) return 0;
        int width = android.view.View.MeasureSpec.makeMeasureSpec(Math.max(list.getWidth(), 0),
                list.getWidth() > 0 ? android.view.View.MeasureSpec.EXACTLY : android.view.View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, list);
            row.measure(width, android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        return height + list.getDividerHeight() * Math.max(adapter.getCount() - 1, 0) + list.getPaddingTop() + list.getPaddingBottom();
    }

    /** Whether the screen registers a new user (see needRegister). */
    public boolean isRegistration() {
        return needRegister;
    }

    /**
     * Keeps the account to sign in with in "auth_state": its e-mail and password, and the user id
     * and the account and session tokens the server gave for it (0 and "" while none was given).
     * With replace they take the place of the signed-in account's id and tokens; else only the
     * e-mail and password are kept.
     */
    public static void storeCredentials(boolean replace, String email, String password, int userId,
                                        String accountToken, String sessionToken) {
        Context context = ApplicationCustom.getAppContext();
        android.content.SharedPreferences.Editor auth = context.getSharedPreferences("auth_state", MODE_PRIVATE).edit()
                .putString("account_email", email).putString("account_password", password);
        if (replace) {
            auth.putString("account_token", accountToken).putString("session_token", sessionToken);
            context.getSharedPreferences(system.AppSettings.PREFS_FILE, MODE_PRIVATE).edit()
                    .putInt("current_user_id", userId > 0 ? userId : -1).apply();
        }
        auth.apply();
    }

    /** Before an overlay covers the screen: the keyboard goes, so it does not push the overlay. */
    public static void prepareOverlay(Activity activity) {
        android.view.View focus = activity.getCurrentFocus();
        if (focus != null) {
            hideKeyboard(activity, focus);
        }
    }

    /**
     * Opens a part of the section (organization) with this id: 2 is its start page editor
     * (ActivityEditAdminStartpage), any other part the section's page.
     */
    public static boolean openSection(Activity activity, int sectionId, int part) {
        Bundle extras = new Bundle();
        extras.putInt("section_id", sectionId);
        if (part == 2) {
            return startScreen(activity, "ActivityEditAdminStartpage", extras, "ba:openSection start page " + sectionId);
        }
        extras.putString("bundle_param_element", Element.toKey(-1, sectionId));
        return startScreen(activity, "OneElementActivity", extras, "ba:openSection " + sectionId + " part " + part);
    }
}
