/*
 * Asks for confirmation before removing a contact from its group, but only when the user is known
 * and AccountHelper reports the account online; RemoveUserDialogCallback carries out the removal.
 */
package app.marks;

import android.view.View;

import model.Element;
import util.AccountHelper;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.DialogActivity;
import ru.talvovan.app_288000042592.utils.DialogConfig;

class RemoveUserListener implements View.OnClickListener {

    final ContactMenuListener owner;
    final Element user;
    final Element group;

    RemoveUserListener(ContactMenuListener owner, Element user, Element group) {
        this.owner = owner;
        this.user = user;
        this.group = group;
    }

    @Override
    public void onClick(View v) {
        if (user == null) return;
        // An offline click is dropped without a dialog or any message.
        if (!AccountHelper.isOnline()) return;
        DialogConfig dialog = new DialogConfig("Контакты",
                "Удалить пользователя из группы контактов?",
                2, -1);
        DialogActivity.showDialog((BaseActivity) owner.fragment.getActivity(), dialog,
                new RemoveUserDialogCallback(this), false);
    }
}
