/*
 * Shows a list of marks and hands its behaviour to a MarksPanel controller built in onCreate.
 * Creation reads an optional marks_try_open_reminder extra, looks up the list, empty-state,
 * filter, search and preloader views, hides the search button and gives everything to the panel.
 * The panel also gets a listener that opens whichever element the user picks. Later lifecycle
 * calls map onto panel methods: pause calls onBack, resume calls onRefresh, start calls onHide and
 * stop calls clearSearchMode. New intents, activity results and messages are forwarded too. A
 * missing panel is reported through AppCore.reportMissing.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import util.AppCore;

import text.StringUtils;

import app.animation.BundleUtils;

import app.jalrotix.MarksPanel;

import listeners.ElementSelectListener;

import model.Element;

public class AttentionOnActivity
    extends BaseActivity
    implements View.OnClickListener {

    @Override
    public String getScreenName() {
        return "AttentionOnActivity";
    }

    /**
     * Null until onCreate builds it. Each forwarding method checks for null before using it.
     */
    private MarksPanel representationController;

    /**
     * Static so callers can name this screen without an instance. getScreenKey returns the same
     * value.
     */
    public static String screenKey() {
        return "all_marks";
    }

    @Override
    public String getScreenKey() {
        return screenKey();
    }

    @Override
    public void setupViews() {
        super.setupViews();

        // The title comes from string resources, and the action bar is invalidated so it picks up
        // the new title.
        setToolbarTitle(StringUtils.getString(this, R.string.action_attention_on_name));
        invalidateActionBar();
    }

    @Override
    public int getLayoutMode() {
        return 3;
    }

    /**
     * Search panel visibility is expressed as the panel's loading state. A call made before
     * onCreate has built the panel is ignored.
     */
    @Override
    public void setSearchPanelVisible(boolean visible) {
        if (representationController != null) {
            representationController.setLoading(visible);
        }
    }

    @Override
    public void onPause() {
        // Here the base class pauses first and then the panel's onBack runs. This is the reverse
        // of the settings screen, which forwards before calling super.
        super.onPause();

        if (representationController != null) {
            representationController.onBack();
        } else {
            AppCore.reportMissing("attentionOnRepresentationController", "onPause");
        }
    }

    @Override
    public void onResume() {
        // Every resume, including the first after creation, asks the panel to refresh its
        // contents.
        super.onResume();

        if (representationController != null) {
            representationController.onRefresh();
        } else {
            AppCore.reportMissing("attentionOnRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        // Each start calls the panel's onHide after the base class has started.
        super.onStart();

        if (representationController != null) {
            representationController.onHide();
        } else {
            AppCore.reportMissing("attentionOnRepresentationController", "onStart");
        }
    }

    @Override
    public void onStop() {
        // Leaving the screen clears the panel's search mode after the base class has stopped.
        super.onStop();

        if (representationController != null) {
            representationController.clearSearchMode();
        } else {
            AppCore.reportMissing("attentionOnRepresentationController", "onStop");
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages go to the base class first and reach the panel only if it declines. False means
        // neither one handled the message.
        if (super.handleMessage(msg)) {
            return true;
        }

        if (representationController != null) {
            if (representationController.handleMessage(msg)) {
                return true;
            }
        } else {
            AppCore.reportMissing("attentionOnRepresentationController", "handleMessage");
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the result first, and the panel then receives the same codes and
        // data.
        super.onActivityResult(requestCode, resultCode, data);

        if (representationController != null) {
            representationController.onActivityResult(requestCode, resultCode, data);
        } else {
            AppCore.reportMissing("attentionOnRepresentationController", "onActivityResult");
        }
    }

    /**
     * This does nothing. No click handling for this screen happens in this method.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents delivered to an existing instance go to the panel. They are not read again for
        // the reminder flag, which only onCreate reads.
        super.onNewIntent(intent);

        if (representationController != null) {
            representationController.onNewIntent(intent);
        } else {
            AppCore.reportMissing("attentionOnRepresentationController", "onNewIntent");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.other_user_marks_fragment_layout);

        Intent intent = getIntent();

        // A null intent gives false, and an intent without the extra also gives false through the
        // default passed to BundleUtils.
        boolean tryOpenReminder = (intent == null ? false :
                BundleUtils.getBoolean(intent, "marks_try_open_reminder", false));

        // Any id missing from the inflated layout gives null, and that null is passed to the panel
        // as it is.
        LinearLayout baseLayout = findViewById(R.id.otherUserMarksBaseLayout);
        LinearLayout listViewLayout = findViewById(R.id.otherUserMarksListViewLayout);
        ListView listView = findViewById(R.id.otherUserMarksListView);
        ScrollView noMarksScrollView = findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout noMarksReminderLayout = findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView noMarksReminderMessage = findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView noMarksReminderButtonHide = findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView noMarksCaptionText = findViewById(R.id.otherUserMarksNoMarksCaptionText);
        TextView noMarksCaptionTextInvisible = findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
        LinearLayout noMarksAddMarkLayout = findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        LinearLayout noMarksTotalLayout = findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout noMarksDummyBottomLayout = findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        LinearLayout filterLayout = findViewById(R.id.otherUserMarksFilterLayout);
        ImageView addMarkImg = findViewById(R.id.otherUserMarksAddMarkImg);
        LinearLayout sendMarkPanel = findViewById(R.id.otherUserMarksSendMarkPanel);

        LinearLayout colorFilterLayout = findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner colorFilter = findViewById(R.id.otherUserMarksColorFilter);
        ImageView colorFilterImage = findViewById(R.id.otherUserMarksColorFilterImage);

        LinearLayout reminderFilterLayout = findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner reminderFilter = findViewById(R.id.otherUserMarksReminderFilter);
        ImageView reminderFilterImage = findViewById(R.id.otherUserMarksReminderFilterImage);

        LinearLayout searchLayout = findViewById(R.id.otherUserMarksSearchLayout);
        LinearLayout searchNavigationLayout = findViewById(R.id.otherUserMarksSearchNavigationLayout);
        LinearLayout searchCloseLay = findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView searchClose = findViewById(R.id.otherUserMarksSearchClose);
        LinearLayout searchEditLayout = findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText searchText = findViewById(R.id.otherUserMarksSearchText);
        ImageView searchBtn = findViewById(R.id.otherUserMarksSearchBtn);
        ImageView searchProgress = findViewById(R.id.otherUserMarksSearchProgress);
        ImageView searchBtnDefault = findViewById(R.id.otherUserMarksSearchBtnDefault);
        LinearLayout searchBtnLay = findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView searchBtnFromFilters = findViewById(R.id.otherUserMarksSearchBtnFromFilters);
        ImageView searchNavigationPrevBtn = findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        ImageView searchNavigationNextBtn = findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        TextView searchNavigationText = findViewById(R.id.otherUserMarksSearchNavigationText);

        LinearLayout preloaderLayout = findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView preloaderImageView = findViewById(R.id.oneElementMarksFragmentPreloaderImageView);

        // The search button is hidden before binding. The null check keeps a layout without it
        // from throwing, and the button is still passed to the panel.
        if (searchBtn != null) {
            searchBtn.setVisibility(View.GONE);
        }

        // The tryOpenReminder value read above is fixed at construction. The listener passes the
        // selected element and its list position to openElement.
        representationController = new MarksPanel(this, new ElementSelectListener() {
            @Override
            public void onElementSelected(Element e, int position) {
                openElement(e, position);
            }
        }, tryOpenReminder);

        // Arguments are matched by position, and many share a type, so reordering can compile
        // while binding the wrong views. One slot is passed as null, so the panel gets no view for
        // it from this screen.
        representationController.bindViews(baseLayout, listViewLayout, listView, noMarksScrollView,
                noMarksReminderLayout, noMarksReminderMessage, noMarksReminderButtonHide,
                noMarksCaptionText, noMarksCaptionTextInvisible, noMarksAddMarkLayout,
                noMarksTotalLayout, noMarksDummyBottomLayout, filterLayout,
                addMarkImg, null, sendMarkPanel, searchLayout, searchNavigationLayout,
                searchCloseLay, searchClose, searchEditLayout, searchText, searchBtn,
                searchProgress, searchBtnDefault, searchNavigationPrevBtn, searchNavigationNextBtn,
                searchNavigationText, colorFilterLayout, colorFilter, colorFilterImage,
                searchBtnLay, searchBtnFromFilters,
                reminderFilterLayout, reminderFilter, reminderFilterImage,
                preloaderLayout, preloaderImageView);
    }
}
