package elements;

import android.database.Cursor;

import java.util.HashMap;

import model.Element;
import system.Database;

/**
 * Unread and marked message counts of each element, counted in the local Messages table. The
 * maps keep the counts last read, for the screens that look them up directly.
 */
public class ElementCounter {
    public static final HashMap<Element, Integer> unreadCounts = new HashMap<>();
    public static final HashMap<Element, Integer> markedCounts = new HashMap<>();

    private static int count(HashMap<Element, Integer> counts, Element element, String where) {
        String[] args = {String.valueOf(element.getId()), String.valueOf(element.getType())};
        try (Cursor c = Database.get().rawQuery("SELECT COUNT(*) FROM Messages WHERE MSG_ELEMENT_ID = ?"
                + " AND MSG_ELEMENT_TYPE = ? AND MSG_READ = 0" + where, args)) {
            int count = c.moveToFirst() ? c.getInt(0) : 0;
            counts.put(element, count);
            return count;
        }
    }

    /** The element's unread messages. */
    public static int getUnreadCount(Element element) {
        return count(unreadCounts, element, "");
    }

    /** The element's unread messages that carry a flag. */
    public static int getMarkedCount(Element element) {
        return count(markedCounts, element, " AND MSG_FLAGS > 0");
    }

    /** Unread messages of the forum element; the flag is the callers' "whole forum" request. */
    public static int getUnreadTotal(Element element, boolean wholeForum) {
        return getUnreadCount(element);
    }

    public static int getMarkedTotal(Element element, boolean wholeForum) {
        return getMarkedCount(element);
    }

    /** Marks the element's messages read. */
    public static void markAllAsRead(Element element) {
        Database.get().execSQL("UPDATE Messages SET MSG_READ = 1 WHERE MSG_ELEMENT_ID = ? AND MSG_ELEMENT_TYPE = ?",
                new Object[]{element.getId(), element.getType()});
        unreadCounts.put(element, 0);
        markedCounts.put(element, 0);
        app.animation.HandlerQueue.post(64, 0, 0, element);
    }
}
