/*
 * Robolectric tests of the WebDAV files screen, opened from the contacts tab's contact and group
 * menus against a local StandInServer holding a small file tree. seed fills the server and points
 * base_url at it. It also stores user id 1 and token "t1" and seeds the colleagues fixture, and
 * stopServer shuts the server down after each test. Listings arrive asynchronously, so listing
 * polls the adapter until the joined row texts match or about five seconds pass. tapRow, longPress
 * and tapPopupList each idle the main looper after acting. Folders show as a name with a trailing
 * "/", and files as a name with their size in bytes.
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
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import system.Database;

/** The files catalogue as the contacts tab's menus open it, over the stand-in WebDAV server, with its copy and download actions. */
@RunWith(RobolectricTestRunner.class)
public class WebDavPublicFilesActivityTest {
    /**
     * The expected shared-folder listing: the subfolder first, then plan.txt, whose four Cyrillic
     * letters take 8 bytes in UTF-8, joined by "; " as listing builds it.
     */
    private static final String SHARED = "архив+/; plan.txt (8 Б)";
    private server.StandInServer files;

    @Before
    public void seed() throws Exception {
        files = new server.StandInServer();
        // The shared folder holds plan.txt and the subfolder "архив+" containing a 3-byte file.
        files.putFile("users/1c/10/plan.txt", "план".getBytes("UTF-8"));
        files.putFile("users/1c/10/архив+/a.txt", new byte[3]);
        // cv.pdf lies in the folder that "Файлы пользователя" lists, and my.txt in the folder of
        // current user 1 that "Мои файлы" lists.
        files.putFile("users/10/cv.pdf", new byte[5]);
        files.putFile("users/1/my.txt", new byte[2]);
        // current_user_id and base_url decide which server and folders the screen requests. The
        // token t1 later appears as the sid parameter on opened file URLs. commit writes
        // synchronously, so both files are stored before any screen opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("App_Settings_Prefs_File", Context.MODE_PRIVATE).edit()
                .putInt("current_user_id", 1).putString("base_url", files.baseUrl()).putBoolean("common_files_enabled", true).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("auth_state", Context.MODE_PRIVATE).edit()
                .putString("account_token", "t1").commit();
        seedColleagues();
    }

    @After
    public void stopServer() {
        files.stop();
    }

    /** Taps the entry of the menu opened on the contacts tab and starts the files screen it asks for. */
    private static WebDavPublicFilesActivity open(ContactsMainMenuActivity main, String entry) {
        tapMenu(entry);
        return startedFrom(main, WebDavPublicFilesActivity.class);
    }

