package text;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String valueOrDefault(String value, String def) {
        return value != null ? value : def;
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

    /** Reads a text in parts: the position of a character, then the rest after the last part read. */
    public static class LineReader {
        private final String text;
        private int position = 0;

        public LineReader(String text) {
            this.text = text != null ? text : "";
        }

        /** The position of ch at or after from (the next part starts after it), or -1. */
        public int indexOf(char ch, int from) {
            int index = text.indexOf(ch, from);
            if (index >= 0) {
                position = index + 1;
            }
            return index;
        }

        public String rest() {
            return text.substring(position);
        }
    }
}
