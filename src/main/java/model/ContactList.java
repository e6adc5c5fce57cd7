package model;

import java.util.HashMap;

/**
 * The elements of one type, by id.
 */
public class ContactList {
    private final HashMap<Integer, Element> elements;

    ContactList(HashMap<Integer, Element> elements) {
        this.elements = elements;
    }

    /** The element with this id, or null when the list has none. */
    public Element findElement(int id) {
        synchronized (elements) {
            return elements.get(id);
        }
    }
}
