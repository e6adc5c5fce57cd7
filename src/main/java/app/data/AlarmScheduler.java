package app.data;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.core.app.NotificationCompat;

import ru.talvovan.app_288000042592.R;
import ru.talvovan.app_288000042592.utils.Alarmer;
import app.animation.HandlerQueue;
import model.Element;
import system.Database;
import util.Logger;

/**
 * Reminders of the user's marks (DbSchema.Marks) and notes (DbSchema.NotesTable): shows those that came due and sets the alarm
 * for the next one.
 */
public class AlarmScheduler {
    private static final String CHANNEL = "reminders";

    /**
     * Notifies each live mark whose reminder time passed since the last check, then sets the
     * alarm for the nearest reminder still ahead.
     */
    public static void triggerAlarm(boolean fromAlarm, Context context) {
        int now = (int) (System.currentTimeMillis() / 1000);
        SharedPreferences prefs = context.getSharedPreferences("alarm_scheduler", Context.MODE_PRIVATE);
        int lastCheck = prefs.getInt("last_check", 0);
        Logger.debug("ALARM", String.format("trigger fromAlarm=%b last=%d now=%d", fromAlarm, lastCheck, now));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (helpers.Utils.isSdkAtLeast(26)) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Напоминания", NotificationManager.IMPORTANCE_HIGH));
        }
        try (Cursor due = Database.get().rawQuery("SELECT MRK_ID, MRK_TEXT FROM Marks WHERE MRK_STATE >= 0"
                + " AND MRK_REMIND_TIME > ? AND MRK_REMIND_TIME <= ?", new String[]{String.valueOf(lastCheck), String.valueOf(now)})) {
            while (due.moveToNext()) {
                manager.notify(due.getInt(0), new NotificationCompat.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Напоминание")
                        .setContentText(due.getString(1))
                        .setAutoCancel(true)
                        .setSilent(system.AppSettings.isSilentNow())
                        .build());
            }
        }
        notifyUserReminders(manager, context, lastCheck, now);
        notifyNoteReminders(manager, context, lastCheck, now);
        prefs.edit().putInt("last_check", now).apply();

