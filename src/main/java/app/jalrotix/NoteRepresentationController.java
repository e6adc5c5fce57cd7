/*
 * Edits one stored note. bindViews must come first: it keeps the views and wires the flag,
 * reminder, cancel and text taps. init then reads the note row into the saved fields and the
 * working flag and reminder, fills the views and sets up both spinners. Edits only change the
 * working values and the text view. save compares them with the saved copies, writes through
 * NotesTable.save, updates the copies, reschedules the alarm when the reminder changed and posts
 * message 3 with a new Element. handleMessage uses that Element to skip the screen's own post.
 * Nothing is saved until setActive(true).
 */
package app.jalrotix;

import android.database.Cursor;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.adapters.NoteInfo;
import app.adapters.SpinnerItem;
import app.adapters.SpinnerItemAdapter;
import app.animation.HandlerQueue;
import app.animation.ResourceUtils;
import app.data.AlarmScheduler;
import listeners.ElementSelectListener;
import model.Element;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;
import ru.talvovan.app_288000042592.utils.EditTextWithKeyPrelistener;
import system.Database;
import system.DbSchema;
import text.StringUtils;

/**
 * One note in its editor: its text, content type, dates, flag (a mark colour) and reminder. Edits
 * are saved to the note when the screen pauses or a flag or reminder is chosen; each save is kept
 * as a history row and told to the screens (message 3 for notes). The reminder is set as the
 * app's alarm, as the marks' reminders are.
 */
public class NoteRepresentationController {
    /** The reminder choices after the first ("Напомнить…", no change): seconds from now. */
    private static final int[] REMINDER_DELAYS = {0, 15 * 60, 60 * 60, 3 * 60 * 60, 24 * 60 * 60};
    /**
     * Titles line up by index with REMINDER_DELAYS; position 0 is only the prompt, so its delay is
     * never used.
     */
    private static final String[] REMINDER_TITLES = {"Напомнить…", "Через 15 минут", "Через час", "Через 3 часа", "Через сутки"};

    private final BaseActivity activity;
    private final int noteId;
    private final ElementSelectListener elementSelectListener;

    private EditTextWithKeyPrelistener textView;
    private TextView contentTypeText;
    private ImageView flagImage;
    private TextView flagText;
    private ImageView reminderImage;
    private TextView reminderText;
    private LinearLayout cancelBlock;
    private Spinner alarmSpinner;
    private Spinner flagSpinner;

    /**
     * Stays false until a note row is read; save, resume, onFocusChanged and handleMessage do
     * nothing until then.
     */
    private boolean loaded;
    private boolean active;
    private String name;
    private int type;
    private int kind;
    private int created;
    private int modified;
    /**
     * The saved fields mirror the stored row, while flag and remindTime hold the working values;
     * save writes only when they differ.
     */
    private String savedText = "";
    private int savedFlag;
    private int savedRemindTime;
    private int flag;
    private int remindTime;
    /** The element the last save told the screens of; its own message needs no reload. */
    private Object lastPosted;

    public NoteRepresentationController(BaseActivity activity, int noteId, ElementSelectListener elementSelectListener) {
        this.activity = activity;
        this.noteId = noteId;
        this.elementSelectListener = elementSelectListener;
    }

