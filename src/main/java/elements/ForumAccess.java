package elements;

import items.ListItems;
import model.Element;

/** Whether the user has a channel among his services. */
public class ForumAccess {
    public static boolean isSubscribed(Element element) {
        if (element == null) return false;
        for (Object o : ListItems.getAll()) {
            ListItems.AppItem item = (ListItems.AppItem) o;
            if (item.groupId == element.getType() && item.itemId == element.getId()) return true;
        }
        return false;
    }
}
