package app.animation;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread when a time (in seconds) comes. */
public class HandlerHelper {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** Runs the task at targetSec, counted from nowSec; a time already past runs it at once. */
    public static void postDelayed(Runnable task, int targetSec, int nowSec) {
        handler.removeCallbacks(task);
        handler.postDelayed(task, Math.max(0, targetSec - nowSec) * 1000L);
    }

    public static void removeCallbacks(Runnable task) {
        handler.removeCallbacks(task);
    }
}
