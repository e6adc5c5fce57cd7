package app.marks;

import elements.ForumAccess;
import model.Element;

/** Channel subscriptions. */
public class ChannelHelper {
    /** A channel the user has not subscribed to can be subscribed. */
    public static boolean canSubscribe(Element element) {
        return !ForumAccess.isSubscribed(element);
    }
}
