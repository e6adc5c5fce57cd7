package app.adapters;

/**
 * A row of a contact list: a user of a group, an extra row with its own data, or the "more" row.
 * Its text is "userId;groupId", which the row menu and taps read from the view tag.
 */
public class ContactItem {
    public boolean isMoreItem;
    public boolean isExtra;
    public boolean showStatus;
    public int userId = -1;
    public int type = model.ContactInfoFactory.USER_TYPE;
    public int groupId = -1;
    public String name;
    public String company;
    public String photoKey;
    public String fallbackPhoto;

    @Override
    public String toString() {
        return userId + ";" + groupId;
    }
}
