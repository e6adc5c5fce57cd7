/*
 * Tests the global search screen reached from the search in the mark editor. The editor's text
 * opens the marks page, index 3, and searchOnTab switches to page 0 (users and elements), 1
 * (dialog messages) or 2 (channel messages) and types a query there. Pages are found through the
 * fragment tags that ViewPager2's FragmentStateAdapter assigns, "f" plus the position. Tapping a
 * hit starts an activity, and tapRow returns its intent so the tests can check the element and
 * message extras. The last test checks that back first returns to the previous tab and only then
 * closes the screen.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import system.Database;

@RunWith(RobolectricTestRunner.class)
public class GlobalSearchActivityTest {
    @Before
    public void emptyDatabase() {
        // Every test starts from an empty database, so the only rows are the ones it inserts; each
        // test inserts a mark, because opening the editor taps the first row of the marks tab.
        Database.clear();
    }

    /** Main screen, tab "Пометки", the mark's row, the editor's search: the text is sent to global search. */
    private static GlobalSearchActivity openFromMarkEditor(String text) throws Exception {
        // Reuses the marks-tab path from MarkEditActivityTest, which opens the editor of the first
        // listed mark.
        MarkEditActivity editor = MarkEditActivityTest.openFromMarksTab();
        editor.findViewById(R.id.activityMarkEditMarkSearchLayout).performClick();
        ((EditText) editor.findViewById(R.id.markEditSearchText)).setText(text);
        editor.findViewById(R.id.markEditSearchBtn).performClick();
        GlobalSearchActivity search = startedFrom(editor, GlobalSearchActivity.class);
        settle();
        return search;
    }

    private static View page(GlobalSearchActivity search, int position) {
        // FragmentStateAdapter tags each page's fragment "f" plus its item id, which by default is
        // the position.
        return search.getSupportFragmentManager().findFragmentByTag("f" + position).getView();
    }

    /** Selects the tab and types the text into its page's search box. */
    private static ListView searchOnTab(GlobalSearchActivity search, int tab, String text) throws Exception {
        TabLayout tabs = search.findViewById(R.id.globalSearchTabLayout);
        // The tab is selected and settled before the page is looked up, so its fragment already
        // exists; the page is fetched again after typing to read the refreshed list.
        tabs.selectTab(tabs.getTabAt(tab));
        settle();
        ((EditText) page(search, tab).findViewById(R.id.elementsSearchFragmentInput)).setText(text);
        settle();
        return page(search, tab).findViewById(R.id.elementsSearchFragmentList);
    }

    private static Intent tapRow(GlobalSearchActivity search, ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
        // Returns the intent of the activity started by the tap, or null when nothing was started.
        return shadowOf(search).getNextStartedActivity();
    }

    /**
     * Element type 2 with id 10 is a dialog with user 10, and type 4 with id 77 is the department
     * channel; these become the "2:10" and "4:77" extras below.
     */
    private static void insertMessage(int ser, int num, int elementId, int elementType, String text) {
        Database.get().execSQL("INSERT INTO Messages (MSG_SER, MSG_NUM, MSG_ELEMENT_ID, MSG_ELEMENT_TYPE, MSG_AUTHOR_NAME, MSG_TEXT, MSG_DATE)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{ser, num, elementId, elementType, "Анна", text, NOW_SECONDS});
    }

    @Test
    public void editorSearchOpensTheMarksTabWithItsHitsAndATapOpensTheMark() throws Exception {
        insertMark(5, "купить молоко", 0, 0, 0);
        insertMark(6, "позвонить", 0, 0, 0);
        GlobalSearchActivity search = openFromMarkEditor("молоко");
        // The editor's search lands on page 3, the marks page.
        assertEquals(3, ((ViewPager2) search.findViewById(R.id.globalSearchViewPager)).getCurrentItem());
        assertEquals("В пометках", ((TextView) search.findViewById(R.id.AppBarGlobalSearchAreaName)).getText().toString());
        ListView hits = page(search, 3).findViewById(R.id.elementsSearchFragmentList);
        // Only mark 5 contains "молоко", so exactly one hit is shown.
        assertEquals(1, hits.getCount());
        assertNotNull(find(row(hits, 0), "купить молоко"));

        Intent opened = tapRow(search, hits, 0);
        assertEquals(MarkEditActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(5, opened.getIntExtra("mark_increment_id", -1));
        // The opened editor gets both the mark id and the search text.
        assertEquals("молоко", opened.getStringExtra("mark_search_text"));
    }

    @Test
    public void contactsTabFindsUsersAndElementsAndOpensTheirPages() throws Exception {
        insertMark(5, "текст", 0, 0, 0);
        seedColleagues();
        GlobalSearchActivity search = openFromMarkEditor("текст");
        // The lowercase query "анна" finds user "Анна", so the match ignores letter case.
        ListView hits = searchOnTab(search, 0, "анна");
        assertEquals("Пользователя, организации, сообщества", ((TextView) search.findViewById(R.id.AppBarGlobalSearchAreaName)).getText().toString());
        assertEquals(1, hits.getCount());
        Intent opened = tapRow(search, hits, 0);
        assertEquals(OtherUserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2:10", opened.getStringExtra("bundle_param_element"));

        // A word fragment, "продаж", is enough to find the department element 77.
        hits = searchOnTab(search, 0, "продаж");
        opened = tapRow(search, hits, 0);
        assertEquals(OneElementActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("4:77", opened.getStringExtra("bundle_param_element"));
    }

    @Test
    public void messagesTabFindsDialogMessagesAndOpensTheChatAtTheMessage() throws Exception {
        insertMark(5, "текст", 0, 0, 0);
        insertMessage(31, 32, 10, 2, "Встреча завтра");
        insertMessage(41, 42, 77, 4, "Встреча отдела");
        GlobalSearchActivity search = openFromMarkEditor("текст");
        ListView hits = searchOnTab(search, 1, "встреча");
        // Both messages contain "Встреча", but the messages page keeps only the type-2 dialog
        // message.
        assertEquals(1, hits.getCount());
        Intent opened = tapRow(search, hits, 0);
        assertEquals(OtherUserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2:10", opened.getStringExtra("bundle_param_element"));
        // The message to scroll to is passed as "ser:num", here 31 and 32.
        assertEquals("31:32", opened.getStringExtra("msg_to_scroll_to_on_start"));
    }

    @Test
    public void channelsTabFindsChannelMessagesAndOpensTheFeedAtTheMessage() throws Exception {
        insertMark(5, "текст", 0, 0, 0);
        insertMessage(31, 32, 10, 2, "Встреча завтра");
        insertMessage(41, 42, 77, 4, "Встреча отдела");
        GlobalSearchActivity search = openFromMarkEditor("текст");
        ListView hits = searchOnTab(search, 2, "встреча");
        assertEquals(1, hits.getCount());
        assertEquals("В каналах", ((TextView) search.findViewById(R.id.AppBarGlobalSearchAreaName)).getText().toString());
        Intent opened = tapRow(search, hits, 0);
        assertEquals(OneElementActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("4:77", opened.getStringExtra("bundle_param_element"));
        // The channel page passes the message's ser and num as two separate int extras instead of
        // one string.
        assertEquals(41, opened.getIntExtra("forum_msg_ser_id", -1));
        assertEquals(42, opened.getIntExtra("forum_msg_num_id", -1));
    }

    @Test
    public void nothingFoundIsSaidAndBackReturnsToThePreviousTab() throws Exception {
        insertMark(5, "текст", 0, 0, 0);
        GlobalSearchActivity search = openFromMarkEditor("нет такого");
        // No mark contains the text, so the page shows its empty view.
        assertEquals(View.VISIBLE, page(search, 3).findViewById(R.id.elementsSearchFragmentEmpty).getVisibility());

        // Moving to page 1 puts page 3 in the back history; the first back returns there without
        // starting an activity, and the second back finishes the screen.
        searchOnTab(search, 1, "");
        search.onBackPressed();
        settle();
        assertEquals(3, ((ViewPager2) search.findViewById(R.id.globalSearchViewPager)).getCurrentItem());
        assertNull(shadowOf(search).getNextStartedActivity());
        search.onBackPressed();
        settle();
        assertTrue(search.isFinishing());
    }
}
