package util;

import android.util.Log;

/**
 * The app's log: every message goes to logcat under the given tag.
 */
public class Logger {
    private static long lastResumeTime = 0;

    private static void add(int priority, String tag, String message) {
        Log.println(priority, tag == null ? "APP" : tag, message == null ? "(null)" : message);
    }

    public static void event(String name) {
        add(Log.INFO, "EVENT", name);
    }

    public static void logEvent(String tag, String name) {
        add(Log.INFO, tag, name);
    }

    public static void info(String tag, String message) {
        add(Log.INFO, tag, message);
    }

    public static void debug(String tag, String message) {
        add(Log.DEBUG, tag, message);
    }

    public static void trace(String tag, String message) {
        add(Log.VERBOSE, tag, message);
    }

    public static void warn(String tag, String message) {
        add(Log.WARN, tag, message);
    }

    public static void error(String tag, String message) {
        add(Log.ERROR, tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        add(Log.ERROR, tag, message + (e == null ? "" : " -> " + e));
    }

    public static void logException(Throwable e) {
        add(Log.ERROR, "EXCEPT", e == null ? "(null)" : Log.getStackTraceString(e));
    }

    /** Marks the time the user last brought a screen to the front. */
    public static void notifyResume() {
        lastResumeTime = System.currentTimeMillis();
    }

    /** Logs the time since start (ms) under the tag and returns the current time. */
    public static long markTime(String tag, long start) {
        long now = System.currentTimeMillis();
        add(Log.DEBUG, "TIME", start > 0 ? tag + " " + (now - start) + " ms" : tag);
        return now;
    }

    /** A pair of ids naming an element (type and id, or the two parts of a message id). */
    public static class ElementId {
        public final int first;
        public final int second;

        public ElementId(int first, int second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ElementId && ((ElementId) o).first == first && ((ElementId) o).second == second;
        }

        @Override
        public int hashCode() {
            return first * 31 + second;
        }

        @Override
        public String toString() {
            return first + ":" + second;
        }
    }
}
