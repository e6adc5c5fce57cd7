/*
 * Android screen for editing one mark. onCreate reads the mark's fields from a Bundle, builds a
 * MarkEditView controller with callbacks for search, reminders, closing, finishing and result
 * reporting, then hands it every view of the layout. After that, almost every lifecycle, keyboard,
 * menu, message, permission and activity-result event is forwarded to the controller, and each
 * forwarder logs a warning instead when the controller is still null. saveState writes the same
 * fields back under the keys onCreate reads, so a recreated screen starts from the saved values.
 * Four menu option ids are announced in collectOptionIds and built in createOptionItem.
 */
package ru.talvovan.app_288000042592;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

import app.jalrotix.DeviceScale;
import app.jalrotix.MarkEditView;

import model.Element;

import ui.SizeProvider;

import util.Logger;

import text.StringUtils;

import java.util.ArrayList;

import ru.talvovan.app_288000042592.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000042592.utils.FlowLayout;

public class MarkEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The id fields start at -1 and flag, reminder and date at 0; onCreate resets most of them
     * again before reading the bundle, and saveState writes them all back.
     */
    private int markIncrementId = -1;
    private int markSerId = -1;
    private int markNumId = -1;
    private int markElementId = -1;
    private int markElementType = -1;
    private int markFolderId = -1;
    private int markFlag = 0;
    private int markReminder = 0;
    private String markPeriodicReminder = null;
    /**
     * Not reset in onCreate, so it keeps this initial 0 unless the bundle supplies
     * "mark_date_modify".
     */
    private int markDateModify = 0;
    private String markText = "";
    /**
     * Filled only at the end of onCreate from "mark_search_text"; it is not passed to the
     * controller's constructor, only kept so saveState can write it back.
     */
    private String markSearchText = "";
    /**
     * Null until onCreate builds it; every forwarding method checks it and logs a warning when it
     * is null.
     */
    private MarkEditView representationController;

    /**
     * Builds the screen name from the increment id, e.g. 42 gives "mark=42".
     */
    public static String describeMark(int incrementId) {
        return String.format("mark=%d", incrementId);
    }

    @Override
    public String getScreenName() {
        // Before onCreate has read a bundle this returns "mark=-1".
        return describeMark(markIncrementId);
    }

    @Override
    public void invalidateActionBar() {
        // Runs the base first, then replaces the action bar content with a freshly inflated layout
        // on each call; removeAllViews comes first so repeated calls do not stack copies of the
        // layout.
        super.invalidateActionBar();
        if (!isActionBarDisabled()) {
            // All three base views must exist; otherwise no layout is built, but the bar is still
            // made visible below.
            if (titleView != null && actionBarContainer != null && actionBar != null) {
                titleView.setVisibility(View.GONE);
                actionBarContainer.removeAllViews();
                LayoutInflater inflater = getInflater(this);
                View v = inflater.inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout lButtonClick = (LinearLayout) v.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout lButtonLeft = (LinearLayout) v.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout lButtonRight = (LinearLayout) v.findViewById(R.id.AppBarUserRightLayout);
                ImageButton btnBack = (ImageButton) v.findViewById(R.id.AppBarBackBtn);
                btnBack.setVisibility(View.GONE);
                final ImageView imgPhoto = (ImageView) v.findViewById(R.id.AppBarUserPhoto);
                final ImageView imgStatus = (ImageView) v.findViewById(R.id.AppBarUserStatus);
                final ImageView imgOther = (ImageView) v.findViewById(R.id.AppBarUserAlarmAnimation);
                final ImageView imgTyping = v.findViewById(R.id.AppBarUserTypingAnimation);
                imgTyping.setVisibility(View.GONE);
                TextView tName = (TextView) v.findViewById(R.id.AppBarUserName);
                ViewUtils.applyStyle(tName, this);
                ViewUtils.setTextSize(tName, DeviceScale.getTitleTextSize());
                tName.setTypeface(tName.getTypeface(), Typeface.BOLD);
                // Clearing the listeners on the name and clickable area leaves the title with no
                // tap action on this screen.
                tName.setOnClickListener(null);
                TextView tStatus = (TextView) v.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyStyle(tStatus, this);
                ViewUtils.setTextSize(tStatus, DeviceScale.getSubtitleTextSize());
                int padLeft = ViewUtils.dpToPx(5f, this);
                int padRight = ViewUtils.dpToPx(5f, this);
                int padTop = 0;
                int padBottom = 0;
                actionBar.setPadding(padLeft, padTop, padRight, padBottom);
                if (lButtonClick != null) {
                    lButtonClick.setOnClickListener(null);
                }
                if (lButtonLeft != null) {
                    lButtonLeft.setVisibility(View.GONE);
                }
                if (lButtonRight != null) {
                    lButtonRight.setVisibility(View.GONE);
                }
                actionBarContainer.addView(v);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(padLeft, 0, 0, 0);
                // The controller gets the freshly inflated title and status TextViews, so it must
                // receive them again on every rebuild before refreshLabels writes to them.
                if (representationController != null) {
                    representationController.setLabels(tName, tStatus);
                    representationController.setDisplayEnabled(true);
                    representationController.refreshLabels();
                }
                else {
                    Logger.warn("elementRepresentationController", "element.invalidateActionBarForActivity - init");
                }
            }
            setActionBarVisible(true);
        }
        // This refresh also runs when the action bar is disabled, so the controller's labels are
        // updated on every call; on the enabled path they are refreshed twice.
        if (representationController != null) {
            representationController.refreshLabels();
        }
        else {
            Logger.warn("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
        }
        // Forces a new layout pass and redraw after the container's children or padding changed.
        if (actionBarContainer != null) {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    /**
     * Skips this class's onBackPressed override, which only asks the controller, and runs the base
     * back handling directly; the FinishListener uses it to actually leave the screen.
     */
    public void finishBack() {
        super.onBackPressed();
    }

    /**
     * An option must first be visible. 10023 is selectable only while 10022 is not visible: with
     * both visible, 10022 gives true and 10023 gives false. Ids outside the four give false.
     */
    public boolean canSelectOption(int optionId) {
        if (!isOptionVisible(optionId)) {
            return false;
        }
        switch (optionId) {
            case 10022:
                return true;
            case 10023:
                return !isOptionVisible(10022);
            case 10024:
            case 10025:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only 10022 has an alternative state, shown while 10023 is visible; every other id gives
     * false.
     */
    public boolean isAltOptionVisible(int optionId) {
        switch(optionId)
        {
            case 10022:
                return isOptionVisible(10023);

        }
        return false;
    }

    @Override
    public String getRvsInfo(Logger.ElementId idEl) {
        if (representationController != null) {
            return representationController.getAttachmentsXml(idEl);
        }
        else {
            Logger.warn("markRepresentationController", "getInfoForRVSID");
            return "";
        }
    }

    /**
     * Returns false for every id, so in createOptionItem isVisible is true for all four options.
     */
    public boolean isOptionHidden(int optionId) {
        return false;
    }

    @Override
    public void onKeyboardHidden(int keyboardHeight) {
        // Base handling runs first, then the controller gets the keyboard height through
        // onNavigateEvent.
        super.onKeyboardHidden(keyboardHeight);
        if (representationController != null) {
            representationController.onNavigateEvent(keyboardHeight);
        }
        else {
            Logger.warn("markRepresentationController", "beforeKeyboardHide");
        }
    }

    /**
     * Mirrors canSelectOption: 10023 reports checked exactly when 10022 is visible, which is when
     * 10023 cannot be selected.
     */
    public boolean isSecondaryOptionChecked(int optionId)
    {
        switch(optionId)
        {
            case 10023:
                return isOptionVisible(10022);

        }
        return false;
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        // Base handling runs first, then the controller gets the keyboard height through
        // onMenuEvent.
        super.onKeyboardShown(keyboardHeight);
        if (representationController != null) {
            representationController.onMenuEvent(keyboardHeight);
        }
        else {
            Logger.warn("markRepresentationController", "beforeKeyboardShow");
        }
    }

    @Override
    public boolean postAction(Runnable r) {
        if (representationController != null) {
            return representationController.saveAndRun(r);
        }
        else {
            return super.postAction(r);
        }
    }

    @Override
    public String getOptionCaption(int optionId) {
        // A non-null caption from the controller wins; a null one falls back to the base caption.
        if (representationController != null) {
            String res = representationController.getMenuTitle(optionId);
            return res != null ? res : super.getOptionCaption(optionId);
        }
        else {
            Logger.warn("markRepresentationController", "getOptionCaptionById");
        }
        // Reached only when the controller is null.
        return super.getOptionCaption(optionId);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class sees each message first; the controller gets only messages the base did
        // not consume, and false is returned when neither handles it.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (representationController != null) {
            return representationController.handleMessage(msg);
        }
        else {
            Logger.warn("markRepresentationController", "handleMessage");
        }
        return false;
    }

    @Override
    public boolean isOptionVisible(int optionId) {
        // A true answer from the controller makes the option visible; false falls back to the base
        // class, so the controller can add visibility but cannot hide what the base shows.
        // canSelectOption and the other option checks depend on this.
        if (representationController != null) {
            boolean res = representationController.canHandleMenu(optionId);
            return !res ? super.isOptionVisible(optionId) : res;
        }
        else {
            Logger.warn("markRepresentationController", "isOptionVisible");
        }
        return super.isOptionVisible(optionId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base result handling runs before the controller's.
        super.onActivityResult(requestCode, resultCode, data);
        if (representationController != null) {
            representationController.handleActivityResult(requestCode, resultCode, data);
        }
        else {
            Logger.warn("markRepresentationController", "onActivityResult");
        }
    }

    @Override
    public void onBackPressed() {
        // The controller decides whether the screen is left (via finishBack)
        if (representationController != null) {
            // No super call here: without a controller the back press only logs a warning and the
            // screen stays.
            representationController.handleBack();
        }
        else {
            Logger.warn("markRepresentationController", "onBackPressed");
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Base handling runs first, then the controller gets the new configuration.
        super.onConfigurationChanged(newConfig);
        if (representationController != null) {
            representationController.onConfigChanged(newConfig);
        }
        else {
            Logger.warn("markRepresentationController", "onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated and set as the content view before any lookup, because the
        // activity's findViewById searches the content view.
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getInflater(this);
        View view = inflater.inflate(R.layout.activity_mark_edit_layout, null);
        setContentView(view);

        LinearLayout flagLay = findViewById(R.id.activityMarkEditMarkFlagLayout);
        ImageView flagImg = findViewById(R.id.activityMarkEditMarkFlagColor);
        TextView flagText = findViewById(R.id.activityMarkEditMarkFlagText);
        ImageView flagDropdownImg = findViewById(R.id.activityMarkEditMarkFlagDropdownImg);

        LinearLayout reminderLay = findViewById(R.id.activityMarkEditMarkReminderLayout);
        ImageView reminderImg = findViewById(R.id.activityMarkEditMarkReminder);
        TextView reminderText = findViewById(R.id.activityMarkEditMarkReminderText);
        ImageView reminderDropdownImg = findViewById(R.id.activityMarkEditMarkReminderDropdownImg);

        EditTextWithKeyPrelistener editText = findViewById(R.id.activityMarkEditMarkText);

        LinearLayout markSearchCaptionLay = findViewById(R.id.activityMarkEditMarkSearchLayout);
        ImageView markSearchCaptionImg = findViewById(R.id.activityMarkEditMarkSearchImg);

        LinearLayout searchLay = findViewById(R.id.markEditSearchLayout);
        ImageView searchBtn = findViewById(R.id.markEditSearchBtnDefault);
        LinearLayout searchNavigationLay = findViewById(R.id.markEditSearchNavigationLayout);
        ImageView searchNavigationBtnPrev = findViewById(R.id.markEditSearchNavigationPrevBtn);
        ImageView searchNavigationBtnNext = findViewById(R.id.markEditSearchNavigationNextBtn);
        TextView searchNavigationCaption = findViewById(R.id.markEditSearchNavigationText);
        LinearLayout searchCloseLay = findViewById(R.id.markEditSearchCloseLay);
        ImageView searchCloseBtn = findViewById(R.id.markEditSearchClose);
        EditText searchEdit = findViewById(R.id.markEditSearchText);
        ImageView searchBtnContext = findViewById(R.id.markEditSearchBtn);

        ScrollView scrollView = findViewById(R.id.activityMarkEditScrollView);

        LinearLayout alarmLay = findViewById(R.id.activityMarkEditMarkAlarmCancelLayout);
        ImageView alarmImg = findViewById(R.id.activityMarkEditMarkAlarmImg);
        TextView prolongBtn = findViewById(R.id.activityMarkEditMarkAlarmProlongBtn);
        TextView cancelBtn = findViewById(R.id.activityMarkEditMarkAlarmCancelBtn);

        ScrollView attachmentsScrollView = (ScrollView) findViewById(R.id.activityMarkEditAttachmentsScrollView);
        FlowLayout attachmentsLay = (FlowLayout) findViewById(R.id.activityMarkEditAttachmentsLayout);
        LinearLayout addAttachmentLay = findViewById(R.id.activityMarkEditAddImgLayout);
        TextView addAttachmentBtn = findViewById(R.id.activityMarkEditAddImgBtn);

        TextView alarmCaption = (TextView) findViewById(R.id.activityMarkEditMarkAlarmCaption);

        Button save = (Button) findViewById(R.id.activityMarkEditBtnSave);
        Button delete = (Button) findViewById(R.id.activityMarkEditBtnDelete);
        Button cancel = (Button) findViewById(R.id.activityMarkEditBtnCancel);
        LinearLayout btnMarkEditLay = (LinearLayout) findViewById(R.id.activityMarkEditBtnLayout);

        // These lookups go through the inflated root directly; it is the same tree the activity
        // lookups above search.
        RelativeLayout rlEditText = view.findViewById(R.id.activityMarkEditTextLayout);
        Spinner btnFlagSpinner = view.findViewById(R.id.activityMarkEditFlagSpinner);
        Spinner btnAlarmSpinner = view.findViewById(R.id.activityMarkEditAlarmSpinner);
        LinearLayout favoriteLinearLayout = view.findViewById(R.id.activityMarkEditFavoriteLayout);
        ImageView favoriteImg = view.findViewById(R.id.activityMarkEditFavoriteImg);

        LinearLayout goToMesLay = view.findViewById(R.id.activityMarkEditMarkGoToMessageLayout);
        TextView goToMesBtn = view.findViewById(R.id.activityMarkEditMarkGoToMesssageBtn);

        // Resets the fields so a screen created without a bundle uses these defaults;
        // markDateModify and markSearchText are not reset here.
        markIncrementId = -1;
        markSerId = -1;
        markNumId = -1;
        markElementId = -1;
        markElementType = -1;
        markFolderId = -1;
        markFlag = 0;
        markReminder = 0;
        markPeriodicReminder = null;
        markText = "";

        String searchText = "";

        Bundle bundle = getArgs(savedInstanceState);
        if (bundle != null) {
            markIncrementId = BundleUtils.getInt(bundle, "mark_increment_id", -1);
            markSerId = BundleUtils.getInt(bundle, "mark_ser_id", -1);
            markNumId = BundleUtils.getInt(bundle, "mark_num_id", -1);
            // The element type and id travel as one string, written by Element.toKey in
            // saveState.
            Logger.ElementId idEl = Element.parseId(BundleUtils.getString(bundle, "bundle_param_element", ""));
            // The parsed owner id becomes the element type and the parsed id the element id.
            markElementType = idEl.ownerId;
            markElementId = idEl.id;
            markFlag = BundleUtils.getInt(bundle, "mark_flag", 0);
            markReminder = BundleUtils.getInt(bundle, "mark_reminder", 0);
            markDateModify = BundleUtils.getInt(bundle, "mark_date_modify", 0);
            markText = BundleUtils.getString(bundle, "mark_text", "");
            markFolderId = BundleUtils.getInt(bundle, "mark_folder_id", -1);
            searchText = BundleUtils.getString(bundle, "mark_search_text", "");
            // The default here is "" rather than null, so a restored screen passes an empty
            // string, not null, when the key is missing.
            markPeriodicReminder = BundleUtils.getString(bundle, "mark_periodic_reminder", "");
        }

        // The controller receives the mark values as read above, plus one listener per callback
        // kind and a size provider.
        representationController = new MarkEditView(this, markIncrementId, markSerId, markNumId, markElementId, markElementType, markFlag, markReminder, markPeriodicReminder, markDateModify, markText, markFolderId,
                new MarkEditView.SubmitListener() {
                    @Override
                    public void onSubmit(String searchText) {
                        // Opens global search with type 3 and the submitted text; a null text
                        // becomes an empty query.
                        Intent intent = new Intent(MarkEditActivity.this, GlobalSearchActivity.class);
                        String query = StringUtils.orDefault(searchText, "");
                        BundleUtils.putExtra(intent, "global_search_type", 3);
                        BundleUtils.putExtra(intent, "global_search_string", query);
                        startActivitySafe(MarkEditActivity.this, intent, "mea:goto global_search from mark_edit t=" + query);
                    }
                },
                new MarkEditView.ScheduleListener() {
                    @Override
                    public void onSchedule(int markSer, int markNum, int kind, long time) {
                        // Delegates to the base class scheduleReminder with the mark's ser and num
                        // ids, the kind and the time.
                        scheduleReminder(markSer, markNum, kind, time);
                    }
                },
                new MarkEditView.CloseListener() {
                    @Override
                    public void onClose() {
                        // Closes the screen directly with finish(), without going through the back
                        // handling that onFinish uses.
                        finish();
                    }
                },
                new MarkEditView.FinishListener() {
                    @Override
                    public void onFinish() {
                        finishBack();
                    }
                },
                new MarkEditView.ModifyListener() {
                    @Override
                    public void onModified(int markIncrementId) {
                        // Only a positive id is reported: it is put under
                        // "mark_edit_increment_id_param" with RESULT_OK. Zero or negative leaves
                        // any earlier result unchanged.
                        if (markIncrementId > 0) {
                            Logger.debug("MARKINCRID", "setModifyResult");
                            Intent intent = new Intent();
                            BundleUtils.putExtra(intent, "mark_edit_increment_id_param", markIncrementId);
                            setResult(Activity.RESULT_OK, intent);
                        }
                    }
                },
                new SizeProvider() {
                    @Override
                    public Point getSize() {
                        // Asks for the screen size each time the controller calls, so it reflects
                        // the current size rather than the one at creation.
                        return getScreenSize();
                    }
                });
        // Runs once per onCreate, before the controller has been given any views.
        representationController.scheduleReminder();

        // The views are passed by position, so their order must match MarkEditView.setViews
        // exactly; swapping two arguments of the same type would still compile but wire the wrong
        // views.
        representationController.setViews(flagLay, flagImg, flagText, flagDropdownImg, reminderLay, reminderImg, reminderText, reminderDropdownImg, editText, scrollView, save, delete, cancel,
                alarmLay, alarmImg, alarmCaption, prolongBtn, cancelBtn, attachmentsScrollView, attachmentsLay, addAttachmentLay, btnAlarmSpinner, btnFlagSpinner, rlEditText, searchEdit,
                searchLay, searchBtn, searchNavigationLay, searchNavigationBtnPrev, searchNavigationBtnNext, searchNavigationCaption, searchCloseLay, searchCloseBtn, markSearchCaptionLay, markSearchCaptionImg, searchBtnContext, addAttachmentBtn, btnMarkEditLay,
                        favoriteLinearLayout, favoriteImg, goToMesLay, goToMesBtn);

        // The search text is kept for saveState and also passed to the controller through
        // setMarkText.
        markSearchText = searchText;
        representationController.setMarkText(searchText);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (representationController != null) {
            representationController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else {
            Logger.warn("markRepresentationController", "onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        // After the base resume, the controller refreshes through onResumeView.
        super.onResume();
        if (representationController != null) {
            representationController.onResumeView();
        }
        else {
            Logger.warn("markRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (representationController != null) {
            // Scrolls the content to the top on every start, including a return from another
            // screen.
            representationController.scrollToTop();
        }
        else {
            Logger.warn("markRepresentationController", "onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (representationController != null) {
            // The controller gets every focus change and decides from hasFocus how to scroll.
            representationController.scrollOnFocus(hasFocus);
        }
        else {
            Logger.warn("markRepresentationController", "onWindowFocusChanged");
        }
    }

    @Override
    public void saveState(Bundle bundle) {
        // A null bundle is ignored. Keys mirror those read in onCreate, and element type and id
        // are stored together through Element.toKey, which Element.parseId reads back.
        if (bundle == null) {
            return;
        }
        // Null strings are stored as "". An exception ends the writes and is swallowed, so keys
        // written before it stay in the bundle.
        try {
            BundleUtils.putInt(bundle, "mark_increment_id", markIncrementId);
            BundleUtils.putInt(bundle, "mark_ser_id", markSerId);
            BundleUtils.putInt(bundle, "mark_num_id", markNumId);
            BundleUtils.putString(bundle, "bundle_param_element", Element.toKey(markElementType, markElementId));
            BundleUtils.putInt(bundle, "mark_flag", markFlag);
            BundleUtils.putInt(bundle, "mark_reminder", markReminder);
            BundleUtils.putString(bundle, "mark_periodic_reminder", StringUtils.orDefault(markPeriodicReminder, ""));
            BundleUtils.putInt(bundle, "mark_date_modify", markDateModify);
            BundleUtils.putString(bundle, "mark_text", StringUtils.orDefault(markText, ""));
            BundleUtils.putInt(bundle, "mark_folder_id", markFolderId);
            BundleUtils.putString(bundle, "mark_search_text", StringUtils.orDefault(markSearchText, ""));
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onBackIconClick() {
        if (representationController != null) {
            // The back icon asks the controller to finish only if saved, while the hardware back
            // button goes through handleBack.
            representationController.finishIfSaved();
        }
        else {
            Logger.warn("markRepresentationController", "onBackIconClick");
        }
    }

    @Override
    public BaseActivity.MenuConfig createOptionItem(int optionId) {
        switch (optionId) {
            // Menu items owned by this screen
            case 10022:
            case 10023:
            case 10024:
            case 10025: {
                boolean isSelected = canSelectOption(optionId);
                boolean isVisible = !isOptionHidden(optionId);
                String icon = null;
                switch (optionId) {
                    case 10022:
                        icon = "@drawable;vmg_empty_scale=2f;vmg_mark_folder_up_new";
                        break;
                    case 10023:
                        icon = "@drawable;vmg_empty_scale=2f;vmg_main_menu_item_marks_group";
                        break;
                    case 10024:
                        icon = "@drawable;vmg_empty_scale=2f;vmg_context_menu_take_picture";
                        break;
                    case 10025:
                        icon = "@drawable;vmg_empty_scale=2f;vmg_app_close";
                        break;
                    default:
                        break;
                }
                // Because isOptionHidden returns false for every id, the per-id icon descriptor
                // chosen above is the one passed.
                return buildOption(optionId, isSelected, isSecondaryOptionChecked(optionId), false, isVisible ? icon : "vmg_menu_tick", null, isSecondaryOptionChecked(optionId), isAltOptionVisible(optionId), false, true);
            }

        }
        // Any other id is built by the base class.
        return super.createOptionItem(optionId);
    }

    @Override
    public void collectOptionIds(ArrayList<Integer> optionIds) {
        // A null list is ignored. The four ids are appended in this order on each call, without
        // checking whether they are already present.
        if (optionIds == null) {
            return;
        }
        optionIds.add(10022);
        optionIds.add(10023);
        optionIds.add(10024);
        optionIds.add(10025);
    }

    @Override
    public String getLogDescription() {
        // Element type is written before element id; with no bundle read, every value prints as
        // -1, e.g. "markEl=-1:-1".
        return String.format("MarkEditActivity>markIncrementId=%d;markSerId=%d;markNumId=%d;markEl=%d:%d;markFolderId=%d", markIncrementId, markSerId, markNumId, markElementType, markElementId, markFolderId);
    }

    @Override
    public boolean processOptionClick(int mid) {
        // The controller gets the click first; the base class handles it only when the controller
        // returned false or does not exist.
        boolean handled = false;
        if (representationController != null) {
            handled = representationController.onMenuAction(mid);
        }
        else {
            Logger.warn("markRepresentationController", "processOptionClick");
        }
        return !handled ? super.processOptionClick(mid) : handled;
    }

}
