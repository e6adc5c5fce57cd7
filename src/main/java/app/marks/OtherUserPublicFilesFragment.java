/*
 * Shows a browsable list of files for a user, for a shared folder between the current user and
 * another user, or for an organization element. newInstance packs the start parameters into a
 * Bundle. initViews reads those keys back from resolveArguments, fills any missing URLs from
 * buildPathSegments, builds a title with buildTitle, then creates a FilesPresenter and binds the
 * layout's views to it. The lifecycle calls, messages and configuration changes are all passed on
 * to that presenter, which is null until initViews runs. saveState writes the same keys from the
 * presenter's current state so a later initViews can restore it.
 */
package app.marks;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapters.ElementMarksArgs;
import app.animation.BundleUtils;
import app.animation.FeatureFlags;
import app.animation.RequestUtils;
import app.jalrotix.FilesPresenter;
import app.jalrotix.OneElementController;
import model.ContactInfoFactory;
import model.Element;
import model.ElementTypes;
import system.AppSettings;
import text.StringUtils;
import util.AccountHelper;
import util.Logger;

import java.util.ArrayList;
import java.util.Stack;

import ru.talvovan.app_288000042592.R;

public class OtherUserPublicFilesFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Set by initViews from the parsed element key, where ownerId is the type and id is the id; it
	 * is reset to -1 each time initViews runs past its guards.
	 */
	private int elementType;
	private int elementId;

	public FilesPresenter presenter;

	private ViewGroup container= null;

	/**
	 * initViews returns at once while this is true; onCreateView sets it to false before its first
	 * initViews call.
	 */
	private boolean viewInitialized=false;

	/**
	 * With null prms the fragment gets an empty Bundle, so initViews keeps elementType and
	 * elementId at -1 and relies only on the defaults. folderMode is stored here as a string.
	 */
	public static OtherUserPublicFilesFragment newInstance(ElementMarksArgs.FilesParams prms, int folderMode) {
		Bundle args = new Bundle();
		if (prms != null){
			args.putString("bundle_param_element", prms.elementKey);
			args.putString("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(folderMode));
			args.putString("WEBDAV_USER_PUBLIC_FILES_START_URL", prms.webdavStartUrl);
			args.putString("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", prms.webdavCurrentUrl);
			args.putString("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", prms.webdavTopParentUrl);
			if (prms.filesElement != null){
				// The element info key is written only when a files element is supplied.
				args.putString("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.buildKey(prms.filesElement));
			}
		}

		OtherUserPublicFilesFragment fragment = new OtherUserPublicFilesFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Picks one of three title forms. A non-user element gets a quoted name with a type word:
	 * community or organization for a root-type element depending on the settings mode,
	 * organization for type 1, and a division word for type 10 or a "group_in_org_type" value
	 * matching "отдел". The current user gets a fixed title, and any other user gets a personal
	 * title when folderMode is 3 or a shared title otherwise.
	 */
	public static String buildTitle(int elementId, int elementType, int folderMode) {
		String res = "";

		boolean isUserFolder = elementType == ContactInfoFactory.USER_TYPE;
		if (!isUserFolder){
			Element element = ContactInfoFactory.getElement(elementId, elementType);
			String objName = OneElementController.getElementName(element);
			boolean elementIsTab = ElementTypes.isRootType(element);
			String elementType_text = "";
			if (elementIsTab){
				elementType_text = (AppSettings.isPublicCommunityMode() || AppSettings.isCommunityMode()) ? "сообщества " : "организации ";
			}else if(elementType == 1){
				elementType_text = "организации ";
			}else{
				boolean elementIsDivision = (elementType == 10) || (element.getStringValue("group_in_org_type", "").toLowerCase().equals("отдел"));
				if (elementIsDivision){
					elementType_text = "отдела ";
				}
			}
			res = String.format("Файлы %s\"%s\"", elementType_text, objName);
		}else if (elementId == AccountHelper.getCurrentUserId()){
			res = "Мои файлы";
		}else{
			String objName = OneElementController.getElementName(ContactInfoFactory.getElement(elementId, ContactInfoFactory.USER_TYPE));
			if (folderMode == 3){
				res = String.format("Файлы \"%s\"", objName);
			}else{
				res = String.format("Общие файлы с \"%s\"", objName);
			}
		}
		return res;
	}

	/**
	 * Returns one URL per path segment, where URL i is built from segments 0..i, so the last entry
	 * is the deepest folder. Returns null when common files are disabled, there is no session, or
	 * a non-user, non-self element is either not available for public files or not a division.
	 * Example: current user 42 viewing user 17 in mode 1 gives segments root label, "17c" and
	 * "17", so three cumulative URLs.
	 */
	public static ArrayList<String> buildPathSegments(int elementId, int elementType, int folderMode) {
		if (!FeatureFlags.isCommonFilesEnabled()){
			return null;
		}
		FeatureFlags.SessionInfo session = FeatureFlags.getSession();
		if (session == null){
			return null;
		}
		RequestUtils.RequestBuilder builder = new RequestUtils.RequestBuilder();
		builder.setSessionId(session.getSessionId());
		boolean isUserFolder = elementType == ContactInfoFactory.USER_TYPE;
		ArrayList<String> segments = new ArrayList<String>();
		if (isUserFolder){
			segments.add(FeatureFlags.getRootLabel());
			int currentUserId = AccountHelper.getCurrentUserId();
			// The user's own folder, or folder mode 3, maps to a single segment holding the viewed
			// user's id.
			if ((elementId == currentUserId) || (folderMode == 3)){
				segments.add(String.valueOf(elementId));
			}else{
				// shared folder path: smaller id with "c" suffix, then the larger id
				int minElementId = currentUserId;
				int maxElementId = elementId;
				// Sorting the two ids gives both users the same path: 42 viewing 17 and 17 viewing
				// 42 both produce "17c" then "17".
				if (minElementId > maxElementId){
					int tmp = minElementId;
					minElementId = maxElementId;
					maxElementId = tmp;
				}
				segments.add(String.format("%dc", minElementId));
				segments.add(String.format("%d", maxElementId));
			}
		}else if (ElementTypes.isSelfElement(elementType, elementId)){
			segments.add(FeatureFlags.getSelfLabel());
		}else{
			Element element = ContactInfoFactory.getElement(elementId, elementType);
			// Availability is checked before the division test, so an unavailable element returns
			// null even if it is a division.
			if (false == ru.talvovan.app_288000042592.BaseActivity.isPublicFilesAvailable(elementId, elementType)){
				return null;
			}
			// Uses the same division rule as buildTitle: type 10, or a "group_in_org_type"
			// matching "отдел" case-insensitively.
			boolean elementIsDivision = (elementType == 10) || (element.getStringValue("group_in_org_type", "").toLowerCase().equals("отдел"));
			if (!elementIsDivision){
				return null;
			}
			segments.add(FeatureFlags.getGroupLabel());
			segments.add(String.valueOf(elementId));
		}
		ArrayList<String> res = new ArrayList<String>();
		// The builder is shared across iterations, so each build includes every segment added so
		// far.
		for(int i = 0; i < segments.size(); i++) {
			builder.addPathSegment(segments.get(i));
			res.add(builder.build(builder));
		}
		return res;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The presenter exists only after initViews, so early lifecycle calls are skipped.
		if (presenter != null) {
			presenter.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (presenter != null) {
			presenter.onResume();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (presenter != null) {
			presenter.onStop();
		}
	}

	@Override
	public void saveState(Bundle outState) {
		// When the presenter is null, empty URLs, an empty history, mode 0 and no element info are
		// written.
		if (outState==null) return;

		String startUrl = null;
		String currentUrl = null;
		String topParentUrl = null;
		Stack<String> pagesHistory = null;
		int mode = 0;
		int elementId = -1;
		int elementType = -1;

		if (presenter != null){
			startUrl = presenter.startUrl;
			topParentUrl = presenter.topParentUrl;
			currentUrl = presenter.currentUrl;
			pagesHistory = presenter.pagesHistory;
			mode = presenter.folderMode;
			elementId = presenter.elementId;
			elementType = presenter.elementType;
		}

		// The fragment's own element fields give the main key, and the presenter's ids give the
		// element info key. Any exception stops the writes partway and is swallowed, so outState
		// may be partly filled.
		try{
			BundleUtils.putString(outState, "bundle_param_element", Element.toKey(this.elementType, this.elementId));
			BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", StringUtils.serializeHistory(pagesHistory));
			BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_START_URL", StringUtils.orDefault(startUrl, ""));
			BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", StringUtils.orDefault(currentUrl, ""));
			BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", StringUtils.orDefault(topParentUrl, ""));
			BundleUtils.putInt(outState, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", mode);

			// Element info is stored only for positive ids, leaving the key out for the -1
			// defaults.
			if ((elementId > 0) && (elementType > 0)){
				BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.toKey(elementType, elementId));
			}
		} catch (Exception e){
		}
	}

	@Override
	public String getLogName(){
		return String.format("OtherUserPublicFilesFragment>%s", Element.toKey(this.elementType, this.elementId));
	}

	@Override
	public boolean isPersistent() {
		// Not persistent until a presenter exists.
		if (presenter!=null) return presenter.isPersistent();
		else return false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The presenter gets the first chance at each message, and the base class handles it when
		// the presenter declines or is absent.
		boolean res = presenter != null ? presenter.handleMessage(msg) : false;
		if (res) {
			return true;
		} else {
			return super.handleMessage(msg);
		}
	}

	@Override
	public void onClick(View view) {
		return;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (presenter != null){
			presenter.onConfigurationChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// stime is passed to the closing timing call below so that the time spent in this method
		// can be logged.
		long stime = Logger.logTiming("OUPFF.onCreateView>", 0);
		// Only the inflate path calls initViews, so a presenter is created once per cached view.
		// When a cached view already exists, removeCachedView runs instead.
		if (getCachedView() == null){
			this.container = container;

			View root = inflater.inflate(R.layout.activity_webdav_public_files_layout, container, false);
			viewInitialized = false;

			setCachedView(root);
			initViews(root, savedInstanceState);
		} else {
			removeCachedView();
		}
		Logger.logTiming("OUMF.onCreateView<", stime);
		return getCachedView();
	}

	/**
	 * Changes arriving before initViews has created the presenter are dropped.
	 */
	public void notifyElementChanged(int filesType, String startUrl, String currentUrl, String topParentUrl, Element elementInfo){
		if (presenter != null){
			presenter.onElementChanged(filesType, startUrl, currentUrl, topParentUrl, elementInfo);
		}
	}

	public void initViews(View view, Bundle savedInstanceState){
		if (viewInitialized){
			return;
		}
		if (view == null){
			return;
		}
		elementType = -1;
		elementId = -1;
		// Every value read below keeps its null or zero default when no Bundle is resolved.
		Bundle prms = resolveArguments(savedInstanceState);
		boolean isUserFolder = false;
		int mode = 0;
		String startUrl = null;
		String currentUrl = null;
		String topParentUrl = null;
		Stack<String> restoredPagesHistory = null;
		if (prms != null){
			Logger.ElementId elementKey = Element.parseId(BundleUtils.getString(prms,"bundle_param_element", ""));
			elementType = elementKey.ownerId;
			isUserFolder = elementType == ContactInfoFactory.USER_TYPE;
			elementId = elementKey.id;
			startUrl = BundleUtils.getString(prms,"WEBDAV_USER_PUBLIC_FILES_START_URL", null);
			currentUrl = BundleUtils.getString(prms,"WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
			topParentUrl = BundleUtils.getString(prms,"WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
			// A history saved by saveState is restored here; a fresh newInstance Bundle has none,
			// so null is passed on.
			restoredPagesHistory = StringUtils.parseHistory(BundleUtils.getString(prms,"WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", null));
			mode = BundleUtils.getInt(prms, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);
		}

		// The current user's own folder always uses mode 1, whatever mode was stored.
		if (isUserFolder && (elementId == AccountHelper.getCurrentUserId())){
			mode = 1;
		}
		ArrayList<String> defaultUrls = buildPathSegments(this.elementId, this.elementType, mode);
		// A missing start URL falls back to the deepest default URL, for example index 2 of three.
		// The current and top-parent URLs then fall back to the start URL, which may itself be
		// null when there are no defaults.
		if ((startUrl == null) && (defaultUrls != null) && (defaultUrls.size() > 0)){
			startUrl = defaultUrls.get(defaultUrls.size() - 1);
		}
		if (currentUrl == null){
			currentUrl = startUrl;
		}
		if (topParentUrl == null){
			topParentUrl = startUrl;
		}
		String title = buildTitle(this.elementId, this.elementType, mode);

		LinearLayout publicFilesListTotalLayout = ((LinearLayout) view.findViewById(R.id.webdavPublicFilesListTotalLayout));

		LinearLayout publicFilesListViewLayout = ((LinearLayout) view.findViewById(R.id.webdavPublicFilesListViewLayout));
		LinearLayout publicFilesListViewUpFolderLayout = ((LinearLayout) view.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout));
		LinearLayout publicFilesListViewCopyMoveLayout = ((LinearLayout) view.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout));

		ListView publicFilesListView = ((ListView) view.findViewById(R.id.webdavPublicFilesListView));
		LinearLayout publicFilesNoItemsLayout = ((LinearLayout) view.findViewById(R.id.webdavPublicFilesNoItemsLayout));
		LinearLayout publicFilesNoItemsCaptionLayout = ((LinearLayout) view.findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout));
		TextView publicFilesNoItemsCaptionText = ((TextView) view.findViewById(R.id.webdavPublicFilesNoItemsCaptionText));
		TextView publicFilesCurrentTabCaptionText = ((TextView) view.findViewById(R.id.webdavPublicFilesCurrentTabCaptionText));
		ImageView publicFilesMenuBtn = ((ImageView) view.findViewById(R.id.webdavPublicFilesMenuBtn));

		LinearLayout publicFilesNoFilesLayout = ((LinearLayout) view.findViewById(R.id.webdavPublicFilesNoFilesLayout));
		LinearLayout publicFilesNoFilesCaptionTextLayout = ((LinearLayout) view.findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout));
		TextView publicFilesNoFilesCaptionText = ((TextView) view.findViewById(R.id.webdavPublicFilesNoFilesCaptionText));
		RelativeLayout publicFilesUploadFileImgLayout = ((RelativeLayout) view.findViewById(R.id.webdavPublicFilesUploadFileImgLayout));
		ImageView publicFilesUploadFileImg = ((ImageView) view.findViewById(R.id.webdavPublicFilesUploadFileImg));

		LinearLayout publicFilesPreloaderLayout = ((LinearLayout) view.findViewById(R.id.webdavPublicFilesPreloaderLayout));
		ImageView publicFilesPreloaderImageView = ((ImageView) view.findViewById(R.id.webdavPublicFilesPreloaderImageView));

		// The presenter receives the URLs, history, defaults, ids and mode first; bindViews then
		// hands it every view it drives, including the list, the empty states, the upload image
		// and the preloader.
		presenter = new FilesPresenter(getMainActivity(), title, startUrl, currentUrl, restoredPagesHistory, topParentUrl, defaultUrls, this.elementId, this.elementType, mode);
		presenter.bindViews(
			publicFilesListTotalLayout,

			publicFilesListViewLayout,
			publicFilesListViewUpFolderLayout,
			publicFilesListViewCopyMoveLayout,

			publicFilesListView,
			publicFilesNoItemsLayout,
			publicFilesNoItemsCaptionLayout,
			publicFilesNoItemsCaptionText,
			publicFilesCurrentTabCaptionText,
			publicFilesMenuBtn,

			publicFilesNoFilesLayout,
			publicFilesNoFilesCaptionTextLayout,
			publicFilesNoFilesCaptionText,
			publicFilesUploadFileImgLayout,
			publicFilesUploadFileImg,

			publicFilesPreloaderLayout,
			publicFilesPreloaderImageView
		);
		
	}
}
