package config;

import android.content.Context;

import ru.talvovan.app_288000042592.ApplicationCustom;
import system.AppSettings;

/**
 * Modes of the app, read from the app settings file.
 */
public class AppFlags {
    private static boolean get(String key) {
        return ApplicationCustom.getAppContext().getSharedPreferences(AppSettings.PREFS_FILE, Context.MODE_PRIVATE)
                .getBoolean(key, false);
    }

    /** In forum mode the services tab lists the session's forums instead of the user's services. */
    public static boolean isForumMode() {
        return get("forum_mode");
    }

    /** In reduced mode lists leave out status icons, alarm animations and item menus. */
    public static boolean isReducedMode() {
        return get("reduced_mode");
    }
}
