package model;

/**
 * A user of the address book: an element of type 2.
 */
public class ContactInfo extends Element {
    public ContactInfo(int id, String name) {
        super(id, ContactInfoFactory.USER_TYPE, name);
    }
}
