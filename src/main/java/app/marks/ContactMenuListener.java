/*
 * Builds and shows the popup menu for a contact row. The clicked view's tag holds "id;parentId",
 * which selects the user and the group the user sits in. Which entries appear depends on whether
 * that user is the signed-in account, on the user having a forum, and on the files and catalogue
 * settings. Each entry gets a small listener class that keeps this object as its owner and reaches
 * the fragment's activity through it.
 */
package app.marks;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import app.animation.FeatureFlags;
import app.animation.PopupMenu;
import model.Element;
import model.ContactInfoFactory;
import system.AppSettings;
import text.StringUtils;
import util.AccountHelper;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;

class ContactMenuListener implements View.OnClickListener {

    /**
     * The fragment's activity opens screens and dialogs, and its handler receives operation
     * results.
     */
    final ContactListFragment fragment;

    ContactMenuListener(ContactListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        if (v.getTag() == null) return;
        String text = v.getTag().toString();
        // Example: the tag "12;3" gives id 12 and parentId 3. nextInt falls back to -1, and a
        // negative id stops here.
        StringUtils.LineReader reader = new StringUtils.LineReader(text);
        int id = reader.nextInt(";", -1);
        int parentId = reader.nextInt(";", -1);
        if (id < 0) return;
        // contact may be null; ShowUserInfoListener, ShowUserMessagesListener and the file
        // listeners return early in that case.
        Element contact
                = ContactInfoFactory.getElement(id, 2);
        Element group
                = ContactInfoFactory.getElement(parentId, -1);
        // currentUser switches labels to their "my" wording; the signed-in user also gets the "Мои
        // файлы" entry instead of the two other file entries, and no move or remove entry.
        boolean currentUser = id == AccountHelper.getCurrentUserId();
        final ArrayList<PopupMenu.MenuItem2> items = new ArrayList<>();
        PopupMenu.MenuItem2 item;
        item = new PopupMenu.MenuItem2(
                "@drawable;vmg_empty;vmg_context_menu_info",
                StringUtils.getString(currentUser
                        ? R.string.action_show_my_user_info
                        : R.string.action_show_user_info), new ShowUserInfoListener(this, contact, id));
        items.add(item);
        item = new PopupMenu.MenuItem2(
                "@drawable;vmg_empty;vmg_new_messages",
                StringUtils.getString(currentUser
                        ? R.string.action_my_messages_name
                        : R.string.action_messages_name), new ShowUserMessagesListener(this, contact));
        items.add(item);
        // The forum entry appears only when the contact exists and hasForum is true.
        boolean hasForum = contact != null ? contact.hasForum() : false;
        if (hasForum) {
            item = new PopupMenu.MenuItem2(
                    "@drawable;vmg_empty;vmg_forums_white",
                    StringUtils.getString(currentUser
                            ? R.string.action_show_my_user_forum
                            : R.string.action_show_user_forum), new ShowUserForumListener(this, contact));
            items.add(item);
        }
        item = new PopupMenu.MenuItem2(
                "@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                StringUtils.getString(currentUser
                        ? R.string.action_show_my_user_marks
                        : R.string.action_show_user_marks), new ShowUserMarksListener(this, contact, id));
        items.add(item);
        boolean filesFeatureEnabled = FeatureFlags.isCommonFilesEnabled();
        // With the files flag on, another user gets two file entries and the signed-in user gets
        // one; with the flag off, none appear.
        boolean hasCommonFilesWithUser = filesFeatureEnabled && id != AccountHelper.getCurrentUserId();
        if (hasCommonFilesWithUser) {
            item = new PopupMenu.MenuItem2(
                    "@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                    "Общие файлы с пользователем", new UserCommonFilesListener(this, contact));
            item.separatorAbove = false;
            item.separatorBelow = true;
            items.add(item);
            item = new PopupMenu.MenuItem2(
                    "@drawable;vmg_empty;vmg_context_menu_files_of_user",
                    "Файлы пользователя", new UserFilesListener(this, contact));
            items.add(item);
        }
        boolean hasMyFiles = filesFeatureEnabled && id == AccountHelper.getCurrentUserId();
        if (hasMyFiles) {
            item = new PopupMenu.MenuItem2(
                    "@drawable;vmg_empty;vmg_context_menu_files_of_user",
                    "Мои файлы", new MyFilesListener(this, contact));
            item.separatorAbove = false;
            item.separatorBelow = true;
            items.add(item);
        }
        // Move and remove use the same condition, so both appear or neither does.
        boolean notMyNoMove = id != AccountHelper.getCurrentUserId();
        boolean moveUser = notMyNoMove;
        if (moveUser) {
            String moveText = StringUtils.getString(
                    R.string.action_move_user_to_group_name);
            item = new PopupMenu.MenuItem2(
                    "@drawable;vmg_empty;vmg_context_menu_move_from", moveText, new MoveUserListener(this, contact, group));
            item.separatorAbove = false;
            item.separatorBelow = true;
            items.add(item);
        }
        boolean removeUser = id != AccountHelper.getCurrentUserId();
        if (removeUser) {
            String removeText = StringUtils.getString(
                    R.string.action_remove_user_from_contacts);
            item = new PopupMenu.MenuItem2(
                    "@drawable;vmg_empty;vmg_context_menu_delete",
                    removeText, new RemoveUserListener(this, contact, group));
            // Removal only appears together with move, so moveUser is true here and the remove
            // entry draws its separator above.
            item.separatorAbove = moveUser;
            item.separatorBelow = !item.separatorAbove;

            items.add(item);
        }
        if (AppSettings.isCatalogueEnabled()) {
            item = new PopupMenu.MenuItem2(
                    "@drawable;vmg_empty;vmg_com_app_icon_inverted",
                    "Справочник и добавление контактов", new CatalogOpenListener(this));
            item.separatorAbove = false;
            item.separatorBelow = true;
            items.add(item);
        }
        // The popup is placed at the activity's anchor point, with the clicked row view as its
        // anchor.
        BaseActivity activity = fragment.getMainActivity();
        Point point = activity.getMenuAnchorPoint();
        PopupMenu.show(items, activity,
                v, point.x, point.y, activity.getScreenWidth(), activity.getScreenHeight(), false);
    }
}
