/*
 * Shows and edits the marks attached to one element by handing nearly all work to a
 * MarksRepresentationController. newInstance packs the element key, folder, search text and start
 * mark into the arguments Bundle. onCreateView inflates the layout once and caches it. bindViews
 * then reads those values, builds the controller with callbacks back into the fragment, and gives
 * it every view. Lifecycle, permission, activity-result, message, back-press and busy events are
 * passed to the controller once it exists, and are otherwise logged as missing. saveState and
 * applyRestoredState keep the element id and folder id in step between the fragment fields and the
 * controller's public fields.
 */
package app.marks;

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
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.OneElementActivity;
import ru.talvovan.app_288000042592.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000042592.utils.FlowLayout;
import text.StringUtils;
import util.Logger;

/**
 * Keeps only ids and the controller as state; the controller owns the views, filters, search and
 * list contents.
 */
public class OneElementMarksFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Bundle keys shared by newInstance, bindViews, saveState and applyRestoredState, so renaming
	 * one breaks restoring state that was saved under the old key.
	 */
	public static final String        BUNDLE_PARAM_ELEMENT = "bundle_param_element";
	public static final String        MARKS_TRY_OPEN_REMINDER = "marks_try_open_reminder";
    public static final String        MARKS_SEARCH_STRING = "marks_search_string";
    public static final String        MARKS_FOLDER_ID = "marks_folder_id";
	public static final String        START_MARK_INCREMENT_ID = "start_mark_increment_id";
	public static final String        START_MARK_SER_ID = "start_mark_ser_id";
	public static final String        START_MARK_NUM_ID = "start_mark_num_id";
	/**
	 * Null until bindViews runs, so every forwarding method below checks it before use.
	 */
	private MarksRepresentationController controller;
	/**
	 * Guards bindViews so the controller is built once per inflated view; onCreateView clears it
	 * right before binding a fresh view.
	 */
	private boolean                         viewBuilt = false;
	/**
	 * -1 marks an unset id; applyRestoredState builds an element key only when both elementSer and
	 * elementNum are non-negative.
	 */
	private int elementNum  = -1;
	private int elementSer  = -1;
	private int folderId = -1;
	/**
	 * startSerId and startNumId become a start mark only when both are non-negative;
	 * startIncrementId is passed to the controller on its own.
	 */
	private int startSerId = -1;
	private int startNumId = -1;
	private int startIncrementId = -1;

	/**
	 * Produces the tab name. For example, ser 7 and num 42 give "7:42=marks".
	 */
	public static String buildMarksKey(int elementSer, int elementNum) {
		return String.format("%d:%d=marks", elementSer, elementNum);
	}

	/**
	 * A null args still yields a fragment with an empty arguments Bundle, so bindViews falls back
	 * to -1 ids, an empty search and no start mark.
	 */
	public static OneElementMarksFragment newInstance( ElementMarksArgs.FilesParams args) {
		Bundle bundle = new Bundle();
		if (args != null) {
			// The element is stored as one key string and split back into ser and num by
			// Element.parseId in bindViews and applyRestoredState.
			bundle.putString(BUNDLE_PARAM_ELEMENT, args.elementKey);
			bundle.putString(MARKS_TRY_OPEN_REMINDER, args.reminderToOpen);
			bundle.putString(MARKS_SEARCH_STRING, args.marksSearch);
			bundle.putInt(MARKS_FOLDER_ID, args.marksFolderId);
			bundle.putInt(START_MARK_INCREMENT_ID, args.startMarkIncrementId);
			bundle.putInt(START_MARK_SER_ID, args.startMarkSerId);
			bundle.putInt(START_MARK_NUM_ID, args.startMarkNumId);
		}
		OneElementMarksFragment fragment = new OneElementMarksFragment();
		// Setting the arguments before the fragment is attached keeps them available when the
		// fragment is recreated.
		fragment.setArguments(bundle);
		return fragment;
	}
	/**
	 * Reads ids from the resolved bundle, builds the controller with five callbacks, looks up
	 * every view of the inflated layout and passes them to the controller in one positional call.
	 * Does nothing if a view was already bound or the view is null.
	 */
	public void bindViews(View fragmentView, Bundle savedInstances) {
		if (viewBuilt) {
			return;
		}
		if (fragmentView== null) {
			return;
		}
        // Resets to the unset value so a bundle that lacks a key leaves -1 rather than a value
        // from an earlier bind.
        elementNum  = -1;
        elementSer  = -1;
        folderId = -1;
		startSerId = -1;
		startNumId = -1;
		startIncrementId = -1;

		// The bundle comes from resolveArguments given the saved state; if it returns null,
		// everything below keeps its default and startMark stays null.
		Bundle bundle = resolveArguments(savedInstances);
		Logger.ElementId startMark = null;
		boolean tryOpenReminder = false;
        String searchString = "";
		if (bundle != null) {
			// The key's ownerId becomes elementSer and its id becomes elementNum; this order
			// matches Element.toKey(elementSer, elementNum) in saveState.
			Logger.ElementId elementId = Element.parseId(BundleUtils.getString(bundle, BUNDLE_PARAM_ELEMENT, ""));
			elementSer = elementId.ownerId;
			elementNum  = elementId.id;
			tryOpenReminder = BundleUtils.getBoolean(bundle, MARKS_TRY_OPEN_REMINDER, false);
            searchString = BundleUtils.getString(bundle, MARKS_SEARCH_STRING, "");
            folderId = BundleUtils.getInt(bundle, MARKS_FOLDER_ID, -1);
            startSerId = BundleUtils.getInt(bundle, START_MARK_SER_ID, -1);
			startNumId = BundleUtils.getInt(bundle, START_MARK_NUM_ID, -1);
			// Example: ser 3 and num 0 build a start mark, while ser -1 with any num leaves
			// startMark null for the controller.
			if (startSerId >= 0 && startNumId >= 0) {
				startMark = new Logger.ElementId(startSerId, startNumId);
			}
			startIncrementId = BundleUtils.getInt(bundle, START_MARK_INCREMENT_ID, -1);
		}

        // The controller gets the ids as they stand at this point; later changes reach it only
        // through its public fields set in applyRestoredState.
        this.controller = new MarksRepresentationController(getMainActivity(), this, elementNum, elementSer, folderId, startMark, startIncrementId, tryOpenReminder, searchString, 15, new ElementSelectListener() {
            @Override
            public void onElementSelected(Element selectedElement, int typeAdapter) {
                if (selectedElement != null) {
                    // Null selections are ignored; a real one is subscribed with the value 3.
                    addViewSubscription(selectedElement, 3);
                }
            }
        }, new MarksRepresentationController.PermissionRequester() {
            @Override
            public void requestPermission() {
				// Uses request code 15. The answer comes back through onRequestPermissionsResult,
				// which hands it to the controller.
				requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 15);
            }
        }, new MarksRepresentationController.FolderDialogListener() {
            @Override
            public void onCreateFolder() {
                // Notifies the fragment's string listener with this fragment's tag so the host can
                // act on it.
                app.marks.OneElementMarksFragment.this.fireStringListener(app.marks.OneElementMarksFragment.this.getTag());
            }
        }, new MarksRepresentationController.PointProvider() {
            @Override
            public Point getPoint() {
                // Screen size comes from the base fragment.
                return app.marks.OneElementMarksFragment.this.getScreenSize();
            }
        }, new MarksRepresentationController.MarkActionListener() {
        	@Override
        	public void onMarkAction(int ser, int num) {
        		// A mark that points at this fragment's own element switches the current
        		// OneElementActivity to its element-info fragment, but only if that activity and
        		// its elementController exist. Any other element opens a new element screen.
        		if (elementSer ==ser && elementNum ==num) {
					BaseActivity activity = getMainActivity();
        			if (activity!=null && activity instanceof OneElementActivity && ((OneElementActivity)getMainActivity()).elementController !=null) {
						((OneElementActivity)getMainActivity()).elementController.launchFragment(StringUtils.getString(activity, ru.talvovan.app_288000042592.R.string.action_element_info), null, false);
					}
				} else {
					// Arguments go in num, ser order here, the reverse of the controller's (ser,
					// num) callback.
					BaseActivity.openOneElement(getMainActivity(), num, ser);
				}
        	}
        	
        });

        // Every view below is found in the layout inflated by onCreateView; a missing id yields
        // null, which is passed to the controller unchanged.
        LinearLayout alarmsLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksAlarmsLayout);
        ImageView alarmImage = (ImageView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksAlarmImage);
        TextView alarmCaption = (TextView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksAlarmCaption);
        RelativeLayout alarmAnimationLayout = (RelativeLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksAlarmAnimationLayout);
        TextView alarmAnimationCountText = (TextView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksAlarmAnimationCountText);
        LinearLayout baseLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksBaseLayout);
        LinearLayout filterLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksFilterLayout);
        LinearLayout dropFiltersImgLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksDropFiltersImgLayout);
        ImageView dropFiltersImg = (ImageView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksDropFiltersImg);
        LinearLayout colorFilterLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksColorFilterLayout);
        Spinner colorFilter = (Spinner) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksColorFilter);
        ImageView colorFilterImage = (ImageView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksColorFilterImage);
        LinearLayout reminderFilterLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksReminderFilterLayout);
        Spinner reminderFilter = (Spinner) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksReminderFilter);
        ImageView reminderFilterImage = (ImageView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksReminderFilterImage);
        LinearLayout searchBtnLay = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSearchBtnLay);
        ImageView searchBtnFromFilters = (ImageView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSearchBtnFromFilters);
        LinearLayout searchLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSearchLayout);
        ImageView searchBtn = (ImageView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSearchBtn);
        LinearLayout searchEditLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSearchEditLayout);
        EditText searchText = (EditText) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSearchText);
        ImageView searchProgress = (ImageView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSearchProgress);
        LinearLayout searchBtnDefaultLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSearchBtnDefaultLayout);
        ImageView searchBtnDefault = (ImageView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSearchBtnDefault);
        LinearLayout searchNavigationLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSearchNavigationLayout);
        TextView searchNavigationText = (TextView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSearchNavigationText);
        ImageView searchNavigationNextBtn = (ImageView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSearchNavigationNextBtn);
        ImageView searchNavigationPrevBtn = (ImageView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSearchNavigationPrevBtn);
        LinearLayout searchCloseLay = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSearchCloseLay);
        ImageView searchClose = (ImageView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSearchClose);
        ScrollView noMarksScrollView = (ScrollView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksNoMarksScrollView);
        LinearLayout noMarksTotalLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout noMarksCaptionTopLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksNoMarksCaptionTopLayout);
        LinearLayout noMarksReminderLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksNoMarksReminderLayout);
        TextView noMarksReminderMessage = (TextView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksNoMarksReminderMessage);
        TextView noMarksReminderButtonHide = (TextView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView noMarksCaptionText = (TextView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksNoMarksCaptionText);
        LinearLayout noMarksAddMarkLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksNoMarksAddMarkLayout);
        TextView noMarksAddMarkAddText = (TextView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksNoMarksAddMarkAddText);
        LinearLayout noMarksDummyBottomLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksNoMarksDummyBottomLayout);
        TextView noMarksCaptionTextInvisible = (TextView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksNoMarksCaptionTextInvisible);
        LinearLayout listViewLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksListViewLayout);
        LinearLayout listViewUpFolderLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksListViewUpFolderLayout);
        LinearLayout listViewCopyCutLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksListViewCopyCutLayout);
        ListView listView = (ListView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksListView);
        LinearLayout sendMarkPanel = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSendMarkPanel);
        Spinner dummySpinner = (Spinner) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksDummySpinner);
        ImageButton btnFlag = (ImageButton) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksBtnFlag);
        ImageButton btnReminder = (ImageButton) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksBtnReminder);
        LinearLayout markTextLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksMarkTextLayout);
        EditTextWithKeyPrelistener markText = (EditTextWithKeyPrelistener) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksMarkText);
        ImageView menuImg = (ImageView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksMenuImg);
        LinearLayout btnSendLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksBtnSendLayout);
        ImageView btnSend = (ImageView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksBtnSend);
        TextView sendMarkPanelReminderText = (TextView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSendMarkPanelReminderText);
        ScrollView sendAttachmentsScrollView = (ScrollView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSendAttachmentsScrollView);
        FlowLayout sendAttachmentsPanel = (FlowLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksSendAttachmentsPanel);
        ImageView addMarkImg = (ImageView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksAddMarkImg);
		// Preloader and favorite views belong to the same layout, only under different id names.
		LinearLayout preloaderLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.oneElementMarksFragmentPreloaderLayout);
		ImageView preloaderImageView = (ImageView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.oneElementMarksFragmentPreloaderImageView);
		LinearLayout favoriteLayout = (LinearLayout) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksFavoriteLayout);
		ImageView favoriteImg = (ImageView) fragmentView.findViewById(ru.talvovan.app_288000042592.R.id.otherUserMarksFavoriteImg);
        // Arguments are positional, so their order and the null in the slot between
        // sendAttachmentsPanel and addMarkImg must match the controller's setViews parameters
        // exactly.
        this.controller.setViews(alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout, alarmAnimationCountText, baseLayout, filterLayout, dropFiltersImgLayout, dropFiltersImg, colorFilterLayout, colorFilter, colorFilterImage, reminderFilterLayout, reminderFilter, reminderFilterImage, searchBtnLay, searchBtnFromFilters, searchLayout, searchBtn, searchEditLayout, searchText, searchProgress, searchBtnDefaultLayout, searchBtnDefault, searchNavigationLayout, searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn, searchCloseLay, searchClose, noMarksScrollView, noMarksTotalLayout, noMarksCaptionTopLayout, noMarksReminderLayout, noMarksReminderMessage, noMarksReminderButtonHide, noMarksCaptionText, noMarksAddMarkLayout, noMarksAddMarkAddText, noMarksDummyBottomLayout, noMarksCaptionTextInvisible, listViewLayout, listViewUpFolderLayout, listViewCopyCutLayout, listView, sendMarkPanel, dummySpinner, btnFlag, btnReminder, markTextLayout, markText, menuImg, btnSendLayout, btnSend, sendMarkPanelReminderText, sendAttachmentsScrollView, sendAttachmentsPanel, null, addMarkImg, preloaderLayout, preloaderImageView, favoriteLayout, favoriteImg);
        // Set only after setViews returns, so an exception above leaves it false and a later bind
        // can retry.
        viewBuilt = true;
	}

	/**
	 * Opens the controller's folder dialog; without a controller it only logs.
	 */
	public void showCreateFolderDialog() {
		if (this.controller != null) {
			this.controller.showFolderDialog();
		} else {
			Logger.logMissing("elementMarksRepresentationController", "showCreateFolderDialog");
		}
	}

	@Override
	public void onClick( View v) {
	}

	/**
	 * Calls super first and then the controller; before bindViews has run it only logs.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (this.controller != null) {
			this.controller.onPause();
		} else {
			Logger.logMissing("elementMarksRepresentationController", "onPause");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results go only to the controller, not to super.
		if (this.controller != null) {
			this.controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			Logger.logMissing("elementMarksRepresentationController", "onRequestPermissionsResult");
		}
	}

	/**
	 * Calls super first, then lets the controller resume; logs instead if no controller exists.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (this.controller != null) {
			this.controller.onResume();
		} else {
			Logger.logMissing("elementMarksRepresentationController", "onResume");
		}
	}

	/**
	 * Calls super first, then the controller; logs instead if bindViews never built one.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (this.controller != null) {
			this.controller.onStart();
		} else {
			Logger.logMissing("elementMarksRepresentationController", "onStart");
		}
	}

	/**
	 * Stops through super and then the controller, with the same logging fallback.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.controller != null) {
			this.controller.onStop();
		} else {
			Logger.logMissing("elementMarksRepresentationController", "onStop");
		}
	}

	/**
	 * Only the base fragment hears about the keyboard; the controller is not told.
	 */
	@Override
	public void onKeyboardHidden(int keyboardHeight) {
		super.onKeyboardHidden(keyboardHeight);
	}

	/**
	 * Applies a saved bundle on top of current state. Each key is read with a found flag and
	 * applied only when present, so missing keys leave the current values in place.
	 */
	@Override
	protected void applyRestoredState(Bundle bundle) {
		super.applyRestoredState(bundle);
		if (bundle == null) {
			return;
		}

        String currentElement;
        // The current key is the default, so reading an absent entry cannot reset the ids.
        if (elementNum >= 0 && elementSer >= 0) {
            currentElement = Element.toKey(elementSer, elementNum);
        } else {
            currentElement = "";
        }
        BundleUtils.BundleValue element = BundleUtils.readString(bundle, BUNDLE_PARAM_ELEMENT, currentElement);
        // Updates both the fragment fields and the controller's public fields so that getTabName
        // and saveState see the same element.
        if (element != null && element.found) {
            Logger.ElementId elementId = Element.parseId(element.value);
            elementSer = elementId.ownerId;
            elementNum = elementId.id;
            if (this.controller != null) {
                this.controller.elementSer = elementSer;
                this.controller.elementNum = elementNum;
            }
        }
		// The value is parsed with Boolean.parseBoolean, so only "true" in any letter case opens
		// the reminder; any other text passes false.
		BundleUtils.BundleValue canOpenReminder = BundleUtils.readString(bundle, MARKS_TRY_OPEN_REMINDER, "false");
        if (canOpenReminder != null && canOpenReminder.found) {
        	if (this.controller != null) {
        		this.controller.tryOpenReminder(Boolean.parseBoolean(canOpenReminder.value));
			}
		}
        BundleUtils.BundleValue searchString = BundleUtils.readString(bundle, MARKS_SEARCH_STRING, "");
        if (searchString != null && searchString.found) {
        	if (this.controller != null) {
        		this.controller.setSearchString(searchString.value);
			}
		}
        // Read as text and parsed, with the current folderId passed as the fallback. For example,
        // "12" moves to folder 12.
        BundleUtils.BundleValue folder = BundleUtils.readString(bundle, MARKS_FOLDER_ID, String.valueOf(folderId));
        if (folder != null && folder.found) {
            folderId = StringUtils.parseInt(folder.value, folderId);
            if (this.controller != null) {
                this.controller.folderId = folderId;
            }
        }
	}

	@Override
	public void saveState(Bundle bundle) {
    	if (bundle == null) {
			return;
		}
		try {
			// Any exception while building the key or reading the folder is discarded, so
			// saveState always returns normally.
			BundleUtils.putString(bundle, BUNDLE_PARAM_ELEMENT, Element.toKey(elementSer, elementNum));
			// The folder comes from the controller, or -1 when there is none.
			BundleUtils.putInt(bundle, MARKS_FOLDER_ID, getFolderId());
		}catch (Exception e) {}
	}

	/**
	 * Returns true when the controller handles the back press itself; otherwise the base fragment
	 * decides.
	 */
	@Override
	public boolean isPersistent() {
		if (this.controller != null) {
			if (this.controller.handleBackPressed()) {
				return true;
			}
		} else {
			Logger.logMissing("elementMarksRepresentationController", "handleBackPressed");
		}
		return super.isPersistent();
	}

	/**
	 * Reports whether the controller handled the message; without a controller it returns false.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (this.controller != null) {
			return this.controller.handleMessage(msg);
		}
		Logger.logMissing("elementMarksRepresentationController", "handleMessage");
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Times the method with a pair of calls: the first passes 0 and returns a start time, and
		// the second logs relative to it.
		long startTime = 0;
		startTime = Logger.logTiming("OEMF.onActivityCreated>", startTime);
		Logger.logTiming("OEMF.onActivityCreated<", startTime);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (this.controller != null) {
            this.controller.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.logMissing("elementMarksRepresentationController", "onActivityResult");
        }
	}

	/**
	 * Busy changes are dropped without logging when there is no controller.
	 */
	@Override
	public void onBusyChanged(boolean busy) {
		if (this.controller != null) {
			this.controller.onBusyChanged(busy);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(getCachedView() == null) {
			View tempCachedView = inflater.inflate(ru.talvovan.app_288000042592.R.layout.other_user_marks_fragment_layout, container, false);
            this.viewBuilt = false;
			setCachedView(tempCachedView);
			bindViews(tempCachedView, savedInstanceState);
			return getCachedView();
		}
		removeCachedView();
		return getCachedView();
	}

    /**
     * Passes the value through to the controller's changeFilters; logs under a different name when
     * no controller exists.
     */
    public void changeFilters(int onlyFileSer) {
        if (this.controller != null) {
            this.controller.changeFilters(onlyFileSer);
        } else {
            Logger.logMissing("elementMarksRepresentationController", "changeFiltersForMarkToBeVisible");
        }
    }

    /**
     * Reads the controller's folder rather than the folderId field; -1 without a controller.
     */
    public int getFolderId() {
        if (this.controller != null) {
            return this.controller.getFolderId();
        }
        return -1;
    }

	/**
	 * Uses the controller's ids, which applyRestoredState keeps in step, and returns an empty name
	 * before bindViews runs.
	 */
	@Override
	public String getTabName() {
		if (this.controller != null) {
			return buildMarksKey(this.controller.elementSer, this.controller.elementNum);
		}
		Logger.logMissing("elementMarksRepresentationController", "getActivityInfoForLast");
		return "";
	}

	@Override
	public String getLogName() {
		// Example: ser 7 and num 42 give "OneElementMarksFragment>element=7:42".
		return String.format("OneElementMarksFragment>%s", String.format("element=%d:%d", elementSer, elementNum));
	}

}
