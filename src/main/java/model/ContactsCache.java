package model;

import java.util.ArrayList;
import java.util.Collection;

import util.Logger;

/**
 * The contact groups as the contact list shows them, reread from the local database on invalidate.
 */
public class ContactsCache {
    private final ArrayList<Element> groups = new ArrayList<>();

    public void invalidate(String source) {
        Logger.debug("CONTACTS_CACHE", "invalidate>" + source);
        groups.clear();
        ContactInfoFactory.reload();
        ContactInfoFactory.getList(-1).fillElements(groups);
    }

    public Collection<Element> getAll() {
        return new ArrayList<>(groups);
    }
}
