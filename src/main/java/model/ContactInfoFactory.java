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

    /** How many elements of the type are known. */
    public static int count(int type) {
        synchronized (cache) {
            HashMap<Integer, Element> elements = cache.get(type);
            return elements == null ? 0 : elements.size();
        }
    }

    /** The element of this type and id; it is made (nameless) when the book has none yet. */
    public static Element getElement(int type, int id) {
        synchronized (cache) {
            HashMap<Integer, Element> ofType = cache.get(type);
            if (ofType == null) {
                ofType = new HashMap<>();
                cache.put(type, ofType);
            }
            Element element = ofType.get(id);
            if (element == null) {
                element = new ContactInfo(id, type, null);
                ofType.put(id, element);
            }
            return element;
        }
    }

    public static ContactInfo createElement(int id, int type) {
        return (ContactInfo) getElement(type, id);
    }

    /** The element of this id and type, named when it has no name yet. */
    public static Element create(int id, int type, String name) {
        Element element = getElement(type, id);
        if (element.getName() == null) {
            element.setName(name);
        }
        return element;
    }

    /** The elements of one type; null when the book has none of that type. */
    public static ContactList listFor(int type) {
        synchronized (cache) {
            HashMap<Integer, Element> ofType = cache.get(type);
            return ofType != null ? new ContactList(ofType) : null;
        }
    }

    /** Element type of a user. */
    public static final int USER_TYPE = 2;
}
