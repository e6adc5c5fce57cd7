/*
 * Tests the important-notifications screen opened from the strip on the contacts tab, with rows
 * inserted straight into the Notifications table. The screen shows tabbed pages in a ViewPager2
 * and a separate content view for one opened notification. Rows are found by their text with
 * TestUi.find, and the tests check visibility, the viewed flag, back navigation and deletion.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import system.Database;

@RunWith(RobolectricTestRunner.class)
public class TalvovanNotificationsActivityTest {
    /**
     * Set by openFromStrip and kept, so a test can check the strip on the main screen after the
     * notifications screen has run.
     */
    private ContactsMainMenuActivity main;

    private static void notification(int id, String text, String type) {
        // NTF_TIME is NOW_SECONDS minus the id, so a higher id is older: id 2 is stamped one
        // second before id 1.
        Database.get().execSQL("INSERT INTO Notifications (NTF_ID, NTF_TEXT, NTF_TYPE, NTF_TIME) VALUES (?, ?, ?, ?)",
                new Object[]{id, text, type, NOW_SECONDS - id});
    }

    /** Starts the app and taps the important-notifications strip of the contacts tab. */
    private TalvovanNotificationsActivity openFromStrip() throws Exception {
        main = openMainTab("main:contacts");
        main.findViewById(R.id.contactlistTalvovanNotificationsLayout).performClick();
        return startedFrom(main, TalvovanNotificationsActivity.class);
    }

    private static View content(TalvovanNotificationsActivity screen) {
        return screen.findViewById(R.id.talvovanNotificationsContent);
    }

    @Test
    public void stripOpensTheImportantNotificationsList() throws Exception {
        // The [b] tags do not appear in the listed text, and rows typed null or "Важные" are
        // listed while "Прочие" is not.
        notification(1, "[b]Собрание[/b] в 10:00", null);
        notification(2, "Сдать отчёт", "Важные");
        notification(3, "Новости", "Прочие");
        TalvovanNotificationsActivity screen = openFromStrip();
        View pages = screen.findViewById(R.id.talvovanNotificationsViewPager);
        assertNotNull(find(pages, "Собрание в 10:00"));
        assertNotNull(find(pages, "Сдать отчёт"));
        assertNull(find(pages, "Новости"));
        assertEquals("Уведомления", String.valueOf(screen.getSupportActionBar().getTitle()));
        // With several notifications, the content view stays hidden until one of them is opened.
        assertEquals(View.GONE, content(screen).getVisibility());
    }

    @Test
    public void aSingleNotificationOpensAtOnceAndIsMarkedViewed() throws Exception {
        notification(4, "Сдать отчёт", null);
        TalvovanNotificationsActivity screen = openFromStrip();
        assertEquals(View.VISIBLE, content(screen).getVisibility());
        assertNotNull(find(content(screen), "Сдать отчёт"));
        // count returns the first column of the first row, which here is the NTF_VIEWED value
        // itself.
        assertEquals(1, count("SELECT NTF_VIEWED FROM Notifications WHERE NTF_ID = ?", 4));
        // Once the only notification is viewed, the strip on the main screen is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.contactlistTalvovanNotificationsLayout).getVisibility());
    }

    @Test
    public void openedNotificationLeavesTheNewTabAndBackStepsThroughPages() throws Exception {
        notification(1, "Собрание", null);
        notification(2, "Сдать отчёт", null);
        TalvovanNotificationsActivity screen = openFromStrip();
        find(screen.findViewById(R.id.talvovanNotificationsViewPager), "Сдать отчёт").performClick();
        idle();
        assertNotNull(find(content(screen), "Сдать отчёт"));
        // The first back closes the open notification instead of finishing the screen.
        screen.onBackPressed();
        idle();
        assertEquals(View.GONE, content(screen).getVisibility());
        assertFalse(screen.isFinishing());
        // The opened notification leaves the first page; it shows up again on the tab at index 1.
        assertNull(find(screen.findViewById(R.id.talvovanNotificationsViewPager), "Сдать отчёт"));
        ((com.google.android.material.tabs.TabLayout) screen.findViewById(R.id.talvovanNotificationsTabLayout)).getTabAt(1).select();
        idle();
        assertNotNull(find(screen.findViewById(R.id.talvovanNotificationsViewPager), "Сдать отчёт"));
        // Back from the second tab returns to page 0, still without finishing the screen.
        screen.onBackPressed();
        assertEquals(0, ((androidx.viewpager2.widget.ViewPager2) screen.findViewById(R.id.talvovanNotificationsViewPager)).getCurrentItem());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void deleteRemovesTheOpenNotification() throws Exception {
        notification(1, "Собрание", null);
        notification(2, "Сдать отчёт", null);
        TalvovanNotificationsActivity screen = openFromStrip();
        find(screen.findViewById(R.id.talvovanNotificationsViewPager), "Собрание").performClick();
        idle();
        find(content(screen), "Удалить").performClick();
        idle();
        // Delete removes the row from the database and closes the content view, while the other
        // notification stays listed.
        assertEquals(0, count("SELECT COUNT(*) FROM Notifications WHERE NTF_ID = ?", 1));
        assertEquals(View.GONE, content(screen).getVisibility());
        assertTrue(texts(screen.findViewById(R.id.talvovanNotificationsViewPager)).contains("Сдать отчёт"));
    }
}
