package text;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String valueOrDefault(String value, String def) {
        return value != null ? value : def;
    }

    public static String getString(android.content.Context context, int resId) {
        return context.getString(resId);
    }
}
