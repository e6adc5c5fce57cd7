package app.animation;

import android.content.Intent;
import android.os.Bundle;

/**
 * Reads and writes values of bundles and intent extras. A value may have been stored as text
 * (tab arguments are), so the readers also parse text.
 */
public class BundleUtils {
    public static String getString(Bundle bundle, String key, String def) {
        Object value = bundle == null ? null : bundle.get(key);
        return value == null ? def : String.valueOf(value);
    }

    public static int getInt(Bundle bundle, String key, int def) {
        Object value = bundle == null ? null : bundle.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean def) {
        Object value = bundle == null ? null : bundle.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean(((String) value).trim());
        }
        return def;
    }

    public static String getString(Intent intent, String key, String def) {
        return getString(intent == null ? null : intent.getExtras(), key, def);
    }

    public static int getInt(Intent intent, String key, int def) {
        return getInt(intent == null ? null : intent.getExtras(), key, def);
    }

    public static boolean getBoolean(Intent intent, String key, boolean def) {
        return getBoolean(intent == null ? null : intent.getExtras(), key, def);
    }

    public static void putString(Bundle bundle, String key, String value) {
        bundle.putString(key, value);
    }

    public static void putInt(Bundle bundle, String key, int value) {
        bundle.putInt(key, value);
    }

    public static void putString(Intent intent, String key, String value) {
        intent.putExtra(key, value);
    }

    public static void putInt(Intent intent, String key, int value) {
        intent.putExtra(key, value);
    }

    public static void putBoolean(Intent intent, String key, boolean value) {
        intent.putExtra(key, value);
    }
}