        try (Cursor next = Database.get().rawQuery("SELECT MIN(MRK_REMIND_TIME) FROM Marks WHERE MRK_STATE >= 0"
                + " AND MRK_REMIND_TIME > ?", new String[]{String.valueOf(now)})) {
            int nextMark = next.moveToFirst() && !next.isNull(0) ? next.getInt(0) : 0;
            int nextUser = nextNoteReminder(now, nextUserReminder(now));
            if (nextMark > 0 || nextUser > 0) {
                Alarmer.setAlarmAt(nextMark > 0 && (nextUser <= 0 || nextMark < nextUser) ? nextMark : nextUser);
            } else {
                // No reminder is left: the alarm set for a cancelled one is taken back.
                ((android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(Alarmer.createPendingIntent());
            }
        }
    }

    /** Message sent to the live screens when a mark's row changed. */
    public static final int MSG_MARK_CHANGED = 64;

    /**
     * Marks the mark deleted (state -1) with a new change time, so that lists loading changes
     * past their last change time take it out, and tells the live screens.
     */
    public static void removeMark(Element element, int markId) {
        int now = (int) (System.currentTimeMillis() / 1000);
        Database.get().execSQL("UPDATE Marks SET MRK_STATE = -1, MRK_UPDATED = ? WHERE MRK_ID = ?",
                new Object[]{now, markId});
        Logger.info("ALARM", String.format("removeMark id=%d element=%s", markId,
                element == null ? "-" : element.getType() + ":" + element.getId()));
        HandlerQueue.post(MSG_MARK_CHANGED, markId, 0, element);
    }

    /**
     * True when the mark is linked to its source (a message or a link, kept in the item type
     * column) and belongs to an element of this type.
     */
    public static boolean isStarred(int markId, int elementType) {
        try (Cursor cursor = Database.get().rawQuery("SELECT COUNT(*) FROM Marks WHERE MRK_ID = ?"
                        + " AND MRK_ELEMENT_TYPE = ? AND MRK_ITEM_TYPE IS NOT NULL AND MRK_ITEM_TYPE <> ''",
                new String[]{String.valueOf(markId), String.valueOf(elementType)})) {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        }
    }

    /** Mark colours in the order of the colour filter: position 0 is "all", then colours 1-5. */
    private static final int[] FILTER_COLORS = {0, 1, 2, 3, 4, 5};

    /** The colour code that the colour filter's position stands for. */
    public static int colorAtFilterPosition(int position) {
        return FILTER_COLORS[position];
    }

    /** Message sent to the live screens when a mark's colour or reminder changed. */
    public static final int MSG_MARK_DATA_CHANGED = 65;
    /** Message sent to the live screens when a mark's link to its source changed. */
    public static final int MSG_MARK_LINK_CHANGED = 67;

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** The source a mark (by its ser and num ids) is linked to: a message or a link. */
    public static class MarkKey {
        /** "feed_msgs", "msgs_with_user" or the kind of a link. */
        public String type;
        public String url;
        /** The message's ser and num ids. */
        public Logger.ElementId id;
        public boolean linked;

        /** Whether the source is known: a message's ids or a link's url. */
        public boolean hasLink() {
            if (type == null || type.length() == 0) {
                return false;
            }
            if ("feed_msgs".equals(type) || "msgs_with_user".equals(type)) {
                return id != null && id.ownerId >= 0 && id.id >= 0;
            }
            return url != null && url.length() > 0;
        }

        public MarkKey() {
        }

        /** The message (ser, num) of this kind ("feed_msgs", "msgs_with_user"). */
        public MarkKey(Logger.ElementId msgId, String type) {
            this.id = msgId;
            this.type = type;
        }

        public MarkKey(int msgSer, int msgNum, String type) {
            this(new Logger.ElementId(msgSer, msgNum), type);
        }
    }

    /** The source of the mark with these ser and num ids (ownerId, id); null when it has none. */
    public static MarkKey findMarkKey(Logger.ElementId markIds) {
        try (Cursor cursor = Database.get().rawQuery("SELECT MLK_TYPE, MLK_MSG_SER, MLK_MSG_NUM, MLK_URL, MLK_LINKED"
                + " FROM MarkLinks WHERE MLK_SER = ? AND MLK_NUM = ?",
                new String[]{String.valueOf(markIds.ownerId), String.valueOf(markIds.id)})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            MarkKey key = new MarkKey();
            key.type = cursor.getString(0);
            key.id = new Logger.ElementId(cursor.getInt(1), cursor.getInt(2));
            key.url = cursor.getString(3);
            key.linked = cursor.getInt(4) != 0;
            return key;
        }
    }

    /** A mark can be linked when it has a known source. */
    public static boolean isLinkable(int markSer, int markNum, int elementType, int elementId) {
        MarkKey key = findMarkKey(new Logger.ElementId(markSer, markNum));
        return key != null && key.hasLink();
    }

    /** Whether the element of this mark has other live marks. */
    public static boolean hasChildren(int markSer, int markNum) {
        try (Cursor cursor = Database.get().rawQuery("SELECT COUNT(*) FROM Marks m, Marks o WHERE o.MRK_SER = ?"
                        + " AND o.MRK_NUM = ? AND m.MRK_ELEMENT_ID = o.MRK_ELEMENT_ID AND m.MRK_ELEMENT_TYPE = o.MRK_ELEMENT_TYPE"
                        + " AND m.MRK_ID <> o.MRK_ID AND m.MRK_STATE >= 0",
                new String[]{String.valueOf(markSer), String.valueOf(markNum)})) {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        }
    }

    /** The key of the mark's periodic reminder; null when it has none. */
    public static String getMarkNote(int markSer, int markNum) {
        try (Cursor cursor = Database.get().rawQuery("SELECT MRK_NOTE FROM Marks WHERE MRK_SER = ? AND MRK_NUM = ?",
                new String[]{String.valueOf(markSer), String.valueOf(markNum)})) {
            if (cursor.moveToFirst() && !cursor.isNull(0) && cursor.getString(0).length() > 0) {
                return cursor.getString(0);
            }
            return null;
        }
    }

    /**
     * Writes the given fields of the mark (null ones stay), with a new change time, and tells
     * the screens: 64 when the text changed, else 65. A new reminder time sets the alarm anew.
     */
    public static void updateMarkData(Element element, int markId, String text, Integer flag, Integer time) {
        android.content.ContentValues values = new android.content.ContentValues();
        if (text != null) values.put("MRK_TEXT", text);
        if (flag != null) values.put("MRK_COLOR", flag);
        if (time != null) {
            values.put("MRK_REMIND_TIME", time);
            values.put("MRK_SNOOZE", 0);
        }
        values.put("MRK_UPDATED", now());
        int rows = Database.get().update("Marks", values, "MRK_ID = ?", new String[]{String.valueOf(markId)});
        Logger.info("ALARM", String.format("updateMarkData id=%d rows=%d text=%b flag=%s time=%s", markId, rows,
                text != null, flag, time));
        if (rows == 0) {
            return;
        }
        if (time != null) {
            triggerAlarm(false, ru.talvovan.app_288000042592.ApplicationCustom.getAppContext());
        }
        HandlerQueue.post(text != null ? MSG_MARK_CHANGED : MSG_MARK_DATA_CHANGED, markId, 0, element);
    }

    /** Keeps the key of the mark's periodic reminder (null clears it). */
    public static void updateMarkNote(Element element, int markSer, int markNum, String note) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("MRK_NOTE", note != null ? note : "");
        int rows = Database.get().update("Marks", values, "MRK_SER = ? AND MRK_NUM = ? AND IFNULL(MRK_NOTE, '') <> ?",
                new String[]{String.valueOf(markSer), String.valueOf(markNum), note != null ? note : ""});
        if (rows > 0) {
            HandlerQueue.post(MSG_MARK_DATA_CHANGED, markNum, 0, element);
        }
    }

