/*
 * Shows a single element, identified by a category id and an element id, as a paged screen of tabs
 * with a custom action-bar header and an options menu. onCreate sets the layout, then
 * setupFromBundle parses the launch bundle and loads the element. It also builds the per-tab
 * parameters and a string argument map, and hands them with a set of callbacks to a
 * OneElementController. After that, back presses, new intents, menu queries, search, activity
 * results and messages go first to that controller or to its current fragment. The controller
 * stays null until setup succeeds, so most methods check it and log through Logger.logMissing
 * rather than fail.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.adapters.ElementMarksArgs;
import app.jalrotix.DeviceScale;
import app.jalrotix.FilesPresenter;
import app.jalrotix.MarksRepresentationController;
import app.jalrotix.OneElementController;
import elements.ElementCounter;
import elements.ReadTracking;
import app.marks.BaseFragment;
import marks.ContactInfoFragment;
import app.marks.ElementFragment;
import app.marks.OneElementMarksFragment;
import app.marks.OneElementMessagesFragment;
import app.marks.OtherUserPublicFilesFragment;

import com.google.android.material.tabs.TabLayout;

import app.animation.ActivityResultHelper;
import app.animation.BundleUtils;
import app.animation.FeatureFlags;
import system.AppSettings;
import app.animation.MenuOption;
import app.animation.ViewUtils;

import model.ContactInfoFactory;
import model.Element;

import text.StringUtils;

import util.FlagUtils;
import util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.app_288000042592.utils.VerticalViewPager;

/**
 * Implements View.OnClickListener, but the header views built in invalidateActionBar are wired to
 * the controller, not to this activity's empty onClick.
 */
public class OneElementActivity extends BaseActivity implements View.OnClickListener {

    /**
     * выбранный идентификатор элемента или -1, если не выбран
     */
    private int elementId = -1;
    /**
     * выбранный идентификатор типа элемента или -1, если не выбран
     */
    private int categoryId = -1;


    /**
     * менеджер фрагментов активити
     */
    FragmentManager fragmentManager = null;
    /**
     * Assigned in setupFromBundle and read by selectPreviousPage; it is null until setup reaches
     * the layout lookup.
     */
    private ViewPager2 pager = null;
    /**
     * Set once setup succeeds and passed to the controller as its key. For example, categoryId 5
     * and elementId 42 give "one_element=5:42".
     */
    private String elementKey = "";
    /**
     * Written only by refreshElement. It stays null when the ids are invalid, and setupFromBundle
     * then finishes the activity.
     */
    private Element element = null;
    /**
     * Guards setupFromBundle so a second call does nothing. It turns true only after the
     * controller is built and the first fragment is launched.
     */
    private boolean initialized = false;

    /**
     * Null until setupFromBundle succeeds, so every reader below checks it first.
     */
    public OneElementController elementController;

    /**
     * Reloads the element from ContactInfoFactory when both ids are valid and clears it otherwise,
     * so the field never holds an element for a negative id.
     */
    private void refreshElement() {
        this.element = isElementValid() ? ContactInfoFactory.getElement(elementId, categoryId) : null;
    }

    /**
     * These three read helpers return a fixed default (false, -1 or "") for a null bundle, so
     * callers need no null check of their own.
     */
    private boolean readBoolParam(Bundle b, String key) {
        return b != null ? BundleUtils.getBoolean(b, key, false) : false;
    }

    private int readIntParam(Bundle b, String key) {
        return b != null ? BundleUtils.getInt(b, key, -1) : -1;
    }

    private String readStringParam(Bundle b, String key) {
        return b != null ? BundleUtils.getString(b, key, "") : "";
    }

