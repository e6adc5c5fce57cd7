package app.marks;

import android.view.View;

import java.lang.ref.SoftReference;

import app.animation.MoveFromContactsDialog;
import model.Element;
import model.ElementActions;
import util.PendingOperation;

import ru.talvovan.app_288000042592.BaseActivity;

/**
 * Move-to-group entry of a contact row: the dialog offers to delete the contact from the group or
 * to move it into another group or a new one. The started operation is recorded, so the fragment
 * can report its failure.
 */
class MoveUserListener implements View.OnClickListener {

    final ContactMenuListener owner;
    final Element user;
    final Element group;

    MoveUserListener(ContactMenuListener owner, Element user, Element group) {
        this.owner = owner;
        this.user = user;
        this.group = group;
    }

    @Override
    public void onClick(View v) {
        if (user == null) return;
        final BaseActivity activity = owner.fragment.getMainActivity();
        MoveFromContactsDialog.showMoveFromContactsDialog(activity, user.getId(), user, group,
                new MoveFromContactsDialog.OnGroupChosenListener() {
                    @Override
                    public void onGroupChosen(int action, Element.ContactGroupItem contactGroup, String groupName) {
                        if (action == 0) {
                            PendingOperation operation = ElementActions.removeUserFromGroup(user, group, activity.getHandler(), null);
                            ContactListFragment.deletedContactRef = new SoftReference<>(operation);
                        } else if (action == 1) {
                            PendingOperation operation = contactGroup != null
                                    ? ElementActions.moveToGroup(user, group, contactGroup, activity.getHandler(), null)
                                    : ElementActions.moveToNewGroup(user, group, groupName, activity.getHandler(), null);
                            ContactListFragment.movedContactRef = new SoftReference<>(operation);
                        }
                    }
                });
    }
}
