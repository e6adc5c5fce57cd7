package text;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String orDefault(String value, String def) {
        return value != null ? value : def;
    }

    /** A count for a badge: above 999 it shows as "999+". */
    public static String formatCount(int count) {
        return count > 999 ? "999+" : String.valueOf(count);
    }

    /** The number as text, capped like a badge count when capped is true. */
    public static String formatNumber(int number, boolean capped) {
        return capped ? formatCount(number) : String.valueOf(number);
    }

    /** Reads a string from left to right. */
    public static class LineReader {
        private final String text;
        private int position = 0;

        public LineReader(String text) {
            this.text = text == null ? "" : text;
        }

        /** Moves past the next occurrence of the marker; to the end when there is none. */
        public void skipPast(String marker) {
            int index = text.indexOf(marker, position);
            position = index < 0 ? text.length() : index + marker.length();
        }

        /** What is left after the current position. */
        public String rest() {
            return text.substring(position);
        }
    }
}
