/*
 * Robolectric tests for another user's page as the contacts tab's contact menu opens it. Each test
 * stores a current user id and an account token in shared preferences, seeds the colleagues data,
 * builds the main screen and builds the OtherUserActivity that the tapped entry started. Messages
 * and marks are inserted for the user as element 10 of type 2. Tests then check the shown
 * fragment, its list adapters and the options menu. Editors the page starts are built by hand from
 * the started intent, and their results are read from the reminders section inside the user info
 * fragment. One test runs a file server and polls until its listing arrives.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.marks.MessagesFragment;
import app.marks.OtherUserMarksFragment;
import app.marks.UserInfoFragment;
import system.Database;

/** Another user's page as the contacts tab's contact menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class OtherUserActivityTest {
    @Before
    public void seed() {
        Context context = RuntimeEnvironment.getApplication();
        // The token t1 stored here reappears as the sid parameter of the file URL in the public
        // files test.
        context.getSharedPreferences("App_Settings_Prefs_File", Context.MODE_PRIVATE).edit().putInt("current_user_id", 1).commit();
        context.getSharedPreferences("auth_state", Context.MODE_PRIVATE).edit().putString("account_token", "t1").commit();
        seedColleagues();
    }

    /** Opens Анна's menu on the contacts tab, taps the entry and starts the page it asks for. */
    private static OtherUserActivity openFromContactMenu(String entry) {
        // Shortcut for the contact most tests open; the two-argument form opens any seeded contact
        // by the name shown in the list.
        return openFromContactMenu("Анна", entry);
    }

    private static OtherUserActivity openFromContactMenu(String name, String entry) {
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        // Idling lets the main screen finish loading before the contact's menu is looked up.
        idle();
        openContactMenu(main, name);
        tapMenu(entry);
        return startedFrom(main, OtherUserActivity.class);
    }

    @Test
    public void infoEntryOpensThePageOnTheUsersInfo() {
        OtherUserActivity page = openFromContactMenu("Информация о пользователе");
        assertTrue(page.getCurrentFragment() instanceof UserInfoFragment);
        assertTrue(texts(page.getWindow().getDecorView()).contains("Анна"));
        // The header leaves the pages room on the screen.
        assertTrue(page.findViewById(R.id.activityOtherUserPagerViewPager).getHeight() > 0);
    }

    @Test
    public void messagesEntryListsTheConversationAtItsFirstUnread() {
        // Thirty messages numbered 0 to 29 are stored, the first twenty with MSG_READ 1 and the
        // rest with 0. The first unread one is therefore number 20, and the list must be
        // positioned on it.
        for (int i = 0; i < 30; i++) {
            Database.get().execSQL("INSERT INTO Messages (MSG_SER, MSG_NUM, MSG_ELEMENT_ID, MSG_ELEMENT_TYPE, MSG_AUTHOR_NAME, MSG_TEXT, MSG_DATE, MSG_READ)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{1, i, 10, 2, "Анна", "Сообщение " + i, 1700000000 + i, i < 20 ? 1 : 0});
        }
        OtherUserActivity page = openFromContactMenu("Сообщения");
        assertTrue(page.getCurrentFragment() instanceof MessagesFragment);
        ListView list = page.getCurrentFragment().getView().findViewById(R.id.messagesFragmentList);
        assertEquals(30, list.getAdapter().getCount());
        assertEquals("Сообщение 20", ((app.adapters.MessageItem) list.getAdapter().getItem(list.getSelectedItemPosition())).text);
    }

    @Test
    public void marksEntryListsTheMarksOnTheUser() {
        // Only the mark on element 10 belongs to the user opened here; the mark on element 11 must
        // be left out of the list.
        Database.get().execSQL("INSERT INTO Marks (MRK_ELEMENT_ID, MRK_ELEMENT_TYPE, MRK_TEXT, MRK_UPDATED) VALUES (?, ?, ?, ?)",
                new Object[]{10, 2, "Вернуть книгу", 1700000000});
        Database.get().execSQL("INSERT INTO Marks (MRK_ELEMENT_ID, MRK_ELEMENT_TYPE, MRK_TEXT, MRK_UPDATED) VALUES (?, ?, ?, ?)",
                new Object[]{11, 2, "Чужая пометка", 1700000000});
        OtherUserActivity page = openFromContactMenu("Пометки к пользователю");
        assertTrue(page.getCurrentFragment() instanceof OtherUserMarksFragment);
        ListView list = page.getCurrentFragment().getView().findViewById(R.id.otherUserMarksListView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Вернуть книгу", ((app.adapters.Mark) list.getAdapter().getItem(0)).text);
        for (int id : new int[]{R.id.otherUserMarksSearchBtn, R.id.otherUserMarksSearchNavigationNextBtn,
                R.id.otherUserMarksSearchNavigationPrevBtn, R.id.otherUserMarksSearchClose}) {
            assertNotNull(((android.widget.ImageView) page.getCurrentFragment().getView().findViewById(id)).getDrawable());
        }
    }

    @Test
    public void optionsMenuOffersTheContactTheBlackListAndTheTabsAndSwitchesTabs() {
        OtherUserActivity page = openFromContactMenu("Сообщения");
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(page);
        // The RoboMenu is filled directly so its items can be selected without an action bar; item
        // 10007 must be present.
        page.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(10007));
        // Item 10020 opens a dialog asking whether to send a complaint; the test dismisses it
        // without sending.
        page.onOptionsItemSelected(menu.findItem(10020));
        android.app.Dialog complaint = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Отправить жалобу?", ((TextView) complaint.findViewById(android.R.id.message)).getText().toString());
        complaint.dismiss();
        assertEquals("Добавить в черный список", menu.findItem(10021).getTitle().toString());
        // Item 10021 adds the user to the black list only after confirmation, which BlacklistUtils
        // then reports for id 10.
        page.onOptionsItemSelected(menu.findItem(10021));
        confirm();
        assertTrue(ru.talvovan.app_288000042592.utils.BlacklistUtils.isBlacklisted(10));
        android.view.MenuItem tabs = menu.findItem(10022);
        // The page opened on messages, so in the 10022 submenu item 10014 is checked.
        // processOptionClick(10019) then switches to the info fragment.
        assertTrue(tabs.getSubMenu().findItem(10014).isChecked());
        assertTrue(!tabs.getSubMenu().findItem(10019).isChecked());
        page.processOptionClick(10019);
        idle();
        assertTrue(page.getCurrentFragment() instanceof UserInfoFragment);
    }

    @Test
    public void backIconReturnsToTheMainScreenOnTheContactsTab() {
        OtherUserActivity page = openFromContactMenu("Сообщения");
        // The back icon starts the main screen in a new task, with the start tab key built from
        // messages_last_fragment.
        page.onBackIconClick();
        Intent main = shadowOf(page).getNextStartedActivity();
        assertEquals(ContactsMainMenuActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(ContactsMainMenuActivity.buildStartTabKey("messages_last_fragment"), main.getStringExtra("start_tab_activity"));
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void pageHistoryIsSavedAndReadBackUnderOneKey() {
        // A user with a feed of her own: the pages of other tests' users keep their tab rows.
        Database.get().execSQL("INSERT INTO ContactUsers (USR_ID, USR_NAME, USR_FORUM_COUNT) VALUES (?, ?, ?)", new Object[]{13, "Вера", 2});
        Database.get().execSQL("INSERT INTO ContactMembers (CM_GROUP_ID, CM_USER_ID) VALUES (?, ?)", new Object[]{5, 13});
        OtherUserActivity page = openFromContactMenu("Вера", "Сообщения");
        ViewPager2 pager = page.findViewById(R.id.activityOtherUserPagerViewPager);
        // Moving from page 0 to page 1 must leave a non-empty history string under
        // USER_PAGER_HISTORY_TAG.
        pager.setCurrentItem(1, false);
        idle();
        Bundle state = new Bundle();
        page.saveState(state);
        assertTrue(state.getString("USER_PAGER_HISTORY_TAG", "").length() > 0);
        // The saved bundle is handed over as intent extras, and the restored activity reads the
        // history from there. It reopens on page 1, and back returns to page 0 without finishing.
        OtherUserActivity restored = Robolectric.buildActivity(OtherUserActivity.class,
                new Intent(page, OtherUserActivity.class).putExtras(state)).setup().get();
        idle();
        ViewPager2 restoredPager = restored.findViewById(R.id.activityOtherUserPagerViewPager);
        assertEquals(1, restoredPager.getCurrentItem());
        restored.onBackPressed();
        idle();
        assertEquals(0, restoredPager.getCurrentItem());
        assertTrue(!restored.isFinishing());
    }

    /** The reminders section on the user's info page. */
    private static app.marks.OtherUserMessagesFragment showReminders(OtherUserActivity page) {
        // Searches the activity's fragments for the info fragment and returns the child in its
        // reminders container, or null when no info fragment is attached.
        for (androidx.fragment.app.Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UserInfoFragment) {
                return (app.marks.OtherUserMessagesFragment) fragment.getChildFragmentManager().findFragmentById(R.id.userInfoRemindersContainer);
            }
        }
        return null;
    }

    @Test
    public void attentionMarkIsSetFromTheRemindersSectionAndShownWithItsHistory() {
        OtherUserActivity page = openFromContactMenu("Информация о пользователе");
        app.marks.OtherUserMessagesFragment reminders = showReminders(page);
        View root = reminders.getView();
        assertEquals("Создать пометку", ((TextView) root.findViewById(R.id.otherUserRemindersAttentionOnText)).getText().toString());
        // The caption click only records a started intent, which Robolectric does not launch, so
        // the editor is built from that intent.
        root.findViewById(R.id.otherUserAttentionOnLayoutCaption).performClick();
        Intent started = shadowOf(page).getNextStartedActivity();
        OneAttOnActivity editor = Robolectric.buildActivity(OneAttOnActivity.class, started).setup().get();
        editor.findViewById(R.id.oneAttOnActRadioBtnImportant).performClick();
        ((TextView) editor.findViewById(R.id.oneAttOnActText)).setText("Спросить про отчёт");
        // Setting the mark closes the editor. After idling, the reminders section shows the mark's
        // text and puts Установлен флаг first in its history.
        editor.findViewById(R.id.oneAttOnActBtnSet).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals("Спросить про отчёт", ((TextView) root.findViewById(R.id.otherUserRemindersAttentionOnText)).getText().toString());
        ListView history = root.findViewById(R.id.otherUserRemindersHistoryListView);
        assertEquals("Установлен флаг", ((app.adapters.ReminderItem) history.getAdapter().getItem(0)).info);
    }

    @Test
    public void reminderIsSavedWithItsAlarmAndDeleted() {
        OtherUserActivity page = openFromContactMenu("Информация о пользователе");
        app.marks.OtherUserMessagesFragment reminders = showReminders(page);
        View root = reminders.getView();
        root.findViewById(R.id.otherUserReminderLayoutCaption).performClick();
        Intent started = shadowOf(page).getNextStartedActivity();
        OneReminderActivity editor = Robolectric.buildActivity(OneReminderActivity.class, started).setup().get();
        // A reminder that does not exist yet offers no delete button.
        assertEquals(View.GONE, editor.findViewById(R.id.oneReminderBtnDelete).getVisibility());
        ((TextView) editor.findViewById(R.id.oneReminderText)).setText("Позвонить");
        // Saving with only a text schedules an alarm about one hour ahead: the trigger must lie
        // within 120000 ms of now plus 3600000 ms.
        editor.findViewById(R.id.oneReminderBtnSave).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals("Позвонить", ((TextView) root.findViewById(R.id.otherUserReminderLayoutRealReminderText)).getText().toString());
        android.app.AlarmManager alarms = (android.app.AlarmManager) page.getSystemService(Context.ALARM_SERVICE);
        long at = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
        assertTrue(Math.abs(at - System.currentTimeMillis() - 3600000L) < 120000L);

        // Building the editor again from the same intent now finds the saved reminder, so delete
        // is shown. Deleting restores the default caption and puts Снято напоминание first in the
        // history.
        OneReminderActivity again = Robolectric.buildActivity(OneReminderActivity.class, started).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.oneReminderBtnDelete).getVisibility());
        again.findViewById(R.id.oneReminderBtnDelete).performClick();
        idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.otherUserReminderLayoutCaptionDefText).getVisibility());
        ListView history = root.findViewById(R.id.otherUserRemindersHistoryListView);
        assertEquals("Снято напоминание", ((app.adapters.ReminderItem) history.getAdapter().getItem(0)).info);
    }

    @Test
    public void publicFilesTabListsTheSharedFolderAndOpensAFile() throws Exception {
        server.StandInServer files = new server.StandInServer();
        try {
            // The text план is four Cyrillic letters of two UTF-8 bytes each, which gives the 8
            // bytes shown in the list entry. The second file makes a docs/ folder appear under the
            // same path.
            files.putFile("users/1c/10/plan.txt", "план".getBytes("UTF-8"));
            files.putFile("users/1c/10/docs/a.txt", new byte[3]);
            // base_url points the app at the server, and common_files_enabled is switched on so
            // that the public files tab loads.
            RuntimeEnvironment.getApplication().getSharedPreferences("App_Settings_Prefs_File", Context.MODE_PRIVATE).edit()
                    .putString("base_url", files.baseUrl()).putBoolean("common_files_enabled", true).commit();
            OtherUserActivity page = openFromContactMenu("Сообщения");
            com.google.android.material.tabs.TabLayout tabs = page.findViewById(R.id.activityOtherUserPagerTabLayout);
            // Tab 1 is selected by clicking its custom view, the way a user would.
            tabs.getTabAt(1).getCustomView().performClick();
            idle();
            assertTrue(page.getCurrentFragment() instanceof app.marks.OtherUserPublicFilesFragment);
            ListView list = page.getCurrentFragment().getView().findViewById(R.id.webdavPublicFilesListView);
            // The listing arrives off the main thread, so the test polls up to 100 times at 50 ms,
            // about 5 seconds, idling each time so that results reach the adapter.
            for (int i = 0; i < 100 && list.getAdapter().getCount() < 2; i++) {
                Thread.sleep(50);
                idle();
            }
            // The folder is listed before the file.
            assertEquals("docs/", list.getAdapter().getItem(0).toString());
            assertEquals("plan.txt (8 Б)", list.getAdapter().getItem(1).toString());
            list.performItemClick(null, 1, 1);
            Intent opened = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            // The file opens as a view intent on the server's webdav path, with the stored token
            // t1 appended as sid.
            assertEquals(files.baseUrl() + "webdav/users/1c/10/plan.txt?sid=t1", opened.getDataString());
        } finally {
            // The server is stopped even when an assertion fails.
            files.stop();
        }
    }

    /** Opens the messages with Анна with the messages given as (ser, num, author, text). */
    private static ListView openMessages(Object[]... rows) {
        // Each row fills ser, num, author name and text; element 10, type 2, author id 10 and the
        // date are fixed in the SQL.
        for (Object[] row : rows) {
            Database.get().execSQL("INSERT INTO Messages (MSG_SER, MSG_NUM, MSG_ELEMENT_ID, MSG_ELEMENT_TYPE, MSG_AUTHOR_ID, MSG_AUTHOR_NAME,"
                    + " MSG_TEXT, MSG_DATE) VALUES (?, ?, 10, 2, 10, ?, ?, 1700000000)", row);
        }
        OtherUserActivity page = openFromContactMenu("Сообщения");
        assertTrue(page.getCurrentFragment() instanceof MessagesFragment);
        return page.getCurrentFragment().getView().findViewById(R.id.messagesFragmentList);
    }

    @Test
    public void messagesPageRendersTheMarkupOfTheStoredMessages() {
        // One message combines a quote, italic and coloured markup, a line break and a files_json
        // attachment block.
        ListView list = openMessages(new Object[]{1, 2, "Анна", "[quote msgid=1:1;date=1700000000]Вчера[/quote]"
                + "[i]Планёрка[/i] в [color=#a00000]10[/color]\r\n[files_json]{\"files\":[{\"file_name\":\"план.pdf\","
                + "\"file_url\":\"/files/plan.pdf\",\"file_size\":2048}]}[/files_json]"});
        View row = list.getAdapter().getView(0, null, list);
        CharSequence text = ((TextView) row.findViewById(R.id.msgText)).getText();
        // The quote and the attachment block are taken out of the body, which starts with the
        // plain text of the markup.
        assertTrue(text.toString(), text.toString().startsWith("Планёрка в 10"));
        android.text.Spanned spanned = (android.text.Spanned) text;
        // Characters 0 to 3 fall inside the italic word, and that span covers exactly Планёрка.
        android.text.style.StyleSpan italic = spanned.getSpans(0, 3, android.text.style.StyleSpan.class)[0];
        assertEquals(android.graphics.Typeface.ITALIC, italic.getStyle());
        assertEquals("Планёрка", text.subSequence(spanned.getSpanStart(italic), spanned.getSpanEnd(italic)).toString());
        // In Планёрка в 10 the word takes 8 characters and " в " 3 more, so index 11 is the 1 of
        // the coloured 10. #a00000 comes back as the opaque colour 0xFFA00000.
        assertEquals(0xFFA00000, spanned.getSpans(11, 12, android.text.style.ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals("Вчера", ((TextView) row.findViewById(R.id.messageContentQuoteTextValue)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.messageContentQuoteView).getVisibility());
        assertEquals("план.pdf", ((TextView) row.findViewById(R.id.fileAttachmentInListFileNameText)).getText().toString());
        // A size of 2048 bytes is shown as 2048 / 1024 = 2.0 with the kilobyte unit.
        assertEquals("(2.0 КБ)", ((TextView) row.findViewById(R.id.fileAttachmentInListFileSizeText)).getText().toString());
    }

    @Test
    public void aQuoteWithoutItsMessageIdShowsAndARecycledRowShowsItsOwnText() {
        // A quote with a date but no msgid must still show its text.
        ListView list = openMessages(new Object[]{1, 2, "Анна", "[quote date=1700000000]Вчера[/quote]Планёрка в 10"},
                new Object[]{1, 3, "Анна", "Обед в 13"});
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Вчера", ((TextView) row.findViewById(R.id.messageContentQuoteTextValue)).getText().toString());
        String first = ((TextView) row.findViewById(R.id.msgText)).getText().toString();
        // Row 0's view is passed back as convertView for position 1. The adapter order is not
        // fixed here, so either message may come first, but the reused view must show the other
        // message's text rather than keep the old one.
        String second = ((TextView) list.getAdapter().getView(1, row, list).findViewById(R.id.msgText)).getText().toString();
        assertTrue(first + " / " + second, first.startsWith("Планёрка в 10") ? second.startsWith("Обед в 13") : second.startsWith("Планёрка в 10"));
    }

    @Test
    public void messageMenuAddsToFavouritesAndTheStarRemovesAfterConfirmation() {
        ListView list = openMessages(new Object[]{1, 2, "Анна", "[quote msgid=1:1;date=1700000000]Вчера[/quote]Планёрка в 10"});
        // The context menu icon is clicked on a freshly made row view.
        list.getAdapter().getView(0, null, list).findViewById(R.id.msgContextMenuImg).performClick();
        idle();
        tapMenu("Добавить в избранное");
        // Counts live marks (MRK_STATE >= 0) on user 10 that are linked through MarkLinks to
        // message ser and num and carry the given text. The expected text is the body without the
        // quote, so the quote does not become part of the mark.
        String linkedLive = "SELECT COUNT(*) FROM Marks m JOIN MarkLinks l ON l.MLK_SER = m.MRK_SER AND l.MLK_NUM = m.MRK_NUM"
                + " WHERE l.MLK_TYPE = 'msgs_with_user' AND l.MLK_MSG_SER = ? AND l.MLK_MSG_NUM = ? AND l.MLK_LINKED = 1"
                + " AND m.MRK_STATE >= 0 AND m.MRK_ELEMENT_ID = 10 AND m.MRK_TEXT = ?";
        assertEquals(1, count(linkedLive, 1, 2, "Планёрка в 10"));
        // A new view is made so that it reflects the favourite state set above.
        View row = list.getAdapter().getView(0, null, list);
        View star = row.findViewById(R.id.msgFavoriteImgRight);
        assertEquals(View.VISIBLE, star.getVisibility());
        // The star offers removal, which asks for confirmation before acting.
        star.performClick();
        idle();
        tapMenu("Удалить из избранного");
        android.app.Dialog confirmation = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(find(confirmation.getWindow().getDecorView(), "Убрать из избранного?"));
        confirm();
        // After confirming, the linked mark and any positive-state message mark are gone, and the
        // star's layout is hidden.
        assertEquals(0, count(linkedLive, 1, 2, "Планёрка в 10"));
        assertEquals(0, count("SELECT COUNT(*) FROM MessageMarks WHERE MMK_SER = 1 AND MMK_NUM = 2 AND MMK_STATE > 0"));
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.msgFavoriteImgRightLayout).getVisibility());
    }
}
