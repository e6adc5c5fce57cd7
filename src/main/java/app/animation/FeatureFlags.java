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

    /** The signed-in session the files are asked with. */
    public static class SessionInfo {
        private final String sessionId;

        public SessionInfo(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getSessionId() {
            return sessionId;
        }
    }

    /** The session of the signed-in account; null while nobody is signed in. */
    public static SessionInfo getSession() {
        return util.AccountHelper.isLoggedIn() ? new SessionInfo(util.AccountHelper.getAccountToken()) : null;
    }

    /** The top folders of the files server: users' folders, the organization's own, its groups'. */
    public static String getRootLabel() {
        return "users";
    }

    public static String getSelfLabel() {
        return "organization";
    }

    public static String getGroupLabel() {
        return "groups";
    }
}
