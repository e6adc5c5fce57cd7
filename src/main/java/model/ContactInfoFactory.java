package model;

import java.util.HashMap;

/**
 * Makes and caches the elements of the address book, one per (type, id).
 */
public class ContactInfoFactory {
    private static final HashMap<Integer, HashMap<Integer, Element>> cache = new HashMap<>();

    /** The number of cached elements of each type, for the start log. */
    public static String describe() {
        StringBuilder result = new StringBuilder("elements:");
        synchronized (cache) {
            for (Integer type : cache.keySet()) {
                result.append(String.format(" type%d=%d", type, cache.get(type).size()));
            }
        }
        return result.toString();
    }

    private static HashMap<Integer, Element> of(int type) {
        HashMap<Integer, Element> map = cache.get(type);
        if (map == null) {
            map = new HashMap<>();
            cache.put(type, map);
        }
        return map;
    }

    /**
     * The element of this id and type: type -1 is a contact group, 2 a user, -10 a note (read anew
     * each time, notes change). Unknown ones are read
     * from the local database first; one it doesn't have is made without a name.
     */
    public static Element getElement(int id, int type) {
        if (type == Element.Entry.NOTE_TYPE) return Element.Entry.read(id);
        synchronized (cache) {
            Element element = of(type).get(id);
            if (element == null) {
                reload();
                element = of(type).get(id);
            }
            if (element == null) {
                element = new ContactInfo(id, type, null);
                of(type).put(id, element);
            }
            return element;
        }
    }

    /** The element of this id and type, named when it has no name yet. */
    public static Element create(int id, int type, String name) {
        Element element = getElement(id, type);
        if (element.getName() == null) {
            element.setName(name);
        }
        return element;
    }

    /** The elements of one type in list order, as the local database has them (type -1: the contact groups). */
    public static ContactList getList(int type) {
        ContactList list = new ContactList();
        synchronized (cache) {
            reload();
            list.elements.addAll(of(type).values());
        }
        java.util.Collections.sort(list.elements, Element.getComparator());
        return list;
    }

    /**
     * Rereads groups, users and memberships from the local database. Known elements keep their
     * objects and take the new values, so references held elsewhere stay current.
     */
    public static void reload() {
        synchronized (cache) {
            HashMap<Integer, Element> users = of(USER_TYPE);
            HashMap<Integer, Element> groups = of(-1);
            HashMap<Integer, Element> oldGroups = new HashMap<>(groups);
            groups.clear();
            android.database.sqlite.SQLiteDatabase db = system.Database.get();
            try (android.database.Cursor c = db.rawQuery("SELECT USR_ID, USR_NAME, USR_COMPANY, USR_ONLINE,"
                    + " USR_FORUM_COUNT, USR_NOTE, USR_NOTE_DATE FROM ContactUsers", null)) {
                while (c.moveToNext()) {
                    ContactInfo user = (ContactInfo) users.get(c.getInt(0));
                    if (user == null) {
                        user = new ContactInfo(c.getInt(0), c.getString(1));
                        users.put(user.id, user);
                    }
                    user.name = c.getString(1);
                    user.company = c.isNull(2) ? "" : c.getString(2);
                    user.status = c.getInt(3);
                    user.count = c.getInt(4);
                    user.publicNote = null;
                    if (!c.isNull(5)) {
                        user.publicNote = new ContactInfo.PublicNote();
                        user.publicNote.text = c.getString(5);
                        user.publicNote.date = c.getLong(6);
                    }
                }
            }
            try (android.database.Cursor c = db.rawQuery("SELECT CG_ID, CG_NAME, CG_KIND, CG_POS, CG_PARENT_TYPE,"
                    + " CG_PARENT_ID, CG_PARENT_NAME, CG_PARENT_COUNT FROM ContactGroups", null)) {
                while (c.moveToNext()) {
                    Element.ContactGroupItem group = (Element.ContactGroupItem) oldGroups.get(c.getInt(0));
                    if (group == null) {
                        group = new Element.ContactGroupItem(c.getInt(0), c.getInt(2), c.getString(1));
                    }
                    group.name = c.getString(1);
                    group.type = c.getInt(2);
                    group.position = c.getInt(3);
                    group.parent = null;
                    if (c.getInt(5) >= 0) {
                        Element parent = of(c.getInt(4)).get(c.getInt(5));
                        if (parent == null) {
                            parent = new Element(c.getInt(5), c.getInt(4), c.getString(6));
                            // The element the group stands for is found by its id and type too (its page).
                            of(c.getInt(4)).put(parent.id, parent);
                        }
                        parent.setName(c.getString(6));
                        parent.count = c.getInt(7);
                        group.parent = parent;
                    }
                    group.contacts.clear();
                    groups.put(group.id, group);
                }
            }
            try (android.database.Cursor c = db.rawQuery("SELECT CM_GROUP_ID, CM_USER_ID FROM ContactMembers"
                    + " ORDER BY CM_GROUP_ID, CM_POS", null)) {
                while (c.moveToNext()) {
                    Element.ContactGroupItem group = (Element.ContactGroupItem) groups.get(c.getInt(0));
                    ContactInfo user = (ContactInfo) users.get(c.getInt(1));
                    if (group != null && user != null) {
                        group.contacts.add(user);
                    }
                }
            }
        }
    }

    /** How many elements of the type are known. */
    public static int count(int type) {
        synchronized (cache) {
            HashMap<Integer, Element> elements = cache.get(type);
            return elements == null ? 0 : elements.size();
        }
    }

    /** The element of this id and type, as the caller's type (a user's is a ContactInfo). */
    @SuppressWarnings("unchecked")
    public static <T extends Element> T createElement(int id, int type) {
        return (T) getElement(id, type);
    }

    /** The elements of one type; null when the book has none of that type. */
    public static ContactList listFor(int type) {
        ContactList list = getList(type);
        return list.elements.isEmpty() ? null : list;
    }

    /** Element type of a user. */
    public static final int USER_TYPE = 2;
}
