/*
 * Checks that a font size changed on the adjustment screen is saved and then used by the contacts
 * list. openFonts walks from the contacts tab through the settings menu item and the chosen
 * settings row to the font screen. The test raises the user-name size by two steps, saves, and
 * compares the stored DeviceScale value and the pixel size of a rendered contact row.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.jalrotix.DeviceScale;

/** The font sizes of the lists, from the settings screen's rows. */
@RunWith(RobolectricTestRunner.class)
public class FontAdjustmentActivityTest {
    /**
     * The row id picks which font screen opens; each step must start the next activity, which
     * startedFrom then returns.
     */
    private static FontAdjustmentActivity openFonts(int row) throws Exception {
        ContactsMainMenuActivity main = openMainTab("main:contacts");
        shadowOf(main).clickMenuItem(R.id.action_application_settings);
        ApplicationSettingsActivity settings = startedFrom(main, ApplicationSettingsActivity.class);
        settings.findViewById(row).performClick();
        return startedFrom(settings, FontAdjustmentActivity.class);
    }

    @Test
    public void savedUserNameSizeIsWhatTheContactListShows() throws Exception {
        seedColleagues();
        FontAdjustmentActivity fonts = openFonts(R.id.appSettingsFontContacts);
        assertEquals("Размер шрифта: контакты", String.valueOf(fonts.getSupportActionBar().getTitle()));
        EditText value = fonts.findViewById(R.id.jalroTixContactUserSizeValue);
        int size = Integer.parseInt(value.getText().toString());
        fonts.findViewById(R.id.jalroTixContactUserSizeIncBtn).performClick();
        fonts.findViewById(R.id.jalroTixContactUserSizeIncBtn).performClick();
        // Each increment click adds one, so a field that showed 14 now shows 16.
        assertEquals(String.valueOf(size + 2), value.getText().toString());
        fonts.findViewById(R.id.jalroTixContactSave).performClick();
        assertTrue(fonts.isFinishing());
        // The size is checked as a floating value, so a small delta is used rather than exact
        // equality.
        assertEquals(size + 2, DeviceScale.getContactUserNameSize(), 0.01);
        ContactsMainMenuActivity main = openMainTab("main:contacts");
        TextView anna = (TextView) find(contactsList(main), "Анна");
        // getTextSize is in pixels, so the expected sp value is converted with the main screen's
        // density; one pixel of slack covers rounding.
        assertEquals(app.animation.ViewUtils.spToPx(size + 2, main), anna.getTextSize(), 1);
    }
}
