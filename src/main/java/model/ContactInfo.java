package model;

/**
 * An element of the address book as a contact: a user, or a group or forum the user follows.
 */
public class ContactInfo extends Element {
    public ContactInfo(int id, int type, String name) {
        super(id, type, name);
    }
}
