/*
 * Asks for confirmation before deleting a contact group and hands the answer to
 * GroupDeleteDialogCallback, which performs the deletion. A null group does nothing.
 */
package app.marks;

import android.view.View;

import model.Element;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.DialogActivity;
import ru.talvovan.app_288000042592.utils.DialogConfig;

class GroupDeleteListener implements View.OnClickListener {

    final ContactListFragment fragment;
    final Element group;

    GroupDeleteListener(ContactListFragment fragment, Element group) {
        this.fragment = fragment;
        this.group = group;
    }

    @Override
    public void onClick(View v) {
        if (group == null) return;
        // A group with zero children gets the plain wording; any child gets the wording that says
        // its users are deleted too.
        String text = group.getChildCount() == 0
                ? "Удалить группу из контактов?"
                : "Удалить группу вместе с пользователями из контактов?";
        DialogConfig dialog = new DialogConfig(
                "Контакты", text, 2, -1);
        DialogActivity.showDialog((BaseActivity) fragment.getActivity(), dialog,
                new GroupDeleteDialogCallback(this), false);
    }
}
