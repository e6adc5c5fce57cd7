package ru.talvovan.app_288000042592;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import util.Logger;

/**
 * The main screen: the contacts, services, all-marks and home-page tabs.
 */
public class ContactsMainMenuActivity extends BaseActivity {
    public static final String[] TAB_KEYS = {"main:contacts", "main:services", "main:all_marks", "main:brandhomepage"};
    private static final int[] TAB_TITLES = {R.string.tab_contacts, R.string.tab_services, R.string.tab_all_marks, R.string.tab_brandhomepage};
    private static final String STATE_TAB = "main_menu_tab";

    private TabLayout tabs;
    private String currentTab;

    /**
     * The tab that the main screen opens on when it is started with this key in
     * "start_tab_activity": forums are listed on the services tab, messages on the contacts tab.
     */
    public static String buildStartTabKey(String lastFragment) {
        return "forums_last_fragment".equals(lastFragment) ? "main:services" : "main:contacts";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_main_menu);

        tabs = findViewById(R.id.main_tabs);
        for (int i = 0; i < TAB_KEYS.length; i++) {
            tabs.addTab(tabs.newTab().setText(TAB_TITLES[i]).setTag(TAB_KEYS[i]), false);
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab((String) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        String startTab = savedInstanceState != null ? savedInstanceState.getString(STATE_TAB)
                : getIntent().getStringExtra("start_tab_activity");
        selectTab(startTab != null ? startTab : system.AppSettings.getStartTab());
    }

    /** Selects the tab with this key; an unknown key selects the first tab. */
    public void selectTab(String key) {
        int index = java.util.Arrays.asList(TAB_KEYS).indexOf(key);
        tabs.selectTab(tabs.getTabAt(Math.max(index, 0)));
    }

    public String getCurrentTab() {
        return currentTab;
    }

    private void showTab(String key) {
        currentTab = key;
        system.AppSettings.setLastTab(key);
        invalidateOptionsMenu();
        logTabEvent(key, "select");
        if (getSupportFragmentManager().findFragmentByTag(key) != null) {
            return;
        }
        Fragment fragment = createTabFragment(key);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_tab_container, fragment, key).commitNow();
        } else {
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_tab_container);
            if (shown != null) {
                getSupportFragmentManager().beginTransaction().remove(shown).commitNow();
            }
        }
    }

    /** The fragment of a tab, or null for a tab that has none. */
    private Fragment createTabFragment(String key) {
        if (ServicesFragment.getTabId().equals(key)) {
            return ServicesFragment.newInstance(key);
        }
        if (app.marks.ContactListFragment.getTabId().equals(key)) {
            return app.marks.ContactListFragment.newInstance(key);
        }
        if (app.marks.AllMarksFragment.getAllMarksTag().equals(key)) {
            return app.marks.AllMarksFragment.newInstance(key, false);
        }
        if (app.marks.TalvovanHomepageFragment.getTabId().equals(key)) {
            return app.marks.TalvovanHomepageFragment.newInstance(key);
        }
        return null;
    }

    /** Records what the user did on one of the tabs. */
    public void logTabEvent(String tabName, String event) {
        Logger.logEvent("cmma:" + tabName, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_TAB, currentTab);
    }

    /** Opens the screen where the user adds a service to the services tab. */
    public void openAddServiceScreen() {
        logTabEvent(ServicesFragment.getTabId(), "add_service");
        startActivitySafe(this, new android.content.Intent(this, AddApplicationActivity.class), "cmma:add_service");
    }

    /** Opens the user's page (OtherUserActivity) on the tab with this title. */
    private void openUserPage(int userId, int tabTitle, boolean fromContacts, String tag) {
        Bundle extras = new Bundle();
        extras.putString("bundle_param_element", model.Element.toKey(model.ContactInfoFactory.USER_TYPE, userId));
        extras.putString("user_activity", getString(tabTitle));
        extras.putBoolean("from_default", !fromContacts);
        startScreen(this, "OtherUserActivity", extras, tag);
    }

    public void showMessages(int userId, boolean fromContacts) {
        openUserPage(userId, R.string.action_messages_with_user, fromContacts, "cmma:showMessages");
    }

    public void showUserInfo(int userId, boolean fromContacts) {
        openUserPage(userId, R.string.action_other_user_info, fromContacts, "cmma:showUserInfo");
    }

    public void showUserMarks(int userId, boolean fromContacts) {
        openUserPage(userId, R.string.action_marks_with_user, fromContacts, "cmma:showUserMarks");
    }

    /** The user's forum; count is the number of its messages, for the log. */
    public void showUserForum(int userId, int count, boolean fromContacts) {
        openUserPage(userId, R.string.action_forum_with_user, fromContacts, "cmma:showUserForum count=" + count);
    }

    /**
     * Adds a user to a contact group: the user picks the group (the given one is preselected) or
     * names a new one, which is made; then the users catalogue opens with that group as the one
     * to add to.
     */
    public void addUserToGroup(boolean newGroup, model.Element group) {
        app.animation.AddToGroupDialog.showAddToGroupDialog(this, -1, null, newGroup ? null : group,
                new app.animation.AddToGroupDialog.AddToGroupCallback() {
                    @Override
                    public void onGroupChosen(int choice, model.Element.ContactGroupItem chosen, String groupName) {
                        if (choice != 0) return;
                        model.Element target = chosen != null ? chosen : model.ElementActions.newGroup(groupName);
                        app.animation.HandlerQueue.post(63, 0, 0, null);
                        Bundle extras = new Bundle();
                        extras.putString("USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", model.Element.toKey(-1, target.getId()));
                        startScreen(ContactsMainMenuActivity.this, "UsersCatalogActivity", extras, "cmma:addUserToGroup");
                    }
                }, 0);
    }

    /** On the contacts tab the menu offers to hide the users who are offline. */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.contacts_main_menu, menu);
        menu.findItem(R.id.action_hide_offline).setChecked(app.animation.PreferenceStore.getBoolean(
                "contact_list_settings", "hide_offline_contacts", false, true));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        menu.findItem(R.id.action_hide_offline).setVisible(app.marks.ContactListFragment.getTabId().equals(currentTab));
        return super.onPrepareOptionsMenu(menu);
    }

    /** The items that open a screen open it; other menu actions go to the fragment of the tab in front. */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.action_notes) {
            return startActivitySafe(this, new android.content.Intent(this, NotesActivity.class), "cmma:notes");
        }
        if (item.getItemId() == R.id.action_charts_list) {
            return startActivitySafe(this, new android.content.Intent(this, ChartsListActivity.class), "main:charts_list");
        }
        if (item.getItemId() == R.id.action_application_settings) {
            return startActivitySafe(this, new android.content.Intent(this, ApplicationSettingsActivity.class), "cmma:settings");
        }
        if (item.getItemId() == R.id.action_manage_forums) {
            return startActivitySafe(this, new android.content.Intent(this, ManageForumsActivity.class), "cmma:menu>manage_forums");
        }
        if (item.getItemId() == R.id.action_create_community) {
            return startActivitySafe(this, new android.content.Intent(this, CreateTalvovanCommunityActivity.class), "main:create_community");
        }
        if (item.getItemId() == R.id.action_web_register_user) {
            // Web registration: the server's registration page, whose reply signs the new user in.
            android.content.Intent intent = new android.content.Intent(this, WebRegisterUserActivity.class)
                    .putExtra(WebAppUrlActivity.WEB_APP_TITLE_PARAM, getString(R.string.action_web_register_user))
                    .putExtra(WebAppUrlActivity.WEB_APP_START_URL_PARAM, animation.ApiUrls.getWebRegistrationUrl())
                    .putExtra(WebAppUrlActivity.WEB_APP_REGISTER_USER_PARAM, true);
            return startActivitySafe(this, intent, "cmma:webRegister");
        }
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_tab_container);
        if (shown != null && shown.onOptionsItemSelected(item)) return true;
        return super.onOptionsItemSelected(item);
    }

    /** Back goes to the shown tab first (the home page goes back in its web page); else it leaves. */
    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_tab_container);
        if (shown instanceof app.marks.BaseFragment && ((app.marks.BaseFragment) shown).isPersistent()) {
            return;
        }
        super.onBackPressed();
    }
}
