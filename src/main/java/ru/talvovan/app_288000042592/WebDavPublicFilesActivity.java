/*
 * Hosts a browser of WebDAV files reached through a start URL and a WebDAV setting index taken
 * from the activity's arguments, and hands almost all the work to a FilesPresenter. onCreate
 * checks those arguments, resolves the URLs through FeatureFlags, builds the presenter and gives
 * it every view of the layout. After that, lifecycle callbacks, handler messages, back presses,
 * activity results and permission results are passed on to it. saveState writes the presenter's
 * start URL, current URL, page history and setting index under the same bundle keys that onCreate
 * reads. When onCreate stops early the presenter stays null, so most callbacks check for it first.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.animation.ActivityResultHelper;
import app.animation.BundleUtils;
import app.animation.FeatureFlags;
import app.jalrotix.FilesPresenter;

import text.StringUtils;

import util.Logger;

import java.util.Stack;

public class WebDavPublicFilesActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Set only at the end of onCreate, after every check has passed; it stays null when the screen
	 * finishes early.
	 */
	private FilesPresenter controller;

	@Override
	public void setupViews()
	{
		super.setupViews();
		setToolbarTitle(StringUtils.getString(this, R.string.web_dav_public_files_caption));
		invalidateActionBar();
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// The base class gets the first chance at each message. Only messages it does not claim
		// reach the presenter, and without a presenter the result is false.
		if (super.handleMessage(msg))
			return true;
		if (controller != null)
			return controller.handleMessage(msg);
		return false;
	}

	@Override
	public void onClick(View view)
	{
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (controller != null)
			controller.onConfigurationChanged();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = BaseActivity.getInflater(this);
		setContentView(inflater.inflate(R.layout.activity_webdav_public_files_layout, null));
		String startUrl = null;
		String currentUrl = null;
		Stack<String> pagesHistory = null;
		int webDavSettingIndex = -1;
		// The keys match those saveState writes. A missing current URL falls back to the start URL
		// read just before it, and a missing index stays -1.
		Bundle bundle = getArgs(savedInstanceState);
		if (bundle != null)
		{
			startUrl = BundleUtils.getString(bundle, "WEBDAV_PUBLIC_FILES_START_URL", null);
			currentUrl = BundleUtils.getString(bundle, "WEBDAV_PUBLIC_FILES_CURRENT_URL", startUrl);
			pagesHistory = StringUtils.parseHistory(BundleUtils.getString(bundle, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", ""));
			webDavSettingIndex = BundleUtils.getInt(bundle, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", -1);
		}

		// The screen closes before any presenter exists when the feature is off, when no
		// non-negative setting index was supplied, or when the start URL cannot be resolved.
		if (!FeatureFlags.isCommonFilesEnabled()) {
			finish();
			return;
		}

		// -1 is both the default for an absent key and the value saveState writes when the
		// presenter has no index, so either case ends here.
		if (webDavSettingIndex < 0) {
			finish();
			return;
		}

		startUrl = FeatureFlags.resolveUrl(startUrl, webDavSettingIndex);
		if (startUrl == null) {
			finish();
			return;
		}

		// Unlike the start URL, a null result here is not rejected and goes to the presenter as it
		// is.
		currentUrl = FeatureFlags.resolveUrl(currentUrl, webDavSettingIndex);

		final LinearLayout totalLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListTotalLayout);
		final LinearLayout listViewLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewLayout);
		final LinearLayout upFolderLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
		final LinearLayout copyMoveLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
		final ListView listView = (ListView) findViewById(R.id.webdavPublicFilesListView);
		final LinearLayout noItemsLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoItemsLayout);
		final LinearLayout noItemsCaptionLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
		final TextView noItemsCaptionText = (TextView) findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
		final TextView currentTabCaptionText = (TextView) findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
		final ImageView menuBtn = (ImageView) findViewById(R.id.webdavPublicFilesMenuBtn);
		final LinearLayout noFilesLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoFilesLayout);
		final LinearLayout noFilesCaptionTextLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
		final TextView noFilesCaptionText = (TextView) findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
		final RelativeLayout uploadFileImgLayout = (RelativeLayout) findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
		final ImageView uploadFileImg = (ImageView) findViewById(R.id.webdavPublicFilesUploadFileImg);
		final LinearLayout preloaderLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesPreloaderLayout);
		final ImageView preloaderImageView = (ImageView) findViewById(R.id.webdavPublicFilesPreloaderImageView);
		final String publicDeviceId = FeatureFlags.getPublicDeviceId();

		// The presenter receives the resolved URLs and the parsed page history. The trailing null
		// and -1 arguments are the same on every launch of this screen.
		controller = new FilesPresenter
				(this, publicDeviceId, startUrl, currentUrl,
						pagesHistory, null, null, -1, -1, -1);
		// Every view looked up above is handed over in one call; the activity keeps no references
		// of its own to them.
		controller.bindViews
				(
						totalLayout,
						listViewLayout,
						upFolderLayout,
						copyMoveLayout,
						listView,
						noItemsLayout,
						noItemsCaptionLayout,
						noItemsCaptionText,
						currentTabCaptionText,
						menuBtn,
						noFilesLayout,
						noFilesCaptionTextLayout,
						noFilesCaptionText,
						uploadFileImgLayout,
						uploadFileImg,
						preloaderLayout,
						preloaderImageView
				);
	}

	@Override
	public void onBackPressed()
	{
		if (controller != null)
		{
			// A true result keeps the activity open by swallowing the back press. A missing
			// presenter is logged, and back then proceeds normally.
			boolean handled = controller.isPersistent();
			if (handled)
				return;
		}
		else
			Logger.logMissing("webDavPublicFilesController", "webDavPublicFilesActivity.onBackPressed");
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (controller != null)
			controller.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (controller != null)
			controller.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (controller != null)
			controller.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results are routed only while the feature is on, and the presenter is passed along even
		// if onCreate left it null.
		if (FeatureFlags.isCommonFilesEnabled())
			ActivityResultHelper.handleActivityResult
					(
							requestCode,
							resultCode,
							data,
							controller
					);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The base implementation runs whenever the helper does not claim the result, which
		// includes every case where the feature is off.
		boolean handled = false;
		if (FeatureFlags.isCommonFilesEnabled())
			handled = ActivityResultHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
		if (!handled)
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void saveState(final Bundle bundle)
	{
		if (bundle == null)
			return;
		String startUrl = null;
		String currentUrl = null;
		Stack<String> pagesHistory = null;
		// The index stays -1 unless the presenter reports one, and null URLs are written as empty
		// strings.
		int webDavSettingIndex = -1;
		if (controller != null)
		{
			startUrl = controller.startUrl;
			currentUrl = controller.currentUrl;
			pagesHistory = controller.pagesHistory;
			if (controller.hasWebDavSettingIndex)
				webDavSettingIndex = controller.webDavSettingIndex;
		}
		// A failure part way through is swallowed, leaving whichever keys were already written.
		try
		{
			BundleUtils.putString(bundle, "WEBDAV_PUBLIC_FILES_START_URL", StringUtils.orDefault(startUrl, ""));
			BundleUtils.putString(bundle, "WEBDAV_PUBLIC_FILES_CURRENT_URL", StringUtils.orDefault(currentUrl, ""));
			BundleUtils.putString(bundle, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", StringUtils.serializeHistory(pagesHistory));
			BundleUtils.putInt(bundle, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", webDavSettingIndex);
		}
		catch (Exception ignored)
		{
		}
	}

	@Override
	public String getLogDescription()
	{
		String startUrl = null;
		String currentUrl = null;
		if (controller != null)
		{
			startUrl = controller.startUrl;
			currentUrl = controller.currentUrl;
		}
		// Missing URLs print as (null); before a presenter exists the result is
		// WebDavPublicFilesActivity>startUrl=(null);currentUrl=(null);
		return String.format("WebDavPublicFilesActivity>startUrl=%s;currentUrl=%s;",
				StringUtils.orDefault(startUrl, "(null)"), StringUtils.orDefault(currentUrl, "(null)"));
	}
}