    /**
     * Turns the link of the mark to its source on or off. With a message id or a kind the source
     * itself is (re)written; the mark's item type column then shows whether it is linked.
     */
    public static void updateMarkLink(Element element, int markSer, int markNum, boolean linked, Logger.ElementId msgId,
                                      Object unused1, String type, Object unused2, Object unused3) {
        android.database.sqlite.SQLiteDatabase db = Database.get();
        MarkKey key = findMarkKey(new Logger.ElementId(markSer, markNum));
        if (key == null && type == null) {
            return;
        }
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("MLK_LINKED", linked ? 1 : 0);
        if (type != null) values.put("MLK_TYPE", type);
        if (msgId != null) {
            values.put("MLK_MSG_SER", msgId.ownerId);
            values.put("MLK_MSG_NUM", msgId.id);
        }
        if (key == null) {
            values.put("MLK_SER", markSer);
            values.put("MLK_NUM", markNum);
            db.insert("MarkLinks", null, values);
        } else if (key.linked == linked && type == null && msgId == null) {
            return;
        } else {
            db.update("MarkLinks", values, "MLK_SER = ? AND MLK_NUM = ?",
                    new String[]{String.valueOf(markSer), String.valueOf(markNum)});
        }
        String itemType = type != null ? type : key.type;
        db.execSQL("UPDATE Marks SET MRK_ITEM_TYPE = ?, MRK_UPDATED = ? WHERE MRK_SER = ? AND MRK_NUM = ?",
                new Object[]{linked ? itemType : "", now(), markSer, markNum});
        HandlerQueue.post(MSG_MARK_LINK_CHANGED, markNum, 0, element);
    }

    /**
     * Adds a mark of the element (into the folder of folderItem when given) and returns its
     * increment id. A mark made here has ser id 0 and its increment id as num id.
     */
    public static int insertMark(Element element, String text, int flag, int time, Element.ReminderItem folderItem,
                                 String itemType, boolean linked, Object unused1, Object unused2, Object unused3) {
        int now = now();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("MRK_SER", 0);
        values.put("MRK_FOLDER", folderItem != null ? folderItem.folderId : 0);
        values.put("MRK_ELEMENT_ID", element != null ? element.getId() : -1);
        values.put("MRK_ELEMENT_TYPE", element != null ? element.getType() : -1);
        values.put("MRK_ITEM_TYPE", linked ? itemType : "");
        values.put("MRK_CREATED", now);
        values.put("MRK_UPDATED", now);
        values.put("MRK_COLOR", flag);
        values.put("MRK_REMIND_TIME", time);
        values.put("MRK_TEXT", text);
        values.put("MRK_USER_ID", util.AccountHelper.getCurrentUserId());
        android.database.sqlite.SQLiteDatabase db = Database.get();
        int markId = (int) db.insert("Marks", null, values);
        db.execSQL("UPDATE Marks SET MRK_NUM = MRK_ID WHERE MRK_ID = ?", new Object[]{markId});
        Logger.info("ALARM", String.format("insertMark id=%d flag=%d time=%d", markId, flag, time));
        if (time > 0) {
            triggerAlarm(false, ru.talvovan.app_288000042592.ApplicationCustom.getAppContext());
        }
        HandlerQueue.post(MSG_MARK_CHANGED, markId, 0, element);
        return markId;
    }

