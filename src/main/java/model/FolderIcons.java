package model;

import android.graphics.drawable.Drawable;

import app.animation.ResourceUtils;

/**
 * Icons of folder-like items of the lists.
 */
public class FolderIcons {
    public static Drawable getIcon(ForumItem forum) {
        return ResourceUtils.getDrawable("@drawable;vmg_empty;vmg_forums_white");
    }

    /** A user's icon in lists (the large variant for list rows). */
    public static Drawable contactIcon(ContactInfo contact, boolean large) {
        return ResourceUtils.getDrawable(large ? "@drawable;vmg_contact_large" : "@drawable;vmg_contact");
    }
}
