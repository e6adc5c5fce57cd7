package common;

import android.content.Context;

import app.data.AlarmScheduler;
import util.Logger;

/**
 * Work done once at each start, after the settings are loaded.
 */
public class StartupTasks {
    public static void run(Context context) {
        Logger.debug("STARTUP", "run");
        // Reminders that came due while the app was not running fire now; the next one is set.
        AlarmScheduler.triggerAlarm(false, context);
    }
}
