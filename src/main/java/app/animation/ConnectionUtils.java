package app.animation;

import java.net.HttpURLConnection;

/** Settings every request to the app's server shares. */
public class ConnectionUtils {
    /** Connect and read time-outs, in ms. */
    public static final int TIMEOUT_MS = 15000;

    /** Time-outs, so a server that does not answer ends in an error instead of a wait. */
    public static void configure(HttpURLConnection connection) {
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
    }
}
