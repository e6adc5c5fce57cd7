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

    /** The session's home page as stored with the session: what it shows and its addresses. */
    public static class SessionInfo {
        private final int state;
        private final String pageUrl;
        private final String brandUrl;
        private final String imageUrl;

        SessionInfo(int state, String pageUrl, String brandUrl, String imageUrl) {
            this.state = state;
            this.pageUrl = pageUrl;
            this.brandUrl = brandUrl;
            this.imageUrl = imageUrl;
        }

        /** 0: the links panel; 1: the web page at getPageUrl(). */
        public int getState() {
            return state;
        }

        public String getPageUrl() {
            return pageUrl;
        }

        public String getBrandUrl() {
            return brandUrl;
        }

        /** The links panel's image, or null. */
        public String getImageUrl() {
            return imageUrl;
        }
    }

    /** The stored session's home page ("session_start_state" and its URLs), or null when none is stored. */
    public static SessionInfo getSessionInfo() {
        android.content.SharedPreferences prefs = ApplicationCustom.getAppContext()
                .getSharedPreferences("auth_state", Context.MODE_PRIVATE);
        if (!prefs.contains("session_start_state")) {
            return null;
        }
        String imageUrl = prefs.getString("session_image_url", "");
        return new SessionInfo(prefs.getInt("session_start_state", 0), prefs.getString("session_page_url", ""),
                prefs.getString("session_brand_url", ""), imageUrl.length() > 0 ? imageUrl : null);
    }

    /** A session screen coming to the front: the session's forums are read again on the next getForums. */
    public static void setActive(boolean active) {
        if (active) {
            setForceUpdate(true);
        }
    }
}
