package app.animation;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import model.ContactInfoFactory;
import model.Element;
import model.ForumItem;
import ru.talvovan.app_288000042592.ApplicationCustom;
import system.Database;
import system.DbSchema;

/**
 * The session's forums (DbSchema.Forums, read once and again after setForceUpdate) and its token.
 */
public class SessionManager {
    private static ArrayList<ForumItem> forums;
    private static boolean forceUpdate = true;

    /** The forums in their listed order; each also becomes a forum element of the book. */
    public static synchronized ArrayList<ForumItem> getForums() {
        if (forums == null || forceUpdate) {
            ArrayList<ForumItem> result = new ArrayList<ForumItem>();
            try (Cursor c = Database.get().rawQuery(DbSchema.Forums.SELECT, null)) {
                while (c.moveToNext()) {
                    ForumItem forum = new ForumItem(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3),
                            c.getString(4), c.getString(5), c.getString(6));
                    Element element = ContactInfoFactory.create(forum.getId(), forum.getOwnerId(), forum.getName());
                    element.setForum(forum.getStartUrl(), null);
                    result.add(forum);
                }
            }
            forums = result;
            forceUpdate = false;
        }
        return forums;
    }

    /** With true, the next getForums reads the forums again. */
    public static synchronized void setForceUpdate(boolean value) {
        forceUpdate = value;
    }

    public static String getSessionToken() {
        return ApplicationCustom.getAppContext().getSharedPreferences("auth_state", Context.MODE_PRIVATE)
                .getString("session_token", null);
    }
}
