/*
 * Drives the marks tab of the main screen through Robolectric. Each test starts from an emptied
 * database, inserts marks with the TestUi helper, opens the third tab of the main activity and
 * reads the list, filter spinners, search bar and alarms strip from the tab container. Counts come
 * from the ListView adapter, read after settle() has let pending UI work run. The last test builds
 * a MarkListAdapter by hand to check row recycling and a null entry without going through the tab.
 */
package app.marks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.adapters.Mark;
import app.adapters.MarkListAdapter;
import model.ContactInfo;
import ru.talvovan.app_288000042592.AppStartRunner;
import ru.talvovan.app_288000042592.ContactsMainMenuActivity;
import ru.talvovan.app_288000042592.R;
import system.Database;

@RunWith(RobolectricTestRunner.class)
public class AllMarksFragmentTest {
    /**
     * Runs before each test, so marks inserted by one test never reach the counts asserted by
     * another.
     */
    @org.junit.Before
    public void emptyDatabase() {
        Database.clear();
    }

    /**
     * Launches the app, selects tab index 2 (the third tab) and settles before returning the
     * container, so the fragment's views exist when the caller looks them up by id.
     */
    private View openTab() throws Exception {
        ContactsMainMenuActivity activity = (ContactsMainMenuActivity) AppStartRunner.launch();
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        tabs.selectTab(tabs.getTabAt(2));
        settle();
        return activity.findViewById(R.id.main_tab_container);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void tabListsLiveMarksAndFiltersByColour() throws Exception {
        // The third mark passes -1 as its last argument and is left out of the list, so three
        // inserts give a count of 2; the first two differ only in their third argument.
        insertMark(1, "купить молоко", 0, 0, 0);
        insertMark(2, "позвонить", 2, 0, 0);
        insertMark(3, "удалена", 2, 0, -1);
        View tab = openTab();
        ListView list = tab.findViewById(R.id.allMarksFragmentTotalMarksListView);
        assertEquals(2, list.getAdapter().getCount());

        Spinner colour = tab.findViewById(R.id.allMarksFragmentColorFilter);
        // Both filter spinners must show their selected title on a single line.
        assertEquals(1, shownTitle(colour).getLineCount());
        assertEquals(1, shownTitle(tab.findViewById(R.id.allMarksFragmentReminderFilter)).getLineCount());
        // Spinner position 2 narrows the list from 2 rows to 1 and makes the drop-filters control
        // visible; clicking that control restores the count of 2.
        colour.setSelection(2);
        settle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.allMarksFragmentDropFiltersImgLayout).getVisibility());

        tab.findViewById(R.id.allMarksFragmentDropFiltersImgLayout).performClick();
        settle();
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void emptyTabSaysNoMarks() throws Exception {
        // With the database emptied, the tab shows its empty-state layout and caption in place of
        // rows.
        View tab = openTab();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.allMarksFragmentNoMarksTotalLayout).getVisibility());
        assertEquals("Нет пометок", ((TextView) tab.findViewById(R.id.allMarksFragmentNoMarksCaptionText)).getText().toString());
    }

    @Test
    public void searchShowsHitCounter() throws Exception {
        // The search text is upper case while the marks hold mixed case, so the match ignores
        // case: the two marks containing the word match and the third is filtered out.
        insertMark(1, "Купить молоко", 0, 0, 0);
        insertMark(2, "молоко и хлеб", 0, 0, 0);
        insertMark(3, "позвонить", 0, 0, 0);
        View tab = openTab();
        tab.findViewById(R.id.allMarksFragmentSearchBtnLay).performClick();
        ((EditText) tab.findViewById(R.id.allMarksFragmentSearchText)).setText("МОЛОКО");
        settle();
        ListView list = tab.findViewById(R.id.allMarksFragmentTotalMarksListView);
        assertEquals(2, list.getAdapter().getCount());
        TextView counter = tab.findViewById(R.id.allMarksFragmentSearchNavigationText);
        // The counter reads position out of total. Next moves it from 1 to 2 and previous back to
        // 1 with no settle in between, so navigation updates the text at once.
        assertEquals("1 из 2", counter.getText().toString());
        tab.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn).performClick();
        assertEquals("2 из 2", counter.getText().toString());
        tab.findViewById(R.id.allMarksFragmentSearchNavigationPrevBtn).performClick();
        assertEquals("1 из 2", counter.getText().toString());
        // Each icon in the search and filter bars must have a drawable set.
        for (int id : new int[]{R.id.allMarksFragmentSearchBtnFromFilters, R.id.allMarksFragmentSearchBtn, R.id.allMarksFragmentSearchClose,
                R.id.allMarksFragmentSearchNavigationNextBtn, R.id.allMarksFragmentSearchNavigationPrevBtn, R.id.allMarksFragmentDropFiltersImg}) {
            assertTrue(((android.widget.ImageView) tab.findViewById(id)).getDrawable() != null);
        }
    }

    @Test
    public void alarmsStripOpensDueReminders() throws Exception {
        // A reminder time one minute before NOW_SECONDS makes the mark due, and a due mark makes
        // the alarms strip visible.
        insertMark(1, "пора", 0, NOW_SECONDS - 60, 0);
        View tab = openTab();
        View strip = tab.findViewById(R.id.allMarksAlarmsLayout);
        assertEquals(View.VISIBLE, strip.getVisibility());
        strip.performClick();
        // The click is read back as the next activity started from the application. The intent
        // carries an extra asking that activity to open the reminder.
        Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("ru.talvovan.app_288000042592.AttentionOnActivity", started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("marks_try_open_reminder", false));
    }

    @Test
    public void aRecycledRowShowsItsOwnMarkAndANullEntryStillGetsARow() throws Exception {
        // The adapter is built by hand with mostly null collaborators. The list holds a mark with
        // a contact, a mark without one, and a null element.
        ContactsMainMenuActivity activity = (ContactsMainMenuActivity) AppStartRunner.launch();
        List<Mark> marks = Arrays.asList(
                new Mark(new ContactInfo(5, "Анна"), 1, "купить молоко", 0, 0, 0, NOW_SECONDS, 0, -1, 0, false, false, 1, 1),
                new Mark(null, 2, "позвонить", 0, 0, 0, NOW_SECONDS, 0, -1, 0, false, false, 1, 2),
                null);
        MarkListAdapter adapter = new MarkListAdapter(activity, marks, null, null, null, null, null, null, null, false);
        ListView parent = new ListView(activity);
        // Row 0 is inflated fresh and shows the contact's name. Row 1 reuses that view and must
        // show an empty name instead of keeping the name from row 0. Position 2 is null in the
        // list yet still gets a view.
        View row = adapter.getView(0, null, parent);
        assertEquals("Анна", ((TextView) row.findViewById(R.id.oneMarkElementTextView)).getText().toString());
        assertEquals("", ((TextView) adapter.getView(1, row, parent).findViewById(R.id.oneMarkElementTextView)).getText().toString());
        assertTrue(adapter.getView(2, null, parent) != null);
    }
}
