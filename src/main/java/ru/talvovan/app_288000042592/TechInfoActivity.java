/*
 * Shows technical information through a TechInfoController bound to a server label and four action
 * labels. When the controller's listener fires, it starts a ServerCheck. The check grades an
 * entered password with a validator and passes the grade to a result handler, which opens the font
 * test screen for one of the grades.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.animation.ServerCheck;

import app.jalrotix.TechInfoController;

import system.AppSettings;

import text.StringUtils;

public class TechInfoActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Joins the version and build strings with no separator, e.g. version "2.1" and build "7" give
     * "2.17".
     */
    public static String getFullVersion() {
        return AppSettings.getVersion() + AppSettings.getBuild();
    }

    @Override
    public void setupViews() {
        super.setupViews();
        setToolbarTitle(StringUtils.getString(this, R.string.action_tech_info));
        invalidateActionBar();
    }

    @Override
    public void onClick(View view) {
    }

    private TechInfoController techInfoController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tech_info);

        TextView serverText = (TextView) findViewById(R.id.activityTechInfoServerText);
        TextView sendLogButton = (TextView) findViewById(R.id.activityTechInfoSendLog);
        TextView sendScreenshotButton = (TextView) findViewById(R.id.activityTechInfoSendScreenshot);
        TextView clearIniButton = (TextView) findViewById(R.id.activityTechInfoClearIni);
        TextView openFontTestButton = (TextView) findViewById(R.id.activityTechInfoFontTest);

        techInfoController = new TechInfoController(this, new TechInfoController.Listener() {
            @Override
            public void onTriggered() {
                ServerCheck.check(TechInfoActivity.this, new ServerCheck.Validator() {
                    @Override
                    public int validate(String password) {
                        // Grades the password: null or whitespace-only gives 0, an exact match of
                        // getFullVersion gives 2, and anything else gives 1. The match is
                        // case-sensitive and untrimmed, so a correct value with surrounding spaces
                        // gives 1.
                        if (password == null || password.trim().length() == 0){
                            return 0;
                        }
                        if (password.equals(getFullVersion())) {
                            return 2;
                        }
                        return 1;
                    }
                }, new ServerCheck.ResultHandler() {
                    @Override
                    public void onResult(int validationResult) {
                        if (validationResult == 0) {
                            Intent intent = new Intent(TechInfoActivity.this, FontTestActivity.class);
                            startActivitySafe(TechInfoActivity.this, intent, "tia:font_test");
                        }
                    }
                });
            }
        });
        // The five views are passed positionally and all are TextViews, so a swapped pair would
        // still compile.
        techInfoController.bindViews(serverText, sendLogButton, sendScreenshotButton, clearIniButton, openFontTestButton);
    }

    @Override
    public String getScreenName() {
        return "TechInfoActivity";
    }
}
