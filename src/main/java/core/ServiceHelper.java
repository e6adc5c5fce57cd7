package core;

import android.content.Context;

import app.data.AlarmScheduler;
import util.AppCore;
import util.Logger;

/** Starts the app's background part when no screen has (e.g. after the device booted). */
public class ServiceHelper {
    /**
     * Starts the app's core for the reason given (logged), unless it runs already; with
     * restoreAlarms the reminder alarms, which the device forgets on a restart, are set anew; with
     * resume a running core is resumed.
     */
    public static void startService(Context context, String reason, boolean restoreAlarms, boolean resume) {
        Logger.info("SERVICE", "start " + reason);
        if (!AppCore.isActive()) {
            AppCore.start();
        } else if (resume) {
            AppCore.resume();
        }
        if (restoreAlarms) {
            AlarmScheduler.triggerAlarm(false, context);
        }
    }
}
