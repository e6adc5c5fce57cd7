package model;

import android.graphics.drawable.Drawable;

import app.animation.ResourceUtils;

/**
 * Icons of groups, departments and channels in lists.
 */
public class ForumIcons {
    /** The icon of an element by its type; an unknown (null) element gets the plain element icon. */
    public static Drawable elementIcon(Element element, boolean large) {
        int type = element == null ? 0 : element.getType();
        return ResourceUtils.getDrawable(String.format("@drawable;vmg_element_%d%s", Math.max(0, Math.min(type, 5)), large ? "_large" : ""));
    }
}
