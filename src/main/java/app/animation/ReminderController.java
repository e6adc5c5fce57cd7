package app.animation;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import prefs.PrefsStorage;
import ru.talvovan.app_288000042592.BaseActivity;
import system.DbSchema;
import util.FlagUtils;

/**
 * The reminder the user sets on an object (flag subtype 36 of group 3 on a user): its time in
 * seconds is stored under the object's id in PrefsStorage, its note under "xmsg" + id. Saving or
 * deleting it is written to the flag history, the alarm is set for it through the app's alarms,
 * and the live screens are told with message 66 (arg1: the subtype, getRequestId).
 */
public class ReminderController {
    public static final int SUBTYPE = 36;

    private final BaseActivity activity;
    private TextView captionView;
    private TextView timeView;
    private TextView dateView;
    private TextView defaultView;
    private EditText noteText;

    private int objectId = -1;
    private int objectCatId = -1;
    /** The stored reminder time (seconds), 0 when there is none. */
    private long storedTime;
    /** The time being edited (ms). */
    private final Calendar time = Calendar.getInstance();
    private String note = "";

    public ReminderController(BaseActivity activity) {
        this.activity = activity;
    }

    /** The editor's views; any may be null (the controller then only keeps the state). */
    public void bindViews(TextView captionView, TextView timeView, ImageButton setTimeButton, TextView dateView,
                          ImageButton setDateButton, TextView defaultView, ImageButton setDefaultButton, EditText noteText) {
        this.captionView = captionView;
        this.timeView = timeView;
        this.dateView = dateView;
        this.defaultView = defaultView;
        this.noteText = noteText;
        if (setTimeButton != null) setTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(ReminderController.this.activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        time.set(Calendar.HOUR_OF_DAY, hour);
                        time.set(Calendar.MINUTE, minute);
                        showTime();
                    }
                }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
            }
        });
        if (setDateButton != null) setDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(ReminderController.this.activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        time.set(year, month, day);
                        showTime();
                    }
                }, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        if (setDefaultButton != null) setDefaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDefaultTime();
            }
        });
        if (defaultView != null) defaultView.setText("Через час");
    }

    /** The default reminder: one hour from now, to the minute. */
    public void setDefaultTime() {
        time.setTimeInMillis(System.currentTimeMillis() + 3600000L);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        showTime();
    }

    private void showTime() {
        if (timeView != null) timeView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(time.getTime()));
        if (dateView != null) dateView.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(time.getTime()));
    }

    private PrefsStorage.PrefsValues values() {
        return PrefsStorage.getValues(FlagUtils.flagId(3, SUBTYPE));
    }

    /** Reads the object's reminder: the stored one, else the default time and an empty note. */
    public void load(int objectId, int objectCatId) {
        this.objectId = objectId;
        this.objectCatId = objectCatId;
        PrefsStorage.PrefsValues values = values();
        storedTime = text.StringUtils.parseLong(values.getString(String.valueOf(objectId), ""), 0L);
        note = text.StringUtils.decodeText(values.getString("xmsg" + objectId, ""));
        if (storedTime > 0) {
            time.setTimeInMillis(helpers.Utils.secondsToMillis(storedTime));
        } else {
            setDefaultTime();
        }
        if (captionView != null) captionView.setText(storedTime > 0 ? "Изменить напоминание" : "Новое напоминание");
        if (noteText != null) noteText.setText(note);
        showTime();
    }

    /** The reminder as a screen shows it (time in ms, 0: none) and its note. */
    public void setState(long value, String text) {
        storedTime = value / 1000L;
        note = text != null ? text : "";
        if (value > 0) time.setTimeInMillis(value);
    }

    /** A stored reminder can be deleted. */
    public boolean canDelete() {
        return storedTime > 0;
    }

    /** arg1 of the message 66 that tells the reminder changed. */
    public int getRequestId() {
        return SUBTYPE;
    }

    /** Stores the reminder at the edited time and sets its alarm; false (and a notice) when that time has passed. */
    public boolean save() {
        long seconds = time.getTimeInMillis() / 1000L;
        if (seconds <= System.currentTimeMillis() / 1000L) {
            Toast.makeText(activity, "Время напоминания уже прошло", Toast.LENGTH_LONG).show();
            return false;
        }
        if (noteText != null) note = noteText.getText().toString();
        store(String.valueOf(seconds), text.StringUtils.encodeText(note));
        storedTime = seconds;
        activity.scheduleReminder(objectCatId, objectId, SUBTYPE, seconds);
        return true;
    }

    /** Removes the object's reminder. */
    public void deleteReminder() {
        store(null, null);
        storedTime = 0;
        app.data.AlarmScheduler.triggerAlarm(false, activity);
    }

    private void store(String seconds, String encodedNote) {
        int flagId = FlagUtils.flagId(3, SUBTYPE);
        PrefsStorage.PrefsValues values = values();
        values.putString(String.valueOf(objectId), seconds);
        values.putString("xmsg" + objectId, encodedNote);
        HashMap<String, String> change = new HashMap<>();
        change.put(String.valueOf(objectId), seconds != null ? seconds : "");
        DbSchema.FlagHistory.record(flagId, change);
        HandlerQueue.post(66, SUBTYPE, objectId, activity);
    }
}
