/*
 * Exercises the forum tab of department element 77: listing messages with quoted answers, writing
 * new messages and replies, editing with a change history, refusing an empty message, and the
 * add-channel screen. Each test seeds user 10 as the current user along with the colleagues, then
 * inserts its own Messages rows through insert. openForum reaches the page through the group menu
 * and forces the pager to its first page, which forumList then reads through the element
 * controller. write fills and submits the writing screen that the preceding tap started. The last
 * test also searches Forums rows, subscribes to one and loads the channel-creation page from a
 * server object.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import app.adapters.ForumMessage;
import app.adapters.ForumMsgAdapter;
import system.Database;

/** The forum tab of the department's page, writing and editing its messages, and adding a channel. */
@RunWith(RobolectricTestRunner.class)
public class ForumsTest {
    @Before
    public void seed() {
        Context context = RuntimeEnvironment.getApplication();
        // The new-message test expects MSG_AUTHOR_ID 10, the id stored here under current_user_id.
        context.getSharedPreferences("App_Settings_Prefs_File", Context.MODE_PRIVATE).edit().putInt("current_user_id", 10).commit();
        seedColleagues();
        Database.get().execSQL("UPDATE ContactGroups SET CG_PARENT_COUNT = ? WHERE CG_ID = ?", new Object[]{3, 5});
    }

    /**
     * Rows belong to element 77 of type 4, the same "4:77" pair other tests open, and have author
     * 10 and a fixed date. A root of -1, -1 makes a top-level message; a reply passes the ser and
     * num it answers, so insert(1, 2, 1, 1, …) answers message (1, 1).
     */
    private static void insert(int ser, int num, int rootSer, int rootNum, int flags, String subject, String text) {
        Database.get().execSQL("INSERT INTO Messages (MSG_SER, MSG_NUM, MSG_ELEMENT_ID, MSG_ELEMENT_TYPE, MSG_ROOT_SER, MSG_ROOT_NUM,"
                + " MSG_AUTHOR_ID, MSG_AUTHOR_NAME, MSG_FLAGS, MSG_SUBJECT, MSG_TEXT, MSG_DATE) VALUES (?, ?, 77, 4, ?, ?, 10, 'Анна', ?, ?, ?, 1700000000)",
                new Object[]{ser, num, rootSer, rootNum, flags, subject, text});
    }

    /** Opens the department's page from the group menu on its forum tab. */
    private static OneElementActivity openForum() {
        // The main activity is built directly, and idle() runs between steps so that each lookup
        // sees the finished result of the previous action.
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        idle();
        openGroupMenu(main, "Коллеги");
        tapMenu("Канал");
        OneElementActivity page = startedFrom(main, OneElementActivity.class);
        ((ViewPager2) page.findViewById(R.id.activityOneElementPagerViewPager)).setCurrentItem(0, false);
        idle();
        return page;
    }

    private static ListView forumList(OneElementActivity page) {
        // Reads the list from the controller's current fragment, so it is valid only while the
        // forum page is the one shown.
        return page.elementController.getCurrentFragment().getView().findViewById(R.id.elementForumList);
    }

    /** Sends the form of the writing screen with this subject and text. */
    private static OneForumMessageActivity write(OneElementActivity page, String subject, String text, boolean important) {
        // The caller must already have tapped something that starts the writing screen: new
        // message, answer or edit.
        OneForumMessageActivity writer = startedFrom(page, OneForumMessageActivity.class);
        ((TextView) writer.findViewById(R.id.oneForumMessageSubjectValue)).setText(subject);
        ((TextView) writer.findViewById(R.id.oneForumMessageText)).setText(text);
        ((CheckBox) writer.findViewById(R.id.oneForumMessageImportantCheckBox)).setChecked(important);
        // Returns the writer so tests can check whether it finished or read its caption.
        writer.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        idle();
        return writer;
    }

