package model;

import android.graphics.drawable.Drawable;

import app.animation.ResourceUtils;
import elements.ElementCounter;

/**
 * Status icons of forums and services: whether the element has unread messages.
 */
public class ForumIcons {
    /** The unread mark for an element with unread messages, the plain mark otherwise. */
    public static Drawable getStatusIcon(Element element, boolean large) {
        boolean unread = element != null && ElementCounter.getUnreadCount(element) > 0;
        return ResourceUtils.getDrawable(unread ? "@drawable;vmg_status_unread" : "@drawable;vmg_status_read");
    }

    /** The icon of an element by its type; an unknown (null) element gets the plain element icon. */
    public static Drawable elementIcon(Element element, boolean large) {
        int type = element == null ? 0 : element.getType();
        return ResourceUtils.getDrawable(String.format("@drawable;vmg_element_%d%s", Math.max(0, Math.min(type, 5)), large ? "_large" : ""));
    }
}
