package app.animation;

import android.content.Intent;
import android.os.Bundle;

/**
 * Reads and writes screen arguments and saved state, with defaults for absent keys. Values are
 * read whatever type they were stored as.
 */
public class BundleUtils {
    /** A string read from a bundle, and whether the key was there. */
    public static class BundleValue {
        public final boolean found;
        public final String value;

        BundleValue(boolean found, String value) {
            this.found = found;
            this.value = value;
        }

        /** The value read as a boolean (readBoolean) or a number (readInt). */
        public boolean booleanValue;
        public int intValue;
    }

    public static String getString(Bundle bundle, String key, String def) {
        if (bundle == null || !bundle.containsKey(key)) return def;
        Object value = bundle.get(key);
        return value == null ? def : String.valueOf(value);
    }

    public static int getInt(Bundle bundle, String key, int def) {
        Object value = bundle != null ? bundle.get(key) : null;
        return value instanceof Integer ? (Integer) value : value != null ? text.StringUtils.parseInt(String.valueOf(value), def) : def;
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean def) {
        Object value = bundle != null ? bundle.get(key) : null;
        return value instanceof Boolean ? (Boolean) value : value != null && String.valueOf(value).length() > 0 ? Boolean.parseBoolean(String.valueOf(value)) : def;
    }

    public static BundleValue readString(Bundle bundle, String key, String def) {
        return new BundleValue(bundle != null && bundle.containsKey(key), getString(bundle, key, def));
    }

    public static void putString(Bundle bundle, String key, String value) {
        bundle.putString(key, value);
    }

    public static void putBoolean(Bundle bundle, String key, boolean value) {
        bundle.putBoolean(key, value);
    }

    public static void putExtra(Intent intent, String key, String value) {
        intent.putExtra(key, value);
    }

    public static void putInt(Bundle bundle, String key, int value) {
        bundle.putInt(key, value);
    }

    public static void putExtra(Intent intent, String key, int value) {
        intent.putExtra(key, value);
    }

    public static void putExtra(Intent intent, String key, boolean value) {
        intent.putExtra(key, value);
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

    /** Copies a present value of the bundle into the map as text. */
    public static void copyToMap(Bundle bundle, java.util.HashMap<String, String> map, String key) {
        if (bundle != null && bundle.containsKey(key)) map.put(key, getString(bundle, key, null));
    }

    public static void copyExtraToMap(Intent intent, java.util.HashMap<String, String> map, String key) {
        copyToMap(intent != null ? intent.getExtras() : null, map, key);
    }

    /** The bundle's keys and values, for the log. */
    public static String describe(Bundle bundle) {
        if (bundle == null) return "(null)";
        StringBuilder result = new StringBuilder("{");
        for (String key : bundle.keySet()) result.append(key).append('=').append(bundle.get(key)).append(';');
        return result.append('}').toString();
    }

    /** A boolean from the bundle ("true" as text counts too), and whether the key was there. */
    public static BundleValue readBoolean(Bundle bundle, String key, boolean def) {
        BundleValue result = readString(bundle, key, String.valueOf(def));
        result.booleanValue = Boolean.parseBoolean(result.value);
        return result;
    }

    /** A number from the bundle (a number as text counts too), and whether the key was there. */
    public static BundleValue readInt(Bundle bundle, String key, int def) {
        BundleValue result = readString(bundle, key, String.valueOf(def));
        result.intValue = text.StringUtils.parseInt(result.value, def);
        return result;
    }
}
