package app.core;

/** Helpers shared by the message lists. */
public class Common {
    /** One list id of a message's two server ids (ser in the high half, num in the low). */
    public static long makeId(int major, int minor) {
        return ((long) major << 32) | (minor & 0xffffffffL);
    }

    /** A link to the app's server given as a path ("/files/...") made whole with the server's address. */
    public static String prepareUrl(String url) {
        if (url != null && url.startsWith("/") && !url.startsWith("//")) {
            String base = system.AppSettings.getBaseUrl();
            if (base.length() > 0) {
                return base.replaceAll("/+$", "") + url;
            }
        }
        return url;
    }

    /** Stops with an error when a value the code relies on is missing. */
    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
