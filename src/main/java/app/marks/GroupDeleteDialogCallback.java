/*
 * Receives the answer from the group delete confirmation. Only button 2 asks ElementActions to
 * delete the owner's group with the fragment's handler, and the pending operation is stored in
 * deletedGroupRef, where handleMessage matches its result.
 */
package app.marks;

import java.lang.ref.SoftReference;

import model.ElementActions;
import util.PendingOperation;

import ru.talvovan.app_288000042592.utils.DialogConfig;

class GroupDeleteDialogCallback implements DialogConfig.ConfirmListener {

    final GroupDeleteListener owner;

    GroupDeleteDialogCallback(GroupDeleteListener owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(DialogConfig dialog, int button) {
        if (button == 2) {
            PendingOperation operation =
                    ElementActions.deleteGroup(
                            owner.group, owner.fragment.getHandler(), null);
            if (operation != null) {
                ContactListFragment.deletedGroupRef = new SoftReference<>(operation);
            }
        }
    }
}
