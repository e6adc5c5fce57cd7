/*
 * Shows a browsable, searchable catalog of users driven by a UserCatalogController. onCreate reads
 * up to three intent extras: a default group, an element to scroll to, and a number of groups to
 * show first. It turns the id strings into elements through Element.parseId and
 * ContactInfoFactory, then creates the controller with them and binds its views. The lifecycle
 * callbacks map onto the controller's start, resume, pause and stop, and visibility changes and
 * unhandled messages are forwarded to it. saveState writes the default group back under the same
 * key it was read from.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.ViewUtils;
import app.jalrotix.UserCatalogController;

import model.Element;
import model.ContactInfoFactory;

import util.Logger;

public class UsersCatalogActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Both elements stay null unless the matching extra parses to an id above 0. The controller
	 * receives them as they are, null included.
	 */
	private Element defaultGroupElement = null;
	private Element initialScrollElement = null;

	/**
	 * Stays -1 when the intent or the extra is missing.
	 */
	private int groupsOnStart = -1;
	private UserCatalogController catalogController;

	@Override
	public void setupViews() {
		super.setupViews();
		setToolbarTitle("Справочник");
		invalidateActionBar();
	}

	@Override
	public void onVisibilityChanged(boolean isShown) {
		// Visibility changes that arrive while there is no controller are dropped without a log
		// entry, unlike the lifecycle callbacks, which log.
		if (catalogController != null){
			catalogController.setVisibilityState(isShown);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The controller's result becomes this method's result. Without a controller, the message
		// is logged and reported as unhandled.
		if (super.handleMessage(msg)){
			return true;
		}
		if (catalogController != null) {
			return catalogController.handleControllerMessage(msg);
		} else {
			Logger.logMissing("userCatalogRepresentationController", "handleMessage");
		}
		return false;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getInflater(this).inflate(
				R.layout.activity_users_catalog, null);

		setContentView(view);
		Intent receivedIntent = getIntent();
		// Defaults are set before the intent is read, so each field keeps its default when the
		// intent or its extra is absent.
		this.defaultGroupElement = null;
		this.initialScrollElement = null;
		this.groupsOnStart = -1;
		if (receivedIntent != null) {
			// An absent extra is read as the empty string and passed to parseId. Only a parsed id
			// above 0 leads to a factory lookup.
			Logger.ElementId elementId = Element.parseId(BundleUtils.getString(receivedIntent, "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", ""));
			if (elementId.id > 0) {
				// The key is "type:id" and the factory takes (id, type); a group (type -1) is no ContactInfo.
				this.defaultGroupElement = ContactInfoFactory.getElement(elementId.id, elementId.ownerId);
			}
			elementId = Element.parseId(BundleUtils.getString(receivedIntent, "USER_CATALOG_INITIAL_ELEMENT_TO_SCROLL_TO", ""));
			if (elementId.id > 0) {
				this.initialScrollElement = ContactInfoFactory.getElement(elementId.id, elementId.ownerId);
			}
			this.groupsOnStart = BundleUtils.getInt(receivedIntent, "USER_CATALOG_NUMBER_OF_GROUPS_TO_SHOW_ON_START", -1);
		}


		LinearLayout btnSearch = (LinearLayout) findViewById(R.id.usersCatalogBtnSearch);
		ImageView btnSearchImg = (ImageView) findViewById(R.id.usersCatalogImgSearch);
		EditText searchText = (EditText) findViewById(R.id.usersCatalogSearchText);
		ImageView clearSearch = (ImageView) findViewById(R.id.usersCatalogSearchTextClearImage);
		ImageView globalSearch = (ImageView) findViewById(R.id.usersCatalogGlobalSearchBtn);
		ViewUtils.applyStyle(searchText);
		ExpandableListView userCategoryExpandableCachedList = (ExpandableListView) view.findViewById(R.id.usersCatalogAvailableUsersListView);
		ExpandableListView userCategoryExpandableList = (ExpandableListView) view.findViewById(R.id.usersCatalogAvailableUsersFromDBListView);
		ListView searchResultList = (ListView) view.findViewById(R.id.usersCatalogCurrentSearchListView);
		LinearLayout nothingAvailableLayout = (LinearLayout) view.findViewById(R.id.usersCatalogNothingAvailableLayout);
		LinearLayout nothingAvailableCaptionLayout = (LinearLayout) view.findViewById(R.id.usersCatalogNothingAvailableCaptionLayout);
		TextView nothingAvailableCaption = (TextView) view.findViewById(R.id.usersCatalogNothingAvailableCaption);
		ViewUtils.applyStyle(nothingAvailableCaption);
		HorizontalScrollView filtersCBS = (HorizontalScrollView) view.findViewById(R.id.usersCatalogFiltersCBScroll);
		LinearLayout filtersCBL = (LinearLayout) view.findViewById(R.id.usersCatalogFiltersCBLayout);
		LinearLayout preloaderLayout = (LinearLayout) view.findViewById(R.id.usersCatalogActivityPreloaderLayout);
		ImageView preloaderImageView = (ImageView) view.findViewById(R.id.usersCatalogActivityPreloaderImageView);
		// The anonymous Listener overrides nothing, which compiles only because Listener declares
		// no abstract methods. The three values read from the intent are fixed into the controller
		// here.
		catalogController = new UserCatalogController(this, new UserCatalogController.Listener() {
		}, this.defaultGroupElement, this.initialScrollElement, this.groupsOnStart);
		// Views are passed positionally, and several share a type, so a swapped pair of ImageViews
		// or LinearLayouts would still compile.
		catalogController.bindViews(nothingAvailableLayout, nothingAvailableCaption, userCategoryExpandableCachedList, userCategoryExpandableList,
						searchResultList, globalSearch, searchText, clearSearch, btnSearch, btnSearchImg,
			nothingAvailableCaptionLayout, filtersCBS, filtersCBL, preloaderLayout, preloaderImageView );
	}

	@Override
	public void onPause() {
		super.onPause();
		if (catalogController != null){
			catalogController.pause();
		} else {
			Logger.logMissing("userCatalogRepresentationController", "onPause");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (catalogController != null){
			catalogController.resume();
		} else {
			Logger.logMissing("userCatalogRepresentationController", "onResume");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
        if (catalogController != null) {
            // start and stop pair with onStart and onStop, and resume and pause pair with onResume
            // and onPause.
            catalogController.start();
        }  else {
            Logger.logMissing("userCatalogRepresentationController", "onStart");
        }
    }

	@Override
	public void onStop() {
		super.onStop();

        if (catalogController != null) {
            catalogController.stop();
        } else {
            Logger.logMissing("userCatalogRepresentationController", "onStop");
        }
	}

	@Override
	public void saveState(Bundle bundle) {
		// A null bundle is ignored. Any exception while building the value is swallowed, and
		// nothing is written in that case.
		if (bundle == null){
			return;
		}
		try {
			if (defaultGroupElement != null) {
				// Writes the group id, a colon and the element id, e.g. group 3 and id 15 give
				// "3:15". Nothing is written when no default group was set.
				BundleUtils.putString(bundle, "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", String.format("%d%s%d", defaultGroupElement.getGroupId(), ':', defaultGroupElement.getId()));
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public String getScreenName() {
		return "UsersCatalogActivity";
	}
}
