/*
 * Exercises the main screen's services tab under Robolectric: sort order, adding a service from an
 * address, moving and removing rows, the status icon's dialog, forum mode and a service with no
 * start page. Each test resets static state, seeds rows through TestUi.addService, ListItems or
 * direct SQL, and then opens the tab with TestUi.openServicesTab. Rows are read by asking the
 * list's adapter for a new view, so the checks do not rely on what the ListView has laid out.
 * Saved changes are checked by finishing the activity and opening the tab in a new one.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import items.ListItems;
import system.Database;

/** The services tab as the main screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTabTest {
    /** A service address; the screens only hand it to the web view, which loads nothing here. */
    private final String pageUrl = "http://127.0.0.1/app";

    /**
     * Both calls reset static state that outlives an activity, so rows and flags from an earlier
     * test in the same process do not carry over.
     */
    @Before
    public void clearState() {
        system.Database.clear();
        app.animation.SessionManager.setForceUpdate(true);
    }

    /**
     * The row comes from TestUi.row, so the name reflects the adapter's data at that position
     * right now.
     */
    private static String nameAt(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.serviceItemNameText)).getText().toString();
    }

    @Test
    public void listIsSortedByPriorityThenOrderAndEmptyListOffersAdding() throws Exception {
        ContactsMainMenuActivity main = openServicesTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.noServicesLayout).getVisibility());
        // The tab is opened again after seeding, because this instance loaded its list while the
        // database was still empty.
        main.finish();

        addService("Beta", pageUrl, 0, 1);
        addService("Alpha", pageUrl, 0, 2);
        // Higher priority sorts first, then lower order: Gamma (5, 3), then Beta (0, 1), then
        // Alpha (0, 2), as the assertions below expect.
        addService("Gamma", pageUrl, 5, 3);
        main = openServicesTab();
        ListView list = servicesList(main);
        assertEquals(View.GONE, main.findViewById(R.id.noServicesLayout).getVisibility());
        assertEquals("Gamma", nameAt(list, 0));
        assertEquals("Beta", nameAt(list, 1));
        assertEquals("Alpha", nameAt(list, 2));
    }

    @Test
    public void serviceAddedByAddressShowsAndStaysAfterRestart() throws Exception {
        ContactsMainMenuActivity main = openServicesTab();
        main.findViewById(R.id.servicesNoServicesAddServiceText).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The empty-list link starts AddApplicationActivity; the test builds it from that same
        // intent, as the system would.
        assertEquals(AddApplicationActivity.class.getName(), started.getComponent().getClassName());

        AddApplicationActivity add = Robolectric.buildActivity(AddApplicationActivity.class, started).setup().get();
        ((EditText) add.findViewById(R.id.addApplicationSearchText)).setText(pageUrl);
        ListView found = add.findViewById(R.id.addApplicationCurrentSearchListView);
        // Typing the full address gives exactly one search result, for that address.
        assertEquals(1, found.getAdapter().getCount());
        found.getAdapter().getView(0, null, found).findViewById(R.id.applicationItemClickLayout).performClick();
        // Clicking the result saves the service; the looper must run before the add screen is seen
        // finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(add.isFinishing());

        // The main activity that is still open already lists the new service, named by the
        // address's host.
        assertEquals("127.0.0.1", nameAt(servicesList(main), 0));
        main.finish();
        // A new main activity reads the service back from storage, so it outlasts a restart.
        assertEquals("127.0.0.1", nameAt(servicesList(openServicesTab()), 0));
    }

    @Test
    public void menuMovesServiceDown() throws Exception {
        addService("First", pageUrl, 0, 0);
        addService("Second", pageUrl, 0, 1);
        ContactsMainMenuActivity main = openServicesTab();
        ListView list = servicesList(main);
        row(list, 0).findViewById(R.id.serviceItemMenuImage).performClick();
        tapMenu("Переместить ниже");
        ShadowLooper.idleMainLooper();
        // The same list object is read before and after the move, so its adapter was updated in
        // place; the reopened tab then shows the order was also saved.
        assertEquals("Second", nameAt(list, 0));
        main.finish();
        assertEquals("First", nameAt(servicesList(openServicesTab()), 1));
    }

    @Test
    public void removeAsksFirstAndRemovingTheLastOffersAdding() throws Exception {
        addService("Drop", pageUrl, 0, 1);
        ContactsMainMenuActivity main = openServicesTab();
        ListView list = servicesList(main);
        row(list, 0).findViewById(R.id.serviceItemMenuImage).performClick();
        tapMenu("Удалить сервис");
        assertEquals("Удалить сервис?", dialogText());
        // Until the dialog is confirmed nothing is removed, so the adapter still holds the one
        // row.
        assertEquals(1, list.getAdapter().getCount());
        confirm();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, ListItems.getAll().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.noServicesLayout).getVisibility());
    }

    @Test
    public void statusIconOpensItemSettings() throws Exception {
        // Added through ListItems directly with owner and forum ids set; the status icon then
        // opens an AlertDialog whose message includes the service's address.
        ListItems.AppItem channel = new ListItems.AppItem(4, 7, "Docs", pageUrl);
        channel.ownerId = 4;
        channel.forumId = 7;
        ListItems.addItem(channel);
        ContactsMainMenuActivity main = openServicesTab();
        row(servicesList(main), 0).findViewById(R.id.serviceItemStatusImage).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(pageUrl));
    }

    @Test
    public void forumModeListsSessionForumsInTheirOrder() throws Exception {
        // With forum_mode on, the tab lists rows of the Forums table in place of the user's
        // services, so "Not shown" never appears.
        RuntimeEnvironment.getApplication().getSharedPreferences(system.AppSettings.PREFS_FILE, Context.MODE_PRIVATE)
                .edit().putBoolean("forum_mode", true).commit();
        addService("Not shown", pageUrl, 0, 0);
        // Zeta has position 0 and Alpha position 1; Zeta listed first shows that forums sort by
        // position, not by name.
        Database.get().execSQL("INSERT INTO Forums (FRM_ID, FRM_OWNER_ID, FRM_GROUP_ID, FRM_ITEM_ID, FRM_NAME,"
                + " FRM_START_URL, FRM_POSITION) VALUES (?, ?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{7, 4, 4, 7, "Zeta forum", pageUrl, 0, 8, 4, 4, 8, "Alpha forum", pageUrl, 1});
        ListView list = servicesList(openServicesTab());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Zeta forum", nameAt(list, 0));
        assertEquals("Alpha forum", nameAt(list, 1));
    }

    @Test
    public void serviceWithoutStartPageOpensNothing() throws Exception {
        // An empty start URL: tapping the row starts nothing and only raises a toast naming the
        // service's group and item ids.
        ListItems.AppItem empty = addService("Empty", "", 0, 0);
        ContactsMainMenuActivity main = openServicesTab();
        row(servicesList(main), 0).findViewById(R.id.serviceItemMainLayout).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(String.format("Не задана стартовая ссылка для сервиса (%d:%d)", empty.groupId, empty.itemId),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
