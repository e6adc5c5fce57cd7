/*
 * Tests communities against a local server from server.StandInServer, whose communities map shows
 * what the app sent. Before each test the server starts, the app preferences receive
 * current_user_id 1 and the server's base_url, and the main screen is built; after each test the
 * server stops. create runs the creation wizard to its done page and rename carries on from there
 * to the unique-name screen; tests chain these, and the first community made is expected under id
 * 101 with unique name community-101. The last two tests open a channel page from the Коллеги
 * group's menu, then follow a feed link and use the join dialog.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Communities from the main screen's menu: create, unique name, invite; the id look-up of their links; the join dialog. */
@RunWith(RobolectricTestRunner.class)
public class CommunitiesTest {
    /**
     * A fresh server per test, started in start and stopped in stop.
     */
    private server.StandInServer server;
    private ContactsMainMenuActivity main;

    @Before
    public void start() throws Exception {
        server = new server.StandInServer();
        // base_url is written before the main screen is built, so its requests use this server's
        // address.
        RuntimeEnvironment.getApplication().getSharedPreferences("App_Settings_Prefs_File", Context.MODE_PRIVATE).edit()
                .putInt("current_user_id", 1).putString("base_url", server.baseUrl()).commit();
        main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        idle();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Runs the wizard from the main menu: a new community named `name`; returns the screen on its done page. */
    private CreateTalvovanCommunityActivity create(String name) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_create_community);
        CreateTalvovanCommunityActivity wizard = startedFrom(main, CreateTalvovanCommunityActivity.class);
        // A community type is picked before the name and description fields are filled in.
        wizard.findViewById(R.id.talvovanCreateCommnunityNewTypeText).performClick();
        ((EditText) wizard.findViewById(R.id.talvovanCreateCommunityNameEditText)).setText(name);
        ((EditText) wizard.findViewById(R.id.talvovanCreateCommunityDescriptionEditText)).setText("Для своих");
        wizard.findViewById(R.id.talvovanCreateCommunityOkText).performClick();
        // The OK click sends to the server; settle waits for the reply before the done page is
        // checked.
        settle();
        return wizard;
    }

    @Test
    public void wizardCreatesTheCommunityOnTheServerAndShowsItsAddress() throws Exception {
        CreateTalvovanCommunityActivity wizard = create("Клуб бегунов");
        // The first community created on a fresh server is looked up under id 101.
        server.StandInServer.Community made = server.communities.get(101);
        assertEquals("Клуб бегунов", made.fields.get("title"));
        assertEquals("Для своих", made.fields.get("description"));
        // Sent fields are kept as strings, so free_access arrives as "1".
        assertEquals("1", made.fields.get("free_access"));
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.bizonbizonCreateCommunityDoneScrollView).getVisibility());
        // The done page's address ends with the default unique name, community-101.
        assertTrue(((TextView) wizard.findViewById(R.id.bizonbizonCreateCommunityDoneUrlText)).getText().toString()
                .endsWith("channels.example/community-101"));
    }

    /** From the done page: the unique-name screen with `name` typed in and sent. */
    private static ChangeTalvovanCommunityNameActivity rename(CreateTalvovanCommunityActivity wizard, String name) throws Exception {
        wizard.findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange).performClick();
        // The rename button starts its screen for result, and the test builds that screen from the
        // recorded intent.
        Intent started = shadowOf(wizard).getNextStartedActivityForResult().intent;
        ChangeTalvovanCommunityNameActivity screen = Robolectric.buildActivity(ChangeTalvovanCommunityNameActivity.class, started).setup().get();
        ((EditText) screen.findViewById(R.id.talvovanChangeCommunityNameEditText)).setText(name);
        screen.findViewById(R.id.talvovanChangeCommunityNameBtnChange).performClick();
        settle();
        return screen;
    }

    @Test
    public void uniqueNameIsChangedAndBackShowsItOnTheDonePage() throws Exception {
        CreateTalvovanCommunityActivity wizard = create("Клуб бегунов");
        ChangeTalvovanCommunityNameActivity screen = rename(wizard, "runners-club");
        assertEquals("Имя сообщества успешно изменено!", ShadowToast.getTextOfLatestToast());
        assertEquals("runners-club", server.communities.get(101).uniqueName);
        screen.onBackPressed();
        // Back sets the screen's result; passing its code and intent to the wizard by hand plays
        // the part of delivering the activity result.
        shadowOf(wizard).receiveResult(new Intent(wizard, ChangeTalvovanCommunityNameActivity.class),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The done page's address now ends with the new unique name instead of community-101.
        assertTrue(((TextView) wizard.findViewById(R.id.bizonbizonCreateCommunityDoneUrlText)).getText().toString()
                .endsWith("channels.example/runners-club"));
    }

    @Test
    public void tooShortANameIsRefusedOnTheButton() throws Exception {
        ChangeTalvovanCommunityNameActivity screen = rename(create("Клуб бегунов"), "run");
        // A three-letter name is refused on the button itself, whose text becomes the error
        // message.
        assertEquals("Уникальное имя слишком короткое",
                ((TextView) screen.findViewById(R.id.talvovanChangeCommunityNameBtnChange)).getText().toString());
        // The refused name never reached the server, which still has community-101.
        assertEquals("community-101", server.communities.get(101).uniqueName);
    }

    @Test
    public void invitationsAreSentAndEachRowShowsItsOutcome() throws Exception {
        CreateTalvovanCommunityActivity wizard = create("Клуб бегунов");
        wizard.findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite).performClick();
        InviteUsersToTalvovanCommunityActivity screen = startedFrom(wizard, InviteUsersToTalvovanCommunityActivity.class);
        // Four entries: an address, a numeric id, the same address with a trailing space, and text
        // that is not an address.
        for (String user : new String[]{"anna@example.org", "42", "anna@example.org ", "нет адреса"}) {
            ((EditText) screen.findViewById(R.id.talvovanInviteUsersUserInfo)).setText(user);
            screen.findViewById(R.id.talvovanInviteUsersBtnAdd).performClick();
        }
        screen.findViewById(R.id.talvovanInviteUsersBtnSend).performClick();
        settle();
        ListView list = screen.findViewById(R.id.talvovanInviteUsersListView);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.userListItemName)).getText() + " " + ((TextView) row.findViewById(R.id.userListItemStatus)).getText());
        }
        // Three rows result, because the trailing-space copy is dropped as a repeat; the last
        // entry fails while the other two are sent.
        assertEquals("[anna@example.org Приглашение отправлено, 42 Приглашение отправлено, нет адреса Не удалось пригласить]",
                String.valueOf(rows));
        // The server records only the two invitations that succeeded, in the order they were
        // added.
        assertEquals("[anna@example.org, 42]", String.valueOf(server.communities.get(101).invited));
    }

    @Test
    public void communityLinkInAFeedOpensTheElementTheServerNamesForIt() throws Exception {
        create("Клуб бегунов");
        seedColleagues();
        // Group 5's CG_PARENT_COUNT is set to 3 before the main screen is rebuilt; the tests then
        // expect the Коллеги group's menu to offer "Канал".
        system.Database.get().execSQL("UPDATE ContactGroups SET CG_PARENT_COUNT = ? WHERE CG_ID = ?", new Object[]{3, 5});
        // A feed message on element 77 of type 4 whose text holds a link to community-101.
        system.Database.get().execSQL("INSERT INTO Messages (MSG_SER, MSG_NUM, MSG_ELEMENT_ID, MSG_ELEMENT_TYPE, MSG_AUTHOR_ID, MSG_AUTHOR_NAME, MSG_TEXT, MSG_DATE)"
                + " VALUES (1, 1, 77, 4, 10, 'Анна', ?, 1700000000)", new Object[]{"Клуб: [url]https://channels.example/community-101[/url]"});
        // The main screen is built again so that it reads the rows written above.
        main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        idle();
        openGroupMenu(main, "Коллеги");
        tapMenu("Канал");
        OneElementActivity page = startedFrom(main, OneElementActivity.class);
        ((androidx.viewpager2.widget.ViewPager2) page.findViewById(R.id.activityOneElementPagerViewPager)).setCurrentItem(0, false);
        idle();
        ListView feed = page.elementController.getCurrentFragment().getView().findViewById(R.id.elementForumList);
        TextView body = row(feed, 0).findViewById(R.id.oneForumMsgStandardContentTextView);
        android.text.Spanned text = (android.text.Spanned) body.getText();
        // Clicks the first link span in the message body, the community address.
        text.getSpans(0, text.length(), android.text.style.URLSpan.class)[0].onClick(body);
        settle();
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(OneElementActivity.class.getName(), opened.getComponent().getClassName());
        // The page opens the element the server gives for that link: type 4 and the community's id
        // 101.
        assertEquals("4:101", opened.getStringExtra("bundle_param_element"));
    }

    @Test
    public void joinDialogOfTheElementPageSubscribesToTheChannel() {
        seedColleagues();
        system.Database.get().execSQL("UPDATE ContactGroups SET CG_PARENT_COUNT = ? WHERE CG_ID = ?", new Object[]{3, 5});
        main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        idle();
        openGroupMenu(main, "Коллеги");
        tapMenu("Канал");
        OneElementActivity page = startedFrom(main, OneElementActivity.class);
        ((androidx.viewpager2.widget.ViewPager2) page.findViewById(R.id.activityOneElementPagerViewPager)).setCurrentItem(0, false);
        idle();
        // The page's own onCreateOptionsMenu fills a RoboMenu, so the item can be found by the id
        // the page assigns it.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        page.onOptionsItemSelected(menu.findItem(10023));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) dialog.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox)).setChecked(true);
        dialog.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
        // With the subscription box checked, OK subscribes to element 77 of type 4, the page that
        // was opened.
        assertTrue(elements.ForumAccess.isSubscribed(model.ContactInfoFactory.getElement(77, 4)));
    }
}
