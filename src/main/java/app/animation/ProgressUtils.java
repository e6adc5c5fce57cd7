package app.animation;

import java.util.HashMap;

/**
 * Counts the running tasks of each busy target (a fragment's message target or a task key).
 */
public class ProgressUtils {
    private static final HashMap<String, Integer> busy = new HashMap<>();

    /** Forgets every task counted for the target. */
    public static void clearTarget(String target) {
        synchronized (busy) {
            busy.remove(target);
        }
    }

    /** Message that tells the screens a target became busy (arg2 0) or idle (arg2 1). */
    public static final int MSG_BUSY = 20;

    /** Counts one more running task of the target; the first one makes it busy. */
    public static void start(String target) {
        if (target == null) {
            return;
        }
        int count;
        synchronized (busy) {
            Integer old = busy.get(target);
            count = (old == null ? 0 : old) + 1;
            busy.put(target, count);
        }
        if (count == 1) {
            HandlerQueue.post(MSG_BUSY, 0, 0, target);
        }
    }

    /** Counts one task of the target less; the last one makes it idle. */
    public static void finish(String target) {
        if (target == null) {
            return;
        }
        int count;
        synchronized (busy) {
            Integer old = busy.get(target);
            if (old == null) {
                return;
            }
            count = old - 1;
            if (count <= 0) {
                busy.remove(target);
            } else {
                busy.put(target, count);
            }
        }
        if (count <= 0) {
            HandlerQueue.post(MSG_BUSY, 0, 1, target);
        }
    }

    /** A task that keeps no screen busy: counted under its class name. */
    public static void onTaskStarted(AsyncBaseTask task) {
        start(task.getClass().getName());
    }

    public static void onTaskFinished(AsyncBaseTask task) {
        finish(task.getClass().getName());
    }

    private static final String PROGRESS = "progress";
    private static String progressMessage;

    /** The app's progress indicator is busy with the message (what is being done). */
    public static void show(String message) {
        progressMessage = message;
        start(PROGRESS);
    }

    /** The work shown by show() ended. */
    public static void hide() {
        finish(PROGRESS);
        progressMessage = null;
    }
}
