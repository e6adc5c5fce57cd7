package elements;

import java.util.HashMap;

import model.Element;

/**
 * Unread-message counts of elements (forums, groups, users).
 */
public class ElementCounter {
    public static final HashMap<Element, Integer> unreadCounts = new HashMap<Element, Integer>();

    public static int getUnreadCount(Element element) {
        synchronized (unreadCounts) {
            Integer count = unreadCounts.get(element);
            return count != null ? count : 0;
        }
    }

    public static void markAllAsRead(Element element) {
        synchronized (unreadCounts) {
            unreadCounts.remove(element);
        }
        app.animation.HandlerQueue.post(64, 0, 0, element);
    }
}
