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
}
