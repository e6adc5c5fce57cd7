/*
 * Posts a channel material end to end. seed() points the app settings at a new server object,
 * stores an account token and inserts a group row and a forum row tied to the same element, then
 * forces a session update. The first test goes from the group menu to the element page, through
 * its options menu to the material form, picks a photo and fills the type and text fields. It
 * waits for the form to finish, then checks both the fields and files the server recorded and the
 * row that the element page's feed shows. The second test starts the form with no channel and
 * expects it to close with a toast.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import system.Database;

/** Material of a channel, posted from the channel page's options menu to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AddTalvovanMaterialActivityTest {
    private server.StandInServer server;

    @Before
    public void seed() throws Exception {
        // A new server is made for each test and stopped in stop(). base_url and current_user_id
        // point the app at it.
        server = new server.StandInServer();
        RuntimeEnvironment.getApplication().getSharedPreferences("App_Settings_Prefs_File", Context.MODE_PRIVATE).edit()
                .putInt("current_user_id", 1).putString("base_url", server.baseUrl()).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("auth_state", Context.MODE_PRIVATE).edit()
                .putString("account_token", "t1").commit();
        // Group 6 stands for element 88 (type 4), a channel of the session.
        Database.get().execSQL("INSERT INTO ContactGroups (CG_ID, CG_NAME, CG_POS, CG_PARENT_TYPE, CG_PARENT_ID, CG_PARENT_NAME, CG_PARENT_COUNT)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{6, "Пресс-служба", 1, 4, 88, "Новости компании", 1});
        // The ids 4 and 88 here and in the group row reappear as the channel field 4:88 that the
        // server receives.
        Database.get().execSQL("INSERT INTO Forums (FRM_ID, FRM_OWNER_ID, FRM_GROUP_ID, FRM_ITEM_ID, FRM_NAME, FRM_START_URL)"
                + " VALUES (?, ?, ?, ?, ?, ?)", new Object[]{88, 4, 0, 0, "Новости компании", server.baseUrl()});
        app.animation.SessionManager.setForceUpdate(true); // the session's forums changed
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // decodes the picked photo
    public void channelPageMenuPostsAMaterialThatShowsInTheFeed() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppStartRunner.launch();
        openGroupMenu(main, "Пресс-служба");
        tapMenu("Информация о");
        OneElementActivity page = startedFrom(main, OneElementActivity.class);
        // The options menu is built into a RoboMenu, and its item 10034 is selected directly
        // rather than through the toolbar.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        assertEquals("Добавить материал", menu.findItem(10034).getTitle().toString());
        page.onOptionsItemSelected(menu.findItem(10034));
        AddTalvovanMaterialActivity form = startedFrom(page, AddTalvovanMaterialActivity.class);

        // The form's own header names the channel.
        assertEquals("Новости компании", ((android.widget.TextView) form.findViewById(R.id.AppBarUserName)).getText().toString());
        // A 4x4 PNG is written to the form's cache dir and returned as the picker's result, after
        // read permission has been granted.
        java.io.File picture = new java.io.File(form.getCacheDir(), "photo.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        form.findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout).performClick();
        android.content.Intent pick = org.robolectric.Shadows.shadowOf(form).getNextStartedActivityForResult().intent;
        org.robolectric.Shadows.shadowOf(form).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(picture)));
        form.findViewById(R.id.activityAddTalvovanMaterialTypeArticle).performClick();
        ((EditText) form.findViewById(R.id.activityAddTalvovanMaterialTitleEditText)).setText("Итоги года");
        ((EditText) form.findViewById(R.id.activityAddTalvovanMaterialMessageEditText)).setText("Рост продаж на [i]12%[/i]");
        // Submitting works in the background, so settle() is repeated up to 100 times until the
        // form finishes.
        form.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        for (int i = 0; i < 100 && !form.isFinishing(); i++) settle();

        assertTrue(form.isFinishing());
        // Exactly one material was posted: an article on channel 4:88, with a photo file part.
        assertEquals(1, server.materials.size());
        assertEquals("article", server.materials.get(0).fields.get("type"));
        assertEquals("4:88", server.materials.get(0).fields.get("channel"));
        assertTrue(server.materials.get(0).files.containsKey("photo"));
        ((ViewPager2) page.findViewById(R.id.activityOneElementPagerViewPager)).setCurrentItem(0, false);
        idle();
        ListView feed = page.elementController.getCurrentFragment().getView().findViewById(R.id.elementForumList);
        assertEquals(1, feed.getAdapter().getCount());
        // The row's text starts with the title and contains the message with its [i] tags removed.
        String shown = ((android.widget.TextView) find(row(feed, 0), "Итоги года")).getText().toString();
        assertTrue(shown, shown.startsWith("Итоги года") && shown.contains("Рост продаж на 12%"));
    }

    @Test
    public void withoutAChannelTheScreenSaysSoAndCloses() {
        // Built with no channel set up, the form finishes during setup and shows a toast.
        AddTalvovanMaterialActivity form = Robolectric.buildActivity(AddTalvovanMaterialActivity.class).setup().get();
        assertTrue(form.isFinishing());
        assertEquals("Необходимо задать канал", ShadowToast.getTextOfLatestToast());
    }
}
