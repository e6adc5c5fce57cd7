package util;

import model.Element;

/** The device kind and the element a page shows, for the log. */
public class ElementRegistry {
    /** A tablet: the smallest screen side is 600 dp or more. */
    public static boolean isTablet() {
        android.content.res.Configuration config = ru.talvovan.app_288000042592.ApplicationCustom.getAppContext()
                .getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 600;
    }

    public static void logElement(Element element) {
        Logger.debug("ELEMENT", element == null ? "(none)" : Element.toKey(element.getType(), element.getId()) + " " + element.getName());
    }
}
