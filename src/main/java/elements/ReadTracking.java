/*
 * Keeps an on/off read-tracking flag for each element in the element_settings preferences, under a
 * key built from the element's type and id; a null element reads as off and is never written.
 */
package elements;

import app.animation.PreferenceStore;
import model.Element;

/** Read tracking of an element's messages, switched per element in the settings. */
public class ReadTracking {
    private static String key(Element element) {
        // Example: type 2, id 15 gives read_tracking_2:15.
        return "read_tracking_" + Element.toKey(element.getType(), element.getId());
    }

    public static boolean isEnabled(Element element) {
        return element != null && PreferenceStore.getBoolean("element_settings", key(element), false, false);
    }

    public static void setEnabled(Element element, boolean enabled) {
        if (element == null) return;
        PreferenceStore.putBoolean("element_settings", key(element), enabled, true);
        // Posts event 64 with the element once the flag is stored.
        app.animation.HandlerQueue.post(64, 0, 0, element);
    }
}
