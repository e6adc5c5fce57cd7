/*
 * Holds one forum as an immutable value: four integer ids, a name, a description and a start
 * address. The constructor sets them once and the getters only read them back. Nothing checks or
 * copies the values, so a null string is kept as given.
 */
package model;

/**
 * A forum of the session, listed on the services tab in forum mode: its element ids and its page.
 */
public class ForumItem {
    private final int id;
    private final int ownerId;
    private final int groupId;
    private final int itemId;
    private final String name;
    private final String description;
    private final String startUrl;

    public ForumItem(int id, int ownerId, int groupId, int itemId, String name, String description, String startUrl) {
        this.id = id;
        this.ownerId = ownerId;
        this.groupId = groupId;
        this.itemId = itemId;
        this.name = name;
        this.description = description;
        this.startUrl = startUrl;
    }

    public int getId() {
        return id;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getStartUrl() {
        return startUrl;
    }

    @Override
    public String toString() {
        // Shows only the group and item ids, so group 3 and item 7 give "forum 3:7 name=… url=…".
        // A null name or address prints as "null".
        return String.format("forum %d:%d name=%s url=%s", groupId, itemId, name, startUrl);
    }
}
