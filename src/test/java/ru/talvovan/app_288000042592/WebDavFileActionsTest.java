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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Copy with its confirmation, and download with the downloaded files' screen, on the files screen. */
@RunWith(RobolectricTestRunner.class)
public class WebDavFileActionsTest {
    private server.StandInServer files;

    @Before
    public void seed() throws Exception {
        files = new server.StandInServer();
        files.putFile("users/1c/10/plan.txt", "план".getBytes("UTF-8"));
        files.putFile("users/1c/10/docs/a.txt", new byte[3]);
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

    private static WebDavPublicFilesActivity openSharedFiles() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppStartRunner.launch();
        openContactMenu(main, "Анна");
        tapMenu("Общие файлы с пользователем");
        return startedFrom(main, WebDavPublicFilesActivity.class);
    }

    /** The listing's rows once it has `count` of them (or after 5 s). */
    private static String listing(ListView list, int count) throws InterruptedException {
        for (int i = 0; i < 100 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(50);
            idle();
        }
        StringBuilder shown = new StringBuilder();
        for (int r = 0; r < list.getAdapter().getCount(); r++) shown.append(r > 0 ? "; " : "").append(list.getAdapter().getItem(r));
        return shown.toString();
    }

    private static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle();
    }

    /** Taps the entry of the shown list popup (its rows' own text views take no taps). */
    private static void tapPopupList(String title) {
        java.util.List<View> windows = org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                android.view.WindowManagerGlobal.getInstance(), "getWindowViews");
        ListView popup = listIn(windows.get(windows.size() - 1));
        for (int i = 0; i < popup.getCount(); i++) {
            if (title.equals(String.valueOf(popup.getItemAtPosition(i)))) popup.performItemClick(null, i, i);
        }
        idle();
    }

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
        WebDavPublicFilesActivity screen = openSharedFiles();
        ListView list = screen.findViewById(R.id.webdavPublicFilesListView);
        listing(list, 2);
        longPress(list, 1);
        tapMenu("Копировать");
        View bar = screen.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        assertEquals(View.VISIBLE, bar.getVisibility());
        find(bar, "Вставить").performClick();
        idle();
        assertTrue(find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "В этой папке уже есть файл «plan.txt»") != null);
        tapMenu("Изменить имя");
        assertEquals("docs/; plan (1).txt (8 Б); plan.txt (8 Б)", listing(list, 3));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void downloadedFileIsListedOpenedAndDeleted() throws Exception {
        WebDavPublicFilesActivity screen = openSharedFiles();
        ListView list = screen.findViewById(R.id.webdavPublicFilesListView);
        listing(list, 2);
        longPress(list, 1);
        tapMenu("Скачать");
        java.io.File saved = new java.io.File(controllers.DownloadedFilesController.getDownloadsDir(screen), "plan.txt");
        for (int i = 0; i < 100 && !saved.exists(); i++) Thread.sleep(50);
        settle();
        assertEquals("план", new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8"));

        screen.findViewById(R.id.webdavPublicFilesMenuBtn).performClick();
        idle();
        tapPopupList("Загрузки");
        WebDavDownloadedFilesActivity downloads = startedFrom(screen, WebDavDownloadedFilesActivity.class);
        ListView downloaded = downloads.findViewById(R.id.webdavDownloadedFilesListView);
        assertEquals("plan.txt (8 Б)", downloaded.getAdapter().getItem(0));
        downloaded.performItemClick(null, 0, 0);
        Intent opened = shadowOf(downloads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("text/plain", opened.getType());

        downloads.findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout).performClick();
        idle();
        confirm();
        assertFalse(saved.exists());
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.webdavDownloadedFilesNoItemsLayout).getVisibility());
    }
}
