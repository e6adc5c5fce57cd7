/*
 * Shows a form for posting material to a channel element chosen by two integer extras in the
 * launching intent, and closes at once with a toast when those extras do not resolve to an
 * element. When an element is found, onCreate inflates the layout, looks up every form view,
 * styles the text-bearing ones and hands them all to an AddTalvovanMaterialController, which owns
 * the form behaviour from then on. Permission results, activity results and handler messages that
 * the base class does not consume are forwarded to that controller. invalidateActionBar swaps the
 * default title for a custom user header, passes its views to the controller and refreshes it. The
 * controller field is the only state shared by these methods, so each of them checks it for null
 * first.
 */
package ru.talvovan.app_288000042592;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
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
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.animation.BundleUtils;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.jalrotix.AddTalvovanMaterialController;
import app.jalrotix.DeviceScale;
import model.ContactInfoFactory;
import model.Element;
import util.Logger;

public class AddTalvovanMaterialActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Stays null when onCreate exits early because no element was resolved; every callback below
     * checks it and logs a warning instead of forwarding.
     */
    private AddTalvovanMaterialController controller = null;

    /**
     * Resolves the target element first and only then builds the form, so a screen without a
     * channel never inflates its layout or creates a controller.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Element elementToPost = null;
        if (intent != null) {
            // Both ids default to -1 when the extra is missing, and the check below needs each to
            // be strictly positive, so 0 is rejected as well; for example, category 3 with element
            // 0 leaves elementToPost null.
            int elToPostCatId = BundleUtils.getInt(intent, "ELEMENT_TO_POST_CAT_ID", -1);
            int elToPostElId = BundleUtils.getInt(intent, "ELEMENT_TO_POST_EL_ID", -1);

            // Runs the lookup only when both ids pass the check; a null result from the factory
            // takes the same exit path as missing extras.
            if (elToPostCatId > 0 && elToPostElId > 0)
                elementToPost = ContactInfoFactory.getElement(elToPostElId, elToPostCatId);
        }
        // Shows a long toast saying a channel must be specified, then finishes; the return is
        // needed because finish() does not stop the rest of onCreate from running.
        if (elementToPost == null) {
            Toast.makeText(this, "Необходимо задать канал", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The layout must be set before the findViewById calls below, otherwise every lookup would
        // return null and bindViews would receive nulls.
        setContentView(R.layout.activity_add_talvovan_material);

        // Each form section is looked up as its outer layout, caption layout and caption text,
        // followed by its input widget. Only text views, edit texts, radio buttons and check boxes
        // go through ViewUtils.applyStyle; layouts, the spinner and image views are passed on
        // unstyled.
        ScrollView aMS = (ScrollView) findViewById(R.id.activityAddTalvovanMaterialScrollView);
        LinearLayout aMTotalL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTotalLayout);
        LinearLayout aMTypeL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTypeLayout);
        LinearLayout aMTypeCL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTypeCaptionLayout);
        TextView aMTypeCTV = (TextView) findViewById(R.id.activityAddTalvovanMaterialTypeCaptionTextView);
        ViewUtils.applyStyle(aMTypeCTV);
        // The three radio buttons (news, press release, article) are styled one by one because
        // styling the group does not reach its children.
        RadioGroup aMTypeRG = (RadioGroup) findViewById(R.id.activityAddTalvovanMaterialTypeRadioGroup);
        RadioButton aMTypeRBN = (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypeNews);
        ViewUtils.applyStyle(aMTypeRBN);
        RadioButton aMTypeRBPR = (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypePressRelease);
        ViewUtils.applyStyle(aMTypeRBPR);
        RadioButton aMTypeRBA = (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypeArticle);
        ViewUtils.applyStyle(aMTypeRBA);
        LinearLayout aMTitleL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleLayout);
        LinearLayout aMTitleCL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleCaptionLayout);
        TextView aMTitleCTV = (TextView) findViewById(R.id.activityAddTalvovanMaterialTitleCaptionTextView);
        ViewUtils.applyStyle(aMTitleCTV);
        LinearLayout aMTitleETL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleEditTextLayout);
        EditText aMTitleET = (EditText) findViewById(R.id.activityAddTalvovanMaterialTitleEditText);
        ViewUtils.applyStyle(aMTitleET);
        LinearLayout aMCOTotalL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsTotalLayout);
        LinearLayout aMCOCaptionL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsCaptionLayout);
        LinearLayout aMCOL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsLayout);
        LinearLayout aMCOTopCBL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout);
        CheckBox aMCOTopCB = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBox);
        ViewUtils.applyStyle(aMCOTopCB);
        TextView aMCOTopHT = (TextView) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopHintText);
        ViewUtils.applyStyle(aMCOTopHT);
        LinearLayout aMCOVisibilityCBL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout);
        CheckBox aMCOVisibilityCB = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBox);
        ViewUtils.applyStyle(aMCOVisibilityCB);
        LinearLayout aMAuthorL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorLayout);
        LinearLayout aMAuthorCL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionLayout);
        TextView aMAuthorCTV = (TextView) findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionTextView);
        ViewUtils.applyStyle(aMAuthorCTV);
        LinearLayout aMAuthorSOL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerOuterLayout);
        LinearLayout aMAuthorSIL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerInnerLayout);
        // The author spinner and its image are passed on unstyled, as they carry no text to style
        // here.
        Spinner aMAuthorS = (Spinner) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinner);
        ImageView aMAuthorSImg = (ImageView) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerImg);
        LinearLayout aMMainPhotoL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoLayout);
        LinearLayout aMMainPhotoCL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionLayout);
        TextView aMMainPhotoCTV = (TextView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionTextView);
        ViewUtils.applyStyle(aMMainPhotoCTV);
        LinearLayout aMMainPhotoBtnL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoBtnLayout);
        LinearLayout aMAddMainPhotoBtnL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout);
        TextView aMAddMainPhotoBtnLTV = (TextView) findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayoutText);
        ViewUtils.applyStyle(aMAddMainPhotoBtnLTV);
        // The preview layout, image and delete icon for the main photo are looked up here but not
        // styled, because they hold only images and containers.
        LinearLayout aMMainPhotoPrevL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewLayout);
        LinearLayout aMMainPhotoPrevCL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout);
        LinearLayout aMMainPhotoPrevIL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageLayout);
        ImageView aMMainPhotoPrevImg = (ImageView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageView);
        ImageView aMMainPhotoPrevDelImg = (ImageView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewDeleteImage);
        LinearLayout aMMessageL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageLayout);
        LinearLayout aMMessageCL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageCaptionLayout);
        TextView aMMessageCTV = (TextView) findViewById(R.id.activityAddTalvovanMaterialMessageCaptionTextView);
        ViewUtils.applyStyle(aMMessageCTV);
        LinearLayout aMMessageETL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageEditTextLayout);
        EditText aMMessageET = (EditText) findViewById(R.id.activityAddTalvovanMaterialMessageEditText);
        ViewUtils.applyStyle(aMMessageET);
        LinearLayout aMClearTagsL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsLayout);
        LinearLayout aMClearTagsCL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsCaptionLayout);
        LinearLayout aMClearTagsCBL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBoxLayout);
        CheckBox aMClearTagsCB = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBox);
        ViewUtils.applyStyle(aMClearTagsCB);
        LinearLayout aMSourceLinkL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkLayout);
        LinearLayout aMSourceLinkCL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionLayout);
        TextView aMSourceLinkCTV = (TextView) findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionTextView);
        ViewUtils.applyStyle(aMSourceLinkCTV);
        LinearLayout aMSourceLinkETL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditTextLayout);
        EditText aMSourceLinkET = (EditText) findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditText);
        ViewUtils.applyStyle(aMSourceLinkET);
        LinearLayout aMSourceNameL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameLayout);
        LinearLayout aMSourceNameCL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionLayout);
        TextView aMSourceNameCTV = (TextView) findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionTextView);
        ViewUtils.applyStyle(aMSourceNameCTV);
        LinearLayout aMSourceNameETL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameEditTextLayout);
        EditText aMSourceNameET = (EditText) findViewById(R.id.activityAddTalvovanMaterialSourceNameEditText);
        ViewUtils.applyStyle(aMSourceNameET);
        LinearLayout aMCloseCommentsL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsLayout);
        LinearLayout aMCloseCommentsCL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCaptionLayout);
        LinearLayout aMCloseCommentsCBL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBoxLayout);
        CheckBox aMCloseCommentsCB = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBox);
        ViewUtils.applyStyle(aMCloseCommentsCB);
        LinearLayout aMPostTimeL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeLayout);
        LinearLayout aMPostTimeCL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionLayout);
        TextView aMPostTimeCTV = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionTextView);
        ViewUtils.applyStyle(aMPostTimeCTV);
        // The post time has separate date and time text views plus a remove image and a hint
        // block, all handed over so the controller can fill or clear them.
        LinearLayout aMPostTimeVL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesLayout);
        LinearLayout aMPostTimeDateTimeVL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeDateTimeValuesLayout);
        TextView aMPostTimeDateTV = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesDateTextView);
        ViewUtils.applyStyle(aMPostTimeDateTV);
        TextView aMPostTimeTimeTV = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeTextView);
        ViewUtils.applyStyle(aMPostTimeTimeTV);
        ImageView aMPostTimeRemoveImg = (ImageView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesRemoveImageView);
        LinearLayout aMPostTimeTHL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintLayout);
        LinearLayout aMPostTimeTHCL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintCaptionLayout);
        LinearLayout aMPostTimeTHVL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintValueLayout);
        TextView aMPostTimeTHVTV = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeHintText);
        ViewUtils.applyStyle(aMPostTimeTHVTV);

        // The attachments section ends with an empty names layout that the controller receives as
        // a container.
        LinearLayout aMAttachmentsL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsLayout);
        LinearLayout aMAttachmentsCL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionLayout);
        TextView aMAttachmentsCTV = (TextView) findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionTextView);
        ViewUtils.applyStyle(aMAttachmentsCTV);
        LinearLayout aMAttachmentsBtnL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsBtnLayout);
        LinearLayout aMAddAttachmentsBtnL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayout);
        TextView aMAttachmentsBtnTV = (TextView) findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayoutText);
        ViewUtils.applyStyle(aMAttachmentsBtnTV);
        LinearLayout aMAttachmentsNamesL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsNamesLayout);
        // The create button is made of two nested layouts and a label; only the label is styled.
        LinearLayout aMCreateBtnL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCreateBtnLayout);
        LinearLayout aMBtnL = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout);
        TextView aMBtnLTV = (TextView) findViewById(R.id.activityAddTalvovanMaterialAddBtnLayoutText);
        ViewUtils.applyStyle(aMBtnLTV);


        // The controller receives this activity, the resolved element and a requester callback.
        // The requester always asks for READ_EXTERNAL_STORAGE with whatever request code the
        // controller supplies, and the answer comes back through onRequestPermissionsResult below
        // with that same code.
        controller = new AddTalvovanMaterialController(this, elementToPost, new AddTalvovanMaterialController.PermissionRequester() {
            @Override
            public void requestPermission(int permissionRequestCode) {
                // ActivityCompat delivers the user's answer asynchronously to this activity's
                // onRequestPermissionsResult, not to the caller.
                ActivityCompat.requestPermissions(AddTalvovanMaterialActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        });
        // The argument order must match the controller's parameter list exactly; most arguments
        // are LinearLayout or TextView, so swapping two of them would still compile but would wire
        // the wrong section.
        controller.bindViews(aMS, aMTotalL,
                aMTypeL, aMTypeCL, aMTypeCTV, aMTypeRG, aMTypeRBN, aMTypeRBPR, aMTypeRBA,
                aMTitleL, aMTitleCL, aMTitleCTV, aMTitleETL, aMTitleET,
                aMCOTotalL, aMCOCaptionL, aMCOL, aMCOTopCBL, aMCOTopCB, aMCOTopHT, aMCOVisibilityCBL, aMCOVisibilityCB,
                aMAuthorL, aMAuthorCL, aMAuthorCTV, aMAuthorSOL, aMAuthorSIL, aMAuthorS, aMAuthorSImg,
                aMMainPhotoL, aMMainPhotoCL, aMMainPhotoCTV, aMMainPhotoBtnL, aMAddMainPhotoBtnL, aMAddMainPhotoBtnLTV, aMMainPhotoPrevL,
                aMMainPhotoPrevCL, aMMainPhotoPrevIL, aMMainPhotoPrevImg, aMMainPhotoPrevDelImg,
                aMMessageL, aMMessageCL, aMMessageCTV, aMMessageETL, aMMessageET,
                aMClearTagsL, aMClearTagsCL, aMClearTagsCBL, aMClearTagsCB,
                aMSourceLinkL, aMSourceLinkCL, aMSourceLinkCTV, aMSourceLinkETL, aMSourceLinkET,
                aMSourceNameL, aMSourceNameCL, aMSourceNameCTV, aMSourceNameETL, aMSourceNameET,
                aMCloseCommentsL, aMCloseCommentsCL, aMCloseCommentsCBL, aMCloseCommentsCB,
                aMPostTimeL, aMPostTimeCL, aMPostTimeCTV, aMPostTimeVL, aMPostTimeDateTimeVL, aMPostTimeDateTV, aMPostTimeTimeTV, aMPostTimeRemoveImg, aMPostTimeTHL, aMPostTimeTHCL, aMPostTimeTHVL, aMPostTimeTHVTV,
                aMAttachmentsL, aMAttachmentsCL, aMAttachmentsCTV, aMAttachmentsBtnL, aMAddAttachmentsBtnL, aMAttachmentsBtnTV, aMAttachmentsNamesL,
                aMCreateBtnL, aMBtnL, aMBtnLTV);

    }

    /**
     * Passes the permission answer straight to the controller without calling super; if onCreate
     * exited early, only a warning is logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (controller != null)
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        else
            Logger.warn("addTalvovanMaterialRepresentationController", "onRequestPermissionsResult");
    }

    /**
     * super runs first so the base activity sees the result too; the controller then decides from
     * requestCode whether the result answers one of its own requests.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (controller != null)
            controller.onActivityResult(requestCode, resultCode, data);
        else
            Logger.warn("addTalvovanMaterialRepresentationController", "onActivityResult");
    }

    /**
     * Does nothing, so any click delivered to this activity as a listener is ignored.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The base class gets the message first. Only a message it does not consume reaches the
     * controller, and with no controller the method returns false so the message counts as
     * unhandled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg))
            return true;
        else if (controller != null)
            return controller.handleMessage(msg);
        else {
            Logger.warn("addTalvovanMaterialRepresentationController", "AddTalvovanMaterialActivity.handleMessage");
            return false;
        }
    }

    /**
     * Calls super first so the base class sets up titleView, actionBarContainer and actionBar,
     * then replaces the default title with a custom header unless the action bar is disabled.
     */
    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();

        if (!isActionBarDisabled()) {
            // Replace the default action bar with the user header layout
            if (titleView != null && actionBarContainer != null && actionBar != null) {
                titleView.setVisibility(View.GONE);
                // Clearing the container first stops repeated calls from stacking several inflated
                // headers.
                actionBarContainer.removeAllViews();

                // Inflating with a null parent means the header gets its layout parameters only
                // when addView attaches it below.
                View view = getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout userClickableLayout = (LinearLayout) view.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout userLeftLayout = (LinearLayout) view.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout userRightLayout = (LinearLayout) view.findViewById(R.id.AppBarUserRightLayout);
                ImageButton backButton = (ImageButton) view.findViewById(R.id.AppBarBackBtn);
                backButton.setVisibility(View.GONE);
                backButton.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
                ImageView userPhotoIV = (ImageView) view.findViewById(R.id.AppBarUserPhoto);
                ImageView userStatusIV = (ImageView) view.findViewById(R.id.AppBarUserStatus);
                ImageView userAlarmAnimationIV = (ImageView) view.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView userTypingAnimationIV = (ImageView) view.findViewById(R.id.AppBarUserTypingAnimation);

                TextView userNameTV = (TextView) view.findViewById(R.id.AppBarUserName);
                ViewUtils.applyStyle(userNameTV, this);
                ViewUtils.setTextSize(userNameTV, DeviceScale.getTitleTextSize());
                // Passing the current typeface keeps the font family and only forces the bold
                // style.
                userNameTV.setTypeface(userNameTV.getTypeface(), Typeface.BOLD);
                // Clearing the listener makes the name text non-interactive on this screen.
                userNameTV.setOnClickListener(null);

                TextView userExStatusTV = (TextView) view.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyStyle(userExStatusTV, this);
                ViewUtils.setTextSize(userExStatusTV, DeviceScale.getSubtitleTextSize());

                // The left and right paddings are both 5dp converted to pixels for the current
                // device; they are kept as separate values so each side can change independently.
                int basePadding = ViewUtils.dpToPx(5f, this);
                int additionalPadding = ViewUtils.dpToPx(5f, this);
                actionBar.setPadding(basePadding, 0, additionalPadding, 0);

                // The side panels are null-checked in case the inflated layout lacks them. When
                // present, they lose their click listeners and are hidden, which leaves only the
                // central user area of the header visible.
                if (userLeftLayout != null) {
                    userLeftLayout.setOnClickListener(null);
                    userLeftLayout.setVisibility(View.GONE);
                }

                if (userRightLayout != null) {
                    userRightLayout.setOnClickListener(null);
                    userRightLayout.setVisibility(View.GONE);
                }

                actionBarContainer.addView(view);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                // The container gets left padding only, because the right-side spacing is already
                // set on actionBar above.
                actionBarContainer.setPadding(basePadding, 0, 0, 0);

                // The header views go to the controller with a null first argument. The
                // has-action-bar flag is set before refresh, so that refresh already runs with the
                // header in place.
                if (controller != null) {
                    controller.setViews(null, userPhotoIV, userStatusIV, userAlarmAnimationIV, userTypingAnimationIV,
                            userClickableLayout, userLeftLayout, userRightLayout, userNameTV, userExStatusTV);
                    controller.setHasActionBar(true);
                    controller.refresh();
                } else
                    Logger.warn("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - init");
            }
            // Runs whenever the action bar is not disabled, even when the custom header was
            // skipped because a base field was null.
            setActionBarVisible(true);
        }


        // Runs on every call, so when the custom header was just built, the controller is
        // refreshed twice in a row.
        if (controller != null)
            controller.refresh();
        else
            Logger.warn("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - invalidate");

        // Forces a new measure and redraw so the container reflects the views that were just
        // removed and added.
        if (actionBarContainer != null) {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    /**
     * Builds a name such as "AddTalvovanMaterialActivity>" followed by the controller's info, or
     * "AddTalvovanMaterialActivity>no_info" when onCreate finished early and no controller exists.
     */
    @Override
    public String getScreenName() {
        return String.format("AddTalvovanMaterialActivity>%s", controller != null ? controller.getInfo() : "no_info");
    }
}
