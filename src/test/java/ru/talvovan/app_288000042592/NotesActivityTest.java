/*
 * Robolectric tests for the notes screens. Each test starts from an emptied database, inserts note
 * rows directly with SQL, reaches the desktop through the main screen's options menu and, where
 * needed, reaches the editor by clicking the desktop list. Assertions read the Notes table back,
 * where the row with NT_HISTORY = 0 is the current version and each saved edit leaves NT_HISTORY =
 * 1 rows. They also read Robolectric shadows of toasts, started intents and the alarm manager. The
 * editor writes when it loses window focus, so every edit step calls onWindowFocusChanged(false)
 * before the table is read.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import system.Database;

@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {
    @Before
    public void emptyDatabase() {
        // Runs before every test so rows from one test cannot reach the next; the inserts and
        // counts below assume an empty Notes table.
        Database.clear();
    }

    /** A note as the notes table keeps it (current row). */
    private static void note(int id, int type, String name, String desktop, int sector, String text) {
        // NT_DATE is set 50 seconds and NT_CREATED 100 seconds before NOW_SECONDS, so the row was
        // created and then modified in the past.
        Database.get().execSQL("INSERT INTO Notes (NT_DATE, NT_NOTE_ID, NT_TYPE, NT_NAME, NT_DESKTOP, NT_TEXT, NT_CREATED, NT_SECTOR)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{NOW_SECONDS - 50, id, type, name, desktop, text, NOW_SECONDS - 100, sector});
    }

    private static String column(String column, int noteId) {
        // Reads one column of the current version of a note. The row must exist: moveToFirst's
        // result is not checked, and getString fails on an empty cursor. The column name is
        // concatenated into the SQL, so only fixed column names from these tests are passed.
        try (android.database.Cursor c = Database.get().rawQuery("SELECT " + column + " FROM Notes WHERE NT_NOTE_ID = ? AND NT_HISTORY = 0",
                new String[]{String.valueOf(noteId)})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** The notes desktop as the main screen's options menu opens it. */
    private static NotesActivity openDesktop() throws Exception {
        // The click on action_notes must be handled by the main screen's options menu before the
        // started NotesActivity is collected.
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppStartRunner.launch();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_notes));
        return startedFrom(main, NotesActivity.class);
    }

    /** Note 3 in the editor, opened from the desktop's list. */
    private static OneNoteActivity openNote() throws Exception {
        note(3, 0, "Покупки", "Дом", 0, "хлеб");
        NotesActivity desktop = openDesktop();
        ListView list = desktop.findViewById(R.id.notesDesktopListView);
        // With note 3 as the only row, position 0 is that note, so the editor opens with note_id
        // 3.
        list.performItemClick(null, 0, 0);
        return startedFrom(desktop, OneNoteActivity.class);
    }

    @Test
    public void desktopShowsTheNotesAndOpensThemByType() throws Exception {
        note(1, 1, "Сайт", "Работа", 0, "https://example.org/a b");
        note(2, 2, "Фото", "Работа", 1, "");
        note(3, 0, "Покупки", "Дом", 0, "хлеб");
        NotesActivity desktop = openDesktop();
        assertEquals("Заметки", String.valueOf(desktop.getSupportActionBar().getTitle()));
        ListView list = desktop.findViewById(R.id.notesDesktopListView);
        assertEquals(3, list.getAdapter().getCount());

        // With these three rows, the type 2 note sits at position 2 and the type 1 note at
        // position 1. The type 2 note is refused with a toast instead of opening anything.
        list.performItemClick(null, 2, 0);
        assertEquals("Формат изображение не поддерживается", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 0);
        Intent link = shadowOf(desktop).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The space in the stored URL arrives percent-encoded as %20 in the view intent.
        assertEquals("https://example.org/a%20b", link.getDataString());

        // Selecting a desktop tab hides the list. The Работа desktop holds notes in sectors 0 and
        // 1, and two dots are expected.
        find(desktop.findViewById(R.id.noteDesktopsTabsLayout), "Работа").performClick();
        idle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(2, ((android.view.ViewGroup) desktop.findViewById(R.id.notesDesktopDotsLayout)).getChildCount());
        View tile = find(desktop.findViewById(R.id.sectorsViewPager), "Сайт");
        // A long click on a sector tile opens the editor for that tile's note, here id 1.
        tile.performLongClick();
        assertEquals(1, startedFrom(desktop, OneNoteActivity.class).getIntent().getIntExtra("note_id", -1));
        Bundle state = new Bundle();
        // saveState records the selected desktop's name under tab_name.
        desktop.saveState(state);
        assertEquals("Работа", state.getString("tab_name"));
    }

    @Test
    public void noteEditsAreSavedWithHistoryAndTheReminderIsAnAlarm() throws Exception {
        OneNoteActivity screen = openNote();
        assertNotNull(find(screen.findViewById(R.id.oneNoteActivityMainLayout), "Тип: текст"));
        EditText text = screen.findViewById(R.id.oneNoteViewText);
        assertEquals("хлеб", text.getText().toString());
        text.setText("хлеб, молоко");
        // One edit saved this way updates the current row and leaves exactly one NT_HISTORY = 1
        // row for note 3.
        screen.onWindowFocusChanged(false);
        assertEquals("хлеб, молоко", column("NT_TEXT", 3));
        assertEquals(1, count("SELECT COUNT(*) FROM Notes WHERE NT_NOTE_ID = ? AND NT_HISTORY = 1", 3));

        Spinner alarm = screen.findViewById(R.id.activityOneNoteAlarmSpinner);
        long tapped = System.currentTimeMillis() / 1000; // not NOW_SECONDS: a loaded machine may reach this test minutes later
        // Spinner position 2 must set the reminder one hour ahead: NT_REMIND_TIME has to lie
        // within 120 seconds of tapped + 3600, so a tap at 1000 gives about 4600.
        alarm.getOnItemSelectedListener().onItemSelected(alarm, null, 2, 2);
        int time = Integer.parseInt(column("NT_REMIND_TIME", 3));
        assertTrue(Math.abs(time - (tapped + 3600)) < 120);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));
        // NT_REMIND_TIME is in seconds while the alarm trigger is in milliseconds, hence the
        // factor 1000.
        assertEquals(time * 1000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Cancelling resets NT_REMIND_TIME to 0, removes the scheduled alarm and hides the cancel
        // control itself.
        screen.findViewById(R.id.oneNoteActivityCancelAlarmLay).performClick();
        assertEquals("0", column("NT_REMIND_TIME", 3));
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(View.GONE, screen.findViewById(R.id.oneNoteActivityCancelAlarmLay).getVisibility());
    }

    @Test
    public void historyListsTheSavedVersionsAndReloadsOnAChange() throws Exception {
        OneNoteActivity screen = openNote();
        EditText text = screen.findViewById(R.id.oneNoteViewText);
        text.setText("хлеб, сыр");
        screen.onWindowFocusChanged(false);
        // The archive opens after one saved edit, so it lists one version, and that version
        // carries the edited text.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_one_note_archive));
        NoteArchiveActivity archive = startedFrom(screen, NoteArchiveActivity.class);
        assertEquals("История изменений Покупки", String.valueOf(archive.getSupportActionBar().getTitle()));
        ListView list = archive.findViewById(R.id.noteArchiveListView);
        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, 0);
        assertNotNull(find(row, "Имя: Покупки"));
        assertNotNull(find(row, "Текст: хлеб, сыр"));
        View content = row.findViewById(R.id.noteArchiveItemContentLayout);
        assertEquals(View.GONE, content.getVisibility());
        // Archive rows start collapsed; the drop button reveals their content.
        row.findViewById(R.id.noteArchiveItemDropBtn).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());

        // The archive screen stays open while the editor saves again. After idling, its list holds
        // two versions with the newest at position 0, so the list reloads on a change rather than
        // only when reopened.
        text.setText("хлеб, сыр, чай");
        screen.onWindowFocusChanged(false);
        idle();
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(find(row(list, 0), "Текст: хлеб, сыр, чай"));
    }

    @Test
    public void aNoteThatDoesNotExistIsToldAndTheScreenCloses() {
        Intent intent = new Intent().putExtra("note_id", 404);
        intent.setClassName("ru.talvovan.app_288000042592", OneNoteActivity.class.getName());
        // The editor is built directly with an id that matches no row in the emptied table.
        OneNoteActivity screen = Robolectric.buildActivity(OneNoteActivity.class, intent).setup().get();
        assertEquals("Заметка не найдена", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // Opening a missing id does not create it: the table stays empty.
        assertEquals(0, count("SELECT COUNT(*) FROM Notes"));
    }
}