    /** The folders marks are kept in, by folder id. */
    public static class ReminderStore {
        /** The folder of this id; null when no mark is kept in it. */
        public Element.ReminderItem get(int folderId) {
            try (Cursor cursor = Database.get().rawQuery("SELECT COUNT(*) FROM Marks WHERE MRK_FOLDER = ?",
                    new String[]{String.valueOf(folderId)})) {
                return cursor.moveToFirst() && cursor.getInt(0) > 0 ? new Element.ReminderItem(folderId) : null;
            }
        }
    }

    public static ReminderStore getReminderStore() {
        return new ReminderStore();
    }

    /** The position of the colour in the colour lists (see colorAtFilterPosition); 0 when it has none. */
    public static int colorIndexToPosition(int color) {
        for (int i = 0; i < FILTER_COLORS.length; i++) {
            if (FILTER_COLORS[i] == color) {
                return i;
            }
        }
        return 0;
    }

    /** The reminders the user set on users (PrefsStorage, flag 3/36): object id and time (seconds). */
    private static java.util.HashMap<Integer, Integer> userReminders() {
        java.util.HashMap<Integer, Integer> result = new java.util.HashMap<>();
        prefs.PrefsStorage.PrefsValues values = prefs.PrefsStorage.getValues(util.FlagUtils.flagId(3, 36));
        for (String key : values.keys()) {
            int id = text.StringUtils.parseInt(key, -1);
            int time = text.StringUtils.parseInt(values.getString(key, ""), 0);
            if (id >= 0 && time > 0) result.put(id, time);
        }
        return result;
    }

    /** Notifies the user reminders that came due since the last check. */
    private static void notifyUserReminders(NotificationManager manager, Context context, int lastCheck, int now) {
        prefs.PrefsStorage.PrefsValues values = prefs.PrefsStorage.getValues(util.FlagUtils.flagId(3, 36));
        for (java.util.Map.Entry<Integer, Integer> reminder : userReminders().entrySet()) {
            if (reminder.getValue() > lastCheck && reminder.getValue() <= now) {
                Element user = model.ContactInfoFactory.getElement(reminder.getKey(), model.ContactInfoFactory.USER_TYPE);
                String note = text.StringUtils.decodeText(values.getString("xmsg" + reminder.getKey(), ""));
                manager.notify(-reminder.getKey(), new NotificationCompat.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Напоминание: " + text.StringUtils.orDefault(user.getName(), ""))
                        .setContentText(note)
                        .setAutoCancel(true)
                        .setSilent(system.AppSettings.isSilentNow())
                        .build());
            }
        }
    }

    /** The nearest user reminder after now (seconds); 0 when there is none. */
    private static int nextUserReminder(int now) {
        int result = 0;
        for (int time : userReminders().values()) {
            if (time > now && (result == 0 || time < result)) result = time;
        }
        return result;
    }

    /** The mark a message is linked to: its ids (ser, num), whether it lives and whether the link is on. */
    public static class MarkInfo {
        public Logger.ElementId elementId;
        public boolean active;
        public boolean flagged;
    }

    /**
     * The mark linked to the message of the key (the latest one, a live one first); null when
     * none is. Its colour and reminder time go to Element.markColors and Element.reminderTimes.
     */
    public static MarkInfo getMarkInfo(MarkKey key) {
        try (Cursor c = Database.get().rawQuery("SELECT m.MRK_SER, m.MRK_NUM, m.MRK_STATE, l.MLK_LINKED, m.MRK_COLOR, m.MRK_REMIND_TIME"
                        + " FROM MarkLinks l, Marks m WHERE l.MLK_SER = m.MRK_SER AND l.MLK_NUM = m.MRK_NUM AND l.MLK_TYPE = ?"
                        + " AND l.MLK_MSG_SER = ? AND l.MLK_MSG_NUM = ? ORDER BY m.MRK_STATE >= 0 DESC, m.MRK_ID DESC LIMIT 1",
                new String[]{key.type, String.valueOf(key.id.ownerId), String.valueOf(key.id.id)})) {
            if (!c.moveToFirst()) {
                return null;
            }
            MarkInfo info = new MarkInfo();
            info.elementId = new Logger.ElementId(c.getInt(0), c.getInt(1));
            info.active = c.getInt(2) >= 0;
            info.flagged = c.getInt(3) != 0;
            Element.markColors.put(info.elementId, c.getInt(4));
            Element.reminderTimes.put(info.elementId, c.getInt(5));
            return info;
        }
    }

