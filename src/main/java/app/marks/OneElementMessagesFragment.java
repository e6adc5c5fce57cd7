package app.marks;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.animation.LiveStatusAnimator;
import app.animation.ViewUtils;
import app.animation.BundleUtils;
import app.jalrotix.DeviceScale;
import model.Element;
import util.Logger;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;

public class OneElementMessagesFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Builds this fragment's tab name from the two parts of the element id. For example, major 3
     * and minor 7 give "3:7=messages", so every fragment for the same element gets the same tab
     * name.
     */
    public static String messagesKey(int major, int minor) {
        return String.format("%d:%d=messages", major, minor);
    }

    /**
     * A value of -1 means no element has been read. bindViews resets both parts to -1 before
     * reading the arguments, so without arguments saveState, getTabName and getLogName all see
     * -1:-1.
     */
    private int elementMajor = -1;
    private int elementMinor = -1;

    private ScrollView liveStatusScrollView;
    private LinearLayout liveStatusLayout;
    private TextView liveStatusText;
    private RelativeLayout liveStatusBtnLayout;
    private ImageView liveStatusBtnImage;
    /**
     * Holds whether the live status panel is expanded. The panel's button flips it, each bind
     * replaces it with the animator's result, and onStop sets it back to collapsed.
     */
    private boolean expanded = false;

    private String getStatusText() {

        return null;
    }

    /**
     * Keeps bindViews from running twice on the same view. onCreateView clears it before binding a
     * newly inflated view.
     */
    private boolean viewBound = false;

    /**
     * Reads the element id from the resolved arguments, styles and hides the "no messages"
     * caption, and stores the live status views that updateLiveStatus later passes to
     * LiveStatusAnimator. It returns without doing anything when the view is null or already
     * bound.
     */
    public void bindViews(View fragmentView, Bundle bundle) {

        if (viewBound) {
            return;
        }

        if (fragmentView == null) {
            return;
        }

        elementMinor = -1;
        elementMajor = -1;

        Bundle arguments = resolveArguments(bundle);
        if (arguments != null) {
            // An empty string is used when the key is missing. Element.parseId returns ownerId as
            // the major part and id as the minor part.
            String elementKey = BundleUtils.getString(arguments, "bundle_param_element", "");
            Logger.ElementId elementId = Element.parseId(elementKey);
            elementMajor = elementId.ownerId;
            elementMinor = elementId.id;
        }

        LinearLayout noMessagesCaptionViewLayout = fragmentView.findViewById(R.id.oneElementMessagesNoMessagesCaptionViewLayout);
        TextView noMessagesCaptionView = fragmentView.findViewById(R.id.oneElementNoMessagesCaptionView);
        ViewUtils.applyTextColor(noMessagesCaptionView, getMainActivity());
        ViewUtils.setTextSize(noMessagesCaptionView, DeviceScale.getTextSize());
        noMessagesCaptionView.setIncludeFontPadding(false);
        ViewUtils.applyFont(noMessagesCaptionView, getMainActivity());
        // The padding on all four sides equals the caption's text size in pixels, so the box grows
        // or shrinks with DeviceScale.getTextSize().
        int mPadding = (int) noMessagesCaptionView.getTextSize();
        noMessagesCaptionViewLayout.setPadding(mPadding, mPadding, mPadding, mPadding);
        noMessagesCaptionViewLayout.setBackground(null);
        noMessagesCaptionView.setText("Сообщения недоступны");
        noMessagesCaptionViewLayout.setVisibility(View.GONE);

        liveStatusScrollView = fragmentView.findViewById(R.id.oneElementMessagesLiveStatusScrollView);
        liveStatusLayout = fragmentView.findViewById(R.id.oneElementMessagesLiveStatusLayout);
        liveStatusText = fragmentView.findViewById(R.id.oneElementMessagesLiveStatusText);
        ViewUtils.applyStyle(liveStatusText);
        liveStatusBtnLayout = fragmentView.findViewById(R.id.oneElementMessagesLiveStatusBtnLayout);
        liveStatusBtnImage = fragmentView.findViewById(R.id.oneElementMessagesLiveStatusBtnImg);

        if (liveStatusLayout != null) {
            liveStatusLayout.setVisibility(View.GONE);
        }

        // This flag is set only after every lookup has run, so an early return above leaves the
        // next call free to bind.
        viewBound = true;

    }

    /**
     * The runnable is created on the first updateLiveStatus call and reused by every later call.
     */
    public Runnable updateRunnable = null;
    private void updateLiveStatus() {

        if (updateRunnable == null) {

            updateRunnable = new Runnable() {

                @Override
                public void run() {

                    String status = getStatusText();

                    // The panel may use the full screen width and half the screen height, with
                    // 10dp of padding converted to pixels. A 1080x1920 screen, for example, gives
                    // 1080 by 960.
                    int mPadding = ViewUtils.dpToPx(10.0f, getActivity());

                    Point screenSize = getScreenSize();
                    int width = screenSize.x;
                    int height = screenSize.y / 2;

                    // A null status leaves this null, and the null is passed to the animator as
                    // is.
                    SpannableStringBuilder statusSpanableString = null;
                    if (status != null) {
                        statusSpanableString = new SpannableStringBuilder(status);
                    }

                    LiveStatusAnimator.Result result =
                            LiveStatusAnimator.bindStatus(
                                    liveStatusScrollView, liveStatusLayout,
                                    liveStatusText, liveStatusBtnLayout,
                                    liveStatusBtnImage,
                                    statusSpanableString, true,
                                    width, height, mPadding,
                                    expanded,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // A click flips the expanded state and schedules a new
                                            // update, which rebinds the panel with that state.
                                            expanded = !expanded;
                                            updateLiveStatus();
                                        }
                                    });

                    // The animator's expanded state is adopted here, but content that already fits
                    // forces the panel collapsed.
                    expanded = result.expanded;
                    if (result.contentFits) {
                        expanded = false;
                    }
                }
            };

        }

        // run the update once the layout has been attached and measured
        if (liveStatusLayout != null) {
            // When liveStatusLayout is null, nothing is scheduled. Otherwise the post hands
            // updateRunnable to BaseActivity.postToUi together with this fragment.
            liveStatusLayout.post(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.postToUi(OneElementMessagesFragment.this, updateRunnable);
                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart also calls the string listener with the tag, so it fires on both start and
        // resume. Only resume refreshes the live status.
        fireStringListener(getTag());
        updateLiveStatus();
    }

    @Override
    public void onStart() {
        super.onStart();
        fireStringListener(getTag());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Collapsing here means the panel starts collapsed after the fragment becomes visible
        // again.
        expanded = false;
    }

    @Override
    public void saveState(Bundle state) {

        if (state == null) {
            return;
        }

        try {

            // Writes the element under the same key that bindViews reads, so a rebuild from this
            // state restores the same element. If an exception is thrown, it is caught and the key
            // is not stored.
            BundleUtils.putString(state, "bundle_param_element", Element.toKey(elementMajor, elementMinor));

        } catch (Exception e) {
        }

    }

    @Override
    public String getTabName() {
        return messagesKey(elementMajor, elementMinor);
    }

    @Override
    public String getLogName() {
        // For example, this gives "OneElementMessagesFragment>element=3:7".
        return String.format("OneElementMessagesFragment>%s", String.format("element=%d:%d", elementMajor, elementMinor));
    }

    @Override
    public boolean handleMessage(Message msg) {

        // The base class gets the first chance at every message. This class adds no cases of its
        // own, so any message the base class doesn't handle returns false.
        if (super.handleMessage(msg)) {
            return true;
        }

        switch (msg.what) {

        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inner call with 0L runs first, and its return value becomes the second argument of
        // the outer call.
        Logger.logTiming("OEMF.onActivityCreated<", Logger.logTiming("OEMF.onActivityCreated>", 0L));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can change the screen size, so the panel is rebound with the new
        // width and height.
        updateLiveStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A new view is inflated only when none is cached. viewBound is cleared before binding so
        // that bindViews does not skip the new view.
        if (getCachedView() == null) {

            View fragmentView = inflater.inflate(R.layout.one_element_messages_fragment_layout, container, false);

            viewBound = false;

            setCachedView(fragmentView);

            bindViews(fragmentView, savedInstanceState);

        } else {
            removeCachedView();
        }

        return getCachedView();

    }

    @Override
    public void onClick(View v) {

    }

}
