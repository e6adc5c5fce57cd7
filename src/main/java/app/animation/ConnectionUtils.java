package app.animation;

import java.net.HttpURLConnection;

/** Settings every request to the app's server gets. */
public class ConnectionUtils {
    public static final int CONNECT_TIMEOUT_MS = 15000;
    public static final int READ_TIMEOUT_MS = 30000;

    /** Timeouts, and the answer asked for as UTF-8. */
    public static void configure(HttpURLConnection connection) {
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Accept-Charset", "utf-8");
    }
}
