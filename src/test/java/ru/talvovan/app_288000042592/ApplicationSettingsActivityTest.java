/*
 * Drives the settings screen reached from the main screen's options menu, and the screens its rows
 * start, checking what each one records or shows. Every test opens settings through openSettings,
 * which launches the main screen at its contacts tab, clicks the settings menu item and hands the
 * started activity to the test. Tests that depend on stored state write it first (the auth_state
 * preferences, Database rows, the blacklist), so the screens read it when they are created.
 * Results are checked on the started activities, on the app's static settings and on a fresh
 * launch of the app.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talvovan.app_288000042592.utils.BlacklistUtils;
import system.Database;

/** The settings screen from the main screen's menu, and the screens its rows open. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsActivityTest {
    /**
     * Set by openSettings to the main screen that the settings screen was opened from.
     */
    private ContactsMainMenuActivity main;

    /**
     * Holds main_section_id; the home-page tests set or remove that key before opening settings,
     * which decides whether the home-page row starts its editor.
     */
    private static SharedPreferences authState() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("auth_state", Context.MODE_PRIVATE);
    }

    /** Starts the app and picks "Настройки" from the main screen's menu. */
    private ApplicationSettingsActivity openSettings() throws Exception {
        main = openMainTab("main:contacts");
        // Under Robolectric the click only records an intent, so startedFrom is given main and the
        // expected class to obtain the screen that click asked for.
        shadowOf(main).clickMenuItem(R.id.action_application_settings);
        return startedFrom(main, ApplicationSettingsActivity.class);
    }

    @Test
    public void startPageChosenInSettingsOpensOnTheNextStart() throws Exception {
        ApplicationSettingsActivity settings = openSettings();
        assertEquals("Настройки", String.valueOf(settings.getSupportActionBar().getTitle()));
        ((Spinner) settings.findViewById(R.id.appSettingsStartPageSpinner)).setSelection(2);
        ((CheckBox) settings.findViewById(R.id.appSettingSilentModeCheckBox)).setChecked(true);
        // The spinner's selection listener is delivered on a later pass of the main looper, so the
        // looper runs before the saved values are read back.
        idle();
        assertTrue(system.AppSettings.isSilentMode());
        // A second launch reads the saved start page; spinner position 2 is expected to open
        // main:all_marks, the key the main screen also reports for its third tab.
        ContactsMainMenuActivity next = (ContactsMainMenuActivity) AppStartRunner.launch();
        assertEquals("main:all_marks", next.getCurrentTab());
    }

    @Test
    public void aboutShowsTheAppsOwnValues() throws Exception {
        ApplicationSettingsActivity settings = openSettings();
        settings.findViewById(R.id.appSettingsAboutText).performClick();
        AboutApplicationActivity about = startedFrom(settings, AboutApplicationActivity.class);
        assertNotNull(find(about.findViewById(R.id.aboutAppScrollView), "Talvovan"));
        assertNotNull(find(about.findViewById(R.id.aboutAppScrollView), "Версия 1.0 (1)"));
        // The technical-info block stays hidden on a normal open.
        assertEquals(View.GONE, about.findViewById(R.id.aboutAppInfoTechLayout).getVisibility());
        about.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout).performClick();
        Intent upgrade = shadowOf(about).getNextStartedActivity();
        // The store link ends in id= plus the running package's name, so it follows the installed
        // package rather than a fixed id.
        assertTrue(upgrade.getDataString().endsWith("id=" + about.getPackageName()));
    }

    @Test
    public void blackListListsItsUsersAndClearsAfterConfirmation() throws Exception {
        seedColleagues();
        // User 11 gets a ContactUsers row so that the second blacklisted id has a name to show;
        // row 1 of the list is expected to read it.
        Database.get().execSQL("INSERT INTO ContactUsers (USR_ID, USR_NAME, USR_ONLINE) VALUES (?, ?, ?)", new Object[]{11, "Борис", 0});
        BlacklistUtils.setBlacklisted(10, true);
        BlacklistUtils.setBlacklisted(11, true);
        ApplicationSettingsActivity settings = openSettings();
        // The row's caption carries the number of blacklisted ids, 2 here.
        assertNotNull(find(settings.findViewById(R.id.appSettingTotalLayout), "Черный список (2)"));
        settings.findViewById(R.id.appSettingsBlackListLayout).performClick();
        BlacklistActivity blacklist = startedFrom(settings, BlacklistActivity.class);
        ListView users = blacklist.findViewById(R.id.activityBlacklistUsersListView);
        assertEquals(2, users.getAdapter().getCount());
        assertNotNull(find(row(users, 1), "Борис"));
        blacklist.findViewById(R.id.activityBlacklistMainClearListCaptionText).performClick();
        // Clearing only happens once the dialog is confirmed; afterwards the static blacklistIds
        // set is empty and the empty-list layout is visible.
        confirm();
        assertTrue(BlacklistUtils.blacklistIds.isEmpty());
        assertEquals(View.VISIBLE, blacklist.findViewById(R.id.activityBlacklistNoUsersTotalLayout).getVisibility());
    }

    @Test
    public void homePageEditorSavesWhatTheHomePageTabShows() throws Exception {
        // With main_section_id 3 the home-page row has a section, so tapping it starts the editor;
        // compare the last test, where the key is removed.
        authState().edit().putInt("main_section_id", 3).commit();
        ApplicationSettingsActivity settings = openSettings();
        settings.findViewById(R.id.appSettingsHomePageCaption).performClick();
        ActivityEditAdminStartpage editor = startedFrom(settings, ActivityEditAdminStartpage.class);
        ((CheckBox) editor.findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox)).setChecked(true);
        editor.findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout).performClick();
        // Adding a link appends a row to the links layout; child 0 is that row, and its first two
        // children are the title and URL fields.
        android.widget.LinearLayout link = (android.widget.LinearLayout) ((android.widget.LinearLayout)
                editor.findViewById(R.id.activityEditAdminStartpageEditLinksLayout)).getChildAt(0);
        ((EditText) link.getChildAt(0)).setText("Портал");
        ((EditText) link.getChildAt(1)).setText("https://portal.example/");
        // Back with unsaved edits asks first, so the editor stays open until the dialog is
        // confirmed and only finishes after that.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        confirm();
        assertTrue(editor.isFinishing());
        // Opening the app again at the brandhomepage tab shows whether the saved link reached that
        // tab.
        ContactsMainMenuActivity home = openMainTab("main:brandhomepage");
        assertNotNull(find(home.findViewById(R.id.fragmentTalvovanHomepageLinksLayout), "Портал"));
    }

    @Test
    public void homePageRowOpensNothingWithoutASection() throws Exception {
        authState().edit().remove("main_section_id").commit();
        ApplicationSettingsActivity settings = openSettings();
        settings.findViewById(R.id.appSettingsHomePageCaption).performClick();
        // Without main_section_id the click starts no activity at all.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
