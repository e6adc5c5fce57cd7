/*
 * Drives the screen for one element, either a user or another kind of element. It builds the tab
 * row and its pages, opens the fragment for each tab, and keeps the header icons, title, subtitle
 * and tab badges current. It also answers options-menu visibility, title and action queries. The
 * host activity builds it from views and callbacks, passes the header views through
 * setHeaderViews, calls setupTabs, forwards lifecycle calls and sets ready; refresh does nothing
 * until then. With the pager, launchFragment maps a localized tab title to a key such as
 * "messages_tab" and moves a ViewPager2, whose page-change callback keeps a back history that
 * goBack pops. handleMessage, fragment listeners and lifecycle calls all lead to refresh, which
 * rebuilds the tabs when the element gains or loses its forum.
 */
package app.jalrotix;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.adapters.BadgeHolder;
import app.adapters.ElementMarksArgs;
import app.adapters.MenuItems;

import app.marks.BaseFragment;
import app.marks.ChannelHelper;
import app.marks.ElementFragment;
import app.marks.ElementInfoFragment;
import app.marks.MessagesFragment;
import app.marks.OneElementMarksFragment;
import app.marks.OneElementMessagesFragment;
import app.marks.OtherUserMarksFragment;
import app.marks.OtherUserMessagesFragment;
import app.marks.OtherUserPublicFilesFragment;
import app.marks.UserInfoFragment;

import elements.ElementCounter;
import elements.ForumAccess;
import elements.ReadMarkHelper;
import elements.ReadTracking;

import app.animation.AddToGroupDialog;
import app.animation.BundleUtils;
import app.animation.ContentPanel;
import app.animation.DrawableHelper;
import app.animation.FeatureFlags;
import app.animation.HandlerHelper;
import app.animation.HandlerQueue;
import util.Logger;
import app.animation.MoveFromContactsDialog;
import app.animation.ContactNameFormatter;
import app.animation.PreferenceStore;
import app.animation.ResourceUtils;
import app.animation.StatsHelper;
import app.animation.SubscriptionActions;
import app.animation.EntityJoinDialog;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;

import model.ContactInfo;
import model.Element;
import model.ElementActions;
import model.ContactInfoFactory;
import model.ElementTypes;

import system.AppSettings;

import app.layout.TabViewFactory;

import text.StringUtils;

import util.AccountHelper;
import util.ElementRegistry;
import util.FlagUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.DialogActivity;
import ru.talvovan.app_288000042592.OneElementActivity;
import ru.talvovan.app_288000042592.OtherUserActivity;
import ru.talvovan.app_288000042592.R;
import ru.talvovan.app_288000042592.utils.BlacklistUtils;
import ru.talvovan.app_288000042592.utils.DialogConfig;

// When one element activity is launched, logical operations with element fragments
// (messages, forums, marks, files and info of one element) are executed in this class.

