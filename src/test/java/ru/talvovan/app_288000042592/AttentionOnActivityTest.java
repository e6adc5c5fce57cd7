/*
 * Exercises the marks list screen against rows written directly to the Marks table: reminder
 * filters, search navigation, opening the editor and deleting. The database is emptied before each
 * test, marks are added through insertMark, and start then builds the activity with the
 * marks_try_open_reminder extra and settles the looper. Counts are taken from the list's adapter,
 * so they reflect whatever the current filter and search let through.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.adapters.SpinnerItem;
import system.Database;

@RunWith(RobolectricTestRunner.class)
public class AttentionOnActivityTest {
    @org.junit.Before
    public void emptyDatabase() {
        // Starts every test from an empty database, so mark ids and counts depend only on what
        // that test inserts.
        Database.clear();
    }

    /**
     * The boolean goes in as marks_try_open_reminder; true is expected to preselect reminder
     * filter position 2.
     */
    private AttentionOnActivity start(boolean openReminder) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttentionOnActivity.class)
                .putExtra("marks_try_open_reminder", openReminder);
        AttentionOnActivity activity = Robolectric.buildActivity(AttentionOnActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Counts adapter rows, meaning the marks that pass the current filters and search, not the
     * rows in the table.
     */
    private static int listed(Activity activity) {
        return ((ListView) activity.findViewById(R.id.otherUserMarksListView)).getAdapter().getCount();
    }

    /**
     * Native graphics mode gives real text measurement, which the single-line title checks below
     * depend on.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void reminderExtraShowsActiveRemindersWithCounts() throws Exception {
        // The fourth argument is relative to NOW_SECONDS: one minute past, one hour ahead, and 0
        // for the third mark.
        insertMark(1, "пора", 0, NOW_SECONDS - 60, 0);
        insertMark(2, "потом", 0, NOW_SECONDS + 3600, 0);
        insertMark(3, "без напоминания", 3, 0, 0);
        AttentionOnActivity activity = start(true);
        Spinner status = activity.findViewById(R.id.otherUserMarksReminderFilter);
        assertEquals(2, status.getSelectedItemPosition());
        assertEquals(1, shownTitle(status).getLineCount());
        assertEquals(1, shownTitle(activity.findViewById(R.id.otherUserMarksColorFilter)).getLineCount());
        // With the extra set, filter position 2 lists exactly one of the three marks.
        assertEquals(1, listed(activity));
        // Item 0's details count one set and one active reminder for these three marks.
        assertEquals("установлено: 1, активно: 1", ((SpinnerItem) status.getItemAtPosition(0)).details);

        status.setSelection(1);
        settle();
        assertEquals(1, listed(activity));
        ((Spinner) activity.findViewById(R.id.otherUserMarksReminderFilter)).setSelection(0);
        settle();
        // Position 0 applies no reminder filter, so all three inserted marks are listed.
        assertEquals(3, listed(activity));
    }

    @Test
    public void anEditedMarkKeepsTheReminderFilterThatStillHoldsIt() throws Exception {
        insertMark(1, "пора", 3, NOW_SECONDS - 60, 0);
        AttentionOnActivity activity = start(true);
        ListView list = activity.findViewById(R.id.otherUserMarksListView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkTextView).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivers the editor's OK result with mark 1's id, as if that mark had just been edited.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("mark_edit_increment_id_param", 1));
        settle();
        // The edited mark still falls under the reminder filter, so position 2 is kept rather than
        // reset.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.otherUserMarksReminderFilter)).getSelectedItemPosition());
    }

    @Test
    public void searchCountsHitsAndMovesBetweenThem() throws Exception {
        insertMark(1, "Отчёт за май", 0, 0, 0);
        insertMark(2, "отчёт за июнь", 0, 0, 0);
        insertMark(3, "встреча", 0, 0, 0);
        AttentionOnActivity activity = start(false);
        activity.findViewById(R.id.otherUserMarksSearchBtnLay).performClick();
        ((EditText) activity.findViewById(R.id.otherUserMarksSearchText)).setText("ОТЧЁТ");
        settle();
        assertEquals(2, listed(activity));
        TextView counter = activity.findViewById(R.id.otherUserMarksSearchNavigationText);
        assertEquals("1 из 2", counter.getText().toString());
        activity.findViewById(R.id.otherUserMarksSearchNavigationNextBtn).performClick();
        settle();
        // Next moves the counter from "1 из 2" to "2 из 2"; the list still shows both hits.
        assertEquals("2 из 2", counter.getText().toString());
    }

    @Test
    public void rowTapOpensEditorAndDeleteAsksFirst() throws Exception {
        insertMark(4, "удалить меня", 0, 0, 0);
        insertMark(5, "оставить", 0, 0, 0);
        AttentionOnActivity activity = start(false);
        ListView list = activity.findViewById(R.id.otherUserMarksListView);
        // Row index 1 is mark 4, as the editor extra below confirms, so mark 5 comes first in the
        // list.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.oneMarkTextView).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("ru.talvovan.app_288000042592.MarkEditActivity", started.getComponent().getClassName());
        assertEquals(4, started.getIntExtra("mark_increment_id", -1));

        row.findViewById(R.id.oneMarkMenuBtn).performClick();
        settle();
        tapMenu("Удалить");
        settle();
        assertEquals("Удалить пометку?", dialogText());
        confirm();
        settle();
        // The deleted mark stays in Marks with MRK_STATE -1 rather than being removed, while the
        // list drops to the one remaining mark.
        assertEquals(-1, count("SELECT MRK_STATE FROM Marks WHERE MRK_ID = 4"));
        assertEquals(1, listed(activity));
    }
}
