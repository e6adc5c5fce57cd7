/*
 * Opens the marks for the user id parsed from the row tag. The Element serves only as a null
 * check, so an unknown user does nothing.
 */
package app.marks;

import android.view.View;

import model.Element;

import ru.talvovan.app_288000042592.ContactsMainMenuActivity;

class ShowUserMarksListener implements View.OnClickListener {

    final ContactMenuListener owner;
    final Element user;
    final int userId;

    ShowUserMarksListener(ContactMenuListener owner, Element user, int userId) {
        this.owner = owner;
        this.user = user;
        this.userId = userId;
    }

    @Override
    public void onClick(View v) {
        if (user == null) return;
        ((ContactsMainMenuActivity) owner.fragment.getActivity()).showUserMarks(
                userId, true);
    }
}
