package app.animation;

import android.content.Intent;
import android.os.Bundle;

/**
 * Reads and writes Bundle and Intent values. Values are read whatever type they were stored as.
 */
public class BundleUtils {
    /** A value read from a bundle and whether the key was there. */
    public static class BundleValue {
        public boolean present;
        public String value;
    }

    public static String getString(Bundle bundle, String key, String def) {
        if (bundle == null || !bundle.containsKey(key)) return def;
        Object value = bundle.get(key);
        return value == null ? def : String.valueOf(value);
    }

    public static void putString(Bundle bundle, String key, String value) {
        bundle.putString(key, value);
    }

    public static BundleValue getBundleValue(Bundle bundle, String key, String def) {
        BundleValue result = new BundleValue();
        result.present = bundle != null && bundle.containsKey(key);
        result.value = getString(bundle, key, def);
        return result;
    }

    public static void putExtraString(Intent intent, String key, String value) {
        intent.putExtra(key, value);
    }

    public static void putExtraInt(Intent intent, String key, int value) {
        intent.putExtra(key, value);
    }
}
