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
}