    private static Cursor selectMark(String columns, Logger.ElementId markIds) {
        return Database.get().rawQuery("SELECT " + columns + " FROM Marks WHERE MRK_SER = ? AND MRK_NUM = ?",
                new String[]{String.valueOf(markIds.ownerId), String.valueOf(markIds.id)});
    }

    /** The colour code of the mark (ser, num); 0 when it has none. */
    public static int getFlagColor(Logger.ElementId markIds) {
        try (Cursor c = selectMark("MRK_COLOR", markIds)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Whether the mark (ser, num) has a reminder time. */
    public static boolean hasReminder(Logger.ElementId markIds) {
        return getReminderState(markIds.ownerId, markIds.id) >= 0;
    }

    /** The mark's reminder: -1 none, 0 set for later, 1 come due. */
    public static int getReminderState(int markSer, int markNum) {
        try (Cursor c = selectMark("MRK_REMIND_TIME", new Logger.ElementId(markSer, markNum))) {
            if (!c.moveToFirst() || c.getInt(0) <= 0) {
                return -1;
            }
            return c.getInt(0) <= now() ? 1 : 0;
        }
    }

    /**
     * Removes the mark (ser, num) linked to the message (msgSer, msgNum) of this kind: the mark
     * is deleted, its link to the message turned off and the message leaves the favourites.
     */
    public static void removeMark(Element element, int markSer, int markNum, int msgSer, int msgNum, String type) {
        int markId = getMarkId(new Logger.ElementId(markSer, markNum));
        if (markId > 0) {
            removeMark(element, markId);
        }
        clearMark(msgSer, msgNum, type);
        MessageRepository.setMarkState(MessageRepository.FAVORITE_KIND, msgSer, msgNum, 0);
    }

    /** Turns off the links of marks to the message (msgSer, msgNum) of this kind; the marks keep them to restore. */
    public static void clearMark(int msgSer, int msgNum, String type) {
        java.util.ArrayList<Logger.ElementId> marks = new java.util.ArrayList<>();
        try (Cursor c = Database.get().rawQuery("SELECT MLK_SER, MLK_NUM FROM MarkLinks WHERE MLK_TYPE = ? AND MLK_MSG_SER = ?"
                + " AND MLK_MSG_NUM = ? AND MLK_LINKED = 1", new String[]{type, String.valueOf(msgSer), String.valueOf(msgNum)})) {
            while (c.moveToNext()) {
                marks.add(new Logger.ElementId(c.getInt(0), c.getInt(1)));
            }
        }
        for (Logger.ElementId mark : marks) {
            updateMarkLink(null, mark.ownerId, mark.id, false, null, null, null, null, null);
        }
    }

    /** The increment id of the mark (ser, num); -1 when there is no such mark. */
    public static int getMarkId(Logger.ElementId markIds) {
        try (Cursor c = selectMark("MRK_ID", markIds)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** Notifies the notes' reminders that came due since the last check (DbSchema.NotesTable). */
    private static void notifyNoteReminders(NotificationManager manager, Context context, int lastCheck, int now) {
        try (Cursor due = Database.query(system.DbSchema.NotesTable.selectReminders(lastCheck, now))) {
            while (due.moveToNext()) {
                manager.notify("note", due.getInt(0), new NotificationCompat.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Напоминание: " + text.StringUtils.orDefault(due.getString(1), ""))
                        .setContentText(due.getString(2))
                        .setAutoCancel(true)
                        .setSilent(system.AppSettings.isSilentNow())
                        .build());
            }
        }
    }

    /** The nearer of the notes' next reminder after now and the given time (seconds; 0 none). */
    private static int nextNoteReminder(int now, int other) {
        try (Cursor next = Database.query(system.DbSchema.NotesTable.selectNextReminder(now))) {
            int note = next.moveToFirst() && !next.isNull(0) ? next.getInt(0) : 0;
            return note > 0 && (other <= 0 || note < other) ? note : other;
        }
    }
}
