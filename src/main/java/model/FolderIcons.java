package model;

import android.graphics.drawable.Drawable;

import app.animation.ResourceUtils;

/**
 * Icons of users in lists.
 */
public class FolderIcons {
    /** A user's icon: the online look when asked for the large (list) variant. */
    public static Drawable contactIcon(ContactInfo contact, boolean large) {
        return ResourceUtils.getDrawable(large ? "@drawable;vmg_contact_large" : "@drawable;vmg_contact");
    }
}
