/*
 * Shows one note, chosen by the "note_id" intent extra, and hands almost all of its behaviour to a
 * NoteRepresentationController. onCreate inflates the layout, reads the id, builds the controller
 * with a listener that opens selected elements, binds the views to it, then calls init and
 * setActive(true). Lifecycle callbacks, focus changes and messages that BaseActivity does not
 * consume are then forwarded to that controller. Each forward checks for a null controller and
 * writes a Logger.logMissing entry instead of calling it. The note id also keys the screen, the
 * log description and the archive screen opened from the options menu.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.ViewUtils;
import app.jalrotix.NoteRepresentationController;

import model.Element;

import ru.talvovan.app_288000042592.utils.EditTextWithKeyPrelistener;

import listeners.ElementSelectListener;

import util.Logger;

public class OneNoteActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set only in onCreate. The callbacks below check it for null and log instead of calling it.
     */
    private NoteRepresentationController noteRepresentationController;
    /**
     * Builds the screen key from a note id, e.g. noteId 42 gives "note=42", so any activity opened
     * on the same note gets the same key.
     */
    public static String formatNoteKey(int noteId) {
        return String.format("note=%d", noteId);
    }

    @Override
    public String getScreenKey() {
        // Uses the id read in onCreate. Before that the field is 0, which gives "note=0".
        return formatNoteKey(noteId);
    }

    @Override
    public void setupViews() {
        super.setupViews();
        // If the controller is not created yet, the action bar is not refreshed and a log entry is
        // written instead.
        if (noteRepresentationController != null){
            noteRepresentationController.invalidateActionBar();
        } else {
            Logger.logMissing("noteRepresentationController", "invalidateActionBarForActivity");
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // BaseActivity gets the first chance at each message. Only messages it does not consume
        // reach the controller, and the controller's return value becomes the result.
        if (super.handleMessage(msg)){
            return true;
        }
        if (noteRepresentationController != null) {
            return noteRepresentationController.handleMessage(msg);
        }
        Logger.logMissing("noteRepresentationController", "handleMessage");
        return false;
    }

    /**
     * Id of the shown note. onCreate sets it to -1 when the intent is null or lacks "note_id", so
     * -1 means no note was passed.
     */
    private int noteId = 0;

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getInflater(this).inflate(R.layout.activity_one_note_view, null);
        setContentView(view);

        Intent receivedIntent = getIntent();
        // Set before the intent is read, so a null intent leaves -1 rather than the field's
        // initial 0.
        noteId = -1;
        if (receivedIntent != null) {
            noteId = BundleUtils.getInt(receivedIntent, "note_id", -1);
        }
        // получить расположение layout, который предназначен для выделения под note
        RelativeLayout textLayout = (RelativeLayout) view.findViewById(R.id.oneNoteViewTextLayout);
        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.oneNoteActivityMainLayout);
        // получить какст, на котором будет отображаться note
        EditTextWithKeyPrelistener text = (EditTextWithKeyPrelistener) view.findViewById(R.id.oneNoteViewText);
        ScrollView textScroll = (ScrollView) view.findViewById(R.id.oneNoteViewTextScroll);
        TextView noteContentTypeText = (TextView) view.findViewById(R.id.oneNoteContentTypeText);
        // These lookups use the activity's findViewById, which finds them because setContentView
        // has already attached the inflated view.
        LinearLayout layoutFlag = (LinearLayout)findViewById(R.id.oneNoteActivityFlagLayout);
        ImageView imageFlag = (ImageView)findViewById(R.id.oneNoteActivityFlagImage);
        TextView textFlag = (TextView)findViewById(R.id.oneNoteActivityFlagText);
        ImageView dpFlag = (ImageView)findViewById(R.id.oneNoteActivityFlagDropdown);
        LinearLayout reminderLayout = (LinearLayout)findViewById(R.id.oneNoteActivityReminderLayout);
        ImageView reminderImage = (ImageView)findViewById(R.id.oneNoteActivityReminderImage);
        TextView reminderText = (TextView)findViewById(R.id.oneNoteActivityReminderText);
        ImageView reminderDropdown = (ImageView)findViewById(R.id.oneNoteActivityReminderDropdown);
        LinearLayout blockCancel = (LinearLayout)findViewById(R.id.oneNoteActivityCancelAlarmLay);
        ImageView cancelAlarmImage = (ImageView)findViewById(R.id.oneNoteActivityCancelAlarmImg);
        TextView txtCancel = (TextView)findViewById(R.id.oneNoteActivityCancelAlarmBtn);

        Spinner spinFlag = (Spinner) view.findViewById(R.id.activityOneNoteFlagSpinner);
        Spinner spinAlarm = (Spinner) view.findViewById(R.id.activityOneNoteAlarmSpinner);
        View dateCreatedText = view.findViewById(R.id.oneNoteDateCreatedText);
        ViewUtils.applyStyle(dateCreatedText, this);
        View dateModifiedText = view.findViewById(R.id.oneNoteDateModifiedText);
        ViewUtils.applyStyle(dateModifiedText, this);

        // The listener ignores null selections and opens any other element through openElement
        // with the fixed argument 7.
        noteRepresentationController = new NoteRepresentationController(OneNoteActivity.this, noteId, new ElementSelectListener() {
            @Override
            public void onElementSelected(Element el, int position) {
                if ( el != null) {
                    openElement(el, 7);
                }
            }
        });
        // Arguments are positional and several share a type, so swapping two TextViews or two
        // ImageViews would still compile but pass the wrong view.
        noteRepresentationController.bindViews( text, textScroll, mainLayout, noteContentTypeText, layoutFlag,
         imageFlag, textFlag, dpFlag, reminderLayout, reminderImage,  reminderText, reminderDropdown, blockCancel,  cancelAlarmImage,  txtCancel,
                textLayout, spinAlarm, spinFlag);

        // init comes after bindViews, once every view has been handed over, and setActive(true)
        // comes last.
        noteRepresentationController.init();
        noteRepresentationController.setActive(true);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.one_note_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_one_note_archive: {
                Intent intent = new Intent(this, NoteArchiveActivity.class);
                // The archive screen receives the same "note_id" key, so it opens on the note
                // shown here. The tag for startActivitySafe carries the id too, e.g.
                // "ona:note_archive>42".
                BundleUtils.putExtra(intent, "note_id", noteId);
                startActivitySafe(this, intent, "ona:note_archive>"+noteId);
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (noteRepresentationController!= null) {
            // onStop also calls suspend, and onResume is the only callback here that resumes the
            // controller.
            noteRepresentationController.suspend();
        } else {
            Logger.logMissing("noteRepresentationController", "onPause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (noteRepresentationController!= null) {
            noteRepresentationController.resume();
        } else {
            Logger.logMissing("noteRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (noteRepresentationController!= null) {
            noteRepresentationController.suspend();
        } else {
            Logger.logMissing("noteRepresentationController", "onStop");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if ( noteRepresentationController != null) {
            // Forwarded after the base class handles it, with hasFocus passed unchanged.
            noteRepresentationController.onFocusChanged(hasFocus);
        } else {
            Logger.logMissing("noteRepresentationController", "onWindowFocusChanged");
        }
    }

    @Override
    public String getLogDescription() {
        // Example: noteId 42 gives "OneNoteActivity>noteId=42", and -1 appears when no id was
        // passed.
        return String.format("OneNoteActivity>noteId=%d", noteId);
    }
}
