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

    /** The app's important notifications. Columns: 0 id, 1 text, 2 type, 3 time, 4 viewed (0 or 1). */
    public static class Notifications {
        public static final String TABLE = "Notifications";
        static final String CREATE = "CREATE TABLE Notifications (NTF_ID INTEGER PRIMARY KEY, NTF_TEXT TEXT,"
                + " NTF_TYPE TEXT, NTF_TIME INTEGER, NTF_VIEWED INTEGER DEFAULT 0)";

        public static String getTable() {
            return TABLE;
        }
    }

    /** Every table, in creation order. */
    public static final String[] TABLES = {
            Marks.TABLE,
            ContactGroups.TABLE,
            ContactUsers.TABLE,
            ContactMembers.TABLE,
            Notifications.TABLE,
            Services.TABLE,
            Forums.TABLE,
            MarkLinks.TABLE,
            Messages.TABLE,
            FlagHistory.TABLE,
            MessageMarks.TABLE,
            NotesTable.TABLE,
            ForumChanges.TABLE,
    };
    public static final String[] CREATE = {
            Marks.CREATE,
            ContactGroups.CREATE,
            ContactUsers.CREATE,
            ContactMembers.CREATE,
            Notifications.CREATE,
            Services.CREATE,
            Forums.CREATE,
            MarkLinks.CREATE,
            Messages.CREATE,
            FlagHistory.CREATE,
            NotesTable.CREATE,
            MessageMarks.CREATE,
            ForumChanges.CREATE,
    };

    /** The user's services (items.ListItems), one row per element (group = type, item = id). */
    public static class Services {
        public static final String TABLE = "Services";
        static final String CREATE = "CREATE TABLE Services (SRV_GROUP_ID INTEGER, SRV_ITEM_ID INTEGER,"
                + " SRV_NAME TEXT, SRV_START_URL TEXT, SRV_OWN_URLS TEXT, SRV_PRIORITY INTEGER DEFAULT 0,"
                + " SRV_SORT_ORDER INTEGER DEFAULT 0, SRV_FORUM_ID INTEGER DEFAULT -1,"
                + " SRV_OWNER_ID INTEGER DEFAULT -1, PRIMARY KEY (SRV_GROUP_ID, SRV_ITEM_ID))";
        public static final String SELECT = "SELECT SRV_GROUP_ID, SRV_ITEM_ID, SRV_NAME, SRV_START_URL,"
                + " SRV_OWN_URLS, SRV_PRIORITY, SRV_SORT_ORDER, SRV_FORUM_ID, SRV_OWNER_ID FROM Services";
        public static final String MAX_ORDER = "SELECT MAX(SRV_SORT_ORDER) FROM Services";
        public static final String MAX_OWN_ID = "SELECT MAX(SRV_ITEM_ID) FROM Services WHERE SRV_GROUP_ID = -3";
    }

    /** The forums of the session (app.animation.SessionManager), listed on the services tab in forum mode. */
    public static class Forums {
        public static final String TABLE = "Forums";
        static final String CREATE = "CREATE TABLE Forums (FRM_ID INTEGER, FRM_OWNER_ID INTEGER,"
                + " FRM_GROUP_ID INTEGER, FRM_ITEM_ID INTEGER, FRM_NAME TEXT, FRM_DESCRIPTION TEXT,"
                + " FRM_START_URL TEXT, FRM_POSITION INTEGER DEFAULT 0)";
        public static final String SELECT = "SELECT FRM_ID, FRM_OWNER_ID, FRM_GROUP_ID, FRM_ITEM_ID, FRM_NAME,"
                + " FRM_DESCRIPTION, FRM_START_URL FROM Forums ORDER BY FRM_POSITION";
    }

    /**
     * The user's contact groups in list order. Kind: 0 own group, 1 "other contacts", 2 protected
     * (can't be picked as a target). A group may stand for an element of the address book (its
     * parent: a community, organisation or department), given by type, id, name and member count.
     */
    public static class ContactGroups {
        public static final String TABLE = "ContactGroups";
        static final String CREATE = "CREATE TABLE ContactGroups (CG_ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " CG_NAME TEXT, CG_KIND INTEGER DEFAULT 0, CG_POS INTEGER DEFAULT 0,"
                + " CG_PARENT_TYPE INTEGER DEFAULT -1, CG_PARENT_ID INTEGER DEFAULT -1, CG_PARENT_NAME TEXT,"
                + " CG_PARENT_COUNT INTEGER DEFAULT 0)";
    }

    /** Users known to the address book: name, company, online state, forum count, public note. */
    public static class ContactUsers {
        public static final String TABLE = "ContactUsers";
        static final String CREATE = "CREATE TABLE ContactUsers (USR_ID INTEGER PRIMARY KEY, USR_NAME TEXT,"
                + " USR_COMPANY TEXT, USR_ONLINE INTEGER DEFAULT 0, USR_FORUM_COUNT INTEGER DEFAULT 0,"
                + " USR_NOTE TEXT, USR_NOTE_DATE INTEGER DEFAULT 0)";
    }

    /** Which user is in which contact group, in list order. */
    public static class ContactMembers {
        public static final String TABLE = "ContactMembers";
        static final String CREATE = "CREATE TABLE ContactMembers (CM_GROUP_ID INTEGER, CM_USER_ID INTEGER,"
                + " CM_POS INTEGER DEFAULT 0, PRIMARY KEY (CM_GROUP_ID, CM_USER_ID))";
    }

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

    /**
     * The source a mark is linked to, one row per mark (its ser and num ids): the kind of source
     * ("feed_msgs" a forum message, "msgs_with_user" a message of a chat, other kinds a link),
     * the message's ser and num ids or the link's url, and whether the link is on (1) or removed (0).
     */
    public static class MarkLinks {
        public static final String TABLE = "MarkLinks";
        static final String CREATE = "CREATE TABLE MarkLinks (MLK_SER INTEGER, MLK_NUM INTEGER, MLK_TYPE TEXT,"
                + " MLK_MSG_SER INTEGER DEFAULT -1, MLK_MSG_NUM INTEGER DEFAULT -1, MLK_URL TEXT,"
                + " MLK_LINKED INTEGER DEFAULT 1, PRIMARY KEY (MLK_SER, MLK_NUM))";
    }

    /**
     * Messages of elements (a group's channel, a forum's feed, a dialog with a user): server ids
     * (ser, num), the element, the root message of a thread, author, text with its markup, time
     * in seconds, read flag; a forum message's subject (MSG_SUBJECT; important: ForumMessage.FLAG_IMPORTANT).
     */
    public static class Messages {
        public static final String TABLE = "Messages";
        static final String CREATE = "CREATE TABLE Messages (MSG_ID INTEGER PRIMARY KEY AUTOINCREMENT, MSG_SER INTEGER,"
                + " MSG_NUM INTEGER, MSG_ELEMENT_ID INTEGER, MSG_ELEMENT_TYPE INTEGER, MSG_ROOT_SER INTEGER DEFAULT -1,"
                + " MSG_ROOT_NUM INTEGER DEFAULT -1, MSG_AUTHOR_ID INTEGER, MSG_AUTHOR_NAME TEXT, MSG_TEXT TEXT,"
                + " MSG_DATE INTEGER, MSG_READ INTEGER DEFAULT 0,"
                // delivery state (MessageItem.STATE_*), flags (MessageItem.FLAG_*), a forwarded message's author and time
                + " MSG_STATE INTEGER DEFAULT 1, MSG_FLAGS INTEGER DEFAULT 0, MSG_ORIG_AUTHOR_ID INTEGER DEFAULT 0,"
                + " MSG_ORIG_DATE INTEGER DEFAULT 0, MSG_SUBJECT TEXT)";

        /** The element's messages, oldest first. */
        public static android.database.Cursor selectForElement(int elementId, int elementType) {
            return Database.get().rawQuery("SELECT * FROM Messages WHERE MSG_ELEMENT_ID = ? AND MSG_ELEMENT_TYPE = ?"
                    + " ORDER BY MSG_DATE, MSG_ID", new String[]{String.valueOf(elementId), String.valueOf(elementType)});
        }
    }

    /**
     * Changes of the user's flags (PrefsStorage): the flag id, the time (seconds), the changed
     * values as PrefsValues.serialize writes them, and the changed keys as "<key>" entries.
     */
    public static class FlagHistory {
        public static final String TABLE = "FlagHistory";
        static final String CREATE = "CREATE TABLE FlagHistory (FH_ID INTEGER PRIMARY KEY AUTOINCREMENT, FH_FLAG_ID INTEGER,"
                + " FH_TIME INTEGER, FH_VALUES TEXT, FH_KEYS TEXT)";

        /** Records that the values of these keys of the flag were set (an empty value: removed). */
        public static void record(int flagId, java.util.Map<String, String> values) {
            StringBuilder keys = new StringBuilder();
            for (String key : values.keySet()) keys.append('<').append(key).append('>');
            android.content.ContentValues row = new android.content.ContentValues();
            row.put("FH_FLAG_ID", flagId);
            row.put("FH_TIME", System.currentTimeMillis() / 1000L);
            row.put("FH_VALUES", prefs.PrefsStorage.PrefsValues.serialize(values));
            row.put("FH_KEYS", keys.toString());
            Database.get().insert(TABLE, null, row);
        }
    }

    /** A query with its values as ? parameters (Database.query runs it). */
    public static class QueryBuilder {
        public final String sql;
        public final String[] args;

        public QueryBuilder(String sql, String... args) {
            this.sql = sql;
            this.args = args;
        }

        /**
         * The history of the two flags for the object, newest first. Columns: 0 id, 1 flag id,
         * 2 time (seconds), 3 changed values, 4 changed keys.
         */
        public static QueryBuilder markHistory(int objectId, int reminderFlagId, int attentionFlagId) {
            return new QueryBuilder("SELECT FH_ID, FH_FLAG_ID, FH_TIME, FH_VALUES, FH_KEYS FROM FlagHistory"
                    + " WHERE FH_FLAG_ID IN (?, ?) AND FH_KEYS LIKE ? ORDER BY FH_TIME DESC, FH_ID DESC",
                    String.valueOf(reminderFlagId), String.valueOf(attentionFlagId), "%<" + objectId + ">%");
        }
    }

    /**
     * The marks a message carries, by kind (MessageRepository.FAVORITE_KIND: in the user's
     * favourites), with their state (0 none).
     */
    public static class MessageMarks {
        public static final String TABLE = "MessageMarks";
        static final String CREATE = "CREATE TABLE MessageMarks (MMK_KIND INTEGER, MMK_SER INTEGER, MMK_NUM INTEGER,"
                + " MMK_STATE INTEGER DEFAULT 0, PRIMARY KEY (MMK_KIND, MMK_SER, MMK_NUM))";
    }

    /**
     * Earlier versions of forum messages, kept when a message is edited: the message (ser, num),
     * when the version was replaced (seconds), and its subject, text and flags.
     */
    public static class ForumChanges {
        public static final String TABLE = "ForumChanges";
        static final String CREATE = "CREATE TABLE ForumChanges (FCH_ID INTEGER PRIMARY KEY AUTOINCREMENT, FCH_SER INTEGER,"
                + " FCH_NUM INTEGER, FCH_DATE INTEGER, FCH_SUBJECT TEXT, FCH_TEXT TEXT, FCH_FLAGS INTEGER DEFAULT 0)";
    }

    /**
     * The user's notes: one current row a note (NT_HISTORY 0) and a history row for each saved
     * change (NT_HISTORY 1, the note as it was saved then). Columns by position: 0 row id, 1 time
     * of this version (seconds), 2 note id, 3 history (0 or 1), 4 type (NoteInfo.TYPE_*), 5 kind
     * (NoteInfo.KIND_*), 6 name, 7 desktop (the tab it sits on), 8 text (a link's address),
     * 9 created (seconds), 10 flag (a mark colour), 11 reminder time (seconds, 0 none), 12 sector
     * (page of its desktop), 13 place in the sector.
     */
    public static class NotesTable {
        public static final String TABLE = "Notes";
        static final String CREATE = "CREATE TABLE Notes (NT_ROW INTEGER PRIMARY KEY AUTOINCREMENT, NT_DATE INTEGER,"
                + " NT_NOTE_ID INTEGER, NT_HISTORY INTEGER DEFAULT 0, NT_TYPE INTEGER DEFAULT 0, NT_KIND INTEGER DEFAULT 0,"
                + " NT_NAME TEXT, NT_DESKTOP TEXT, NT_TEXT TEXT, NT_CREATED INTEGER, NT_FLAG INTEGER DEFAULT 0,"
                + " NT_REMIND_TIME INTEGER DEFAULT 0, NT_SECTOR INTEGER DEFAULT 0, NT_POS INTEGER DEFAULT 0)";

        /** The history rows of the note, newest first. */
        public static QueryBuilder query(int noteId) {
            return new QueryBuilder("SELECT * FROM Notes WHERE NT_NOTE_ID = ? AND NT_HISTORY = 1"
                    + " ORDER BY NT_DATE DESC, NT_ROW DESC", String.valueOf(noteId));
        }

        /** The current row of the note; none when there is no such note. */
        public static QueryBuilder selectNote(int noteId) {
            return new QueryBuilder("SELECT * FROM Notes WHERE NT_NOTE_ID = ? AND NT_HISTORY = 0", String.valueOf(noteId));
        }

        /** The current rows of all notes, by desktop, sector and place. */
        public static QueryBuilder selectNotes() {
            return new QueryBuilder("SELECT * FROM Notes WHERE NT_HISTORY = ? ORDER BY NT_DESKTOP, NT_SECTOR, NT_POS, NT_NOTE_ID", "0");
        }

        /**
         * Saves text, flag and reminder time as the note's current state with a new change time
         * and keeps that state as a history row; false when there is no such note.
         */
        public static boolean save(int noteId, String text, int flag, int remindTime) {
            android.database.sqlite.SQLiteDatabase db = Database.get();
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("NT_DATE", System.currentTimeMillis() / 1000L);
            values.put("NT_TEXT", text);
            values.put("NT_FLAG", flag);
            values.put("NT_REMIND_TIME", remindTime);
            if (db.update(TABLE, values, "NT_NOTE_ID = ? AND NT_HISTORY = 0", new String[]{String.valueOf(noteId)}) == 0) {
                return false;
            }
            db.execSQL("INSERT INTO Notes (NT_DATE, NT_NOTE_ID, NT_HISTORY, NT_TYPE, NT_KIND, NT_NAME, NT_DESKTOP, NT_TEXT,"
                    + " NT_CREATED, NT_FLAG, NT_REMIND_TIME, NT_SECTOR, NT_POS) SELECT NT_DATE, NT_NOTE_ID, 1, NT_TYPE, NT_KIND,"
                    + " NT_NAME, NT_DESKTOP, NT_TEXT, NT_CREATED, NT_FLAG, NT_REMIND_TIME, NT_SECTOR, NT_POS FROM Notes"
                    + " WHERE NT_NOTE_ID = ? AND NT_HISTORY = 0", new Object[]{noteId});
            return true;
        }

        /** Column 0 note id, 1 name, 2 text of each note whose reminder time is in (from, to]. */
        public static QueryBuilder selectReminders(int from, int to) {
            return new QueryBuilder("SELECT NT_NOTE_ID, NT_NAME, NT_TEXT FROM Notes WHERE NT_HISTORY = 0"
                    + " AND NT_REMIND_TIME > ? AND NT_REMIND_TIME <= ?", String.valueOf(from), String.valueOf(to));
        }

        /** Column 0: the nearest reminder time of the notes after this time (null when none). */
        public static QueryBuilder selectNextReminder(int after) {
            return new QueryBuilder("SELECT MIN(NT_REMIND_TIME) FROM Notes WHERE NT_HISTORY = 0 AND NT_REMIND_TIME > ?",
                    String.valueOf(after));
        }
    }
}