    /**
     * Turns the launch bundle into the activity's state and builds the screen, once. A null bundle
     * leaves both ids at -1, which closes the activity. For categories other than the user type it
     * builds four FilesParams, stored in tabData under keys 0 to 3 (forum, public files, marks,
     * info), plus the full and short tab lists. For the user type, tabData and both lists stay
     * null and reach the controller that way.
     */
    private void setupFromBundle(Bundle b) {
        if(this.initialized){
            return;
        }
        // Reset before parsing, so a missing bundle leaves both ids at the -1 "not selected"
        // value.
        this.elementId = -1;
        this.categoryId = -1;
        String startFragment = null;
        boolean firstLaunch = true;
        String historyState = "";
        // Flat string arguments for the first fragment. Every value is stored as text, so ints and
        // booleans pass through String.valueOf.
        HashMap<String,String> fragmentArgs=new HashMap<>();
        boolean publicFilesTabAllowed=false;
        boolean showFeedTab=false;
        HashMap<Integer,ElementMarksArgs.FilesParams> tabData=null;
        ArrayList<String> tabsFull=null;
        ArrayList<String> tabsShort=null;
        if(b!=null){
            // Defaults to true. saveState writes false here, so a bundle it produced reads as not
            // a first launch.
            firstLaunch=BundleUtils.getBoolean(b,"one_element_first_launch",true);
            String elementDesc = BundleUtils.getString(b, "bundle_param_element", "");
            // One descriptor carries both ids: ownerId becomes the category and id becomes the
            // element.
            Logger.ElementId id = Element.parseId(elementDesc);
            this.categoryId = id.ownerId;
            this.elementId = id.id;
            startFragment = BundleUtils.getString(b, "one_element_start_fragment", "");
            // The element is loaded only for a valid pair; otherwise it keeps its initial null.
            if (isElementValid()) {
                refreshElement();
            }
            // Pages of the user category skip the whole tab setup below.
            boolean isOtherUser = this.categoryId == ContactInfoFactory.USER_TYPE;
            // The feed tab is used only when the loaded element reports a forum.
            showFeedTab = (this.element != null) ? this.element.hasForum() : false;
            // Public files need both the feature flag and availability for this element. The same
            // flag is also handed to the controller.
            publicFilesTabAllowed = (FeatureFlags.isCommonFilesEnabled()
                    && BaseActivity.isPublicFilesAvailable(elementId, categoryId));
            BundleUtils.copyToMap(b,fragmentArgs,"WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE");
            fragmentArgs.put("bundle_param_element", Element.toKey(this.categoryId,this.elementId));
            // An extra element reference is forwarded only when both of its parts are positive, so
            // 0 and -1 are dropped. It is stored back as a key rebuilt with Element.toKey.
            Logger.ElementId ei=Element.parseId(BundleUtils.getString(b,"WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO",null));
            if(ei!=null && ei.ownerId>0 && ei.id >0){
                fragmentArgs.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO",Element.toKey(ei.ownerId,ei.id));
            }
            // This local key, built by Element.toKey, shadows the field of the same name. The
            // field is given its own format later in this method.
            String elementKey= Element.toKey(this.categoryId,elementId);
            if (!isOtherUser) {
                tabData=new HashMap<Integer,ElementMarksArgs.FilesParams>();
                tabsFull=new ArrayList<>();
                tabsShort=new ArrayList<>();
                // Forum ids missing from the bundle read as -1, which the pairing checks below
                // treat as absent.
                int forumMsgSerId = this.readIntParam(b, "forum_msg_ser_id");
                int forumMsgNumId = this.readIntParam(b, "forum_msg_num_id");
                int forumRootMsgSerId = this.readIntParam(b, "forum_msg_root_ser_id");
                int forumRootMsgNumId = this.readIntParam(b, "forum_msg_root_num_id");
                String forumsSearchString=this.readStringParam(b, "forums_start_search_string");
                // Forum tab parameters: no reminder, marks search or folder, only the four forum
                // ids and the forum search string from the bundle.
                ElementMarksArgs.FilesParams forumParams= new ElementMarksArgs.FilesParams(false,elementKey
                        , startFragment
                        , ""
                        , ""
                        , -1
                        , forumMsgSerId
                        , forumMsgNumId
                        ,forumRootMsgSerId
                        ,forumRootMsgNumId
                        ,forumsSearchString);
                forumParams.tabKey = "feed_tab";
                forumParams.scrollFromMark = this.readBoolParam(b,"scroll_to_msg_from_corresponding_mark");
                int forumStartId=forumParams.forumMsgSerId;
                // A message position is forwarded only as a complete pair. Serial 7 with number 3
                // puts "7" and "3"; serial 7 with number -1 puts neither.
                if(forumStartId>=0&&forumParams.forumMsgNumId>=0) {
                    fragmentArgs.put("forum_msg_ser_id", String.valueOf(forumStartId));
                    fragmentArgs.put("forum_msg_num_id", String.valueOf(forumParams.forumMsgNumId));
                }
                // The root message ids follow the same pairing rule.
                int forumRootStartId=forumParams.forumRootSerId;
                if(forumRootStartId>=0&&forumParams.forumRootNumId>=0) {
                    fragmentArgs.put("forum_msg_root_ser_id", String.valueOf(forumRootStartId));
                    fragmentArgs.put("forum_msg_root_num_id", String.valueOf(forumParams.forumRootNumId));
                }
                String forumsSearch=forumParams.forumSearch;
                // Only a non-null search string is forwarded.
                if(forumsSearch!=null){
                    fragmentArgs.put("forums_start_search_string", String.valueOf(forumsSearch));
                }
                // from_default is copied as the text "true" or "false", defaulting to false.
                fragmentArgs.put("from_default", String.valueOf(BundleUtils.getBoolean(b, "from_default", false)));
                fragmentArgs.put("scroll_to_msg_from_corresponding_mark", String.valueOf(forumParams.scrollFromMark));
                // tabData keys are fixed positions 0 to 3, whichever tabs end up in the two lists.
                tabData.put(0,forumParams);
                // messages_tab always leads tabsFull and never enters tabsShort.
                tabsFull.add("messages_tab");
                // With a forum, the feed tab goes into both lists. For example, a forum, no
                // restricted mode and allowed public files give tabsFull messages, feed, public
                // files, marks, info and tabsShort feed, public files, marks, info.
                if(showFeedTab){
                    tabsFull.add("feed_tab");
                    tabsShort.add("feed_tab");
                }
                // Marks tab parameters: an optional reminder action, search string and folder id,
                // with -1 for every forum id.
                String markReminderAction = readStringParam(b, "marks_try_open_reminder");
                String markSearchString = readStringParam(b, "marks_search_string");
                int markFolderId = readIntParam(b, "marks_folder_id");
                ElementMarksArgs.FilesParams marksParams = new ElementMarksArgs.FilesParams(false,elementKey
                        , startFragment
                        , markReminderAction
                        , markSearchString
                        , markFolderId
                        , -1
                        , -1
                        , -1
                        , -1
                        ,"");
                // The start mark position is set after construction; each of its ids defaults to
                // -1 when absent.
                marksParams.startMarkIncrementId = readIntParam(b, "start_mark_increment_id");
                marksParams.startMarkSerId = readIntParam(b, "start_mark_ser_id");
                marksParams.startMarkNumId = readIntParam(b, "start_mark_num_id");
                // Unlike the forum ids, the marks values are always put, so absent ints arrive as
                // "-1" and absent strings as "".
                fragmentArgs.put("marks_try_open_reminder", marksParams.reminderToOpen);
                fragmentArgs.put("marks_search_string", marksParams.marksSearch);
                fragmentArgs.put("marks_folder_id",  String.valueOf(marksParams.marksFolderId));
                fragmentArgs.put("start_mark_increment_id", String.valueOf(marksParams.startMarkIncrementId));
                fragmentArgs.put("start_mark_ser_id",  String.valueOf(marksParams.startMarkSerId));
                fragmentArgs.put("start_mark_num_id", String.valueOf(marksParams.startMarkNumId));

                //параметры для вкладки публичных файлов
                ElementMarksArgs.FilesParams userFilesParams = new ElementMarksArgs.FilesParams(false,elementKey
                        , ""
                        , ""
                        , ""
                        , -1
                        , -1
                        , -1
                        , -1
                        , -1
                        ,"");
                // The public files parameters carry no start fragment and use folderMode 1 with
                // the three WebDAV urls read from the bundle.
                userFilesParams.folderMode = 1;
                userFilesParams.webdavStartUrl = BundleUtils.getString(b, "WEBDAV_USER_PUBLIC_FILES_START_URL",null);
                userFilesParams.webdavCurrentUrl= BundleUtils.getString(b, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL",null);
                userFilesParams.webdavTopParentUrl= BundleUtils.getString(b, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL",null);
                // Null is the read default, so a missing url is put into the map as null.
                fragmentArgs.put("WEBDAV_USER_PUBLIC_FILES_START_URL",userFilesParams.webdavStartUrl);
                fragmentArgs.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL",userFilesParams.webdavCurrentUrl);
                fragmentArgs.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL",userFilesParams.webdavTopParentUrl);

                //параметры для вкладки инфо
                ElementMarksArgs.FilesParams infoParams= new ElementMarksArgs.FilesParams(false,elementKey
                        , startFragment
                        , ""
                        , ""
                        , -1
                        , -1
                        , -1
                        , -1
                        , -1
                        ,"");
                // Saved pager history, empty when the bundle has none, handed to the controller.
                historyState = BundleUtils.getString(b, "ONE_ELEMENT_PAGER_HISTORY_TAG", "");
                userFilesParams.tabKey = "public_files_tab";
                tabData.put(1,userFilesParams);
                // Public files appears in both lists only outside restricted mode and only when
                // publicFilesTabAllowed. In restricted mode marks_tab still goes into tabsFull but is left
                // out of tabsShort.
                if(!AppSettings.isRestrictedMode() && publicFilesTabAllowed){
                    tabsFull.add("public_files_tab");
                    tabsShort.add("public_files_tab");
                }
                // Marks keep key 2 in tabData in every mode; only their place in tabsShort depends
                // on restricted mode.
                marksParams.tabKey = "marks_tab";
                tabData.put(2,marksParams);
                tabsFull.add("marks_tab");
                if (!AppSettings.isRestrictedMode()) {
                    tabsShort.add("marks_tab");
                }
                // The info tab ends both lists in every mode.
                infoParams.tabKey = "info_tab";
                tabData.put(3,infoParams);
                tabsFull.add("info_tab");
                tabsShort.add("info_tab");
            }
        }
        // An invalid pair never loaded an element, so it also reaches the element==null branch
        // below.
        if (!isElementValid()) {
            Logger.warn("OEA", String.format("not valid start el/cat_id el_id=%s cat_id=%d => close activity",this.elementId,this.categoryId));
            finish();
        }
        // Without an element the activity is finished and no view is set up; initialized stays
        // false, so the guard does not block a later call.
        if(this.element==null){
            Logger.warn("OEA", "!!!element==null!!! bundle="+BundleUtils.describe(b));
            finish();
        }else{
            // Records the element with Logger before any view work.
            Logger.setCurrentElement(this.element);
            this.elementKey=String.format("one_element=%d:%d",categoryId,elementId);

            this.pager = null;
            // Views are looked up here, so setContentView must already have run, as onCreate
            // ensures.
            this.pager = findViewById(ru.talvovan.app_288000042592.R.id.activityOneElementPagerViewPager);
            // The pager goes through VerticalViewPager.setup before the controller receives it.
            VerticalViewPager.setup(this.pager);
            TabLayout tabs=findViewById(ru.talvovan.app_288000042592.R.id.activityOneElementPagerTabLayout);
            LinearLayout openAppLayout= findViewById(ru.talvovan.app_288000042592.R.id.activityOneElementPagerOpenAppLayout);
            TextView openAppCaption= findViewById(ru.talvovan.app_288000042592.R.id.activityOneElementPagerOpenAppCaption);
            LinearLayout commonEditTextLayout = findViewById(ru.talvovan.app_288000042592.R.id.oneElementPopupEditTextLayout);
            EditText commonEditText = (EditText) findViewById(ru.talvovan.app_288000042592.R.id.oneElementPopupEditText);
            LinearLayout bottomEditLayout = (LinearLayout) findViewById(ru.talvovan.app_288000042592.R.id.oneElementPopupEditTextBottomLayout);
            // The controller receives the element, its key, the fragment container id, header
            // views, the tab data and lists, and a series of callbacks. The five StateCheck
            // callbacks differ only by position: element fragment shown, unread items, messages
            // tab, marks tab, info tab.
            this.elementController = new OneElementController(this, null, this.element, this.elementKey
                    , R.id.oneElementFragmentContent, null, null, openAppLayout, openAppCaption, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Header clicks: the back button navigates back, and a tap on the name or its
                    // surrounding layouts opens the info fragment.
                    if(v!=null){
                        switch (v.getId()) {
                            case ru.talvovan.app_288000042592.R.id.AppBarBackBtn:{
                                OneElementActivity.this.navigateBack();
                            }
                            break;
                            //тап по имени элемента
                            case ru.talvovan.app_288000042592.R.id.AppBarUserName:
                            case ru.talvovan.app_288000042592.R.id.AppBarUserRightLayout:
                            case ru.talvovan.app_288000042592.R.id.AppBarUserLeftLayout:
                            case ru.talvovan.app_288000042592.R.id.AppBarUserClickableLayout:{
                                // A tap on the element name opens the info fragment, except while
                                // the info tab is shown.
                                if(!OneElementActivity.this.isInfoTabShown()){
                                    // Launches with null arguments and firstLaunch false.
                                    elementController.launchFragment(StringUtils.getString(OneElementActivity.this, R.string.action_element_info),null,false);
                                }
                            }
                            break;
                        }
                    }
                }
            },new OneElementController.FragmentManagerProvider() {
                @Override
                public FragmentManager getFragmentManager() {
                    // Fetches the support fragment manager on the first request and returns the
                    // cached instance afterwards.
                    if(OneElementActivity.this.fragmentManager==null){
                        OneElementActivity.this.fragmentManager =OneElementActivity.this.getSupportFragmentManager();
                    }
                    return OneElementActivity.this.fragmentManager;
                }
            },new OneElementController.WidthProvider() {
                @Override
                public int getWidth() {
                    // Width is the screen width in pixels, read again on each call so a rotation
                    // is reflected.
                    return OneElementActivity.this.getScreenSize().x;
                }
            },new OneElementController.StateCheck() {
                @Override
                public boolean isActive() {
                    return OneElementActivity.this.isElementFragmentShown();
                }
            },new OneElementController.TabAvailability() {
                @Override
                public boolean isEnabled(int index) {
                    // Only tab index 0 depends on the element: it is enabled when the element has
                    // a forum. Every other index, and index 0 while the element is null, is
                    // enabled.
                    if(OneElementActivity.this.element!=null && index == 0) {
                        return OneElementActivity.this.element.hasForum();
                    }else{
                        return true;
                    }
                }
            },new OneElementController.StateCheck() {
                @Override
                public boolean isActive() {
                    return OneElementActivity.this.hasUnreadItems();
                }
            },new OneElementController.StateCheck() {
                @Override
                public boolean isActive() {
                    return OneElementActivity.this.isMessagesTabShown();
                }
            },new OneElementController.StateCheck() {
                @Override
                public boolean isActive() {
                    return OneElementActivity.this.isMarksTabShown();
                }
            },new OneElementController.StateCheck() {
                @Override
                public boolean isActive() {
                    return OneElementActivity.this.isInfoTabShown();
                }
            },OneElementActivity.this,  this.pager, tabs, this.getStartTabIndex(startFragment),tabData,tabsFull,tabsShort
                    , historyState, publicFilesTabAllowed, showFeedTab, commonEditTextLayout, commonEditText, bottomEditLayout);
            // The page's search box is the one back closes first (see onBackPressed).
            this.searchLayout = commonEditTextLayout;
            //инициализируем вкладки
            this.elementController.setupTabs(null,-1);
            // Tabs are set up before the first fragment launch; the header is built after it.
            this.elementController.updateActionButton();
            // An explicit start fragment wins; otherwise the info fragment opens. Both use the
            // argument map and the parsed firstLaunch flag.
            if(startFragment!=null && startFragment.length()>0 ){
                this.elementController.launchFragment(startFragment,fragmentArgs,firstLaunch);
            } else{
                this.elementController.launchFragment(StringUtils.getString(this, R.string.action_element_info),fragmentArgs,firstLaunch);
            }
            // Builds the header now that the controller exists, so the header views can be handed
            // to it.
            this.invalidateActionBar();
            // Set only here, after every step before it has run.
            this.initialized=true;
        }
    }


