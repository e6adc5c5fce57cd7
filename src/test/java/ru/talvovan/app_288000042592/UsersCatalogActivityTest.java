/*
 * Robolectric tests of the users catalogue screen, reached through the contacts tab's group and
 * contact menus. Every test starts from the same seed: the colleagues fixture, plus Борис, an
 * offline user of "Склад" who is in no group, with the main screen already open on its contacts
 * tab. The entry path changes how adding behaves. Opened from a group's menu, the catalogue
 * carries a default group and adds straight into it. Opened from a contact's menu, the add button
 * first asks for a group in a dialog. userRow climbs from a shown name up to its row, so the
 * per-user buttons can be found by id.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import system.Database;

@RunWith(RobolectricTestRunner.class)
public class UsersCatalogActivityTest {
    /**
     * The main screen opened in seed; every catalogue here is started from it, and the add test
     * reads its contacts list at the end.
     */
    private ContactsMainMenuActivity main;

    /** Group 5 "Коллеги" with Анна; Борис of "Склад", offline, in no group. */
    @Before
    public void seed() throws Exception {
        seedColleagues();
        // Борис has no ContactMembers row, so he is the user the add tests can add and the one the
        // online filter must hide.
        Database.get().execSQL("INSERT INTO ContactUsers (USR_ID, USR_NAME, USR_COMPANY, USR_ONLINE) VALUES (?, ?, ?, ?)",
                new Object[]{11, "Борис", "Склад", 0});
        main = openMainTab("main:contacts");
    }

    /**
     * Taps the "Коллеги" group's catalogue entry and returns the catalogue activity that the tap
     * asked main to start.
     */
    private UsersCatalogActivity openFromGroupMenu() {
        openGroupMenu(main, "Коллеги");
        tapMenu("Справочник и добавление контактов");
        return startedFrom(main, UsersCatalogActivity.class);
    }

    private static View content(UsersCatalogActivity catalog) {
        return catalog.findViewById(android.R.id.content);
    }

    /** The row of the user in the shown catalogue list. */
    private static View userRow(UsersCatalogActivity catalog, String name) {
        // find returns the view that shows the name, which sits somewhere inside the row layout.
        View row = find(content(catalog), name);
        while (row.getId() != R.id.usersCatalogUserLayout) row = (View) row.getParent();
        return row;
    }

    @Test
    public void listsKnownUsersByCompanyUnderContactGroups() {
        UsersCatalogActivity catalog = openFromGroupMenu();
        // Headings for the contact group, for Борис's company, and for users without a company
        // must all appear alongside the user names.
        assertTrue(texts(content(catalog)).containsAll(java.util.Arrays.asList("Коллеги", "Склад", "Борис", "Без организации")));
    }

    @Test
    public void searchShowsMatchingUsersOrSaysNoneFound() {
        UsersCatalogActivity catalog = openFromGroupMenu();
        EditText search = catalog.findViewById(R.id.usersCatalogSearchText);
        // The query "скл" matches only Борис's company "Склад", giving one result row. While
        // results show, the full list is hidden.
        search.setText("скл");
        catalog.findViewById(R.id.usersCatalogBtnSearch).performClick();
        View results = catalog.findViewById(R.id.usersCatalogCurrentSearchListView);
        assertEquals(1, ((android.widget.ListView) results).getAdapter().getCount());
        assertEquals(View.GONE, catalog.findViewById(R.id.usersCatalogAvailableUsersFromDBListView).getVisibility());

        // The no-match message appears without another tap on the search button, so changing the
        // text alone reruns the search.
        search.setText("Вера");
        assertTrue(texts(content(catalog)).contains("Никого не найдено по запросу «Вера»"));
        // The global search button opens GlobalSearchActivity on its first page.
        catalog.findViewById(R.id.usersCatalogGlobalSearchBtn).performClick();
        GlobalSearchActivity global = startedFrom(catalog, GlobalSearchActivity.class);
        assertEquals(0, ((androidx.viewpager2.widget.ViewPager2) global.findViewById(R.id.globalSearchViewPager)).getCurrentItem());
        // Clearing the search text brings the full list back into view.
        catalog.findViewById(R.id.usersCatalogSearchTextClearImage).performClick();
        assertEquals(View.VISIBLE, catalog.findViewById(R.id.usersCatalogAvailableUsersFromDBListView).getVisibility());
    }

    @Test
    public void onlineFilterFromContactMenuHidesOfflineUsers() {
        // Entering from a contact's menu instead of a group menu gives a catalogue with no default
        // group.
        openContactMenu(main, "Анна");
        tapMenu("Справочник и добавление контактов");
        UsersCatalogActivity catalog = startedFrom(main, UsersCatalogActivity.class);
        // After tapping the "В сети" filter, idle lets the rebuilt list settle before its texts
        // are read.
        find(content(catalog), "В сети").performClick();
        idle();
        assertFalse(texts(content(catalog)).contains("Борис"));
        assertTrue(texts(content(catalog)).contains("Анна"));
    }

    @Test
    public void addToGroupAddsUserToDefaultGroupShownOnContactsTab() {
        openGroupMenu(main, "Коллеги");
        // This menu entry first shows a confirmation dialog, and its OK button starts the
        // catalogue.
        tapMenu(main.getString(R.string.action_add_user_contact_to_group_name));
        ShadowDialog.getLatestDialog().findViewById(R.id.addToContactsDialogBtnOk).performClick();
        UsersCatalogActivity catalog = startedFrom(main, UsersCatalogActivity.class);
        // The extra names the group that adds go to; the 5 after the colon is the seeded group's
        // id.
        assertEquals("-1:5", catalog.getIntent().getStringExtra("USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT"));

        View add = userRow(catalog, "Борис").findViewById(R.id.usersCatalogUserAddImg);
        // Анна is already a member of the group, so her row offers no add button.
        assertEquals(View.GONE, userRow(catalog, "Анна").findViewById(R.id.usersCatalogUserAddImg).getVisibility());
        add.performClick();
        idle();
        // A single tap, with no dialog, links user 11 (Борис) to group 5.
        assertEquals(1, count("SELECT COUNT(*) FROM ContactMembers WHERE CM_GROUP_ID = ? AND CM_USER_ID = ?", 5, 11));
        assertEquals("Пользователь добавлен в группу «Коллеги»", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The contacts list is read from main while the catalogue is still open, so the new member
        // is shown without returning to the tab.
        assertTrue(texts(contactsList(main)).contains("Борис"));
    }

    @Test
    public void rowOpensUserPageAndMenuOpensMessages() {
        UsersCatalogActivity catalog = openFromGroupMenu();
        // Tapping the row itself opens OtherUserActivity, and the 11 in the extra is Борис's
        // USR_ID.
        userRow(catalog, "Борис").performClick();
        Intent page = shadowOf(catalog).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("2:11", page.getStringExtra("bundle_param_element"));

        // The row's menu button opens a popup, and its messages entry starts a screen marked with
        // the action_messages_with_user string.
        userRow(catalog, "Борис").findViewById(R.id.usersCatalogUserMenuImg).performClick();
        idle();
        tapMenu(catalog.getString(R.string.action_messages_name));
        Intent messages = shadowOf(catalog).getNextStartedActivity();
        assertEquals(catalog.getString(R.string.action_messages_with_user), messages.getStringExtra("user_activity"));
    }

    @Test
    public void withoutDefaultGroupAddAsksForTheGroupThenOffersNoMoreAdd() {
        openContactMenu(main, "Анна");
        tapMenu("Справочник и добавление контактов");
        UsersCatalogActivity catalog = startedFrom(main, UsersCatalogActivity.class);
        // Without a default group, Борис's add button is shown, and tapping it opens a dialog to
        // pick the group before anything is written.
        View add = userRow(catalog, "Борис").findViewById(R.id.usersCatalogUserAddImg);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.addToContactsDialogBtnOk).performClick();
        idle();
        // After OK, Борис belongs to exactly one group, and his add button hides because he is now
        // a member.
        assertEquals(1, count("SELECT COUNT(*) FROM ContactMembers WHERE CM_USER_ID = ?", 11));
        assertEquals(View.GONE, userRow(catalog, "Борис").findViewById(R.id.usersCatalogUserAddImg).getVisibility());
    }
}
