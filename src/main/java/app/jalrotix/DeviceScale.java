package app.jalrotix;

import android.content.Context;

import ru.talvovan.app_288000042592.ApplicationCustom;
import system.AppSettings;

/**
 * Text sizes of the app, scaled by the font scale the user chose (setting "font_scale").
 */
public class DeviceScale {
    public static final float BASE_TEXT_SIZE = 15f;

    /** The body text size in sp. */
    public static float getTextSize() {
        return BASE_TEXT_SIZE * ApplicationCustom.getAppContext()
                .getSharedPreferences(AppSettings.PREFS_FILE, Context.MODE_PRIVATE).getFloat("font_scale", 1f);
    }

    /** The font scale the user chose (1 by default). */
    public static float getTextScale() {
        return ApplicationCustom.getAppContext().getSharedPreferences(AppSettings.PREFS_FILE, Context.MODE_PRIVATE)
                .getFloat("font_scale", 1f);
    }

    /** Names and titles, in sp. */
    public static float getTitleTextSize() {
        return 16.0f * getTextScale();
    }

    /** Descriptions and statuses under a title, in sp. */
    public static float getSubtitleTextSize() {
        return 13.0f * getTextScale();
    }

    /** Titles and counts: a fifth larger than the body text. */
    public static float getLargeTextSize() {
        return getTextSize() * 1.2f;
    }

    /** Second lines: a fifth smaller than the body text. */
    public static float getSmallTextSize() {
        return getTextSize() * 0.8f;
    }

    /** Extra space between the lines of message texts, in sp. */
    public static float getLineSpacing() {
        return 2.0f * getTextScale();
    }

    /** Author names over messages: the title size. */
    public static float getAuthorTextSize() {
        return getTitleTextSize();
    }

    /** Forum message texts and their date headers (ForumMsgAdapter), in sp: the body text size. */
    public static float getFontSize() {
        return getTextSize();
    }
}
