/*
 * Shows a home tab as either a native links panel or an embedded web page, picking one on each
 * resume from session state in forum mode or from auth state otherwise. onCreateView inflates and
 * caches the layout once, and initViews binds an AppUrlController to the web widgets and a
 * LinksController to the links widgets. refreshContent then shows one layout (or neither), feeds
 * the image or URLs to the matching controller, and records lastUrl and appUrlActive. appUrlActive
 * decides whether back handling, activity results, messages and log sending go to the web
 * controller; otherwise image-loaded messages update the links panel. initViews must have run
 * before refreshContent takes the web branch, because that branch calls appUrlController without a
 * null check.
 */
package app.marks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.animation.AuthState;
import app.animation.BundleUtils;
import app.animation.ImageCache;
import app.animation.SessionManager;
import app.jalrotix.AppUrlController;
import app.jalrotix.LinksController;
import model.Element;
import text.StringUtils;
import config.AppFlags;
import util.Logger;

import ru.talvovan.app_288000042592.ContactsMainMenuActivity;
import ru.talvovan.app_288000042592.R;
import ru.talvovan.app_288000042592.utils.OwnWebView;

public class TalvovanHomepageFragment extends BaseFragment implements View.OnClickListener {
    private String tabName;

    /**
     * Returned by both getTabId and getTabName, so the tab is identified by this constant and not
     * by the tabName field.
     */
    private static final String tabId = "main:brandhomepage";
    private static final String logName = "TalvovanHomepageFragment";

    // UI Elements
    private LinearLayout linksLayout;
    private LinearLayout appUrlLayout;

    /**
     * True only while refreshContent last chose the web layout; every delegation to
     * appUrlController checks it first.
     */
    private boolean appUrlActive = false;
    /**
     * Page URL applied by the previous refreshContent, compared against the new one to decide
     * whether the web page must reload.
     */
    private String lastUrl = "";
    private String pendingUrl = "";
    private String currentUrl = "";
    private Element pendingRequest = null;
    private String imageUrl = null;
    public int loadState = 0;

    /**
     * Makes repeated initViews calls no-ops; onCreateView resets it to false right before
     * initialising a freshly inflated view.
     */
    private boolean viewCreated = false;
    private boolean viewInitialized = false;

    // Controllers
    private LinksController linksController;
    private AppUrlController appUrlController;

    public static String getTabId() {
        return tabId;
    }

    /**
     * The "tab_name" argument stored here is read back in initViews through resolveArguments.
     */
    public static TalvovanHomepageFragment newInstance(String tabName) {
        TalvovanHomepageFragment result = new TalvovanHomepageFragment();

        Bundle bundle = new Bundle();
        bundle.putString("tab_name", tabName);

        result.setArguments(bundle);

        return result;
    }

