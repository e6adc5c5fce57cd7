/*
 * Shows one other user's page as a pager of tabs (messages, feed, public files, marks, info) and
 * hands most tab, header, menu and history work to a OneElementController built in onCreate.
 * onCreate reads the launch or saved bundle into userElementId, builds one FilesParams per tab in
 * a map keyed 0 to 4 plus ordered lists of tab keys, and mirrors the values as strings in a map
 * given to launchFragment; when no user can be resolved it finishes. Later calls reach the current
 * fragment through the controller, so most queries return null, false or a base value while
 * userController is unset. The menu methods derive enabled, ticked, checked and selectable state
 * from which option ids are reported visible. A location settings check with lazily made Play
 * services clients is also offered.
 */
package ru.talvovan.app_288000042592;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.adapters.ElementMarksArgs;
import app.animation.ActivityResultHelper;
import app.animation.BundleUtils;
import app.animation.FeatureFlags;
import app.animation.MenuOption;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import elements.ElementCounter;
import util.ElementRegistry;
import app.jalrotix.DeviceScale;
import app.jalrotix.FilesPresenter;
import app.jalrotix.MarksRepresentationController;
import app.jalrotix.OneElementController;
import app.marks.BaseFragment;
import app.marks.ElementFragment;
import app.marks.MessagesFragment;
import app.marks.OtherUserMarksFragment;
import app.marks.OtherUserPublicFilesFragment;
import app.marks.UserInfoFragment;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;

import model.ContactInfo;
import model.ContactInfoFactory;
import model.Element;

import text.StringUtils;

import util.AccountHelper;
import util.FlagUtils;
import util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.app_288000042592.utils.VerticalViewPager;

