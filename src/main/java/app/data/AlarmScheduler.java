package app.data;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.core.app.NotificationCompat;

import ru.talvovan.app_288000042592.R;
import ru.talvovan.app_288000042592.utils.Alarmer;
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
}
