package model;

import java.util.ArrayList;

/**
 * The elements of one type in list order: for type -1 the user's contact groups.
 */
public class ContactList {
    final ArrayList<Element> elements = new ArrayList<>();

    /** Adds the elements to the given list. */
    public void fillElements(ArrayList<Element> list) {
        list.addAll(elements);
    }

    /** The element with this id, or null when the list has none. */
    public Element findElement(int id) {
        for (Element element : elements) {
            if (element.getId() == id) {
                return element;
            }
        }
        return null;
    }

    /** The elements of the list. */
    public ArrayList<Element> getElements() {
        return elements;
    }
}
