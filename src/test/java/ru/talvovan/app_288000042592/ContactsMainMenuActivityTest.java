/*
 * Checks that the launcher starts on the main screen and that a start tab can be chosen through an
 * intent extra. The first test reads the tab count, the first title and the current tab key, then
 * watches the action bar's hide-offline item as the tab changes. The second builds the screen with
 * start_tab_activity set from buildStartTabKey.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsMainMenuActivityTest {
    @Test
    public void appStartsOnMainScreenWithFourTabs() throws Exception {
        // The Application built from the manifest is ApplicationCustom.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationCustom);
        ContactsMainMenuActivity activity = (ContactsMainMenuActivity) AppStartRunner.launch();
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Контакты", tabs.getTabAt(0).getText().toString());
        assertEquals("main:contacts", activity.getCurrentTab());

        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.action_hide_offline).isVisible());

        tabs.selectTab(tabs.getTabAt(2));
        // The tab key changes as soon as the tab is selected.
        assertEquals("main:all_marks", activity.getCurrentTab());
        TestUi.idle();
        // The menu is only updated after the looper runs, and the all_marks tab hides the
        // hide-offline item.
        assertFalse(menu.findItem(R.id.action_hide_offline).isVisible());
    }

    @Test
    public void startTabExtraOpensThatTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
                .putExtra("start_tab_activity", ContactsMainMenuActivity.buildStartTabKey("forums_last_fragment"));
        ContactsMainMenuActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        assertEquals("main:services", activity.getCurrentTab());
    }
}
