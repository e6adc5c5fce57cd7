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
 * Reminders of the user's marks (DbSchema.Marks): shows those that came due and sets the alarm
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
                        .build());
            }
        }
        prefs.edit().putInt("last_check", now).apply();

        try (Cursor next = Database.get().rawQuery("SELECT MIN(MRK_REMIND_TIME) FROM Marks WHERE MRK_STATE >= 0"
                + " AND MRK_REMIND_TIME > ?", new String[]{String.valueOf(now)})) {
            if (next.moveToFirst() && !next.isNull(0)) {
                Alarmer.setAlarmAt(next.getInt(0));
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
    public static int getDatePeriod(int position) {
        return FILTER_COLORS[position];
    }
}
