/*
 * Opens the reminder dialog for the mark linked to a favourite, preset with the reminder time
 * stored on that mark. The chosen number of seconds is written back to that same mark.
 */
package app.marks;

import android.database.Cursor;
import android.view.View;

import app.animation.ReminderDialog;
import app.data.AlarmScheduler;
import model.ContactInfoFactory;
import system.Database;

/** "Установить напоминание": the reminder choices for the mark linked to the favourite; "Убрать" clears it. */
class ReminderListener implements View.OnClickListener {
    final FavoriteItemMenuListener menuListener;
    final AlarmScheduler.MarkInfo markInfo;

    ReminderListener(FavoriteItemMenuListener menuListener, AlarmScheduler.MarkInfo markInfo) {
        this.menuListener = menuListener;
        this.markInfo = markInfo;
    }

    @Override
    public void onClick(View v) {
        final int markId = AlarmScheduler.getMarkId(markInfo.elementId);
        // A negative mark id ends the click here, and no dialog is shown.
        if (markId < 0) return;
        // This stays 0 when the Marks row for the id is missing.
        int current = 0;
        try (Cursor c = Database.get().rawQuery("SELECT MRK_REMIND_TIME FROM Marks WHERE MRK_ID = ?", new String[]{String.valueOf(markId)})) {
            if (c.moveToFirst()) current = c.getInt(0);
        }
        ReminderDialog.showReminderDialogSimple(menuListener.activity, current, null, true, new ReminderDialog.ReminderCallback() {
            @Override
            public void onReminderResult(int index, int seconds, String periodicKey) {
                // Only the seconds from the result are stored, while the index and periodicKey are
                // dropped. The element is rebuilt from the fragment's userId and elementType.
                AlarmScheduler.updateMarkData(ContactInfoFactory.getElement(menuListener.fragment.userId, menuListener.fragment.elementType),
                        markId, null, null, seconds);
            }
        });
    }
}
