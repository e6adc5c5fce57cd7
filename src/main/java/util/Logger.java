package util;

import android.util.Log;

/**
 * The app's log: every message goes to logcat under the given tag.
 */
public class Logger {
    private static void add(int priority, String tag, String message) {
        keep(tag + ": " + message);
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

    /** Logs that the user brought a screen to the front. */
    public static void notifyResume() {
        add(Log.VERBOSE, "RESUME", "screen resumed");
    }

    public static void debug(Object value) {
        add(Log.DEBUG, "APP", String.valueOf(value));
    }

    /** Logs the time since start (when start is not 0) and returns now, the start of the next span. */
    public static long logTiming(String tag, long start) {
        long now = System.currentTimeMillis();
        add(Log.VERBOSE, "TIMING", start != 0 ? String.format("%s %d ms", tag, now - start) : tag);
        return now;
    }

    /** A pair of ids naming an element: its owner (type or category) and its id. */
    public static class ElementId {
        public int ownerId;
        public int id;

        public ElementId(int ownerId, int id) {
            this.ownerId = ownerId;
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ElementId && ((ElementId) o).ownerId == ownerId && ((ElementId) o).id == id;
        }

        @Override
        public int hashCode() {
            return ownerId * 31 + id;
        }

        @Override
        public String toString() {
            return ownerId + ":" + id;
        }

        /** Messages (ser, num) a list shows highlighted, e.g. the hits of a search. */
        public static class PostHighlights extends java.util.HashSet<ElementId> {
            public boolean contains(int ser, int num) {
                return contains(new ElementId(ser, num));
            }
        }
    }

    /** Logs a call that found its controller missing. */
    public static void logMissing(String what, String where) {
        add(Log.WARN, "MISSING", what + " in " + where);
    }

    private static String currentElement = "";

    /** The element the shown page is about; log lines of the page name it. */
    public static void setCurrentElement(model.Element element) {
        currentElement = element == null ? "" : model.Element.toKey(element.getType(), element.getId());
        add(Log.DEBUG, "ELEMENT", "current " + currentElement);
    }

    /** Logs the error answer of a request (its code and error body) and closes the connection. */
    public static void logConnectionError(java.net.HttpURLConnection connection) {
        if (connection == null) return;
        try {
            java.io.InputStream errors = connection.getErrorStream();
            add(Log.WARN, "CONNECTION", String.format("%s -> %d %s", connection.getURL(), connection.getResponseCode(),
                    errors != null ? text.StringUtils.readStream(errors) : ""));
        } catch (java.io.IOException e) {
            add(Log.WARN, "CONNECTION", connection.getURL() + " -> " + e);
        } finally {
            connection.disconnect();
        }
    }

    /** The latest lines of the log, for the tech info's "send log". */
    private static final java.util.ArrayDeque<String> recent = new java.util.ArrayDeque<>();

    private static synchronized void keep(String line) {
        if (recent.size() >= 500) recent.removeFirst();
        recent.addLast(new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.ROOT).format(new java.util.Date()) + " " + line);
    }

    public static synchronized String getRecentLog() {
        return String.join("\n", recent);
    }
}
