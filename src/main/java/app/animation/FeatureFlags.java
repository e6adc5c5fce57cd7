package app.animation;

import android.content.Context;

import ru.talvovan.app_288000042592.ApplicationCustom;

/**
 * Switches of optional parts of the app, kept in the app settings file.
 */
public class FeatureFlags {
    /** Shared files with users and groups (WebDAV); off unless switched on. */
    public static boolean isCommonFilesEnabled() {
        return ApplicationCustom.getAppContext().getSharedPreferences(system.AppSettings.PREFS_FILE, Context.MODE_PRIVATE)
                .getBoolean("common_files_enabled", false);
    }
}
