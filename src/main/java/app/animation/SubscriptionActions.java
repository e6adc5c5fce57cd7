package app.animation;

import android.widget.Toast;

import items.ListItems;
import model.ContactInfo;
import ru.talvovan.app_288000042592.BaseActivity;
import util.FlagUtils;
import util.Logger;

/**
 * Subscriptions of the user to elements (channels, forums) that appear as services.
 */
public class SubscriptionActions {
    /**
     * Ends the subscription: the element's services leave the user's list. A toast with the
     * title tells the user when showToast is set; with notify the screens reload their lists
     * (message 66 with FlagUtils.SERVICES_CHANGED).
     */
    public static void unsubscribe(ContactInfo info, BaseActivity activity, boolean showToast, String title, boolean notify) {
        if (info == null) {
            return;
        }
        for (Object o : ListItems.getAll()) {
            ListItems.AppItem item = (ListItems.AppItem) o;
            if (item.groupId == info.getType() && item.itemId == info.getId()) {
                ListItems.removeItem(item);
            }
        }
        Logger.info("SUBSCR", String.format("unsubscribed %d:%d", info.getType(), info.getId()));
        if (showToast && activity != null) {
            Toast.makeText(activity, title, Toast.LENGTH_SHORT).show();
        }
        if (notify) {
            HandlerQueue.post(66, FlagUtils.SERVICES_CHANGED, 0, info);
        }
    }

    /** Adds the channel to the user's services, or takes it out of them. */
    public static void setServiceEnabled(model.Element element, BaseActivity activity, boolean enabled, String title, boolean showToast) {
        if (element == null) return;
        if (enabled) {
            ListItems.addItem(new ListItems.AppItem(element.getType(), element.getId(), element.getName(), element.getStartUrl()));
            HandlerQueue.post(66, FlagUtils.SERVICES_CHANGED, 0, element);
        } else {
            ContactInfo info = new ContactInfo(element.getId(), element.getType(), element.getName());
            unsubscribe(info, activity, showToast, title, true);
        }
    }

    /** Subscribes to the channel (it joins the services) or ends the subscription. */
    public static void setSubscribed(model.Element element, BaseActivity activity, String unused, boolean subscribe,
                                     String title, String note, boolean showToast) {
        setServiceEnabled(element, activity, subscribe, title, showToast);
        if (subscribe && showToast && activity != null) {
            Toast.makeText(activity, title, Toast.LENGTH_SHORT).show();
        }
    }
}