    public void bindViews(EditTextWithKeyPrelistener text, ScrollView textScroll, LinearLayout mainLayout, TextView contentTypeText,
                          LinearLayout flagLayout, ImageView flagImage, TextView flagText, ImageView flagDropdown,
                          LinearLayout reminderLayout, ImageView reminderImage, TextView reminderText, ImageView reminderDropdown,
                          LinearLayout cancelBlock, ImageView cancelImage, TextView cancelText, RelativeLayout textLayout,
                          Spinner alarmSpinner, Spinner flagSpinner) {
        this.textView = text;
        this.contentTypeText = contentTypeText;
        this.flagImage = flagImage;
        this.flagText = flagText;
        this.reminderImage = reminderImage;
        this.reminderText = reminderText;
        this.cancelBlock = cancelBlock;
        this.alarmSpinner = alarmSpinner;
        this.flagSpinner = flagSpinner;

        // The arrows, cancel icon and cancel label are set in code rather than in the layout.
        flagDropdown.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down"));
        reminderDropdown.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down"));
        cancelImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_context_menu_delete"));
        cancelText.setText("Отменить напоминание");

        flagLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinners have no visible header of their own; tapping the flag or reminder
                // row opens them.
                NoteRepresentationController.this.flagSpinner.performClick();
            }
        });
        reminderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteRepresentationController.this.alarmSpinner.performClick();
            }
        });
        cancelBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 means no reminder. Since it differs from the stored time, save writes it and
                // reschedules the alarm.
                remindTime = 0;
                save();
                showReminder();
            }
        });
        textLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.showKeyboard(activity, textView);
            }
        });
    }

    /** Reads the note; a note that doesn't exist is told and the screen closes. */
    public void init() {
        // Flag and reminder are copied into both the saved and the working fields, so a freshly
        // read note counts as unchanged.
        try (Cursor c = Database.query(DbSchema.NotesTable.selectNote(noteId))) {
            loaded = c.moveToFirst();
            if (loaded) {
                modified = c.getInt(1);
                type = c.getInt(4);
                kind = c.getInt(5);
                name = c.getString(6);
                savedText = StringUtils.orDefault(c.getString(8), "");
                created = c.getInt(9);
                savedFlag = flag = c.getInt(10);
                savedRemindTime = remindTime = c.getInt(11);
            }
        }
        // A missing note closes the screen, and the return leaves the views unfilled.
        if (!loaded) {
            Toast.makeText(activity, "Заметка не найдена", Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }
        textView.setText(savedText);
        contentTypeText.setText("Тип: " + NoteInfo.typeName(type) + (kind == NoteInfo.KIND_MARKUP ? " (разметка)" : ""));
        showDates();

        ArrayList<SpinnerItem> flags = new ArrayList<>();
        // Six entries, with each position mapped to its colour through
        // AlarmScheduler.colorAtFilterPosition; the listener uses the same mapping.
        for (int i = 0; i < 6; i++) {
            String icon = MarksRepresentationController.flagIconSpec(AlarmScheduler.colorAtFilterPosition(i), false);
            flags.add(new SpinnerItem(MarksRepresentationController.getColorName(AlarmScheduler.colorAtFilterPosition(i)), icon, false, icon, false));
        }
        flagSpinner.setAdapter(new SpinnerItemAdapter(activity, flags, activity));
        // Opens on the position of the note's current colour.
        flagSpinner.setSelection(AlarmScheduler.colorIndexToPosition(flag));
        flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports the selection it was given; only another flag is a change.
                if (AlarmScheduler.colorAtFilterPosition(position) != flag) {
                    flag = AlarmScheduler.colorAtFilterPosition(position);
                    save();
                    showFlag();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        showFlag();

        ArrayList<SpinnerItem> reminders = new ArrayList<>();
        for (int i = 0; i < REMINDER_TITLES.length; i++) {
            // Only the prompt at position 0 gets the empty clock; every delay gets the set clock.
            String icon = MarksRepresentationController.getStatusDescription(i > 0, false);
            reminders.add(new SpinnerItem(REMINDER_TITLES[i], icon, false, icon, false));
        }
        alarmSpinner.setAdapter(new SpinnerItemAdapter(activity, reminders, activity));
        alarmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 does nothing. Position 2 sets the reminder to now + 3600. The spinner
                // then returns to 0, so the same choice can be picked again, and that reset's
                // callback is ignored.
                if (position > 0) {
                    remindTime = now() + REMINDER_DELAYS[position];
                    save();
                    showReminder();
                    alarmSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        showReminder();
    }

    /** Edits are saved only while the editor is active. */
    public void setActive(boolean active) {
        this.active = active;
        // Typing is allowed only when the note was read and the editor is active.
        textView.setEnabled(active && loaded);
    }

    /** The screen's title: the note's name. */
    public void invalidateActionBar() {
        activity.setToolbarTitle(name != null && name.length() > 0 ? name : "Заметка");
    }

    /** A change of this note saved elsewhere is shown, unless its text is being edited here. */
    public boolean handleMessage(Message msg) {
        // Re-reads only for a note message about this note that was not this controller's own post
        // (checked by identity), and only while the text has no unsaved edits, so typing is never
        // overwritten.
        if (msg.what == 3 && msg.arg1 == Element.Entry.NOTE_TYPE && loaded
                && Element.matchesEvent(msg.obj, new Element(noteId, Element.Entry.NOTE_TYPE, name))
                && msg.obj != lastPosted && savedText.equals(textView.getText().toString())) {
            // init runs the whole setup again, including new spinner adapters.
            init();
        }
        return false;
    }

    /** The screen leaves the front: the edits are saved. */
    public void suspend() {
        // Leaving the screen saves edits that would otherwise be lost.
        save();
    }

    /** Back in front: a reminder may have come due meanwhile. */
    public void resume() {
        // Redraws the icon, since the reminder may have passed while the screen was away.
        if (loaded) showReminder();
    }

    public void onFocusChanged(boolean hasFocus) {
        // Losing focus saves; gaining it redraws the reminder.
        if (!hasFocus) {
            save();
        } else if (loaded) {
            showReminder();
        }
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /** Saves what changed as the note's state and its history row, and sets the alarm anew for a new reminder. */
    private void save() {
        String text = textView.getText().toString();
        // Skips when the note was not read, the editor is inactive, or text, flag and reminder all
        // match what is stored.
        if (!loaded || !active || (text.equals(savedText) && flag == savedFlag && remindTime == savedRemindTime)) {
            return;
        }
        // The saved copies change only on success, so after a failed write the next save tries
        // again.
        if (DbSchema.NotesTable.save(noteId, text, flag, remindTime)) {
            // Computed before savedRemindTime is overwritten, or it would always be false.
            boolean newReminder = remindTime != savedRemindTime;
            savedText = text;
            savedFlag = flag;
            savedRemindTime = remindTime;
            modified = now();
            showDates();
            if (newReminder) {
                AlarmScheduler.triggerAlarm(false, activity);
            }
            // A new Element for each post gives handleMessage a unique identity to recognise and
            // skip.
            lastPosted = new Element(noteId, Element.Entry.NOTE_TYPE, name);
            HandlerQueue.post(3, Element.Entry.NOTE_TYPE, noteId, lastPosted);
        }
    }

    private void showDates() {
        ((TextView) activity.findViewById(R.id.oneNoteDateCreatedText)).setText("Создана: " + StringUtils.formatDate(created, false, false));
        ((TextView) activity.findViewById(R.id.oneNoteDateModifiedText)).setText("Изменена: " + StringUtils.formatDate(modified, false, false));
    }

    private void showFlag() {
        flagImage.setImageDrawable(ResourceUtils.getDrawable(MarksRepresentationController.flagIconSpec(flag, false)));
        flagText.setText(MarksRepresentationController.getColorName(flag));
    }

    /** The reminder's time (the alarm icon once it came due) and the cancel block while there is one. */
    private void showReminder() {
        boolean set = remindTime > 0;
        // The alarm icon shows once the time has passed: a reminder at 500 with now at 600 gets
        // the alarm. With remindTime 0 the empty clock shows and the cancel block is hidden.
        reminderImage.setImageDrawable(ResourceUtils.getDrawable(MarksRepresentationController.getStatusDescription(set, set && remindTime <= now())));
        reminderText.setText(set ? "Напоминание: " + StringUtils.formatDate(remindTime, false, false) : "Без напоминания");
        cancelBlock.setVisibility(set ? View.VISIBLE : View.GONE);
    }
}