    /**
     * Delegates only while the web page is showing; in links mode, or before initViews, a warning
     * is logged and false is returned.
     */
    public boolean sendOwnLog() {
        if (appUrlActive && appUrlController != null) {
            return appUrlController.sendOwnLog();
        } else {
            Logger.warn("appUrlController", "brand.sendOwnLog");
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Running refreshContent on every resume lets session or auth changes made while the tab
        // was hidden switch the visible panel.
        super.onResume();
        ((ContactsMainMenuActivity) getActivity()).logTabEvent(tabName, "talvovan_homepage_resume");
        refreshContent();
        // In forum mode the session is marked active only after the content has been refreshed.
        if (AppFlags.isForumMode()) {
            SessionManager.setActive(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity) getActivity()).logTabEvent(tabName, "talvovan_homepage_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void saveState(Bundle state) {
        // A null tabName is saved as an empty string, and any exception is swallowed so saving
        // state never throws.
        if (state == null) return;

        try {
            BundleUtils.putString(state, "tab_name", StringUtils.orDefault(tabName, ""));
        } catch (Exception e) {
            // NOP
        }
    }

    @Override
    protected void applyRestoredState(Bundle state) {
        super.applyRestoredState(state);
        if (state == null) return;

        // Восстанавливаем имя вкладки
        BundleUtils.BundleValue value = BundleUtils.readString(state, "tab_name", tabName);
        if (value != null && value.found) {
            tabName = value.value;
        }
    }

    @Override
    public String getTabName() {
        // Returns the constant id, not the tab name passed to newInstance.
        return getTabId();
    }

    @Override
    public String getLogName() {
        StringBuilder urlSegment = new StringBuilder("");

        if (appUrlActive && (appUrlController != null)) {
            urlSegment.append(appUrlController.getCurrentPath());
        }

        // For example, "TalvovanHomepageFragment>" plus the controller path, or just
        // "TalvovanHomepageFragment>" when the web page is inactive.
        return String.format("%s>%s", logName, urlSegment.toString());
    }

    @Override
    public boolean isPersistent() {
        // While the web page is showing, a true result from the controller's handleBack makes the
        // fragment report itself persistent; in every other case the base class decides.
        if (appUrlActive && (appUrlController != null)) {
            if (appUrlController.handleBack()) {
                return true;
            }
        } else {
            Logger.warn("appUrlController", "brand.handleBackPressed");
        }
        return super.isPersistent();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance, so its consumed messages never reach the branches
        // below.
        if (super.handleMessage(msg)) return true;

        // In forum mode a message with what 185 re-runs refreshContent but is still reported as
        // unhandled by returning false.
        if (AppFlags.isForumMode() && (msg.what == 185)) {
            refreshContent();
            return false;
        }

        // Links mode handles only image-loaded messages itself, while web mode hands every message
        // to the controller and returns its answer.
        if (!appUrlActive) {
            switch (msg.what) {
                case ImageCache.MSG_IMAGE_LOADED:
                    if (linksController != null) {
                        linksController.refresh(false);
                    }
                    // MSG_IMAGE_LOADED is only consumed when its String payload equals the current image
                    // URL. Other payloads still refresh the links but fall through to return
                    // false.
                    if ((imageUrl != null) && (msg.obj != null)) {
                        String loadedUrl = null;
                        if (msg.obj instanceof String) {
                            loadedUrl = (String) msg.obj;
                        }
                        if ((loadedUrl != null) && loadedUrl.equals(imageUrl)) {
                            if (linksController != null) {
                                Bitmap appImage = ImageCache.getBitmap(null, imageUrl);
                                linksController.setImage(appImage);
                            }
                            return true;
                        }
                    }
                    break;
            }
        } else if (appUrlController != null) {
            return appUrlController.handleMessage(msg);
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (appUrlActive && (appUrlController != null)) {
            appUrlController.onActivityResult(requestCode, resultCode, resultData);
        } else {
            Logger.warn("appUrlController", "brand.onActivityResult");
        }
    }

    /**
     * Chooses the panel; for example, forum state 0 gives links, state 1 with a page URL gives the
     * web page, state 1 with an empty page URL falls back to links, and any other state (including
     * -1 when there is no session) hides both.
     */
    private void refreshContent() {
        String brandUrl = "";
        String lastBrandUrl = "";
        boolean isBrandUrl = false;
        boolean isLinks = false;

        // Cleared first so a previous image is not reused when the session or auth state supplies
        // none.
        imageUrl = null;
        if (AppFlags.isForumMode()) {
            SessionManager.SessionInfo sessionInfo = SessionManager.getSessionInfo();
            int state = -1;
            if (sessionInfo != null) {
                state = sessionInfo.getState();
                imageUrl = sessionInfo.getImageUrl();
                brandUrl = sessionInfo.getBrandUrl();
            }
            switch (state) {
                case 0:                     // Только ссылки
                    isBrandUrl = false;
                    isLinks = true;
                    break;
                case 1:
                    // State 1 can only come from a non-null sessionInfo, so this call is reached
                    // only with a session present.
                    lastBrandUrl = sessionInfo.getPageUrl();
                    if (lastBrandUrl.length() > 0) {
                        isLinks = false;
                        isBrandUrl = true;
                    } else {
                        // При отсутствии ссылки показываем ссылки
                        isLinks = true;
                        isBrandUrl = false;
                    }
                    break;
                default:
                    isBrandUrl = false;
                    isLinks = false;
                    break;
            }
        } else {
            // Outside forum mode nothing is shown unless AuthState is active; when it is, links
            // mode wins and otherwise the web page shows only if hasAppUrl is true.
            if (AuthState.isActive()) {
                if (AuthState.isLinksMode()) {
                    isLinks = true;
                    isBrandUrl = false;
                } else {
                    isLinks = false;
                    isBrandUrl = AuthState.hasAppUrl();
                    lastBrandUrl = AuthState.getAppUrl();
                }
                imageUrl = AuthState.getImageUrl();
            }
        }

        // Both layouts are set on every call, so when both flags are false the tab shows neither
        // panel.
        if (linksLayout != null) {
            linksLayout.setVisibility(isLinks ? View.VISIBLE : View.GONE);
        }
        if (appUrlLayout != null) {
            appUrlLayout.setVisibility(isBrandUrl ? View.VISIBLE : View.GONE);
        }
        if (isLinks) {
            if (linksController != null) {
                // The image is set straight from the cache and may be null if not loaded yet; the
                // later MSG_IMAGE_LOADED with the same URL fills it in.
                linksController.clear();
                Bitmap appImage = null;
                if (imageUrl != null) {
                    appImage = ImageCache.getBitmap(null, imageUrl);
                }
                linksController.setImage(appImage);
            }
        } else if (isBrandUrl) {
            // Reloads only when the page URL changed since the last refresh: a previous "a" and a
            // new "a" skip reload(true), while a new "b" triggers it.
            appUrlController.setUrls(lastBrandUrl, "", brandUrl, null);
            if (!lastBrandUrl.equals(lastUrl)) {
                appUrlController.reload(true);
            }
        }

        // Recorded after the branches, so appUrlActive always matches the layout that was just
        // made visible.
        lastUrl = lastBrandUrl;
        pendingUrl = "";
        currentUrl = brandUrl;
        pendingRequest = null;
        appUrlActive = isBrandUrl;

        ((ContactsMainMenuActivity) getActivity()).logTabEvent(tabName, "talvovan_homepage_reload");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflation and initViews happen only when no cached view exists; the other branch calls
        // removeCachedView, and both branches return getCachedView.
        if (getCachedView() == null) {
            View view = inflater.inflate(R.layout.fragment_talvovan_homepage, container, false);

            // Reset so initViews treats the newly inflated view as uninitialised.
            viewCreated = false;
            setCachedView(view);

            initViews(view, savedInstanceState);
        } else {
            removeCachedView();
        }

        return getCachedView();
    }

    public void initViews(View view, Bundle savedInstanceState) {
        if (viewCreated) {
            return;
        }

        if (view == null) {
            return;
        }

        // The tab name comes from resolveArguments of the saved state and falls back to an empty
        // string if the key is absent.
        Bundle arguments = resolveArguments(savedInstanceState);

        if (arguments != null) {
            tabName = BundleUtils.getString(arguments,"tab_name", "");
        }

        viewInitialized = true;

        linksLayout = (LinearLayout)view.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);

        appUrlLayout = (LinearLayout)view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout);
        SwipeRefreshLayout appUrlLayoutSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutSwipeRefreshLayout);
        OwnWebView appUrlLayoutWebView = (OwnWebView)view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        ScrollView appUrlLayoutWebErrorLayout = (ScrollView)view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout);
        ImageView appUrlLayoutWebErrorImg  = (ImageView)view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorImg);
        TextView appUrlLayoutWebErrorCaptionText  = (TextView)view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorCaptionText);
        TextView appUrlLayoutWebErrorText  = (TextView)view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorText);
        Button appUrlLayoutWebBtnRetry = (Button)view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry);
        Button appUrlLayoutWebBtnNetSettings = (Button)view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnNetSettings);
        Button appUrlLayoutWebBtnSendLog = (Button)view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnSendLog);
        ImageView appUrlLayoutProgressImageView = (ImageView)view.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutProgressImageView);

        // The progress image and the error page start hidden until the web controller changes
        // them.
        if (appUrlLayoutProgressImageView != null)
            appUrlLayoutProgressImageView.setVisibility(View.GONE);

        appUrlLayoutWebErrorLayout.setVisibility(View.GONE);

        // The controller starts with empty URLs and "STARTPAGE"; refreshContent later supplies the
        // real page through setUrls.
        appUrlController = new AppUrlController("", "", "STARTPAGE", true, false, "", null, null, null, null, null, null, false, viewInitialized);

        appUrlController.setEmbedded(true);
        // The web view, error widgets, retry, network-settings and send-log buttons, progress
        // image and swipe-refresh layout are all owned by the controller after this call.
        appUrlController.init(getMainActivity(), appUrlLayoutWebView, appUrlLayoutWebErrorLayout, appUrlLayoutWebErrorImg, appUrlLayoutWebErrorCaptionText, appUrlLayoutWebErrorText, appUrlLayoutWebBtnRetry, appUrlLayoutWebBtnNetSettings, appUrlLayoutWebBtnSendLog, appUrlLayoutProgressImageView, appUrlLayoutSwipeRefreshLayout, null, null, null, false, this, null);

        linksController = new LinksController();

        // This local shadows the field but looks up the same view id, so both refer to the same
        // layout.
        LinearLayout linksLayout = (LinearLayout)view.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        ScrollView linksScrollView = (ScrollView)view.findViewById(R.id.fragmentTalvovanHomepageLinksScrollView);
        LinearLayout linksInnerLayout = (LinearLayout)view.findViewById(R.id.fragmentTalvovanHomepageLinksInnerLayout);
        LinearLayout linksUrlsLayout = (LinearLayout)view.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);

        linksController.init(getMainActivity(), linksLayout, linksScrollView, linksInnerLayout, linksUrlsLayout);

        LinearLayout loginBtnLayout = (LinearLayout)view.findViewById(R.id.fragmentTalvovanHomepageLoginBtnLayout);
        TextView loginBtnText = (TextView)view.findViewById(R.id.fragmentTalvovanHomepageLoginBtnText);

        // The login button is hidden only when both of its views exist in the layout.
        if ((loginBtnLayout != null) && (loginBtnText != null)) {
            loginBtnLayout.setVisibility(View.GONE);
        }

        ((ContactsMainMenuActivity) getActivity()).logTabEvent(tabName, "talvovan_homepage_create");
        // Set last, so an early return on a null view leaves the fragment uninitialised and a
        // later call can still initialise it.
        viewCreated = true;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Refreshes the links only when the layout exists and is visible, the controller exists and
     * holds at least one link; gcm is passed through unchanged to refresh.
     */
    public void updateLinksVisibility(boolean gcm) {
        if (linksLayout != null) {
            if (linksLayout.getVisibility() == View.GONE) {
                return;
            }
            if (linksController == null) {
                return;
            }
            if (linksController.linkCount == 0) {
                return;
            }

            linksController.refresh(gcm);
        }
    }
}
