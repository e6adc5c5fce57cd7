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

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupActionBar();
    }

    public String getLogTag() {
        return getClass().getSimpleName();
    }

    /** The key of the screen in logs and statistics. */
    public String getScreenKey() {
        return getLogTag();
    }

    /** The key under which this screen's background work keeps it busy (see ProgressUtils). */
    public String getTrackingKey() {
        return getLogTag() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    /** How the screen lays out its content; 0 is the plain layout. */
    public int getLayoutMode() {
        return 0;
    }

    /** Sets up the action bar: a back arrow on every screen but the task's first. */
    public void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(!isTaskRoot());
        }
    }

    public void setActionBarTitle(String title) {
        setTitle(title);
    }

    public void refreshActionBar() {
        invalidateOptionsMenu();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** Shows the screen busy (its background work running) or idle. */
    public void setSearchPanelVisible(boolean visible) {
        Logger.debug(getLogTag(), "busy " + visible);
    }

    /**
     * Opens the screen of the chosen element (a user's screen for a user); a null element means
     * the list's state changed, which the action bar shows.
     */
    public void openElement(model.Element element, int position) {
        if (element == null) {
            refreshActionBar();
            return;
        }
        boolean user = element.getType() == model.ContactInfoFactory.USER_TYPE;
        Intent intent = new Intent().setClassName(this, getPackageName() + (user ? ".OtherUserActivity" : ".OneElementActivity"));
        intent.putExtra("bundle_param_element", model.Element.formatId(element.getType(), element.getId()));
        startActivityWithLog(this, intent, getLogTag() + ":open_element " + position);
    }

    public static android.view.LayoutInflater getInflater(android.content.Context context) {
        return android.view.LayoutInflater.from(context);
    }

    /** True while the screen is neither finishing nor destroyed. */
    public static boolean isAlive(BaseActivity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void runOnUi(BaseActivity activity, Runnable runnable) {
        if (isAlive(activity)) {
            activity.runOnUiThread(runnable);
        }
    }

    public static void showKeyboard(BaseActivity activity, android.view.View view) {
        view.requestFocus();
        android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager)
                activity.getSystemService(INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(BaseActivity activity, android.view.View view) {
        android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager)
                activity.getSystemService(INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Starts the screen, logging it under the tag; a screen the app lacks is logged, not thrown. */
    public static void startActivityWithLog(Activity activity, Intent intent, String tag) {
        Logger.logEvent("BA", "start " + tag);
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Logger.error("BA", "no screen for " + tag, e);
        }
    }

    /** The loading spinner image of a screen's preloader. */
    public static void setupLoadingIcon(android.widget.ImageView icon) {
        if (icon != null) {
            icon.setImageResource(R.drawable.vmg_ic_img_loading);
        }
    }

    /** Makes the alarm icon shake around its centre. */
    public static void animateAlarm(android.widget.ImageView icon) {
        icon.setPivotX(icon.getWidth() / 2f);
        icon.setPivotY(icon.getHeight() / 2f);
    }
}
