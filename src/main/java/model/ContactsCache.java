package model;

import java.util.ArrayList;
import java.util.Collection;

import util.Logger;

/**
 * The contact groups as the contact list shows them, reread from the local database on invalidate;
 * with no groups there, one stand-in group (id -1000).
 */
public class ContactsCache {
    private final ArrayList<Element> groups = new ArrayList<>();

    public void invalidate(String source) {
        Logger.debug("CONTACTS_CACHE", "invalidate>" + source);
        groups.clear();
        ContactInfoFactory.reload();
        ContactInfoFactory.getList(-1).fillElements(groups);
        if (groups.isEmpty()) {
            // The list always has a first group: without contacts, a stand-in one that no menu
            // or saved state touches.
            groups.add(new Element.ContactGroupItem(-1000, 2, "Нет контактов"));
        }
    }

    public Collection<Element> getAll() {
        return new ArrayList<>(groups);
    }
}
