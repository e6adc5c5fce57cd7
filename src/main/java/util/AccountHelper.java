package util;

import android.content.Context;

import ru.talvovan.app_288000042592.ApplicationCustom;

/**
 * The signed-in account: its token is kept in the sign-in preference file "auth_state".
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
}
