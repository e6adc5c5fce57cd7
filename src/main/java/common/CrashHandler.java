package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import util.Logger;

/**
 * Default handler for uncaught exceptions: logs the crash, stores its stack trace in the
 * preference file "crash_info" for the next start, then hands on to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Logger.error("CRASH", "uncaught in " + thread.getName(), e);
        SharedPreferences prefs = context.getSharedPreferences("crash_info", Context.MODE_PRIVATE);
        prefs.edit().putString("last_crash", Log.getStackTraceString(e))
                .putLong("last_crash_time", System.currentTimeMillis()).commit();
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
