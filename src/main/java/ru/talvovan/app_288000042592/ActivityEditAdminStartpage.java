/*
 * Hosts the screen for editing a start page, leaving its logic to an EditAdminStartpageController.
 * onCreate inflates the layout, looks up the form's views and hands them, together with the
 * activity, to the controller in one bindViews call. setupViews can replace the default title with
 * a custom bar layout that carries a fixed title and subtitle. Later events are forwarded to the
 * controller, and each of them logs a warning when the controller is not set. These events are
 * messages, activity and permission results, back presses, configuration changes, resume and the
 * back icon.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.jalrotix.DeviceScale;
import app.jalrotix.EditAdminStartpageController;

import util.Logger;

public class ActivityEditAdminStartpage extends BaseActivity implements View.OnClickListener {

    /**
     * Null until onCreate assigns it; every forwarding method checks it, so events that arrive
     * earlier are logged and skipped.
     */
    private EditAdminStartpageController controller;

    /**
     * Static so the key can be read without an instance. getScreenKey returns the same string.
     */
    public static String getPageKey() {
        return "main:editadminstartpage";
    }

    @Override
    public String getScreenKey() {
        return getPageKey();
    }

    /**
     * Only when no system action bar is present, the default bar is hidden and replaced with the
     * custom title layout. That replacement also needs titleView, actionBarContainer and
     * actionBar to be non-null. If any is null, the bar is only enabled, with no custom
     * content.
     */
    @Override
    public void setupViews() {
        super.setupViews();
        // When isActionBarDisabled is true, the custom layout is not built and setActionBarVisible
        // is not called; only the relayout at the end of the method runs.
        if (!isActionBarDisabled()) {
            if(titleView != null &&
                    actionBarContainer != null &&
                    actionBar != null
                    ){
                // The default title view is hidden so it does not show next to the custom title
                // added below.
                titleView.setVisibility(View.GONE);
                // Clearing the container first keeps a repeated setupViews call from stacking
                // a second copy of the custom bar.
                actionBarContainer.removeAllViews();
                // Inflated with a null parent, so the root layout params in the XML are ignored;
                // addView later gives the view the container's default params.
                View v = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
                // init views
                ImageButton goBackButton = (ImageButton) v.findViewById(R.id.AppBarBackBtn);
                // The back button is hidden but still given an icon, so any code that later makes
                // it visible shows this icon instead of the layout's default.
                goBackButton.setVisibility(View.GONE);
                goBackButton.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
                // The photo's parent is hidden rather than the image alone, so the space around
                // the photo collapses too; the checks skip this when the layout has no such image
                // or its parent is not a View.
                ImageView recipientIcon = (ImageView) v.findViewById(R.id.AppBarUserPhoto);
                if(recipientIcon != null){
                    ViewParent recipientParentView =  recipientIcon.getParent();
                    if( recipientParentView != null && recipientParentView instanceof View){
                        ((View)recipientParentView).setVisibility(View.GONE);
                    }
                }
                // The name and status views, unlike the photo, are not null-checked, so the layout
                // must contain both of them.
                TextView recipientName = (TextView) v.findViewById(R.id.AppBarUserName);
                ViewUtils.applyStyle(recipientName, this);
                ViewUtils.setTextSize(recipientName, DeviceScale.getTitleTextSize());
                // Passing the current typeface keeps the family set by applyStyle and only adds
                // bold.
                recipientName.setTypeface(recipientName.getTypeface(), Typeface.BOLD);
                // The title and subtitle are fixed strings set in code rather than loaded from
                // string resources.
                recipientName.setText("Настройки");
                TextView recipientExStatus = (TextView) v.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyStyle(recipientExStatus, this);
                ViewUtils.setTextSize(recipientExStatus, DeviceScale.getSubtitleTextSize());
                int paddingChatLeftSide = ViewUtils.dpToPx(5,this);
                int paddingChatRightSide = ViewUtils.dpToPx(5,this);
                recipientExStatus.setText("Домашняя страница");
                // This pads the bar itself by 5 dp on each side; the container's own padding is
                // set separately at the end of this block.
                actionBar.setPadding(paddingChatLeftSide, 0 , paddingChatRightSide, 0);
                actionBarContainer.addView(v);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                // The container gets twice the per-side value on the left, 10 dp, and nothing on
                // the other sides; for example, if 5 dp converts to 10 px, the left padding is 20
                // px.
                actionBarContainer.setPadding(2*paddingChatLeftSide,0, 0,0);
            }
            // Runs whenever the bar is not disabled, even when the custom layout was skipped
            // because a view was null.
            setActionBarVisible(true);
        }

        // Forces a new measure and redraw after the container's children, padding and gravity
        // changed; it runs whenever the container exists, including when the bar is disabled.
        if (actionBarContainer != null){
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // The base class gets the message first; true from either the base class or the controller
        // means handled, and false means neither took it.
        if (super.handleMessage(message)) {
            return true;
        }
        if (null != controller) {
            return controller.handleMessage(message);
        }
        else {
            Logger.warn("editAdminStartpageController", "editadminstartpage.handleMessage");
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the controller; this override does not call the base class's
        // onActivityResult.
        if (null != controller) {
            controller.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.warn("editAdminStartpageController", "editadminstartpage.onActivityResult");
        }
    }

    @Override
    public void onBackPressed() {
        if (null != controller) {
            // When the controller returns true it has consumed back, and the default back action
            // is skipped. The default runs when the controller returns false or is null.
            if (controller.handleBackPressed()) {
                return;
            }
        } else {
            Logger.warn("editAdminStartpageController", "editadminstartpage.handleBackPressed");
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The base class handles the change first, then the controller is notified; the new
        // configuration is not passed on.
        if (null != controller) {
            controller.onConfigurationChanged();
        } else {
            Logger.warn("editAdminStartpageController", "editadminstartpage.onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the lookups, because findViewById searches the hierarchy this call
        // inflates.
        setContentView(R.layout.activity_edit_admin_startpage);
        // Each cast assumes the view with that id has that type, and a mismatch throws
        // ClassCastException here. An id absent from the layout gives null, which is passed on to
        // bindViews unchanged.
        ScrollView activityEditAdminStartpageScrollView = (ScrollView) findViewById(R.id.activityEditAdminStartpageScrollView);
        LinearLayout activityEditAdminStartpageTotalLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageTotalLayout);
        LinearLayout activityEditAdminStartpageEditLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditLayout);
        ImageView activityEditAdminStartpageEditAppIconImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditAppIconImg);
        TextView activityEditAdminStartpageEditInfoCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditInfoCaptionText);
        LinearLayout activityEditAdminStartpageEditInfoLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditInfoLayout);
        EditText activityEditAdminStartpageEditInfoEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditInfoEdit);
        LinearLayout activityEditAdminStartpageEditPageNameLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditPageNameLayout);
        TextView activityEditAdminStartpageEditPageNameCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditPageNameCaptionText);
        LinearLayout activityEditAdminStartpageEditPageNameEditLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditPageNameEditLayout);
        EditText activityEditAdminStartpageEditPageNameEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);
        LinearLayout activityEditAdminStartpageEditAvailableLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditAvailableLayout);
        CheckBox activityEditAdminStartpageEditAvailableForAndroidCheckBox = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditAvailableForAndroidCheckBox);
        CheckBox activityEditAdminStartpageEditAvailableForIOSCheckBox = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditAvailableForIOSCheckBox);
        CheckBox activityEditAdminStartpageEditUseHomePageCheckBox = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox);
        LinearLayout activityEditAdminStartpageEditHomepageTypeLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageType);
        TextView activityEditAdminStartpageEditHomepageTypeCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeCaptionText);
        RadioGroup activityEditAdminStartpageEditHomepageTypeRadioGroup = (RadioGroup) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeRadioGroup);
        RadioButton activityEditAdminStartpageEditHomepageTypeStandardRadioButton = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeStandardRadioButton);
        RadioButton activityEditAdminStartpageEditHomepageTypeUrlRadioButton = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton);
        LinearLayout activityEditAdminStartpageEditHomepageTypeUrlLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlLayout);
        TextView activityEditAdminStartpageEditHomepageTypeUrlCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlCaption);
        LinearLayout activityEditAdminStartpageEditHomepageTypeUrlEditLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEditLayout);
        EditText activityEditAdminStartpageEditHomepageTypeUrlEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit);
        RadioButton activityEditAdminStartpageEditHomepageTypeApplicationRadioButton = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationRadioButton);
        LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationLayout);
        TextView activityEditAdminStartpageEditHomepageTypeApplicationCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationCaption);
        LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout);
        Spinner activityEditAdminStartpageEditHomepageTypeApplicationSpinner = (Spinner) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);
        ImageView activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg);
        LinearLayout activityEditAdminStartpageEditStartTabLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditStartTab);
        TextView activityEditAdminStartpageEditStartTabCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditStartTabCaptionText);
        LinearLayout activityEditAdminStartpageEditStartTabSpinnerLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerLayout);
        Spinner activityEditAdminStartpageEditStartTabSpinner = (Spinner) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner);
        ImageView activityEditAdminStartpageEditStartTabSpinnerImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerImg);
        LinearLayout activityEditAdminStartpageEditBackgroundImageLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageLayout);
        TextView activityEditAdminStartpageEditBackgroundImageCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCaptionText);
        LinearLayout activityEditAdminStartpageEditBackgroundImageBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnLayout);
        TextView activityEditAdminStartpageEditBackgroundImageBtnText = (TextView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnText);
        LinearLayout activityEditAdminStartpageEditBackgroundImageCancelBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnLayout);
        ImageView activityEditAdminStartpageEditBackgroundImageCancelBtnImage = (ImageView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnImage);
        LinearLayout activityEditAdminStartpageEditFontColorLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditFontColorLayout);
        TextView activityEditAdminStartpageEditFontColorCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditFontColorCaptionText);
        LinearLayout activityEditAdminStartpageEditFontColorBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout);
        TextView activityEditAdminStartpageEditFontColorBtnText = (TextView) findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText);
        LinearLayout activityEditAdminStartpageEditLinksLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
        LinearLayout activityEditAdminStartpageAddLinkLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageAddLinkLayout);
        LinearLayout activityEditAdminStartpageAddLinkBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout);
        TextView activityEditAdminStartpageAddLinkBtnText = (TextView) findViewById(R.id.activityEditAdminStartpageAddLinkBtnText);
        // Built with no arguments; the controller receives the activity only as the first
        // parameter of bindViews.
        controller = new EditAdminStartpageController();
        // The activity is followed by 50 views passed positionally, so adding, removing or
        // reordering one here must match the controller's parameter list exactly. bindViews is the
        // only setup call made on the controller in this method; onResume is the next lifecycle
        // call forwarded to it.
        controller.bindViews(ActivityEditAdminStartpage.this,
                activityEditAdminStartpageScrollView,
                activityEditAdminStartpageTotalLayout,
                activityEditAdminStartpageEditLayout,
                activityEditAdminStartpageEditAppIconImg,
                activityEditAdminStartpageEditInfoCaptionText,
                activityEditAdminStartpageEditInfoLayout,
                activityEditAdminStartpageEditInfoEdit,
                activityEditAdminStartpageEditPageNameLayout,
                activityEditAdminStartpageEditPageNameCaptionText,
                activityEditAdminStartpageEditPageNameEditLayout,
                activityEditAdminStartpageEditPageNameEdit,
                activityEditAdminStartpageEditAvailableLayout,
                activityEditAdminStartpageEditAvailableForAndroidCheckBox,
                activityEditAdminStartpageEditAvailableForIOSCheckBox,
                activityEditAdminStartpageEditUseHomePageCheckBox,
                activityEditAdminStartpageEditHomepageTypeLayout,
                activityEditAdminStartpageEditHomepageTypeCaptionText,
                activityEditAdminStartpageEditHomepageTypeRadioGroup,
                activityEditAdminStartpageEditHomepageTypeStandardRadioButton,
                activityEditAdminStartpageEditHomepageTypeUrlRadioButton,
                activityEditAdminStartpageEditHomepageTypeUrlLayout,
                activityEditAdminStartpageEditHomepageTypeUrlCaption,
                activityEditAdminStartpageEditHomepageTypeUrlEditLayout,
                activityEditAdminStartpageEditHomepageTypeUrlEdit,
                activityEditAdminStartpageEditHomepageTypeApplicationRadioButton,
                activityEditAdminStartpageEditHomepageTypeApplicationLayout,
                activityEditAdminStartpageEditHomepageTypeApplicationCaption,
                activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout,
                activityEditAdminStartpageEditHomepageTypeApplicationSpinner,
                activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg,
                activityEditAdminStartpageEditStartTabLayout,
                activityEditAdminStartpageEditStartTabCaptionText,
                activityEditAdminStartpageEditStartTabSpinnerLayout,
                activityEditAdminStartpageEditStartTabSpinner,
                activityEditAdminStartpageEditStartTabSpinnerImg,
                activityEditAdminStartpageEditBackgroundImageLayout,
                activityEditAdminStartpageEditBackgroundImageCaptionText,
                activityEditAdminStartpageEditBackgroundImageBtnLayout,
                activityEditAdminStartpageEditBackgroundImageBtnText,
                activityEditAdminStartpageEditBackgroundImageCancelBtnLayout,
                activityEditAdminStartpageEditBackgroundImageCancelBtnImage,
                activityEditAdminStartpageEditFontColorLayout,
                activityEditAdminStartpageEditFontColorCaptionText,
                activityEditAdminStartpageEditFontColorBtnLayout,
                activityEditAdminStartpageEditFontColorBtnText,
                activityEditAdminStartpageEditLinksLayout,
                activityEditAdminStartpageAddLinkLayout,
                activityEditAdminStartpageAddLinkBtnLayout,
                activityEditAdminStartpageAddLinkBtnText
                );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to the controller; the base class's handler is not called
        // here.
        if (null != controller) {
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Logger.warn("editAdminStartpageController", "editadminstartpage.onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded after super.onResume, so the base class resumes first.
        if (null != controller) {
            controller.onResume();
        } else {
            Logger.warn("editAdminStartpageController", "editadminstartpage.onResume");
        }
    }

    @Override
    public void onStart() {
        // Only calls the base class; the controller gets no start notification.
        super.onStart();
    }

    @Override
    public void onBackIconClick() {
        // The back icon is handled entirely by the controller; nothing else happens here when the
        // controller is set.
        if (null != controller) {
            controller.onBackIconClick();
        } else {
            Logger.warn("editAdminStartpageController", "onBackIconClick");
        }
    }

    @Override
    public String getScreenName() {
        // A fixed name that differs from the page key getScreenKey returns.
        return "ActivityEditAdminStartpage";
    }
}
