package model;

import java.util.ArrayList;

/**
 * The user's contact groups in list order.
 */
public class ContactList {
    final ArrayList<Element> groups = new ArrayList<>();

    /** Adds the groups to the given list. */
    public void fillElements(ArrayList<Element> elements) {
        elements.addAll(groups);
    }
}
