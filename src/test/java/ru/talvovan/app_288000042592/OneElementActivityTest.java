package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.marks.OneElementMarksFragment;
import marks.ContactInfoFragment;
import system.Database;

/** The element page as the contacts tab's group menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class OneElementActivityTest {
    @Before
    public void seed() {
        seedColleagues();
    }

    /** Opens the group's menu on the contacts tab, taps the entry and starts the page it asks for. */
    private static OneElementActivity openFromGroupMenu(String entry) {
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        idle();
        openGroupMenu(main, "Коллеги");
        tapMenu(entry);
        return startedFrom(main, OneElementActivity.class);
    }

    @Test
    public void infoEntryOpensThePageOnItsInfoSection() {
        OneElementActivity page = openFromGroupMenu("Информация о");
        assertTrue(page.elementController.getCurrentFragment() instanceof ContactInfoFragment);
        ArrayList<String> shown = texts(page.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("«Отдел продаж»"));
        assertTrue(shown.toString(), shown.contains("Отдел продаж"));
        // The header leaves the pages room on the screen.
        assertTrue(page.findViewById(R.id.activityOneElementPagerViewPager).getHeight() > 0);
    }

    @Test
    public void marksEntryListsTheElementsMarks() {
        Database.get().execSQL("INSERT INTO Marks (MRK_ELEMENT_ID, MRK_ELEMENT_TYPE, MRK_TEXT, MRK_UPDATED) VALUES (?, ?, ?, ?)",
                new Object[]{77, 4, "Позвонить в отдел", 1700000000});
        Database.get().execSQL("INSERT INTO Marks (MRK_ELEMENT_ID, MRK_ELEMENT_TYPE, MRK_TEXT, MRK_UPDATED) VALUES (?, ?, ?, ?)",
                new Object[]{99, 4, "Чужая пометка", 1700000000});
        OneElementActivity page = openFromGroupMenu("Пометки к");
        assertTrue(page.elementController.getCurrentFragment() instanceof OneElementMarksFragment);
        android.widget.ListView list = page.elementController.getCurrentFragment().getView().findViewById(R.id.otherUserMarksListView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Позвонить в отдел", ((app.adapters.Mark) list.getAdapter().getItem(0)).text);
    }

    @Test
    public void backReturnsToThePreviousTabThenCloses() {
        Database.get().execSQL("UPDATE ContactGroups SET CG_PARENT_COUNT = 3 WHERE CG_ID = 5");
        OneElementActivity page = openFromGroupMenu("Информация о");
        com.google.android.material.tabs.TabLayout tabs = page.findViewById(R.id.activityOneElementPagerTabLayout);
        assertEquals(tabs.getTabCount() - 1, tabs.getSelectedTabPosition()); // info, the row's last tab
        ViewPager2 pager = page.findViewById(R.id.activityOneElementPagerViewPager);
        int info = pager.getCurrentItem();
        pager.setCurrentItem(0, false);
        idle();
        assertNotNull(org.robolectric.Shadows.shadowOf(page).getOptionsMenu().findItem(10023)); // the feed's subscribe
        page.onBackPressed();
        idle();
        assertEquals(info, pager.getCurrentItem());
        assertEquals(null, org.robolectric.Shadows.shadowOf(page).getOptionsMenu().findItem(10023));
        assertTrue(!page.isFinishing());
    }

    /** Opens the group's feed tab with the messages given as (ser, num, author, text). */
    private static android.widget.ListView openFeed(Object[]... rows) {
        Database.get().execSQL("UPDATE ContactGroups SET CG_PARENT_COUNT = ? WHERE CG_ID = ?", new Object[]{3, 5});
        for (Object[] row : rows) {
            Database.get().execSQL("INSERT INTO Messages (MSG_SER, MSG_NUM, MSG_ELEMENT_ID, MSG_ELEMENT_TYPE, MSG_AUTHOR_ID, MSG_AUTHOR_NAME,"
                    + " MSG_TEXT, MSG_DATE) VALUES (?, ?, 77, 4, 10, ?, ?, 1700000000)", row);
        }
        OneElementActivity page = openFromGroupMenu("Канал");
        ((ViewPager2) page.findViewById(R.id.activityOneElementPagerViewPager)).setCurrentItem(0, false);
        idle();
        assertTrue(page.elementController.getCurrentFragment() instanceof app.marks.ElementFragment);
        return page.elementController.getCurrentFragment().getView().findViewById(R.id.messagesFragmentList);
    }

    @Test
    public void feedTabRendersTheMarkupOfTheStoredMessages() {
        android.widget.ListView list = openFeed(new Object[]{1, 2, "Анна", "[quote msgid=1:1;date=1700000000]Вчера[/quote]"
                + "[i]Планёрка[/i] в [color=#a00000]10[/color]\r\n[files_json]{\"files\":[{\"file_name\":\"план.pdf\","
                + "\"file_url\":\"/files/plan.pdf\",\"file_size\":2048}]}[/files_json]"});
        View row = list.getAdapter().getView(0, null, list);
        CharSequence text = ((TextView) row.findViewById(R.id.msgText)).getText();
        assertTrue(text.toString(), text.toString().startsWith("Планёрка в 10"));
        android.text.Spanned spanned = (android.text.Spanned) text;
        android.text.style.StyleSpan italic = spanned.getSpans(0, 3, android.text.style.StyleSpan.class)[0];
        assertEquals(android.graphics.Typeface.ITALIC, italic.getStyle());
        assertEquals("Планёрка", text.subSequence(spanned.getSpanStart(italic), spanned.getSpanEnd(italic)).toString());
        assertEquals(0xFFA00000, spanned.getSpans(11, 12, android.text.style.ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals("Вчера", ((TextView) row.findViewById(R.id.messageContentQuoteTextValue)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.messageContentQuoteView).getVisibility());
        assertEquals("план.pdf", ((TextView) row.findViewById(R.id.fileAttachmentInListFileNameText)).getText().toString());
        assertEquals("(2.0 КБ)", ((TextView) row.findViewById(R.id.fileAttachmentInListFileSizeText)).getText().toString());
    }

    @Test
    public void messageMenuAddsToFavouritesAndTheStarRemovesAfterConfirmation() {
        android.widget.ListView list = openFeed(new Object[]{1, 2, "Анна", "[quote msgid=1:1;date=1700000000]Вчера[/quote]Планёрка в 10"});
        list.getAdapter().getView(0, null, list).findViewById(R.id.msgContextMenuImg).performClick();
        idle();
        tapMenu("Добавить в избранное");
        String linkedLive = "SELECT COUNT(*) FROM Marks m JOIN MarkLinks l ON l.MLK_SER = m.MRK_SER AND l.MLK_NUM = m.MRK_NUM"
                + " WHERE l.MLK_TYPE = 'msgs_with_user' AND l.MLK_MSG_SER = ? AND l.MLK_MSG_NUM = ? AND l.MLK_LINKED = 1"
                + " AND m.MRK_STATE >= 0 AND m.MRK_ELEMENT_ID = 77 AND m.MRK_TEXT = ?";
        assertEquals(1, count(linkedLive, 1, 2, "Планёрка в 10"));
        View row = list.getAdapter().getView(0, null, list);
        View star = row.findViewById(R.id.msgFavoriteImgRight);
        assertEquals(View.VISIBLE, star.getVisibility());
        star.performClick();
        idle();
        tapMenu("Удалить из избранного");
        Dialog confirmation = ShadowDialog.getLatestDialog();
        assertNotNull(find(confirmation.getWindow().getDecorView(), "Убрать из избранного?"));
        confirm();
        assertEquals(0, count(linkedLive, 1, 2, "Планёрка в 10"));
        assertEquals(0, count("SELECT COUNT(*) FROM MessageMarks WHERE MMK_SER = 1 AND MMK_NUM = 2 AND MMK_STATE > 0"));
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.msgFavoriteImgRightLayout).getVisibility());
    }

    @Test
    public void backClosesTheOpenSearchBoxFirst() {
        OneElementActivity page = openFromGroupMenu("Информация о");
        View search = page.findViewById(R.id.oneElementPopupEditTextLayout);
        search.setVisibility(View.VISIBLE);
        page.onBackPressed();
        idle();
        assertEquals(View.GONE, search.getVisibility());
        assertTrue(!page.isFinishing());
    }

    @Test
    public void optionsMenuTicksTheShownTabInItsSubmenu() {
        OneElementActivity page = openFromGroupMenu("Информация о");
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        android.view.MenuItem tabs = menu.findItem(10033);
        assertNotNull(tabs);
        assertTrue(tabs.hasSubMenu());
        android.view.MenuItem info = tabs.getSubMenu().findItem(10031);
        assertTrue(info.isChecked());
        assertTrue(!tabs.getSubMenu().findItem(10030).isChecked());
    }
}
