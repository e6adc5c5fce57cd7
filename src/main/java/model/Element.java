package model;

/**
 * An item of the app's address book: a user, group, department or forum, told apart by its type.
 */
public class Element {
    protected int id;
    protected int type;
    protected String name;

    public Element(int id, int type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
