/*
 * Hosts a paged notifications screen whose content is driven by a ColorTint controller. onCreate
 * reads the notification type and pager history from the arguments and sets up the ViewPager2 as a
 * vertical pager. It then builds the controller with callbacks for element selection, fragment
 * manager access and screen width, and attaches it to the pager and tab layout before showing the
 * view. Afterwards the activity passes messages, back presses, configuration changes, new intents
 * and state saving to the controller, logging through Logger.logMissing when there is no
 * controller.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.animation.BundleUtils;
import app.jalrotix.ColorTint;
import app.jalrotix.OneElementController;

import listeners.ElementSelectListener;

import model.Element;

import text.StringUtils;

import util.Logger;

import ru.talvovan.app_288000042592.utils.VerticalViewPager;

public class TalvovanNotificationsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Filled on first request by the provider handed to the controller, then reused for later
     * requests.
     */
    FragmentManager fragmentManager = null;
    public ColorTint representationController;
    private ViewPager2 pager = null;

    /**
     * Both strings start empty and are overwritten in onCreate from the arguments, then passed
     * into the controller's constructor.
     */
    private String notificationType = "";

    private String pagerHistory = "";

    @Override
    public void setupViews() {
        super.setupViews();
        setToolbarTitle(StringUtils.getString(this, R.string.action_talvovan_notifications_name));
        invalidateActionBar();
    }

    @Override
    public void refreshPage() {
        if (pager != null) {
            int currentItemIndex = pager.getCurrentItem();
            int nextItemIndex = currentItemIndex;
            // Steps the pager back one item and then returns it to the original item, both without
            // animation; from item 3 it goes to 2 and back to 3, while on item 0 the target is
            // clamped to 0 and the pager does not move.
            if ((nextItemIndex - 1) < 0) {
                nextItemIndex = 0;
            } else {
                nextItemIndex = nextItemIndex - 1;
            }
            boolean smoothScroll = false;
            if (currentItemIndex != nextItemIndex) {
                pager.setCurrentItem(nextItemIndex, smoothScroll);
            } else {
                pager.setCurrentItem(nextItemIndex, smoothScroll);
            }
            pager.setCurrentItem(currentItemIndex, smoothScroll);
            // The controller hears of a page change only when the pager really left and came back,
            // which happens only when the current item is above 0.
            if (representationController != null && nextItemIndex != currentItemIndex) {
                representationController.notifyPageChanged();
            }

        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Base handling comes first; the controller sees only messages the base class returns
        // false for.
        if (super.handleMessage(msg)) {
            return true;
        } else {
            if (representationController != null) {
                return representationController.handleMessage(msg);
            } else {
                Logger.logMissing("talvovanNotificationsRepresentationController", "handleMessage");
                return false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The controller may consume the back press; the default back behaviour runs only when it
        // returns false or there is no controller.
        if (  representationController != null) {
            if ( representationController.handleBackPressed() ) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (representationController != null) {
            representationController.handleConfigurationChanged();
        } else {
            Logger.logMissing("talvovanNotificationsRepresentationController", "onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        View view = BaseActivity.getInflater(this).inflate(R.layout.activity_talvovan_notifications_pager, null);
        notificationType = "";
        pagerHistory = "";
        // getArgs may replace the incoming bundle; a null result leaves both strings empty.
        paramBundle = getArgs(paramBundle);
        if (paramBundle != null) {
            notificationType = BundleUtils.getString(paramBundle, "talvovan_notification_type", "");
            pagerHistory = BundleUtils.getString(paramBundle, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", "");
        }
        pager = null;
        // The pager field is assigned inside the setup call, so VerticalViewPager.setup and the
        // controller below work on the same instance.
        VerticalViewPager.setup(pager = (ViewPager2) view.findViewById(R.id.talvovanNotificationsViewPager));
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.talvovanNotificationsTabLayout);
        // Element selections are routed to openElement with the element and its index.
        representationController = new ColorTint(this, notificationType, pagerHistory, R.id.talvovanNotificationsContent, new ElementSelectListener() {

            @Override
            public void onElementSelected(Element channel, int channelIndex) {
                TalvovanNotificationsActivity.this.openElement(channel, channelIndex);
            }
        }, new OneElementController.FragmentManagerProvider() {

            @Override
            public FragmentManager getFragmentManager() {
                // The support fragment manager is fetched once and cached in the field.
                if (TalvovanNotificationsActivity.this.fragmentManager == null) {
                    TalvovanNotificationsActivity.this.fragmentManager = TalvovanNotificationsActivity.this.getSupportFragmentManager();
                }
                return TalvovanNotificationsActivity.this.fragmentManager;
            }
        }, new OneElementController.WidthProvider() {

            @Override
            public int getWidth() {
                // The controller is given the x component of getScreenSize as its width.
                return TalvovanNotificationsActivity.this.getScreenSize().x;
            }
        });
        // Only the pager and tab layout are supplied; the other five slots are null. start runs
        // before setContentView, so the controller starts before the view is attached to the
        // activity.
        representationController.setup(null, null, null, null, null, pager, tabLayout);
        representationController.start();
        setContentView(view);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (this.representationController != null) {
            this.representationController.handleNewIntent(intent);
        } else {
            Logger.logMissing("talvovanNotificationsRepresentationController", "onNewIntent");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void saveState(Bundle outBundle) {
        // A null bundle is ignored and nothing is saved.
        if (outBundle == null) {
            return;
        }

        try {
            // With a controller present it writes its own state; without one, only the
            // notification type is stored, run through StringUtils.orDefault with an empty
            // default.
            if (representationController != null) {
                representationController.saveState(outBundle);
            } else {
                BundleUtils.putString(outBundle,  "talvovan_notification_type",
                        StringUtils.orDefault(notificationType, ""));
            }
        } catch (java.lang.Exception ignored) {

        }
    }

    @Override
    public String getLogDescription() {

        // Yields text such as "TalvovanNotificationsActivity>no_info" when there is no controller,
        // and otherwise the controller's describeState after the ">".
        return String.format("TalvovanNotificationsActivity>%s",

                StringUtils.orDefault(representationController != null ?
                representationController.describeState() : "no_info", "(null)"));
    }

    @Override
    public boolean handleSpecialKey(int keyCode) {
        // Both paths hand the key to the base handler, so key 5 is treated like any other key.
        if (keyCode != 5) {
            return super.handleSpecialKey(keyCode);
        }
        return super.handleSpecialKey(keyCode);
    }

}
