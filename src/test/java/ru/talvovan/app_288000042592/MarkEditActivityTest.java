/*
 * Tests the mark editor: editing and creating marks, refusing an empty mark, deletion, colour,
 * reminders and their alarms, image attachments, in-text search, the link to a source message and
 * the options menu. Each test clears the database, inserts its marks and usually opens the editor
 * the way the marks tab does, from the intent that a row tap starts. Results are read back with
 * column, which returns one Marks column as a string, so numbers are compared as text such as "3"
 * or "-1". insertMark takes the mark id and text, then the colour and the reminder time in seconds
 * as its third and fourth arguments, as the colour and overdue tests show.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.talvovan.app_288000042592.utils.CameraUtils;
import ru.talvovan.app_288000042592.utils.FlowLayout;
import system.Database;

@RunWith(RobolectricTestRunner.class)
public class MarkEditActivityTest {
    @Before
    public void emptyDatabase() {
        Database.clear();
    }

    /** Opens the editor of mark `id` as the marks tab does on a row tap. */
    static MarkEditActivity openFromMarksTab() throws Exception {
        // Launches the app, switches to tab 2 (marks) and builds row 0 straight from the adapter,
        // so at least one mark must exist; clicking its text starts the editor, whose intent is
        // then replayed with open.
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppStartRunner.launch();
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        tabs.selectTab(tabs.getTabAt(2));
        settle();
        ListView list = main.findViewById(R.id.allMarksFragmentTotalMarksListView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkTextView).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return open(started);
    }

    private static MarkEditActivity open(Intent intent) throws Exception {
        // setup() drives the activity through create, start and resume before the test touches its
        // views.
        MarkEditActivity editor = Robolectric.buildActivity(MarkEditActivity.class, intent).setup().get();
        settle();
        return editor;
    }

    private static String column(String column, int id) {
        // The column name is joined into the SQL text, and only constant names are passed;
        // try-with-resources closes the cursor.
        try (Cursor c = Database.get().rawQuery("SELECT " + column + " FROM Marks WHERE MRK_ID = ?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private static void touchUp(View view) {
        long t = SystemClock.uptimeMillis();
        // A single ACTION_UP inside the view is how these tests open the spinners, whose choices
        // then appear as the latest dialog.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static File png(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a small real 40×30 PNG; PNG is lossless, so the quality value has no effect.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void saveWritesTheChangedTextAndReportsTheMark() throws Exception {
        insertMark(5, "текст", 0, 0, 0);
        // User 7 gives the mark's element a name, and the header must read "к Борис".
        Database.get().execSQL("INSERT INTO ContactUsers (USR_ID, USR_NAME) VALUES (?, ?)", new Object[]{7, "Борис"});
        MarkEditActivity editor = openFromMarksTab();
        // The editor's own header names the mark's element.
        assertEquals("к Борис", ((TextView) editor.findViewById(R.id.AppBarUserExStatus)).getText().toString());
        EditText text = editor.findViewById(R.id.activityMarkEditMarkText);
        assertEquals("текст", text.getText().toString());
        text.setText("новый текст");
        editor.findViewById(R.id.activityMarkEditBtnSave).performClick();
        assertEquals("новый текст", column("MRK_TEXT", 5));
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result carries the edited mark's id so that the caller can refresh that row.
        assertEquals(5, shadowOf(editor).getResultIntent().getIntExtra("mark_edit_increment_id_param", -1));
    }

    @Test
    public void saveOrBackCreatesANewMark() throws Exception {
        // Only an element is given and no mark id, so the editor creates a mark for user 7,
        // element "2:7".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkEditActivity.class)
                .putExtra("bundle_param_element", "2:7");
        MarkEditActivity editor = open(intent);
        ((EditText) editor.findViewById(R.id.activityMarkEditMarkText)).setText("с напоминанием");
        touchUp(editor.findViewById(R.id.activityMarkEditAlarmSpinner));
        // Reminder item 1 is one hour ahead: the stored time must be within 120 s of now plus
        // 3600.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        settle();
        editor.findViewById(R.id.activityMarkEditBtnSave).performClick();
        assertTrue(Math.abs(count("SELECT MRK_REMIND_TIME FROM Marks WHERE MRK_TEXT = 'с напоминанием'") - (System.currentTimeMillis() / 1000 + 3600)) < 120);
        assertNotNull(shadowOf((android.app.AlarmManager) editor.getSystemService(android.content.Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // Clearing between the two halves leaves the back-press mark as the only row for the query
        // below.
        Database.clear();

        editor = open(intent);
        ((EditText) editor.findViewById(R.id.activityMarkEditMarkText)).setText("новая пометка");
        // Unsaved text makes back ask first; confirming stores the mark with element type 2 and id
        // 7 from the "2:7" extra.
        editor.onBackPressed();
        assertEquals("Сохранить изменения в тексте пометки?", dialogText());
        confirm();
        settle();
        try (Cursor c = Database.get().rawQuery("SELECT MRK_TEXT, MRK_ELEMENT_TYPE, MRK_ELEMENT_ID FROM Marks", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("новая пометка", c.getString(0));
            assertEquals(2, c.getInt(1));
            assertEquals(7, c.getInt(2));
        }
        assertTrue(editor.isFinishing());
    }

    @Test
    public void emptyMarkCannotBeSaved() throws Exception {
        insertMark(5, "текст", 0, 0, 0);
        MarkEditActivity editor = openFromMarksTab();
        ((EditText) editor.findViewById(R.id.activityMarkEditMarkText)).setText("");
        editor.findViewById(R.id.activityMarkEditBtnSave).performClick();
        // With no text, no colour and no reminder the save is refused: the toast appears, the
        // stored text stays and the editor stays open.
        assertEquals("Надо задать текст, цвет или дату напоминания", ShadowToast.getTextOfLatestToast());
        assertEquals("текст", column("MRK_TEXT", 5));
        assertTrue(!editor.isFinishing());
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        insertMark(5, "текст", 0, 0, 0);
        MarkEditActivity editor = openFromMarksTab();
        editor.findViewById(R.id.activityMarkEditBtnDelete).performClick();
        assertEquals("Удалить пометку?", dialogText());
        confirm();
        settle();
        // Deletion sets MRK_STATE to -1 instead of removing the row.
        assertEquals("-1", column("MRK_STATE", 5));
        assertTrue(editor.isFinishing());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void colourFromTheSpinnerAndThePopup() throws Exception {
        insertMark(5, "текст", 1, 0, 0);
        MarkEditActivity editor = openFromMarksTab();
        Spinner colours = editor.findViewById(R.id.activityMarkEditFlagSpinner);
        // The spinners and the save button keep their words whole.
        assertEquals("Красный", shownTitle(colours).getText().toString());
        assertEquals(1, shownTitle(colours).getLineCount());
        assertEquals(1, shownTitle(editor.findViewById(R.id.activityMarkEditAlarmSpinner)).getLineCount());
        assertEquals(1, ((TextView) editor.findViewById(R.id.activityMarkEditBtnSave)).getLineCount());
        // Choosing colour 3 in the spinner is written at once, with no press of Save.
        touchUp(colours);
        colours.setSelection(3);
        settle();
        assertEquals("3", column("MRK_COLOR", 5));

        editor.findViewById(R.id.activityMarkEditMarkFlagColor).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((View) find(popup, "Синий").getParent()).performClick();
        settle();
        assertEquals("5", column("MRK_COLOR", 5));
    }

    @Test
    public void reminderIsSetAsAnAlarmAndCleared() throws Exception {
        insertMark(5, "текст", 0, 0, 0);
        MarkEditActivity editor = openFromMarksTab();
        touchUp(editor.findViewById(R.id.activityMarkEditAlarmSpinner));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(1);
        settle();
        int time = Integer.parseInt(column("MRK_REMIND_TIME", 5));
        assertTrue(Math.abs(time - (System.currentTimeMillis() / 1000 + 3600)) < 120);
        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) editor.getSystemService(android.content.Context.ALARM_SERVICE));
        // The alarm fires at the stored time in milliseconds, here time × 1000, with two seconds
        // of slack.
        assertEquals(time * 1000L, alarms.getNextScheduledAlarm().getTriggerAtMs(), 2000);

        touchUp(editor.findViewById(R.id.activityMarkEditAlarmSpinner));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's neutral button clears the reminder and stores 0.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals("0", column("MRK_REMIND_TIME", 5));
    }

    @Test
    public void overdueRowCancelsAndProlongs() throws Exception {
        // A reminder 60 s in the past makes the mark overdue, which shows the cancel-and-prolong
        // row.
        insertMark(5, "пора", 0, NOW_SECONDS - 60, 0);
        MarkEditActivity editor = openFromMarksTab();
        View row = editor.findViewById(R.id.activityMarkEditMarkAlarmCancelLayout);
        assertEquals(View.VISIBLE, row.getVisibility());
        // Exact alarms are allowed here so that prolonging can schedule its alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        editor.findViewById(R.id.activityMarkEditMarkAlarmProlongBtn).performClick();
        settle();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the list itself or a container holding it as its first
        // child.
        ListView items = menu instanceof ListView ? (ListView) menu : (ListView) ((ViewGroup) menu).getChildAt(0);
        shadowOf(items).performItemClick(0);
        settle();
        // Prolong item 0 moves the reminder to now plus 900 s, and the row hides because the mark
        // is no longer overdue.
        assertTrue(Math.abs(Integer.parseInt(column("MRK_REMIND_TIME", 5)) - (System.currentTimeMillis() / 1000 + 900)) < 120);
        assertEquals(View.GONE, row.getVisibility());

        editor.findViewById(R.id.activityMarkEditMarkAlarmCancelBtn).performClick();
        assertEquals("0", column("MRK_REMIND_TIME", 5));
    }

    @Test
    public void imagesFromGalleryAndCameraAreStoredWithTheText() throws Exception {
        forgetFileProviderRoots();
        insertMark(5, "текст", 0, 0, 0);
        MarkEditActivity editor = openFromMarksTab();
        // Granting read access lets the gallery choice start its pick intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        editor.findViewById(R.id.activityMarkEditAddImgBtn).performClick();
        tapMenu("Выбрать из галереи");
        settle();
        assertEquals(Intent.ACTION_PICK, shadowOf(editor).getNextStartedActivityForResult().intent.getAction());
        File picked = png(new File(editor.getFilesDir(), "picked.png"));
        // The gallery result is sent straight to the editor with request code 114 and the picked
        // file's URI.
        editor.onActivityResult(114, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        editor.findViewById(R.id.activityMarkEditAddImgBtn).performClick();
        tapMenu("Сделать снимок");
        settle();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(editor).getNextStartedActivityForResult().intent.getAction());
        // The camera path for request 12 must already hold an image when result 12 arrives, since
        // that result carries no data.
        png(new File(CameraUtils.getPathForRequest(12)));
        editor.onActivityResult(12, Activity.RESULT_OK, null);
        FlowLayout previews = editor.findViewById(R.id.activityMarkEditAttachmentsLayout);
        assertEquals(2, previews.getChildCount());

        ((ViewGroup) previews.getChildAt(1)).getChildAt(1).performClick();
        assertEquals("Удалить изображение?", dialogText());
        confirm();
        settle();
        assertEquals(1, previews.getChildCount());

        editor.findViewById(R.id.activityMarkEditBtnSave).performClick();
        String stored = column("MRK_TEXT", 5);
        // Attachments are stored as an [attachments] block of [img] URIs placed before the text.
        assertTrue(stored, stored.matches("\\[attachments\\]\\[img\\]file:[^\\[]+\\[/img\\]\\[/attachments\\]текст"));
        // "[attachments]" is 13 characters and "[img]" is 5, so the URI starts at index 18 and
        // runs to the first "[/img]".
        assertTrue(new File(Uri.parse(stored.substring(18, stored.indexOf("[/img]"))).getPath()).exists());
    }

    @Test
    public void searchTextIsFoundWithACounter() throws Exception {
        insertMark(5, "молоко и ещё Молоко", 0, 0, 0);
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppStartRunner.launch();
        // The intent is built by hand to give the editor a search text as global search would.
        Intent intent = new Intent(main, MarkEditActivity.class).putExtra("mark_increment_id", 5)
                .putExtra("bundle_param_element", "2:7").putExtra("mark_text", "молоко и ещё Молоко")
                .putExtra("mark_search_text", "молоко");
        MarkEditActivity editor = open(intent);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.markEditSearchLayout).getVisibility());
        // "молоко" occurs twice when case is ignored, so the counter shows the first of two hits.
        assertEquals("1 из 2", ((TextView) editor.findViewById(R.id.markEditSearchNavigationText)).getText().toString());

        ((EditText) editor.findViewById(R.id.markEditSearchText)).setText("хлеб");
        editor.findViewById(R.id.markEditSearchBtnDefault).performClick();
        // A search with no hit shows a toast.
        assertEquals("Ничего не найдено", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkToTheSourceMessageAndItsStar() throws Exception {
        insertMark(5, "текст", 0, 0, 0);
        // The mark points at feed item 3/4, and MarkLinks maps that item to message 11/12.
        Database.get().execSQL("UPDATE Marks SET MRK_SER = 3, MRK_NUM = 4, MRK_ITEM_TYPE = 'feed_msgs' WHERE MRK_ID = 5");
        Database.get().execSQL("INSERT INTO MarkLinks (MLK_SER, MLK_NUM, MLK_TYPE, MLK_MSG_SER, MLK_MSG_NUM) VALUES (3, 4, 'feed_msgs', 11, 12)");
        MarkEditActivity editor = openFromMarksTab();
        TextView link = editor.findViewById(R.id.activityMarkEditMarkGoToMesssageBtn);
        assertEquals("Перейти к источнику", link.getText().toString());
        link.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The link opens the linked message 11, not the mark's own ser 3.
        assertEquals(11, next.getIntExtra("forum_msg_ser_id", -1));

        editor.findViewById(R.id.activityMarkEditFavoriteImg).performClick();
        assertEquals("Убрать привязанное сообщение из избранных?", dialogText());
        confirm();
        settle();
        // Confirming removes the favourite, and MRK_ITEM_TYPE becomes empty.
        assertEquals("", column("MRK_ITEM_TYPE", 5));
    }

    @Test
    public void optionsMenuOffersTheMarkActions() throws Exception {
        seedColleagues();
        insertMark(5, "текст", 0, 0, 0);
        // Tying the mark to element 4:77 makes the menu title name the department.
        Database.get().execSQL("UPDATE Marks SET MRK_ELEMENT_TYPE = 4, MRK_ELEMENT_ID = 77");
        MarkEditActivity editor = openFromMarksTab();
        android.view.Menu menu = shadowOf(editor).getOptionsMenu();
        // The menu items are looked up by their numeric ids 10023 to 10025.
        assertEquals("Добавить изображение", menu.findItem(10024).getTitle().toString());
        assertEquals("Удалить пометку", menu.findItem(10025).getTitle().toString());
        assertEquals("Пометки к Отдел продаж", menu.findItem(10023).getTitle().toString());
        shadowOf(editor).clickMenuItem(10024);
        settle();
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Сделать снимок"));
        shadowOf(editor).clickMenuItem(10025);
        // Deleting from the menu asks first, as the delete button does, and confirming sets
        // MRK_STATE to -1.
        confirm();
        settle();
        assertEquals("-1", column("MRK_STATE", 5));
    }
}
