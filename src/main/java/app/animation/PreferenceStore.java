package app.animation;

import android.content.Context;
import android.content.SharedPreferences;

import ru.talvovan.app_288000042592.ApplicationCustom;

/**
 * Values kept in the app's preference files, one file per section.
 */
public class PreferenceStore {
    private static SharedPreferences prefs(String section) {
        return ApplicationCustom.getAppContext().getSharedPreferences(section, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the user's "do not show again" choice for a dialog: while it is set, key holds value
     * in the section "do_not_show_again"; otherwise the key is removed.
     */
    public static void setDoNotShowAgain(String key, String value, boolean show, boolean commit) {
        SharedPreferences.Editor editor = prefs("do_not_show_again").edit();
        if (show) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /** Keeps the value under the key of the section. */
    public static void putString(String section, String key, String value, boolean commit) {
        SharedPreferences.Editor editor = prefs(section).edit().putString(key, value);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /** The value kept under the key of the section, def when there is none. */
    public static String getString(String section, String key, String def, boolean fromDisk) {
        return prefs(section).getString(key, def);
    }
}
