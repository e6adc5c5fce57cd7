package app.animation;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;

import ru.talvovan.app_288000042592.BaseActivity;
import text.StringUtils;

/**
 * Chooses the time of a mark's reminder: a few times from now, or a date and time picked by
 * the user; or clears the reminder.
 */
public class ReminderDialog {
    /** What the user chose: index 0 sets the reminder at seconds (with its periodic key), 1 clears it. */
    public interface ReminderCallback {
        void onReminderResult(int index, int seconds, String periodicKey);
    }

    /** The quick choices; offsets give each one's Calendar field (x) and amount (|y|). */
    public static final String[] atLabels = {"Через 15 минут", "Через час", "Через 3 часа", "Завтра", "Через неделю"};
    /** y < 0: the day moves by |y| and the time becomes the default start time. */
    public static final Point[] offsets = {
            new Point(Calendar.MINUTE, 15),
            new Point(Calendar.HOUR_OF_DAY, 1),
            new Point(Calendar.HOUR_OF_DAY, 3),
            new Point(Calendar.DAY_OF_MONTH, -1),
            new Point(Calendar.DAY_OF_MONTH, -7),
    };

    /** Reminders for a coming day ring at 9:00. */
    public static int getDefaultStartHour() {
        return 9;
    }

    public static int getDefaultStartMinute() {
        return 0;
    }

    /** Whether the app may set exact alarms (from Android 12 the user can forbid it). */
    public static boolean canScheduleAlarms(Context context) {
        if (!helpers.Utils.isSdkAtLeast(31)) {
            return true;
        }
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return manager != null && manager.canScheduleExactAlarms();
    }

    /** The time in seconds of the quick choice, counted from now. */
    public static int timeOf(int choice) {
        Point offset = offsets[choice];
        Calendar calendar = Calendar.getInstance();
        calendar.add(offset.x, Math.abs(offset.y));
        if (offset.y < 0) {
            calendar.set(Calendar.HOUR_OF_DAY, getDefaultStartHour());
            calendar.set(Calendar.MINUTE, getDefaultStartMinute());
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000L);
    }

    /**
     * Shows the choices for a reminder now at seconds (0: none) or periodic by periodicKey; the
     * clear button is offered when canClear and a reminder is set.
     */
    public static void showReminderDialogSimple(final BaseActivity activity, int seconds, final String periodicKey,
                                                boolean canClear, final ReminderCallback callback) {
        if (!BaseActivity.isActivityAlive(activity)) {
            return;
        }
        final String[] items = new String[atLabels.length + 1];
        System.arraycopy(atLabels, 0, items, 0, atLabels.length);
        items[atLabels.length] = "Выбрать дату и время";
        final Calendar current = Calendar.getInstance();
        if (seconds > 0) {
            current.setTimeInMillis(seconds * 1000L);
        }
        String title = seconds > 0 ? "Напоминание: " + StringUtils.formatDate(seconds * 1000L)
                : periodicKey != null ? "Напоминание: периодически" : "Напоминание";
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < atLabels.length) {
                            callback.onReminderResult(0, timeOf(which), null);
                        } else {
                            pickDateTime(activity, current, callback);
                        }
                    }
                })
                .setNegativeButton("Отмена", null);
        if (canClear && (seconds > 0 || periodicKey != null)) {
            builder.setNeutralButton("Убрать", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onReminderResult(1, 0, null);
                }
            });
        }
        builder.show();
    }

    private static void pickDateTime(final BaseActivity activity, final Calendar start, final ReminderCallback callback) {
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, final int year, final int month, final int day) {
                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        Calendar chosen = Calendar.getInstance();
                        chosen.set(year, month, day, hour, minute, 0);
                        chosen.set(Calendar.MILLISECOND, 0);
                        callback.onReminderResult(0, (int) (chosen.getTimeInMillis() / 1000L), null);
                    }
                }, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), true).show();
            }
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show();
    }
}
