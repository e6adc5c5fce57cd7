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
}
