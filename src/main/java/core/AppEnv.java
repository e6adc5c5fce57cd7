package core;

import android.content.pm.ApplicationInfo;

import ru.talvovan.app_288000042592.ApplicationCustom;

/** What the app runs on: the Android version and whether this is a debug build. */
public class AppEnv {
    public static boolean isApiAtLeast(int api) {
        return android.os.Build.VERSION.SDK_INT >= api;
    }

    /** A debuggable build (android:debuggable), where the developer tools show. */
    public static boolean isDebugBuild() {
        return (ApplicationCustom.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
