package system;

/**
 * Tables of the app's local database.
 */
public class DbSchema {
    /**
     * The user's marks on contacts, groups and messages. Columns are read by position:
     * 0 ser id, 1 num id, 2 increment id, 3 folder, 4 element id, 5 element type, 6 item type,
     * 7 created, 8 updated, 9 note, 10 state (below 0 deleted), 11 colour, 12 reminder time
     * (seconds), 13 text, 14 user id, 15 snooze time (seconds, when a passed reminder was put
     * off to).
     */
    public static class Marks {
        public static final String TABLE = "Marks";
        static final String CREATE = "CREATE TABLE Marks (MRK_SER INTEGER, MRK_NUM INTEGER,"
                + " MRK_ID INTEGER PRIMARY KEY AUTOINCREMENT, MRK_FOLDER INTEGER DEFAULT 0,"
                + " MRK_ELEMENT_ID INTEGER, MRK_ELEMENT_TYPE INTEGER, MRK_ITEM_TYPE TEXT,"
                + " MRK_CREATED INTEGER, MRK_UPDATED INTEGER, MRK_NOTE TEXT, MRK_STATE INTEGER DEFAULT 0,"
                + " MRK_COLOR INTEGER DEFAULT 0, MRK_REMIND_TIME INTEGER DEFAULT 0, MRK_TEXT TEXT,"
                + " MRK_USER_ID INTEGER DEFAULT 0, MRK_SNOOZE INTEGER DEFAULT 0)";

        /** The given columns of the mark with this increment id, deleted or not. */
        public static String selectById(String columns, int markId) {
            return String.format("SELECT %s FROM Marks WHERE MRK_ID = %d", columns, markId);
        }
    }

    /** Every table, in creation order. */
    public static final String[] TABLES = {
            Marks.TABLE,
    };
    public static final String[] CREATE = {
            Marks.CREATE,
    };

    /**
     * Queries of the marks lists. Values are whole numbers put into the SQL as such.
     * A filter of 0 or less means "all": the colour filter keeps marks of that colour (column 11),
     * the status filter 1 keeps reminders still ahead, 2 reminders (or snoozes) that came due.
     */
    public static class Queries {
        private static int now() {
            return (int) (System.currentTimeMillis() / 1000L);
        }

        private static String filters(int colorFilter, int statusFilter) {
            StringBuilder where = new StringBuilder();
            if (colorFilter > 0) {
                where.append(" AND MRK_COLOR = ").append(colorFilter);
            }
            int now = now();
            if (statusFilter == 1) {
                where.append(" AND MRK_REMIND_TIME > ").append(now);
            } else if (statusFilter == 2) {
                where.append(String.format(" AND MRK_REMIND_TIME > 0 AND (MRK_REMIND_TIME <= %d"
                        + " OR (MRK_SNOOZE > 0 AND MRK_SNOOZE <= %d))", now, now));
            }
            return where.toString();
        }

        /**
         * Marks matching the filters, newest change first. A full load (onlyLive) gives the live
         * marks; otherwise the rows changed after maxUpdateTime or added past maxMarkId, deleted
         * ones included, so that a list can take them out.
         */
        public static String selectMarks(int maxUpdateTime, int maxMarkId, int colorFilter, int statusFilter, boolean onlyLive) {
            String rows = onlyLive ? "MRK_STATE >= 0"
                    : String.format("(MRK_UPDATED > %d OR MRK_ID > %d)", maxUpdateTime, maxMarkId);
            return "SELECT * FROM Marks WHERE " + rows + filters(colorFilter, statusFilter)
                    + " ORDER BY MRK_UPDATED DESC, MRK_ID DESC";
        }

        /** The live mark with this id, when it belongs to the account and folder (-1: any). */
        public static String selectMarkById(int markId, int accountId, int folderId) {
            return String.format("SELECT * FROM Marks WHERE MRK_ID = %d AND MRK_STATE >= 0", markId)
                    + (accountId >= 0 ? " AND MRK_USER_ID = " + accountId : "")
                    + (folderId >= 0 ? " AND MRK_FOLDER = " + folderId : "");
        }

        /** The number of live marks. */
        public static int countMarks() {
            try (android.database.Cursor cursor = Database.query("SELECT COUNT(*) FROM Marks WHERE MRK_STATE >= 0")) {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        }

        /** Column 0: the folder of live marks, one row a folder. */
        public static String selectFolders() {
            return "SELECT DISTINCT MRK_FOLDER FROM Marks WHERE MRK_STATE >= 0";
        }

        /** Column 0 snooze time, 1 reminder time, of each live mark with a reminder. */
        public static String selectReminders() {
            return "SELECT MRK_SNOOZE, MRK_REMIND_TIME FROM Marks WHERE MRK_STATE >= 0 AND MRK_REMIND_TIME > 0";
        }
    }
}