    private static WebDavPublicFilesActivity openFromContactMenu(String contact, String entry) throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppStartRunner.launch();
        openContactMenu(main, contact);
        return open(main, entry);
    }

    /** The shown listing as the rows' texts, once it reads `expected` (or after 5 s). */
    private static String listing(WebDavPublicFilesActivity screen, String expected) throws InterruptedException {
        ListView list = screen.findViewById(R.id.webdavPublicFilesListView);
        String rows = "";
        // Up to 100 rounds of 50 ms. The last reading is returned even if it never matched, so the
        // caller's assertEquals shows the actual rows.
        for (int i = 0; i < 100 && !rows.equals(expected); i++) {
            // Sleeping gives the background load time to finish, and idle then runs whatever it
            // posted to the main thread.
            Thread.sleep(50);
            idle();
            StringBuilder shown = new StringBuilder();
            // Rebuilt each round from the adapter's items, joined by "; " with no trailing
            // separator.
            for (int r = 0; r < list.getAdapter().getCount(); r++) shown.append(r > 0 ? "; " : "").append(list.getAdapter().getItem(r));
            rows = shown.toString();
        }
        return rows;
    }

    private static void tapRow(WebDavPublicFilesActivity screen, int position) {
        ((ListView) screen.findViewById(R.id.webdavPublicFilesListView)).performItemClick(null, position, position);
        idle();
    }

    @Test
    public void commonFilesEntryListsTheSharedFolderAndOpensAFile() throws Exception {
        WebDavPublicFilesActivity screen = openFromContactMenu("Анна", "Общие файлы с пользователем");
        assertEquals(SHARED, listing(screen, SHARED));
        // Row 1 is plan.txt. The view intent's URL is base_url, then "webdav/" and the file's
        // path, with the token appended as sid.
        tapRow(screen, 1);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(files.baseUrl() + "webdav/users/1c/10/plan.txt?sid=t1", opened.getDataString());
    }

    @Test
    public void userFilesEntryListsTheUsersOwnFolder() throws Exception {
        WebDavPublicFilesActivity screen = openFromContactMenu("Анна", "Файлы пользователя");
        assertEquals("cv.pdf (5 Б)", listing(screen, "cv.pdf (5 Б)"));
    }

    @Test
    public void myFilesEntryListsTheCurrentUsersFolder() throws Exception {
        // Борис is given user id 1, the current user, and made a member of group 5, so his contact
        // menu offers "Мои файлы".
        Database.get().execSQL("INSERT INTO ContactUsers (USR_ID, USR_NAME, USR_ONLINE) VALUES (?, ?, ?)", new Object[]{1, "Борис", 1});
        Database.get().execSQL("INSERT INTO ContactMembers (CM_GROUP_ID, CM_USER_ID) VALUES (?, ?)", new Object[]{5, 1});
        WebDavPublicFilesActivity screen = openFromContactMenu("Борис", "Мои файлы");
        assertEquals("my.txt (2 Б)", listing(screen, "my.txt (2 Б)"));
    }

    @Test
    public void subfolderOpensAndBackGoesUpThenCloses() throws Exception {
        WebDavPublicFilesActivity screen = openFromContactMenu("Анна", "Общие файлы с пользователем");
        listing(screen, SHARED);
        // Row 0 is the "архив+" folder; opening it lists its single file and shows the up-folder
        // bar.
        tapRow(screen, 0);
        assertEquals("a.txt (3 Б)", listing(screen, "a.txt (3 Б)"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout).getVisibility());
        // The first back returns to the parent listing and keeps the screen open. The second back,
        // at the top folder, finishes it.
        screen.onBackPressed();
        assertEquals(SHARED, listing(screen, SHARED));
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void groupFilesEntryClosesTheScreenForAGroupWithoutAFilesFolder() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppStartRunner.launch();
        openGroupMenu(main, "Коллеги");
        WebDavPublicFilesActivity screen = open(main, "Файлы «Отдел продаж»");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recreatedScreenStaysInTheOpenedSubfolder() throws Exception {
        WebDavPublicFilesActivity screen = openFromContactMenu("Анна", "Общие файлы с пользователем");
        listing(screen, SHARED);
        tapRow(screen, 0);
        android.os.Bundle state = new android.os.Bundle();
        // saveState is called directly on the live screen. The new instance is built with the
        // bundle and no intent, so the opened subfolder must come from the bundle alone.
        screen.saveState(state);
        WebDavPublicFilesActivity again = Robolectric.buildActivity(WebDavPublicFilesActivity.class)
                .setup(state).get();
        assertFalse(again.isFinishing());
        assertEquals("a.txt (3 Б)", listing(again, "a.txt (3 Б)"));
    }

    private static void longPress(ListView list, int position) {
        // Calls the long-click listener directly with a null view, then idles so the context menu
        // it opens is shown.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
    }

    /** Taps the entry of the shown list popup (its rows' own text views take no taps). */
    private static void tapPopupList(String title) {
        // getWindowViews gives the root views of all open windows, and the last one is taken as
        // the popup opened most recently.
        java.util.List<View> windows = org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                android.view.WindowManagerGlobal.getInstance(), "getWindowViews");
        ListView popup = listIn(windows.get(windows.size() - 1));
        for (int i = 0; i < popup.getCount(); i++) {
            // Every row whose item text equals the title is clicked, not only the first.
            if (title.equals(String.valueOf(popup.getItemAtPosition(i)))) popup.performItemClick(null, i, i);
        }
        idle();
    }

    /**
     * Depth-first search for the first ListView at or under view; returns null when there is none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void copyIntoAFolderWithThatNameAsksAndTakesAFreeName() throws Exception {
        WebDavPublicFilesActivity screen = openFromContactMenu("Анна", "Общие файлы с пользователем");
        ListView list = screen.findViewById(R.id.webdavPublicFilesListView);
        listing(screen, SHARED);
        // A long press on plan.txt followed by "Копировать" shows the copy/move bar. Pasting into
        // the same folder then finds the name already taken.
        longPress(list, 1);
        tapMenu("Копировать");
        View bar = screen.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        assertEquals(View.VISIBLE, bar.getVisibility());
        find(bar, "Вставить").performClick();
        idle();
        assertTrue(find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "В этой папке уже есть файл «plan.txt»") != null);
        // "Изменить имя" pastes the file under the next free name, plan (1).txt, and the bar hides
        // once the copy is done.
        tapMenu("Изменить имя");
        assertEquals("архив+/; plan (1).txt (8 Б); plan.txt (8 Б)", listing(screen, "архив+/; plan (1).txt (8 Б); plan.txt (8 Б)"));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void downloadedFileIsListedOpenedAndDeleted() throws Exception {
        forgetFileProviderRoots();
        WebDavPublicFilesActivity screen = openFromContactMenu("Анна", "Общие файлы с пользователем");
        ListView list = screen.findViewById(R.id.webdavPublicFilesListView);
        listing(screen, SHARED);
        longPress(list, 1);
        tapMenu("Скачать");
        // The download is expected under the folder the controller reports, keeping the file's
        // name.
        java.io.File saved = new java.io.File(controllers.DownloadedFilesController.getDownloadsDir(screen), "plan.txt");
        // The download runs in the background, so this waits up to 5 s for the file and then
        // settles before reading it.
        for (int i = 0; i < 100 && !saved.exists(); i++) Thread.sleep(50);
        settle();
        assertEquals("план", new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));

        screen.findViewById(R.id.webdavPublicFilesMenuBtn).performClick();
        idle();
        // The screen's menu button opens a popup list, and its "Загрузки" entry starts the
        // downloads screen.
        tapPopupList("Загрузки");
        WebDavDownloadedFilesActivity downloads = startedFrom(screen, WebDavDownloadedFilesActivity.class);
        ListView downloaded = downloads.findViewById(R.id.webdavDownloadedFilesListView);
        assertEquals("plan.txt (8 Б)", downloaded.getAdapter().getItem(0));
        downloaded.performItemClick(null, 0, 0);
        Intent opened = shadowOf(downloads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Opening the downloaded .txt sends a view intent typed text/plain.
        assertEquals("text/plain", opened.getType());

        // Delete-all asks for confirmation. Once confirmed, the file is removed from disk and the
        // empty-state layout shows.
        downloads.findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout).performClick();
        idle();
        confirm();
        assertFalse(saved.exists());
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.webdavDownloadedFilesNoItemsLayout).getVisibility());
    }
}
