package elements;

import java.util.HashMap;

import model.Element;

/**
 * Unread and marked message counts of each forum element.
 */
public class ElementCounter {
    public static final HashMap<Element, Integer> unreadCounts = new HashMap<>();
    public static final HashMap<Element, Integer> markedCounts = new HashMap<>();

    public static int getUnreadCount(Element element) {
        Integer count = unreadCounts.get(element);
        return count == null ? 0 : count;
    }

    public static int getMarkedCount(Element element) {
        Integer count = markedCounts.get(element);
        return count == null ? 0 : count;
    }

    /** Unread messages of the forum element; the flag is the callers' "whole forum" request. */
    public static int getUnreadTotal(Element element, boolean wholeForum) {
        return getUnreadCount(element);
    }

    public static int getMarkedTotal(Element element, boolean wholeForum) {
        return getMarkedCount(element);
    }

    public static void markAllAsRead(Element element) {
        unreadCounts.remove(element);
        app.animation.HandlerQueue.post(64, 0, 0, element);
    }
}
