/*
 * Covers the tech info screen, reached from application settings, and the developer screens
 * reached from FontTestActivity. A server object is created for each test, and its address is
 * committed as base_url. It collects the log reports and screenshots the screen sends. The font
 * test normally sits behind a password dialog, and the tests check only its refusal; otherwise
 * they build FontTestActivity directly. From that activity they open the database viewer, the INI
 * contents and the VMG resources demo with TestUi.startedFrom.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tech info from the settings screen, and the developer screens behind its font test gate. */
@RunWith(RobolectricTestRunner.class)
public class TechInfoActivityTest {
    /**
     * Created in startServer and stopped in stopServer, so reports and screenshots start empty in
     * each test.
     */
    private server.StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new server.StandInServer();
        RuntimeEnvironment.getApplication().getSharedPreferences("App_Settings_Prefs_File", Context.MODE_PRIVATE).edit()
                .putString("base_url", server.baseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Each call launches the app anew through openMainTab before walking to tech info.
     */
    private static TechInfoActivity openTechInfo() throws Exception {
        ContactsMainMenuActivity main = openMainTab("main:contacts");
        shadowOf(main).clickMenuItem(R.id.action_application_settings);
        ApplicationSettingsActivity settings = startedFrom(main, ApplicationSettingsActivity.class);
        settings.findViewById(R.id.appSettingsTechLayout).performClick();
        return startedFrom(settings, TechInfoActivity.class);
    }

    /**
     * Depth-first search for the first EditText, because the password field is found by its type
     * rather than by an id.
     */
    private static EditText editIn(View view) {
        if (view instanceof EditText) return (EditText) view;
        // The loop condition rechecks the type on each pass, so a view that is not a group ends
        // the loop at once and null is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Taps "font test" and answers the password dialog. */
    private static void enterPassword(TechInfoActivity tech, String password) {
        tech.findViewById(R.id.activityTechInfoFontTest).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editIn(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so the toast and any start request from the button reach the shadows
        // before the checks.
        idle();
    }

    /** The font test, started behind its password gate: tests don't pass the gate. */
    private static FontTestActivity openFontTest() {
        // Built without an intent, skipping the password dialog that normally guards it.
        return org.robolectric.Robolectric.buildActivity(FontTestActivity.class).setup().get();
    }

    @Test
    public void sendsTheLogAndAScreenshotToTheServer() throws Exception {
        TechInfoActivity tech = openTechInfo();
        String shown = ((TextView) tech.findViewById(R.id.activityTechInfoServerText)).getText().toString();
        assertTrue(shown.contains(server.baseUrl()));
        tech.findViewById(R.id.activityTechInfoSendLog).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Отправить лог?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tech.findViewById(R.id.activityTechInfoSendScreenshot).performClick();
        // settle idles 40 times with 15 ms sleeps, about 0.6 s, for both uploads to reach the
        // server.
        settle();
        assertTrue(server.reports.get(0).startsWith("TechInfoActivity>log:"));
        assertEquals(1, server.screenshots.size());
    }

    @Test
    public void wrongPasswordKeepsTheFontTestClosed() throws Exception {
        TechInfoActivity tech = openTechInfo();
        enterPassword(tech, "0000");
        // "0000" is refused: no activity is started, and a toast says the password is wrong.
        assertNull(shadowOf(tech).getNextStartedActivity());
        assertEquals("Неверный пароль", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fontTestKeepsItsSizeAcrossStarts() throws Exception {
        FontTestActivity fonts = openFontTest();
        EditText size = fonts.findViewById(R.id.activityFontTestFontSizeValue);
        float before = Float.parseFloat(size.getText().toString());
        fonts.findViewById(R.id.activityFontTestIncSizeBtn).performClick();
        // onPause is called directly, so the new size is saved before the second instance reads
        // it; a tolerance of 0.01 absorbs float rounding.
        fonts.onPause();
        FontTestActivity again = org.robolectric.Robolectric.buildActivity(FontTestActivity.class).setup().get();
        assertEquals(before + 1, Float.parseFloat(((EditText) again.findViewById(R.id.activityFontTestFontSizeValue)).getText().toString()), 0.01);
    }

    @Test
    public void databaseScreenListsTheTablesAndARowsTable() throws Exception {
        FontTestActivity fonts = openFontTest();
        fonts.findViewById(R.id.activityFontTestShowDB).performClick();
        AndroidDatabaseManager db = startedFrom(fonts, AndroidDatabaseManager.class);
        // The manager's list has no id here, so it is taken as the first child of the content
        // view.
        ListView list = (ListView) ((ViewGroup) db.findViewById(android.R.id.content)).getChildAt(0);
        int marks = -1;
        // Scans the table names for "Marks", the table TestUi.insertMark fills; clicking it puts
        // the table name in the action bar title.
        for (int i = 0; i < list.getCount(); i++) if ("Marks".equals(list.getItemAtPosition(i))) marks = i;
        list.performItemClick(null, marks, marks);
        assertEquals("Marks", String.valueOf(db.getSupportActionBar().getTitle()));
    }

    @Test
    public void clearIniEmptiesWhatTheIniScreenShows() throws Exception {
        // Tech info is opened first so its clear button can be pressed while the font test stays
        // open to reopen the INI screen.
        TechInfoActivity tech = openTechInfo();
        FontTestActivity fonts = openFontTest();
        fonts.findViewById(R.id.activityFontTestINI).performClick();
        IniContentsActivity ini = startedFrom(fonts, IniContentsActivity.class);
        // The INI screen lists the entries committed in startServer, as "key = value" lines.
        assertNotNull(find(ini.getWindow().getDecorView(), "base_url = " + server.baseUrl()));
        tech.findViewById(R.id.activityTechInfoClearIni).performClick();
        fonts.findViewById(R.id.activityFontTestINI).performClick();
        IniContentsActivity cleared = startedFrom(fonts, IniContentsActivity.class);
        assertNotNull(find(cleared.getWindow().getDecorView(), "(пусто)"));
    }

    @Test
    public void resourcesDemoListsTheVmgPicturesAndScalesThem() throws Exception {
        FontTestActivity fonts = openFontTest();
        fonts.findViewById(R.id.activityFontTestVMG).performClick();
        VMGDemoActivity demo = startedFrom(fonts, VMGDemoActivity.class);
        ListView list = demo.findViewById(R.id.vmgDemoListView);
        // The demo list has one row per public field of VmgResources, counted by reflection; one
        // press of the increase button shows "110%".
        assertEquals(app.marks.VmgResources.class.getFields().length, list.getAdapter().getCount());
        demo.findViewById(R.id.vmgDemoBtnInc).performClick();
        assertEquals("110%", ((TextView) demo.findViewById(R.id.vmgDemoCurrValue)).getText().toString());
    }
}
