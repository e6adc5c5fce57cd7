package ru.talvovan.app_288000042592;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import app.animation.HandlerQueue;
import model.Element;
import util.Logger;

/**
 * Base of the app's screens: a main-thread handler that receives the app's messages and hands
 * them on to the screen's visible fragments.
 */
public class BaseActivity extends AppCompatActivity implements Handler.Callback {
    private Handler handler;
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

    /**
     * Stops what a screen registered per message code: repeated runnables leave the queue,
     * animations and tasks are cancelled.
     */
    public static void unregisterObjects(HashMap<Integer, HashSet<Object>> objects, String tag) {
        if (objects == null) {
            return;
        }
        Logger.debug("BA", "unregisterObjects " + tag);
        synchronized (objects) {
            for (Integer what : objects.keySet()) {
                for (Object obj : objects.get(what)) {
                    if (obj instanceof Runnable) {
                        HandlerQueue.unregister(what, (Runnable) obj);
                    } else if (obj instanceof Animator) {
                        ((Animator) obj).cancel();
                    }
                }
            }
            objects.clear();
        }
    }

    public static void startActivityForResultFromActivity(Activity activity, Intent intent, int requestCode, String tag) {
        Logger.debug("BA", "start for result " + tag);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResultFromFragment(Fragment fragment, Intent intent, int requestCode, String tag) {
        Logger.debug("BA", "start for result " + tag);
        fragment.startActivityForResult(intent, requestCode);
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

    /** The number of important notifications in the local notifications table. */
    public static int getTalvovanNotificationsCount() {
        try (android.database.Cursor c = system.Database.rawQuery("SELECT COUNT(*) FROM " + system.DbSchema.Notifications.getTable())) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public static void hideKeyboard(Activity activity, android.view.View view) {
        android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager)
                activity.getSystemService(INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
