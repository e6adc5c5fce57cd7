/*
 * Shows the blacklist screen: onCreate inflates the layout, looks up seven views and hands them to
 * a UserListPanel, which then receives the activity's messages and lifecycle events. Messages go
 * to BaseActivity's handler first and reach the panel only when the base declines them. onStart,
 * onResume (as refresh), onPause and onStop are passed on after their base calls. Each passing
 * step checks that the panel exists and otherwise logs the gap through Logger.logMissing.
 */
package ru.talvovan.app_288000042592;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.jalrotix.UserListPanel;

import util.Logger;

/**
 * Черный список
 */
public class BlacklistActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set only in onCreate; every method that passes work to it tests it for null and logs instead
     * of calling it.
     */
    private UserListPanel controller;

    @Override
    public void setupViews() {
        super.setupViews();
        String title = "Черный список";
        setToolbarTitle(title);
        invalidateActionBar();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets first claim, and a true result from it ends handling, so the panel
        // never sees that message.
        if (super.handleMessage(msg)) {
            return true;
        } else {
            if (controller != null) {
                return controller.handleMessage(msg);
            } else {
                Logger.logMissing("blacklistRepresentationController","handleMessage");
                return false;
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated with no parent, and the same root view is then searched for each
        // widget the panel needs.
        View view = BaseActivity.getInflater(this).inflate(R.layout.activity_blacklist, null);
        setContentView(view);

        LinearLayout layoutMain = (LinearLayout) view.findViewById(R.id.activityBlacklistMainLayout);
        LinearLayout layoutMainClearList = (LinearLayout) view.findViewById(R.id.activityBlacklistMainClearListLayout);
        TextView textClearListCaption = (TextView) view.findViewById(R.id.activityBlacklistMainClearListCaptionText);
        ListView listViewUsers = (ListView) view.findViewById(R.id.activityBlacklistUsersListView);
        LinearLayout layoutNoUsersTotal  = (LinearLayout) view.findViewById(R.id.activityBlacklistNoUsersTotalLayout);
        LinearLayout layoutNoUsersCaption = (LinearLayout) view.findViewById(R.id.activityBlacklistNoUsersCaptionLayout);
        TextView textNoUsersCaption = (TextView) view.findViewById(R.id.activityBlacklistNoUsersCaptionText);

        // The panel is built after setContentView, and bindViews gets the main layout, the
        // clear-list row and its caption, the user list, then the two empty-state layouts and
        // their caption, in that order.
        controller = new UserListPanel(this);
        controller.bindViews(layoutMain, layoutMainClearList, textClearListCaption,
                listViewUsers, layoutNoUsersTotal, layoutNoUsersCaption, textNoUsersCaption);
    }

    /**
     * Nothing is written here; when the screen comes back, onResume calls refresh on the panel.
     */
    @Override
    public void saveState(Bundle bundle) {
    }

    @Override
    public String getLogDescription() {
        return "BlacklistActivity";
    }

    @Override
    public void onPause() {
        super.onPause();
        if (controller != null) {
            controller.onPause();
        } else {
            Logger.logMissing("blacklistRepresentationController","onPause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (controller != null) {
            // The panel gets refresh rather than a resume callback each time the screen returns to
            // the foreground.
            controller.refresh();
        } else {
            Logger.logMissing("blacklistRepresentationController","onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (controller != null) {
            controller.onStart();
        } else {
            Logger.logMissing("blacklistRepresentationController","onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (controller != null) {
            controller.onStop();
        } else {
            Logger.logMissing("blacklistRepresentationController","onStop");
        }
    }
}
