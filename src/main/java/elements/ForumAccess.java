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

    /**
     * The forum access list: the elements the user has among his services (channels he reads),
     * each with its service. Read from the services on every use.
     */
    public static final java.util.Map<Element, ListItems.AppItem> elements = new java.util.AbstractMap<Element, ListItems.AppItem>() {
        @Override
        public java.util.Set<Entry<Element, ListItems.AppItem>> entrySet() {
            java.util.LinkedHashMap<Element, ListItems.AppItem> map = new java.util.LinkedHashMap<>();
            for (Object o : ListItems.getAll()) {
                ListItems.AppItem item = (ListItems.AppItem) o;
                if (item.groupId >= 0) {
                    map.put(model.ContactInfoFactory.getElement(item.itemId, item.groupId), item);
                }
            }
            return map.entrySet();
        }
    };
}
