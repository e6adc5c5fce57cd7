/*
 * Shows the application settings screen and hands almost all of its behaviour to an
 * ApplicationSettingsController created in onCreate. The activity inflates the layout, looks up
 * every view and passes the views to the controller along with three listeners. The controller
 * uses those listeners to call back into openAbout, openTechInfo and openStartPageSetting.
 * Lifecycle events, activity results and handler messages are forwarded to the controller. If the
 * controller is missing, each forwarding method except onResume reports it through
 * AppCore.reportMissing.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import controller.ApplicationSettingsController;

import util.AppCore;

import util.AccountHelper;

import text.StringUtils;

import app.animation.StatsHelper;

public class ApplicationSettingsActivity
        extends BaseActivity
        implements View.OnClickListener {

    /**
     * Null until onCreate builds it. Every forwarding method checks for null first, so callbacks
     * that arrive before creation finishes do not throw.
     */
    private ApplicationSettingsController representationController;

    @Override
    public String getScreenName() {
        return "ApplicationSettingsActivity";
    }

    /**
     * Static so other code can get the screen key without an instance. getScreenKey returns the
     * same value.
     */
    public static String screenKey() {
        return "main:settings";
    }

    @Override
    public String getScreenKey() {
        return screenKey();
    }

    @Override
    public void setupViews() {
        // The title comes from string resources through StringUtils. The action bar is invalidated
        // afterwards so it is rebuilt with the change.
        super.setupViews();

        setToolbarTitle(StringUtils.getString(this, R.string.action_application_settings));
        invalidateActionBar();
    }

    @Override
    public void onPause() {
        // The controller pauses before super.onPause, the reverse of onResume, where the base
        // class resumes first and the controller second.
        if (representationController != null) {
            representationController.onPause();
        } else {
            AppCore.reportMissing("applicationSettingsRepresentationController", "onPause");
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Unlike the other forwarding methods, a missing controller here is skipped silently with
        // no report.
        if (representationController != null) {
            representationController.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public String getAnalyticsName() {
        // The analytics name comes from StatsHelper rather than from getScreenName, so the two can
        // differ.
        return StatsHelper.settingsScreenName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees the result first. The controller then always gets the same request
        // and result codes and may act on them.
        super.onActivityResult(requestCode, resultCode, data);

        if (representationController != null) {
            representationController.onActivityResult(requestCode, resultCode, data);
        } else {
            AppCore.reportMissing("applicationSettingsRepresentationController", "onActivityResult");
        }
    }

    /**
     * This does nothing. No click handling for this screen happens in this method.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Invoked through the controller's AboutListener. startActivitySafe receives a tag that names
     * where the launch came from.
     */
    public void openAbout() {
        Intent aboutApplicationActivityIntent = new Intent(this, AboutApplicationActivity.class);

        BaseActivity.startActivitySafe(this, aboutApplicationActivityIntent, "asa:about_act");
    }

    /**
     * Opens RegisterUserActivity through the same guarded launch, with its own tag.
     */
    public void openAccount() {
        Intent registerUserActivityIntent = new Intent(this, RegisterUserActivity.class);

        BaseActivity.startActivitySafe(this, registerUserActivityIntent, "asa:register_user");
    }

    /**
     * A main section id of zero or below means there is none, so nothing opens. For example, an id
     * of 0 is a no-op, while an id of 5 opens section 5.
     */
    public void openStartPageSetting() {
        int mainSectionId = AccountHelper.getMainSectionId();
        if (mainSectionId > 0) {
            BaseActivity.openSection(this, mainSectionId, 2);
        }
    }

    /**
     * Invoked through the controller's TechInfoListener.
     */
    public void openTechInfo() {
        Intent techInfoActivityIntent = new Intent(this, TechInfoActivity.class);

        BaseActivity.startActivitySafe(this, techInfoActivityIntent, "asa:tech_info");
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets first claim on each message. Only messages it declines reach the
        // controller, and false means that neither one handled the message.
        if (super.handleMessage(msg)) {
            return true;
        }

        if (representationController != null) {
            if (representationController.handleMessage(msg)) {
                return true;
            }
        } else {
            AppCore.reportMissing("applicationSettingsRepresentationController", "handleMessage");
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls. Any id absent from it yields null,
        // which is passed on to the controller unchanged.
        setContentView(R.layout.activity_application_settings);

        LinearLayout totalLayout = findViewById(R.id.appSettingTotalLayout);
        TextView myInformationCaption = findViewById(R.id.appSettingsMyInformationCaption);
        TextView appElementSettingsLinkCaption = findViewById(R.id.appSettingsAppElementSettingsLinkCaption);
        Spinner startPageSpinner = findViewById(R.id.appSettingsStartPageSpinner);
        TextView startPageCaption = findViewById(R.id.appSettingsStartPageCaption);
        LinearLayout homePageTotalLayout = findViewById(R.id.appSettingsHomePageTotalLayout);
        CheckBox homePageCheckBox = findViewById(R.id.appSettingsHomePageCheckBox);
        TextView homePageCaption = findViewById(R.id.appSettingsHomePageCaption);
        CheckBox silentModeCheckBox = findViewById(R.id.appSettingSilentModeCheckBox);
        TextView silentModeCaption = findViewById(R.id.appSettingsSilentModeCaption);
        TextView silentModeTextAbout = findViewById(R.id.appSettingsSilentModeTextAbout);
        TextView silentModeTextBefore = findViewById(R.id.appSettingsSilentModeTextBefore);
        TextView silentModeStart = findViewById(R.id.appSettingsSilentModeStart);
        TextView silentModeTextBetween = findViewById(R.id.appSettingsSilentModeTextBetween);
        TextView silentModeEnd = findViewById(R.id.appSettingsSilentModeEnd);
        TextView startTimeText = findViewById(R.id.appSettingsStartTimeText);
        Spinner startTimeSpinner = findViewById(R.id.appSettingsStartTimeSpinner);
        ImageView startTimeSpinnerImg = findViewById(R.id.appSettingsStartTimeSpinnerImg);
        LinearLayout accountLayout = findViewById(R.id.appSettingsAccountLayout);
        LinearLayout techLayout = findViewById(R.id.appSettingsTechLayout);
        ImageView accountImg = findViewById(R.id.appSettingsAccountImg);
        ImageView techImg = findViewById(R.id.appSettingsTechImg);
        ImageView aboutImg = findViewById(R.id.appSettingsAboutImg);
        TextView accountText = findViewById(R.id.appSettingsAccountText);
        TextView techText = findViewById(R.id.appSettingsTechText);
        TextView aboutText = findViewById(R.id.appSettingsAboutText);
        LinearLayout blackListLayout = findViewById(R.id.appSettingsBlackListLayout);
        ImageView blackListImg = findViewById(R.id.appSettingsBlackListImg);
        TextView blackListText = findViewById(R.id.appSettingsBlackListText);
        ImageView startPageSpinnerImg = findViewById(R.id.appSettingsStartPageSpinnerImg);
        LinearLayout startPageSpinnerLayout = findViewById(R.id.appSettingsStartPageSpinnerLayout);
        CheckBox showReportDialogCheckBox = findViewById(R.id.appSettingsShowReportDialogCheckBox);
        TextView showReportDialogText = findViewById(R.id.appSettingsShowReportDialogText);
        ScrollView scrollView = findViewById(R.id.appSettingScrollView);
        Spinner homePageSpinner = findViewById(R.id.appSettingsHomePageSpinner);
        ImageView homePageSpinnerImg = findViewById(R.id.appSettingsHomePageSpinnerImg);
        LinearLayout homePageSpinnerLayout = findViewById(R.id.appSettingsHomePageSpinnerLayout);

        // The three anonymous listeners route the controller's open requests back to this
        // activity's navigation methods. The controller therefore does not start activities
        // itself.
        representationController = new ApplicationSettingsController(
                this,
                new ApplicationSettingsController.AboutListener() {
                    @Override
                    public void onOpen() {
                        openAbout();
                    }
                },
                new ApplicationSettingsController.TechInfoListener() {
                    @Override
                    public void onOpen() {
                        openTechInfo();
                    }
                },
                new ApplicationSettingsController.StartPageListener() {
                    @Override
                    public void onOpen() {
                        openStartPageSetting();
                    }
                });

        // Arguments are matched by position. Many neighbours share a type, such as TextView or
        // LinearLayout, so swapping two of them still compiles but binds the wrong views.
        representationController.bindViews(totalLayout, myInformationCaption, appElementSettingsLinkCaption, startPageSpinner, startPageCaption,
                homePageTotalLayout, homePageCheckBox, homePageCaption, silentModeCheckBox,
                silentModeCaption, silentModeTextAbout, silentModeTextBefore, silentModeStart,
                silentModeTextBetween, silentModeEnd, startTimeText,
                startTimeSpinner, startTimeSpinnerImg, accountLayout, techLayout, accountImg,
                techImg, aboutImg, accountText, techText, aboutText, startPageSpinnerImg,
                startPageSpinnerLayout, showReportDialogCheckBox, showReportDialogText, scrollView,
                homePageSpinner, homePageSpinnerImg, homePageSpinnerLayout,
                blackListLayout, blackListImg, blackListText);
    }
}
