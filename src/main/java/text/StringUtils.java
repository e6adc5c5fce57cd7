package text;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String orDefault(String value, String def) {
        return value != null ? value : def;
    }

    public static String getString(int resId) {
        return ru.talvovan.app_288000042592.ApplicationCustom.getAppContext().getString(resId);
    }

    public static String getString(android.content.Context context, int resId) {
        return context.getString(resId);
    }

    /** The number at the start of the view's tag ("42" or "42;5" give 42), else def. */
    public static int getPosition(android.view.View view, int def) {
        if (view == null || view.getTag() == null) return def;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*(-?\\d+)").matcher(view.getTag().toString());
        return m.find() ? Integer.parseInt(m.group(1)) : def;
    }

    /** A time in ms as "dd.MM.yyyy HH:mm"; 0 or less gives "". */
    public static String formatDate(long time) {
        if (time <= 0) return "";
        return new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale.getDefault()).format(new java.util.Date(time));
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

        /** The number up to the next separator (or the end), moving past it; def when it is none. */
        public int nextInt(String separator, int def) {
            if (position >= text.length()) return def;
            int index = text.indexOf(separator, position);
            String part = index < 0 ? text.substring(position) : text.substring(position, index);
            position = index < 0 ? text.length() : index + separator.length();
            try {
                return Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** Whether everything has been read. */
        public boolean isEnd() {
            return position >= text.length();
        }

        /** The text up to the next marker (or to the end when there is none), moving past it. */
        public String readUntil(String marker) {
            int index = text.indexOf(marker, position);
            String part = index < 0 ? text.substring(position) : text.substring(position, index);
            position = index < 0 ? text.length() : index + marker.length();
            return part;
        }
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

    /** Equal texts, two nulls included. */
    public static boolean isSame(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Drops carriage returns from the text; with links, makes its web addresses and e-mails links. */
    public static void normalizeEditable(android.text.Editable text, boolean links) {
        if (text == null) return;
        for (int i = text.length() - 1; i >= 0; i--) {
            if (text.charAt(i) == '\r') {
                text.delete(i, i + 1);
            }
        }
        if (links) {
            android.text.util.Linkify.addLinks(text, android.text.util.Linkify.WEB_URLS | android.text.util.Linkify.EMAIL_ADDRESSES);
        }
    }

    /** A stack of ints written as "1,2,3" (bottom first); null for text that is not one. */
    public static java.util.Stack<Integer> parseIntStack(String text) {
        java.util.Stack<Integer> stack = new java.util.Stack<>();
        if (text == null || text.trim().length() == 0) return stack;
        try {
            for (String part : text.split(",")) stack.push(Integer.parseInt(part.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
        return stack;
    }

    public static String stackToString(java.util.Stack<Integer> stack) {
        StringBuilder result = new StringBuilder();
        for (Integer value : stack) {
            if (result.length() > 0) result.append(',');
            result.append(value);
        }
        return result.toString();
    }

    /** Text made safe to keep after a separator or in a "key=value" line (URL-encoded). */
    public static String encodeText(String value) {
        try {
            return java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return value;
        }
    }

    /** The text that encodeText made safe. */
    public static String decodeText(String value) {
        try {
            return java.net.URLDecoder.decode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    public static long parseLong(String value, long def) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** A stack of texts written as encoded parts joined by "," (bottom first); "" for none. */
    public static String serializeHistory(java.util.Stack<String> stack) {
        StringBuilder result = new StringBuilder();
        if (stack != null) {
            for (String value : stack) {
                if (result.length() > 0) result.append(',');
                result.append(encodeText(value));
            }
        }
        return result.toString();
    }

    /** The stack serializeHistory wrote; null for no text. */
    public static java.util.Stack<String> parseHistory(String text) {
        if (text == null) return null;
        java.util.Stack<String> stack = new java.util.Stack<>();
        if (text.length() == 0) return stack;
        for (String part : text.split(",")) stack.push(decodeText(part));
        return stack;
    }
}
