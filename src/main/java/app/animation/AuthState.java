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
}
