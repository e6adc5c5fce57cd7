package app.util;

/** Small value types the app's lists pass around. */
public class AppUtils {
    /** A message by its server ids (ser, num) and its time in seconds. */
    public static class MessageRef {
        public final int first;
        public final int second;
        public final int timestamp;

        public MessageRef(int first, int second, int timestamp) {
            this.first = first;
            this.second = second;
            this.timestamp = timestamp;
        }
    }
}
