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
     * Keeps the user's "do not show again" choice for a dialog as the boolean show, under key in
     * the dialog's own section, where its caller reads it (getBoolean) before showing it.
     */
    public static void setDoNotShowAgain(String key, String section, boolean show, boolean commit) {
        putBoolean(section, key, show, commit);
    }

    private static void save(SharedPreferences.Editor editor, boolean commit) {
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public static String getString(String section, String key, String def, boolean commit) {
        return prefs(section).getString(key, def);
    }

    public static void putString(String section, String key, String value, boolean commit) {
        save(prefs(section).edit().putString(key, value), commit);
    }

    public static boolean getBoolean(String section, String key, boolean def, boolean commit) {
        return prefs(section).getBoolean(key, def);
    }

    public static void putBoolean(String section, String key, boolean value, boolean commit) {
        save(prefs(section).edit().putBoolean(key, value), commit);
    }

    /** Keeps the number as its text, which getString reads back. */
    public static void putFloat(String section, String key, float value, boolean commit) {
        putString(section, key, String.valueOf(value), commit);
    }
}
