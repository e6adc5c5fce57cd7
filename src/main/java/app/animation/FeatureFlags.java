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
    /**
     * The WebDAV server of a files setting: setting 0 is the app's own files server
     * (base address + "webdav/"); null for another index or while no base address is set.
     */
    private static String getWebDavRoot(int settingIndex) {
        String base = system.AppSettings.getBaseUrl();
        return settingIndex == 0 && !base.isEmpty() ? base + "webdav/" : null;
    }

    /** The files setting an address belongs to (0: the app's files server), -1 for none. */
    public static int getWebDavSettingIndex(String url) {
        String root = getWebDavRoot(0);
        return url != null && root != null && url.startsWith(root) ? 0 : -1;
    }

    /**
     * The full address of a folder of the files setting: a full address stays as it is, a path
     * is taken under the setting's server; null for no address or an unknown setting.
     */
    public static String resolveUrl(String url, int settingIndex) {
        String root = getWebDavRoot(settingIndex);
        if (url == null || url.isEmpty() || root == null) return null;
        return url.contains("://") ? url : root + url;
    }

    /** The id this device is publicly known by (Android's id of the device for the app). */
    public static String getPublicDeviceId() {
        return android.provider.Settings.Secure.getString(ApplicationCustom.getAppContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }
}
