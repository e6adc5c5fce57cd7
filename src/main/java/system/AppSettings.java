package system;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Application-wide settings, kept in the preference file "App_Settings_Prefs_File".
 */
public class AppSettings {
    public static final String PREFS_FILE = "App_Settings_Prefs_File";
    private static SharedPreferences prefs;

    /** Opens the settings file of the context's application. */
    public static void init(Context context) {
        prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /** Opens the file and logs how many values it holds. */
    public static void load(Context context) {
        init(context);
        util.Logger.debug("SETTINGS", String.format("loaded %d values", prefs.getAll().size()));
    }

    /** Counts the event and keeps the time it last happened. */
    public static void record(Context context, String event) {
        init(context);
        int count = prefs.getInt(event + "_count", 0) + 1;
        prefs.edit().putInt(event + "_count", count).putLong(event + "_time", System.currentTimeMillis()).apply();
    }

    /** Whether the users catalogue is offered in the contact menus (on unless switched off). */
    public static boolean isCatalogueEnabled() {
        return prefs.getBoolean("catalogue_enabled", true);
    }

    /** While locked, the catalogue entries do nothing. */
    public static boolean isCatalogueLocked() {
        return prefs.getBoolean("catalogue_locked", false);
    }

    /** The signed-in user's id, -1 before sign-in. */
    public static int getCurrentUserId() {
        return prefs.getInt("current_user_id", -1);
    }

    /**
     * The address of the app's server, ending in "/", from the setting "base_url" (empty when it
     * is not set).
     */
    public static String getBaseUrl() {
        init(ru.talvovan.app_288000042592.ApplicationCustom.getAppContext());
        String url = prefs.getString("base_url", "");
        return url.isEmpty() || url.endsWith("/") ? url : url + "/";
    }

    private static boolean getBoolean(String key) {
        init(ru.talvovan.app_288000042592.ApplicationCustom.getAppContext());
        return prefs.getBoolean(key, false);
    }

    /** The app serves a community (closed), not an organization. */
    public static boolean isCommunityMode() {
        return getBoolean("community_mode");
    }

    /** The app serves a public community. */
    public static boolean isPublicCommunityMode() {
        return getBoolean("public_community_mode");
    }

    /** The app serves an enterprise (its departments and staff). */
    public static boolean isEnterpriseMode() {
        return "enterprise".equals(prefs().getString("app_mode", ""));
    }

    /** Restricted mode hides marks and public files from element pages. */
    public static boolean isRestrictedMode() {
        return prefs().getBoolean("restricted_mode", false);
    }

    private static android.content.SharedPreferences prefs() {
        return ru.talvovan.app_288000042592.ApplicationCustom.getAppContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /** The app works inside one organization: new communities are made in it (setting "inner_org_mode"). */
    public static boolean isInnerOrgMode() {
        return getBoolean("inner_org_mode");
    }

    /** The area (site) the app registers its users on, from the setting "area"; "" when not set. */
    public static String getArea() {
        return prefs().getString("area", "");
    }

    // The settings screen's values (ApplicationSettingsController) and what reads them.

    /** The main screen's tab the app opens on ("start_page"; the contacts tab by default). */
    public static String getStartPage() {
        return prefs().getString("start_page", "main:contacts");
    }

    public static void setStartPage(String tabKey) {
        prefs().edit().putString("start_page", tabKey).apply();
    }

    /** Whether the app opens on the tab last shown instead of the start page ("start_last_tab"). */
    public static boolean isStartWithLastTab() {
        return prefs().getBoolean("start_last_tab", false);
    }

    public static void setStartWithLastTab(boolean lastTab) {
        prefs().edit().putBoolean("start_last_tab", lastTab).apply();
    }

    public static void setLastTab(String tabKey) {
        prefs().edit().putString("last_tab", tabKey).apply();
    }

    /** The tab the main screen opens on: the last one shown or the start page, as set. */
    public static String getStartTab() {
        String last = prefs().getString("last_tab", null);
        return isStartWithLastTab() && last != null ? last : getStartPage();
    }

    /** Silent mode: between its start and end (minutes of the day) notifications make no sound. */
    public static boolean isSilentMode() {
        return prefs().getBoolean("silent_mode", false);
    }

    public static void setSilentMode(boolean on) {
        prefs().edit().putBoolean("silent_mode", on).apply();
    }

    public static int getSilentStart() {
        return prefs().getInt("silent_start", 22 * 60);
    }

    public static int getSilentEnd() {
        return prefs().getInt("silent_end", 8 * 60);
    }

    public static void setSilentTimes(int startMinutes, int endMinutes) {
        prefs().edit().putInt("silent_start", startMinutes).putInt("silent_end", endMinutes).apply();
    }

    /** Whether silent mode is on and the time of day lies in its span (which may pass midnight). */
    public static boolean isSilentNow() {
        if (!isSilentMode()) return false;
        java.util.Calendar now = java.util.Calendar.getInstance();
        int minutes = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE);
        int start = getSilentStart(), end = getSilentEnd();
        return start <= end ? minutes >= start && minutes < end : minutes >= start || minutes < end;
    }

    /** Whether a report is confirmed in a dialog before it is sent ("show_report_dialog"). */
    public static boolean isReportDialogShown() {
        return prefs().getBoolean("show_report_dialog", true);
    }

    public static void setReportDialogShown(boolean show) {
        prefs().edit().putBoolean("show_report_dialog", show).apply();
    }

    /** The app's version name (e.g. "1.0") and build number (its version code). */
    public static String getVersion() {
        return packageInfo().versionName;
    }

    public static String getBuild() {
        return String.valueOf(packageInfo().versionCode);
    }

    private static android.content.pm.PackageInfo packageInfo() {
        Context context = ru.talvovan.app_288000042592.ApplicationCustom.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The settings file's values (the app's INI), by name. */
    public static java.util.Map<String, ?> getAll() {
        return new java.util.TreeMap<String, Object>(prefs().getAll());
    }

    /** Empties the settings file; every setting is back to its default. */
    public static void clear() {
        prefs().edit().clear().commit();
    }
}
