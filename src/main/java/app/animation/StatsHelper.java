package app.animation;

import model.Element;

/** Names of screens in statistics and logs. */
public class StatsHelper {
    /** E.g. "info:1:42" for the info section of element 1:42. */
    public static String screenName(Element element, String screen) {
        return element == null ? screen : screen + ":" + Element.toKey(element.getType(), element.getId());
    }

    /** The global search screen in statistics. */
    public static String getGlobalSearchScreenName() {
        return "global_search";
    }

    /** The settings screen in statistics. */
    public static String settingsScreenName() {
        return "settings";
    }
}