public class OtherUserActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Looked up again from ContactInfoFactory by updateUserElement in onCreate, onStart and
     * onResume; null whenever userElementId is not positive or the lookup yields null.
     */
    private ContactInfo userElement = null;
    /**
     * -1 until onCreate parses the bundle, then the parsed id when its owner part equals USER_TYPE
     * and 0 otherwise; only positive values lead to a lookup.
     */
    public int userElementId;
    /**
     * Filled lazily by the FragmentManagerProvider handed to the controller, on its first
     * getFragmentManager call, and reused after that.
     */
    FragmentManager fragmentManager = null;
    /**
     * Stays null when onCreate finds no user, which is why most methods check it and log a warning
     * instead of delegating.
     */
    public OneElementController userController;

    /**
     * goBackToMessages and goBackToForums decide where onBackIconClick goes; they come from the
     * bundle or, when neither is set there, from matching user_activity against the messages and
     * forum action strings.
     */
    private boolean goBackToMessages = false;
    private boolean goBackToForums = false;
    /**
     * Read from the bundle and written back by saveState; when true, onCreate does not derive the
     * go-back flags from user_activity.
     */
    private boolean fromDefault = false;
    /**
     * When true, onBackIconClick just finishes, whatever the two go-back flags say.
     */
    private boolean goBackByDefaultOnly = false;
    /**
     * Handed unchanged to the controller constructor; empty when the bundle has no history value.
     */
    private String onePagerHistory = "";
    /**
     * Set only in onCreate once a user is found; selectPreviousPage does nothing while it is null.
     */
    private ViewPager2 pager = null;
    /**
     * Overwritten with the newest fix each time locationCallback receives a result.
     */
    private Location lastLocation = null;
    private boolean locationRequestActive = false;

    /**
     * The field is cleared first, so a non-positive id leaves it null rather than keeping the
     * previous user.
     */
    private void updateUserElement() {
        this.userElement = null;
        if (this.userElementId > 0) {
            this.userElement = (ContactInfo) ContactInfoFactory.getElement(this.userElementId, ContactInfoFactory.USER_TYPE);
        }
    }

    /**
     * These three helpers return fixed defaults (false, -1, empty string) for a null bundle and
     * pass the same default to BundleUtils; onCreate treats -1 as the not-given value for forum
     * and mark ids.
     */
    private boolean getBooleanExtra(Bundle bundle, String key) {
        if (bundle != null) {
            return BundleUtils.getBoolean(bundle, key, false);
        }
        return false;
    }

    private int getIntExtra(Bundle bundle, String key) {
        if (bundle != null) {
            return BundleUtils.getInt(bundle, key, -1);
        }
        return -1;
    }

    private String getStringExtra(Bundle bundle, String key) {
        if (bundle != null) {
            return BundleUtils.getString(bundle, key,"");
        }
        return "";
    }

    @Override
    public boolean performFragmentAction() {
        // Lets the current tab take a back action: messages and element fragments handle it and
        // report true, while any other fragment, or none, gives false.
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment instanceof MessagesFragment) {
                ((MessagesFragment) fragment).handleBackPressed();
                return true;
            } else if (fragment instanceof ElementFragment) {
                ((ElementFragment) fragment).handleBackPressed();
                return true;
            }
        }
        return false;
    }

    /*
        The custom title contains the user name, statuses and image; its parts are registered
        in the controller so that clicks on them can be handled.
     */
    @Override
    public void invalidateActionBar() {
        // The base class runs first; the custom header below is built only while the activity is
        // not locked and the title view, container and action bar all exist.
        super.invalidateActionBar();
        if (!isLocked()) {
            if (titleView != null && actionBarContainer != null && actionBar !=null){
                // The plain title is hidden and the container emptied, so repeated calls replace
                // the header instead of stacking copies.
                titleView.setVisibility(View.GONE);

                actionBarContainer.removeAllViews();

                LayoutInflater inflater =  BaseActivity.getInflater(this);
                // Inflated without a parent, so the root's XML layout params are not applied;
                // addView below gives it the container's default params.
                View header  = inflater.inflate(R.layout.msg_form_action_bar_layout, null);

                LinearLayout layoutCenter = (LinearLayout) header.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout layoutLeft = (LinearLayout) header.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout layoutRight = (LinearLayout) header.findViewById(R.id.AppBarUserRightLayout);
                ImageButton btnBack = (ImageButton) header.findViewById(R.id.AppBarBackBtn);
                // The back button gets the dots icon but stays hidden in this header.
                btnBack.setVisibility(View.GONE);
                btnBack.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));

                ImageView ivAccount = (ImageView) header.findViewById(R.id.AppBarUserPhoto);
                ImageView ivStatus = (ImageView) header.findViewById(R.id.AppBarUserStatus);
                ImageView ivDraft = (ImageView) header.findViewById(R.id.AppBarUserDraftImg);
                ImageView ivAlarm = (ImageView) header.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView ivTyping = (ImageView) header.findViewById(R.id.AppBarUserTypingAnimation);
                TextView tvName = (TextView) header.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(tvName, this);
                ViewUtils.setTextSize(tvName, DeviceScale.getTitleTextSize());
                tvName.setTypeface(tvName.getTypeface(), Typeface.BOLD);
                // The name and the three layouts all send clicks to userController, the same
                // object that receives these views further down.
                tvName.setOnClickListener(userController);
                TextView tvStatus = (TextView) header.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(tvStatus, this);
                ViewUtils.setTextSize(tvStatus, DeviceScale.getSubtitleTextSize());
                int paddingLeft = ViewUtils.dpToPx(5.0F, this);
                int paddingRight = ViewUtils.dpToPx(5.0F, this);
                actionBar.setPadding(paddingLeft, 0, paddingRight, 0);


                if (layoutCenter != null) {
                    layoutCenter.setOnClickListener(userController);
                }

                if (layoutLeft != null) {
                    layoutLeft.setOnClickListener(userController);
                }

                if (layoutRight != null) {
                    layoutRight.setOnClickListener(userController);
                }
                actionBarContainer.addView(header);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(paddingLeft, 0, 0,  0);

                // The controller gets the header views, is marked ready and refreshed; with no
                // controller the header is shown but never filled.
                if (userController != null) {
                    userController.setHeaderViews(null, ivAccount, ivStatus, ivDraft, ivAlarm, ivTyping, layoutCenter, layoutLeft, layoutRight, tvName, tvStatus);
                    userController.setReady(true);
                    userController.refresh();
                } else {
                    Logger.warn("userRepresentationController", "user.invalidateActionBarForActivity - init");
                }

            }
            // The menu is refreshed only on the unlocked path.
            refreshMenu(true);
        }
        // This refresh runs on every call, locked or not, so on the unlocked path with a
        // controller refresh is called twice.
        if (userController != null) {
            userController.refresh();
        } else {
            Logger.warn("userRepresentationController", "user.invalidateActionBarForActivity - invalidate");
        }
        // A new layout pass and redraw are requested so the swapped header is measured and drawn.
        if (actionBarContainer != null) {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    @Override
    public String getCurrentObjectLink() {
        // The controller's screen name serves as the page's link; an empty string is returned when
        // there is no controller.
        if (userController != null) {
            return  userController.getScreenName();
        } else {
            Logger.warn("userRepresentationController", "user.getCurrentObjectLink");
        }
        return "";
    }

    @Override
    public Element getSelectedElement() {
        return null;
    }

    @Override
    public int getGlobalSearchType() {
        // Returns 3 only while the marks fragment is current; every other case, including a null
        // controller, uses the base class value.
        if (userController != null) {
            if (isMarksFragmentShown()) {
                return 3;
            }
        } else {
            Logger.warn("userRepresentationController", "user.getGlobalSearchType");
        }
        return super.getGlobalSearchType();
    }

    @Override
    public String getElementCaption(Logger.ElementId localId) {
        // Caption lookup is delegated to messages or element fragments; other tabs and no fragment
        // give null.
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment instanceof MessagesFragment) {
                return ((MessagesFragment) fragment).getElementCaption( localId);
            } else if (fragment instanceof ElementFragment) {
                return ((ElementFragment) fragment).getElementCaption(localId);
            }
        }
        return null;
    }

    public boolean hasUnreadInFragment() {
        // True only for an element fragment whose element has a positive unread total; any other
        // tab gives false.
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment instanceof ElementFragment) {
                Element mainElement = ((ElementFragment) fragment).getElement();
                if ((mainElement != null) && (ElementCounter.getUnreadTotal( mainElement, true) > 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isFeedFragmentShown() {
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            return (fragment instanceof ElementFragment);
        }
        return false;
    }

    @Override
    public int getNewMessagesCount() {
        // While the messages tab is current, this user's own unread count is taken off the base
        // total, e.g. base 7 with 3 local gives 4, and base 2 with 5 local is clamped to 0.
        // Without the counts map the base value is returned unclamped.
        int count = super.getNewMessagesCount();
        if (isMessagesFragmentShown()) {
            if (this.userElement != null) {
                if (ElementCounter.unreadCounts != null) {
                    // A user with no entry in the map counts as 0 through the default argument,
                    // which leaves the total unchanged.
                    int localUnreadCount = FlagUtils.valueOrDefault(ElementCounter.unreadCounts.get(this.userElement), 0);
                    if (localUnreadCount > 0) {
                        count -= localUnreadCount;
                    }
                    if (count < 0) count = 0;
                }
            }
        }
        return count;
    }

    public boolean isInfoFragmentShown() {
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            return (fragment instanceof UserInfoFragment);
        }
        return false;
    }

    @Override
    public int getForumsCount() {
        // Unlike getNewMessagesCount, one is taken off for this user rather than the unread
        // number: with the messages tab current and any unread for this user, base 4 becomes 3 and
        // base 0 stays 0.
        int count = super.getForumsCount();
        if (isMessagesFragmentShown()) {
            if (this.userElement != null) {
                if (ElementCounter.unreadCounts != null) {
                    int localUnreadCount = FlagUtils.valueOrDefault(ElementCounter.unreadCounts.get(this.userElement), 0);
                    if (localUnreadCount > 0) {
                        count--;
                    }
                    if (count < 0) count = 0;
                }
            }
        }
        return count;
    }

    public boolean isMarksFragmentShown() {
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            return (fragment instanceof OtherUserMarksFragment);
        }
        return false;
    }

    /**
     * While the feed fragment is shown, one is subtracted when this user has a positive count in
     * ElementCounter.unreadCounts. The result is clamped at 0.
     */
    @Override
    public int getBadgeCount() {
        int count = super.getBadgeCount();
        if (isFeedFragmentShown()) {
            if (this.userElement != null) {
                if (ElementCounter.unreadCounts != null) {
                    int unread = FlagUtils.valueOrDefault(ElementCounter.unreadCounts.get(this.userElement), 0);
                    if (unread > 0) {
                        count--;
                    }
                    if (count < 0) count = 0;
                }
            }
        }
        return count;
    }

    public boolean isMessagesFragmentShown() {
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            return (fragment instanceof MessagesFragment);
        }
        return false;
    }

    public boolean isPublicFilesFragmentShown() {
        // Uses getFragment(true), the controller's findCurrentFragment, rather than
        // getCurrentFragment like the other tab checks.
        Fragment fragment = getFragment(true);
        if (fragment != null) {
            return (fragment instanceof OtherUserPublicFilesFragment);
        }
        return false;
    }

    /**
     * While the feed is shown, the option is disabled for this same user, type 2.
     */
    @Override
    public boolean isDifferentElementFragment(int elementId, int elementType) {
        if (isFeedFragmentShown()) {
            if (elementId == this.userElementId && elementType == ContactInfoFactory.USER_TYPE) return false;
        }
        return true;
    }

    /**
     * While the info fragment is shown, the option is disabled for this same user, type 2.
     */
    @Override
    public boolean isDifferentMessagesElement(int elementId, int elementType) {
        if (isInfoFragmentShown()) {
            if (elementId == this.userElementId && elementType == ContactInfoFactory.USER_TYPE) return false;
        }
        return true;
    }

    @Override
    public String getOptionCaption(int optionId) {
        // A non-null title from the controller wins; otherwise, or without a controller, the base
        // caption is used.
        if (userController != null) {
            String key = userController.getMenuItemTitle(optionId);
            if (key != null) {
                return key;
            }
        }else{
            Logger.warn("userRepresentationController", "user.getOptionCaptionById");
        }
        return super.getOptionCaption(optionId);
    }

    /**
     * Every fragment check in this class goes through here except isPublicFilesFragmentShown; null
     * without a controller.
     */
    public Fragment getCurrentFragment() {
        if (userController != null) {
            return userController.getCurrentFragment();
        }
        return null;
    }

    @Override
    public boolean isMessageChanged(int elementId, int elementType, int folderId) {
        // Returns false only when the id and type name this user and the current marks fragment
        // already shows the given folder; if the marks tab is not current, a change is reported.
        if ((elementId == this.userElementId) && (elementType == ContactInfoFactory.USER_TYPE)) {
            OtherUserMarksFragment localFragment = getMarksFragment();
            if (localFragment == null) return true;
            if (localFragment.getMarksFolderId() == folderId) return false;
        }

        return true;
    }

    @Override
    public void selectPreviousPage() {
        // The pager moves one page back and straight back again without animation, so the visible
        // page ends where it started.
        if (this.pager != null) {
            int currentPosition = this.pager.getCurrentItem();
            int newPosition = currentPosition - 1;
            if (newPosition < 0) newPosition = 0;

            this.pager.setCurrentItem(newPosition, false);
            this.pager.setCurrentItem(currentPosition, false);

            // Two history entries are popped only when the position moved: from page 2 the pager
            // visits 1 then 2 and two pops follow; on page 0 newPosition clamps to 0 and nothing
            // is popped.
            if (this.userController != null && newPosition != currentPosition){
                this.userController.popHistory();
                this.userController.popHistory();
            }
        }
    }


    public Fragment getFragment(boolean forCall) {
        // forCall is passed through to findCurrentFragment; null without a controller.
        if (userController != null) {
            return userController.findCurrentFragment(forCall);
        }
        return null;
    }

    @Override
    public boolean isDifferentMarksElement(int elementId) {
        // Only the id is compared, not the type; false only while the messages tab is current and
        // shows that same id.
        if (isMessagesFragmentShown()) {
            if (this.userElementId == elementId) return false;
        }
        return true;
    }

    public OtherUserMarksFragment getMarksFragment() {
        // Null unless the current fragment is the marks fragment; isMessageChanged treats that
        // null as a change.
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment instanceof OtherUserMarksFragment) {
                return (OtherUserMarksFragment) fragment;
            }
        }
        return null;
    }

    @Override
    public void setUiEnabled(boolean enabled) {
        // Enabling or disabling the UI only toggles whether the controller's fragments listen;
        // nothing happens without a controller.
        if (this.userController != null) {
            this.userController.setFragmentsListening(enabled);
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a press or release outside the search area, search closes and the event is consumed,
        // so that touch never reaches the views below. The rect is compared with raw screen
        // coordinates.
        if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_UP)) {
            if (userController != null && userController.isSearchVisible()) {
                Rect bounds = userController.getSearchRect();
                if (bounds != null && (!bounds.contains((int) event.getRawX(), (int) event.getRawY()))) {
                    closeSearch();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public boolean isOptionCheckedForElement(int elementType, int elementId) {
        // True only for the user type together with this page's id.
        return elementType == ContactInfoFactory.USER_TYPE && this.userElementId == elementId;
    }

    public boolean isLocationRequestActive() {
        return locationRequestActive;
    }

    public boolean isMenuOptionEnabled(int optionId ) {

        // An invisible option is never enabled. In each chain an option is enabled only when no
        // option ahead of it is visible, so just the first visible one is: with 10007 hidden and
        // 10020 visible, 10020 is enabled while 10021 and 10010 to 10013 are not.
        if (!isOptionVisible(optionId)) return false;
        // 10007, 10014 and 10022 are enabled whenever visible; ids not listed, such as 10008 and
        // 10009, are never enabled here.
        switch (optionId) {
            case 10007:
                return true;
            case 10010:
                return !(isOptionVisible(10007) || isOptionVisible(10020) || isOptionVisible(10021));
            case 10011:
                return !(isOptionVisible(10007) || isOptionVisible(10020) || isOptionVisible(10021) || isOptionVisible(10010));
            case 10012:
                return !(isOptionVisible(10007) || isOptionVisible(10020) || isOptionVisible(10021) || isOptionVisible(10010) || isOptionVisible(10011));
            case 10013:
                return !(isOptionVisible(10007) || isOptionVisible(10020) || isOptionVisible(10021) || isOptionVisible(10010) || isOptionVisible(10011) || isOptionVisible(10012));
            case 10014:
                return true;
            case 10015:
                return !(isOptionVisible(10014));
            case 10016:
                return !(isOptionVisible(10014) || isOptionVisible(10015));
            case 10017:
                return !(isOptionVisible(10014) || isOptionVisible(10015) || isOptionVisible(10016));
            case 10018:
                return !(isOptionVisible(10014) || isOptionVisible(10015) || isOptionVisible(10016) || isOptionVisible(10017));
            case 10019:
                return !(isOptionVisible(10014) || isOptionVisible(10015) || isOptionVisible(10016) || isOptionVisible(10017) || isOptionVisible(10018));
            case 10020:
                return !(isOptionVisible(10007));
            case 10021:
                return !(isOptionVisible(10007) || isOptionVisible(10020));
            case 10022:
                return true;
        }
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the message first; the controller sees it only when the base did not
        // handle it.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (userController != null) {
            return  userController.handleMessage(msg);
        } else {
            Logger.warn("userRepresentationController", "user.handleMessage");
        }
        return false;
    }

    @Override
    public boolean isOptionVisible(int optionId) {
        boolean isVisible = false;
        if (userController != null) {
            // The controller is asked first and the base class only when the controller reports
            // hidden; all the menu state methods below build on this answer.
            isVisible = userController.isMenuActionVisible(optionId);
            if (!isVisible) {
                isVisible = super.isOptionVisible(optionId);
            }
        } else {
            Logger.warn("userRepresentationController", "user.isOptionVisible");
            isVisible = super.isOptionVisible(optionId);
        }
        return isVisible;
    }

    /**
     * Only the marks fragment reacts to a folder request, and it does so by showing its
     * create-folder dialog.
     */
    @Override
    public void showCreateMarksFolderDialog() {
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment instanceof OtherUserMarksFragment) {
                ((OtherUserMarksFragment) fragment).showCreateFolderDialog();
            }
        }
    }

    public boolean isOptionChecked(int optionId) {
        // True when some option after this one in its chain is visible, e.g. 10012 when 10013 is
        // visible and 10008 when 10009 is; the ends of chains such as 10013 and 10019, and
        // unlisted ids, give false.
        switch (optionId) {
            case 10007:
                return isOptionVisible(10010) || isOptionVisible(10011) || isOptionVisible(10012) || isOptionVisible(10013);
            case 10008:
                return isOptionVisible(10009);
            case 10010:
                return isOptionVisible(10011) || isOptionVisible(10012) || isOptionVisible(10013);
            case 10011:
                return isOptionVisible(10012) || isOptionVisible(10013);
            case 10012:
                return isOptionVisible(10013);
            case 10014:
                return isOptionVisible(10015) || isOptionVisible(10016) || isOptionVisible(10017) || isOptionVisible(10018) || isOptionVisible(10019);
            case 10015:
                return isOptionVisible(10016) || isOptionVisible(10017) || isOptionVisible(10018) || isOptionVisible(10019);
            case 10016:
                return isOptionVisible(10017) || isOptionVisible(10018) || isOptionVisible(10019);
            case 10017:
                return isOptionVisible(10018) || isOptionVisible(10019);
            case 10018:
                return isOptionVisible(10019);
        }
        return false;
    }

    /**
     * This reports whether the tab behind an option is the one now shown. 10016 applies only when
     * the user viewed is not the signed-in account, and 10017 only when it is. Both need a
     * positive userElementId. 10011 (read tracking) is ticked while tracking is on for the user.
     */
    public boolean isOptionTicked(int optionId) {
        switch (optionId) {
            // 10014, 10015, 10018 and 10019 map to the messages, feed, marks and info checks;
            // createOptionItem uses these same four for the 10022 submenu ticks. 10022 is always
            // ticked.
            case 10014:
                return isMessagesFragmentShown();
            case 10015:
                return isFeedFragmentShown();
            case 10016:
                if (userElementId > 0) {
                    if(userElementId != AccountHelper.getCurrentUserId()) {
                        return isPublicFilesFragmentShown();
                    }
                }
                return false;
            case 10017:
                if (userElementId > 0) {
                    if(userElementId == AccountHelper.getCurrentUserId()) {
                        return isPublicFilesFragmentShown();
                    }
                }
                return false;
            case 10018:
                return isMarksFragmentShown();
            case 10019:
                return isInfoFragmentShown();
            case 10011:
                return elements.ReadTracking.isEnabled(userElement);
            case 10022:
                return true;
        }
        return false;
    }

    public boolean isOptionSelectable(int optionId) {
        // Mostly the reverse of isOptionChecked: true when some option before this one in its
        // chain is visible, e.g. 10015 when 10014 is. The heads 10007 and 10014 and unlisted ids
        // give false. The 10010 to 10013 cases look back to 10007 but not to 10020 or 10021,
        // unlike 10008 and 10009.
        switch (optionId) {
            case 10008:
                return isOptionVisible(10007) || isOptionVisible(10020) || isOptionVisible(10021);
            case 10009:
                return (isOptionVisible(10007) || isOptionVisible(10020) || isOptionVisible(10021) || isOptionVisible(10008));
            case 10010:
                return isOptionVisible(10007);
            case 10011:
                return (isOptionVisible(10010) || isOptionVisible(10007));
            case 10012:
                return (isOptionVisible(10011) || isOptionVisible(10010) || isOptionVisible(10007));
            case 10013:
                return (isOptionVisible(10012) || isOptionVisible(10011) || isOptionVisible(10010) || isOptionVisible(10007));
            case 10015:
                return isOptionVisible(10014);
            case 10016:
                return (isOptionVisible(10015) || isOptionVisible(10014));
            case 10017:
                return (isOptionVisible(10016) || isOptionVisible(10015) || isOptionVisible(10014));
            case 10018:
                return (isOptionVisible(10017) || isOptionVisible(10016) || isOptionVisible(10015) || isOptionVisible(10014));
            case 10019:
                return (isOptionVisible(10018) || isOptionVisible(10017) || isOptionVisible(10016) || isOptionVisible(10015) || isOptionVisible(10014));
            case 10020:
                return isOptionVisible(10007);
            case 10021:
                return (isOptionVisible(10007) || isOptionVisible(10020));
        }
        return false;
    }

    public boolean popFragmentBack() {
        // Mode 1 targets element fragments; tryCallFragmentBack uses mode 0 for messages
        // fragments.
        return tryCallFragment(1);
    }

    public boolean tryCallFragment(int mode) {
        // Back is forwarded only when the mode matches the current fragment's kind; a mismatch, no
        // fragment, or an exception thrown inside the call gives false.
        try {
            Fragment fragment = getCurrentFragment();
            if (fragment == null) {
                return false;
            }

            if ((mode == 1) && (fragment instanceof ElementFragment)) {
                ((ElementFragment) fragment).handleBackPressed();
                return true;
            } else if ((mode == 0) && (fragment instanceof MessagesFragment)) {
                ((MessagesFragment) fragment).handleBackPressed();
                return true;
            }
        } catch (Exception localException) {
        }
        return false;
    }

    public boolean tryCallFragmentBack() {
        return tryCallFragment( 0);
    }

    /**
     * The four location objects start null and are made together on the first
     * requestLocationSettings call; a null settingsClient means none exist yet.
     */
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;

    private FusedLocationProviderClient fusedLocationClient;
    private SettingsClient settingsClient;

    /**
     * Held in a final field so onDestroy removes the same callback instance that was registered
     * for updates.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            lastLocation = locationResult.getLastLocation();
        }
    };

    @Override
    protected void onDestroy() {
        // Updates are removed only when the client exists, that is after requestLocationSettings
        // ran at least once.
        if (fusedLocationClient != null) fusedLocationClient.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    /**
     * The first call makes settingsClient, locationSettingsRequest, fusedLocationClient and
     * locationRequest. The listeners are tied to this activity, so Play services drops them once
     * the activity stops.
     */
    public void requestLocationSettings() {
        if (settingsClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            settingsClient = LocationServices.getSettingsClient(this);
            locationRequest = LocationRequest.create();
            locationSettingsRequest = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build();
        }
        // Updates are requested only after the settings check succeeds, on the looper of the
        // thread running the success listener, which for Task listeners is the main thread.
        settingsClient.checkLocationSettings(locationSettingsRequest).addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse response) {
                //Location settings are satisfied, we can handle location request
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // RESOLUTION_REQUIRED starts the system resolution dialog with request code 1;
                // SETTINGS_CHANGE_UNAVAILABLE shows a long toast and clears locationRequestActive;
                // other status codes do nothing.
                int statusCode = ((ApiException)e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ((ResolvableApiException)e).startResolutionForResult(OtherUserActivity.this, 1);
                        } catch (IntentSender.SendIntentException s) {
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Toast.makeText(OtherUserActivity.this, "Не удается получить доступ к геолокации, измените разрешения в Настройках", Toast.LENGTH_LONG).show();
                        locationRequestActive = false;
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Mark edits are routed only when the result is OK, the increment id is positive and the
        // marks tab is still current; e.g. 0 or the default -1 is ignored.
        if (requestCode == MarksRepresentationController.EDIT_MARK_REQUEST && resultCode == Activity.RESULT_OK) {
            int idIncrement = BundleUtils.getInt(intent, "mark_edit_increment_id_param", -1);
            Logger.debug("MARKINCRID", "onActivityResult id="+String.valueOf(idIncrement));
            if (idIncrement > 0) {
                Fragment fragment = getCurrentFragment();
                if (fragment != null) {
                    if (fragment instanceof OtherUserMarksFragment) {
                        ((OtherUserMarksFragment) fragment).changeMarkFilter(idIncrement);
                    }
                }
            }
        }else if (requestCode == FilesPresenter.PICK_FILE_REQUEST) {
            Fragment fragment = getCurrentFragment();
            if (fragment != null) {
                if (fragment instanceof OtherUserPublicFilesFragment) {
                    ActivityResultHelper.handleActivityResult(requestCode, resultCode, intent,
                            ((OtherUserPublicFilesFragment) fragment).presenter);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open search box takes back first. Otherwise goBack returning true means the
        // controller handled it and the activity stays; without a controller the default back
        // runs.
        if (searchLayout != null && searchLayout.getVisibility() == View.VISIBLE) {
            closeSearch();
            return;
        }
        boolean go = false;
        if (userController != null) {
            go = !userController.goBack();
        } else {
            go = true;
        }
        if (go) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        // Tab widths are recomputed on each configuration change, e.g. after a rotation; without a
        // controller only a warning is logged.
        super.onConfigurationChanged(newConfiguration);

        if (userController != null) {
            userController.updateTabsWidth();
        } else {
            Logger.warn("userRepresentationController", "user.onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The start time is passed to the closing logTiming, which is reached only on the path
        // that finds a user.
        long startTime = Logger.logTiming("OUA.create>", 0L);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_user_pager);
        HashMap<String, String> paramNewMessageActionList = new HashMap<String, String>();
        // Defaults are reset before the bundle is read; if getArgs returns null, userElementId
        // stays -1, userElement stays null and the activity finishes below.
        this.userElementId = -1;
        this.goBackToMessages = false;
        this.goBackToForums = false;
        this.fromDefault = false;
        this.goBackByDefaultOnly = false;
        boolean isPublicFilesEnabled = FeatureFlags.isCommonFilesEnabled();

        ElementMarksArgs.FilesParams elementMarksArgs = null;
        String elementKey = "";
        String userActivity = "";
        boolean bStartFirstLaunch = true;
        boolean hasFeed = false;
        ArrayList<String> fullTabKeysList = null;
        ArrayList<String> tabKeysList = null;
        HashMap<Integer, ElementMarksArgs.FilesParams> paramsMap = null;

        Bundle localBundle = getArgs(savedInstanceState);
        if (localBundle != null) {

            // first_launch_tag defaults to true; saveState writes false, so a bundle it wrote
            // starts with bStartFirstLaunch false.
            bStartFirstLaunch = BundleUtils.getBoolean(localBundle, "first_launch_tag", true);
            fromDefault = BundleUtils.getBoolean(localBundle, "from_default", false);
            this.goBackToMessages = BundleUtils.getBoolean(localBundle, "go_back_to_messages_tag", false);
            this.goBackToForums = BundleUtils.getBoolean(localBundle, "go_back_to_forums_tag", false);
            this.onePagerHistory = BundleUtils.getString(localBundle, "USER_PAGER_HISTORY_TAG", ""); // the key the controller saves a user page's history under
            this.goBackByDefaultOnly = BundleUtils.getBoolean(localBundle, "GO_BACK_BY_DEFAULT_ONLY_TAG", false);

            int foldersMode = BundleUtils.getInt(localBundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);

            Logger.ElementId localInfo = Element.parseId(BundleUtils.getString( localBundle, "bundle_param_element", ""));
            // Only an id whose owner part is USER_TYPE is kept; any other element gives 0, so no
            // lookup happens and the activity finishes.
            this.userElementId = localInfo.ownerId == ContactInfoFactory.USER_TYPE ? localInfo.id : 0;

            if (this.userElementId > 0) {
                paramNewMessageActionList.put( "bundle_param_element", Element.toKey(ContactInfoFactory.USER_TYPE, this.userElementId));
            }

            // The push flag becomes the string true only when the extra equals true in any letter
            // case, e.g. TRUE gives true and yes gives false.
            paramNewMessageActionList.put("bundle_param_from_push", String.valueOf(BundleUtils.getString(localBundle, "bundle_param_from_push", "").toLowerCase().equals("true")));
            updateUserElement();

            // The feed tab exists only when the user has a forum; the same value later sets
            // bIsSingleTab and shifts the start positions.
            hasFeed = (this.userElement != null) && (this.userElement.hasForum());

            paramNewMessageActionList.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(foldersMode));
            Element otherUserElement = null;
            Logger.ElementId otherUserElementId = Element.parseId(BundleUtils.getString(localBundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
            // The public files element is looked up only when both parts of its parsed id are
            // positive; otherwise otherUserElement stays null and no key is added to the map.
            if ((otherUserElementId != null) && (otherUserElementId.ownerId > 0) && (otherUserElementId.id > 0)) {
                otherUserElement = ContactInfoFactory.getElement(otherUserElementId.id, otherUserElementId.ownerId);
                paramNewMessageActionList.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.buildKey(otherUserElement));
            }

            userActivity = BundleUtils.getString(localBundle, "user_activity", "");
            // user_activity sets a go-back flag only when fromDefault is false and neither flag
            // came from the bundle; a match with the messages action string is checked before the
            // forum one.
            if (!fromDefault && !this.goBackToMessages && !this.goBackToForums && userActivity.length() > 0) {
                if (userActivity.equals(StringUtils.getString(this, R.string.action_messages_with_user))) {
                    this.goBackToMessages = true;
                } else if (userActivity.equals(StringUtils.getString(this, R.string.action_forum_with_user))) {
                    this.goBackToForums = true;
                }
            }

            elementKey = Element.toKey(ContactInfoFactory.USER_TYPE, this.userElementId);

// MessagesInfo Tab
            paramsMap = new HashMap<Integer, ElementMarksArgs.FilesParams>();
            fullTabKeysList = new ArrayList<String>();
            tabKeysList = new ArrayList<String>();

            // Each tab gets its own FilesParams in paramsMap under a fixed key: 0 messages, 1
            // feed, 2 public files, 3 marks, 4 info. fullTabKeysList and tabKeysList list the
            // shown tab keys in order.
            elementMarksArgs = new ElementMarksArgs.FilesParams( false, elementKey, userActivity, "", "", -1, -1, -1, -1, -1, "");
            elementMarksArgs.messagesSearch = getStringExtra(localBundle, "messages_start_search_string");
            elementMarksArgs.scrollToTyping = getBooleanExtra(localBundle, "need_to_scroll_type_msg");
            elementMarksArgs.scrollFromMark = getBooleanExtra(localBundle, "scroll_to_msg_from_mark");

            String savedScreenFocusPos = BundleUtils.getString(localBundle, "msg_to_scroll_to_on_start", "");
            if (savedScreenFocusPos.length() > 0) {
                paramNewMessageActionList.put("msg_to_scroll_to_on_start", savedScreenFocusPos);
                Logger.ElementId scrollTarget = Element.parseId(savedScreenFocusPos);
                // A scroll target is kept when either part of its parsed id is positive, then
                // copied into scrollMsgNumId and scrollMsgSerId.
                if ((scrollTarget.id > 0) || (scrollTarget.ownerId > 0)) {
                    elementMarksArgs.scrollMsgNumId = scrollTarget.id;
                    elementMarksArgs.scrollMsgSerId = scrollTarget.ownerId;
                }
            }

            paramNewMessageActionList.put("scroll_to_msg_from_mark", String.valueOf(elementMarksArgs.scrollFromMark));

            elementMarksArgs.tabKey = "messages_tab";
            paramsMap.put( 0, elementMarksArgs);
            fullTabKeysList.add("messages_tab");
            tabKeysList.add("messages_tab");

            paramNewMessageActionList.put("messages_start_search_string", elementMarksArgs.messagesSearch);
            paramNewMessageActionList.put("need_to_scroll_type_msg", String.valueOf(elementMarksArgs.scrollToTyping));


// Forums Tab
            int forumSerId = getIntExtra(localBundle, "forum_msg_ser_id");
            int forumNumId = getIntExtra(localBundle, "forum_msg_num_id");
            int forumRootSerId = getIntExtra(localBundle, "forum_msg_root_ser_id");
            int forumRootNumId = getIntExtra(localBundle, "forum_msg_root_num_id");
            String forumSearchString = getStringExtra(localBundle, "forums_start_search_string");

            // Forum ids default to -1 when absent and are also copied as strings into the map for
            // launchFragment.
            elementMarksArgs = new ElementMarksArgs.FilesParams( false, elementKey, userActivity, "", "", -1, forumSerId, forumNumId, forumRootSerId, forumRootNumId, forumSearchString);
            elementMarksArgs.tabKey = "feed_tab";
            elementMarksArgs.scrollFromMark = getBooleanExtra(localBundle, "scroll_to_msg_from_corresponding_mark");
            // The feed args are always stored under key 1, but the feed key is listed only when
            // ElementRegistry.isTablet is false and the user has a forum.
            paramsMap.put( 1, elementMarksArgs);

            paramNewMessageActionList.put("forum_msg_ser_id", String.valueOf(elementMarksArgs.forumMsgSerId));
            paramNewMessageActionList.put("forum_msg_num_id", String.valueOf(elementMarksArgs.forumMsgNumId));
            paramNewMessageActionList.put("forum_msg_root_ser_id", String.valueOf(elementMarksArgs.forumRootSerId));
            paramNewMessageActionList.put("forum_msg_root_num_id", String.valueOf(elementMarksArgs.forumRootNumId));
            paramNewMessageActionList.put("forums_start_search_string", elementMarksArgs.forumSearch);

            if ((!ElementRegistry.isTablet()) && (hasFeed)) {
                fullTabKeysList.add("feed_tab");
                tabKeysList.add("feed_tab");
            }

// Public Files Tab
            ElementMarksArgs.FilesParams userPublicFilesArgs = new ElementMarksArgs.FilesParams( false, elementKey, "", "", "", -1, -1, -1, -1, -1, "");
            userPublicFilesArgs.folderMode = foldersMode;
            userPublicFilesArgs.filesElement = otherUserElement;
            userPublicFilesArgs.webdavStartUrl = BundleUtils.getString(localBundle, "WEBDAV_USER_PUBLIC_FILES_START_URL",  null);
            userPublicFilesArgs.webdavCurrentUrl = BundleUtils.getString(localBundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL",  null);
            userPublicFilesArgs.webdavTopParentUrl = BundleUtils.getString(localBundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL",  null);

            paramNewMessageActionList.put("WEBDAV_USER_PUBLIC_FILES_START_URL", userPublicFilesArgs.webdavStartUrl);
            paramNewMessageActionList.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", userPublicFilesArgs.webdavCurrentUrl);
            paramNewMessageActionList.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", userPublicFilesArgs.webdavTopParentUrl);

// MyMarks Tab
            String markTryOpenReminderParam = getStringExtra(localBundle, "marks_try_open_reminder");
            String markStartSearchStringParam = getStringExtra(localBundle, "marks_search_string");
            int markFolderId = getIntExtra(localBundle, "marks_folder_id");

            // Marks args carry the reminder, search string and folder id; the three start ids
            // default to -1 when absent.
            ElementMarksArgs.FilesParams myMarksArgs = new ElementMarksArgs.FilesParams( false, elementKey, userActivity, markTryOpenReminderParam, markStartSearchStringParam, markFolderId, -1, -1, -1, -1, "");
            myMarksArgs.startMarkIncrementId = getIntExtra(localBundle, "start_mark_increment_id");
            myMarksArgs.startMarkSerId = getIntExtra(localBundle, "start_mark_ser_id");
            myMarksArgs.startMarkNumId = getIntExtra(localBundle, "start_mark_num_id");

            paramNewMessageActionList.put( "marks_try_open_reminder", myMarksArgs.reminderToOpen);
            paramNewMessageActionList.put( "marks_search_string", myMarksArgs.marksSearch);
            paramNewMessageActionList.put( "marks_folder_id", String.valueOf(myMarksArgs.marksFolderId));
            paramNewMessageActionList.put( "start_mark_increment_id", String.valueOf(myMarksArgs.startMarkIncrementId));
            paramNewMessageActionList.put( "start_mark_ser_id", String.valueOf(myMarksArgs.startMarkSerId));
            paramNewMessageActionList.put( "start_mark_num_id", String.valueOf(myMarksArgs.startMarkNumId));
// Short User Card Tab
            elementMarksArgs = new ElementMarksArgs.FilesParams( false, elementKey, userActivity, "", "", -1, -1, -1, -1, -1, "");
            userPublicFilesArgs.tabKey = "public_files_tab";
            paramsMap.put(2, userPublicFilesArgs);
            // Public files are listed only off tablets with the feature flag on; marks stay in
            // fullTabKeysList on tablets but are left out of tabKeysList.
            if (!ElementRegistry.isTablet() && isPublicFilesEnabled) {
                fullTabKeysList.add("public_files_tab");
                tabKeysList.add("public_files_tab");
            }

            myMarksArgs.tabKey = "marks_tab";
            paramsMap.put(3, myMarksArgs);
            fullTabKeysList.add("marks_tab");
            if (!ElementRegistry.isTablet()) {
                tabKeysList.add("marks_tab");
            }

            elementMarksArgs.tabKey = "info_tab";
            paramsMap.put(4, elementMarksArgs);
            fullTabKeysList.add("info_tab");
            tabKeysList.add("info_tab");
        }

        // Everything below needs a user; otherwise the else branch logs the bundle and finishes.
        if (this.userElement != null) {
            ElementRegistry.logElement(this.userElement);
            String logMsg = String.format( " e->%d:%d", new Object[]{Integer.valueOf( this.userElement.getId()), Integer.valueOf( this.userElement.getType())});

            int goToFragmentId = -1;
            this.pager = (ViewPager2) findViewById(R.id.activityOtherUserPagerViewPager);
            VerticalViewPager.setup(this.pager);
            TabLayout tabLayout = (TabLayout) findViewById(R.id.activityOtherUserPagerTabLayout);
            // With no feed, every later tab moves one position left, which the index arithmetic
            // below follows.
            boolean bIsSingleTab = !hasFeed;

            // goToFragmentId is a pager position, not a paramsMap key: hasFeed true with public
            // files enabled puts info at 4, while hasFeed false with public files off puts it at
            // 2. The forum action on a page without feed gives -1, as does an unmatched action.
            if (userActivity.equals(StringUtils.getString(this, R.string.action_messages_with_user))) {
                goToFragmentId = 0;
            } else if (userActivity.equals(StringUtils.getString(this, R.string.action_forum_with_user))) {
                goToFragmentId = (bIsSingleTab ? -1 : 1);
            } else if (userActivity.equals(StringUtils.getString(this, R.string.action_public_files_with_user))) {
                goToFragmentId = bIsSingleTab ? 1 : 2;
            } else if (userActivity.equals(StringUtils.getString(this, R.string.action_marks_with_user))) {
                goToFragmentId = !isPublicFilesEnabled ? (bIsSingleTab ? 1 : 2) : (bIsSingleTab ? 2 : 3);
            } else if (userActivity.equals(StringUtils.getString(this, R.string.action_other_user_info))) {
                goToFragmentId = !isPublicFilesEnabled ? (bIsSingleTab ? 2 : 3) : (bIsSingleTab ? 3 : 4);
            }

            LinearLayout otherUserMessagePopupEditTextLayout = (LinearLayout) findViewById(R.id.oneUserMessagePopupEditTextLayout);
            EditText otherUserMessagePopupEditText = (EditText) findViewById(R.id.oneUserMessagePopupEditText);
            LinearLayout otherUserMessagePopupEditTextBottomLayout = (LinearLayout) findViewById(R.id.oneUserMessagePopupEditTextBottomLayout);
            ContactInfo element = this.userElement;

            View.OnClickListener headerClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Null views are ignored; the header layouts and the name open the info tab
                    // unless it is already current, while the back button goes to onBackIconClick.
                    if ( v == null ) return;
                    switch (v.getId()) {
                        case R.id.AppBarBackBtn:
                            onBackIconClick();
                            break;
                        case R.id.AppBarUserLeftLayout:
                        case R.id.AppBarUserRightLayout:
                        case R.id.AppBarUserClickableLayout:
                        case R.id.AppBarUserName:
                            if (!isInfoFragmentShown()) userController.launchFragment( StringUtils.getString(OtherUserActivity.this, R.string.action_other_user_info), null, false);
                            break;
                        default:
                            break;
                    }
                }
            };

            OneElementController.FragmentManagerProvider fragmentManagerProvider
                    = new OneElementController.FragmentManagerProvider() {
                @Override
                public FragmentManager getFragmentManager() {
                    if (fragmentManager == null) {
                        fragmentManager = getSupportFragmentManager();
                    }
                    return fragmentManager;
                }
            };

            OneElementController.WidthProvider widthProvider
                    = new OneElementController.WidthProvider() {
                @Override
                public int getWidth() {
                    // Reads the live screen width on each call rather than a value fixed at
                    // creation.
                    return getScreenSize().x;
                }
            };

            OneElementController.StateCheck feedCheck
                    = new OneElementController.StateCheck() {
                @Override
                public boolean isActive() {
                    return isFeedFragmentShown();
                }
            };


            OneElementController.TabAvailability tabAvailability
                    = new OneElementController.TabAvailability() {
                @Override
                public boolean isEnabled(int position) {
                    // Position 1 is the feed: it is enabled only when the user has a forum, and
                    // every position counts as enabled while userElement is null.
                    if (userElement == null) return true;
                    if (position == 1) {
                        return userElement.hasForum();
                    }
                    return true;
                }
            };


            // Each StateCheck calls one of the activity's own queries, so the controller reads the
            // current tab and unread state at the time of each call.
            OneElementController.StateCheck unreadCheck = new OneElementController.StateCheck() {
                @Override
                public boolean isActive() {
                    return hasUnreadInFragment();
                }
            };

            OneElementController.StateCheck messagesCheck = new OneElementController.StateCheck() {
                @Override
                public boolean isActive() {
                    return isMessagesFragmentShown();
                }
            };

            OneElementController.StateCheck marksCheck = new OneElementController.StateCheck() {
                @Override
                public boolean isActive() {
                    return isMarksFragmentShown();
                }
            };

            OneElementController.StateCheck infoCheck = new OneElementController.StateCheck() {
                @Override
                public boolean isActive() {
                    return isInfoFragmentShown();
                }
            };

            // Built once with the pager, tab layout, tab args and lists, start position and the
            // three popup views; the null arguments are passed as they stand.
            userController = new OneElementController(
                    this,
                    null,
                    element,
                    logMsg,

                    R.id.otherUserFragmentContent,
                    null,
                    null,
                    null,
                    null,
                    headerClickListener,
                    fragmentManagerProvider,
                    widthProvider,
                    feedCheck,
                    tabAvailability,
                    unreadCheck,
                    messagesCheck,
                    marksCheck,
                    infoCheck,
                    OtherUserActivity.this,
                    pager,
                    tabLayout,
                    goToFragmentId,
                    paramsMap,
                    fullTabKeysList,
                    tabKeysList,
                    onePagerHistory,
                    isPublicFilesEnabled,
                    hasFeed,
                    otherUserMessagePopupEditTextLayout,
                    otherUserMessagePopupEditText,
                    otherUserMessagePopupEditTextBottomLayout
            );
            // Tabs are set up before the start fragment is launched.
            userController.setupTabs( null, -1);

            // An empty user_activity opens the messages tab; bStartFirstLaunch is passed through,
            // false after a restore from a saveState bundle.
            if (userActivity.length() > 0) {
                this.userController.launchFragment( userActivity, paramNewMessageActionList, bStartFirstLaunch);
            } else {
                this.userController.launchFragment( StringUtils.getString(this, R.string.action_messages_with_user), paramNewMessageActionList, bStartFirstLaunch);
            }

            Logger.logTiming("OUA.create<", startTime);
        } else {
            Logger.error("OUA", "!!!user==null!!! intent=" + BundleUtils.describe(localBundle));
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent paramIntent) {
        super.onNewIntent(paramIntent);
        if (paramIntent == null) { return; }

        HashMap<String, String> paramNewMessageActionList = new HashMap<String, String>();

        BundleUtils.getBoolean(paramIntent, "from_default", false);

        String userActivity = BundleUtils.getString( paramIntent, "user_activity", "");

        // Unlike onCreate, optional strings go into the map only when non-empty and the typing
        // flag only when true, so absent extras are simply not keys; the reminder is the exception
        // and is always added.
        String markTryOpenReminderParam = BundleUtils.getString( paramIntent, "marks_try_open_reminder", "");
        boolean needToScrollToFirstUnread = BundleUtils.getBoolean( paramIntent, "need_to_scroll_to_first_unread", false);
        boolean needToScrollTypeMsg = BundleUtils.getBoolean( paramIntent, "need_to_scroll_type_msg", false);

        paramNewMessageActionList.put( "marks_try_open_reminder", markTryOpenReminderParam);

        String messagesStartSearchStringParam = BundleUtils.getString( paramIntent, "messages_start_search_string", "");
        if (messagesStartSearchStringParam.length() > 0)
            paramNewMessageActionList.put( "messages_start_search_string", messagesStartSearchStringParam);
        if (needToScrollTypeMsg)
            paramNewMessageActionList.put( "need_to_scroll_type_msg", String.valueOf(true));
        String markStartSearchStringParam = BundleUtils.getString( paramIntent, "marks_search_string", "");
        if (markStartSearchStringParam.length() > 0) {
            paramNewMessageActionList.put( "marks_search_string", markStartSearchStringParam);
        }

        String savedScreenFocusPos = BundleUtils.getString( paramIntent, "msg_to_scroll_to_on_start", "");
        if (savedScreenFocusPos.length() > 0) {
            paramNewMessageActionList.put( "msg_to_scroll_to_on_start", savedScreenFocusPos);
        }

        // These keys are passed through copyExtraToMap rather than read with defaults.
        BundleUtils.copyExtraToMap(paramIntent, paramNewMessageActionList, "bundle_param_element");
        BundleUtils.copyExtraToMap(paramIntent, paramNewMessageActionList, "marks_folder_id");

        BundleUtils.copyExtraToMap(paramIntent, paramNewMessageActionList, "forum_msg_ser_id");
        BundleUtils.copyExtraToMap(paramIntent, paramNewMessageActionList, "forum_msg_num_id");
        BundleUtils.copyExtraToMap(paramIntent, paramNewMessageActionList, "forum_msg_root_ser_id");
        BundleUtils.copyExtraToMap(paramIntent, paramNewMessageActionList, "forum_msg_root_num_id");
        BundleUtils.copyExtraToMap(paramIntent, paramNewMessageActionList, "forums_start_search_string");
        Fragment fragment = null;

        // Если в том же табе, что встали, скролим и не ресолвим другой запрос
        boolean needResolveNewIntents = true;
        // The in-place path needs the first-unread flag, user_activity equal to the messages
        // action string, and a current MessagesFragment; only then is no fragment launched.
        if ((needToScrollToFirstUnread) && (userActivity != null) && (userActivity.length() > 0) && (userActivity.equals(StringUtils.getString(this, R.string.action_messages_with_user)))) {
            fragment = getCurrentFragment();
            if (fragment != null) {
                if (fragment instanceof MessagesFragment) {
                    ((MessagesFragment) fragment).scrollToFirstUnread();
                    needResolveNewIntents = false;
                }
            }
        }
        // Every other case launches through the controller with true as the last argument,
        // defaulting to the messages tab when user_activity is empty.
        if (needResolveNewIntents) {
            if (userController != null) {
                if ((userActivity != null) && (userActivity.length() > 0)) {
                    userController.launchFragment( userActivity, paramNewMessageActionList, true);
                } else {
                    userController.launchFragment( StringUtils.getString( this, R.string.action_messages_with_user), paramNewMessageActionList, true);
                }
            } else {
                Logger.warn("userRepresentationController", "user.onNewIntent");
            }
        }
    }


    @Override
    protected void onPause() {
        // Pause and stop reach the controller after the base class has run; without a controller
        // only the base runs.
        super.onPause();
        if (userController != null) {
            userController.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        long startTime = Logger.logTiming("OUA.resume>", 0L);
        // userElement is refreshed before the base class and the controller resume.
        updateUserElement();
        super.onResume();
        if (userController != null) {
            userController.onResume();
        }
        Logger.logTiming("OUA.end<", startTime);
    }

    @Override
    public void onStart() {
        long startTime = Logger.logTiming("OUA.start>", 0L);
        // As in onResume, userElement is refreshed before the base class and controller start.
        updateUserElement();
        super.onStart();
        if (userController != null) {
            userController.onStart();
        }
        Logger.logTiming("OUA.start<", startTime);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (userController != null) {
            userController.onStop();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Every interaction the activity sees is passed on to messages or element fragments,
        // tagged onUserInteraction; other tabs get nothing.
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment instanceof MessagesFragment) {
                ((MessagesFragment) fragment).notifyUserInteraction( "onUserInteraction");
            } else if (fragment instanceof ElementFragment) {
                ((ElementFragment) fragment).notifyUserInteraction("onUserInteraction");
            }
        }
    }

    public void switchToForumsTab() {
        if (userController != null) {
            // Both tab switches use launchFragment with no params and false as the last argument,
            // the same call the header uses for the info tab.
            userController.launchFragment( StringUtils.getString( this, R.string.action_forum_with_user), null, false);
        } else {
            Logger.warn("userRepresentationController", "user.switchToForumsTab");
        }
    }

    public void switchToMessagesTab() {
        if (userController != null) {
            userController.launchFragment( StringUtils.getString( this, R.string.action_messages_with_user), null, false);
        } else {
            Logger.warn("userRepresentationController", "user.switchToMessagesTab");
        }
    }

    @Override
    public void saveState(Bundle bundle) {
        // Writes the keys onCreate reads back; first_launch_tag is forced to false and the element
        // key is rebuilt from userElementId. Any exception is caught and dropped, which can leave
        // the bundle partly filled.
        if (bundle == null) {
            return;
        }
        try {
            BundleUtils.putBoolean( bundle, "first_launch_tag", false);
            BundleUtils.putBoolean( bundle, "from_default", fromDefault);
            BundleUtils.putString( bundle, "bundle_param_element", Element.toKey(ContactInfoFactory.USER_TYPE, userElementId));
            BundleUtils.putBoolean( bundle, "go_back_to_messages_tag", goBackToMessages);
            BundleUtils.putBoolean( bundle, "go_back_to_forums_tag", goBackToForums);
            if (userController != null) {
                userController.saveInstanceState(bundle, true);
            }
        } catch (Exception localException) {
        }
    }

    @Override
    public void onBackIconClick() {
        // Finishes when goBackByDefaultOnly is set or neither go-back flag is; otherwise opens the
        // contacts main menu on its forums or messages last tab, forums first when both are set,
        // without finishing this activity.
        if (goBackByDefaultOnly || (!goBackToMessages && !goBackToForums)) {
            finish();
        }
        else{
            Intent intent = new Intent( this, ContactsMainMenuActivity.class);
            if (goBackToForums) {
                String screenKey = ContactsMainMenuActivity.buildStartTabKey( "forums_last_fragment");
                BundleUtils.putExtra( intent, "start_tab_activity", screenKey);
            } else if (goBackToMessages) {
                String screenKey = ContactsMainMenuActivity.buildStartTabKey( "messages_last_fragment");
                BundleUtils.putExtra( intent, "start_tab_activity", screenKey);
            }
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseActivity.startActivitySafe( this, intent, "oua:onBackIconClick");
            overridePendingTransition(R.anim.back_icon_show, R.anim.back_icon_hide);
        }
    }

    /**
     * Search results are cleared before the base class closes the search box.
     */
    @Override
    public void closeSearch() {
        if (userController != null) {
            userController.showSearchResults(null, false,null, null);
        }
        super.closeSearch();
    }

    @Override
    public BaseActivity.MenuConfig createOptionItem(int optionId) {
        // Hidden options give null. The fourteen ids listed below are built here; any other id
        // goes to the base class.
        if (!isOptionVisible(optionId)) {
            return null;
        }
        switch (optionId) {
            case 10007:
            case 10010:
            case 10011:
            case 10012:
            case 10013:
            case 10014:
            case 10015:
            case 10016:
            case 10017:
            case 10018:
            case 10019:
            case 10020:
            case 10021:
            case 10022:
                break;
            default:
                return super.createOptionItem(optionId);
        }

        // The local names differ from their sources: collapse comes from isOptionSelectable,
        // ticked from isOptionChecked, and current (isOptionTicked) only chooses the tick image.
        boolean enabled = isMenuOptionEnabled(optionId);
        boolean current = isOptionTicked(optionId);
        boolean collapse = isOptionSelectable(optionId);
        boolean ticked = isOptionChecked(optionId);
        String imgId = current ? "vmg_menu_tick" : null;

        // 10007's image depends on whether the user is deletable; with no user it keeps the
        // tick-or-null image. 10020 and 10021 always get fixed icons, replacing any tick.
        if (optionId == 10007) {
            if (userElement != null) {
                imgId = userElement.isDeletable() ? "vmg_context_menu_delete" : "vmg_plus_white";
            }
        } else if (optionId == 10020) {
            imgId = "vmg_context_menu_complaint";
        } else if (optionId == 10021) {
            imgId = "vmg_context_menu_black_list";
        }

        ArrayList<BaseActivity.MenuConfig> subMenu = null;
        boolean hasSubmenu = false;
        // Only 10022 carries a submenu: messages, feed, then 10016 and 10017 when visible, then
        // marks and info, each with a tick when its tab is current.
        if (optionId == 10022) {
            boolean tab1 = isOptionTicked(10014);
            boolean tab2 = isOptionTicked(10015);
            boolean tab3 = isOptionTicked(10018);
            boolean tab4 = isOptionTicked(10019);
            String tick1 = tab1 ? "vmg_menu_tick" : null;
            String tick2 = tab2 ? "vmg_menu_tick" : null;
            String tick3 = tab3 ? "vmg_menu_tick" : null;
            String tick4 = tab4 ? "vmg_menu_tick" : null;
            MenuOption tab_1 = new MenuOption(10014, false, false, true, tick1, null, false, true);
            MenuOption tab_2 = new MenuOption(10015, false, true, true, tick2, null, false, true);
            MenuOption tab_3 = new MenuOption(10018, false, true, true, tick3, null, false, true);
            MenuOption tab_4 = new MenuOption(10019, false, true, false, tick4, null, false, true);
            subMenu = new ArrayList<BaseActivity.MenuConfig>();
            subMenu.add(tab_1);
            subMenu.add(tab_2);
            if (isOptionVisible(10016)) {
                String tick = isOptionTicked(10016) ? "vmg_menu_tick" : null;
                subMenu.add(new MenuOption(10016, false, true, true, tick, null, false, true));
            }
            if (isOptionVisible(10017)) {
                String tick = isOptionTicked(10017) ? "vmg_menu_tick" : null;
                subMenu.add(new MenuOption(10017, false, true, true, tick, null, false, true));
            }
            subMenu.add(tab_3);
            subMenu.add(tab_4);
            hasSubmenu = true;
        }

        return buildOption(optionId, enabled, collapse, ticked,
                imgId, subMenu, false, false, hasSubmenu, true);
    }

    @Override
    public void collectOptionIds(ArrayList<Integer> optionsIds) {
        // A null list is ignored. Eight ids are added in this order; the tab ids 10014 to 10019
        // are not added here and reach the menu through the 10022 submenu built in
        // createOptionItem.
        if (optionsIds == null) return;
        optionsIds.add(10022);
        optionsIds.add(10007);
        optionsIds.add(10020);
        optionsIds.add(10021);
        optionsIds.add(10010);
        optionsIds.add(10011);
        optionsIds.add(10012);
        optionsIds.add(10013);
    }

    public Element getOtherElement() {
        return null;
    }

    @Override
    public String getLogDescription() {
        // getCurrentFragment is passed as is, so it is null when there is no controller.
        return String.format("OtherUserActivity>%s", BaseFragment.describeFragment(getCurrentFragment()));
    }

    @Override
    public boolean processOptionClick(int optionId) {
        // The controller gets the first try; the base class runs only when the controller did not
        // handle the id or is absent.
        boolean selected = false;
        if (userController != null) {
            selected = userController.onMenuAction(optionId);
        } else {
            Logger.warn("userRepresentationController", "user.processOptionClick");
        }
        if (!selected) {
            selected = super.processOptionClick(optionId);
        }
        return selected;
    }


    /** Public files stay closed on this page when the user has none to show. */
    public boolean isPublicFilesBlocked() {
        return !BaseActivity.isPublicFilesAvailable(userElementId, ContactInfoFactory.USER_TYPE);
    }
}