    @Test
    public void forumTabListsTheMessagesWithTheAnsweredOneQuoted() {
        insert(1, 1, -1, -1, 0, "Планёрка", "Во [b]вторник[/b]");
        // The second row answers message (1, 1), is flagged important and has an empty subject.
        insert(1, 2, 1, 1, ForumMessage.FLAG_IMPORTANT, "", "Буду");
        ListView list = forumList(openForum());
        assertTrue(list.getAdapter() instanceof ForumMsgAdapter);
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        // The subject and text are joined by a newline, and the [b] tags are shown as formatting
        // rather than as literal brackets.
        assertEquals("Планёрка\nВо вторник", ((TextView) first.findViewById(R.id.oneForumMsgStandardContentTextView)).getText().toString());
        assertEquals("Анна", ((TextView) first.findViewById(R.id.oneForumMsgContentSenderName)).getText().toString());
        View answer = row(list, 1);
        assertEquals(View.VISIBLE, answer.findViewById(R.id.oneForumMsgContentQuoteView).getVisibility());
        // The reply row quotes the answered message's text without its tags.
        assertEquals("Во вторник", ((TextView) answer.findViewById(R.id.oneForumMsgContentQuoteTextValue)).getText().toString());
    }

    @Test
    public void newMessageAndReplyAreStoredAndListed() {
        insert(1, 1, -1, -1, 0, "", "Во [b]вторник[/b] в 10:00");
        OneElementActivity page = openForum();
        page.elementController.getCurrentFragment().getView().findViewById(R.id.elementForumNewMessage).performClick();
        assertTrue(write(page, "Отчёт", "Готов к пятнице", true).isFinishing());
        // The checked important box must store FLAG_IMPORTANT, and the author must come from the
        // current user id.
        assertEquals(1, count("SELECT COUNT(*) FROM Messages WHERE MSG_ELEMENT_ID = 77 AND MSG_SUBJECT = 'Отчёт'"
                + " AND MSG_TEXT = 'Готов к пятнице' AND MSG_FLAGS = ? AND MSG_AUTHOR_ID = 10", ForumMessage.FLAG_IMPORTANT));
        ListView list = forumList(page);
        // Answering row 0 opens the writer as a reply, and its caption names the author and the
        // tag-free text of the answered message.
        row(list, 0).findViewById(R.id.oneForumMsgContentAnswerView).performClick();
        OneForumMessageActivity reply = write(page, "", "Я иду", false);
        assertEquals("Ответ на сообщение Анна: Во вторник в 10:00", ((TextView) reply.findViewById(R.id.oneForumMessageCaption)).getText().toString());
        assertEquals(1, count("SELECT COUNT(*) FROM Messages WHERE MSG_TEXT = 'Я иду' AND MSG_ROOT_SER = 1 AND MSG_ROOT_NUM = 1"));
        // The same adapter now holds three rows: the seeded message, the new one and the reply,
        // with the reply last at index 2.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Я иду", ((ForumMessage) list.getAdapter().getItem(2)).text);
    }

    @Test
    public void editKeepsTheEarlierVersionInTheChangeHistory() {
        insert(10, 5, -1, -1, 0, "План", "Старый текст");
        OneElementActivity page = openForum();
        ListView list = forumList(page);
        // The row's menu image opens a menu whose item tapMenu picks by its title.
        row(list, 0).findViewById(R.id.oneForumMsgContentMenuImg).performClick();
        idle();
        tapMenu("Изменить");
        write(page, "План", "Новый текст", false);
        // The edited message replaces row 0 in place instead of adding a row.
        assertEquals("Новый текст", ((ForumMessage) list.getAdapter().getItem(0)).text);
        row(list, 0).findViewById(R.id.oneForumMsgContentMenuImg).performClick();
        idle();
        tapMenu("История изменений");
        ForumOneMsgChangesActivity history = startedFrom(page, ForumOneMsgChangesActivity.class);
        // The count in the title is the number of earlier versions; one edit gives "(1)".
        assertEquals("История изменений (1)", history.getSupportActionBar().getTitle().toString());
        ListView versions = history.findViewById(R.id.forumMsgChangesListView);
        assertEquals(1, versions.getAdapter().getCount());
        // The stored version ends with the old subject and text joined by a newline.
        assertTrue(String.valueOf(versions.getAdapter().getItem(0)).endsWith("План\nСтарый текст"));
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        OneElementActivity page = openForum();
        page.elementController.getCurrentFragment().getView().findViewById(R.id.elementForumNewMessage).performClick();
        // A text of two spaces counts as empty, so the writer stays open, shows the toast and
        // stores nothing.
        OneForumMessageActivity writer = write(page, "Тема", "  ", false);
        assertTrue(!writer.isFinishing());
        assertEquals("Введите текст сообщения", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("SELECT COUNT(*) FROM Messages WHERE MSG_SUBJECT = 'Тема'"));
    }

