/*
 * Exercises the contacts list of the main activity against a seeded database. seed() inserts three
 * groups and three users, each user a member of one group; start() then builds the activity with
 * setup() and idles the looper so the list is filled. Tests act through the group and contact
 * context menus, their dialogs and the options menu using TestUi helpers. They then check both the
 * database rows, through count(), and what the list shows, through texts() or find(). Tests of
 * persistence destroy the activity through the stored controller and start a fresh one, so the
 * state under test must outlive the activity instance.
 */
package app.marks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import ru.talvovan.app_288000042592.ContactsMainMenuActivity;
import ru.talvovan.app_288000042592.R;
import system.Database;

@RunWith(RobolectricTestRunner.class)
public class ContactListFragmentTest {
    /**
     * Kept so that a test can pause, stop and destroy the current activity before start() replaces
     * it with a new one.
     */
    private ActivityController<ContactsMainMenuActivity> controller;

    @Before
    public void seed() {
        // The CG_POS values 0, 1 and 2 give the three groups the list indexes 0, 1 and 2, which
        // the collapse and move tests rely on. Group 5 also fills the parent columns; group 7 has
        // only a name and a position.
        Database.get().execSQL("INSERT INTO ContactGroups (CG_ID, CG_NAME, CG_KIND, CG_POS) VALUES (?, ?, ?, ?)", new Object[]{1, "Я", 2, 0});
        Database.get().execSQL("INSERT INTO ContactGroups (CG_ID, CG_NAME, CG_POS, CG_PARENT_TYPE, CG_PARENT_ID, CG_PARENT_NAME) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{5, "Коллеги", 1, 4, 77, "Отдел продаж"});
        Database.get().execSQL("INSERT INTO ContactGroups (CG_ID, CG_NAME, CG_POS) VALUES (?, ?, ?)", new Object[]{7, "Друзья", 2});
        user(10, "Анна", 1, 5);
        user(11, "Борис", 0, 5);
        user(12, "Вера", 1, 7);
    }

    /**
     * Inserts a user with a note built from the name, then links that user to a group. The online
     * flag, 1 or 0, is what the hide-offline test depends on.
     */
    private static void user(int id, String name, int online, int group) {
        Database.get().execSQL("INSERT INTO ContactUsers (USR_ID, USR_NAME, USR_ONLINE, USR_NOTE, USR_NOTE_DATE) VALUES (?, ?, ?, ?, ?)",
                new Object[]{id, name, online, "Заметка " + name, 1700000000000L});
        Database.get().execSQL("INSERT INTO ContactMembers (CM_GROUP_ID, CM_USER_ID) VALUES (?, ?)", new Object[]{group, id});
    }

    private ContactsMainMenuActivity start() {
        // setup() takes the activity through create, start and resume. idle() then drains the main
        // looper so that asynchronous list loading has finished before callers read views.
        controller = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
        idle();
        return controller.get();
    }

    @Test
    public void listShowsGroupsWithContactsAndKeepsCollapsedGroupsAcrossRestart() {
        ContactsMainMenuActivity activity = start();
        // Passing the list as the message prints what was actually shown if the check fails.
        ArrayList<String> shown = texts(contactsList(activity));
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Я", "Коллеги", "Анна", "Борис", "Друзья", "Вера")));

        ((ExpandableListView) contactsList(activity)).collapseGroup(2);
        controller.pause().stop().destroy();
        ContactsMainMenuActivity again = start();
        ExpandableListView list = (ExpandableListView) contactsList(again);
        assertTrue(list.isGroupExpanded(1));
        assertFalse(list.isGroupExpanded(2));
    }

    @Test
    public void hideOfflineHidesOfflineContactsAndIsRemembered() {
        ContactsMainMenuActivity activity = start();
        // The options menu item is clicked through the shadow. Борис is the only seeded user with
        // USR_ONLINE 0, so he alone disappears.
        shadowOf(activity).clickMenuItem(R.id.action_hide_offline);
        idle();
        ArrayList<String> shown = texts(contactsList(activity));
        assertTrue(shown.contains("Анна"));
        assertFalse(shown.contains("Борис"));
        // After destroy and a fresh start the setting still applies.
        controller.pause().stop().destroy();
        assertFalse(texts(contactsList(start())).contains("Борис"));
    }

    @Test
    public void importantNotificationsStripShowsTheNotification() {
        // The notification text carries [b] tags, and the caption must show it as plain text
        // without them.
        Database.get().execSQL("INSERT INTO Notifications (NTF_TEXT) VALUES (?)", new Object[]{"[b]Собрание[/b] в 10:00"});
        ContactsMainMenuActivity activity = start();
        View strip = activity.findViewById(R.id.contactlistTalvovanNotificationsLayout);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals("Собрание в 10:00", ((TextView) activity.findViewById(R.id.contactlistTalvovanNotificationsCaption)).getText().toString());
        TextView countText = activity.findViewById(R.id.contactlistTalvovanNotificationsCountText);
        assertEquals("1", countText.getText().toString());
        // The blinking count stays readable on what is drawn behind it in both phases.
        for (int i = 0; i < 8; i++) {
            android.graphics.drawable.Drawable behind = countText.getBackground() != null ? countText.getBackground()
                    : activity.findViewById(R.id.contactlistTalvovanNotificationsAnimationLayout).getBackground();
            // The background is taken to be either a ColorDrawable or a GradientDrawable; any
            // other type fails the cast.
            int back = behind instanceof android.graphics.drawable.ColorDrawable ? ((android.graphics.drawable.ColorDrawable) behind).getColor()
                    : ((android.graphics.drawable.GradientDrawable) behind).getColor().getDefaultColor();
            assertTrue(androidx.core.graphics.ColorUtils.calculateContrast(countText.getCurrentTextColor(), back) > 3);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void groupMenuMovesGroupDown() {
        ContactsMainMenuActivity activity = start();
        // Group 5 starts at position 1. Moving it down must store position 2 and leave group 7 at
        // index 1 of the adapter.
        openGroupMenu(activity, "Коллеги");
        tapMenu("Переместить группу");
        tapMenu("Ниже");
        assertEquals(2, count("SELECT CG_POS FROM ContactGroups WHERE CG_ID = ?", 5));
        assertEquals("Друзья", ((model.Element) ((ExpandableListView) contactsList(activity)).getExpandableListAdapter().getGroup(1)).getName());
    }

    @Test
    public void groupMenuDeletesTheGroupAfterConfirmation() {
        ContactsMainMenuActivity activity = start();
        openGroupMenu(activity, "Друзья");
        tapMenu("Удалить группу");
        // confirm() answers the confirmation dialog; the group row is deleted and leaves the list
        // only after that answer.
        confirm();
        assertEquals(0, count("SELECT COUNT(*) FROM ContactGroups WHERE CG_ID = ?", 7));
        assertNull(find(contactsList(activity), "Друзья"));
    }

    @Test
    public void deletingAGroupThatIsGoneReportsFailure() {
        ContactsMainMenuActivity activity = start();
        openGroupMenu(activity, "Друзья");
        // The row is deleted while the menu is open, so the delete confirmed next finds nothing
        // and must report failure in a toast.
        Database.get().execSQL("DELETE FROM ContactGroups WHERE CG_ID = ?", new Object[]{7});
        tapMenu("Удалить группу");
        confirm();
        assertEquals("Группа не удалена", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactMenuRemovesContactFromGroupAfterConfirmation() {
        ContactsMainMenuActivity activity = start();
        // Борис belongs only to group 5, so removing him from it leaves no membership rows for
        // user 11.
        openContactMenu(activity, "Борис");
        tapMenu("Удалить из группы");
        confirm();
        assertEquals(0, count("SELECT COUNT(*) FROM ContactMembers WHERE CM_USER_ID = ?", 11));
        assertNull(find(contactsList(activity), "Борис"));
    }

    @Test
    public void contactMenuMovesContactToAnotherGroup() {
        ContactsMainMenuActivity activity = start();
        openContactMenu(activity, "Анна");
        tapMenu("Переместить в другую группу");
        // In the move dialog the test picks moving to another group, then the option for a typed
        // name, and enters a group name that does not exist yet. OK must create that group and put
        // user 10 in it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) dialog.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb)).setChecked(true);
        ((android.widget.RadioButton) dialog.findViewById(R.id.moveFromContactsDialogRbOther)).setChecked(true);
        ((TextView) dialog.findViewById(R.id.moveFromContactsDialogGroupNameEdit)).setText("Клиенты");
        dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        idle();
        assertEquals(1, count("SELECT COUNT(*) FROM ContactMembers m JOIN ContactGroups g ON g.CG_ID = m.CM_GROUP_ID"
                + " WHERE m.CM_USER_ID = ? AND g.CG_NAME = ?", 10, "Клиенты"));
        assertTrue(texts(contactsList(activity)).contains("Клиенты"));

        // The default choice deletes the contact from the group and closes the dialog; every choice has its words.
        openContactMenu(activity, "Борис");
        tapMenu("Переместить в другую группу");
        dialog = ShadowDialog.getLatestDialog();
        // The caption and the three radio buttons are checked one by one.
        for (int id : new int[]{R.id.moveFromContactsDialogCaptionText, R.id.moveFromContactsDialogActionDeleteRb,
                R.id.moveFromContactsDialogActionToOtherGroupRb, R.id.moveFromContactsDialogRbFromList}) {
            assertFalse(((TextView) dialog.findViewById(id)).getText().toString().isEmpty());
        }
        dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(0, count("SELECT COUNT(*) FROM ContactMembers WHERE CM_USER_ID = ?", 11));
    }

    @Test
    public void groupMenuMakesANewGroupUnderAFreeName() {
        ContactsMainMenuActivity activity = start();
        openGroupMenu(activity, "Друзья");
        tapMenu("Новая группа контактов");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) dialog.findViewById(R.id.addToContactsDialogRbOther)).setChecked(true);
        TextView name = dialog.findViewById(R.id.addToContactsDialogGroupNameEdit);
        name.setText("Друзья");
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        assertEquals("Это название уже занято", ((TextView) dialog.findViewById(R.id.addToContactsDialogErrorCaption)).getText().toString());
        name.setText("Соседи");
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        idle();
        assertEquals(1, count("SELECT COUNT(*) FROM ContactGroups WHERE CG_NAME = ?", "Соседи"));
        assertTrue(texts(contactsList(activity)).contains("Соседи"));
    }

    @Test
    public void longPressOnContactShowsPublicNote() {
        ContactsMainMenuActivity activity = start();
        // A long click on a contact row opens a dialog with that user's note text, here the one
        // user() built from the name.
        find(contactsList(activity), "Вера").performLongClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Заметка Вера", ((TextView) dialog.findViewById(R.id.liveMsgToastText)).getText().toString());
    }
}
