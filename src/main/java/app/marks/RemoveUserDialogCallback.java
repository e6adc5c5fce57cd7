/*
 * Handles the answer from the remove-user confirmation. Only button 2 removes the user from the
 * group through ElementActions with the fragment's handler, and the pending operation is stored in
 * deletedContactRef for handleMessage to match.
 */
package app.marks;

import java.lang.ref.SoftReference;

import model.ElementActions;
import util.PendingOperation;

import ru.talvovan.app_288000042592.utils.DialogConfig;

class RemoveUserDialogCallback implements DialogConfig.ConfirmListener {

    final RemoveUserListener owner;

    RemoveUserDialogCallback(RemoveUserListener owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(DialogConfig dialog, int button) {
        if (button == 2) {
            PendingOperation pending = ElementActions.removeUserFromGroup(
                    owner.user, owner.group, owner.owner.fragment.getHandler(), null);
            if (pending != null) {
                ContactListFragment.deletedContactRef = new SoftReference<>(pending);
            }
        }
    }
}
