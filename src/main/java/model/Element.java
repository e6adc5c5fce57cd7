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

    /** Unread counts of the element by kind (1: messages). */
    protected final java.util.HashMap<Integer, Integer> unreadCounts = new java.util.HashMap<>();

    public int getUnreadCount(int kind) {
        Integer count = unreadCounts.get(kind);
        return count == null ? 0 : count;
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
}