    @Override
    protected void onCreate(Bundle b) {
        // logTiming returns a start stamp, which the closing call takes to report the time spent.
        long start = Logger.logTiming("OEA.create>", 0L);
        super.onCreate(b);
        // The layout must be set before setupFromBundle looks up its views.
        setContentView(ru.talvovan.app_288000042592.R.layout.activity_one_element_pager);
        setupFromBundle(getArgs(b));
        Logger.logTiming("OEA.create<", start);
    }

    @Override
    public void onResume() {
        long start = Logger.logTiming("OEA.resume>", 0L);
        super.onResume();
        Logger.logTiming("OEA.resume<", start);
    }

    /**
     * Reuses the existing screen for a new request. The activity's ids and element are not
     * changed; only a new fragment is launched with arguments from the intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            HashMap<String,String> fragmentArgs=new HashMap<>();
            String elementDesc = BundleUtils.getString(intent, "bundle_param_element", "");
            int intentCategoryId = Element.parseId(elementDesc).ownerId;
            String startFragment = BundleUtils.getString(intent, "one_element_start_fragment", "");
            // The reminder action is always put, as "" when missing, while the search string is
            // added only when non-empty.
            fragmentArgs.put("marks_try_open_reminder", BundleUtils.getString(intent, "marks_try_open_reminder", ""));
            String searchString = BundleUtils.getString(intent, "marks_search_string", "");
            if (searchString.length() > 0) {
                fragmentArgs.put("marks_search_string", searchString);
            }
            // The remaining extras are copied under their own names, matching the keys
            // setupFromBundle puts into the map.
            BundleUtils.copyExtraToMap(intent, fragmentArgs, "bundle_param_element");
            BundleUtils.copyExtraToMap(intent, fragmentArgs, "marks_folder_id");
            BundleUtils.copyExtraToMap(intent, fragmentArgs, "forum_msg_ser_id");
            BundleUtils.copyExtraToMap(intent, fragmentArgs, "forum_msg_num_id");
            BundleUtils.copyExtraToMap(intent, fragmentArgs, "forum_msg_root_ser_id");
            BundleUtils.copyExtraToMap(intent, fragmentArgs, "forum_msg_root_num_id");
            BundleUtils.copyExtraToMap(intent, fragmentArgs, "forums_start_search_string");
            if(this.elementController!=null){
                if (startFragment != null && startFragment.length() > 0) {
                    // A new intent always launches with firstLaunch true.
                    elementController.launchFragment(startFragment, fragmentArgs, true);
                } else {
                    elementController.launchFragment(StringUtils.getString(this, R.string.action_element_info), fragmentArgs, true);
                }
            }else{
                Logger.logMissing("elementRepresentationController","element.onNewIntent");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tab widths follow the screen width that WidthProvider reports, which a configuration
        // change can alter.
        if(this.elementController!=null) {
            this.elementController.updateTabsWidth();
        }else{
            Logger.logMissing("elementRepresentationController","element.onConfigurationChanged");
        }
    }


    @Override
    public void onClick(View v) {

    }

    /**
     * Forwards each user interaction to the current fragment only when it is an ElementFragment.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if(this.elementController!=null){
            Fragment f=this.elementController.getCurrentFragment();
            if(f!=null && f instanceof ElementFragment){
                ((ElementFragment)f).notifyUserInteraction("onUserInteraction");
            }
        }
    }

    /**
     * Back first closes an open search. Otherwise the controller may consume it, and only when
     * goBack returns false, or there is no controller, does the default handling run.
     */
    @Override
    public void onBackPressed() {
        View search = this.searchLayout;
        if (search != null && search.getVisibility() == View.VISIBLE) {
            this.closeSearch();
            return;
        }
        if (this.elementController == null || !this.elementController.goBack()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true only when the current fragment is an ElementFragment and its action was run.
     */
    @Override
    public boolean performFragmentAction() {
        if(this.elementController!=null){
            Fragment f=this.elementController.getCurrentFragment();
            if(f!=null && f instanceof ElementFragment){
                ((ElementFragment)f).performAction();
                return true;
            }
        }
        return false;
    }


    /**
     * Rebuilds the custom header when the activity is not locked. In every case it then refreshes
     * the controller and requests a new layout and draw of the container.
     */
    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        boolean buildHeader=!isLocked();
        if(buildHeader){
            // The header is built only when the title view, container and action bar all exist;
            // refreshMenu still runs when any of them is missing.
            if(this.titleView!=null && this.actionBarContainer!=null&& actionBar !=null){
                titleView.setVisibility(View.GONE);
                // Old header views are removed first, so repeated calls do not stack headers.
                actionBarContainer.removeAllViews();
                LayoutInflater inflater = BaseActivity.getInflater(this);
                final View header = inflater.inflate(ru.talvovan.app_288000042592.R.layout.msg_form_action_bar_layout, null);
                final LinearLayout clickableLayout = (LinearLayout) header.findViewById(ru.talvovan.app_288000042592.R.id.AppBarUserClickableLayout);
                final LinearLayout leftLayout = (LinearLayout) header.findViewById(ru.talvovan.app_288000042592.R.id.AppBarUserLeftLayout);
                final LinearLayout rightLayout = (LinearLayout) header.findViewById(ru.talvovan.app_288000042592.R.id.AppBarUserRightLayout);
                ImageButton backBtn = (ImageButton) header.findViewById(ru.talvovan.app_288000042592.R.id.AppBarBackBtn);
                // The back, draft and typing views start hidden. The left and right layouts are
                // hidden too but still get the controller as click listener.
                backBtn.setVisibility(View.GONE);
                final  ImageView userPhoto = (ImageView) header.findViewById(ru.talvovan.app_288000042592.R.id.AppBarUserPhoto);
                final ImageView userStatus = (ImageView) header.findViewById(ru.talvovan.app_288000042592.R.id.AppBarUserStatus);
                final ImageView draftImg = (ImageView) header.findViewById(ru.talvovan.app_288000042592.R.id.AppBarUserDraftImg);
                final ImageView alarmAnimationImg = (ImageView) header.findViewById(ru.talvovan.app_288000042592.R.id.AppBarUserAlarmAnimation);
                final ImageView typingAnimation = (ImageView) header.findViewById(ru.talvovan.app_288000042592.R.id.AppBarUserTypingAnimation);
                draftImg.setVisibility(View.GONE);
                typingAnimation.setVisibility(View.GONE);
                final TextView userName= (TextView) header.findViewById(ru.talvovan.app_288000042592.R.id.AppBarUserName);
                ViewUtils.applyFont(userName, this);
                ViewUtils.setTextSize(userName,DeviceScale.getTitleTextSize());
                userName.setTypeface(userName.getTypeface(),Typeface.BOLD);
                // Name and layout clicks go to the controller, which is itself a
                // View.OnClickListener.
                userName.setOnClickListener(this.elementController);
                final TextView exStatus= (TextView) header.findViewById(ru.talvovan.app_288000042592.R.id.AppBarUserExStatus);
                ViewUtils.applyFont(exStatus, this);
                ViewUtils.setTextSize(exStatus,DeviceScale.getSubtitleTextSize());
                // 5 dp on the start and inner sides, none at top or bottom.
                int side = ViewUtils.dpToPx(5f, this);
                int top = 0;
                int bottom =0;
                int inside = ViewUtils.dpToPx(5f, this);
                actionBar.setPadding(side,top,inside,bottom);
                if (clickableLayout != null) {
                    clickableLayout.setOnClickListener(this.elementController);
                }
                if (leftLayout != null) {
                    leftLayout.setOnClickListener(this.elementController);
                    leftLayout.setVisibility(View.GONE);
                }
                if (rightLayout != null) {
                    rightLayout.setOnClickListener(this.elementController);
                    rightLayout.setVisibility(View.GONE);
                }
                this.actionBarContainer.addView(header);
                this.actionBarContainer.setVisibility(View.VISIBLE);
                this.actionBarContainer.setGravity(android.view.Gravity.CENTER_VERTICAL);
                this.actionBarContainer.setPadding(side,0,0,0);
                if(this.elementController!=null) {
                    // The controller must get the header views before setReady and refresh, so it
                    // has views to fill.
                    this.elementController.setHeaderViews(null,userPhoto,userStatus,draftImg,alarmAnimationImg,typingAnimation,clickableLayout,leftLayout,rightLayout,userName,exStatus);
                    this.elementController.setReady(true);
                    this.elementController.refresh();
                }else{
                    Logger.logMissing("elementRepresentationController","element.invalidateActionBarForActivity - init");
                }
            }
            refreshMenu(true);
        }
        // Runs even when the header was not rebuilt, so a locked activity still refreshes.
        if(this.elementController!=null) {
            this.elementController.refresh();
        } else{
            Logger.logMissing("elementRepresentationController","element.invalidateActionBarForActivity - invalidate");
        }
        if (this.actionBarContainer != null) {
            this.actionBarContainer.requestLayout();
            this.actionBarContainer.invalidate();
        }
    }

    /**
     * Returns the controller's screen name, or "" without a controller.
     */
    @Override
    public String getCurrentObjectLink() {
        String link="";
        if(this.elementController!=null) {
            link = elementController.getScreenName();
        }else{
            Logger.logMissing("elementRepresentationController","element.getCurrentObjectLink");
        }
        return link;
    }

    /**
     * Returns 3 while the marks tab is current, and the base value otherwise, including when there
     * is no controller.
     */
    @Override
    public int getGlobalSearchType() {
        int type=0;
        if(this.elementController!=null) {
            if(this.isMarksTabShown()){
                type=3;
            }else{
                type=super.getGlobalSearchType();
            }
        }else{
            Logger.logMissing("elementRepresentationController","element.getGlobalSearchType");
            type=super.getGlobalSearchType();
        }
        return type;
    }

    /**
     * True only when the current fragment is an ElementFragment whose element has an unread total
     * from ElementCounter above zero. Backs the second StateCheck given to the controller.
     */
    public boolean hasUnreadItems() {
        boolean result=false;
        if(elementController!=null){
            Fragment f=elementController.getCurrentFragment();
            if(f!=null && f instanceof ElementFragment){
                Element el=((ElementFragment)f).getElement();
                if(el!=null) {
                    int unread=ElementCounter.getUnreadTotal(el,true);
                    result=unread>0;
                }
            }
        }
        return result;
    }

    /**
     * The tab checks below share one rule: false without a controller or a current fragment,
     * otherwise an instanceof test on the current fragment.
     */
    public boolean isElementFragmentShown() {
        if(this.elementController!=null){
            Fragment f=this.elementController.getCurrentFragment();
            if(f!=null){
                return f instanceof ElementFragment;
            }
        }
        return false;
    }

    /**
     * Delegates to the current ElementFragment; returns null when another fragment, or none, is
     * current.
     */
    @Override
    public String getElementCaption(Logger.ElementId elementId) {
        if(this.elementController!=null){
            Fragment f=this.elementController.getCurrentFragment();
            if(f!=null && f instanceof ElementFragment){
                return ((ElementFragment)f).getElementCaption(elementId);
            }
        }
        return null;
    }


    public boolean isInfoTabShown() {
        if(this.elementController!=null){
            Fragment f=this.elementController.getCurrentFragment();
            if(f!=null ){
                return f instanceof ContactInfoFragment;
            }
        }
        return false;
    }

    public boolean isMarksTabShown() {
        if(this.elementController!=null){
            Fragment f=this.elementController.getCurrentFragment();
            if(f!=null ){
                return f instanceof OneElementMarksFragment;
            }
        }
        return false;
    }

    public boolean isMessagesTabShown() {
        if(this.elementController!=null){
            Fragment f=this.elementController.getCurrentFragment();
            if(f!=null ){
                return f instanceof OneElementMessagesFragment;
            }
        }
        return false;
    }


    public boolean isPublicFilesTabShown() {
        if(this.elementController!=null){
            Fragment f=this.elementController.getCurrentFragment();
            if(f!=null ){
                return f instanceof OtherUserPublicFilesFragment;
            }
        }
        return false;
    }

    /**
     * Zero counts as valid; only negative ids fail.
     */
    public boolean isElementValid(){
        return (this.categoryId>=0 && this.elementId >=0);
    }

    /**
     * While the element fragment is shown, lowers the base badge count by one when this element
     * has unread items, never below zero. Example: base 3 with 2 unread here gives 2; base 0 with
     * any unread gives -1, clamped to 0.
     */
    @Override
    public int getBadgeCount() {
        int result=super.getBadgeCount();
        if(isElementFragmentShown()){
            if(this.element!=null){
                // The counts map is read directly; when it is null the base count is returned
                // unchanged.
                HashMap<Element, Integer> cc = ElementCounter.unreadCounts;
                if (cc != null) {
                    // Zero is passed as the fallback for an element missing from the map.
                    int current = FlagUtils.valueOrDefault(cc.get(this.element), 0).intValue();
                    if (current > 0) {
                        result = result - 1;
                    }
                    if (result < 0) result = 0;
                }
            }
        }
        return result;
    }

    /**
     * Returns the current fragment only when it is a marks fragment, else null.
     */
    public OneElementMarksFragment getMarksFragment() {
        if(this.elementController!=null){
            Fragment f=this.elementController.getCurrentFragment();
            if(f!=null ){
                if(f instanceof OneElementMarksFragment){
                    return (OneElementMarksFragment)f;
                }
            }
        }
        return null;
    }



    /**
     * Returns false only when an ElementFragment is current and both ids match this page; every
     * other case counts as different.
     */
    @Override
    public boolean isDifferentElementFragment(int elementId, int categoryId) {
        boolean infoFragment=isElementFragmentShown();
        return (infoFragment)?!(elementId==this.elementId && categoryId==this.categoryId):true;
    }

    /**
     * Maps a start fragment caption to a tab index by comparing it with localized strings, so the
     * result depends on the page kind. Example: on a non-user page the element marks caption gives
     * 2 and the info caption 3, matching the tabData keys; on a user page the marks caption gives
     * 3 and the info caption 4. Null, empty or unknown captions give 0.
     */
    public int getStartTabIndex(String startFragment) {
        int result=0;
        if(startFragment!=null && startFragment.length()!=0){
            boolean isUserPage=(this.categoryId==ContactInfoFactory.USER_TYPE)?true:false;
            if(isUserPage){
                if(startFragment.equals(StringUtils.getString(this, R.string.action_messages_with_user))){
                    result=0;
                }else if(startFragment.equals(StringUtils.getString(this, R.string.action_forum_with_user))){
                    result=1;
                }else if(startFragment.equals(StringUtils.getString(this, R.string.action_marks_with_user))){
                    result=3;
                }else if(startFragment.equals(StringUtils.getString(this, R.string.action_other_user_info))){
                    result=4;
                }else if(startFragment.equals(StringUtils.getString(this, R.string.action_reminders_with_user))){
                    result=0;
                }
            }else{
                // The forums and messages captions both map to index 0.
                if(startFragment.equals(StringUtils.getString(this, R.string.action_element_forums))){
                    result=0;
                }else if(startFragment.equals(StringUtils.getString(this, R.string.action_element_marks))){
                    result=2;
                }else if(startFragment.equals(StringUtils.getString(this, R.string.action_element_info))){
                    result=3;
                }else if(startFragment.equals(StringUtils.getString(this, R.string.action_element_messages))){
                    result=0;
                }
            }
        }
        return result;
    }

    /**
     * Same rule as isDifferentElementFragment, but keyed on the info tab being shown.
     */
    @Override
    public boolean isDifferentMessagesElement(int elementId, int categoryId) {
        boolean infoFragment=isInfoTabShown();
        return (infoFragment)?!(elementId==this.elementId && categoryId==this.categoryId):true;
    }

    /**
     * Asks the controller first and falls back to the base caption when the controller returns
     * none or is missing.
     */
    @Override
    public String getOptionCaption(int id) {
        String result=null;
        if(this.elementController!=null){
            String option = elementController.getMenuItemTitle(id);
            if(option!=null){
                result=option;
            }
        }else{
            Logger.logMissing("elementRepresentationController","element.getOptionCaptionById");
        }
        if(result==null){
            result=super.getOptionCaption(id);
        }
        return result;
    }

    /**
     * Writes the state that setupFromBundle reads: first_launch is stored as false and the element
     * key is rebuilt from the current ids. Any exception inside is caught and dropped, so the
     * method never throws.
     */
    @Override
    public void saveState(Bundle bundle) {
        if(bundle==null){
            return;
        }
        try{
            BundleUtils.putBoolean(bundle,"one_element_first_launch",false);
            BundleUtils.putString(bundle, "bundle_param_element", Element.toKey(this.categoryId,this.elementId));
            // The controller writes its own state into the same bundle.
            if(this.elementController!=null){
                this.elementController.saveInstanceState(bundle,false);
            }
        }catch(Exception e){
        }
    }

    /**
     * Clears the controller's search results before the base class closes the search.
     */
    @Override
    public void closeSearch() {
        if(this.elementController!=null){
            this.elementController.showSearchResults(null,false,null,null);
        }
        super.closeSearch();
    }



    /**
     * Returns false only when serialId equals elementId, numberId equals categoryId, a marks
     * fragment is current, and its current type equals type. Every other case returns true.
     */
    @Override
    public boolean isMessageChanged(int serialId, int numberId, int type) {
        // Example: elementId 42 and categoryId 5, called with serialId 42 and numberId 5 while a
        // marks fragment on folder 2 is current, return false for type 2 and true for type 3.
        boolean changed=true;
        if(serialId==this.elementId && numberId==this.categoryId){
            OneElementMarksFragment f=getMarksFragment();
            if(f!=null){
                int id=f.getFolderId();
                boolean sameMessages=(id==type)?true:false;
                changed=!sameMessages;
            }
        }
        return changed;
    }

    /**
     * Jumps to the previous page and straight back, without smooth scrolling, then calls
     * popHistory twice, once per setCurrentItem call. From page 2 it moves to 1 and back to 2. On
     * page 0 both calls target 0 and nothing is popped.
     */
    @Override
    public void selectPreviousPage() {
        if(this.pager!=null){
            int page=this.pager.getCurrentItem();
            int next=page-1;
            if(next<0){
                next=0;
            }
            this.pager.setCurrentItem(next,false);
            this.pager.setCurrentItem(page,false);
            if(this.elementController!=null && next!=page){
                this.elementController.popHistory();
                this.elementController.popHistory();
            }
        }
    }

    /**
     * Returns false only when the messages tab is shown, the id is this element and the page is of
     * the user category; otherwise true.
     */
    @Override
    public boolean isDifferentMarksElement(int elementId) {
        boolean messagesTabShown=isMessagesTabShown();
        return (messagesTabShown)?!(this.elementId==elementId && this.categoryId==ContactInfoFactory.USER_TYPE):true;
    }

    /**
     * Same test as isCurrentCategoryAndElement, with the same argument order.
     */
    public boolean isCurrentElement(int categoryId, int elementId) {
        return (this.categoryId==categoryId && this.elementId==elementId)?true:false;
    }

    /**
     * Switches listening of the controller's fragments on or off; does nothing before setup.
     */
    @Override
    public void setUiEnabled(boolean enable) {
        if(this.elementController!=null){
            this.elementController.setFragmentsListening(enable);
        }
    }

    public boolean isCurrentCategoryAndElement(int category, int elementId) {
        return (this.categoryId==category && this.elementId==elementId)?true:false;
    }

    //при нажатии вне области поиска закрываем поиск
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action=ev.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            if(this.elementController!=null && this.elementController.isSearchVisible()){
                Rect hit =this.elementController.getSearchRect();
                // Both a press and a release outside the rectangle close the search and consume
                // the event, so the touch never reaches the views below. Raw screen coordinates
                // are used for the test.
                if (hit != null && !hit.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    this.closeSearch();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public Element getSelectedElement() {
        return null;
    }

    /**
     * Describes the current fragment, or "???" without a controller.
     */
    @Override
    public String getLogDescription() {
        return String.format("OneElementActivity>%s",(this.elementController!=null)?BaseFragment.describeFragment(this.elementController.getCurrentFragment()):"???");
    }

    /**
     * The controller handles the option first; the base class gets it only when the controller
     * does not.
     */
    @Override
    public boolean processOptionClick(int id) {
        boolean processed=false;
        if(this.elementController!=null){
            processed=elementController.onMenuAction(id);
        }else{
            Logger.logMissing("elementRepresentationController","element.processOptionClick");
        }
        if(!processed){
            processed=super.processOptionClick(id);
        }
        return processed;
    }

    /**
     * Visible when either the controller or the base class shows the option; without a controller,
     * only the base class decides.
     */
    @Override
    public boolean isOptionVisible(int id) {
        boolean visible=false;
        if(this.elementController!=null){
            visible=elementController.isMenuActionVisible(id);
            if(visible==false){
                visible=super.isOptionVisible(id);
            }
        }else{
            Logger.logMissing("elementRepresentationController","element.isOptionVisible");
            visible=super.isOptionVisible(id);
        }
        return visible;
    }

    /**
     * Acts only when the current fragment is a marks fragment; instanceof is false for null.
     */
    @Override
    public void showCreateMarksFolderDialog() {
        if(this.elementController!=null){
            Fragment f=this.elementController.getCurrentFragment();
            if(f instanceof OneElementMarksFragment){
                ((OneElementMarksFragment)f).showCreateFolderDialog();
            }
        }
    }

    /**
     * Back handling is fragment action type 1.
     */
    public boolean tryHandleBack() {
        return tryHandleFragmentAction(1);
    }

    /**
     * Handles only type 1: calls handleBackPressed on a current ElementFragment and returns true.
     * An exception is caught and yields false.
     */
    public boolean tryHandleFragmentAction(int type) {
        boolean result=false;
        try{
            if(this.elementController!=null){
                Fragment f=this.elementController.getCurrentFragment();
                if(f!=null && type==1 && f instanceof ElementFragment){
                    ((ElementFragment)f).handleBackPressed();
                    result=true;
                }
            }
        }catch(Exception e){

        }
        return result;
    }

    /**
     * Opens the forums fragment with no arguments and firstLaunch false.
     */
    public void switchToForumsTab() {
        if(this.elementController!=null){
            elementController.launchFragment(StringUtils.getString(this, R.string.action_element_forums),null,false);
        }else{
            Logger.logMissing("elementRepresentationController","element.switchToForumsTab");
        }
    }

    /**
     * The base class sees the message first; the controller gets only messages the base class did
     * not take.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if(super.handleMessage(msg)){
            return true;
        }
        if(this.elementController!=null){
            return this.elementController.handleMessage(msg);
        }
        Logger.logMissing("elementRepresentationController","element.handleMessage");
        return false;
    }

    /**
     * A confirmed mark edit with a positive increment id refilters the marks fragment if it is
     * current; 0 or -1 is ignored. A file pick result goes to the public files fragment's
     * presenter, whatever its result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode==MarksRepresentationController.EDIT_MARK_REQUEST && resultCode==RESULT_OK){
            int changeId=BundleUtils.getInt(intent ,"mark_edit_increment_id_param",-1);
            Logger.debug("MARKINCRID","onActivityResult id="+String.valueOf(changeId));
            if(changeId>0){
                if(this.elementController!=null){
                    Fragment f=this.elementController.getCurrentFragment();
                    if(f!=null){
                        if(f instanceof OneElementMarksFragment){
                            ((OneElementMarksFragment)f).changeFilters(changeId);
                        }
                    }
                }
            }
        } else if(requestCode==FilesPresenter.PICK_FILE_REQUEST && this.elementController!=null){
            Fragment f=this.elementController.getCurrentFragment();
            if(f!=null){
                if(f instanceof OtherUserPublicFilesFragment){
                    ActivityResultHelper.handleActivityResult(requestCode,resultCode,intent,((OtherUserPublicFilesFragment)f).presenter);
                }
            }
        }
    }

    /**
     * Within each chain only the first visible option is enabled. The chains are 10023, 10025,
     * 10026 and 10027 to 10031. Example: with 10027 hidden and both 10028 and 10030 visible, 10028
     * is enabled and 10030 is not. 10032 and 10033 are enabled whenever visible; 10024 and any
     * other id give false.
     */
    public boolean isMenuItemEnabled(int id) {
        boolean isVisible=isOptionVisible(id);
        if(!isVisible){
            return false;
        }
        switch(id) {
            case 10023:
                return true;
            case 10025:
                return !isOptionVisible(10023);
            case 10026:
                return !isOptionVisible(10023) && !isOptionVisible(10025);
            case 10027:
                return true;
            case 10028:
                return !isOptionVisible(10027);
            case 10029:
                return !isOptionVisible(10027) && !isOptionVisible(10028);
            case 10030:
                return !isOptionVisible(10027) && !isOptionVisible(10028) && !isOptionVisible(10029);
            case 10031:
                return !isOptionVisible(10027) && !isOptionVisible(10028) && !isOptionVisible(10029) && !isOptionVisible(10030);
            case 10032:
            case 10033:
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds the listed options from the helpers below; every other id, such as 10034, goes to the
     * base class.
     */
    @Override
    public MenuConfig createOptionItem(int id) {
        switch(id) {
            case 10023:
            case 10024:
            case 10025:
            case 10026:
            case 10027:
            case 10028:
            case 10029:
            case 10030:
            case 10031:
            case 10033: {
                // Visibility comes from isMenuItemEnabled, so only the first visible option of a
                // chain is built visible.
                boolean isVisible = isMenuItemEnabled(id);
                boolean isTicked = isMenuItemTicked(id);
                boolean isVisibleByOrder = isMenuItemVisibleByOrder(id);
                boolean isSubmenuVisible= isMenuItemChecked(id);
                ArrayList<MenuConfig> kids=null;
                String tick = (isTicked) ? "vmg_menu_tick" : null;
                boolean groupEnabled=false;
                boolean hasKids;
                //пункт 10033 содержит подменю выбора вкладки
                if(id==10033){
                    // Each child tick follows which fragment is current.
                    String tick1=isMenuItemTicked(10027)?"vmg_menu_tick":null;
                    String tick2=isMenuItemTicked(10028)?"vmg_menu_tick":null;
                    String tick3=isMenuItemTicked(10030)?"vmg_menu_tick":null;
                    String tick4=isMenuItemTicked(10031)?"vmg_menu_tick":null;

                    // Children are added in the order 10027, 10028, 10029 when present, 10030,
                    // 10031, matching the chain order of isMenuItemEnabled.
                    MenuOption item1 = new MenuOption(10027,false,false,true,tick1,null,false,false);
                    MenuOption item2 = new MenuOption(10028,false,true,true,tick2,null,false,true);

                    MenuOption item3 = new MenuOption(10030,false,true,true,tick3,null,false,true);
                    MenuOption item4 = new MenuOption(10031,false,true,false,tick4,null,false,true);
                    kids=new ArrayList<MenuConfig>();
                    kids.add(item1);
                    kids.add(item2);
                    // The public files child appears only when files are available for this
                    // element, with the same check used for publicFilesTabAllowed.
                    if(BaseActivity.isPublicFilesAvailable(elementId, categoryId)){
                        String tick5=isMenuItemTicked(10029)?"vmg_menu_tick":null;
                        MenuOption item5= new MenuOption(10029,false,true,true,tick5,null,false,true);
                        kids.add(item5);
                    }
                    kids.add(item3);
                    kids.add(item4);
                    hasKids=true;
                }else{
                    hasKids=false;
                }
                return buildOption(id,isVisible,isVisibleByOrder,false,tick,kids,isTicked,groupEnabled,hasKids,true);
            }
            default: {
                return super.createOptionItem(id);
            }
        }
    }

    /**
     * True when any later option of the same chain is visible. The chain ends 10026 and 10031, and
     * any id outside the chains, give false.
     */
    public boolean isMenuItemChecked(int menuId) {
        boolean result=false;
        switch(menuId) {
            case 10023:{
                result=isOptionVisible(10025)||isOptionVisible(10026);
            } break;
            case 10025:{
                result=isOptionVisible(10026);
            } break;
            case 10027:{
                result=isOptionVisible(10028)||isOptionVisible(10029)||isOptionVisible(10030)||isOptionVisible(10031);
            } break;
            case 10028:{
                result=isOptionVisible(10029)||isOptionVisible(10030)||isOptionVisible(10031);
            } break;
            case 10029:{
                result=isOptionVisible(10030)||isOptionVisible(10031);
            } break;
            case 10030:{
                result=isOptionVisible(10031);
            } break;
        }
        return result;
    }

    /**
     * 10024 follows ReadTracking for the element, 10033 is always ticked, and 10027 to 10031
     * follow which fragment is current; other ids give false.
     */
    public boolean isMenuItemTicked(int id) {
        boolean result=false;
        switch(id) {
            case 10024:{
                result=ReadTracking.isEnabled(this.element);
            } break;
            case 10033:{
                result=true;
            } break;
            case 10027:{
                result=isMessagesTabShown();
            } break;
            case 10028:{
                result=isElementFragmentShown();
            } break;
            case 10029:{
                result=isPublicFilesTabShown();
            } break;
            case 10030:{
                result=isMarksTabShown();
            } break;
            case 10031:{
                result=isInfoTabShown();
            } break;
        }
        return result;
    }

    /**
     * Mirror of isMenuItemChecked: true when any earlier option of the same chain is visible, so
     * the chain heads 10023 and 10027 give false.
     */
    public boolean isMenuItemVisibleByOrder(int id) {
        boolean result=false;
        switch(id){
            case 10025:{
                result=isOptionVisible(10023);
            } break;
            case 10026:{
                result=isOptionVisible(10025)|| isOptionVisible(10023);
            } break;
            case 10028:{
                result=isOptionVisible(10027);
            } break;
            case 10029:{
                result=isOptionVisible(10028)|| isOptionVisible(10027);
            } break;
            case 10030:{
                result=isOptionVisible(10029)|| isOptionVisible(10028)|| isOptionVisible(10027);
            } break;
            case 10031:{
                result=isOptionVisible(10030)|| isOptionVisible(10029)|| isOptionVisible(10028)|| isOptionVisible(10027);
            } break;
        }
        return result;
    }

    /**
     * Adds six top-level ids in menu order. 10027 to 10031 are not collected here because they
     * appear as children of 10033. A null list is ignored.
     */
    @Override
    public void collectOptionIds(ArrayList<Integer> items) {
        if(items==null){
            return;
        }
        items.add(10033);
        items.add(10023);
        items.add(10024);
        items.add(10025);
        items.add(10026);
        items.add(10034);
    }

  

    /** Public files stay closed on this page when the element has none to show. */
    public boolean isPublicFilesBlocked() {
        return !BaseActivity.isPublicFilesAvailable(elementId, categoryId);
    }
}
