/*
 * Opens the messages with the chosen contact, using the Element's own id rather than the parsed
 * tag id; a null contact does nothing.
 */
package app.marks;

import android.view.View;

import model.Element;

import ru.talvovan.app_288000042592.ContactsMainMenuActivity;

class ShowUserMessagesListener implements View.OnClickListener {

    final ContactMenuListener owner;
    final Element user;

    ShowUserMessagesListener(ContactMenuListener owner, Element user) {
        this.owner = owner;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        if (user == null) return;
        ((ContactsMainMenuActivity) owner.fragment.getActivity()).showMessages(
                user.getId(), true);
    }
}
