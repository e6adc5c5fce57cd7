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

    /** Element type of a user. */
    public static final int USER_TYPE = 2;

    /**
     * The cached element with this id and type, made on first use: a user (type 2) is a
     * ContactInfo.
     */
    public static Element create(int id, int type) {
        synchronized (cache) {
            HashMap<Integer, Element> ofType = cache.get(type);
            if (ofType == null) {
                ofType = new HashMap<>();
                cache.put(type, ofType);
            }
            Element element = ofType.get(id);
            if (element == null) {
                element = type == USER_TYPE ? new ContactInfo(id, null) : new Element(id, type, null);
                ofType.put(id, element);
            }
            return element;
        }
    }
}
