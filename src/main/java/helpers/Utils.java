package helpers;

import android.os.Build;

import util.Logger;

public class Utils {
    public static boolean isSdkAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static void log(String tag, String message) {
        Logger.debug(tag, message);
    }

    /** A time the app keeps in seconds (database rows, reminders) in milliseconds. */
    public static long secondsToMillis(long seconds) {
        return seconds * 1000L;
    }
}
