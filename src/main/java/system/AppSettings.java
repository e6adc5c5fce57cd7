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
}
