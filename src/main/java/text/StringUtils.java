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

    /** A file size for people: bytes, KB, MB or GB with one decimal. */
    public static String formatFileSize(long size) {
        if (size < 1024) return size + " Б";
        String[] units = {"КБ", "МБ", "ГБ"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(java.util.Locale.US, "%.1f %s", value, units[unit]);
    }

    /** Text with its entities (&amp;lt; &amp;gt; &amp;quot; &amp;amp; &amp;#NN;) turned back into characters. */
    public static String unescape(String text) {
        if (text == null) return "";
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("&#(\\d+);").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String entity;
            try {
                entity = new String(Character.toChars(Integer.parseInt(m.group(1))));
            } catch (IllegalArgumentException e) {
                entity = m.group();
            }
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(entity));
        }
        m.appendTail(out);
        return out.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    /** The time of a quoted message (seconds): mode 0 only the time, else day and time. */
    public static String formatQuoteTime(int mode, int seconds) {
        return new java.text.SimpleDateFormat(mode == 0 ? "HH:mm" : "dd.MM.yyyy HH:mm", java.util.Locale.getDefault())
                .format(new java.util.Date(seconds * 1000L));
    }

    /** A time in seconds as a date: only the time, or day and time, with or without seconds. */
    public static String formatDate(long seconds, boolean timeOnly, boolean withSeconds) {
        String pattern = (timeOnly ? "" : "dd.MM.yyyy ") + (withSeconds ? "HH:mm:ss" : "HH:mm");
        return new java.text.SimpleDateFormat(pattern, java.util.Locale.getDefault()).format(new java.util.Date(seconds * 1000L));
    }

    /**
     * The message markup as styled text: [b] [i] [u] [s], [size=NN%], [color=#rrggbb],
     * [url]address[/url] and [url=address]text[/url] (links), [img]address[/img] (an image: its
     * address goes to imgUrls and it shows as a link). Unknown tags stay as they are; a tag left
     * open lasts to the end. CR LF become line breaks; with links, web addresses in the text
     * become links too; maxLength above 0 cuts the text. The images are not loaded here, so
     * none is left pending in imgTags.
     */
    public static CharSequence formatMarkup(String markup, float textSize, java.util.Set<String> imgTags, int maxImageWidth,
                                            int maxImageHeight, java.util.List<String> imgUrls, String receiverName,
                                            int maxLength, android.text.TextPaint paint, boolean links) {
        android.text.SpannableStringBuilder out = new android.text.SpannableStringBuilder();
        String text = markup == null ? "" : markup.replace("\r\n", "\n");
        java.util.ArrayList<Object[]> open = new java.util.ArrayList<>();
        int pos = 0;
        while (pos < text.length()) {
            int tagStart = text.indexOf('[', pos);
            int tagEnd = tagStart < 0 ? -1 : text.indexOf(']', tagStart);
            if (tagStart < 0 || tagEnd < 0) {
                out.append(text.substring(pos));
                break;
            }
            out.append(text.substring(pos, tagStart));
            String tag = text.substring(tagStart + 1, tagEnd);
            pos = tagEnd + 1;
            boolean closing = tag.startsWith("/");
            String name = (closing ? tag.substring(1) : tag).replaceFirst("=.*$", "").toLowerCase(java.util.Locale.ROOT);
            String arg = !closing && tag.contains("=") ? tag.substring(tag.indexOf('=') + 1) : null;
            if (!name.matches("b|i|u|s|size|color|url|img")) {
                out.append('[').append(tag).append(']');
                continue;
            }
            if ("img".equals(name) && !closing) {
                int close = text.indexOf("[/img]", pos);
                String url = (close < 0 ? text.substring(pos) : text.substring(pos, close)).trim();
                pos = close < 0 ? text.length() : close + "[/img]".length();
                if (imgUrls != null) imgUrls.add(url);
                int start = out.length();
                out.append("Изображение");
                out.setSpan(new android.text.style.URLSpan(url), start, out.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                continue;
            }
            if (!closing) {
                open.add(new Object[]{name, arg, out.length()});
                continue;
            }
            for (int i = open.size() - 1; i >= 0; i--) {
                if (name.equals(open.get(i)[0])) {
                    applyMarkupSpan(out, open.remove(i), out.length());
                    break;
                }
            }
        }
        for (int i = open.size() - 1; i >= 0; i--) {
            applyMarkupSpan(out, open.get(i), out.length());
        }
        if (links) {
            // Linkify drops the links already there: they are put back over what it found.
            android.text.style.URLSpan[] own = out.getSpans(0, out.length(), android.text.style.URLSpan.class);
            int[][] ranges = new int[own.length][];
            for (int i = 0; i < own.length; i++) ranges[i] = new int[]{out.getSpanStart(own[i]), out.getSpanEnd(own[i])};
            android.text.util.Linkify.addLinks(out, android.text.util.Linkify.WEB_URLS);
            for (int i = 0; i < own.length; i++) {
                for (android.text.style.URLSpan found : out.getSpans(ranges[i][0], ranges[i][1], android.text.style.URLSpan.class)) {
                    out.removeSpan(found);
                }
                out.setSpan(own[i], ranges[i][0], ranges[i][1], android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (maxLength > 0 && out.length() > maxLength) {
            return out.subSequence(0, maxLength);
        }
        return out;
    }

    private static void applyMarkupSpan(android.text.SpannableStringBuilder out, Object[] tag, int end) {
        String name = (String) tag[0];
        String arg = (String) tag[1];
        int start = (Integer) tag[2];
        if (end <= start) return;
        Object span = null;
        switch (name) {
            case "b": span = new android.text.style.StyleSpan(android.graphics.Typeface.BOLD); break;
            case "i": span = new android.text.style.StyleSpan(android.graphics.Typeface.ITALIC); break;
            case "u": span = new android.text.style.UnderlineSpan(); break;
            case "s": span = new android.text.style.StrikethroughSpan(); break;
            case "size": {
                int percent = parseInt(arg == null ? "" : arg.replace("%", ""), 100);
                span = new android.text.style.RelativeSizeSpan(percent / 100f);
            } break;
            case "color":
                try {
                    span = new android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor(arg == null ? "" : arg.trim()));
                } catch (IllegalArgumentException e) {
                    span = null;
                }
                break;
            case "url":
                span = new android.text.style.URLSpan(arg != null ? arg.trim() : out.subSequence(start, end).toString().trim());
                break;
        }
        if (span != null) {
            out.setSpan(span, start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** The whole stream read as UTF-8 text; the stream is closed. */
    public static String readStream(java.io.InputStream in) throws java.io.IOException {
        try (java.io.InputStream stream = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** The text's UTF-8 bytes. */
    public static byte[] toBytes(String value) {
        return value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Digests written out as text. */
    public static class Hashing {
        /** The bytes as hexadecimal digits, two a byte, in upper case. */
        public static String toHex(byte[] bytes) {
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(String.format("%02X", b & 0xFF));
            }
            return sb.toString();
        }
    }

    /** The text with each word longer than maxLength cut to maxLength characters and the marker. */
    public static String wrap(String text, String marker, int maxLength) {
        StringBuilder result = new StringBuilder();
        java.util.regex.Matcher words = java.util.regex.Pattern.compile("\\S+|\\s+").matcher(text);
        while (words.find()) {
            String word = words.group();
            result.append(word.length() > maxLength && !word.trim().isEmpty() ? word.substring(0, maxLength) + marker : word);
        }
        return result.toString();
    }

    /** The number in the text, or def when it holds none. */
    public static float toFloat(String value, float def) {
        try {
            return value == null ? def : Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
