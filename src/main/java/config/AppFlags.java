package config;

import android.content.Context;
import android.content.SharedPreferences;

import ru.talvovan.app_288000042592.ApplicationCustom;
import system.AppSettings;

/**
 * What the app knows about its newer versions: the latest version code the server named
 * ("latest_version_code"), the oldest one it still serves ("min_version_code") and the latest one
 * the user was told about ("update_shown_version").
 */
public class AppFlags {
    static SharedPreferences prefs() {
        return ApplicationCustom.getAppContext().getSharedPreferences(AppSettings.PREFS_FILE, Context.MODE_PRIVATE);
    }

    static int currentVersion() {
        Context context = ApplicationCustom.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean hasUpdate() {
        return prefs().getInt("latest_version_code", 0) > currentVersion();
    }

    public static boolean isUpdateShown() {
        return prefs().getInt("update_shown_version", 0) >= prefs().getInt("latest_version_code", 0);
    }

    public static boolean isUpdateUrgent() {
        return prefs().getInt("min_version_code", 0) > currentVersion();
    }

    /** In forum mode the services tab lists the session's forums instead of the user's services. */
    public static boolean isForumMode() {
        return prefs().getBoolean("forum_mode", false);
    }

    /** In reduced mode lists leave out status icons, alarm animations and item menus. */
    public static boolean isReducedMode() {
        return prefs().getBoolean("reduced_mode", false);
    }
}
