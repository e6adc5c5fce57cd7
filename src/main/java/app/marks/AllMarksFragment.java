/*
 * Hosts the marks screen. On first view creation it reads the tab name, view mode, filter indices
 * and an active-reminder flag from saved state or from the creation arguments. It then finds every
 * widget of the inflated layout and hands them all to a MarksPresenter, which drives the screen.
 * After that the fragment forwards resume, pause, refresh and unhandled handler messages to the
 * presenter, logs tab events through the host activity, and writes the presenter's current mode
 * and filters back into saved state. The inflated view is cached weakly and reused when the view
 * is created again, instead of being inflated anew.
 */
package app.marks;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.animation.BundleUtils;
import app.jalrotix.MarksPresenter;

import ru.talvovan.app_288000042592.ContactsMainMenuActivity;
import ru.talvovan.app_288000042592.R;

public class AllMarksFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Guards initViews so that the presenter is built and bound only once per inflated view;
     * onCreateView clears it before each fresh inflate.
     */
    private boolean viewCreated = false;
    /**
     * Created in initViews and null until then, which is why every forwarding method checks it
     * first.
     */
    private MarksPresenter presenter;
    /**
     * Read from the bundle in initViews and used only as the label passed to logTabEvent; it stays
     * null until initViews runs.
     */
    private String tabName;

    @Override
    public void onPause() {
        // super runs first, so keyboard hiding happens before the presenter pauses.
        super.onPause();
        if (presenter != null) {
            presenter.pause();
        }
    }

    /**
     * The body is empty, so passing this fragment as a click listener has no effect on any click.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * getTabName returns this fixed tag, so BaseFragment reports this screen to
     * NotificationResponseActivity under the tag rather than under the class name.
     */
    public static String getAllMarksTag () {
        return "main:all_marks";
    }

    /**
     * Stores the reminder flag as the text "true" or "false", which initViews turns back into a
     * boolean by comparing it with String.valueOf(true). Mode and filter keys are not set here, so
     * a fresh instance starts with the defaults chosen in initViews.
     */
    public static AllMarksFragment newInstance(String tabName, boolean openReminder) {
        Bundle arguments = new Bundle();
        arguments.putString("tab_name", tabName);
        arguments.putString("NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(openReminder));
        AllMarksFragment currentFragment = new AllMarksFragment();
        currentFragment.setArguments(arguments);
        return currentFragment;
    }

    @Override
    public void onResume() {
        // super.onResume runs first: it applies any state given through setSavedState and
        // registers runnables and the keyboard listener again. Only then is the tab event logged
        // and the presenter resumed.
        super.onResume();
        ((ContactsMainMenuActivity) getActivity()).logTabEvent(tabName, "allMarksFragment_resume");
        if (presenter != null) {
            presenter.resume();
        }
    }

    @Override
    public void onStart() {
        // super.onStart activates the view subscription added in initViews before the start event
        // is logged.
        super.onStart();
        ((ContactsMainMenuActivity) getActivity()).logTabEvent(tabName, "allMarksFragment_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cached view survives only while something else still references it, because
        // BaseFragment keeps it through a WeakReference. On first creation, or after the view has
        // been collected, the layout is inflated anew.
        if (getCachedView() == null) {
            View currentView = inflater.inflate(R.layout.all_marks_fragment_layout, container, false);
            // Cleared before initViews so that the new view gets its own presenter and bindings
            // instead of being skipped by the guard.
            viewCreated = false;
            setCachedView(currentView);
            initViews(currentView, savedInstanceState);
        } else {
            // When the cached view is reused, removeCachedView clears every child of its current
            // parent so that the same view can be returned and attached again. initViews is not
            // repeated here, so the existing presenter stays bound to these widgets.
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

        // Saved state wins over creation arguments. After recreation the bundle is the one written
        // by saveState, which holds the tab name, mode and filters but not the reminder flag, so
        // activeReminder then comes out false.
        Bundle arguments = resolveArguments(savedInstanceState);

        int viewMode;
        int reminderIndex;
        int colorFilterIndex;
        boolean activeReminder;

        if (arguments != null) {
            tabName = BundleUtils.getString(arguments, "tab_name", "");
            String reminderText = BundleUtils.getString(arguments, "NEED_TO_SHOW_ACTIVE_REMINDERS", "");
            // Only the exact text "true" sets the flag; "false", a missing key or any other text
            // gives false.
            activeReminder = reminderText.equals(String.valueOf(true));
            // Defaults are view mode 1 and both filter indices 0, the same values used when no
            // bundle exists at all.
            viewMode = BundleUtils.getInt(arguments, "MARKS_VIEW_MODE", 1);
            colorFilterIndex = BundleUtils.getInt(arguments, "COLOR_FILTER_VALUE", 0);
            reminderIndex = BundleUtils.getInt(arguments, "REMINDER_FILTER_VALUE", 0);
        } else {
            activeReminder = false;
            viewMode = 1;
            reminderIndex = 0;
            colorFilterIndex = 0;
        }

        // Registered before onStart, which activates view subscriptions; onStop deactivates them
        // again.
        addViewSubscription(null, 3);

        LinearLayout alarmsLayout = view.findViewById(R.id.allMarksAlarmsLayout);
        ImageView alarmImage = view.findViewById(R.id.allMarksAlarmImage);
        TextView alarmCaption = view.findViewById(R.id.allMarksAlarmCaption);

        RelativeLayout alarmAnimationLayout = view.findViewById(R.id.allMarksAlarmAnimationLayout);
        TextView alarmAnimationCountText = view.findViewById(R.id.allMarksAlarmAnimationCountText);

        LinearLayout searchLayout = view.findViewById(R.id.allMarksFragmentSearchLayout);
        ImageView searchBtn = view.findViewById(R.id.allMarksFragmentSearchBtn);
        LinearLayout searchEditLayout = view.findViewById(R.id.allMarksFragmentSearchEditLayout);
        EditText searchText = view.findViewById(R.id.allMarksFragmentSearchText);
        LinearLayout searchBtnDefaultLayout = view.findViewById(R.id.allMarksFragmentSearchBtnDefaultLayout);
        ImageView searchBtnDefault = view.findViewById(R.id.allMarksFragmentSearchBtnDefault);
        ImageView progressSearch = view.findViewById(R.id.allMarksFragmentSearchProgress);
        LinearLayout searchNavigationLayout = view.findViewById(R.id.allMarksFragmentSearchNavigationLayout);
        TextView searchNavigationText = view.findViewById(R.id.allMarksFragmentSearchNavigationText);
        ImageView searchNavigationNextBtn = view.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn);
        ImageView searchNavigationPrevBtn = view.findViewById(R.id.allMarksFragmentSearchNavigationPrevBtn);
        LinearLayout searchCloseLayout = view.findViewById(R.id.allMarksFragmentSearchCloseLay);
        ImageView searchCloseImg = view.findViewById(R.id.allMarksFragmentSearchClose);

        LinearLayout dropFiltersImgLayout = view.findViewById(R.id.allMarksFragmentDropFiltersImgLayout);
        ImageView dropFiltersImg = view.findViewById(R.id.allMarksFragmentDropFiltersImg);

        LinearLayout filterLayout = view.findViewById(R.id.allMarksFragmentFilterLayout);
        LinearLayout colorFilterLayout = view.findViewById(R.id.allMarksFragmentColorFilterLayout);
        Spinner colorFilter = view.findViewById(R.id.allMarksFragmentColorFilter);
        ImageView colorFilterImg = view.findViewById(R.id.allMarksFragmentColorFilterImage);
        LinearLayout reminderFilterLayout = view.findViewById(R.id.allMarksFragmentReminderFilterLayout);
        Spinner reminderFilter = view.findViewById(R.id.allMarksFragmentReminderFilter);
        ImageView reminderFilterImg = view.findViewById(R.id.allMarksFragmentReminderFilterImage);
        LinearLayout searchBtnLayout = view.findViewById(R.id.allMarksFragmentSearchBtnLay);
        ImageView searchBtnImg = view.findViewById(R.id.allMarksFragmentSearchBtnFromFilters);

        LinearLayout totalMarksListViewLayout = view.findViewById(R.id.allMarksFragmentTotalMarksListViewLayout);
        ListView totalMarksListView = view.findViewById(R.id.allMarksFragmentTotalMarksListView);
        LinearLayout lastMarksListViewLayout = view.findViewById(R.id.allMarksFragmentLastMarksListViewLayout);
        ExpandableListView lastMarksListView = view.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);
        LinearLayout noMarksTotalLayout = view.findViewById(R.id.allMarksFragmentNoMarksTotalLayout);

        LinearLayout noMarksReminderLayout = view.findViewById(R.id.allMarksFragmentNoMarksReminderLayout);
        TextView noMarksReminderMessageText = view.findViewById(R.id.allMarksFragmentNoMarksReminderMessage);
        TextView noMarksReminderButtonHideText = view.findViewById(R.id.allMarksFragmentNoMarksReminderButtonHide);
        TextView noMarksCaptionText = view.findViewById(R.id.allMarksFragmentNoMarksCaptionText);

        LinearLayout preloaderLayout = view.findViewById(R.id.allMarksFragmentPreloaderLayout);
        ImageView preloaderImageView = view.findViewById(R.id.allMarksFragmentPreloaderImageView);

        LinearLayout favoriteLayout = view.findViewById(R.id.allMarksFragmentFavoriteLayout);
        ImageView favoriteImage = view.findViewById(R.id.allMarksFragmentFavoriteImg);

        // getMainActivity returns null when the host is not a BaseActivity, and that null is
        // passed to the presenter unchanged.
        presenter = new MarksPresenter(getMainActivity(), this, viewMode, activeReminder, colorFilterIndex, reminderIndex);
        // Every widget is passed in one call, so the argument order must match
        // MarksPresenter.bindViews exactly; a view missing from the layout arrives as null.
        presenter.bindViews(alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout, alarmAnimationCountText, searchLayout, searchBtn, searchEditLayout, searchText,
                searchBtnDefaultLayout, searchBtnDefault, progressSearch, searchNavigationLayout, searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn,
                searchCloseLayout, searchCloseImg, dropFiltersImgLayout, dropFiltersImg, filterLayout, colorFilterLayout, colorFilter, colorFilterImg, reminderFilterLayout,
                reminderFilter, reminderFilterImg, searchBtnLayout, searchBtnImg, totalMarksListViewLayout, totalMarksListView, lastMarksListViewLayout, lastMarksListView,
                noMarksTotalLayout, noMarksReminderLayout, noMarksReminderMessageText, noMarksReminderButtonHideText, noMarksCaptionText,
                preloaderLayout, preloaderImageView, favoriteLayout, favoriteImage);

        ((ContactsMainMenuActivity) getActivity()).logTabEvent(tabName, "allMarksFragment_create");
        // Set last, so if any step above throws, a later call to initViews runs the whole setup
        // again, including the subscription.
        viewCreated = true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // BaseFragment consumes only busy messages addressed to this fragment's target. Everything
        // else, including a busy message with no target, falls through to the presenter.
        boolean handled = super.handleMessage(msg);
        if (handled) {
            return true;
        }

        // Reports the message as unhandled while the presenter does not exist yet.
        boolean result = false;
        if (presenter != null) {
            result = presenter.handleMessage(msg);
        }
        return result;
    }

    @Override
    public void saveState(Bundle outputData) {
        // Called from BaseFragment.onSaveInstanceState; a null bundle leaves nothing to write.
        if (outputData == null) {
            return;
        }

        // The keys match those initViews reads, so a recreated fragment picks up the last mode and
        // filters through resolveArguments. Without a presenter only the tab name is written, and
        // any failure while writing is dropped without reaching BaseFragment.
        try {
            BundleUtils.putString(outputData, "tab_name", tabName);
            if (presenter != null) {
                BundleUtils.putInt(outputData, "MARKS_VIEW_MODE", presenter.getViewMode());
                BundleUtils.putInt(outputData, "COLOR_FILTER_VALUE", presenter.getColorFilter());
                BundleUtils.putInt(outputData, "REMINDER_FILTER_VALUE", presenter.getReminderFilter());
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public String getTabName() {
        // Returns the fixed tag instead of the class name, and it differs from the tabName field,
        // which serves only for logging.
        String launchedFrom = getAllMarksTag();
        return launchedFrom;
    }

    public void refreshMarks() {
        // Does nothing before initViews has created the presenter.
        if (presenter != null) {
            presenter.refresh();
        }
    }
}
