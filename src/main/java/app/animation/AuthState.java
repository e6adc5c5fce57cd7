package app.animation;

import android.content.Context;
import android.content.SharedPreferences;

import ru.talvovan.app_288000042592.ApplicationCustom;

/**
 * The user's sign-in state, kept in the preference file "auth_state".
 */
public class AuthState {
    private static SharedPreferences prefs;

    public static void init() {
        prefs = ApplicationCustom.getAppContext().getSharedPreferences("auth_state", Context.MODE_PRIVATE);
    }

    /** Whether the account's home page is switched on ("homepage_active"). */
    public static boolean isActive() {
        return prefs.getBoolean("homepage_active", false);
    }

    /** Whether the home page is the standard links panel rather than a web page ("homepage_links_mode"). */
    public static boolean isLinksMode() {
        return prefs.getBoolean("homepage_links_mode", true);
    }

    /** Whether the home page has a web page address ("homepage_app_url"). */
    public static boolean hasAppUrl() {
        String url = prefs.getString("homepage_app_url", null);
        return url != null && url.length() > 0;
    }

    /** The address of the home page's image ("homepage_image_url"), or null when it has none. */
    public static String getImageUrl() {
        String url = prefs.getString("homepage_image_url", null);
        return url != null && url.length() > 0 ? url : null;
    }

    /** The home page's web page address ("homepage_app_url"), "" when it has none. */
    public static String getAppUrl() {
        return prefs.getString("homepage_app_url", "");
    }
}
