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
        return ContactInfoFactory.count(2);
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

    /**
     * Starts the screen, logging under the tag what started it. A screen that is not in the app
     * (not built in yet) is not started; false then.
     */
    public static boolean startTrackedActivity(Activity activity, Intent intent, String tag) {
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Logger.warn("BA", "no screen " + intent.getComponent() + " for " + tag);
            return false;
        }
        Logger.debug("BA", "start " + tag);
        activity.startActivity(intent);
        return true;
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
        return startTrackedActivity(activity, intent, tag);
    }

    /** Opens an element's page (OneElementActivity) on the given tab. */
    private static boolean openElementPage(BaseActivity activity, Element element, String startFragment, String tag) {
        Bundle extras = new Bundle();
        extras.putString("bundle_param_element", Element.formatKey(element.getType(), element.getId()));
        extras.putString("one_element_start_fragment", startFragment);
        return startScreen(activity, "OneElementActivity", extras, tag);
    }

    public static void showGroupInfo(BaseActivity activity, Element group) {
        openElementPage(activity, group, "info", "ba:showGroupInfo");
    }

    public static void openGroupChannel(BaseActivity activity, Element group) {
        openElementPage(activity, group, "messages", "ba:openGroupChannel");
    }

    public static void openGroupMarks(BaseActivity activity, Element group, boolean tryOpenReminder) {
        Bundle extras = new Bundle();
        extras.putString("marks_try_open_reminder", String.valueOf(tryOpenReminder));
        extras.putString("bundle_param_element", Element.formatKey(group.getType(), group.getId()));
        extras.putString("one_element_start_fragment", "marks");
        startScreen(activity, "OneElementActivity", extras, "ba:openGroupMarks");
    }

    /** Opens the files of the element (WebDavPublicFilesActivity) in the given folders mode. */
    public static void openFilesCatalog(BaseActivity activity, Element element, int mode, String startUrl, String currentUrl) {
        Bundle extras = new Bundle();
        extras.putString("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.formatKey(element.getType(), element.getId()));
        extras.putString("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
        extras.putString("WEBDAV_USER_PUBLIC_FILES_START_URL", startUrl);
        extras.putString("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", currentUrl);
        startScreen(activity, "WebDavPublicFilesActivity", extras, "ba:openFilesCatalog mode=" + mode);
    }

    /** Contacts can be changed only while the app can reach the network. */
    public static boolean isContactsEditable(BaseActivity activity) {
        return activity != null && util.AccountHelper.isOnline();
    }

    /** Runs the runnable on the main thread while the fragment is still attached. */
    public static void postToUi(final Fragment fragment, final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fragment.isAdded()) runnable.run();
            }
        });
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
}
