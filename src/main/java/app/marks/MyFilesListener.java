/*
 * Opens the file catalogue for the signed-in user from the contact menu, passing 7 as the
 * catalogue argument where the other file entries pass 2 and 3; a null user does nothing.
 */
package app.marks;

import android.view.View;

import model.Element;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.ContactsMainMenuActivity;

class MyFilesListener implements View.OnClickListener {

    final ContactMenuListener owner;
    final Element user;

    MyFilesListener(ContactMenuListener owner, Element user) {
        this.owner = owner;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        if (user == null) return;
        BaseActivity.openFilesCatalog((ContactsMainMenuActivity) owner.fragment.getActivity(),
                user, 7, null, null);
    }
}
