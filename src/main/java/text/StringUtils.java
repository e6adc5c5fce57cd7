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

        /** The position of ch at or after from (the next part then starts after it), or -1. */
        public int indexOf(char ch, int from) {
            int index = text.indexOf(ch, from);
            if (index >= 0) {
                position = index + 1;
            }
            return index;
        }

        /** What is left after the current position. */
        public String rest() {
            return text.substring(position);
        }
    }

    public static String getString(int resId) {
        return ru.talvovan.app_288000042592.ApplicationCustom.getAppContext().getString(resId);
    }

    /** The text without surrounding white space; null stays null. */
    public static String normalize(String value) {
        return value != null ? value.trim() : null;
    }

    /** The address as it is put into a page address: spaces and quotes escaped. */
    public static String encode(String url) {
        return url.trim().replace(" ", "%20").replace("\"", "%22");
    }

    /** Adds the parameter name=value (value URL-encoded) to the address's query. */
    public static String addParam(String url, String name, String value) {
        String encoded;
        try {
            encoded = java.net.URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            encoded = value;
        }
        int hash = url.indexOf('#');
        String fragment = hash >= 0 ? url.substring(hash) : "";
        String base = hash >= 0 ? url.substring(0, hash) : url;
        return base + (base.contains("?") ? "&" : "?") + name + "=" + encoded + fragment;
    }

    public static int parseInt(String value, int def) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static String getString(android.content.Context context, int resId) {
        return context.getString(resId);
    }
}
