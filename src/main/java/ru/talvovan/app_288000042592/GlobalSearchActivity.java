/*
 * Hosts a search screen whose tab strip and vertically paged content are run by a GlobalSearchTabs
 * controller. onCreate reads the search type, query, checkbox string, an optional default element
 * and page history from the launching intent. It hands them to the controller together with
 * providers for screen width, a lazily fetched fragment manager, and a search callback that
 * rebuilds the action bar. invalidateActionBar shows the controller's current title under a fixed
 * heading, and back presses, page stepping, state saving and configuration changes are passed to
 * the controller when it exists.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.animation.BundleUtils;
import app.animation.ResourceUtils;
import app.animation.StatsHelper;
import app.animation.ViewUtils;
import app.jalrotix.DeviceScale;
import app.jalrotix.GlobalSearchTabs;

import model.ContactInfoFactory;
import model.Element;

import util.Logger;

import ru.talvovan.app_288000042592.utils.VerticalViewPager;

public class GlobalSearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Stays null until onCreate builds it, so every later method checks it before use.
     */
    private GlobalSearchTabs representationController = null;
    /**
     * Filled on first request by the controller's fragment manager provider, then reused.
     */
    FragmentManager fragmentManager = null;
    private TextView areaNameView = null;
    private String checkboxString = "";
    private String pageHistory = "";
    private ViewPager2 pagerView = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_search_pager);
        final Intent intent = getIntent();

        // Defaults used when there is no intent: type -1, empty query, no default element.
        int globalType = -1;
        String searchString = "";
        this.checkboxString = "";
        this.pageHistory = "";
        Element defaultElement = null;
        if (intent != null) {
            globalType = BundleUtils.getInt(intent, "global_search_type", -1);
            searchString = BundleUtils.getString(intent, "global_search_string", "");
            this.checkboxString = BundleUtils.getString(intent, "global_checkbox_string", "");
            // A default element is created only when the id parsed from the extra is valid.
            // Otherwise it stays null.
            Logger.ElementId elementId = Element.parseId(BundleUtils.getString(intent, "GLOBAL_SEARCH_DEFAULT_ELEMENT", ""));
            if (elementId.id > 0) {
                defaultElement = ContactInfoFactory.getElement(elementId.id, elementId.ownerId);
            }
            this.pageHistory = BundleUtils.getString(intent, "GLOBAL_SEARCH_PAGE_HISTORY", "");
        }

        this.pagerView = null;
        final TabLayout tabLayout = (TabLayout)findViewById(ru.talvovan.app_288000042592.R.id.globalSearchTabLayout);
        this.pagerView = (ViewPager2) findViewById(ru.talvovan.app_288000042592.R.id.globalSearchViewPager);
        // The pager is configured here, before the controller binds it below.
        VerticalViewPager.setup(this.pagerView);

        this.representationController = new GlobalSearchTabs(this,
                new GlobalSearchTabs.ScreenWidthProvider() {
                    @Override
                    public int getWidth() {
                        return getScreenSize().x;
                    }
                },
                new GlobalSearchTabs.SearchListener() {
                    @Override
                    public void onSearch() {
                        invalidateActionBar();
                    }
                },
                new GlobalSearchTabs.FragmentManagerProvider() {
                    @Override
                    public FragmentManager get() {
                        // The support fragment manager is fetched only on the first call; later
                        // calls return the cached instance.
                        if (GlobalSearchActivity.this.fragmentManager == null) {
                            GlobalSearchActivity.this.fragmentManager = GlobalSearchActivity.this.getSupportFragmentManager();
                        }
                        return GlobalSearchActivity.this.fragmentManager;
                    }
                }, R.id.globalSearchContent, globalType, searchString, this.checkboxString,
                defaultElement, this.pageHistory);
        // Only the tab layout and pager are supplied; the first three view slots are passed as
        // null.
        this.representationController.bindViews(null, null, null, tabLayout, this.pagerView);
    }

    public static String getGlobalSearchTag() {
        return "main:globalsearch";
    }

    @Override
    public String getScreenKey() {
        return GlobalSearchActivity.getGlobalSearchTag();
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        // The custom bar is built only when the bar is enabled and the base views exist. Removing
        // the container's children first keeps repeated calls from stacking bars.
        if (!isActionBarDisabled() && titleView != null && actionBarContainer != null && actionBar != null) {
            titleView.setVisibility(View.GONE);
            actionBarContainer.removeAllViews();

            View customBar = BaseActivity.getInflater(this).inflate(ru.talvovan.app_288000042592.R.layout.global_search_action_bar_layout, null);
            ImageButton backBtn = (ImageButton) customBar.findViewById(ru.talvovan.app_288000042592.R.id.globalSearchAppBarBackBtn);
            backBtn.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
            // The back button is hidden, so the bar shows only the heading and the area name.
            backBtn.setVisibility(View.GONE);

            TextView title = (TextView) customBar.findViewById(ru.talvovan.app_288000042592.R.id.AppBarGlobalSearchName);
            ViewUtils.applyFont(title, this);
            ViewUtils.setTextSize(title, DeviceScale.getTitleTextSize());
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            title.setText("Поиск");
            areaNameView = (TextView) customBar.findViewById(ru.talvovan.app_288000042592.R.id.AppBarGlobalSearchAreaName);
            ViewUtils.applyFont(areaNameView, this);
            ViewUtils.setTextSize(areaNameView, DeviceScale.getSubtitleTextSize());

            // The custom bar gets 5dp on both sides, while the container adds 5dp on the left
            // only.
            int padding = ViewUtils.dpToPx(5f, this);
            int paddingEnd = ViewUtils.dpToPx(5f, this);
            customBar.setPadding(padding, 0, paddingEnd, 0);
            actionBarContainer.addView(customBar);
            actionBarContainer.setVisibility(View.VISIBLE);
            actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
            actionBarContainer.setPadding(padding, 0, 0, 0);
            setActionBarVisible(true);
        }
        // This runs even when the bar was not rebuilt, reusing the view from an earlier call. It
        // does nothing while no bar has ever been built.
        if (areaNameView != null) {
            String title = "";
            if (this.representationController != null) {
                title = this.representationController.getCurrentTitle();
            } else Logger.error("globalSearchRepresentationController", "invalidateActionBarForActivity");
            areaNameView.setText(title);
        }
        refreshViews();
    }

    @Override
    public String getAnalyticsName() {
        return StatsHelper.getGlobalSearchScreenName();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void selectPreviousPage() {
        if (this.pagerView != null) {
            // Example: on page 3, previousPage is 2, so the pager jumps to 2 and straight back to
            // 3 without animation, then pops history twice. On page 0, previousPage clamps to 0
            // and no history is popped.
            int currentPage = this.pagerView.getCurrentItem();
            int previousPage = currentPage - 1;
            if (previousPage < 0)
                previousPage =0;
            this.pagerView.setCurrentItem(previousPage, false);
            this.pagerView.setCurrentItem(currentPage, false);
            if (this.representationController != null && previousPage != currentPage) {
                this.representationController.popHistory();
                this.representationController.popHistory();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The controller's goBack result decides whether it consumed the press; if there is no
        // controller or it returns false, the default back handling runs.
        final boolean goBack = this.representationController != null && this.representationController.goBack();
        if (!goBack)
            super.onBackPressed();
    }

    @Override
    public String getScreenName() {
        // Produces, for example, "GlobalSearchActivity>no_info" when no controller exists.
        return String.format("GlobalSearchActivity>%s", this.representationController != null ? this.representationController.getFragmentTitle() : "no_info");
    }

    @Override
    public void saveState(final Bundle state) {
        if (state == null)
            return;
        // Any exception thrown while the controller saves state is caught and discarded, so saving
        // never throws out of this method.
        try {
            if (this.representationController == null)
                return;

            this.representationController.saveState(state);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new configuration is forwarded only when the controller exists; otherwise an error
        // is logged.
        if (this.representationController != null)
            this.representationController.onConfigurationChanged(newConfig);
        else Logger.error("globalSearchRepresentationController", "onConfigurationChanged");
    }
}
