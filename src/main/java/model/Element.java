package model;

/**
 * An item of the app's address book: a user, group, department or forum, told apart by its type.
 */
public class Element {
    protected int id;
    protected int type;
    protected String name;

    public Element(int id, int type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** Place in its list (a group among the groups, a user within a group). */
    protected int position;
    /** A number the element carries: a user's forum messages, a linked element's members. */
    protected int count;
    /** Status text shown beside the name, and the online state (above 0 online). */
    protected String statusText = "";
    protected int status;

    public int getCount() {
        return count;
    }

    /** The number of elements under this one; a plain element has none. */
    public int getChildCount() {
        return 0;
    }

    /** True for an element that can't be edited or picked as a target. */
    public boolean isProtected() {
        return false;
    }

    /** True for a stand-in row (id -1000) that is no real element. */
    public boolean isStub() {
        return id == -1000;
    }

    /** Takes a new name, status text and status, as an update from the server brings them. */
    public void update(String name, String statusText, int status) {
        this.name = name;
        this.statusText = statusText;
        this.status = status;
    }

    /** Orders elements by list position, then by name. */
    public static java.util.Comparator<Element> getComparator() {
        return new java.util.Comparator<Element>() {
            @Override
            public int compare(Element a, Element b) {
                if (a.position != b.position) {
                    return a.position < b.position ? -1 : 1;
                }
                return String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name));
            }
        };
    }

    /**
     * Whether an update event concerns the element: the event is the changed element itself or a
     * list of changed elements; they match on type and id.
     */
    public static boolean matchesEvent(Object event, Element element) {
        if (element == null || event == null) return false;
        if (event instanceof java.util.Collection) {
            for (Object o : (java.util.Collection<?>) event) {
                if (matchesEvent(o, element)) return true;
            }
            return false;
        }
        return event instanceof Element && ((Element) event).id == element.id && ((Element) event).type == element.type;
    }

    /**
     * A group of the user's contact list (looked up with type -1). Its own type is its kind
     * (0 own, 1 "other contacts", 2 protected); parent is the element it stands for, if any.
     */
    public static class ContactGroupItem extends Element {
        public Element parent;
        public final java.util.ArrayList<ContactInfo> contacts = new java.util.ArrayList<>();

        public ContactGroupItem(int id, int kind, String name) {
            super(id, kind, name);
        }

        @Override
        public int getChildCount() {
            return contacts.size();
        }

        @Override
        public boolean isProtected() {
            return type == 2;
        }

        public boolean containsUser(int userId) {
            for (ContactInfo contact : contacts) {
                if (contact.getId() == userId) return true;
            }
            return false;
        }
    }

    /** The key "type:id" that carries an element in extras and saved state. */
    public static String toKey(int type, int id) {
        return type + ":" + id;
    }

    /**
     * The photo of an element: pictures from the network aren't loaded here, so the placeholder
     * spec ("@drawable;name") is shown; it may be cached only when there is no photo to wait for.
     */
    public static LoadResult loadPhoto(String key, boolean scaled, boolean rounded, Object target, String photoUrl,
                                       String placeholder, util.Logger.ElementId elementId) {
        return new LoadResult(app.animation.ResourceUtils.getDrawable(placeholder), photoUrl == null || photoUrl.length() == 0);
    }

    /** Unread counts of the element by kind (1: messages). */
    public int getUnreadCount(int kind) {
        return kind == 1 ? elements.ElementCounter.getUnreadCount(this) : 0;
    }

    /** A span of reminder times in seconds, parsed from "start:end". */
    public static class AlarmRange {
        public int start;
        public int end;
    }

    private static int countMarks(String where, String... args) {
        try (android.database.Cursor c = system.Database.get().rawQuery(
                "SELECT COUNT(*) FROM Marks WHERE MRK_STATE >= 0" + where, args)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** The user's live marks. */
    public static int getAttentionCount() {
        return countMarks("");
    }

    /** The user's live marks that carry a colour flag. */
    public static int getMyAttentionCount() {
        return countMarks(" AND MRK_COLOR > 0");
    }

    /** Live marks whose reminder has come due. */
    public static int getAlarmsCount() {
        return countMarks(" AND MRK_REMIND_TIME > 0 AND MRK_REMIND_TIME <= ?", String.valueOf(System.currentTimeMillis() / 1000));
    }

    /** Due reminders whose time lies between start and end, both included. */
    public static int countAlarms(int end, int start) {
        return countMarks(" AND MRK_REMIND_TIME >= ? AND MRK_REMIND_TIME <= ? AND MRK_REMIND_TIME <= ?",
                String.valueOf(start), String.valueOf(end), String.valueOf(System.currentTimeMillis() / 1000));
    }

    /** The range written as "start:end", or null when the text is not one. */
    public static AlarmRange findAlarmRange(String text) {
        String[] parts = text.split(":");
        try {
            AlarmRange range = new AlarmRange();
            range.start = Integer.parseInt(parts[0].trim());
            range.end = Integer.parseInt(parts[1].trim());
            return range;
        } catch (RuntimeException e) {
            return null;
        }
    }

    protected String iconPath;
    protected String avatarUrl;
    protected String startUrl;
    protected int groupType;
    protected boolean forum;

    /** An element's picture, and whether it may be kept in an image cache. */
    public static class LoadResult {
        public final android.graphics.drawable.Drawable drawable;
        public final boolean cacheable;

        public LoadResult(android.graphics.drawable.Drawable drawable, boolean cacheable) {
            this.drawable = drawable;
            this.cacheable = cacheable;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getStartUrl() {
        return startUrl;
    }

    public int getGroupType() {
        return groupType;
    }

    /** Whether the element is (or has) a forum: a session forum, or a user with forum messages. */
    public boolean hasForum() {
        return forum || count > 0;
    }

    /** Makes the element a forum with its web page, as the session lists it. */
    public void setForum(String startUrl, String iconPath) {
        this.forum = true;
        this.startUrl = startUrl;
        this.iconPath = iconPath;
    }

    /**
     * The element's picture (its icon file, else its avatar); a picture found under a non-empty
     * key may be cached under it. Without a picture it is the empty placeholder, never cached.
     */
    public LoadResult load(String key) {
        android.graphics.drawable.Drawable icon = getIcon(this);
        if (icon != null) {
            return new LoadResult(icon, key != null && key.length() > 0);
        }
        return new LoadResult(app.animation.ResourceUtils.getDrawable("@drawable;vmg_empty"), false);
    }

    public static android.graphics.drawable.Drawable getIcon(Element element) {
        if (element == null) {
            return null;
        }
        String path = element.iconPath != null && element.iconPath.length() > 0 ? element.iconPath : element.avatarUrl;
        return helpers.IconLoader.load(path);
    }

    /**
     * The number of the element's marks in the given state whose reminder time has come
     * (DbSchema.Marks: element id and type, state, reminder time in seconds).
     */
    public int getAlertCount(int state) {
        String[] args = {String.valueOf(id), String.valueOf(type), String.valueOf(state),
                String.valueOf(System.currentTimeMillis() / 1000)};
        try (android.database.Cursor c = system.Database.get().rawQuery("SELECT COUNT(*) FROM Marks WHERE MRK_ELEMENT_ID = ?"
                + " AND MRK_ELEMENT_TYPE = ? AND MRK_STATE = ? AND MRK_REMIND_TIME > 0 AND MRK_REMIND_TIME <= ?", args)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Names of elements with unread messages are drawn in the accent colour; users otherwise black
     * while online and grey when not.
     */
    public static String getTextColor(Element element) {
        if (element != null && elements.ElementCounter.getUnreadCount(element) > 0) {
            return "#4653C8";
        }
        if (element == null || element.type == ContactInfoFactory.USER_TYPE) {
            return element != null && element.status > 0 ? "#000000" : "#607D8B";
        }
        return "#222222";
    }

    /** The kind of element screen (and tab) that shows this element: its type. */
    public int getTabType() {
        return type;
    }

    /** The element as a list shows it: its name, or "type:id" while the name is not known. */
    public String getText() {
        return name != null && name.length() > 0 ? name : toKey(type, id);
    }

    /** The folder a new mark goes into. */
    public static class ReminderItem {
        public final int folderId;

        public ReminderItem(int folderId) {
            this.folderId = folderId;
        }
    }

    /** The ids of a key "type:id" (see toKey); -1:-1 when it is not one. */
    public static util.Logger.ElementId parseId(String key) {
        String[] parts = key == null ? new String[0] : key.split(":");
        if (parts.length != 2) {
            return new util.Logger.ElementId(-1, -1);
        }
        return new util.Logger.ElementId(text.StringUtils.parseInt(parts[0], -1), text.StringUtils.parseInt(parts[1], -1));
    }

    /** The key "type:id" of the element. */
    public static String buildKey(Element element) {
        return element == null ? "" : toKey(element.type, element.id);
    }

    /** The drawable spec of the element's picture. */
    public String getAvatarKey() {
        return "@drawable;" + (iconPath != null && iconPath.length() > 0 ? iconPath : "vmg_empty");
    }

    /** Flag states that show the marks tab's star lit: a mark with a colour flag. */
    public static final java.util.Set<Integer> FAVORITE_STATES = java.util.Collections.singleton(1);

    /** The highest colour flag among the element's live marks; 0 when none has one. */
    public int getFlagId() {
        try (android.database.Cursor c = system.Database.get().rawQuery("SELECT MAX(MRK_COLOR) FROM Marks WHERE MRK_STATE >= 0"
                + " AND MRK_ELEMENT_ID = ? AND MRK_ELEMENT_TYPE = ?", new String[]{String.valueOf(id), String.valueOf(type)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** 1 when one of the element's live marks carries a colour flag, else 0. */
    public int getFlagState() {
        return getFlagId() > 0 ? 1 : 0;
    }

    /** A channel: an element with its forum (service page), as the session's forums list it. */
    public static boolean isChannel(Element element) {
        if (element != null && !element.forum) {
            // An element read anew from the address book takes its forum from the session's list again.
            for (ForumItem forum : app.animation.SessionManager.getForums()) {
                if (forum.getId() == element.id && forum.getOwnerId() == element.type) element.setForum(forum.getStartUrl(), null);
            }
        }
        return element != null && element.forum;
    }

    /** Named text properties of the element as the server describes it (e.g. "group_in_org_type"). */
    protected final java.util.HashMap<String, String> stringValues = new java.util.HashMap<>();

    public String getStringValue(String key, String def) {
        String value = stringValues.get(key);
        return value != null ? value : def;
    }

    /** Colour and reminder time (seconds) of the marks (ser, num) loaded so far, for the message lists. */
    public static final java.util.Map<util.Logger.ElementId, Integer> markColors = new java.util.concurrent.ConcurrentHashMap<>();
    public static final java.util.Map<util.Logger.ElementId, Integer> reminderTimes = new java.util.concurrent.ConcurrentHashMap<>();

    /** The group of the element in its key "group:id": its type. */
    public int getGroupId() {
        return type;
    }

    /**
     * A note as an element (type NOTE_TYPE): its format (type), content kind and name as the
     * notes table has them. A note the table doesn't have comes with type -1 and no name.
     */
    public static class Entry extends Element {
        public static final int NOTE_TYPE = -10;
        public final int type;
        public final int kind;
        public final String name;

        public Entry(int noteId, int type, int kind, String name) {
            super(noteId, NOTE_TYPE, name);
            this.type = type;
            this.kind = kind;
            this.name = name;
        }

        public static Entry read(int noteId) {
            try (android.database.Cursor c = system.Database.query(system.DbSchema.NotesTable.selectNote(noteId))) {
                return c.moveToFirst() ? new Entry(noteId, c.getInt(4), c.getInt(5), c.getString(6)) : new Entry(noteId, -1, 0, null);
            }
        }
    }
}
