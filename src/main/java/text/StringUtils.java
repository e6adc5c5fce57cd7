package text;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String valueOrDefault(String value, String def) {
        return value != null ? value : def;
    }

    public static String orDefault(String value, String def) {
        return isEmpty(value) ? def : value;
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
}
