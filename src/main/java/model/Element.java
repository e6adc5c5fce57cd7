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

    /** The kind of element screen (and tab) that shows this element: its type. */
    public int getTabType() {
        return type;
    }

    /** The element as a list shows it: its name, or "type:id" while the name is not known. */
    public String getText() {
        return name != null && name.length() > 0 ? name : formatId(type, id);
    }

    /** The key "type:id" that carries an element in extras and saved state. */
    public static String formatId(int type, int id) {
        return String.format(java.util.Locale.ROOT, "%d:%d", type, id);
    }

    /** The number of live marks whose reminder (or snooze) time has come. */
    public static int getActiveReminderCount() {
        int now = (int) (System.currentTimeMillis() / 1000);
        try (android.database.Cursor cursor = system.Database.get().rawQuery("SELECT COUNT(*) FROM Marks"
                        + " WHERE MRK_STATE >= 0 AND MRK_REMIND_TIME > 0 AND (MRK_REMIND_TIME <= ?"
                        + " OR (MRK_SNOOZE > 0 AND MRK_SNOOZE <= ?))",
                new String[]{String.valueOf(now), String.valueOf(now)})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
