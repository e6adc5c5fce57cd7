/*
 * Opens the user catalogue screen from a contact's popup menu, reaching the host activity through
 * the owning ContactMenuListener's fragment; a click does nothing while AppSettings reports the
 * catalogue locked.
 */
package app.marks;

import android.content.Intent;
import android.view.View;

import system.AppSettings;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.ContactsMainMenuActivity;

class CatalogOpenListener implements View.OnClickListener {

    final ContactMenuListener owner;

    CatalogOpenListener(ContactMenuListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (AppSettings.isCatalogueLocked()) return;
        // The target activity is named by a class string, and startActivitySafe is also given a
        // source label.
        Intent intent = new Intent().setClassName((ContactsMainMenuActivity) owner.fragment.getActivity(),
                "ru.talvovan.app_288000042592.UsersCatalogActivity");
        BaseActivity.startActivitySafe((ContactsMainMenuActivity) owner.fragment.getActivity(), intent,
                "cmma:userCatalogueMenuItemClick>app_catalogue");
    }
}
