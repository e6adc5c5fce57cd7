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
        selectTab(startTab != null ? startTab : TAB_KEYS[0]);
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
