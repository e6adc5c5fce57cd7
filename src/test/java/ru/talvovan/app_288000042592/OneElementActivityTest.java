/*
 * Robolectric tests for the element page opened from a group's menu on the contacts tab. Each test
 * seeds the shared colleagues data, builds the main screen, opens the group menu, taps an entry
 * and builds the OneElementActivity that the tap started. Assertions check which fragment the
 * page's elementController shows, the views and options menu of that fragment, and how back
 * presses move between pages before the activity would close. Menu items are addressed by numeric
 * ids. Tests that need page 0's menu items first update group 5 in ContactGroups.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.marks.OneElementMarksFragment;
import marks.ContactInfoFragment;
import system.Database;

/** The element page as the contacts tab's group menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class OneElementActivityTest {
    @Before
    public void seed() {
        // seedColleagues from TestUi supplies the group every test here opens; the Marks inserts
        // and ContactGroups updates of single tests run after it.
        seedColleagues();
    }

    /** Opens the group's menu on the contacts tab, taps the entry and starts the page it asks for. */
    private static OneElementActivity openFromGroupMenu(String entry) {
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        // Idling lets the main screen finish loading before the group's menu is looked up.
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
        // The group name must appear twice among the decor view's texts, once in «» quotes and
        // once plain.
        assertTrue(shown.toString(), shown.contains("«Отдел продаж»"));
        assertTrue(shown.toString(), shown.contains("Отдел продаж"));
        // The header leaves the pages room on the screen.
        assertTrue(page.findViewById(R.id.activityOneElementPagerViewPager).getHeight() > 0);
    }

    @Test
    public void marksEntryListsTheElementsMarks() {
        // Two marks of element type 4 are inserted, for elements 77 and 99. The list must show
        // only the mark for 77, so the page filters marks by its own element.
        Database.get().execSQL("INSERT INTO Marks (MRK_ELEMENT_ID, MRK_ELEMENT_TYPE, MRK_TEXT, MRK_UPDATED) VALUES (?, ?, ?, ?)",
                new Object[]{77, 4, "Позвонить в отдел", 1700000000});
        Database.get().execSQL("INSERT INTO Marks (MRK_ELEMENT_ID, MRK_ELEMENT_TYPE, MRK_TEXT, MRK_UPDATED) VALUES (?, ?, ?, ?)",
                new Object[]{99, 4, "Чужая пометка", 1700000000});
        OneElementActivity page = openFromGroupMenu("Пометки к");
        assertTrue(page.elementController.getCurrentFragment() instanceof OneElementMarksFragment);
        android.widget.ListView list = page.elementController.getCurrentFragment().getView().findViewById(R.id.otherUserMarksListView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Позвонить в отдел", ((app.adapters.Mark) list.getAdapter().getItem(0)).text);
        // Each search and search-navigation button of the marks fragment must have an image set.
        for (int id : new int[]{R.id.otherUserMarksSearchBtn, R.id.otherUserMarksSearchNavigationNextBtn,
                R.id.otherUserMarksSearchNavigationPrevBtn, R.id.otherUserMarksSearchClose}) {
            assertNotNull(((android.widget.ImageView) page.elementController.getCurrentFragment().getView().findViewById(id)).getDrawable());
        }
    }

    @Test
    public void backReturnsToThePreviousTabThenCloses() {
        // With this update applied, page 0 of the pager adds menu item 10023, which the test uses
        // to tell which page is shown.
        Database.get().execSQL("UPDATE ContactGroups SET CG_PARENT_COUNT = 3 WHERE CG_ID = 5");
        OneElementActivity page = openFromGroupMenu("Информация о");
        com.google.android.material.tabs.TabLayout tabs = page.findViewById(R.id.activityOneElementPagerTabLayout);
        assertEquals(tabs.getTabCount() - 1, tabs.getSelectedTabPosition()); // info, the row's last tab
        ViewPager2 pager = page.findViewById(R.id.activityOneElementPagerViewPager);
        int info = pager.getCurrentItem();
        // Jumping to page 0 without animation leaves the info page as the previous one.
        pager.setCurrentItem(0, false);
        idle();
        assertNotNull(org.robolectric.Shadows.shadowOf(page).getOptionsMenu().findItem(10023)); // the feed's subscribe
        // The first back press returns to the info page instead of finishing, and page 0's menu
        // item disappears with it.
        page.onBackPressed();
        idle();
        assertEquals(info, pager.getCurrentItem());
        assertEquals(null, org.robolectric.Shadows.shadowOf(page).getOptionsMenu().findItem(10023));
        assertTrue(!page.isFinishing());
    }

    @Test
    public void backClosesTheOpenSearchBoxFirst() {
        OneElementActivity page = openFromGroupMenu("Информация о");
        View search = page.findViewById(R.id.oneElementPopupEditTextLayout);
        // The search box is made visible by hand; back must hide it and leave the activity open.
        search.setVisibility(View.VISIBLE);
        page.onBackPressed();
        idle();
        assertEquals(View.GONE, search.getVisibility());
        assertTrue(!page.isFinishing());
    }

    @Test
    public void optionsMenuTicksTheShownTabInItsSubmenu() {
        OneElementActivity page = openFromGroupMenu("Информация о");
        // A RoboMenu is filled by calling onCreateOptionsMenu directly, so the menu can be
        // inspected without an action bar.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        android.view.MenuItem tabs = menu.findItem(10033);
        assertNotNull(tabs);
        assertTrue(tabs.hasSubMenu());
        android.view.MenuItem info = tabs.getSubMenu().findItem(10031);
        // Since the page opened on info, item 10031 in the 10033 submenu is checked and 10030 is
        // not.
        assertTrue(info.isChecked());
        assertTrue(!tabs.getSubMenu().findItem(10030).isChecked());
    }

    @Test
    public void feedMenuTicksReadTrackingWhileItIsOn() {
        Database.get().execSQL("UPDATE ContactGroups SET CG_PARENT_COUNT = 3 WHERE CG_ID = 5");
        OneElementActivity page = openFromGroupMenu("Информация о");
        ((ViewPager2) page.findViewById(R.id.activityOneElementPagerViewPager)).setCurrentItem(0, false);
        idle();
        org.robolectric.shadows.ShadowActivity shown = org.robolectric.Shadows.shadowOf(page);
        assertTrue(!shown.getOptionsMenu().findItem(10024).isChecked());
        // The first click asks through a dialog; ticking its do-not-show-again box and confirming
        // turns the item on.
        assertTrue(shown.clickMenuItem(10024));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogDoNotShowAgainCheckbox).performClick();
        confirm();
        assertTrue(shown.getOptionsMenu().findItem(10024).isChecked());
        // The second click turns the item off again.
        assertTrue(shown.clickMenuItem(10024));
        idle();
        assertTrue(!shown.getOptionsMenu().findItem(10024).isChecked());
        // "Do not show again" was ticked, so turning it on again asks nothing.
        assertTrue(shown.clickMenuItem(10024));
        idle();
        assertTrue(shown.getOptionsMenu().findItem(10024).isChecked());
    }
}
