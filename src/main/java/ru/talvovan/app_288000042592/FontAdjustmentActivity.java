/*
 * Shows a font-size adjustment screen in one of three modes, picked by an integer intent extra:
 * contacts (0), messages (1) or marks (2). onCreate reads the mode, inflates the matching layout
 * and builds a DeviceScale controller for that mode. The controller gets a close callback that
 * finishes the activity. onCreate then finds the views that this layout holds and passes them all
 * to bindViews in one positional call, with nulls for the other modes' slots. onStart, setupViews
 * and onBackPressed hand their work to the controller when it exists and log a missing-controller
 * message when it does not.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.ViewUtils;
import app.jalrotix.DeviceScale;

import util.Logger;

public class FontAdjustmentActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Holds the inflated layout; every findViewById in onCreate searches this view rather than the
     * activity window.
     */
    private View rootView = null;
    /**
     * Stays null until onCreate assigns it, which is why each later callback checks it before use.
     */
    private DeviceScale representationController;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Starts at 0 so that a missing intent gives the contacts mode, the same one layoutForType
        // falls back to.
        int type = 0;

        Intent intent = getIntent();
        if(intent != null)
        {
            // The last argument, 0, is the fallback passed in for when the extra is absent.
            type = BundleUtils.getInt(intent, "font_adjustment_type", 0);
        }

        LayoutInflater layoutInflater = getInflater(this);
        // Inflated with no parent view, so setContentView on the next line is what attaches it to
        // the window.
        rootView = layoutInflater.inflate(layoutForType(type), null);
        this.setContentView(rootView);

        //establish and initialize controller
        representationController = new DeviceScale(this, type, new DeviceScale.CloseListener() 
        {
            @Override
            public void onClose()
            {
                // Runs when the controller reports that it is done, which closes this screen.
                FontAdjustmentActivity.this.finish();
            }
        });

        //establish controls
        LinearLayout contactMainLayout = null;
        // Every view reference starts as null, and only the switch below fills in those for the
        // current mode. The rest reach bindViews as null, so the controller must tolerate nulls in
        // the slots of inactive modes.
        TextView uiContactUserName = null;
        TextView uiContactOrgName = null;
        TextView uiContactGroupName =  null;
        ImageView uiContactGroupIcon = null;
        Button uiContactUserNameDec = null;
        Button uiContactUserNameInc = null;
        Button uiContactOrgNameDec = null;
        Button uiContactOrgNameInc = null;
        Button uiContactGroupNameDec = null;
        Button uiContactGroupNameInc = null;

        LinearLayout msgMainLayout = null;
        LinearLayout msgMsgLayout = null;
        TextView uiMote = null;
        TextView uiDate = null;
        Button uiMoteTextSizeDec = null; 
        Button uiMoteTextSizeInc = null;
        Button uiMoteDateSizeDec = null;
        Button uiMoteDateSizeInc =  null;
        Button uiMoteLineSpacingDec = null;
        Button uiMoteLineSpacingInc = null;
        
        LinearLayout marksMainLayout = null;
        TextView uiMarksText = null;
        
        Button uiMarksTextSizeDec = null;
        Button uiMarksTextSizeInc = null;
        Button uiMarksLineSpacingDec = null;
        Button uiMarksLineSpacingInc = null;

        Button uiSaveButton = null;

        EditText contactUserNameText = null;
        EditText contactOrgNameText = null;
        EditText contactGroupNameText = null;
        EditText moteTextSizeText = null;
        EditText moteDateSizeText = null;
        EditText moteLineSpacingText = null;
        EditText marksTextSizeText = null;
        EditText marksLineSpacingText = null;

        // A type outside 0 to 2, say 3, matches no case. layoutForType then inflates the contacts
        // layout, but no views are looked up, so bindViews receives null for every view.
        switch (type)
        {
            // contacts
            case 0:
                // The caption labels are styled here but never passed to the controller, so no
                // further code in this file touches them.
                ViewUtils.applyStyle(rootView.findViewById(R.id.jalroTixContactGroupSizeCaption), this);
                ViewUtils.applyStyle(rootView.findViewById(R.id.jalroTixContactUserSizeCaption), this);
                ViewUtils.applyStyle(rootView.findViewById(R.id.jalroTixContactOrgSizeCaption), this);

                contactMainLayout = (LinearLayout)rootView.findViewById(R.id.jalroTixContactsMainLayout);
                uiContactUserName = (TextView)rootView.findViewById(R.id.jalroTixContactUserName);
                uiContactOrgName = (TextView)rootView.findViewById(R.id.jalroTixContactOrgName);
                uiContactGroupName = (TextView)rootView.findViewById(R.id.jalroTixContactGroupName);
                uiContactGroupIcon = (ImageView)rootView.findViewById(R.id.jalroTixContactGroupImg);
                uiContactUserNameDec = (Button)rootView.findViewById(R.id.jalroTixContactUserSizeDecBtn);
                uiContactUserNameInc = (Button)rootView.findViewById(R.id.jalroTixContactUserSizeIncBtn);
                contactUserNameText = (EditText)rootView.findViewById(R.id.jalroTixContactUserSizeValue);

                uiContactOrgNameDec = (Button)rootView.findViewById(R.id.jalroTixContactOrgSizeDecBtn);
                uiContactOrgNameInc = (Button)rootView.findViewById(R.id.jalroTixContactOrgSizeIncBtn);
                contactOrgNameText = (EditText)rootView.findViewById(R.id.jalroTixContactOrgSizeValue);

                uiContactGroupNameDec = (Button)rootView.findViewById(R.id.jalroTixContactGroupSizeDecBtn);
                uiContactGroupNameInc = (Button)rootView.findViewById(R.id.jalroTixContactGroupSizeIncBtn);
                contactGroupNameText = (EditText)rootView.findViewById(R.id.jalroTixContactGroupSizeValue);

                uiSaveButton = (Button)rootView.findViewById(R.id.jalroTixContactSave);
                break;

            // messages
            case 1:
                ViewUtils.applyStyle(rootView.findViewById(R.id.jalroTixMessagesTextSizeCaption), this);
                ViewUtils.applyStyle(rootView.findViewById(R.id.jalroTixMessagesDateSizeCaption), this);
                ViewUtils.applyStyle(rootView.findViewById(R.id.jalroTixMessagesLineSpacingCaption), this);

                msgMainLayout = (LinearLayout)rootView.findViewById(R.id.jalroTixMessagesMainLayout);
                msgMsgLayout = (LinearLayout)rootView.findViewById(R.id.jalroTixMessagesMsgLayout);
                uiMote = (TextView)rootView.findViewById(R.id.jalroTixMessagesText);
                // The sample message text gets the same ViewUtils style as the captions, before
                // the controller adjusts its size.
                ViewUtils.applyStyle(uiMote, this);
                uiDate = (TextView)rootView.findViewById(R.id.jalroTixMessagesDate);
                uiMoteTextSizeDec = (Button)rootView.findViewById(R.id.jalroTixMessagesTextSizeDecBtn);
                uiMoteTextSizeInc = (Button)rootView.findViewById(R.id.jalroTixMessagesTextSizeIncBtn);
                moteTextSizeText = (EditText)rootView.findViewById(R.id.jalroTixMessagesTextSizeValue);

                uiMoteDateSizeDec = (Button)rootView.findViewById(R.id.jalroTixMessagesDateSizeDecBtn);
                uiMoteDateSizeInc = (Button)rootView.findViewById(R.id.jalroTixMessagesDateSizeIncBtn);
                moteDateSizeText = (EditText)rootView.findViewById(R.id.jalroTixMessagesDateSizeValue);

                uiMoteLineSpacingDec = (Button)rootView.findViewById(R.id.jalroTixMessagesLineSpacingSizeDecBtn);
                uiMoteLineSpacingInc = (Button)rootView.findViewById(R.id.jalroTixMessagesLineSpacingSizeIncBtn);
                moteLineSpacingText = (EditText)rootView.findViewById(R.id.jalroTixMessagesLineSpacingSizeValue);

                uiSaveButton = (Button)rootView.findViewById(R.id.jalroTixMessagesSave);
                break;

            // marks
            case 2:
                ViewUtils.applyStyle(rootView.findViewById(R.id.marksTextSizeCaptionText), this);
                ViewUtils.applyStyle(rootView.findViewById(R.id.marksLineSpacingCaptionText), this);

                marksMainLayout = (LinearLayout)rootView.findViewById(R.id.jalroTixMarksMainLayout);
                // Marks mode stores its message layout in msgMsgLayout and its size and spacing
                // buttons in the uiMote... variables. Those views therefore reach bindViews in the
                // message slots, while the main layout, text and EditTexts use the marks slots.
                msgMsgLayout = (LinearLayout)rootView.findViewById(R.id.jalroTixMarksMsgLayout);
                uiMarksText = (TextView)rootView.findViewById(R.id.jalroTixMarksText);
                uiMoteTextSizeDec = (Button)rootView.findViewById(R.id.jalroTixMarksTextSizeDecBtn);
                uiMoteTextSizeInc = (Button)rootView.findViewById(R.id.jalroTixMarksTextSizeIncBtn);
                marksTextSizeText = (EditText)rootView.findViewById(R.id.jalroTixMarksTextSizeValue);

                uiMoteLineSpacingDec = (Button)rootView.findViewById(R.id.jalroTixMarksLineSpacingSizeDecBtn);
                uiMoteLineSpacingInc = (Button)rootView.findViewById(R.id.jalroTixMarksLineSpacingSizeIncBtn);
                marksLineSpacingText = (EditText)rootView.findViewById(R.id.jalroTixMarksLineSpacingSizeValue);

                uiSaveButton = (Button)rootView.findViewById(R.id.jalroTixMarksSave);
                break;
        }

        // Arguments are positional and grouped in this order: the contacts views, the message
        // views with their buttons, the marks layout and text, the save button, one argument that
        // is always null, and then the eight value EditTexts. Any change here must keep this order
        // in step with the bindViews signature.
        representationController.bindViews(contactMainLayout, uiContactUserName, uiContactOrgName, uiContactGroupName, uiContactGroupIcon,
                uiContactUserNameDec, uiContactUserNameInc, uiContactOrgNameDec, uiContactOrgNameInc, uiContactGroupNameDec, uiContactGroupNameInc,
                msgMainLayout, msgMsgLayout, uiMote, uiDate, uiMoteTextSizeDec, uiMoteTextSizeInc, uiMoteDateSizeDec, uiMoteDateSizeInc, uiMoteLineSpacingDec, uiMoteLineSpacingInc,
                marksMainLayout, uiMarksText, uiSaveButton, null,
                contactUserNameText, contactOrgNameText, contactGroupNameText, moteTextSizeText, moteDateSizeText, moteLineSpacingText, marksTextSizeText, marksLineSpacingText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // onStart can only reach the controller if onCreate created it first; otherwise the call
        // is skipped and logged.
        if(representationController != null)
        {
            representationController.onStart();
        }
        else
            Logger.logMissing("fontAdjustmentRepresentationController", "onStart");
    }


    /**
     * Maps the mode to a layout resource, and the initial value makes any unlisted type use the
     * contacts layout. For example, 1 gives font_adjustment_messages.
     */
    private int layoutForType(int type)
    {
        int result = R.layout.font_adjustment_contacts;
        switch (type)
        {
            case 0:
                result = R.layout.font_adjustment_contacts;
                break;

            case 1:
                result = R.layout.font_adjustment_messages;
                break;

            case 2:
                result = R.layout.font_adjustment_marks;
                break;
        }
        return result;

    }

    @Override
    public void setupViews()
    {
        super.setupViews();
        // Defaults to an empty string, so without a controller the toolbar still gets a title
        // rather than null.
        String actionBarTitle = "";
        if(representationController != null)
            actionBarTitle = representationController.getActionBarTitle();
        else
            Logger.logMissing("fontAdjustmentRepresentationController", "invalidateActionBarForActivity");

        // The title is set before invalidateActionBar, so the refreshed action bar shows the new
        // text.
        setToolbarTitle(actionBarTitle);
        invalidateActionBar();
    }

    @Override
    public void onClick(View v)
    {
    }

    @Override
    public void onBackPressed()
    {
        // The controller gets the first chance to handle back; if it returns true, the activity
        // stays open. A false return, or a missing controller, falls through to the default
        // behaviour, which normally finishes the activity.
        boolean handled = false;
        if(representationController != null)
            handled = representationController.handleBackPressed();
        else
            Logger.logMissing("fontAdjustmentRepresentationController", "onBackPressed");

        if(handled == false)
            super.onBackPressed();
    }

    @Override
    public String getScreenName()
    {
        // A fixed name string that is returned for every mode, so the three modes are not told
        // apart by it.
        return "FontAdjustmentActivity";
    }
}