    @Test
    public void addChannelSearchesTheKnownChannelsAndSubscribes() throws Exception {
        // Two channels owned by group 6; the search should match only the first.
        Database.get().execSQL("INSERT INTO Forums (FRM_ID, FRM_OWNER_ID, FRM_NAME, FRM_DESCRIPTION, FRM_START_URL) VALUES"
                + " (501, 6, 'Новости завода', 'Главное за день', 'https://news.example/'), (502, 6, 'Спорт', '', 'https://sport.example/')");
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_manage_forums);
        ManageForumsActivity screen = startedFrom(main, ManageForumsActivity.class);
        assertEquals("Добавить канал", screen.getSupportActionBar().getTitle().toString());
        TextView search = screen.findViewById(R.id.manageForumsSearchText);
        // A text with no match shows the nothing-available layout.
        search.setText("шахматы");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.manageForumsNothingAvailableLayout).getVisibility());
        // "новости" matches "Новости завода" whatever the letter case, while "Спорт" does not
        // match.
        search.setText("новости");
        ListView found = screen.findViewById(R.id.manageForumsCurrentSearchListView);
        assertEquals(1, found.getAdapter().getCount());
        // Tapping the hit opens a join dialog; with the subscription box checked, OK must add a
        // Services row for group 6 and item 501.
        found.performItemClick(null, 0, 0);
        android.app.Dialog join = ShadowDialog.getLatestDialog();
        ((CheckBox) join.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox)).setChecked(true);
        join.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
        assertEquals(1, count("SELECT COUNT(*) FROM Services WHERE SRV_GROUP_ID = 6 AND SRV_ITEM_ID = 501"));
        // A channel that has just been subscribed drops out of the search results.
        assertEquals(0, found.getAdapter().getCount());
        // The try/finally stops the server even when an assertion fails.
        server.StandInServer standIn = new server.StandInServer();
        try {
            // The base URL preference points the creation page at this server, so the WebView must
            // load baseUrl plus "channels/new".
            RuntimeEnvironment.getApplication().getSharedPreferences("App_Settings_Prefs_File", Context.MODE_PRIVATE).edit()
                    .putString("base_url", standIn.baseUrl()).commit();
            screen.findViewById(R.id.manageForumsAddBtnLayout).performClick();
            WebAddTalvovanOrgCommunityActivity add = startedFrom(screen, WebAddTalvovanOrgCommunityActivity.class);
            assertEquals("Создать новый канал", add.getSupportActionBar().getTitle().toString());
            String url = shadowOf((WebView) add.findViewById(R.id.webAppUrlWebView)).getLastLoadedUrl();
            assertEquals(standIn.baseUrl() + "channels/new", url);
            // Loading without a body returns the empty form; posting the form-encoded title
            // returns the confirmation text.
            assertTrue(load(url, null).contains("<form method=\"post\"><input name=\"title\""));
            assertTrue(load(url, "title=" + URLEncoder.encode("Шахматы", "UTF-8") + "&description=").contains("Канал создан"));
            // The server keeps the submitted fields under community id 101.
            assertEquals("Шахматы", standIn.communities.get(101).fields.get("title"));
        } finally {
            standIn.stop();
        }
    }
}
