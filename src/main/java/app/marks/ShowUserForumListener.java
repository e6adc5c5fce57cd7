/*
 * Opens the forum of the contact chosen in the contact menu, passing its id and its getCount value
 * to the activity; a null contact does nothing.
 */
package app.marks;

import android.view.View;

import model.Element;

import ru.talvovan.app_288000042592.ContactsMainMenuActivity;

class ShowUserForumListener implements View.OnClickListener {

    final ContactMenuListener owner;
    final Element user;

    ShowUserForumListener(ContactMenuListener owner, Element user) {
        this.owner = owner;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        if (user == null) return;
        ((ContactsMainMenuActivity) owner.fragment.getActivity()).showUserForum(
                user.getId(), user.getCount(), true);
    }
}
