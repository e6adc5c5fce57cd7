package app.jalrotix;

import android.content.Context;

import ru.talvovan.app_288000042592.ApplicationCustom;
import system.AppSettings;

/**
 * Text sizes of the app, scaled by the user's text scale (setting "text_scale", 1 by default).
 */
public class DeviceScale {
    public static float getTextScale() {
        return ApplicationCustom.getAppContext().getSharedPreferences(AppSettings.PREFS_FILE, Context.MODE_PRIVATE)
                .getFloat("text_scale", 1.0f);
    }

    /** Names and titles, in sp. */
    public static float getTitleTextSize() {
        return 16.0f * getTextScale();
    }

    /** Descriptions and statuses under a title, in sp. */
    public static float getSubtitleTextSize() {
        return 13.0f * getTextScale();
    }
}
