package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.talvovan.app_288000042592.ApplicationCustom;
import system.AppSettings;

/**
 * The signed-in account: its token, kept in the sign-in preference file "auth_state", its user
 * id, and whether the app can reach the network.
 */
public class AccountHelper {
    public static String getAccountToken() {
        return ApplicationCustom.getAppContext().getSharedPreferences("auth_state", Context.MODE_PRIVATE)
                .getString("account_token", null);
    }

    public static boolean isLoggedIn() {
        String token = getAccountToken();
        return token != null && token.length() > 0;
    }

    public static int getCurrentUserId() {
        return AppSettings.getCurrentUserId();
    }

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) ApplicationCustom.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The signed-in user as a contact, or null while nobody is signed in. */
    public static model.ContactInfo getMyAccount() {
        if (!isLoggedIn()) return null;
        model.Element me = model.ContactInfoFactory.getElement(getCurrentUserId(), model.ContactInfoFactory.USER_TYPE);
        return me instanceof model.ContactInfo ? (model.ContactInfo) me : null;
    }

    /** One line on the account for the logs: the user, signed in or not, online or not. */
    public static String getSummary() {
        return String.format("user=%d logged=%b online=%b", getCurrentUserId(), isLoggedIn(), isOnline());
    }

    /** The id of the user's organization (the root group of the address book); -1 when none. */
    public static int getOrganizationId() {
        model.Element root = model.ElementTypes.getRootElement();
        return root != null ? root.getId() : -1;
    }

    /** Now, in whole seconds since 1970. */
    public static int unixTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** The suffix of an error message; without a network it also says so. */
    public static String formatSuffix(String suffix) {
        return isOnline() ? suffix : suffix + " (нет подключения к сети)";
    }

    /** The section (organization) whose start page the account administers ("main_section_id"), -1 when none. */
    public static int getMainSectionId() {
        return ApplicationCustom.getAppContext().getSharedPreferences("auth_state", Context.MODE_PRIVATE)
                .getInt("main_section_id", -1);
    }
}