public class OneElementController
        implements View.OnClickListener
{
    // main handles
    private BaseActivity activity = null;                       // base activity for this controller
    private TabHost tabHost = null;                             // tab host
    private Element element = null;                             // current element (user, department or forum)
    private String tagSuffix = null;                            // tag suffix for launched fragments

    private int containerId = 0;                                // container id for fragment
    /**
     * Filled lazily by getFragmentManager from the provider; findCurrentFragment also fills it
     * before looking up the content container on the non-pager path.
     */
    androidx.fragment.app.FragmentManager fragmentManager = null;

    // tabs
    private boolean useCustomTabs = true;
    private LinearLayout tabsContainer = null;
    private HorizontalScrollView tabsScroll = null;
    private LinearLayout actionContainer = null;
    private TextView actionButton = null;
    /**
     * Custom tab bar created by setupTabs when the pager is not used; getTabView, invalidateTab
     * and updateTabsWidth read it only when useCustomTabs is set.
     */
    private TabBar tabsController = null;
    /**
     * Receives every click that reaches this controller's own onClick; while it is null those
     * clicks are dropped.
     */
    private View.OnClickListener externalClickListener = null;

    // header views
    private ImageView elementIconView = null;
    /**
     * Header views supplied through setHeaderViews; updateHeader returns early unless the icon
     * views, the title and the subtitle are all set.
     */
    private ImageView userAvatarView = null;
    private ImageView userAvatarOverlayView = null;
    private ImageView alarmIconView = null;
    private ImageView typingIconView = null;
    private LinearLayout headerContainer = null;
    private LinearLayout headerRow = null;
    private LinearLayout infoRow = null;
    private TextView titleText = null;
    private LinearLayout subtitleRow = null;
    private TextView subtitleText = null;

    /**
     * Titles of the tabs added to the custom bar or the tab host, in creation order, so a title's
     * index here is the tab's widget index for getTabView, and findTabKey searches this list.
     */
    private ArrayList<String> tabKeys = new ArrayList<>();
    /**
     * Set just before setCurrentTabByTag in invalidateTab; the tab-change listener then skips
     * exactly one launch and clears the flag again.
     */
    private boolean suppressTabChange = false;  // flag to stop infinitely launching fragments by selected tabs
    /**
     * Guards the one-time styling and click wiring at the start of updateActionButton.
     */
    private boolean actionsInitialized = false;

    /**
     * Messages badge holder, kept across refreshes; updateMessagesTab re-reads its views from the
     * current tab view each time, so it follows a rebuilt tab row.
     */
    private BadgeHolder messagesTabBadge = null;
    private RelativeLayout messagesTabLayout = null;
    private TextView messagesTabCount = null;

    /**
     * Forum badge holder, kept across refreshes; invalidateForumTab re-reads its views from the
     * current tab view each time.
     */
    private BadgeHolder forumTabBadge = null;
    private RelativeLayout forumTabLayout = null;
    private TextView forumTabCount = null;

    // pager specific
    private boolean usePager = true;    // true for new pager tabs scheme
    private ViewPager2 pager;           // pager for tab fragments
    private TabLayout tabLayout;        // container of tabs
    private ArrayList<String> tabLayoutKeys;     // keys of tabs as they are called in the layout
    /**
     * Created once by the first pager setupTabs call; later calls only change its visible tabs.
     * launchFragment returns early and findCurrentFragment falls back to the fragment manager
     * while it is null.
     */
    private ElementMarksArgs pagerAdapter;
    /**
     * Keys of the pages the pager shows, in page order. A pager position indexes this list, while
     * tabLayoutKeys indexes the tab row, so the two can differ in length and order. refresh
     * inserts and removes "feed_tab" here in place.
     */
    private ArrayList<String> visibleTabKeys;
    private int initialTab;
    /**
     * Passed unchanged to the pager adapter when it is created.
     */
    private HashMap<Integer, ElementMarksArgs.FilesParams> tabSettings;

    // this popup used also for public files tab
    private PopupWindow popupWindow = null;

    private String savedHistoryState;       // saved pager history
    /**
     * Stack of pager positions left behind. onPageSelected pushes the previous position while
     * recordHistory is set, goBack pops to return, and saveInstanceState stores it as a string for
     * setupTabs to parse back.
     */
    private Stack<Integer> pageHistory;
    /**
     * Cleared before programmatic page moves that must not be recorded, such as goBack and
     * launchFragment with saveToBackStack; the next onPageSelected skips one push and sets it
     * again.
     */
    private boolean recordHistory;
    /**
     * Position of the page currently shown, updated on each selection; it is the value pushed when
     * the next page is selected. It starts at -1, and goBack discards negative entries.
     */
    private int pendingTabIndex = -1;

    /**
     * Whether a files tab exists; setPublicFilesMode, buildTabArgs, the tab click setup and
     * several menu checks return early or false without it.
     */
    private boolean publicFilesEnabled;
    /**
     * Re-read from element.hasForum() on every refresh; a change rebuilds the tabs with the feed
     * page added or removed.
     */
    private boolean feedEnabled;

    private int publicFilesFolderMode = -1;          // current folders mode of public files
    private Element publicFilesElement = null;       // element, associated with the current folders mode

    /**
     * Search overlay views; showSearchResults does nothing unless both searchInput and
     * searchContainer are set.
     */
    private LinearLayout searchContainer;
    private EditText searchInput;
    private LinearLayout searchSubmit;

    /**
     * refresh returns immediately while this is false, so nothing is drawn before the host calls
     * setReady(true).
     */
    private boolean ready;      // true when activity got onResume()
    private Object owner;       // owner passed to view animations

    /**
     * Host callbacks consulted by the tab-state queries when the pager is not in use; a missing
     * callback reads as false.
     */
    private StateCheck feedCheck;
    private TabAvailability tabAvailability;
    private StateCheck markAllReadCheck;
    private StateCheck messagesCheck;
    private StateCheck marksCheck;
    private StateCheck infoCheck;
    /**
     * Asked by getFragmentManager until it yields a manager, which is then cached.
     */
    private FragmentManagerProvider fragmentManagerProvider;
    /**
     * Overrides the width updateTabsWidth spreads across the tabs; without it the activity's
     * screen width is used.
     */
    private WidthProvider widthProvider;

    /**
     * Host decision on whether a tab action id from isMenuActionVisible is enabled; without an
     * implementation those actions are hidden.
     */
    public interface TabAvailability {
        boolean isEnabled(int tabKey);
    }

    /**
     * Boolean query the host supplies for the state of one tab when the pager is not used.
     */
    public interface StateCheck {
        boolean isActive();
    }

    /**
     * Width source for updateTabsWidth.
     */
    public interface WidthProvider {
        int getWidth();
    }

    /**
     * Deferred source of the fragment manager, asked only when the non-pager path needs one.
     */
    public interface FragmentManagerProvider {
        androidx.fragment.app.FragmentManager getFragmentManager();
    }

    /**
     * Only stores its arguments: no view is touched and no tab is built until setupTabs, and ready
     * starts false so refresh stays inert until setReady(true).
     */
    public OneElementController(BaseActivity activity, TabHost tabHost, Element element, String tagSuffix, int containerId,
            LinearLayout tabsContainer, HorizontalScrollView tabsScroll, LinearLayout actionContainer, TextView actionButton,
            View.OnClickListener externalClickListener, FragmentManagerProvider fragmentManagerProvider,
            WidthProvider widthProvider, StateCheck feedCheck, TabAvailability tabAvailability, StateCheck markAllReadCheck,
            StateCheck messagesCheck, StateCheck marksCheck, StateCheck infoCheck, Object owner, ViewPager2 pager,
            TabLayout tabLayout, int initialTab, HashMap<Integer, ElementMarksArgs.FilesParams> tabSettings,
            ArrayList<String> tabLayoutKeys, ArrayList<String> visibleTabKeys, String savedHistoryState,
            boolean publicFilesEnabled, boolean feedEnabled, LinearLayout searchContainer, EditText searchInput,
            LinearLayout searchSubmit) {
        this.activity = activity;
        this.tabHost = tabHost;
        this.element = element;
        this.tagSuffix = tagSuffix;
        this.containerId = containerId;
        this.tabsContainer = tabsContainer;
        this.tabsScroll = tabsScroll;
        this.actionContainer = actionContainer;
        this.actionButton = actionButton;
        this.externalClickListener = externalClickListener;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.widthProvider = widthProvider;
        this.feedCheck = feedCheck;
        this.tabAvailability = tabAvailability;
        this.markAllReadCheck = markAllReadCheck;
        this.messagesCheck = messagesCheck;
        this.marksCheck = marksCheck;
        this.infoCheck = infoCheck;
        this.ready = false;
        this.owner = owner;
        this.pager = pager;
        this.tabLayout = tabLayout;
        this.initialTab = initialTab;
        this.tabSettings = tabSettings;
        this.tabLayoutKeys = tabLayoutKeys;
        this.visibleTabKeys = visibleTabKeys;
        this.savedHistoryState = savedHistoryState;
        this.publicFilesEnabled = publicFilesEnabled;
        this.feedEnabled = feedEnabled;
        this.searchContainer = searchContainer;
        this.searchInput = searchInput;
        this.searchSubmit = searchSubmit;
    }

    // factory of tab views for the custom tab bar
    private TabViewFactory prepareTabFactory() {
        // Each view gets its icon by comparing the tab title with the localized title resources,
        // so titles must equal those strings exactly. An unknown title leaves the icon name null,
        // which becomes an empty suffix in the drawable spec.
        return new TabViewFactory() {
            @Override
            public LinearLayout createTabView(String tabTitle, boolean enabled) {
                // A null title or a dead activity yields a null view instead of a tab.
                if (tabTitle == null) return null;

                BaseActivity activity = OneElementController.this.activity;
                if (!BaseActivity.isActivityAlive(activity)) return null;

                String iconName = "vmg_tabs_info";
                if (tabTitle.equals(StringUtils.getString(activity, R.string.action_messages_with_user)))            iconName = "vmg_new_messages";
                else if (tabTitle.equals(StringUtils.getString(activity, R.string.action_forum_with_user)))         iconName = "vmg_forums_white";
                else if (tabTitle.equals(StringUtils.getString(activity, R.string.action_public_files_with_user)))  iconName = (element instanceof ContactInfo) ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab";
                else if (tabTitle.equals(StringUtils.getString(activity, R.string.action_marks_with_user)))          iconName = "vmg_flag_important";
                else if (tabTitle.equals(StringUtils.getString(activity, R.string.action_other_user_info)))          iconName = "vmg_tabs_info";
                else if (tabTitle.equals(StringUtils.getString(activity, R.string.action_element_messages)))         iconName = "vmg_new_messages";
                else if (tabTitle.equals(StringUtils.getString(activity, R.string.action_element_forums)))           iconName = "vmg_forums_white";
                else if (tabTitle.equals(StringUtils.getString(activity, R.string.action_element_public_files)))   iconName = "vmg_public_files_icon_yellow_for_tab";
                else if (tabTitle.equals(StringUtils.getString(activity, R.string.action_element_marks)))           iconName = "vmg_flag_important";
                else if (tabTitle.equals(StringUtils.getString(activity, R.string.action_element_info)))             iconName = "vmg_tabs_info";
                else iconName = null;

                // The drawable is copied through its constant state and mutated, so alpha changes
                // on this tab do not reach other users of the same cached drawable.
                Drawable drawable = ResourceUtils.getDrawable("@drawable;vmg_empty;"+StringUtils.orDefault(iconName, "")).
                        getConstantState().newDrawable().mutate();
                // 3.75dp of padding above and below the tab content, converted to pixels.
                int padding = ViewUtils.dpToPx(3.75f, activity);

                View tabLayout = BaseActivity.getInflater(activity).inflate(R.layout.tab_indicator_with_number, null, false);

                RelativeLayout relativeLayoutContainer = (RelativeLayout)tabLayout.findViewById(R.id.tabWithNumberLayout);
                relativeLayoutContainer.setPadding(0, padding, 0, padding);

                ImageView icon = (ImageView)tabLayout.findViewById(R.id.tabWithNumberIndicatorImg);
                // The icon is half the standard icon size in each direction and stretched with
                // FIT_XY; disabled tabs draw it at 30% opacity.
                ViewUtils.setSize(icon,
                        (int)(ResourceUtils.getIconSize().width * 0.5f),
                        (int)(ResourceUtils.getIconSize().height * 0.5f));
                icon.setScaleType(ImageView.ScaleType.FIT_XY);
                icon.setAlpha(enabled ? 1f : 0.3f);
                icon.setImageDrawable(drawable);

                // The count badge sits right of the icon, aligned to its top, and starts hidden;
                // the badge updaters show it when there is a count.
                RelativeLayout relativeLayout = (RelativeLayout)tabLayout.findViewById(R.id.tabWithNumberRelativeLayout);
                TextView tabCountText = (TextView)tabLayout.findViewById(R.id.tabWithNumberCountText);
                ViewUtils.applyTextStyle(tabCountText, activity);
                tabCountText.setIncludeFontPadding(false);
                // Badge text is 17/24 of the device text scale.
                ViewUtils.setTextSize(tabCountText, DeviceScale.getTextScale() * 17f / 24f);
                ViewUtils.applyFont(tabCountText, activity);

                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                relativeParams.setMargins(0, 0, 0, 0);
                relativeParams.addRule(RelativeLayout.RIGHT_OF, R.id.tabWithNumberIndicatorImg);
                relativeParams.addRule(RelativeLayout.ALIGN_TOP, R.id.tabWithNumberIndicatorImg);
                relativeLayout.setLayoutParams(relativeParams);
                relativeLayout.setVisibility(View.GONE);

                // The inflated indicator is wrapped in a plain LinearLayout, which is what the
                // factory returns to the tab bar.
                LinearLayout result = new LinearLayout(activity);
                result.addView(tabLayout);
                return result;
            }
        };
    }

    /**
     * Adds a tab to the tab host with a full-opacity icon.
     */
    private void addTab(String tabTitle, String iconSpec) {
        addTabWithIcon(tabTitle, iconSpec, true);
    }

    /**
     * True only when the type code equals the user type, whereas isCurrentUser tests whether the
     * element is a ContactInfo.
     */
    public static boolean isUserElement(Element element) {
        if (element == null) return false;

        return element.getType() == ContactInfoFactory.USER_TYPE;
    }

    /**
     * Adds a tab-host tab tagged with its title and appends the title to tabKeys, so the widget
     * index can be found again by title. Without a tab host it only logs a warning and adds
     * nothing.
     */
    private void addTabWithIcon(String tabTitle, String iconSpec, boolean enabled) {
        if (tabHost != null) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTitle);

            Drawable drawable = ResourceUtils.getDrawable(iconSpec).getConstantState().newDrawable().mutate();

            // The indicator's text view is hidden, so the tab shows only its icon.
            View defaultTabIndicator = BaseActivity.getInflater(activity).inflate(R.layout.custom_tab_indicator, null, false);

            View indicatorTextView = defaultTabIndicator.findViewById(R.id.tabIndicatorText);
            if (indicatorTextView != null) {
                indicatorTextView.setVisibility(View.GONE);
            }

            ImageView indicatorImgView = (ImageView)defaultTabIndicator.findViewById(R.id.tabIndicatorImg);
            ViewUtils.setSize(indicatorImgView,
                    (int)(ResourceUtils.getIconSize().width * 0.5f),
                    (int)(ResourceUtils.getIconSize().height * 0.5f));
            indicatorImgView.setScaleType(ImageView.ScaleType.FIT_XY);
            indicatorImgView.setAlpha(enabled ? 1f : 0.3f);
            indicatorImgView.setImageDrawable(drawable);
            tabSpec.setIndicator(defaultTabIndicator);
            // Every tab shares the standard tabcontent view; what is shown comes from
            // launchFragment through the tab-change listener.
            tabSpec.setContent(android.R.id.tabcontent);
            tabHost.addTab(tabSpec);

            tabKeys.add(tabTitle);

            // The tab just added is the last widget child; it gets the tab background and is
            // enabled even when its icon is dimmed.
            int tabCount = tabHost.getTabWidget().getTabCount();
            tabHost.getTabWidget().getChildAt(tabCount - 1).setBackgroundResource(R.drawable.tab_background);
            tabHost.getTabWidget().getChildAt(tabCount - 1).setEnabled(true);
        }
        else Logger.warn("OERC", tagSuffix+"addTab !!! no tab host !!!");
    }

    /**
     * Fills the avatar, online overlay, alarm and typing icons of the header and returns the size
     * the icons were set to: the larger of the passed size and the avatar's measured size in each
     * direction. Example: passed 40x40 and an avatar measuring 48x36 gives 48x40, applied to the
     * element icon, avatar and overlay. updateHeader uses the returned width for the header
     * container.
     */
    public static Point updateHeaderIcons(
            Element element,
            ImageView typingIconView,
            ImageView userAvatarView,
            ImageView userAvatarOverlayView,
            ImageView elementIconView,
            ImageView alarmIconView,
            int bmpWidth,
            int bmpHeight,
            Object owner) {
        boolean isUser = isUserElement(element);
        // Only users can be typing; other elements hide the typing icon at once.
        if (!isUser) typingIconView.setVisibility(View.GONE);
        boolean isOnline = isUser ? ((ContactInfo)element).isOnline() : false;

        // Users use their photo source, other elements their avatar key; toString is called on it,
        // so the value must not be null.
        Drawable avatar = ResourceUtils.getDrawable((isUser ?
                ((ContactInfo)element).getPhotoSource() : element.getAvatarKey()).toString());

        userAvatarView.setImageDrawable(avatar);
        // Measured with unspecified specs so the drawable's natural size is known before the sizes
        // are compared below.
        userAvatarView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Online users get an overlay built from a composite spec; offline users and other
        // elements have it hidden.
        if (isOnline) {
            Drawable drawable = ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty"+
                    ";"+
                    "vmg_draft_subimage");
            userAvatarOverlayView.setImageDrawable(drawable);
            userAvatarOverlayView.setVisibility(View.VISIBLE);
        }
        else userAvatarOverlayView.setVisibility(View.GONE);

        int avatarHeight = userAvatarView.getMeasuredHeight();
        int avatarWidth = userAvatarView.getMeasuredWidth();
        if (avatarHeight > bmpHeight) bmpHeight = avatarHeight;
        if (avatarWidth > bmpWidth) bmpWidth = avatarWidth;
        // A zero width or height on both sides leaves the current view sizes alone.
        if (bmpHeight * bmpWidth != 0) {
            ViewUtils.setSize(elementIconView, bmpWidth, bmpHeight);
            ViewUtils.setSize(userAvatarView, bmpWidth, bmpHeight);
            ViewUtils.setSize(userAvatarOverlayView, bmpWidth, bmpHeight);
        }
        userAvatarView.setVisibility(View.VISIBLE);

        int id;

        // alert

        boolean hasAlert = (element.getAlertCount(0) > 0);
        if (hasAlert) {
            id = 111;
            int option = ViewAnimations.updateTarget(id, alarmIconView, true, "oneElementAppBarAlarm", owner);
            if (option >= 0) {
                if (option > 0) {
                    // alarm count icon resource
                    alarmIconView.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_alarm"));

                    // alarm count icon size
                    int newWidth = (int)ResourceUtils.scaleSize(0.33333334f, false);
                    // Width and height are each scaled to a third; a zero product skips the
                    // resize.
                    int newHeight = (int)ResourceUtils.scaleSize(0.33333334f, true);
                    if (newWidth * newHeight != 0) {
                        ViewUtils.setSize(alarmIconView, newWidth, newHeight);
                    }
                }
                BaseActivity.startAlarmAnimation(alarmIconView);
                alarmIconView.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Turning off: when updateTarget returns 0 the pivot and rotation are reset to zero
            // before the view is hidden.
            id = 111;
            int option = ViewAnimations.updateTarget(id, alarmIconView, false, "oneElementAppBarAlarm", owner);
            if (option == 0) {
                alarmIconView.setPivotX(0f);
                alarmIconView.setPivotY(0f);
                alarmIconView.setRotation(0f);
            }
            alarmIconView.setVisibility(View.GONE);
        }

        // typing

        boolean isTyping = isUser ? ((ContactInfo)element).isTyping() : false;
        if (isTyping) {
            id = 222;
            int option = ViewAnimations.updateTarget(id, typingIconView, true, "oneElementAppBarTyping", owner);
            if (option > 0) {
                // typing icon resource
                typingIconView.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_pencil"));

                // typing icon size
                int newWidth = (int)ResourceUtils.scaleSize(0.33333334f, false);
                int newHeight = (int)ResourceUtils.scaleSize(0.33333334f, true);
                if (newWidth * newHeight != 0) {
                    ViewUtils.setSize(typingIconView, newWidth, newHeight);
                }
                typingIconView.setVisibility(View.VISIBLE);
            }
        }
        else {
            id = 222;
            int option = ViewAnimations.updateTarget(id, typingIconView, false, "oneElementAppBarTyping", owner);
            // A zero option also clears the horizontal translation before the icon is hidden.
            if (option == 0) {
                typingIconView.setTranslationX(0f);
            }
            typingIconView.setVisibility(View.GONE);
        }

        return new Point(bmpWidth, bmpHeight);
    }

    // current element is a user
    private boolean isCurrentUser() {
        // Decides by the element's class (ContactInfo), whereas isUserElement compares the type
        // code.
        if (element == null) return false;

        return (element instanceof ContactInfo);
    }

    // check if option is available
    private boolean isTabAvailable(int tabId) {
        // Without a TabAvailability callback every action routed here reads as disabled.
        return (tabAvailability != null) ? tabAvailability.isEnabled(tabId) : false;
    }


    // schedule refresh of header
    Runnable refreshTask = null;
    /**
     * Read by the task itself, so a run already queued does nothing after scheduleRefresh(false,
     * ...).
     */
    boolean refreshActive = true;
    /**
     * With refreshScheduledFor these prevent reposting while a run is pending for the same period;
     * a different nonzero period posts again.
     */
    boolean refreshScheduled = false;
    int refreshScheduledFor = 0;
    /**
     * Called from updateHeader on every header update and with false from onPause and onStop.
     * Switching off removes pending callbacks and drops the task, so the next activation builds a
     * fresh one.
     */
    private void scheduleRefresh(boolean active, int delay) {
        refreshActive = active;
        if (active) {
            if (refreshTask == null) {
                refreshScheduled = false;
                refreshTask = new Runnable() {
                    @Override
                    public void run() {
                        if (!refreshActive) return;

                        if (element != null) {
                            refreshScheduled = false;
                            HandlerQueue.post(9, 0, 1, element);
                        }
                    }
                };
            }

            // A zero delay posts nothing; otherwise the task is posted when nothing is pending or
            // the period changed.
            if ((delay != 0) && ((!refreshScheduled) || (delay != refreshScheduledFor))) {
                // computeRefreshTimes gives the current and the target second, both handed to
                // HandlerHelper.postDelayed.
                Point times = computeRefreshTimes(delay);
                int nowSeconds = times.x, targetSeconds = times.y;

                refreshScheduled = true;
                refreshScheduledFor = delay;
                HandlerHelper.postDelayed(refreshTask, targetSeconds, nowSeconds);
            }
        }
        else {
            if (refreshTask != null) {
                HandlerHelper.removeCallbacks(refreshTask);
            }
            refreshTask = null;
            refreshScheduled = false;
            refreshScheduledFor = 0;
        }
    }

    public static ContactInfo.HeaderInfo getHeaderInfo(Element element) {
        // Null gives empty text and period 0, which schedules no timed refresh.
        if (element == null) return new ContactInfo.HeaderInfo("", 0);

        if (isUserElement(element)) {
            ContactInfo contact = (ContactInfo)element;
            ContactInfo.Profile profile = contact.profile;
            // For a user with no profile or a loaded profile, being logged out gives the same
            // empty result; otherwise the contact builds its own header text and period. Other
            // elements get their formatted name with period 0.
            boolean isProfileLoaded = (profile == null || profile.isLoaded());
            boolean profileExpired = isProfileLoaded ? (!AccountHelper.isLoggedIn()) : false;

            if (profileExpired) return new ContactInfo.HeaderInfo("", 0);
            return contact.buildHeaderInfo();
        }

        return new ContactInfo.HeaderInfo(ContactNameFormatter.format(element), 0);
    }

    public static String getElementName(Element element) {
        // Users show their raw name, other elements the formatter's name; null gives an empty
        // string.
        if (element == null) return "";
        else return isUserElement(element) ? element.getName() : ContactNameFormatter.formatName(element);
    }

    // width of screen
    private int getScreenWidth() {
        // The provider's width takes precedence over the activity's full screen size.
        return (widthProvider != null) ? widthProvider.getWidth() : activity.getScreenSize().x;
    }

    // current time in seconds and the time of the next update in seconds
    private Point computeRefreshTimes(int delay) {
        // Aligns the next refresh to the second of the minute given by delay mod 60, one second
        // past it. Example: at :50 with delay 15, busTime is 15, lag is 15 - 50 + 60 = 25, target
        // now + 26; at :10 lag is 5, target now + 6. When busTime equals the current second the
        // lag is a full 60. A delay of zero or less targets the next second.
        int seconds = (int)(System.currentTimeMillis() / 1000L);
        if (delay <= 0) {
            return new Point(seconds, seconds + 1);
        }
        int secs = seconds % 60, busTime = (delay % 60), lag = (busTime > secs) ? (busTime - secs) : (busTime - secs + 60);
        return new Point(seconds, seconds + 1 + lag);
    }

    // menu items of the public files popup
    public static MenuItems.MenuItemData buildMenuItem(int type, ContactInfo user) {
        // Builds one entry of the files popup for a type from 0 to 5, or null when it does not
        // apply: the page is the signed-in user, a department is missing or not accessible, there
        // is no root element or no own account. The item's element owns the folder: the viewed
        // user for 0 and 1, a department for 2 and 3, the root for 4, the own account for 5.
        Element elem = user;
        String title = "";
        boolean common = false;
        switch (type) {

            // files shared with the user
            case 0: {
                // Shared and user entries are skipped on the signed-in user's own page.
                if ((user != null) && (user.getId() != AccountHelper.getCurrentUserId())) {
                    title = String.format("Общие файлы с \"%s\"", getElementName(user));
                    common = true;
                }
                else elem = null;
                break;
            }

            // files of the user
            case 1: {
                if ((user != null) && (user.getId() != AccountHelper.getCurrentUserId())) {
                    title = String.format("Файлы \"%s\"", getElementName(user));
                }
                else elem = null;
                break;
            }

            // files of the user's department
            case 2: {
                // elem is reassigned inside the condition to the user's parent; any failing step
                // sets it to null and leaves the title empty.
                if ((user != null) && (user.getId() != AccountHelper.getCurrentUserId())
                        && ((elem = user.parentElement) != null)
                        && BaseActivity.canAccessElement(elem.getId(), elem.getType())) {
                    title = String.format("Файлы отдела \"%s\"", elem.getName());
                }
                else elem = null;
                break;
            }

            // files of my department
            case 3: {
                ContactInfo me = AccountHelper.getMyAccount();
                if ((me != null) && ((elem = me.parentElement) != null)
                        && BaseActivity.canAccessElement(elem.getId(), elem.getType())) {
                    title = String.format("Файлы отдела \"%s\"", elem.getName());
                }
                else elem = null;
                break;
            }

            // root element files
            case 4: {
                elem = ElementTypes.getRootElement();
                if (elem != null) {
                    // The wording switches between organization and community according to the
                    // enterprise and community mode flags.
                    title = String.format("Файлы %s \"%s\"",
                            (!AppSettings.isEnterpriseMode() && !AppSettings.isCommunityMode()) ? "организации" : "сообщества",
                            elem.getName());
                }
                break;
            }

            // my user files
            case 5: {
                elem = AccountHelper.getMyAccount();
                if (elem != null) {
                    title = "Мои файлы";
                }
                break;
            }

            default: elem = null; break;
        }

        // An empty title is the only signal that the entry does not apply, so every skipped case
        // has to leave it empty.
        if (title.length() == 0) return null;

        // Composite spec: an empty base scaled by 2 plus the yellow files icon, the shared variant
        // only for type 0.
        String iconName = String.format("%s%s", "$user_image;@drawable;vmg_empty_scale=2f;",
                common ? "vmg_public_files_common_icon_yellow" : "vmg_public_files_icon_yellow");

        MenuItems.MenuItemData result = new MenuItems.MenuItemData(title, type, false, iconName);
        result.element = elem;
        return result;
    }

    public static String buildHeaderBadgeSpec(boolean active, int unreadAlarmsCount, int flagId) {
        // Builds the layered drawable spec of the marks tab icon: a narrowed empty base, a
        // checkmark at bottom right, the favorite star at top left (enabled variant when active),
        // a clock at bottom left only when unreadAlarmsCount is 0 or less, and the flag last.
        // Layers are joined with ';' and the options of a layer with '*'.
        StringBuilder builder = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|%sf",
                Float.valueOf(0.64f), Float.valueOf(1f)));
        builder.append(";");
        builder.append(String.format("@drawable;vmg_marks_checkmark*scaleXY=%sf|%sf*ALIGN=BR", Float.valueOf(1.55f),
                Float.valueOf(0.9919999f)));

        // star icon
        builder.append(";");
        // %% in the format produces a literal percent sign in the offsets.
        builder.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=TL|offsetx=110%%|offsety=-12%%",
                String.format("vmg_marks_favorite_star%s", active ? "_enabled" : ""), Float.valueOf(3.2f),
                Float.valueOf(2.048f)));

        // clock icon, only when there are no unread alarms
        boolean hasAlarm = (unreadAlarmsCount >= 0);
        if (unreadAlarmsCount <= 0) {
            String color = (hasAlarm ? "vmg_clock_color" : "vmg_clock_empty");
            builder.append(";");
            builder.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=BL|offsetx=10%%|offsety=-5%%", color,
                    Float.valueOf(3f), Float.valueOf(1.92f)));
        }

        // Positive flag ids map to a named flag icon; 0 or less uses the default tab flag.
        String iconName = (flagId > 0) ? MarksRepresentationController.flagName(flagId, false) : "vmg_tabs_flag";
        String path = "@drawable;" + iconName
                + String.format("*scaleXY=%sf|%sf*ALIGN=TL|offsetx=30%%", Float.valueOf(4f), Float.valueOf(2.56f));
        return builder.append(";").append(path).toString();
    }

    // find tab name for built set of tabs
    private String findTabKey(String name) {
        // Returns the first tab title equal to name, or equal to name with tagSuffix removed from
        // its end, which undoes the title + tagSuffix fragment tags of launchFragment. An empty
        // result means no match, also for a null or empty name.
        String result = "";

        if ((name != null) && (name.length() > 0)) {
            for (int i = 0; i < tabKeys.size(); i++) {
                String tabKey = tabKeys.get(i);

                boolean found = name.equals(tabKey);

                if (!found) {
                    found = name.startsWith(tabKey) && name.substring(tabKey.length()).equals(tagSuffix);
                }

                if (found) {
                    result = tabKey;
                    break;
                }
            }
        }

        return result;
    }

    private View getTabView(int index) {
        // The custom bar and the tab host are indexed the same way; a missing controller or host,
        // or any exception, gives null.
        if (useCustomTabs) return (tabsController == null) ? null : tabsController.getTabView(index);

        if (tabHost == null) return null;

        try {
            return tabHost.getTabWidget().getChildAt(index);
        }
        catch (Exception e) {
            return null;
        }
    }

    private void resetCurrentFragment() {
        // Called on each page selection so the newly shown BaseFragment can reset itself through
        // onReset.
        Fragment fragment = getCurrentFragment();
        if ((fragment != null) && (fragment instanceof BaseFragment)) ((BaseFragment)fragment).onReset();
    }

    // make info tab up to date (live and "add" marks)
    private void invalidateInfoTab() {
        // The tab view is found by the "info_tab" key in the pager tab row, or by the localized
        // info title in tabKeys; a view without tabWithNumberLayout is skipped.
        View view = null;
        if (usePager) {
            if (tabLayout != null) {
                // indexOf gives -1 when the key is absent and getTabAt then returns null, so a row
                // without this tab is left alone.
                int index = tabLayoutKeys.indexOf("info_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) view = tab.getCustomView();
            }
        } else if (tabHost != null) {
            int tabPage = isUserElement(element) ? R.string.action_other_user_info : R.string.action_element_info;
            view = getTabView(tabKeys.indexOf(activity.getResources().getString(tabPage)));
        }
        else Logger.warn("OERC", "invalidateInfoTab !!! no tab host !!!");

        if ((view == null) || ((RelativeLayout)view.findViewById(R.id.tabWithNumberLayout) == null)) return;

        ImageView imgView = (ImageView)view.findViewById(R.id.tabWithNumberIndicatorImg);
        ViewUtils.dpToPx(5f, activity);

        if (imgView != null) {
            // Base: empty slot at 0.8333 width with the info icon scaled 1.32 by 1.1. Users add a
            // live badge at top right when live and a green plus at bottom right when not in
            // contacts; channels add the plus when not subscribed.
            String factorSpec = String.format("scaleXY=%sf|%sf", String.valueOf(1.32f), String.valueOf(1.1f));
            StringBuilder result = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|1f;vmg_new_info*%s",
                    String.valueOf(0.8333333f), factorSpec));

            if (isUserElement(element)) {
                if (element != null) {
                    if (((ContactInfo)element).isLive()) {
                        result.append(";");
                        result.append(String.format("vmg_live*scaleXY=%sf|2f*ALIGN=TR", String.valueOf(2.4f)));
                    }

                    if (!ContactInfo.isInContacts(element.getId())) {
                        result.append(";");
                        result.append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4f)));
                    }
                }
            } else if (Element.isChannel(element) && !ForumAccess.isSubscribed(element)) {
                result.append(";");
                result.append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4f)));
            }

            // The image is 20% wider than the half icon size used by other tabs and keeps half the
            // icon height.
            ViewUtils.setSize(imgView,
                    (int)(ResourceUtils.getIconSize().width * 0.5f * 1.2f),
                    (int)(ResourceUtils.getIconSize().height * 0.5f));
            imgView.setScaleType(ImageView.ScaleType.FIT_XY);

            imgView.setImageDrawable(ResourceUtils.getDrawable(result.toString()));
        }
    }

    private void updatePageOptions() {
        // Asks the activity to refresh its options menu so visibility and titles follow the
        // current state.
        activity.refreshMenu(false);
    }

    // highlight the tab of the current page
    private void updateTabColors() {
        // Paints the tab of the current page selected and every other tab in the primary color,
        // including tabs whose key is not a visible page. The active key is read from
        // visibleTabKeys by pager position and compared with each tabLayoutKeys entry, because the
        // two lists index different things.
        if ((pager == null) || (tabLayout == null)) return;

        int tabCount = tabLayout.getTabCount();
        int pagerIndex = pager.getCurrentItem();
        // The pager position must lie within visibleTabKeys.
        String activeKey = visibleTabKeys.get(pagerIndex);
        for (int i = 0; i < tabCount; i++) {
            String key = tabLayoutKeys.get(i);
            boolean isActive = key.equals(activeKey);
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                View view = tab.getCustomView();
                if (view != null) {
                    boolean visible = visibleTabKeys.contains(key);
                    int color = visible ? (isActive ? R.color.colorTabSelected : R.color.colorPrimary) : R.color.colorPrimary;
                    view.setBackgroundColor(ResourceUtils.getColor(activity, color));
                }
            }
        }
    }


    private void setupTabClick(final String tabKey, TabLayout.Tab tab) {
        // Installs the click handler of one tab in the row. Tabs whose key is not a visible page
        // get none. Ordinary tabs jump the pager to their page. The files tab of a user page, when
        // files are enabled, opens the files page in its remembered mode, or pops up a folder menu
        // when that page is already showing.
        final View tabView = tab.getCustomView();
        if (tabView == null) return;

        if ((tabKey == null) || (visibleTabKeys == null) || (!visibleTabKeys.contains(tabKey))) {
            tabView.setOnClickListener(null);
            return;
        }

        boolean webdavTab = publicFilesEnabled && isCurrentUser() && tabKey.equals("public_files_tab");

        // regular tabs behavior
        if (!webdavTab) {
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The page index is looked up at click time, so it follows later edits of
                    // visibleTabKeys by refresh.
                    int index = visibleTabKeys.indexOf(tabKey);
                    if (index < 0) return;

                    // Exceptions from setCurrentItem are swallowed; the click then does nothing.
                    try {
                        pager.setCurrentItem(index);
                    }
                    catch (Exception e) { }
                }
            });
            return;
        }

        // public files tab: switches to the tab or shows the folders menu
        tabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With common files switched off, clicks on this tab do nothing at all.
                if (!FeatureFlags.isCommonFilesEnabled()) return;

                final String tagClicked = StringUtils.getString(activity, R.string.action_public_files_with_user);

                ContactInfo contactInfo = (isCurrentUser()) ? (ContactInfo) element : null;

                boolean hasContact = (contactInfo != null);
                boolean isMine = hasContact && (contactInfo.getId() == AccountHelper.getCurrentUserId());
                String tabName = getCurrentTabKey();
                // Not yet on the files page: open it with the remembered mode and element, or
                // defaults. The mode defaults to 7 on one's own page and 2 on another user's page,
                // the same defaults launchFragment uses.
                if ((pager != null) && (tabName != null) && !tabName.equals("public_files_tab")) {
                    HashMap<String, String> params = new HashMap<>();
                    int mode = publicFilesFolderMode;
                    if (mode < 0) mode = isMine ? 7 : 2;
                    Element filesElement = publicFilesElement;
                    if (filesElement == null) filesElement = element;
                    String elementInfo = Element.buildKey(filesElement);
                    params.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
                    params.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", elementInfo);
                    setPublicFilesMode(mode);
                    publicFilesElement = filesElement;
                    launchFragment(tagClicked, params, false);
                    return;
                }

                // Already on the files page, the folder popup requires a ContactInfo element.
                if (!hasContact) return;

                // Any popup still open is closed first, so at most one exists.
                BaseActivity.dismissPopup(popupWindow);
                popupWindow = null;

                ScrollView scrollView = new ScrollView(activity);
                scrollView.setScrollbarFadingEnabled(false);
                scrollView.setFillViewport(true);

                LinearLayout menuLayout = new LinearLayout(activity);
                menuLayout.setOrientation(LinearLayout.VERTICAL);

                // Item types 0 to 5 map to folder modes 2 to 7, mode = type + 2. The chosen mode
                // and element are remembered before the files page is relaunched.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view != null) {
                            Object tag = view.getTag();
                            if ((tag != null) && (tag instanceof MenuItems.MenuItemData)) {
                                MenuItems.MenuItemData item = (MenuItems.MenuItemData)tag;

                                int mode;
                                Element elem = item.element;

                                switch (item.type) {
                                    case 0: mode = 2; break;
                                    case 1: mode = 3; break;
                                    case 2: mode = 4; break;
                                    case 3: mode = 5; break;
                                    case 4: mode = 6; break;
                                    case 5: mode = 7; break;
                                    default: mode = -1; break;
                                }

                                if (mode >= 0) {
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
                                    if (elem != null) {
                                        params.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.buildKey(elem));
                                    }

                                    setPublicFilesMode(mode);
                                    publicFilesElement = elem;
                                    launchFragment(tagClicked, params, false);
                                }
                            }
                        }
                        // Any click closes the popup, whether or not it launched a page.
                        popupWindow.dismiss();
                    }
                };

                // submenuWidth tracks the widest measured item and becomes the popup width.
                int submenuWidth;
                MenuItems.MenuItemData itemData;
                int width;

                boolean done;

                // own files go first for my user
                if (isMine && ((itemData = buildMenuItem(5, contactInfo)) != null)) {
                    submenuWidth = addMenuItemView(activity, menuLayout, itemData, listener);
                    if (submenuWidth <= 0) submenuWidth = 0;
                    done = true;
                }
                else {
                    submenuWidth = 0;
                    done = false;
                }

                // Remaining order: shared files (0), the user's files (1), the user's department
                // (2), my department (3), root (4), then my files (5) if not already first.
                // buildMenuItem returns null for entries that do not apply, and those are skipped.
                itemData = buildMenuItem(0, contactInfo);
                if (itemData != null) {
                    width = addMenuItemView(activity, menuLayout, itemData, listener);
                    if (width > submenuWidth) submenuWidth = width;
                }

                itemData = buildMenuItem(1, contactInfo);
                if (itemData != null) {
                    width = addMenuItemView(activity, menuLayout, itemData, listener);
                    if (width > submenuWidth) submenuWidth = width;
                }

                Element org2 = null;
                itemData = buildMenuItem(2, contactInfo);
                if (itemData != null) {
                    org2 = itemData.element;
                    width = addMenuItemView(activity, menuLayout, itemData, listener);
                    if (width > submenuWidth) submenuWidth = width;
                }

                // my department, if it differs from the user's one
                itemData = buildMenuItem(3, contactInfo);
                // My department is left out when it is the same element as the user's department
                // already listed.
                if ((itemData != null) && ((org2 == null) || (!org2.equals(itemData.element)))) {
                    width = addMenuItemView(activity, menuLayout, itemData, listener);
                    if (width > submenuWidth) submenuWidth = width;
                }

                itemData = buildMenuItem(4, contactInfo);
                if (itemData != null) {
                    width = addMenuItemView(activity, menuLayout, itemData, listener);
                    if (width > submenuWidth) submenuWidth = width;
                }

                if (!done) {
                    itemData = buildMenuItem(5, contactInfo);
                    if (itemData != null) {
                        width = addMenuItemView(activity, menuLayout, itemData, listener);
                        if (width > submenuWidth) submenuWidth = width;
                    }
                }

                // The scroll view and the list both take the widest item's width; a width of 0
                // makes the popup wrap its content.
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(submenuWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                menuLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(submenuWidth, ViewGroup.LayoutParams.MATCH_PARENT));

                scrollView.addView(menuLayout);
                popupWindow = new PopupWindow(activity);
                popupWindow.setContentView(scrollView);
                popupWindow.setBackgroundDrawable(ResourceUtils.loadDrawable(activity, R.color.colorPrimary));
                popupWindow.setWidth((submenuWidth > 0) ? submenuWidth : ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                // Focusable so that back and outside touches close it; the dismiss listener clears
                // the field so the next click starts fresh.
                popupWindow.setFocusable(true);
                popupWindow.setClippingEnabled(false);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popupWindow = null;
                    }
                });

                scrollView.forceLayout();

                Rect location = new Rect();
                tabView.getGlobalVisibleRect(location);
                // Example: tab right edge at 1000 and widest item 400 puts the popup's left at
                // 600; it is clamped to 0 when the menu is wider than that.
                int posX = location.right - submenuWidth; // to get popup right bottom on tab bottom
                if (posX < 0) posX = 0;

                int posY = location.bottom;

                // Placed in window coordinates taken from the tab's global rectangle, directly
                // below the tab.
                popupWindow.showAtLocation(tabView, Gravity.TOP | Gravity.LEFT, posX, posY);
            }
        });
    }

    public static int addMenuItemView(Context context, LinearLayout menuLayout, MenuItems.MenuItemData item, View.OnClickListener listener) {
        // Adds the item view and returns its unconstrained measured width, or 0 when the layout or
        // item is null or no view was created; callers take the maximum of these widths.
        if ((menuLayout == null) || (item == null)) return 0;

        View menuItemView = MenuItems.createView(context, item, listener);
        if (menuItemView != null) {
            menuLayout.addView(menuItemView);
            menuItemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            return menuItemView.getMeasuredWidth();
        }
        else return 0;
    }

    public boolean isChannelElement() {
        if (element == null) return false;

        return Element.isChannel(element);
    }

    public boolean isMenuActionVisible(int actionId) {
        // Tells the options menu whether an action id is shown. Several ids come in pairs that
        // behave alike, such as 10010 and 10023. Navigation ids defer to the host's
        // TabAvailability, contact, report and blacklist ids need another user's page, files ids
        // depend on whose page is shown and on publicFilesEnabled, and unknown ids are hidden.
        switch (actionId) {
            case 10007: {
                if (!isCurrentUser()) return false;

                if ((element != null) && (element.getId() != AccountHelper.getCurrentUserId())) {
                    // For another user, only while the messages or info page is showing.
                    return isMessagesTabActive() || isInfoTabActive();
                }
                return false;
            }

            case 10010:
            case 10023:
            case 10011:
            case 10024:
                return isFeedTabActive();

            case 10012:
            case 10025:
                return canMarkAllRead();

            case 10013:
            case 10026:
                return isMarksTabActive();

            case 10014:
            case 10027:
            case 10015:
            case 10028:
            case 10018:
            case 10030:
            case 10019:
            case 10031:
                return isTabAvailable(actionId);

            case 10016: {
                // 10016 is shown only on another user's page and 10017 only on the signed-in
                // user's own page, so the two are never shown together.
                if (isCurrentUser() && (element.getId() != AccountHelper.getCurrentUserId())) return publicFilesEnabled;
                return false;
            }

            case 10017: {
                if (isCurrentUser() && (element.getId() == AccountHelper.getCurrentUserId())) return publicFilesEnabled;
                return false;
            }

            case 10020:
            case 10021: {
                if (!isCurrentUser()) return false;
                return (element != null) && (element.getId() != AccountHelper.getCurrentUserId());
            }

            case 10022:
            case 10033:
                return true;

            case 10029:
                // Depends on access to the element, checked by its id and type.
                return (element != null) && BaseActivity.canAccessElement(element.getId(), element.getType());

            case 10034:
                return isChannelElement();

            default: {
                return false;
            }
        }
    }


    // launch fragment with info about the element by name
    public synchronized void launchFragment(String fragmentName, HashMap<String, String> info, boolean saveToBackStack) {
        // Shows the tab matching a localized tab title. With the pager it maps the title to a tab
        // key, copies the element key and info into a Bundle, builds the tab's params and moves
        // the pager. Otherwise it finds or creates the fragment tagged title + tagSuffix and shows
        // it in containerId, hiding the previous one. synchronized serializes calls on one
        // controller.
        if (element == null) {
            Logger.warn("OERC", tagSuffix + "launchFragment !!!element==null!!!");
            return;
        }

        boolean isUser = isUserElement(element);
        int ownerId = element.getId(), kind = element.getType();

        if (usePager) {
            String tag = null;
            // Titles are compared with the resource strings for the element kind. The forum title
            // maps to "feed_tab" only while feedEnabled; non-user elements have no messages
            // mapping here, and any unmatched title stops the call.
            if (isUser) {
                if (fragmentName.equals(StringUtils.getString(activity, R.string.action_messages_with_user))) tag = "messages_tab";
                else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_forum_with_user))) tag = feedEnabled ? "feed_tab" : null;
                else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) tag = "public_files_tab";
                else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_marks_with_user))) tag = "marks_tab";
                else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_other_user_info))) tag = "info_tab";
            }
            else {
                if (fragmentName.equals(StringUtils.getString(activity, R.string.action_element_forums))) tag = feedEnabled ? "feed_tab" : null;
                else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_element_public_files))) tag = "public_files_tab";
                else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_element_marks))) tag = "marks_tab";
                else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_element_info))) tag = "info_tab";
            }
            if (tag == null) return;

            if (pager == null) return;
            if (pagerAdapter == null) return;

            Bundle args = new Bundle();
            // Arguments always carry the element key; info entries are added next to it as
            // strings.
            BundleUtils.putString(args, "bundle_param_element", Element.toKey(kind, ownerId));
            if (info != null) {
                for (Map.Entry<String, String> entry: info.entrySet()) {
                    BundleUtils.putString(args, entry.getKey(), entry.getValue());
                }
            }

            ElementMarksArgs.FilesParams tabParams = buildTabArgs(tag, args);
            Element webdavElement = null;
            int webdavFolderMode = 1;

            // Files page: the folder mode comes from the info, then from the remembered mode, and
            // otherwise defaults to 7 on one's own page, 2 on another user's page and 1 for other
            // elements. The files element comes from a parsed key when both its ids are positive,
            // else the remembered element, else the page's element. Both are remembered and
            // written into the tab params.
            if (publicFilesEnabled && tag.equals("public_files_tab")) {
                int defaultWebdavMode = 2;
                if ((element != null) && (element.getType() == ContactInfoFactory.USER_TYPE) && (element.getId() == AccountHelper.getCurrentUserId())) {
                    defaultWebdavMode = 7;
                }
                if (isUser) webdavFolderMode = defaultWebdavMode;
                // Example: info without a mode and a remembered mode of 3 gives 3; with nothing
                // remembered (-1) a user page keeps its default of 2 or 7.
                int mode = BundleUtils.getInt(args, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", -1);
                if ((mode >= 0) || ((mode = publicFilesFolderMode) >= 0)) webdavFolderMode = mode;

                Logger.ElementId elementId = Element.parseId(BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
                if ((elementId.ownerId > 0) && (elementId.id > 0)) {
                    webdavElement = ContactInfoFactory.getElement(elementId.id, elementId.ownerId);
                }
                if (webdavElement == null) webdavElement = (publicFilesElement == null) ? element : publicFilesElement;

                if (tabParams != null) {
                    tabParams.folderMode = webdavFolderMode;
                    tabParams.filesElement = webdavElement;
                }
                setPublicFilesMode(webdavFolderMode);
                publicFilesElement = webdavElement;
            }
            else {
                webdavElement = null;
                webdavFolderMode = -1;
            }

            // A page not created yet gets its params registered with the adapter before creation;
            // an existing files page is told the new mode, urls and element instead.
            int index = visibleTabKeys.indexOf(tag);
            BaseFragment fragment = (BaseFragment) pagerAdapter.getExistingFragment(index);
            if (fragment == null) {
                if (pagerAdapter != null) pagerAdapter.addFilesParams(tabParams);
                fragment = (BaseFragment) pagerAdapter.createFragment(index);
            }
            else if (fragment instanceof OtherUserPublicFilesFragment) {
                ((OtherUserPublicFilesFragment)fragment).notifyElementChanged(
                        webdavFolderMode, tabParams.webdavStartUrl, tabParams.webdavCurrentUrl, tabParams.webdavTopParentUrl, webdavElement);
            }

            if (fragment != null) {
                // The bundle is handed to the fragment whether it was found or just created.
                fragment.setSavedState(args);
            }

            if (saveToBackStack) {
                // With saveToBackStack this move is not pushed onto pageHistory: onPageSelected
                // sees recordHistory false, skips the push and turns recording back on.
                recordHistory = false;
                pendingTabIndex = index;
            }
            // No smooth scroll: the pager jumps straight to the page.
            pager.setCurrentItem(index, false);
            return;
        }

        try {
            fragmentManager = getFragmentManager();

            if (fragmentManager == null) {
                Logger.warn("OERC", tagSuffix + "launchFragment !!!fragmentManager==null!!!");
                return;
            }

            // The tag is the title followed by tagSuffix; findTabKey strips the suffix again to
            // find the tab.
            String fragmentTag = fragmentName + tagSuffix;
            Fragment fragment0 = fragmentManager.findFragmentById(containerId);
            boolean hasFragment0 = (fragment0 != null);
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
            boolean newInstance = (fragment == null);
            // Only a missing fragment is created, chosen by title and element kind; an unmatched
            // title leaves it null and nothing is shown.
            if (newInstance) {
                if (isUser) {
                    if (fragmentName.equals(StringUtils.getString(activity, R.string.action_messages_with_user))) fragment = new MessagesFragment();
                    else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_forum_with_user))) fragment = new ElementFragment();
                    else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_other_user_info))) fragment = new UserInfoFragment();
                    else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_reminders_with_user))) fragment = new OtherUserMessagesFragment();
                    else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_marks_with_user))) fragment = new OtherUserMarksFragment();
                    else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) fragment = new OtherUserPublicFilesFragment();
                } else {
                    if (fragmentName.equals(StringUtils.getString(activity, R.string.action_element_forums))) fragment = new ElementFragment();
                    else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_element_public_files))) fragment = new OtherUserPublicFilesFragment();
                    else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_element_marks))) fragment = new OneElementMarksFragment();
                    else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_element_info))) fragment = new ElementInfoFragment();
                    else if (fragmentName.equals(StringUtils.getString(activity, R.string.action_element_messages))) fragment = new OneElementMessagesFragment();
                }
            }

            // Arguments are set on found fragments as well as on new ones.
            if (fragment != null) {
                Bundle args = new Bundle();
                BundleUtils.putString(args, "bundle_param_element", Element.toKey(kind, ownerId));
                if (info != null) {
                    for (Map.Entry<String, String> entry: info.entrySet()) {
                        BundleUtils.putString(args, entry.getKey(), entry.getValue());
                    }
                }
                fragment.setArguments(args);
            }

            if ((fragment != null) && (fragment instanceof BaseFragment)) {
                ((BaseFragment)fragment).setStringListener(new BaseFragment.StringListener() {
                    @Override
                    public void onStringEvent(String data) {
                        invalidateTab(data);
                    }
                });
                ((BaseFragment)fragment).setVoidListener(new BaseFragment.VoidListener() {
                    @Override
                    public void onTriggered() {
                        refresh();
                    }
                });
            }

            if (fragment != null) { // launch fragment
                // The fragment currently in the container is hidden rather than removed, so a
                // revisited tab is shown again with its state. Every transaction goes on the back
                // stack under a name from backStackName, and executePendingTransactions applies it
                // before the call returns.
                androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // hide previous fragment
                if (hasFragment0) {
                    fragmentTransaction.hide(fragment0);
                }

                if (newInstance) { // new fragment
                    fragmentTransaction.add(containerId, fragment, fragmentTag); // one element tab content
                    fragmentTransaction.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }
                else { // already existing fragment
                    fragmentTransaction.show(fragment);
                }
                fragmentTransaction.addToBackStack(BaseActivity.backStackName(fragmentTag, saveToBackStack));
                fragmentTransaction.commit();
                fragmentManager.executePendingTransactions();
            }
        }
        catch (Exception e) {
            // Any failure is logged and swallowed, leaving whatever was shown before.
            Logger.logException(e);
            Logger.warn("OERC", "launchFragment exception " + e.getMessage());
        }
    }

    // title for menu item
    public String getMenuItemTitle(int actionId) {
        // Returns the title for an action id, or null when there is none, always null without an
        // element. Contact, subscription and blacklist titles read the current state each time, so
        // they follow changes to it.
        String title = null;

        if (element == null) return null;

        switch (actionId) {
            case 10007: {
                if (isCurrentUser()) return !ContactInfo.isInContacts(element.getId()) ? "Добавить в контакты" : "Удалить из контактов";
                break;
            }
            case 10008: {
                if (isCurrentUser()) return ContactInfo.isInContacts(element.getId()) ? "Удалить из контактов" : null;
                break;
            }
            case 10009: {
                if (isCurrentUser()) return ContactInfo.isInContacts(element.getId()) ? "Добавить в другую группу" : null;
                break;
            }
            case 10010:
            case 10023: {
                // For channels the title follows the subscription state, for other elements
                // whether canSubscribe allows subscribing.
                if (isChannelElement()) return ForumAccess.isSubscribed(element) ? "Удалить сервис" : "Добавить сервис";
                return ChannelHelper.canSubscribe(element) ? "Подписаться на канал" : "Отписаться от канала";
            }
            case 10011:
            case 10024:
                return "Отслеживать прочтение";
            case 10012:
            case 10025:
                return "Пометить все прочитанным";
            case 10013:
            case 10026:
                return "Создать папку пометок";
            case 10014:
            case 10027:
                return "Сообщения";
            case 10015:
            case 10028:
                return "Канал";
            case 10016: {
                if (isCurrentUser() && (element.getId() != AccountHelper.getCurrentUserId())) return "Общие файлы с пользователем";
                break;
            }
            case 10017: {
                if (isCurrentUser() && (element.getId() == AccountHelper.getCurrentUserId())) return "Мои файлы";
                break;
            }
            case 10018:
            case 10030:
                return "Пометки";
            case 10019:
            case 10031:
                return "Информация";
            case 10020: {
                if (isCurrentUser() && (element.getId() != AccountHelper.getCurrentUserId())) return "Пожаловаться";
                break;
            }
            case 10021: {
                if (isCurrentUser() && (element.getId() != AccountHelper.getCurrentUserId())) {
                    return BlacklistUtils.isBlacklisted(element.getId()) ? "Убрать из черного списка" : "Добавить в черный список";
                }
                break;
            }
            case 10022:
            case 10033: {
                // Titles the current page. The files title depends on whose page or which kind of
                // element is shown, and a files page of an inaccessible element gives null.
                if (isMessagesTabActive()) title = "Сообщения";
                else if (isFeedTabActive()) title = "Канал";
                else if (isMarksTabActive()) title = "Пометки";
                else if (isPublicFilesTabActive()) {
                    if (isCurrentUser()) {
                        title = (element.getId() == AccountHelper.getCurrentUserId()) ? "Мои файлы" : "Общие файлы с пользователем";
                    }
                    else if ((element != null) && BaseActivity.canAccessElement(element.getId(), element.getType())) {
                        if (ElementTypes.isRootType(element)) {
                            return (!AppSettings.isEnterpriseMode() && !AppSettings.isCommunityMode()) ? "Файлы организации" : "Файлы сообщества";
                        }
                        return "Файлы отдела";
                    }
                }
                else if (isInfoTabActive()) title = "Информация";
                return title;
            }
            case 10034:
                return "Добавить материал";
            case 10029: {
                // Element files title, root element wording by app mode; an inaccessible element
                // gives null.
                if (BaseActivity.canAccessElement(element.getId(), element.getType())) {
                    if (ElementTypes.isRootType(element)) {
                        return (!AppSettings.isCommunityMode() && !AppSettings.isEnterpriseMode()) ? "Файлы организации" : "Файлы сообщества";
                    }
                    return "Файлы отдела";
                }
                break;
            }
            default: break;
        }

        return null;
    }

    public boolean handleMessage(Message msg) {
        // Filters handler messages that concern this page and calls refresh for those; it returns
        // false whether or not it refreshed.
        switch (msg.what) {
            case 3: {
                if (element == null) return false;
                // Code 3 matches when arg1 equals the element's type or, failing that, when obj
                // matches the element through Element.matchesEvent.
                if (msg.arg1 != element.getType()) {
                    Object obj = msg.obj;
                    if ((obj == null) || !Element.matchesEvent(obj, element)) return false;
                }
                break;
            }

            case 9: {
                // Codes 9 and 63 are handled only on user pages.
                if (!isUserElement(element)) return false;
                break;
            }

            case 86: {
                Object obj = msg.obj;
                // Code 86 matches only when obj equals this page's element.
                if ((obj == null) || !obj.equals(element)) return false;
                break;
            }

            // These codes refresh on any page.
            case 56:
            case 99:
            case 192:
            case 64:
            case 65:
            case 67:
                break;

            case 63: {
                if (!isUserElement(element)) return false;
                break;
            }

            case 66: {
                // Code 66 refreshes for arg1 113 or 123 on any page, 36 or 37 on user pages, and
                // SERVICES_CHANGED or 333 on other pages; that last pair also updates the action
                // button first.
                int value = msg.arg1;
                boolean matched = (value == 113) || (value == 123);
                if (!matched) {
                    if (isUserElement(element)) {
                        matched = (value == 36) || (value == 37);
                    }
                    else {
                        matched = (value == FlagUtils.SERVICES_CHANGED) || (value == 333);
                        if (matched) updateActionButton();
                    }
                }
                if (!matched) return false;
                break;
            }

            default:
                return false;
        }

        refresh();
        return false;
    }


    public boolean isSearchVisible() {
        return (searchContainer != null) && (searchContainer.getVisibility() == View.VISIBLE);
    }

    public boolean goBack() {
        // Returns true when back was consumed: first by a busy current fragment, then by moving
        // the pager to the last recorded page. The move runs with recording off so the page being
        // left is not pushed. A negative entry such as the initial -1 is discarded, recording
        // resumes and false is returned.
        if (isCurrentFragmentBusy()) return true;
        if ((!usePager) || (pageHistory == null) || (pageHistory.size() == 0)) return false;
        if (pager == null) return false;

        recordHistory = false;
        try {
            Integer poppedIndex = pageHistory.pop();
            if ((poppedIndex != null) && (poppedIndex >= 0)) {
                pager.setCurrentItem(poppedIndex, true);
                return true;
            }
            recordHistory = true;
        }
        catch (Exception e) {
        }
        return false;
    }

    public void popHistory() {
        // The stack must not be empty, since Stack.pop throws on an empty stack.
        if (pageHistory != null) {
            pageHistory.pop();
        }
    }

    public void onPause() {
        // Stops the timed header refresh, stops the current messages or feed fragment from
        // listening and hides the search panel; onStop does the same.
        scheduleRefresh(false, 0);
        setFragmentsListening(false);
        showSearchResults(null, false, null, null);
    }

    public void setReady(boolean value) {
        ready = value;
    }

    public void onResume() {
        // Goes through refresh, which does nothing until setReady(true).
        refresh();
    }

    /**
     * Updates the files tab icon: modes 0 and 2 use the shared icon, any other mode the personal
     * one. The tab's layout index is the position of the files key in tabLayoutKeys, the keys the
     * tab row is built from.
     */
    public void setPublicFilesMode(int mode) {
        // Does nothing while files are disabled. Any failure, such as a missing tab at index -1,
        // is swallowed, and the remembered mode is updated only once the icon view is found.
        if (!publicFilesEnabled) return;

        try {
            int localTabIndex = tabLayoutKeys.indexOf("public_files_tab");

            View tabView = tabLayout.getTabAt(localTabIndex).getCustomView();
            if (tabView == null) return;

            ImageView icon = (ImageView) tabView.findViewById(R.id.tabWithNumberIndicatorImg);
            if (icon == null) return;

            boolean common = (mode == 0) || (mode == 2);
            publicFilesFolderMode = mode;
            String baseName = common ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab";
            icon.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_empty;" + StringUtils.orDefault(baseName, "")).getConstantState().newDrawable().mutate());
        }
        catch (Exception e) {
        }
    }

    public void onStart() {
        refresh();
    }

    public void onStop() {
        scheduleRefresh(false, 0);
        setFragmentsListening(false);
        showSearchResults(null, false, null, null);
    }

    public void showSearchResults(String pattern, boolean showAutomatically, ArrayList<ContentPanel.ContentItem> items, ContentPanel.ContentCallback callback) {
        // Shows the panel with the given items only when pattern is non-empty and
        // showAutomatically is true; every other call, including the all-null calls from onPause
        // and onStop, hides the panel and the activity overlay. Clicks on the panel, the input's
        // parent or the submit strip all hide it again.
        if (!BaseActivity.isActivityAlive(activity)) {
            return;
        }

        if ((searchInput == null) || (searchContainer == null)) return;

        boolean visible = (pattern != null) && (pattern.length() > 0) ? showAutomatically : false;

        View.OnClickListener searchPanelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchResults(null, false, null, null);
            }
        };
        searchContainer.setOnClickListener(searchPanelListener);
        ((View)searchInput.getParent()).setOnClickListener(searchPanelListener);

        if (visible) {
            if (activity.overlayView != null) activity.overlayView.setVisibility(View.VISIBLE);

            ContentPanel.show(searchInput, pattern, items, callback);

            if (searchSubmit != null) {
                // The submit strip takes the full width and the activity's content height.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.getContentHeight());
                searchSubmit.setLayoutParams(lp);
                searchSubmit.setOnClickListener(searchPanelListener);
            }

            searchContainer.setVisibility(View.VISIBLE);
        } else {
            if (activity.overlayView != null) activity.overlayView.setVisibility(View.GONE);
            searchContainer.setVisibility(View.GONE);
        }
    }

    // handles actions of the options menu
    public boolean onMenuAction(int actionId) {
        // Performs an options menu action and returns whether the id was handled. Handled ids
        // return true even when a precondition fails and nothing happens; only unknown ids, a null
        // element and the report and blacklist ids on non-user pages return false.
        if (element == null) return false;

        switch (actionId) {
            case 5:
                return true;

            case 10007: {
                if (!AccountHelper.isLoggedIn()) return true;
                if (!isCurrentUser()) return true;
                if (!BaseActivity.isActivityAlive(activity)) return true;

                // Contacts already listed get the move dialog: result 0 removes them, result 1
                // moves them to the chosen group or a newly named one. Others get the add dialog,
                // where result 0 adds them to a chosen or new group after checking login again.
                if (ContactInfo.isInContacts(element.getId())) {
                    MoveFromContactsDialog.showMoveFromContactsDialog(activity, element.getId(), ((ContactInfo)element).parentElement,
                            ((ContactInfo)element).getContactGroup(), new MoveFromContactsDialog.OnGroupChosenListener() {
                        @Override
                        public void onGroupChosen(int result, Element.ContactGroupItem group, String groupName) {
                            if (result == 0) {
                                ElementActions.removeFromContacts(element, ((ContactInfo)element).getContactGroup(), activity.getRequestHandler(), null);
                            } else if (result == 1) {
                                if (group != null) {
                                    ElementActions.moveToGroup(element, ((ContactInfo)element).getContactGroup(), group, activity.getRequestHandler(), null);
                                } else if ((groupName != null) && (groupName.length() > 0)) {
                                    ElementActions.moveToNewGroup(element, null, groupName, activity.getRequestHandler(), null);
                                }
                            }
                        }
                    });
                } else {
                    AddToGroupDialog.showAddToGroupDialog(activity, element.getId(), ((ContactInfo)element).parentElement, null, new AddToGroupDialog.AddToGroupCallback() {
                        @Override
                        public void onGroupChosen(int result, Element.ContactGroupItem group, String groupName) {
                            if (result == 0) {
                                if (!AccountHelper.isLoggedIn()) return;

                                if (group != null) {
                                    ElementActions.addToGroup(element, group, activity.getRequestHandler(), null);
                                } else if ((groupName != null) && (groupName.length() > 0)) {
                                    ElementActions.addToNewGroup(element, groupName, activity.getRequestHandler(), null);
                                }
                            }
                        }
                    }, 0);
                }
                return true;
            }

            case 10010:
            case 10023: {
                // The join dialog asks first; its choice of subscription is what changes.
                final boolean subscribed = ForumAccess.isSubscribed(element);
                final Element target = element;
                EntityJoinDialog.showEntityJoinActionDialog(activity, isChannelElement() ? "Канал" : "Сообщество", !subscribed, subscribed,
                        new EntityJoinDialog.OnSubscriptionActionListener() {
                    @Override
                    public void onResult(boolean subscribe) {
                        // A choice equal to the current state changes nothing.
                        if (subscribe == subscribed) return;
                        // Channels switch the service on or off; other elements change their
                        // subscription.
                        if (Element.isChannel(target)) {
                            SubscriptionActions.setServiceEnabled(target, activity, subscribe, null, false);
                        } else {
                            SubscriptionActions.setSubscribed(target, activity, null, subscribe, "Оформление подписки", null, false);
                        }
                    }
                });
                return true;
            }

            case 10011:
            case 10024: {
                if (!isFeedTabActive()) return true;
                Element current = element;
                if (current == null) return true;

                // Turning tracking on asks for confirmation first unless the remembered preference
                // turns the dialog off; turning it off applies at once.
                final boolean enable = !ReadTracking.isEnabled(current);
                if (enable && PreferenceStore.getBoolean("element_settings", "show_complex_scheme_dialog", true, true)) {
                    DialogConfig config = new DialogConfig("Канал",
                            "При включении отслеживания прочтения сообщений будет помечаться как прочтенное каждое отдельное сообщение, но при этом возможно замедление работы устройства.",
                            2, -1);
                    config.setButtonTitle(2, "Включить");
                    config.setButtonTitle(-1, "Отменить");
                    config.setRememberable(true);
                    config.setPrefSection("element_settings");
                    config.setPrefKey("show_complex_scheme_dialog");
                    DialogActivity.showDialog(activity, config, new DialogConfig.ConfirmListener() {
                        @Override
                        public void onResult(DialogConfig dialog, int button) {
                            // Only button 2 applies; the enable value was fixed before the dialog
                            // opened.
                            if (button == 2) {
                                ReadTracking.setEnabled(element, enable);
                            }
                        }
                    }, false);
                    return true;
                }
                ReadTracking.setEnabled(element, enable);
                return true;
            }

            case 10012:
            case 10025: {
                if (!isFeedTabActive()) return true;
                Element current = element;
                if (current == null) return true;
                ReadMarkHelper.markAllRead(current);
                return true;
            }

            case 10013:
            case 10026: {
                if (!isMarksTabActive()) return true;
                if (element == null) return true;
                if (BaseActivity.isActivityAlive(activity)) {
                    activity.createMarksFolder();
                }
                return true;
            }

            case 10014:
            case 10027: {
                // Navigation actions do nothing when their page is already showing; otherwise they
                // launch it by the title for the element kind.
                if (isMessagesTabActive()) return true;
                if (!BaseActivity.isActivityAlive(activity)) return true;
                launchFragment(StringUtils.getString(activity, isUserElement(element) ? R.string.action_messages_with_user : R.string.action_element_messages), null, false);
                return true;
            }

            case 10015:
            case 10028: {
                if (isFeedTabActive()) return true;
                if (!BaseActivity.isActivityAlive(activity)) return true;
                launchFragment(StringUtils.getString(activity, isUserElement(element) ? R.string.action_forum_with_user : R.string.action_element_forums), null, false);
                return true;
            }

            case 10016:
            case 10017: {
                if ((actionId == 10017) && (element != null)) {
                    element.getId();
                    AccountHelper.getCurrentUserId();
                }
                // Both files ids open the user files page with an empty info map, so
                // launchFragment falls back to the remembered mode or its default.
                if (!isCurrentUser()) return true;
                if (!BaseActivity.isActivityAlive(activity)) return true;
                if ((activity instanceof OtherUserActivity) && ((OtherUserActivity)activity).isPublicFilesBlocked()) return true;
                if (!publicFilesEnabled) return true;
                launchFragment(StringUtils.getString(activity, R.string.action_public_files_with_user), new HashMap<String, String>(), false);
                return true;
            }

            case 10018:
            case 10030: {
                if (isMarksTabActive()) return true;
                if (!BaseActivity.isActivityAlive(activity)) return true;
                launchFragment(StringUtils.getString(activity, isUserElement(element) ? R.string.action_marks_with_user : R.string.action_element_marks), null, false);
                return true;
            }

            case 10019:
            case 10031: {
                if (isInfoTabActive()) return true;
                if (!BaseActivity.isActivityAlive(activity)) return true;
                launchFragment(StringUtils.getString(activity, isUserElement(element) ? R.string.action_other_user_info : R.string.action_element_info), null, false);
                return true;
            }

            case 10020: {
                if (isCurrentUser()) {
                    BlacklistUtils.reportUser(activity, element, true, null, "ms_user");
                    return true;
                }
                return false;
            }

            case 10021: {
                if (isCurrentUser()) {
                    // Blacklist state 0 asks to add and 1 asks to remove; any other state shows no
                    // dialog and changes nothing.
                    final int userId = element.getId();
                    int state = BlacklistUtils.getBlacklistState(userId);
                    String question = null;
                    boolean add;
                    if (state == 0) {
                        question = "Добавить пользователя в черный список?";
                        add = true;
                    } else if (state == 1) {
                        question = "Убрать пользователя из черного списка?";
                        add = false;
                    } else {
                        add = true;
                    }
                    if (question != null) {
                        final boolean addToBlacklist = add;
                        DialogActivity.showDialog(activity, new DialogConfig("Пользователь", question, 2, -3),
                                new DialogConfig.ConfirmListener() {
                            @Override
                            public void onResult(DialogConfig dialog, int button) {
                                // The add or remove decision was captured when the dialog opened.
                                if (button == 2) {
                                    BlacklistUtils.setBlacklisted(userId, addToBlacklist);
                                }
                            }
                        }, false);
                    }
                    return true;
                }
                return false;
            }

            case 10029: {
                // Element files on non-user pages, launched only when accessible and not blocked
                // by OneElementActivity.
                if (!isCurrentUser()) {
                    if (element != null) {
                        if (!BaseActivity.canAccessElement(element.getId(), element.getType())) return true;
                        if (!BaseActivity.isActivityAlive(activity)) return true;
                        if ((activity instanceof OneElementActivity) && ((OneElementActivity)activity).isPublicFilesBlocked()) return true;
                        launchFragment(StringUtils.getString(activity, R.string.action_element_public_files), new HashMap<String, String>(), false);
                    }
                }
                return true;
            }

            case 10034: {
                // Material is posted to the channel the page shows (AddTalvovanMaterialActivity).
                if (!isChannelElement() || !BaseActivity.isActivityAlive(activity)) return true;
                // The target element travels as its type and id in two integer extras.
                Bundle extras = new Bundle();
                extras.putInt("ELEMENT_TO_POST_CAT_ID", element.getType());
                extras.putInt("ELEMENT_TO_POST_EL_ID", element.getId());
                BaseActivity.startScreen(activity, "AddTalvovanMaterialActivity", extras, "oerc:add_material");
                return true;
            }

            default:
                return false;
        }
    }

    public void saveInstanceState(Bundle bundle, boolean forUser) {
        // Stores the current tab title under a key that differs for user and element screens. Only
        // when a feed fragment is current does it also store its element key, message and root
        // message ids and, with the pager, the page history as a string.
        if (bundle == null) return;

        BundleUtils.putString(bundle, forUser ? "user_activity" : "one_element_start_fragment", StringUtils.orDefault(getCurrentTabName(), ""));
        Fragment fragment = getCurrentFragment();
        if ((fragment != null) && (fragment instanceof ElementFragment)) {
            ElementFragment forum = (ElementFragment)fragment;
            BundleUtils.putString(bundle, "bundle_param_element", Element.toKey(forum.getKind(), forum.getOwnerId()));
            BundleUtils.putInt(bundle, "forum_msg_ser_id", forum.getMsgSerId());
            BundleUtils.putInt(bundle, "forum_msg_num_id", forum.getMsgNumId());
            BundleUtils.putInt(bundle, "forum_msg_root_ser_id", forum.getRootMsgSerId());
            BundleUtils.putInt(bundle, "forum_msg_root_num_id", forum.getRootMsgNumId());
            if (usePager) {
                BundleUtils.putString(bundle, forUser ? "USER_PAGER_HISTORY_TAG" : "ONE_ELEMENT_PAGER_HISTORY_TAG", StringUtils.stackToString(pageHistory));
            }
        }
    }

    public void setFragmentsListening(boolean listening) {
        // Only the current fragment is switched: the messages fragment on a user page while
        // messages show, otherwise the feed fragment while the feed shows.
        if (isCurrentUser() && isMessagesTabActive()) {
            Fragment fragment = getCurrentFragment();
            if ((fragment != null) && (fragment instanceof MessagesFragment)) {
                ((MessagesFragment)fragment).setListening(listening);
            }
            return;
        }

        if (isFeedTabActive()) {
            Fragment fragment = getCurrentFragment();
            if ((fragment != null) && (fragment instanceof ElementFragment)) {
                ((ElementFragment)fragment).setListening(listening);
            }
        }
    }

    public Fragment getCurrentFragment() {
        return findCurrentFragment(true);
    }

    public Fragment findCurrentFragment(boolean existingFirst) {
        // With the pager, returns the existing fragment at the current position or the adapter's
        // createFragment result; existingFirst false always takes the latter, and errors give
        // null. Otherwise it looks the fragment up in the oneElementFragmentContent container.
        if (usePager && (pager != null) && (pagerAdapter != null)) {
            try {
                BaseFragment fragment = existingFirst ? (BaseFragment) pagerAdapter.getExistingFragment(pager.getCurrentItem()) : null;
                return (fragment == null) ? (BaseFragment) pagerAdapter.createFragment(pager.getCurrentItem()) : fragment;
            }
            catch (Exception e) {
                return null;
            }
        }

        if (fragmentManager == null) fragmentManager = getFragmentManager();
        return fragmentManager.findFragmentById(R.id.oneElementFragmentContent);
    }

    public String getCurrentTabName() {
        // Maps the current page back to its localized title for saveInstanceState; the files page
        // and an unknown page give null.
        boolean isUser = isUserElement(element);
        if (activity == null) return null;

        if (isMessagesTabActive()) {
            return StringUtils.getString(activity, isUser ? R.string.action_messages_with_user : R.string.action_element_messages);
        }
        if (isFeedTabActive()) {
            return StringUtils.getString(activity, isUser ? R.string.action_forum_with_user : R.string.action_element_forums);
        }
        if (isMarksTabActive()) {
            return StringUtils.getString(activity, isUser ? R.string.action_marks_with_user : R.string.action_element_marks);
        }
        if (isInfoTabActive()) {
            return StringUtils.getString(activity, isUser ? R.string.action_other_user_info : R.string.action_element_info);
        }
        return null;
    }

    public String getScreenName() {
        // Statistics screen name: "dialog" for messages on a user page, "feed" or "info"
        // otherwise, and null for any other page.
        if (element == null) return null;

        String screen;
        if (isMessagesTabActive() && isCurrentUser()) screen = "dialog";
        else if (isFeedTabActive()) screen = "feed";
        else if (isInfoTabActive()) screen = "info";
        else return null;

        return StatsHelper.screenName(element, screen);
    }

    public String getCurrentTabKey() {
        // Key of the current page, or null without a pager or with a position outside
        // visibleTabKeys; the tab-state queries compare against it.
        if ((pager != null) && (visibleTabKeys != null)) {
            int index = pager.getCurrentItem();
            if ((index >= 0) && (index < visibleTabKeys.size())) return visibleTabKeys.get(index);
        }
        return null;
    }

    // arguments for the pager fragment of the tab
    public ElementMarksArgs.FilesParams buildTabArgs(String tabKey, Bundle bundle) {
        // Reads a tab's start parameters from a bundle into FilesParams: search, scroll target and
        // push flag for messages, message ids for the feed, reminder, folder and start mark for
        // marks, folder mode, element and urls for files. Feed and files keys count only while
        // enabled; an unknown or disabled key, or a null element, gives null.
        if ((element == null) || (tabKey == null)) return null;

        String elementKey = Element.buildKey(element);
        boolean isUser = element instanceof ContactInfo;
        boolean messages = tabKey.equals("messages_tab");
        boolean feed = feedEnabled ? tabKey.equals("feed_tab") : false;
        boolean files = publicFilesEnabled ? tabKey.equals("public_files_tab") : false;
        boolean marks = tabKey.equals("marks_tab");
        boolean info = tabKey.equals("info_tab");

        ElementMarksArgs.FilesParams args;
        if (messages) {
            args = new ElementMarksArgs.FilesParams();
            args.elementKey = elementKey;
            args.messagesSearch = BundleUtils.getString(bundle, "messages_start_search_string", "");
            args.scrollToTyping = BundleUtils.getBoolean(bundle, "need_to_scroll_type_msg", false);
            String scrollKey = BundleUtils.getString(bundle, "msg_to_scroll_to_on_start", "");
            boolean fromPush = BundleUtils.getBoolean(bundle, "bundle_param_from_push", false);
            // The scroll target is a key parsed into two ids; it is used when either is positive,
            // id as message number and ownerId as serial.
            Logger.ElementId messageId = Element.parseId(scrollKey);
            if ((messageId.id > 0) || (messageId.ownerId > 0)) {
                args.scrollMsgNumId = messageId.id;
                args.scrollMsgSerId = messageId.ownerId;
            }
            args.scrollFromMark = BundleUtils.getBoolean(bundle, "scroll_to_msg_from_mark", false);
            args.tabKey = "messages_tab";
            args.fromPush = fromPush;
        }
        else if (feed) {
            args = new ElementMarksArgs.FilesParams();
            args.elementKey = elementKey;
            args.forumMsgSerId = BundleUtils.getInt(bundle, "forum_msg_ser_id", -1);
            args.forumMsgNumId = BundleUtils.getInt(bundle, "forum_msg_num_id", -1);
            args.forumRootSerId = BundleUtils.getInt(bundle, "forum_msg_root_ser_id", -1);
            args.forumRootNumId = BundleUtils.getInt(bundle, "forum_msg_root_num_id", -1);
            args.forumSearch = BundleUtils.getString(bundle, "forums_start_search_string", "");
            args.scrollFromMark = BundleUtils.getBoolean(bundle, "scroll_to_msg_from_corresponding_mark", false);
            args.tabKey = "feed_tab";
            args.fromPush = BundleUtils.getBoolean(bundle, "bundle_param_from_push", false);
        }
        else if (marks) {
            args = new ElementMarksArgs.FilesParams();
            args.elementKey = elementKey;
            args.reminderToOpen = BundleUtils.getString(bundle, "marks_try_open_reminder", "");
            args.marksSearch = BundleUtils.getString(bundle, "marks_search_string", "");
            args.marksFolderId = BundleUtils.getInt(bundle, "marks_folder_id", -1);
            args.startMarkIncrementId = BundleUtils.getInt(bundle, "start_mark_increment_id", -1);
            args.startMarkSerId = BundleUtils.getInt(bundle, "start_mark_ser_id", -1);
            args.startMarkNumId = BundleUtils.getInt(bundle, "start_mark_num_id", -1);
            args.tabKey = "marks_tab";
            args.fromPush = BundleUtils.getBoolean(bundle, "bundle_param_from_push", false);
        }
        else if (info) {
            args = new ElementMarksArgs.FilesParams();
            args.elementKey = elementKey;
            args.tabKey = "info_tab";
        }
        else if (files) {
            args = new ElementMarksArgs.FilesParams();
            args.elementKey = elementKey;
            // Files default to folder mode 1 here; launchFragment then writes its own chosen mode
            // into these params.
            args.folderMode = BundleUtils.getInt(bundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 1);
            // Only user pages resolve a files element, and only from a key whose two ids are both
            // positive.
            if (isUser) {
                Logger.ElementId elementId = Element.parseId(BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
                Element filesElement = null;
                if ((elementId != null) && (elementId.ownerId > 0) && (elementId.id > 0)) {
                    filesElement = ContactInfoFactory.getElement(elementId.id, elementId.ownerId);
                }
                args.filesElement = filesElement;
            }
            args.webdavStartUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            args.webdavCurrentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            args.webdavTopParentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
            args.tabKey = "public_files_tab";
        }
        else return null;

        return args;
    }

    public androidx.fragment.app.FragmentManager getFragmentManager() {
        // Asks the provider until it returns a manager and caches that; while the provider gives
        // null it is asked again on each call.
        if ((fragmentManager == null) && (fragmentManagerProvider != null)) {
            fragmentManager = fragmentManagerProvider.getFragmentManager();
        }
        return fragmentManager;
    }

    public Rect getSearchRect() {
        // Global visible rectangle of the search panel, or null while it is hidden.
        if (isSearchVisible()) {
            Rect rect = new Rect();
            searchContainer.getGlobalVisibleRect(rect);
            return rect;
        }
        return null;
    }

    // true if the current fragment consumed the back action
    public boolean isCurrentFragmentBusy() {
        // goBack treats a files or marks fragment reporting isPersistent() as consuming back, so
        // the pager does not move.
        BaseFragment fragment = (BaseFragment) findCurrentFragment(true);
        if (fragment == null) return false;

        if (fragment instanceof OtherUserPublicFilesFragment) return ((OtherUserPublicFilesFragment)fragment).isPersistent();
        if (fragment instanceof OneElementMarksFragment) return ((OneElementMarksFragment)fragment).isPersistent();
        if (fragment instanceof OtherUserMarksFragment) return ((OtherUserMarksFragment)fragment).isPersistent();
        return false;
    }

    public void setHeaderViews(LinearLayout headerRow, ImageView elementIconView, ImageView userAvatarView,
            ImageView userAvatarOverlayView, ImageView alarmIconView, ImageView typingIconView,
            LinearLayout headerContainer, LinearLayout infoRow, LinearLayout subtitleRow, TextView titleText,
            TextView subtitleText) {
        // Until these are set, updateHeader returns without drawing.
        this.headerRow = headerRow;
        this.elementIconView = elementIconView;
        this.userAvatarView = userAvatarView;
        this.userAvatarOverlayView = userAvatarOverlayView;
        this.alarmIconView = alarmIconView;
        this.typingIconView = typingIconView;
        this.headerContainer = headerContainer;
        this.infoRow = infoRow;
        this.subtitleRow = subtitleRow;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    // setup pager and tab layout (usePager), custom tab bar (useCustomTabs) or tab host
    public void setupTabs(final ArrayList<String> keys, final int pagerIndex) {
        // The first pager call creates the adapter, listeners and history and builds the tab row
        // from tabLayoutKeys, marking a tab available when its key is a visible page. Later calls,
        // made by refresh when the feed appears or disappears, post a rebuild with the new keys
        // and then move to pagerIndex. Without the pager it builds a custom bar or a tab host with
        // fixed tab sets.
        if (usePager) {
            if ((pager == null) || (tabLayout == null)) return;

            if (pagerAdapter == null) {
                pagerAdapter = new ElementMarksArgs(activity.getSupportFragmentManager(), activity.getLifecycle(), activity,
                        isCurrentUser(), publicFilesEnabled, feedEnabled, !ElementRegistry.isTablet(),
                        tabSettings, visibleTabKeys);
                pager.setAdapter(pagerAdapter);

                // Every selection change repaints the tab colors.
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        updateTabColors();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        updateTabColors();
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        updateTabColors();
                    }
                });

                // History is parsed from the saved state string; an absent or empty one starts an
                // empty stack.
                pageHistory = StringUtils.parseIntStack(savedHistoryState);
                if ((pageHistory == null) || (pageHistory.size() == 0)) pageHistory = new Stack<Integer>();
                pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int pos) {
                        // Pushes the previously shown position while recording. Example from a
                        // fresh start: pages 0, then 2, then 1 leave history -1, 0, 2; goBack
                        // returns to 2, then 0, and the third goBack pops -1 and reports false.
                        if (recordHistory) pageHistory.push(pendingTabIndex);
                        else recordHistory = true;

                        pendingTabIndex = pos;
                        // The tab row holds tabLayoutKeys, the pages visibleTabKeys: the tab is found by the page's key.
                        tabLayout.selectTab(tabLayout.getTabAt(tabLayoutKeys.indexOf(visibleTabKeys.get(pos))));

                        resetCurrentFragment();
                        updateTabColors();
                        activity.refreshMenu(true);
                    }
                });

                // Keeps every page but the current one alive: count minus one, taken from keys
                // when given. ViewPager2 rejects limits below 1 other than its default, hence the
                // guard.
                int offscreenCount = (visibleTabKeys.size() - 1);
                if (keys != null) offscreenCount = (keys.size() - 1);
                if (offscreenCount > 0) pager.setOffscreenPageLimit(offscreenCount);

                // A restored history already holds the pages left before the restored one, so the
                // first selection (the restored page itself) pushes nothing.
                recordHistory = pageHistory.isEmpty();

                // Element pages, not user pages, give every tab weight 1 so the tabs share the row
                // equally.
                boolean stretch = !isCurrentUser();

                tabLayout.removeAllTabs();
                if ((tabLayoutKeys != null) && (tabLayoutKeys.size() > 0)) {
                    boolean forUser = false;
                    for (int i = 0; i < tabLayoutKeys.size(); i++) {
                        TabLayout.Tab tab = tabLayout.newTab();
                        // forUser becomes true on another user's page and stays true for the rest
                        // of the loop.
                        if ((element != null) && (element instanceof ContactInfo) && (element.getId() != AccountHelper.getCurrentUserId())) {
                            forUser = true;
                        }

                        String tabKey = tabLayoutKeys.get(i);
                        boolean available = (tabKey == null) ? false : visibleTabKeys.contains(tabKey);
                        // Unavailable tabs still get a view but no click handler from
                        // setupTabClick.
                        tab.setCustomView(pagerAdapter.buildTabView(tabKey, forUser, available));

                        setupTabClick(tabKey, tab);

                        tabLayout.addTab(tab);
                    }
                }

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)tabLayout.getLayoutParams();
                // The tab row height comes from the adapter.
                layoutParams.height = pagerAdapter.tabHeight;
                tabLayout.setLayoutParams(layoutParams);

                if (stretch) {
                    for (int tabIndex = 0; tabIndex < tabLayout.getTabCount(); tabIndex++) {
                        // Reaches into TabLayout's first child, the strip holding the tab views,
                        // to set each tab's weight.
                        LinearLayout rootView = (LinearLayout) tabLayout.getChildAt(0);
                        LinearLayout tabContainer = (LinearLayout) rootView.getChildAt(tabIndex);

                        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) tabContainer.getLayoutParams();
                        layoutParams1.weight = 1;

                        tabContainer.setLayoutParams(layoutParams1);
                    }
                }
            }
            else {
                // adapter already exists: rebuild tabs for the new set of keys
                BaseActivity.postToActivityUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the activity's UI thread; keys replaces the visible tabs, and
                        // availability is checked against keys, falling back to visibleTabKeys
                        // when keys is null.
                        pagerAdapter.setFeedEnabled(feedEnabled);
                        pagerAdapter.setVisibleTabs(keys);
                        pagerAdapter.notifyDataSetChanged();

                        int offscreenCount = (visibleTabKeys.size() - 1);
                        if (keys != null) offscreenCount = (keys.size() - 1);
                        if (offscreenCount > 0) pager.setOffscreenPageLimit(offscreenCount);

                        // Recording is turned on, so the coming move to pagerIndex pushes the
                        // previous page.
                        recordHistory = true;

                        boolean stretch = !isCurrentUser();

                        tabLayout.removeAllTabs();
                        if ((tabLayoutKeys != null) && (tabLayoutKeys.size() > 0)) {
                            boolean forUser = false;
                            for (int i = 0; i < tabLayoutKeys.size(); i++) {
                                TabLayout.Tab tab = tabLayout.newTab();
                                if ((element != null) && (element instanceof ContactInfo) && (element.getId() != AccountHelper.getCurrentUserId())) {
                                    forUser = true;
                                }

                                String tabKey = tabLayoutKeys.get(i);
                                boolean available;
                                if (tabKey == null) {
                                    available = false;
                                } else {
                                    ArrayList<String> shownKeys = keys;
                                    if (shownKeys == null) shownKeys = visibleTabKeys;
                                    available = shownKeys.contains(tabKey);
                                }
                                tab.setCustomView(pagerAdapter.buildTabView(tabKey, forUser, available));

                                setupTabClick(tabKey, tab);

                                tabLayout.addTab(tab);
                            }
                        }

                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)tabLayout.getLayoutParams();
                        layoutParams.height = pagerAdapter.tabHeight;
                        tabLayout.setLayoutParams(layoutParams);

                        if (stretch) {
                            for (int tabIndex = 0; tabIndex < tabLayout.getTabCount(); tabIndex++) {
                                LinearLayout rootView = (LinearLayout) tabLayout.getChildAt(0);
                                LinearLayout tabContainer = (LinearLayout) rootView.getChildAt(tabIndex);

                                LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) tabContainer.getLayoutParams();
                                layoutParams1.weight = 1;

                                tabContainer.setLayoutParams(layoutParams1);
                            }
                        }

                        // After the tabs are rebuilt the adapter refreshes them and the pager
                        // moves to pagerIndex, which refresh computed for the edited key list.
                        pagerAdapter.refreshTabs();
                        pager.setCurrentItem(pagerIndex);
                    }
                });
            }
        }
        else if (useCustomTabs) {
            // Custom bar: each tab is created through the factory with the shared click listener,
            // titles go into tabKeys in the same order, and the first tab is selected.
            if (tabsContainer != null) tabsContainer.setVisibility(View.VISIBLE);
            if (tabsScroll != null) tabsScroll.setVisibility(View.VISIBLE);
            tabsController = new TabBar();
            int selectColor = ResourceUtils.getColor(activity, R.color.colorTabSelected), color = ResourceUtils.getColor(activity, R.color.colorPrimary);
            tabsController.init(StringUtils.orDefault(tagSuffix, "?") + "_tabs", activity, tabsContainer, tabsScroll, 1, selectColor, color);

            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) return;

                    final String tagClicked = (String)v.getTag();
                    if (tagClicked == null) return;

                    // Any click other than the user files tab with common files enabled launches
                    // its fragment by title directly.
                    if ((!FeatureFlags.isCommonFilesEnabled()) || (!tagClicked.equals(
                            StringUtils.getString(activity, R.string.action_public_files_with_user)))) {
                        launchFragment(tagClicked, null, false);
                        return;
                    }

                    Element contactInfo = isCurrentUser() ? element : null;
                    int userId = (contactInfo != null) ? contactInfo.getId() : -1;

                    boolean hasContact = (contactInfo != null);
                    boolean isMine = hasContact && (userId == AccountHelper.getCurrentUserId());
                    if (!hasContact) return;

                    // The files tab shows a themed popup from the files menu resource: upload,
                    // create folder and downloads are hidden, and the folder entries get titles or
                    // are hidden under conditions like those of buildMenuItem.
                    ContextThemeWrapper themedContext = new ContextThemeWrapper(activity, R.style.MainMenuPopupStyle);
                    PopupMenu popup = new PopupMenu(themedContext, v, Gravity.END);
                    popup.getMenuInflater().inflate(R.menu.webdav_public_files_top_menu, popup.getMenu());
                    Menu menu = popup.getMenu();

                    MenuItem menuItem = menu.findItem(R.id.action_webdav_upload_file);
                    if (menuItem != null) menuItem.setVisible(false);

                    MenuItem menuItem1 = menu.findItem(R.id.action_webdav_create_folder);
                    if (menuItem1 != null) menuItem1.setVisible(false);

                    MenuItem menuItem2 = menu.findItem(R.id.action_webdav_show_all_downloads);
                    if (menuItem2 != null) menuItem2.setVisible(false);

                    MenuItem miUserFiles = menu.findItem(R.id.action_webdav_files_with_user);
                    // On one's own page the shared item keeps its resource title and the user
                    // files item is hidden.
                    if ((miUserFiles != null) && !isMine) {
                        miUserFiles.setTitle(String.format("Общие файлы с \"%s\"", getElementName(ContactInfoFactory.getElement(userId, ContactInfoFactory.USER_TYPE))));
                    }

                    MenuItem miUserFiles1 = menu.findItem(R.id.action_webdav_user_files);
                    if (miUserFiles1 != null) {
                        boolean visible = !isMine;
                        if (visible) miUserFiles1.setTitle(String.format("Файлы \"%s\"", getElementName(ContactInfoFactory.getElement(userId, ContactInfoFactory.USER_TYPE))));
                        miUserFiles1.setVisible(visible);
                    }

                    MenuItem miBy = menu.findItem(R.id.action_webdav_files_of_user_main_section);
                    if (miBy != null) {
                        ContactInfo user = (ContactInfo)ContactInfoFactory.getElement(userId, ContactInfoFactory.USER_TYPE);
                        Element parent;
                        boolean visible;
                        if ((user != null) && ((parent = user.parentElement) != null) &&
                                BaseActivity.canAccessElement(parent.getId(), parent.getType())) {
                            miBy.setTitle(String.format("Файлы отдела \"%s\"", parent.getName()));
                            visible = true;
                        }
                        else visible = false;
                        miBy.setVisible(visible);
                    }

                    MenuItem miMy = menu.findItem(R.id.action_webdav_files_of_my_user_main_section);
                    if (miMy != null) {
                        ContactInfo myUser = AccountHelper.getMyAccount();
                        Element parent;
                        boolean visible;
                        if ((myUser != null) && ((parent = myUser.parentElement) != null) &&
                                BaseActivity.canAccessElement(parent.getId(), parent.getType())) {
                            miMy.setTitle(String.format("Файлы отдела \"%s\"", parent.getName()));
                            visible = true;
                        }
                        else visible = false;
                        miMy.setVisible(visible);
                    }

                    MenuItem miRoot = menu.findItem(R.id.action_webdav_files_of_root_element);
                    if (miRoot != null) {
                        Element rootOrg = ElementTypes.getRootElement();
                        boolean visible;
                        if (rootOrg != null) {
                            miRoot.setTitle(String.format("Файлы %s \"%s\"",
                                    (!AppSettings.isEnterpriseMode() && !AppSettings.isCommunityMode()) ? "организации" : "сообщества",
                                    rootOrg.getName()));
                            visible = true;
                        }
                        else visible = false;
                        miRoot.setVisible(visible);
                    }

                    MenuItem miMy1 = menu.findItem(R.id.action_webdav_files_of_my_user);
                    if (miMy1 != null) {
                        boolean visible = false;
                        if (AccountHelper.getMyAccount() != null) {
                            miMy1.setTitle("Мои файлы");
                            visible = true;
                        }
                        miMy1.setVisible(visible);
                    }

                    ViewUtils.styleMenu(menu, activity);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            if (menuItem != null) {
                                int itemId = menuItem.getItemId();
                                int mode;
                                // Only the shared (mode 2) and user (mode 3) items act. When the
                                // files page is already current its fragment switches mode in
                                // place; otherwise the page is launched with that mode.
                                if (itemId == R.id.action_webdav_files_with_user) mode = 2;
                                else if (itemId == R.id.action_webdav_user_files) mode = 3;
                                else mode = -1;
                                if (mode < 0) return true;

                                if (isPublicFilesTabActive()) {
                                    BaseFragment fragment = (BaseFragment)getCurrentFragment();
                                    if ((fragment != null) && (fragment instanceof OtherUserPublicFilesFragment)) {
                                        ((OtherUserPublicFilesFragment)fragment).notifyElementChanged(mode, null, null, null, null);
                                        return true;
                                    }
                                }

                                HashMap<String, String> params = new HashMap<>();
                                params.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
                                launchFragment(tagClicked, params, false);
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            };

            final TabViewFactory factory = prepareTabFactory();

            String tabName;

            // User pages get messages, forum, optional files, marks and info; other elements start
            // with a messages tab added through addTabWithVisibility, then forums, optional files
            // and marks.
            if (isUserElement(element)) {
                tabName = StringUtils.getString(activity, R.string.action_messages_with_user);
                tabsController.addTab(tabName, onClick, factory);
                tabKeys.add(tabName);

                tabName = StringUtils.getString(activity, R.string.action_forum_with_user);
                tabsController.addTab(tabName, onClick, factory);
                tabKeys.add(tabName);

                if (publicFilesEnabled) {
                    tabName = StringUtils.getString(activity, R.string.action_public_files_with_user);
                    tabsController.addTab(tabName, onClick, factory);
                    tabKeys.add(tabName);
                }

                tabName = StringUtils.getString(activity, R.string.action_marks_with_user);
                tabsController.addTab(tabName, onClick, factory);
                tabKeys.add(tabName);

                tabName = StringUtils.getString(activity, R.string.action_other_user_info);
            }
            else {
                tabName = StringUtils.getString(activity, R.string.action_element_messages);
                tabsController.addTabWithVisibility(tabName, onClick, factory, true, false);
                tabKeys.add(tabName);

                tabName = StringUtils.getString(activity, R.string.action_element_forums);
                tabsController.addTab(tabName, onClick, factory);
                tabKeys.add(tabName);

                if (publicFilesEnabled) {
                    tabName = StringUtils.getString(activity, R.string.action_element_public_files);
                    tabsController.addTab(tabName, onClick, factory);
                    tabKeys.add(tabName);
                }

                tabName = StringUtils.getString(activity, R.string.action_element_marks);
                tabsController.addTab(tabName, onClick, factory);
                tabKeys.add(tabName);

                tabName = StringUtils.getString(activity, R.string.action_element_info);
            }
            // The info tab is appended last for both kinds of page.
            tabsController.addTab(tabName, onClick, factory);
            tabKeys.add(tabName);

            tabsController.layoutTabs();

            tabsController.selectTab(0);
        }
        else {
            // Tab host: like the custom bar but without a files tab; the element messages tab gets
            // a dimmed icon, widths are spread by updateTabsWidth, and tab changes launch
            // fragments unless invalidateTab set suppressTabChange.
            if (tabsContainer != null) tabsContainer.setVisibility(View.GONE);
            if (tabsScroll != null) tabsScroll.setVisibility(View.GONE);
            if (tabHost != null) {
                tabHost.setup();
                tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);
                String infoTitle;
                if (isUserElement(element)) {
                    addTab(StringUtils.getString(activity, R.string.action_messages_with_user), "@drawable;vmg_empty;vmg_new_messages");
                    addTab(StringUtils.getString(activity, R.string.action_forum_with_user), "@drawable;vmg_empty;vmg_forums_white");
                    addTab(StringUtils.getString(activity, R.string.action_marks_with_user), "@drawable;vmg_empty;vmg_flag_important");
                    infoTitle = StringUtils.getString(activity, R.string.action_other_user_info);
                } else {
                    addTabWithIcon(StringUtils.getString(activity, R.string.action_element_messages), "@drawable;vmg_empty;vmg_new_messages", false);
                    addTab(StringUtils.getString(activity, R.string.action_element_forums), "@drawable;vmg_empty;vmg_forums_white");
                    addTab(StringUtils.getString(activity, R.string.action_element_marks), "@drawable;vmg_empty;vmg_flag_important");
                    infoTitle = StringUtils.getString(activity, R.string.action_element_info);
                }
                addTab(infoTitle, "@drawable;vmg_empty;vmg_tabs_info");
                updateTabsWidth();
                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabId) {
                        if (!suppressTabChange) {
                            launchFragment(tabId, null, false);
                        } else {
                            suppressTabChange = false;
                        }
                    }
                });
            }
            else Logger.warn("OERC", tagSuffix + "initTabs !!! no tab host !!!");
        }
    }

    // update all aspects of the activity: header, tab badges and the set of tabs
    public void refresh() {
        // Does nothing before setReady(true). Updates the header, each tab badge and the options
        // menu, then compares feed availability with element.hasForum(); on a change it edits
        // visibleTabKeys and rebuilds the tabs through setupTabs, shifting the current index to
        // follow the edit.
        if (!ready) return;

        ElementRegistry.logElement(element);
        updateHeader(owner);

        updateMessagesTab();
        invalidateForumTab();
        updatePageOptions();
        invalidateMarksTab();
        invalidateInfoTab();

        boolean oldFeedEnabled = feedEnabled;
        feedEnabled = element.hasForum();

        if (feedEnabled != oldFeedEnabled) {
            int tabIndex = pager.getCurrentItem();

            // The feed page sits at position 1 on user pages, after messages, and at 0 otherwise.
            int userIndex = isCurrentUser() ? 1 : 0;

            String activeKey = visibleTabKeys.get(tabIndex);    // current active tab
            boolean isFeedTabActive = ((activeKey != null) && (activeKey.equals("feed_tab")));

            // Example on a user page with messages, feed, marks and info, showing marks at index
            // 2: losing the feed removes it and the index becomes 1, still marks; had the feed
            // been showing, the pager goes to 0. Gaining the feed inserts it at 1 and moves
            // indexes from 1 up by one.
            visibleTabKeys.remove("feed_tab");
            if (!feedEnabled) {
                if (isFeedTabActive) tabIndex = 0; else tabIndex--;
            }
            else {
                visibleTabKeys.add(userIndex, "feed_tab");
                if (tabIndex >= userIndex) tabIndex++;
            }
            setupTabs(visibleTabKeys, tabIndex);
        }
    }

    // update header icons, title and subtitle
    public void updateHeader(Object owner) {
        // Requires every header view from setHeaderViews and an element. Sets and measures the
        // element icon so updateHeaderIcons can grow the shared icon size to the avatar's, writes
        // title and subtitle, schedules the timed refresh from the header info and sizes the
        // header container to the resulting width.
        if ((elementIconView == null) || (userAvatarView == null) || (userAvatarOverlayView == null)
                || (alarmIconView == null) || (typingIconView == null) || (titleText == null) || (subtitleText == null)) return;

        if (element == null) return;

        Drawable drawable = Element.getIcon(element);
        elementIconView.setImageDrawable(drawable);

        elementIconView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int iconHeight = elementIconView.getMeasuredHeight();
        int iconWidth = elementIconView.getMeasuredWidth();

        Point bmpSize = updateHeaderIcons(element, typingIconView, userAvatarView, userAvatarOverlayView, elementIconView, alarmIconView, iconWidth, iconHeight, owner);

        int bmpWidth = bmpSize.x;

        // setTitle
        String elementName = getElementName(element);
        titleText.setText(elementName);

        // setSubTitle
        ContactInfo.HeaderInfo info = getHeaderInfo(element);
        String text = info.text;
        // Timed refresh runs only while needsStatusRefresh() is true and the header info gives a nonzero
        // period.
        scheduleRefresh(needsStatusRefresh(), info.refreshSeconds);
        subtitleText.setText(text);

        if (headerContainer != null) {
            // Fresh params each time: the width is overwritten by the icon width and the height
            // fills the parent.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.width = bmpWidth;
            headerContainer.setLayoutParams(params);
        }
    }

    // update tab for forums (count badge)
    public void invalidateForumTab() {
        // Runs only while the feed exists. The badge shows the marked total: with nothing unread
        // it is drawn statically with badge colors, with something unread the animation target 333
        // is switched on instead, and a total of zero hides it.
        if (!feedEnabled) return;

        View view = null;

        if (usePager) {
            if (tabLayout != null) {
                int index = tabLayoutKeys.indexOf("feed_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) view = tab.getCustomView();
            }
        } else if (tabHost != null) {
            int tabPage = isUserElement(element) ? R.string.action_forum_with_user : R.string.action_element_forums;
            view = getTabView(tabKeys.indexOf(activity.getResources().getString(tabPage)));
        }
        if (view == null) {
            Logger.warn("OERC", "invalidateForumTab !!! no tab host !!!");
            return;
        }

        forumTabLayout = (RelativeLayout)view.findViewById(R.id.tabWithNumberRelativeLayout);
        forumTabCount = (TextView)view.findViewById(R.id.tabWithNumberCountText);
        if (forumTabBadge == null) forumTabBadge = new BadgeHolder();
        forumTabBadge.badge = forumTabLayout;
        forumTabBadge.counter = forumTabCount;
        forumTabBadge.tag = "OERC.ELEMENT_TAB_FORUM_TAG";
        forumTabBadge.owner = element;

        int total = ElementCounter.getMarkedTotal(element, true);
        boolean showCount = (ElementCounter.getUnreadTotal(element, true) > 0);

        if (total <= 0) {
            if (forumTabLayout != null) forumTabLayout.setVisibility(View.GONE);
            ViewAnimations.updateTarget(333, forumTabBadge, false, "oneElementForumsTab", owner);
            if (forumTabCount != null) forumTabCount.setText("");
        } else {
            String text = String.valueOf(total);

            if (text.length() == 0) {
                ViewAnimations.updateTarget(333, forumTabBadge, false, "oneElementForumsTab", owner);
                if (forumTabLayout != null) forumTabLayout.setVisibility(View.GONE);
            } else {
                if (forumTabCount != null) forumTabCount.setText(text);
                if (showCount) {
                    ViewAnimations.updateTarget(333, forumTabBadge, true, "oneElementForumsTab", owner);
                } else {
                    ViewAnimations.updateTarget(333, forumTabBadge, false, "oneElementForumsTab", owner);

                    // Static look: fixed text color and a badge background, sized to the text by
                    // fitBadge.
                    forumTabCount.setTextColor(BaseActivity.BADGE_TEXT_COLOR);

                    DrawableHelper.setBackground(forumTabLayout,
                            new ColorTint.BadgeDrawable(BaseActivity.BADGE_COLOR));
                    BaseActivity.fitBadge(forumTabLayout, forumTabCount, false);
                    if (forumTabLayout != null) forumTabLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // favorite, flag and alarm icons of the marks tab
    public void invalidateMarksTab() {
        // Sets the marks tab icon from buildHeaderBadgeSpec, plus a separate animated clock image
        // when the element has alerts.
        View view = null;

        if (usePager) {
            if (tabLayout != null) {
                int index = tabLayoutKeys.indexOf("marks_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) view = tab.getCustomView();
            }
        } else if (tabHost != null) {
            int tabPage = isUserElement(element) ? R.string.action_marks_with_user : R.string.action_element_marks;
            view = getTabView(tabKeys.indexOf(activity.getResources().getString(tabPage)));
        } else {
            Logger.warn("OERC", "invalidateMarksTab !!! no tab host !!!");
        }
        if (view == null) return;

        ImageView imgView = (ImageView)view.findViewById(R.id.tabWithNumberIndicatorImg);
        if (imgView != null) {
            // The star is enabled for flag states in FAVORITE_STATES; count stays -1 without an
            // element so the spec draws the empty clock.
            boolean active = (element != null) ? Element.FAVORITE_STATES.contains(element.getFlagState()) : false;
            int count = -1;
            if (element != null) count = element.getAlertCount(0);
            String specifier = buildHeaderBadgeSpec(active, count, (element != null) ? element.getFlagId() : 0);

            boolean hasAlarm = (count > 0);
            ImageView alarmImgView = (ImageView)view.findViewById(R.id.tabWithNumberAlarmImg);

            if (alarmImgView != null) {
                if (hasAlarm) {
                    float iconWidth = ResourceUtils.getIconSize().width;
                    float iconHeight = ResourceUtils.getIconSize().height;
                    ViewGroup.MarginLayoutParams relativeParams = (RelativeLayout.LayoutParams)alarmImgView.getLayoutParams();
                    // Margins scale with the icon size: 10/400 of its width on the left, 5/400 of
                    // its height at the bottom.
                    relativeParams.setMargins((int)(iconWidth * 10f / 400f), 0, 0, (int)(iconHeight * 5f / 400f));

                    alarmImgView.setLayoutParams(relativeParams);
                    alarmImgView.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_clock_color_scale=4.0f"));

                    // Animation id 111 under the key allMarksAlarmsIcon with the activity as
                    // owner; a non-negative result shows the clock.
                    if (ViewAnimations.updateTarget(111, alarmImgView, true, "allMarksAlarmsIcon", activity) >= 0) {
                        alarmImgView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ViewAnimations.updateTarget(111, alarmImgView, false, "allMarksAlarmsIcon", activity) == 0) {
                        alarmImgView.setPivotX(0f);
                        alarmImgView.setPivotY(0f);
                        alarmImgView.setRotation(0f);
                    }
                    alarmImgView.setVisibility(View.GONE);
                }
            }

            // The width undoes the spec's 0.64 narrowing of its base: half the icon width divided
            // by 0.64. Example: icon width 100 gives 50, then 78 after the division.
            int width = (int)((int)(ResourceUtils.getIconSize().width * 0.5f) / 0.64f);
            int height = (int)(ResourceUtils.getIconSize().height * 0.5f);

            ViewUtils.setSize(imgView, width, height);

            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
            imgView.setImageDrawable(ResourceUtils.getDrawable(specifier));
        }
    }

    // update tab for messages (count badge)
    public void updateMessagesTab() {
        // User pages only. Shows the getUnreadCount(1) value through animation target 333 and
        // hides the badge at zero; views are re-read from the current tab each time so a rebuilt
        // tab row is followed.
        if (!isUserElement(element)) return;

        View view = null;

        if (usePager) {
            if (tabLayout != null) {
                int index = tabLayoutKeys.indexOf("messages_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) view = tab.getCustomView();
            }
        } else if (tabHost != null) {
            view = getTabView(tabKeys.indexOf(activity.getResources().getString(R.string.action_messages_with_user)));
        } else {
            Logger.warn("OERC", "invalidateMessagesTab !!! no tab host !!!");
        }
        if (view == null) return;

        messagesTabLayout = (RelativeLayout)view.findViewById(R.id.tabWithNumberRelativeLayout);
        messagesTabCount = (TextView)view.findViewById(R.id.tabWithNumberCountText);
        if (messagesTabBadge == null) messagesTabBadge = new BadgeHolder();
        messagesTabBadge.badge = messagesTabLayout;
        messagesTabBadge.counter = messagesTabCount;
        messagesTabBadge.tag = "OERC.ELEMENT_TAB_MESSAGES_TAG";
        messagesTabBadge.owner = element;

        int totalEvents = element.getUnreadCount(1);
        if (totalEvents <= 0) {
            if (messagesTabLayout != null) messagesTabLayout.setVisibility(View.GONE);
            ViewAnimations.updateTarget(333, messagesTabBadge, false, "oneElementMessagesTab", owner);
            if (messagesTabCount != null) messagesTabCount.setText("");
        } else {
            String text = String.valueOf(totalEvents);

            if (messagesTabCount != null) messagesTabCount.setText(text);
            if (text.length() == 0) {
                ViewAnimations.updateTarget(333, messagesTabBadge, false, "oneElementMessagesTab", owner);
                if (messagesTabLayout != null) messagesTabLayout.setVisibility(View.GONE);
            } else {
                ViewAnimations.updateTarget(333, messagesTabBadge, true, "oneElementMessagesTab", owner);
            }
        }
    }

    // style of the action button (once) and its visibility
    public void updateActionButton() {
        // The first call styles the button once: green filled rounded background, bold white text
        // and 20dp by 5dp padding, hides the container and makes both button and container open
        // the element through BaseActivity.openApplication. Every call then shows the container
        // only for subscribed channels.
        if (!actionsInitialized) {
            if ((actionContainer != null) && (actionButton != null)) {
                Drawable background = ResourceUtils.loadDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
                if (background != null) {
                    // The background is copied and mutated so that setting its color leaves the
                    // shared resource drawable unchanged; the cast requires the resource to be a
                    // GradientDrawable.
                    Drawable copy = background.getConstantState().newDrawable().mutate();
                    DrawableHelper.setBackground(actionButton, copy);
                    Drawable tinted = actionButton.getBackground().getConstantState().newDrawable().mutate();
                    ((GradientDrawable) tinted).setColor(Color.parseColor("#00B300"));
                    DrawableHelper.setBackground(actionButton, tinted);
                }
                int padding = ViewUtils.dpToPx(5f, activity);
                ViewUtils.applyTextStyle(actionButton, activity);
                actionButton.setTextColor(Color.parseColor("#FFFFFF"));
                ViewUtils.setTextSize(actionButton, DeviceScale.getTextScale());
                actionButton.setTypeface(actionButton.getTypeface(), Typeface.BOLD);
                actionButton.setPadding(padding * 4, padding, padding * 4, padding);
                actionContainer.setVisibility(View.GONE);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (BaseActivity.isActivityAlive(activity)) {
                            BaseActivity.openApplication(element, activity);
                        }
                    }
                };
                actionButton.setOnClickListener(listener);
                actionContainer.setOnClickListener(listener);
            }
            actionsInitialized = true;
        }
        if (actionContainer != null) {
            boolean channel = isChannelElement();
            boolean visible = channel ? ForumAccess.isSubscribed(element) : channel;
            actionContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Forwards to the host's listener when one was given.
        if (externalClickListener != null) {
            externalClickListener.onClick(view);
        }
    }

    // select the tab corresponding to the fragment name
    public void invalidateTab(String name) {
        // Called from fragment string events. Selects the tab whose title matches the fragment
        // name, unless the name already starts with the current tag. The tab host path sets
        // suppressTabChange so the change listener does not launch the fragment again. Nothing
        // happens without a tab host, even when the custom bar is in use.
        if (tabHost != null) {
            String current = StringUtils.orDefault(useCustomTabs ? tabsController.getSelectedTag() : tabHost.getCurrentTabTag(), "");
            if ((name != null) && !name.startsWith(current)) {
                String key = findTabKey(name);
                if (key.length() > 0) {
                    if (useCustomTabs) {
                        if (tabsController != null) tabsController.selectTabByTag(key);
                    } else {
                        suppressTabChange = true;
                        tabHost.setCurrentTabByTag(key);
                    }
                }
            }
        }
        else Logger.warn("OERC", String.format("invalidateTab name=%s !!! no tab host !!!", StringUtils.orDefault(name, "(null)")));
    }

    // distribute screen width between tabs of the tab host
    public void updateTabsWidth() {
        // Measures each tab at its natural width and turns the widths into weights that fill the
        // screen. If some tab is wider than an even share, widths scale by screen / total, else
        // each gets the even share; the leftover, plus tabCount - 1, is spread one per tab, the
        // remainder going to the first tabs. Example: screen 1000, widths 200, 300, 100: the share
        // 333 exceeds 300, so each gets 333, used 999, leftover 1 + 2 = 3, giving 334 each.
        Logger.debug("OERC", ">tabs:elem");
        if (useCustomTabs) {
            if (tabsController != null) {
                tabsController.layoutTabs();
                return;
            }
            Logger.warn("OERC", tagSuffix + "invalidateTabsWidth !!! no tabsController !!!");
            return;
        }

        if (tabHost == null) {
            Logger.warn("OERC", tagSuffix + "invalidateTabsWidth !!! no tab host !!!");
            return;
        }

        ArrayList<Integer> widths = new ArrayList<>();
        int tabCount = tabHost.getTabWidget().getTabCount();
        int maxWidth = 0;
        int totalWidth = 0;
        for (int i = 0; i < tabCount; i++) {
            View child = tabHost.getTabWidget().getChildAt(i);
            int width;
            if (child != null) {
                child.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                width = child.getMeasuredWidth();
                if (width > maxWidth) maxWidth = width;
                totalWidth += width;
            } else {
                width = 0;
            }
            Logger.debug("OERC", String.format(">tabs:elem %d need %d", Integer.valueOf(i), Integer.valueOf(width)));
            widths.add(Integer.valueOf(width));
        }
        int screenWidth = getScreenWidth();
        Logger.debug("OERC", String.format(">tabs:elem max -> %d", Integer.valueOf(maxWidth)));
        Logger.debug("OERC", String.format(">tabs:elem screen - %d", Integer.valueOf(screenWidth)));
        Logger.debug("OERC", String.format(">tabs:elem total - %d", Integer.valueOf(totalWidth)));
        // When the natural total already equals the screen width, or is zero, the measured widths
        // are used as they are.
        if ((screenWidth != totalWidth) && (totalWidth > 0)) {
            float screen = screenWidth;
            float count = tabCount;
            float total = totalWidth;
            float average = screen / count;
            Logger.debug("OERC", String.format(">tabs:elem avwidth -> %d", Integer.valueOf((int) average)));
            // proportional widths when some tab is wider than the average
            boolean proportional = average < maxWidth;
            int usedWidth = 0;
            for (int i = 0; i < tabCount; i++) {
                float width = widths.get(i).intValue();
                int newWidth = (int) (proportional ? width * screen / total : average);
                usedWidth += newWidth;
                widths.set(i, newWidth);
            }
            int leftSpace = screenWidth - usedWidth + (tabCount - 1);
            if (leftSpace > 0) {
                float left = leftSpace;
                int perTab = (int) (left / count);
                int rest = leftSpace - perTab * tabCount;
                Logger.debug("OERC", String.format(">tabs:elem left sp=%d one=%d l=%d", Integer.valueOf((int) left),
                        Integer.valueOf(perTab), Integer.valueOf(rest)));
                for (int i = 0; i < tabCount; i++) {
                    int width = widths.get(i).intValue() + perTab;
                    if (rest > 0) {
                        width++;
                        rest--;
                    }
                    Logger.debug("OERC", String.format(">tabs:elem %d w -> %d", Integer.valueOf(i), Integer.valueOf(width)));
                    widths.set(i, width);
                }
            }
        }
        // Weights are the pixel widths and the weight sum is their total, so each tab takes its
        // computed share of the row.
        int weightSum = 0;
        for (int i = 0; i < tabCount; i++) {
            View child = tabHost.getTabWidget().getChildAt(i);
            if (child != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
                int width = widths.get(i);
                layoutParams.weight = width;
                weightSum += width;
                Logger.debug("OERC", String.format(">tabs:elem %d w f -> %d", Integer.valueOf(i), Integer.valueOf(width)));
                child.setLayoutParams(layoutParams);
            }
        }
        tabHost.getTabWidget().setWeightSum(weightSum);
    }

    // true if the header status of the user should be refreshed periodically
    public boolean needsStatusRefresh() {
        if ((element != null) && isUserElement(element)) {
            return ((ContactInfo)element).needsStatusUpdates();
        }
        return false;
    }

    public boolean isFeedTabActive() {
        // With the pager it compares the current page key, without it the host's StateCheck
        // decides; always false while the feed is disabled.
        if (!feedEnabled) return false;

        if (usePager) {
            if ((pager != null) && (visibleTabKeys != null)) return "feed_tab".equals(getCurrentTabKey());
            return false;
        }
        return (feedCheck != null) ? feedCheck.isActive() : false;
    }

    public boolean canMarkAllRead() {
        // Host callback only; false when it is absent.
        return (markAllReadCheck != null) ? markAllReadCheck.isActive() : false;
    }

    public boolean isInfoTabActive() {
        if (usePager) {
            if ((pager != null) && (visibleTabKeys != null)) return "info_tab".equals(getCurrentTabKey());
            return false;
        }
        return (infoCheck != null) ? infoCheck.isActive() : false;
    }

    public boolean isMarksTabActive() {
        if (usePager) {
            if ((pager != null) && (visibleTabKeys != null)) return "marks_tab".equals(getCurrentTabKey());
            return false;
        }
        return (marksCheck != null) ? marksCheck.isActive() : false;
    }

    public boolean isMessagesTabActive() {
        if (usePager) {
            // Messages count as active only on ContactInfo pages when the pager is used.
            if ((pager != null) && (visibleTabKeys != null) && isCurrentUser()) return "messages_tab".equals(getCurrentTabKey());
            return false;
        }
        return (messagesCheck != null) ? messagesCheck.isActive() : false;
    }

    public boolean isPublicFilesTabActive() {
        if (usePager) {
            // With the pager, true only while files are enabled and the files page is current.
            if ((pager != null) && (visibleTabKeys != null) && publicFilesEnabled) return "public_files_tab".equals(getCurrentTabKey());
            return false;
        }
        return (infoCheck != null) ? infoCheck.isActive() : false;
    }
}
