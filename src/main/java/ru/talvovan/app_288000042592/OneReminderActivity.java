/*
 * Edits the reminder attached to one object, named by the "objectCatID" and "objectID" intent
 * extras, through a ReminderController. onCreate inflates the layout, styles the views, binds them
 * to the controller and reads the ids. It then calls refreshState, which loads the reminder,
 * refreshes the toolbar and shows the delete button only when the controller allows deleting. Save
 * closes the screen only when the controller's save succeeds, while delete always closes it. A
 * message with what 66 and a matching request id reloads the state.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.DrawableHelper;
import app.animation.ReminderController;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

public class OneReminderActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Both ids default to 0 when the intent or the extra is missing. They are passed to load in
     * the order (objectId, objectCatId).
     */
    private int objectCatId;
    private int objectId;

    private ReminderController reminderController;

    private TextView captionView;
    private TextView timeTextView;
    private TextView dateTextView;
    private EditText noteEditText;
    private TextView defaultView;

    private ImageButton setTimeButton;
    private ImageButton setDateButton;
    private ImageButton setDefaultButton;

    private Button deleteButton;
    private Button saveButton;

    /**
     * Loads from the controller, so objectId and objectCatId must be set first; onCreate reads
     * them just before calling this. The delete button is hidden with GONE, so it takes no layout
     * space when deleting is not allowed.
     */
    private void refreshState() {
        reminderController.load(objectId, objectCatId);
        setupViews();
        deleteButton.setVisibility(reminderController.canDelete() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setupViews() {
        super.setupViews();
        setToolbarTitle("Напоминание");
        invalidateActionBar();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)){
            return true;
        }
        if (msg.what == 66) {
            // Only a reply whose arg1 equals the controller's current request id reloads, and
            // replies carrying other ids are ignored. The method returns false even after a
            // reload.
            if (msg.arg1 == reminderController.getRequestId()) {
                refreshState();
            }
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.oneReminderBtnSave: {
                // When save returns false, the activity stays open with the edited values still in
                // its views.
                if (reminderController.save()) {
                    finish();
                }
                break;
            }
            case R.id.oneReminderBtnDelete: {
                // Delete closes the screen without checking any result.
                reminderController.deleteReminder();
                finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getInflater(this).inflate(R.layout.activity_one_reminder, null);

        captionView = (TextView) view.findViewById(R.id.oneReminderCaption);
        timeTextView = (TextView) view.findViewById(R.id.oneReminderTimeText);
        dateTextView = (TextView) view.findViewById(R.id.oneReminderDateText);
        noteEditText = (EditText) view.findViewById(R.id.oneReminderText);
        ViewUtils.applyStyle(noteEditText);
        saveButton = (Button) view.findViewById(R.id.oneReminderBtnSave);
        deleteButton = (Button) view.findViewById(R.id.oneReminderBtnDelete);

        // The cast assumes msg_bg_in loads as a NinePatchDrawable. Any other drawable type throws
        // ClassCastException here.
        NinePatchDrawable d = (NinePatchDrawable) ResourceUtils.loadDrawable(this, R.drawable.msg_bg_in);
        DrawableHelper.setBackground(noteEditText, d);

        setTimeButton = (ImageButton) view.findViewById(R.id.oneReminderSetTimeBtn);
        setTimeButton.setImageDrawable(ResourceUtils.loadDrawable(this, android.R.drawable.ic_menu_recent_history));
        setDateButton = (ImageButton) view.findViewById(R.id.oneReminderSetDateBtn);
        setDateButton.setImageDrawable(ResourceUtils.loadDrawable(this, android.R.drawable.ic_menu_today));
        setDefaultButton = (ImageButton) view.findViewById(R.id.oneReminderSetDefaultBtn);
        setDefaultButton.setImageDrawable(ResourceUtils.loadDrawable(this, android.R.drawable.ic_menu_more));
        defaultView = (TextView) view.findViewById(R.id.oneReminderSetDefault);

        ViewUtils.applyStyle(captionView);
        ViewUtils.applyStyle(defaultView);
        ViewUtils.applyStyle(dateTextView);
        ViewUtils.applyStyle(timeTextView);

        reminderController = new ReminderController(this);
        // bindViews comes before refreshState, so load and setupViews run with the views already
        // bound.
        reminderController.bindViews(captionView, timeTextView, setTimeButton, dateTextView, setDateButton, defaultView, setDefaultButton, noteEditText);

        objectCatId = 0;
        objectId = 0;
        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            objectCatId = BundleUtils.getInt(receivedIntent, "objectCatID", 0);
            objectId = BundleUtils.getInt(receivedIntent, "objectID", 0);
        }
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        // refreshState runs before setContentView, so it works on the inflated view tree before
        // that tree is attached to the window.
        refreshState();
        setContentView(view);
    }

    @Override
    public String getLogDescription() {
        return String.format("OneReminderActivity>element=%d:%d", objectCatId, objectId);
    }
}
