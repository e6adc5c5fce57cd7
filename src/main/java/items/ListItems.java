package items;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;

import model.Element;
import ru.talvovan.app_288000042592.BaseActivity;
import system.Database;
import system.DbSchema;

/**
 * The user's services (the "Сервисы" tab), kept in the local database table Services.
 */
public class ListItems {

    /** Something a service runs instead of opening its start page. */
    public interface CustomAction {
        void execute(BaseActivity activity);
    }

    /**
     * One service: the element it belongs to (groupId = element type, itemId = element id; group
     * -3 is a service the user added by its address), its pages, and its place in the list.
     */
    public static class AppItem {
        public int groupId;
        public int itemId;
        public String name;
        public String title;
        public String startUrl;
        public String ownUrls;
        public int priority;
        public int sortOrder;
        public int forumId = -1;
        public int ownerId = -1;
        public Element forum;
        public CustomAction customAction;

        public AppItem(int groupId, int itemId, String name, String startUrl) {
            this.groupId = groupId;
            this.itemId = itemId;
            this.name = name;
            this.title = name;
            this.startUrl = startUrl;
        }

        public String getSortKey() {
            return name != null ? name : "";
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof AppItem && ((AppItem) o).groupId == groupId && ((AppItem) o).itemId == itemId;
        }

        @Override
        public int hashCode() {
            return groupId * 31 + itemId;
        }

        @Override
        public String toString() {
            return String.format("app %d:%d name=%s url=%s order=%d", groupId, itemId, name, startUrl, sortOrder);
        }
    }

    private static AppItem read(Cursor c) {
        AppItem item = new AppItem(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3));
        item.ownUrls = c.getString(4);
        item.priority = c.getInt(5);
        item.sortOrder = c.getInt(6);
        item.forumId = c.getInt(7);
        item.ownerId = c.getInt(8);
        if (item.forumId >= 0 && item.ownerId >= 0) {
            item.forum = model.ContactInfoFactory.getElement(item.ownerId, item.forumId);
        }
        return item;
    }

    private static ContentValues values(AppItem item) {
        ContentValues v = new ContentValues();
        v.put("SRV_GROUP_ID", item.groupId);
        v.put("SRV_ITEM_ID", item.itemId);
        v.put("SRV_NAME", item.name);
        v.put("SRV_START_URL", item.startUrl);
        v.put("SRV_OWN_URLS", item.ownUrls);
        v.put("SRV_PRIORITY", item.priority);
        v.put("SRV_SORT_ORDER", item.sortOrder);
        v.put("SRV_FORUM_ID", item.forumId);
        v.put("SRV_OWNER_ID", item.ownerId);
        return v;
    }

    /** Every stored service. */
    public static HashSet<Object> getAll() {
        HashSet<Object> result = new HashSet<Object>();
        try (Cursor c = Database.get().rawQuery(DbSchema.Services.SELECT, null)) {
            while (c.moveToNext()) {
                result.add(read(c));
            }
        }
        return result;
    }

    /** Writes each service of the list (others in the list are skipped), replacing its row. */
    public static void saveAll(ArrayList<Object> items) {
        SQLiteDatabase db = Database.get();
        db.beginTransaction();
        try {
            for (Object o : items) {
                if (o instanceof AppItem) {
                    db.insertWithOnConflict(DbSchema.Services.TABLE, null, values((AppItem) o), SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Keeps the list's order: each service's sort order becomes its place in the list. */
    public static void saveOrder(ArrayList<Object> items) {
        int order = 0;
        for (Object o : items) {
            if (o instanceof AppItem) {
                ((AppItem) o).sortOrder = order;
            }
            order++;
        }
        saveAll(items);
    }

    /** Adds a service at the end of the list. */
    public static void addItem(AppItem item) {
        try (Cursor c = Database.get().rawQuery(DbSchema.Services.MAX_ORDER, null)) {
            item.sortOrder = c.moveToFirst() ? c.getInt(0) + 1 : 0;
        }
        ArrayList<Object> one = new ArrayList<Object>();
        one.add(item);
        saveAll(one);
    }

    public static void removeItem(AppItem item) {
        Database.get().delete(DbSchema.Services.TABLE, "SRV_GROUP_ID = ? AND SRV_ITEM_ID = ?",
                new String[]{String.valueOf(item.groupId), String.valueOf(item.itemId)});
    }

    /** The next free id among the services the user added by address (group -3). */
    public static int nextOwnItemId() {
        try (Cursor c = Database.get().rawQuery(DbSchema.Services.MAX_OWN_ID, null)) {
            return c.moveToFirst() ? c.getInt(0) + 1 : 1;
        }
    }
}
