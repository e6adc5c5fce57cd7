/*
 * Sets up process-wide state before any activity runs: it stores the application context in a
 * static field, installs a crash handler, logs startup details and initializes the core modules,
 * settings, auth state and startup tasks. It then registers itself for activity lifecycle
 * callbacks and counts started and stopped activities to tell when the app moves between
 * foreground and background. A stop caused by a configuration change is left out of that decision,
 * so a rotation is not read as leaving and re-entering the app. Going to the background suspends
 * subscriptions.
 */
package ru.talvovan.app_288000042592;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import model.ContactInfoFactory;

import system.AppSettings;
import system.Database;

import util.AppCore;

import app.animation.SubscriptionManager;
import common.CrashHandler;
import app.animation.AuthState;
import util.Logger;
import common.StartupTasks;

import ru.talvovan.app_288000042592.utils.Alarmer;
import ru.talvovan.app_288000042592.utils.CameraUtils;

public class ApplicationCustom extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * Assigned in onCreate and null before that, so the static getters below return null until the
     * application has been created.
     */
    public static Context appContext;

    // Number of started activities; the app is in the foreground while it is above zero.
    private static int activeCount = 0;

    /**
     * Written in onActivityStopped from the stopping activity and read in onActivityStarted. On a
     * rotation the count goes 1 to 0 with this flag true and then 0 to 1, so neither step is
     * logged as a transition.
     */
    private boolean changingConfigs = false;

    /**
     * When true, the next real move to the foreground calls AppCore.resume once and clears the
     * flag.
     */
    private boolean deferredInit = false;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns null instead of throwing when called before onCreate has stored the context.
     */
    public static Resources.Theme getAppTheme() {
        if (appContext == null) {
            return null;
        }

        return appContext.getTheme();
    }

    public static boolean isInForeground() {
        return (activeCount > 0);
    }

    /**
     * Callers may pass null and get the application context instead, which is itself null before
     * onCreate.
     */
    public static Context getContextOrDefault(Context context) {
        return (context != null ? context : getAppContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex.install runs here, before onCreate, so classes from secondary dex files can be
        // loaded by the startup code.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that every static accessor works for the initialization steps that
        // follow.
        ApplicationCustom.appContext = getApplicationContext();

        // Installed before the rest of startup, so exceptions thrown by the remaining
        // initialization reach the crash handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

        Logger.event("app start");
        Logger.info("ACOnCr", "app started");
        Logger.info("ACOnCr", Database.getInfo());
        Logger.info("ACOnCr", ContactInfoFactory.describe());

        // Registered during application creation, before any activity starts, so the first
        // onActivityStarted is counted and activeCount starts right.
        this.registerActivityLifecycleCallbacks(this);

        CameraUtils.clearAllTempFiles();

        AppCore.start();
        AppSettings.init(appContext);
        AppSettings.load(appContext);
        AppSettings.record(appContext, "app_start");

        AuthState.init();
        StartupTasks.run(appContext);
        Alarmer.getInstance();
        // Connectivity changes reach only receivers registered at run time (API 24+).
        registerReceiver(new ru.talvovan.app_288000042592.network.NetworkChangeReceiver(),
                new android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    /**
     * Only the 0 to 1 step that is not the return from a configuration change counts as entering
     * the foreground. On first launch the count goes 0 to 1 with changingConfigs false, so the
     * transition is logged.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        ++activeCount;

        if (activeCount == 1 && !changingConfigs) {
            Logger.debug("APPCUST", String.format("app -> to foreground isActive=%s", AppCore.isActive()));

            if (deferredInit) {
                // The flag is cleared before resume is called, so the resume runs at most once per
                // setting of the flag, even if it throws.
                deferredInit = false;

                try {
                    AppCore.resume();
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A null activity is ignored and leaves both the count and the flag unchanged.
        if (activity != null) {
            // The flag is captured before the decrement so that the next onActivityStarted can
            // tell a rotation restart from a real return.
            changingConfigs = activity.isChangingConfigurations();

            --activeCount;

            // With two started activities, stopping one gives 1 and nothing happens. Stopping the
            // last gives 0 and, unless it is rotating, suspends subscriptions.
            if (activeCount == 0 && !changingConfigs) {
                Logger.debug("APPCUST", String.format("app -> to background isActive=%s", AppCore.isActive()));

                SubscriptionManager.suspend("app->bg");
            }
        }
    }
}
