/*
 * Screen for searching and adding services. It inflates its layout, finds the list, search,
 * empty-state and preloader views, and hands them all to an AddApplicationsController that drives
 * them. Base-class hooks pass loading state and messages on to that controller. setupViews sets
 * the toolbar title and starts loading applications.
 */
package ru.talvovan.app_288000042592;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.animation.ViewUtils;
import app.jalrotix.AddApplicationsController;
import util.Logger;

public class AddApplicationActivity extends BaseActivity implements View.OnClickListener {
	private AddApplicationsController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The inflated root is kept in a local so the empty-state and preloader views below can be
		// looked up directly on that tree.
		View layout = BaseActivity.getInflater(this).inflate(R.layout.activity_add_application, null);
		setContentView(layout);

		final ListView availableApps = (ListView) findViewById(R.id.addApplicationAvailableAppsListView);
		final ListView currentSearch = (ListView) findViewById(R.id.addApplicationCurrentSearchListView);
		final LinearLayout searchButton = (LinearLayout) findViewById(R.id.addApplicationBtnSearch);
		final ImageView searchImage = (ImageView) findViewById(R.id.addApplicationImgSearch);
		final EditText searchText = (EditText) findViewById(R.id.addApplicationSearchText);
		final ImageView searchTextClearImage = (ImageView) findViewById(R.id.addApplicationSearchTextClearImage);
		ViewUtils.applyStyle(searchText);

		LinearLayout nothingAvailableLayout = (LinearLayout) layout.findViewById(R.id.addApplicationNothingAvailableLayout);
		LinearLayout nothingAvailableCaptionLayout = (LinearLayout) layout.findViewById(R.id.addApplicationNothingAvailableCaptionLayout);
		TextView nothingAvailableCaption = (TextView) layout.findViewById(R.id.addApplicationNothingAvailableCaption);
		LinearLayout preloaderLayout = (LinearLayout) layout.findViewById(R.id.addApplicationActivityPreloaderLayout);
		ImageView preloaderImage = (ImageView) layout.findViewById(R.id.addApplicationActivityPreloaderImageView);
		ViewUtils.applyStyle(nothingAvailableCaption);

		controller = new AddApplicationsController(this);
		// The views are passed by position, so their order here must match the parameter order of
		// bind.
		controller.bind(availableApps, currentSearch, nothingAvailableLayout, nothingAvailableCaption, searchText, searchTextClearImage,
				searchButton, searchImage, nothingAvailableCaptionLayout, preloaderLayout, preloaderImage);
	}

	@Override
	public String getScreenName() {
		return "AddApplicationActivity";
	}


	@Override
	public void setupViews() {
		super.setupViews();
		setToolbarTitle("Добавить сервис");
		loadApplications();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onLoadingChanged(boolean loading) {
		// The guard covers calls made while the controller is still unassigned.
		if (controller != null) {
			controller.setLoading(loading);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The base class gets the first chance at each message. When it returns true, the
		// controller never sees that message.
		if (super.handleMessage((msg))) {
			return true;
		}
		if (controller != null) {
			return controller.handleMessage(msg);
		}
		// This is reached only when no controller exists, so the message is reported as unhandled.
		Logger.debug("addApplicationsRepresentationController", "handleMessage");
		return false;
	}
}
