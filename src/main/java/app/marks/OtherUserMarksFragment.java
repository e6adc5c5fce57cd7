/*
 * Shows a list of marks for one element in a fragment and hands almost all of the work to a
 * MarksRepresentationController. newInstance packs the launch parameters into the argument bundle.
 * onCreateView inflates the layout once and calls initViews, which reads those arguments, builds
 * the controller with callbacks into this fragment and its activity, and passes it every view it
 * finds. After that, most overrides forward to the controller when one exists, and many of them
 * log a warning when it does not. The element group and index and the folder id live both in
 * fields here and in the controller, and saveState and applyRestoredState carry them through a
 * bundle.
 */
package app.marks;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapters.ElementMarksArgs;
import app.animation.BundleUtils;
import app.jalrotix.MarksRepresentationController;
import listeners.ElementSelectListener;
import model.Element;
import text.StringUtils;
import util.Logger;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.OtherUserActivity;
import ru.talvovan.app_288000042592.R;
import ru.talvovan.app_288000042592.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000042592.utils.FlowLayout;

public class OtherUserMarksFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Becomes true only at the end of initViews, after setViews has run. While it is true, later
     * initViews calls do nothing. onCreateView clears it before inflating a fresh layout.
     */
    private boolean viewsInitialized=false;
    private MarksRepresentationController marksController;
    /**
     * Element index and group taken from the "bundle_param_element" key. Here -1 means not set.
     * applyRestoredState and initViews both overwrite these values, and getLogName and the
     * mark-action callback read them.
     */
    private int elementIndex=-1;
    private int elementGroup=-1;
    /**
     * Folder id, start mark ids and increment id read in initViews, all defaulting to -1. Of
     * these, only folderId is updated again later, by applyRestoredState.
     */
    private int folderId=-1;
    private int startSerId=-1;
    private int startNumId=-1;
    private int startIncrementId=-1;

    /**
     * Builds the tab key that getTabName returns. For example, group 3 and index 7 give
     * "3:7=marks".
     */
    public static String marksKey(int group, int index){
        return String.format("%d:%d=marks", group, index);
    }

    /**
     * A null params object leaves the argument bundle empty. In that case initViews falls back to
     * every default and the element id is parsed from the empty string.
     */
    public static OtherUserMarksFragment newInstance(ElementMarksArgs.FilesParams params){

        Bundle args = new Bundle();
        if(params!=null){
            args.putString("bundle_param_element", params.elementKey);
            args.putString("marks_try_open_reminder", params.reminderToOpen);
            args.putString("marks_search_string", params.marksSearch);
            args.putInt("marks_folder_id", params.marksFolderId);
            args.putInt("start_mark_increment_id", params.startMarkIncrementId);
            args.putInt("start_mark_ser_id", params.startMarkSerId);
            args.putInt("start_mark_num_id", params.startMarkNumId);
        }
        OtherUserMarksFragment fragment = new OtherUserMarksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The value comes from the controller, not from the folderId field. Before initViews has built
     * the controller this returns -1, and saveState stores that -1.
     */
    public int getMarksFolderId(){
        if(marksController!=null) {
            return marksController.getFolderId();
        }
        return -1;
    }

    @Override
    protected void applyRestoredState(Bundle bundle){
        // The superclass handles the bundle first. Each key below is applied only when the
        // BundleValue reports found, so keys absent from the bundle leave the current state alone.
        super.applyRestoredState(bundle);
        if (bundle==null) return;
        // The default key for the element lookup is the current element's key only when both parts
        // are non-negative. Otherwise it is the empty string.
        String def = "";
        if (elementIndex>=0 && elementGroup>=0) {
            def = Element.toKey(elementGroup, elementIndex);
        }
        BundleUtils.BundleValue defElId = BundleUtils.readString(bundle, "bundle_param_element", def);
        if (defElId!=null && defElId.found){
            Logger.ElementId elId = Element.parseId(defElId.value);
            elementGroup = elId.ownerId;
            elementIndex = elId.id;
            // The controller's elementSer and elementNum are kept in step with the fields, because
            // getTabName reads the controller's copy.
            if(marksController!=null) {
                marksController.elementSer = elementGroup;
                marksController.elementNum = elementIndex;
            }
        }
        // The reminder flag is only passed on to the controller. It is not kept in a field, so a
        // controller built later in initViews takes it from the arguments instead.
        BundleUtils.BundleValue tryReminderValue = BundleUtils.readBoolean(bundle, "marks_try_open_reminder", false);
        if (tryReminderValue != null && tryReminderValue.found){
            boolean tryReminder = tryReminderValue.booleanValue;
            if(marksController!=null) {
                marksController.tryOpenReminder(tryReminder);
            }
        }
        BundleUtils.BundleValue folderSearch = BundleUtils.readString(bundle, "marks_search_string", "");
        if (folderSearch != null && folderSearch.found){
            String txtSearch = folderSearch.value;
            if(marksController!=null) {
                marksController.setSearchString(txtSearch);
            }
        }
        // The current folderId is the default here. When the key is found, both the field and the
        // controller's folderId are replaced.
        BundleUtils.BundleValue folderId = BundleUtils.readInt(bundle, "marks_folder_id", this.folderId);
        if (folderId != null && folderId.found){
            this.folderId = folderId.intValue;
            if(marksController!=null) {
                marksController.folderId = this.folderId;
            }
        }
    }

    @Override
    public void saveState(Bundle args) {
        // Only the element key and the controller's folder id are written. Any exception thrown
        // while writing is caught and dropped, so this method never throws to its caller, even if
        // the bundle ends up partly written.
        if (args == null) return;
        try {
            BundleUtils.putString(args, "bundle_param_element", Element.toKey(elementGroup, elementIndex));
            BundleUtils.putInt(args, "marks_folder_id", getMarksFolderId());
        } catch (Exception e1 ) {
        }
    }

    /** Метод-обработчик изменения состояния фрагмента */
    @Override
    public void onBusyChanged(boolean isBusy) {
        // Does nothing until initViews has created the controller.
        if (marksController != null) {
            marksController.onBusyChanged(isBusy);
        }
    }

    public int getElementGroup() {return elementGroup; }

    public int getElementIndex() {
        return elementIndex;
    }

    /** Метод для инициализации ссылок на представления */
    public void initViews(View view, Bundle arguments) {
        Logger.debug("MARKSTEST", "initAllViews ->");
        // This guard makes repeated calls free once the views are bound. A null view leaves the
        // fragment with no controller, so later calls only log warnings.
        if (viewsInitialized) return;
        if (view == null) return;

        // The fields are reset before the arguments are read, so values from an earlier
        // initialisation never survive when a key is missing.
        elementIndex = -1;
        elementGroup = -1;
        folderId = -1;
        startSerId = -1;
        startNumId = -1;
        startIncrementId= -1;

        // The arguments passed in are resolved through resolveArguments. When it yields null,
        // every value stays at its default: -1, false and the empty filter.
        Bundle inputBundle = this.resolveArguments(arguments);
        Logger.ElementId startMarkId = null;
        boolean tryOpenReminder=false;
        String txtFilter = "";
        if (inputBundle!=null) {
            String strId = BundleUtils.getString(inputBundle, "bundle_param_element", "");
            Logger.ElementId elementId = Element.parseId(strId);
            elementGroup =elementId.ownerId;
            elementIndex = elementId.id;
            tryOpenReminder = BundleUtils.getBoolean(inputBundle, "marks_try_open_reminder", false);
            txtFilter = BundleUtils.getString(inputBundle, "marks_search_string", "");
            folderId = BundleUtils.getInt(inputBundle, "marks_folder_id", -1);
            startSerId = BundleUtils.getInt(inputBundle, "start_mark_ser_id", -1);
            startNumId = BundleUtils.getInt(inputBundle, "start_mark_num_id", -1);
            // A start mark id exists only when both parts are non-negative. For example, ser 2
            // with num -1 leaves startMarkId null.
            if ((startSerId >= 0) && (startNumId >= 0)) {
                startMarkId = new Logger.ElementId(startSerId, startNumId);
            }
            startIncrementId = BundleUtils.getInt(inputBundle, "start_mark_increment_id", -1);
        }
        // The controller receives the element and folder state read above, the value 18, and five
        // callbacks that let it reach back into this fragment and the hosting activity.
        marksController = new MarksRepresentationController(this.getMainActivity(),
                this,
                elementIndex,
                elementGroup,
                folderId,
                startMarkId,
                startIncrementId,
                tryOpenReminder, txtFilter,18,
                new ElementSelectListener() {
                    @Override
                    public void onElementSelected(Element element, int dataTypeId) {
                        // Null elements are ignored. Any other element gets a view subscription of
                        // type 3, whatever dataTypeId is.
                        if (element != null) {
                            addViewSubscription(element, 3);
                        }
                    }
                },
                new MarksRepresentationController.PermissionRequester() {
                    @Override
                    public void requestPermission() {
                        // The request code 18 matches the value given to the controller. The
                        // result then comes back through onRequestPermissionsResult, which
                        // forwards it with that code.
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 18);
                    }
                },
                new MarksRepresentationController.FolderDialogListener() {
                    @Override
                    public void onCreateFolder() {
                        // Reports this fragment's tag to the string listener, so the receiver
                        // knows which fragment asked for a new folder.
                        fireStringListener(OtherUserMarksFragment.this.getTag());
                    }
                },
                new MarksRepresentationController.PointProvider() {
                    @Override
                    public Point getPoint() {
                        // Gives the controller the screen size on each request, instead of a value
                        // fixed when the controller was built.
                        return getScreenSize();
                    }
                },
                new MarksRepresentationController.MarkActionListener() {
                    @Override
                    public void onMarkAction(int elementGroup, int elementIndex) {
                        // A mark for this fragment's own element opens the other-user info
                        // fragment. Any other pair opens that user through BaseActivity. For
                        // example, with the fragment on 3:7, an action on (3, 7) launches info and
                        // an action on (4, 7) calls openOtherUser.
                        if (OtherUserMarksFragment.this.elementGroup == elementGroup && OtherUserMarksFragment.this.elementIndex == elementIndex) {
                            BaseActivity appActivity = OtherUserMarksFragment.this.getMainActivity();
                            // The info fragment is launched only when the activity is an
                            // OtherUserActivity whose userController is set. Otherwise the action
                            // does nothing.
                            if (appActivity !=null && appActivity instanceof OtherUserActivity && ((OtherUserActivity)OtherUserMarksFragment.this.getMainActivity()).userController !=null) {
                                ((OtherUserActivity) OtherUserMarksFragment.this.getMainActivity()).userController.launchFragment(StringUtils.getString(appActivity, R.string.action_other_user_info), null, false);
                            }
                        } else {
                            // openOtherUser takes the index first and then the group, the reverse
                            // of this callback's parameter order.
                            BaseActivity.openOtherUser(getMainActivity(), elementIndex, elementGroup);
                        }
                    }
                });
        Logger.debug("MARKSTEST", "initAllViews findViewById>");
        // Every view comes from the inflated layout passed in. An id the layout lacks yields null,
        // and that null is passed to setViews in the same slot.
        LinearLayout alarmsLayout = view.findViewById(R.id.otherUserMarksAlarmsLayout);
        ImageView alarmImage = view.findViewById(R.id.otherUserMarksAlarmImage);
        TextView alarmCaption = view.findViewById(R.id.otherUserMarksAlarmCaption);
        RelativeLayout alarmAnimationLayout = view.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
        TextView alarmAnimationCountText = view.findViewById(R.id.otherUserMarksAlarmAnimationCountText);
        LinearLayout baseLayout = view.findViewById(R.id.otherUserMarksBaseLayout);
        LinearLayout filterLayout = view.findViewById(R.id.otherUserMarksFilterLayout);
        LinearLayout dropFiltersImgLayout = view.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
        ImageView dropFiltersImg = view.findViewById(R.id.otherUserMarksDropFiltersImg);
        LinearLayout colorFilterLayout = view.findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner colorFilterSpinner = view.findViewById(R.id.otherUserMarksColorFilter);
        ImageView colorFilterImg = view.findViewById(R.id.otherUserMarksColorFilterImage);
        LinearLayout reminderFilterLayout = view.findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner reminderFilterSpinner = view.findViewById(R.id.otherUserMarksReminderFilter);
        ImageView reminderFilterImg = view.findViewById(R.id.otherUserMarksReminderFilterImage);
        LinearLayout searchBtnLayout = view.findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView dafaultSearchBtnImg = view.findViewById(R.id.otherUserMarksSearchBtnFromFilters);
        LinearLayout searchLayout = view.findViewById(R.id.otherUserMarksSearchLayout);
        ImageView searchImg = view.findViewById(R.id.otherUserMarksSearchBtn);
        LinearLayout searchEditLayout = view.findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText searchTextET = view.findViewById(R.id.otherUserMarksSearchText);
        ImageView searchProgressImageView = view.findViewById(R.id.otherUserMarksSearchProgress);
        LinearLayout searchBtnDefaultLayout = view.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
        ImageView searchBtnDefaultImg = view.findViewById(R.id.otherUserMarksSearchBtnDefault);
        LinearLayout searchNavigationLayout = view.findViewById(R.id.otherUserMarksSearchNavigationLayout);
        TextView searchNavigationText = view.findViewById(R.id.otherUserMarksSearchNavigationText);
        ImageView searchNavigationNextBtn = view.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        ImageView searchNavigationPrevBtn = view.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        LinearLayout searchCloseLayout = view.findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView searchCloseImg = view.findViewById(R.id.otherUserMarksSearchClose);
        ScrollView noMarksScrollView = view.findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout noMarksTotalLayout = view.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout noMarksCaptionTopLayout = view.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
        LinearLayout noMarksReminderLayout = view.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView noMarksReminderMessage = view.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView noMarksReminderButtonHide = view.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView noMarksCaptionText = view.findViewById(R.id.otherUserMarksNoMarksCaptionText);
        LinearLayout noMarksAddMarkLayout = view.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        TextView noMarksAddMarkAddText = view.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
        LinearLayout noMarksDummyBottomLayout = view.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        TextView noMarksCaptionTextInvisible = view.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
        LinearLayout listViewLayout = view.findViewById(R.id.otherUserMarksListViewLayout);
        LinearLayout listViewUpFolderLayout = view.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
        LinearLayout listViewCopyCutLayout = view.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
        ListView marksListView = view.findViewById(R.id.otherUserMarksListView);
        LinearLayout sendMarkPanelLayout = view.findViewById(R.id.otherUserMarksSendMarkPanel);
        Spinner markTargetSpinner = view.findViewById(R.id.otherUserMarksDummySpinner);
        ImageButton btnFlag = view.findViewById(R.id.otherUserMarksBtnFlag);
        ImageButton btnReminder = view.findViewById(R.id.otherUserMarksBtnReminder);
        LinearLayout markTextLayout = view.findViewById(R.id.otherUserMarksMarkTextLayout);
        EditTextWithKeyPrelistener markText = view.findViewById(R.id.otherUserMarksMarkText);
        ImageView menuImg = view.findViewById(R.id.otherUserMarksMenuImg);
        LinearLayout btnSendLayout = view.findViewById(R.id.otherUserMarksBtnSendLayout);
        ImageView btnSend = view.findViewById(R.id.otherUserMarksBtnSend);
        TextView sendMarkPanelReminderText = view.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
        ScrollView sendAttachmentsScrollView = view.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);

        FlowLayout sendAttachmentPanel = view.findViewById(R.id.otherUserMarksSendAttachmentsPanel);
        ImageView addMarkNoMarksImg = view.findViewById(R.id.otherUserMarksAddMarkImg);
        LinearLayout preloaderLayout = view.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView preloaderImageView = view.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);

        LinearLayout favoriteLayout = view.findViewById(R.id.otherUserMarksFavoriteLayout);
        ImageView favoriteImg = view.findViewById(R.id.otherUserMarksFavoriteImg);

        // The controller gets all the views in one call, in the fixed order of its parameter list.
        // One slot, just before addMarkNoMarksImg, is passed null.
        marksController.setViews(alarmsLayout, alarmImage, alarmCaption,
                alarmAnimationLayout, alarmAnimationCountText, baseLayout,
                filterLayout, dropFiltersImgLayout,
                dropFiltersImg,colorFilterLayout,
                colorFilterSpinner, colorFilterImg,
                reminderFilterLayout, reminderFilterSpinner,
                reminderFilterImg, searchBtnLayout, dafaultSearchBtnImg,
                searchLayout, searchImg, searchEditLayout, searchTextET,
                searchProgressImageView, searchBtnDefaultLayout, searchBtnDefaultImg,
                searchNavigationLayout, searchNavigationText,
                searchNavigationNextBtn, searchNavigationPrevBtn,
                searchCloseLayout, searchCloseImg, noMarksScrollView, noMarksTotalLayout,
                noMarksCaptionTopLayout, noMarksReminderLayout,
                noMarksReminderMessage, noMarksReminderButtonHide,
                noMarksCaptionText, noMarksAddMarkLayout, noMarksAddMarkAddText,
                noMarksDummyBottomLayout, noMarksCaptionTextInvisible,
                listViewLayout, listViewUpFolderLayout, listViewCopyCutLayout, marksListView,
                sendMarkPanelLayout, markTargetSpinner, btnFlag, btnReminder,
                markTextLayout, markText, menuImg, btnSendLayout,
                btnSend, sendMarkPanelReminderText, sendAttachmentsScrollView,
                sendAttachmentPanel, null, addMarkNoMarksImg, preloaderLayout, preloaderImageView, favoriteLayout, favoriteImg);
        Logger.debug("MARKSTEST", "initAllViews setViews<");
        // The flag is set only after setViews returns, so an exception thrown earlier leaves it
        // false and lets a later call try again.
        viewsInitialized = true;
        Logger.debug("MARKSTEST", "initAllViews <");
    }

    /** Метод обработки нажатий элементов представления */
    @Override
    public void onClick(View v) {
    }

    /**
     * Asks the controller to reload its data. Before initViews has built the controller this does
     * nothing.
     */
    public void refresh(){
        if (marksController != null) {
            marksController.reload();
        }
    }

    public void showCreateFolderDialog(){
        // Without a controller no dialog can be shown, so only a warning is logged.
        if (marksController != null){
            marksController.showFolderDialog();
        } else {
            Logger.warn("elementMarksRepresentationController", "user.showCreateFolderDialog");
        }
    }

    @Override
    public void onPause() {
        // Each lifecycle forward below runs after the superclass call. Each one logs a warning
        // instead when initViews has not built the controller.
        super.onPause();
        if (marksController != null){
            marksController.onPause();
        }  else {
            Logger.warn("elementMarksRepresentationController", "user.onPause");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission results go straight to the controller, including the code 18 request made by
        // its PermissionRequester callback.
        if (marksController != null) {
            marksController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Logger.warn("elementMarksRepresentationController", "user.onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if (marksController != null){
            marksController.onResume();
        } else {            
            Logger.warn("elementMarksRepresentationController", "user.onResume");
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        if (marksController != null){
            marksController.onStart();
        } else {            
            Logger.warn("elementMarksRepresentationController", "user.onStart");
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        if (marksController != null){
            marksController.onStop();
        } else {            
            Logger.warn("elementMarksRepresentationController", "user.onStop");
        }
    }

    @Override
    public void onKeyboardHidden(int keyboardHeight){
        // Only the superclass reacts to the keyboard being hidden. The controller is not told.
        super.onKeyboardHidden(keyboardHeight);
    }

    @Override
    public String getTabName() {
        // The key uses the controller's elementSer and elementNum, which applyRestoredState keeps
        // equal to the fields. Without a controller the tab name is the empty string.
        if (marksController != null) {
            return marksKey(marksController.elementSer, marksController.elementNum);
        } else {
            Logger.warn("elementMarksRepresentationController", "user.getActivityInfoForLast");
        }
        return "";
    }

    /** Метод-обработчик обратного вызова при нажатии на кнопку "назад" */
    @Override
    public boolean isPersistent(){
        if (marksController != null){
            // The fragment counts as persistent whenever the controller consumes the back press.
            // Otherwise the superclass answer is used.
            if(marksController.handleBackPressed()) return true;
        } else {
            Logger.warn("elementMarksRepresentationController", "user.handleBackPressed");
        }
        return super.isPersistent();
    }

    @Override
    public String getLogName() {
        // Uses the fragment's own fields. For example, group 3 and index 7 give
        // "OtherUserMarksFragment>3:7", and before initialisation it gives
        // "OtherUserMarksFragment>-1:-1".
        return String.format("OtherUserMarksFragment>%s", String.format("%d:%d", elementGroup, elementIndex));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The controller decides whether it handled the message. Without a controller the message
        // is reported as not handled.
        if (marksController != null){
            return marksController.handleMessage(msg);
        } else {
            Logger.warn("elementMarksRepresentationController", "user.handleMessage");
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The superclass sees the result first, then the controller gets the same request code,
        // result code and data.
        if (marksController != null){
            marksController.onActivityResult(requestCode, resultCode, data);
        } else {            
            Logger.warn("elementMarksRepresentationController", "user.onActivityResult");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and bound only when no view is cached. viewsInitialized is
        // cleared first so that initViews binds the new view rather than returning early.
        if (getCachedView()==null) {
            View cachedView = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
            viewsInitialized = false;
            setCachedView(cachedView);
            initViews(cachedView, savedInstanceState);
        } else {
            // When a view is already cached, initViews is not run again. removeCachedView is
            // called instead, and the method returns whatever getCachedView then gives.
            removeCachedView();
        }
        return getCachedView();
    }

    public void changeMarkFilter(int markFilter) {
        // The filter value goes unchanged to the controller's changeFilters. Without a controller
        // only a warning is logged.
        if (marksController != null){ marksController.changeFilters(markFilter);
        } else {
            Logger.warn("elementMarksRepresentationController", "user.changeFiltersForMarkToBeVisible");
        }
    }
}
