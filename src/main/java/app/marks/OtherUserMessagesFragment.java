/*
 * Shows, for one contact element picked by objectId, an attention-on flag caption, a reminder
 * caption and a history list of mark changes read from the database. bindViews runs once per
 * inflated view. It resolves the id from the arguments, opens two PrefsValues stores, creates both
 * controllers, then fills both captions and loads the history. onResume and handleMessage repeat
 * those refresh steps. Caption taps open separate editor activities, and the controller buttons
 * are routed through onClick. The controllers must exist before the caption updates run, because
 * those updates call setState on them.
 */
package app.marks;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.ReminderItem;
import app.adapters.ReminderHistoryAdapter;

import app.animation.AttentionOnController;
import app.animation.BundleUtils;
import app.animation.DrawableHelper;
import app.animation.ListStyler;
import app.animation.ReminderController;
import app.animation.ResourceUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;

import model.ContactInfo;
import model.ContactInfoFactory;
import model.Element;

import prefs.PrefsStorage;
import prefs.PrefsStorage.PrefsValues;

import system.Database;
import system.DbSchema;

import text.StringUtils;
import text.StringUtils.LineReader;

import util.FlagUtils;
import util.Logger;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.OneAttOnActivity;
import ru.talvovan.app_288000042592.OneReminderActivity;
import ru.talvovan.app_288000042592.R;

public class OtherUserMessagesFragment extends BaseFragment implements View.OnClickListener {

	private LinearLayout marksLayout;
	private LinearLayout attentionOnCaptionLayout;
	private LinearLayout reminderCaptionLayout;
	private LinearLayout historyLayout;

	private ImageView attentionOnDropdown;
	private ImageView reminderDropdown;
	private ImageView reminderCancelBtn;
	private ImageView attentionOnImg;
	private ImageView reminderImg;

	private TextView attentionOnText;
	private TextView reminderTimeText;
	private TextView reminderRealText;
	private TextView reminderDefText;
	private LinearLayout reminderRealLayout;

	private ListView historyListView;
	private List<ReminderItem> historyItems;
	private ReminderHistoryAdapter historyAdapter;

	private AttentionOnController attentionOnController;
	private ReminderController reminderController;

	private int objectId = -1;
	private ContactInfo reminderObject = null;
	private PrefsValues attentionOnPrefs;
	private PrefsValues reminderPrefs;

	private boolean initialized = false;

	/**
	 * Creates the controller only once, with no views attached, and later calls reuse it.
	 * updateAttentionOnText calls setState on it, so it must exist before any caption refresh.
	 */
	private void ensureAttentionOnController() {
		if (attentionOnController == null) {
			attentionOnController = new AttentionOnController((BaseActivity) getActivity());
			attentionOnController.attachViews(null, null, null, null, null, null, null);
		}
	}

	/**
	 * Created lazily like the attention-on controller, but load reads the current objectId. For
	 * that reason bindViews calls this only after objectId is resolved. Because creation happens
	 * once, a later change of objectId is not reloaded here.
	 */
	private void ensureReminderController() {
		if (reminderController == null) {
			reminderController = new ReminderController((BaseActivity) getActivity());
			reminderController.bindViews(null, null, null, null, null, null, null, null);
			reminderController.load(objectId, 2);
		}
	}

	private void updateAttentionOnCaption() {
		// The stored value is keyed by the object id as text and has the form "<flag>;<encoded
		// text>". For example, "2;xyz" gives flagValue "2", and "xyz" goes through decodeText. A
		// missing key yields "", which parses to flag 0 and resets the caption.
		String fullValue = attentionOnPrefs.getString("" + objectId, "");
		LineReader lr = new LineReader(fullValue);
		String flagValue = lr.readUntil(";");
		String text = StringUtils.decodeText(lr.rest());
		this.updateAttentionOnText(StringUtils.parseInt(flagValue, 0), text);

		// After the text and icon change, this asks for a new layout pass and reapplies the
		// incoming-message nine-patch as the caption background.
		if (attentionOnCaptionLayout != null) {
			attentionOnCaptionLayout.invalidate();
			attentionOnCaptionLayout.forceLayout();
			
			NinePatchDrawable msg_bg_in = (NinePatchDrawable) ResourceUtils.loadDrawable(getContext(), R.drawable.msg_bg_in);
			
			DrawableHelper.setBackground(attentionOnCaptionLayout, msg_bg_in);
		}
	}

	private void updateReminderCaption() {
		// The reminder time is stored in seconds under the object id, and its text under "xmsg"
		// plus the id. Both default to "", which parses to 0 and hides the reminder.
		String fullValue = reminderPrefs.getString(String.valueOf((long) objectId), "");
		String text = StringUtils.decodeText(reminderPrefs.getString("xmsg" + objectId, ""));

		// When the contact element exists and countOf(3) is positive, the alarm animation starts
		// if updateTarget returns 0 or more. When the element is null, the image's pivot and
		// rotation are reset if updateTarget returns exactly 0. An existing element with
		// countOf(3) of 0 takes neither branch.
		if(reminderObject != null){
			if(reminderObject.countOf(3)>0){
		int animationState = ViewAnimations.updateTarget(111, reminderImg, true, "userReminderAlarm", this);
		if (animationState >= 0) {
			BaseActivity.startAlarmAnimation(reminderImg);
		}
			}
		}
		else {
			int animationState = ViewAnimations.updateTarget(111, reminderImg, false, "userReminderAlarm", this);
			if (animationState==0) {
				reminderImg.setPivotX(0);
				reminderImg.setPivotY(0);
				reminderImg.setRotation(0);
			}
		}

		// The stored seconds are converted with secondsToMillis before the controller and
		// formatDate see them.
		this.updateReminderState(helpers.Utils.secondsToMillis(StringUtils.parseLong(fullValue, 0L)), text);

		if (reminderCaptionLayout != null) {
			reminderCaptionLayout.invalidate();
			reminderCaptionLayout.forceLayout();
			
			NinePatchDrawable msg_bg_in = (NinePatchDrawable) ResourceUtils.loadDrawable(getContext(), R.drawable.msg_bg_in);
			
			DrawableHelper.setBackground(reminderCaptionLayout, msg_bg_in);			
		}


	}

	/**
	 * value <= 0 resets the controller to flag 0 with empty text and hides the icon.
	 */
	private void updateAttentionOnText(int value, String text) {
		// A positive flag pushes the flag and text into the controller and shows the icon chosen
		// by iconFor(value) at 0.75f. Anything else stores flag 0 with empty text, shows the
		// default prompt and removes the icon from the layout.
		if (value > 0) {
			attentionOnController.setState(37, objectId, value, text, false);
			showView(attentionOnImg);

			attentionOnController.showIcon(attentionOnImg, AttentionOnController.iconFor(value), 0.75f);

			attentionOnText.setText(text);
		} else {
			attentionOnController.setState(37, objectId, 0, "", false);
			attentionOnText.setText("Создать пометку");
			attentionOnImg.setVisibility(View.GONE);
		}
	}

	private void updateReminderState(long value, String text) {			

		// The controller state is updated before the visibility branch, whatever the value is, so
		// the controller holds 0 when no reminder is set.
		reminderController.setState(value, text);
		// A positive time shows the time, text, alarm icon and cancel button. Otherwise only the
		// default text stays visible.
		if (value > 0) {

			reminderDefText.setVisibility(View.GONE);
			showView(reminderRealLayout);
			showView(reminderImg);
			showView(reminderCancelBtn);
			reminderTimeText.setText(StringUtils.formatDate(value));

			showView(reminderRealText);
			reminderRealText.setText(text);

		} else {
			reminderImg.setVisibility(View.GONE);
			reminderRealText.setVisibility(View.GONE);
			reminderRealLayout.setVisibility(View.GONE);
			reminderCancelBtn.setVisibility(View.GONE);

			reminderDefText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ignores null. Views that are already visible are left untouched.
	 */
	private void showView(View view) {
		if (view != null && view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
		}
	}

	private void openAttentionOnActivity() {
		Intent intent = new Intent(getActivity(), OneAttOnActivity.class);

		// The editor receives subtype 37 and the object id. The last argument to startFromFragment
		// is a string tag.
		BundleUtils.putExtra(intent, "oosubtype", 37);
		BundleUtils.putExtra(intent, "objectID", objectId);

		BaseActivity.startFromFragment(this, intent, "ouraf:showAttOnActivity");
	}

	private void openReminderActivity() {
		Intent intent = new Intent(getActivity(), OneReminderActivity.class);
		BundleUtils.putExtra(intent, "objectCatID", 2);
		BundleUtils.putExtra(intent, "objectID", objectId);

		BaseActivity.startFromFragment(this, intent, "ouraf:showReminderActivity");
	}

	/**
	 * Reads every history row for this object's two flag ids on the calling thread. It then posts
	 * the list swap to the UI thread with postToUi, so historyItems and the adapter change only
	 * there.
	 */
	private void loadHistory() {
		// Rows are gathered in this local list while the cursor is read, so historyItems is not
		// modified before the runnable runs.
		final ArrayList items = new ArrayList<ReminderItem>();
		final int reminderFlagId = FlagUtils.flagId(3, ReminderController.SUBTYPE);
		final int attentionOnFlagId = FlagUtils.flagId(3, 37);

		Cursor cursor = null;
		try {
			cursor = Database.query(DbSchema.QueryBuilder.markHistory(objectId, reminderFlagId, attentionOnFlagId));
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					int flagValue = -1;
					boolean skip = false;
					String info = "";

					// Column 1 holds the flag id, 2 the time in seconds, 3 serialized PrefsValues
					// and 4 the list of "<id>"-linked entries.
					int flagId = cursor.getInt(1);
					boolean isReminder = (flagId == reminderFlagId) ? true : false;
					String date = StringUtils.formatDate(helpers.Utils.secondsToMillis(cursor.getLong(2)));

					PrefsStorage.PrefsValues values = new PrefsStorage.PrefsValues(0, 0);
					values.parse(cursor.getString(3), null);
					String rawData = cursor.getString(4);

					// entries look like "...<objectId>"; the last matching entry wins
					LineReader reportIds = new LineReader(rawData);
					// skip, info and flagValue are reset only per row. Each later matching
					// entry overwrites what an earlier one set.
					while (!reportIds.isEnd()) {
						// Example with objectId 7 and rawData "a<12>b<7>": the entry "a<12" gives
						// key "12" and is ignored. The entry "b<7" gives key "7", which matches,
						// so values.getString("7") decides the row.
						String entry = reportIds.readUntil(">");
						if (entry.length() > 0) {
							int linkIndex = entry.indexOf("<");
							if (linkIndex >= 0) {
								String tkey = entry.substring(linkIndex + 1);
								if (tkey.length() > 0 && StringUtils.parseInt(tkey, -1) == objectId) {
									String tvalue = values.getString(tkey, "");
									// An empty stored value for the matching key marks the row as
									// a removal.
									skip = (tvalue.length() == 0);
									if (!skip) {
										if (isReminder) {
											// For reminders, a value that parses to 0 is also a
											// removal. Otherwise info gets the set time, converted
											// from seconds.
											skip = (StringUtils.parseInt(tvalue, 0) == 0);
											if (!skip) {
												info = "Установлено напоминание на " + StringUtils.formatDate(helpers.Utils.secondsToMillis(Long.valueOf(tvalue)));
											}
										} else {
											LineReader fvi = new LineReader(tvalue);
											// For flags, the first ";"-separated number is the
											// flag. A value of 0 makes the row a removal and puts
											// flagValue back to -1.
											flagValue = fvi.nextInt(";", 0);
											if (flagValue != 0) {
												info = "Установлен флаг";
											} else {
												skip = true;
												flagValue = -1;
											}
										}
									}
								}
							}
						}
					}

					// Removal rows are kept, not dropped, and get a removed caption. A row with no
					// matching entry keeps skip false and an empty info.
					if (skip) {
						String caption = "";
						if (isReminder) {
							caption = "Снято напоминание";
						} else {
							caption = "Снят флаг";
						}
						info = caption;
					}

					// Type 0 marks reminder rows and 1 marks flag rows. skip is passed so the
					// adapter can tell removals apart.
					items.add(new ReminderItem(isReminder ? 0 : 1, date, info, flagValue, skip));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				historyItems.clear();
				historyItems.addAll(items);

				if (historyAdapter != null) {
					historyAdapter.notifyDataSetChanged();
				}
			}
		};
		BaseActivity.postToUi(this, runnable);
		
		// Visibility follows the local list, because the posted runnable may not have filled
		// historyItems yet.
		if (items.size()==0) {
			historyLayout.setVisibility(View.GONE);
		} else {
			historyLayout.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Builds a drawable key whose suffix is "_right" when collapsed and "_down" otherwise. Both
	 * callers pass false.
	 */
	private String groupIconName(boolean collapsed) {
		return String.format("@drawable;vmg_contact_group%s", collapsed ? "_right" : "_down");
	}

	/**
	 * Guarded by initialized, so repeated calls for the same view do nothing. onCreateView clears
	 * the flag before binding a newly inflated view. A null root returns without setting the flag.
	 */
	public void bindViews(View rootView, Bundle savedInstanceState) {
		if (initialized) {
			return;
		}
		
		if (rootView == null) {
			return;
		}
		
		historyItems = new ArrayList();

		attentionOnPrefs = PrefsStorage.getValues(FlagUtils.flagId(3, 37));
		reminderPrefs = PrefsStorage.getValues(FlagUtils.flagId(3, ReminderController.SUBTYPE));

		marksLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksLayout);
		attentionOnCaptionLayout = (LinearLayout) rootView.findViewById(R.id.otherUserAttentionOnLayoutCaption);
		reminderCaptionLayout = (LinearLayout) rootView.findViewById(R.id.otherUserReminderLayoutCaption);

		attentionOnDropdown = (ImageView) rootView.findViewById(R.id.otherUserRemindersAttentionOnDropdown);
		reminderDropdown = (ImageView) rootView.findViewById(R.id.otherUserRemindersReminderDropdown);
		reminderCancelBtn = (ImageView) rootView.findViewById(R.id.otherUserRemindersCancelBtn);

		attentionOnImg = (ImageView) rootView.findViewById(R.id.otherUserRemindersAttentionOnImg);
		attentionOnText = (TextView) rootView.findViewById(R.id.otherUserRemindersAttentionOnText);
		ViewUtils.applyStyle(attentionOnText);
				

		reminderImg = (ImageView) rootView.findViewById(R.id.otherUserRemindersReminderImg);
		reminderTimeText = (TextView) rootView.findViewById(R.id.otherUserRemindersReminderTimeText);
		ViewUtils.applyStyle(reminderTimeText);
		
		reminderRealText = (TextView) rootView.findViewById(R.id.otherUserReminderLayoutRealReminderText);
		ViewUtils.applyStyle(reminderRealText);
			
		reminderDefText = (TextView) rootView.findViewById(R.id.otherUserReminderLayoutCaptionDefText);
		ViewUtils.applyStyle(reminderDefText);
			
		reminderRealLayout = (LinearLayout) rootView.findViewById(R.id.otherUserReminderLayoutCaptionRealReminderLayout);

		this.attentionOnCaptionLayout.setOnClickListener(this);
		this.reminderCaptionLayout.setOnClickListener(this);

		historyLayout = (LinearLayout) rootView.findViewById(R.id.otherUserRemindersHistoryLayout);

		historyListView = (ListView) rootView.findViewById(R.id.otherUserRemindersHistoryListView);
		historyListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		historyAdapter = new ReminderHistoryAdapter(getActivity(), historyItems);
		historyListView.setAdapter(historyAdapter);
		historyListView.setDivider(null);
		
		ListStyler.style(historyListView, getMainActivity(), true);

		// Starts from -1 and takes the parsed id only when its ownerId is 2. Otherwise everything
		// below runs with -1.
		objectId = -1;
		reminderObject = null;

		Bundle args = this.resolveArguments(savedInstanceState);
		if (args != null) {
			String param = BundleUtils.getString(args, "bundle_param_element", "");
			Logger.ElementId key = Element.parseId(param);
			if (key.ownerId == 2) {
				objectId = key.id;
			}
		}
		
		// May be null. updateReminderCaption chooses its animation branch on that.
		reminderObject = (ContactInfo) ContactInfoFactory.getElement(objectId, 2);		

		reminderImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_alarm"));
		attentionOnDropdown.setImageDrawable(ResourceUtils.getDrawable(groupIconName(false)));

		reminderDropdown.setImageDrawable(ResourceUtils.getDrawable(groupIconName(false)));

		// The order matters: the controllers first, then the captions that call setState on them,
		// then the history.
		ensureAttentionOnController();
		ensureReminderController();

		updateAttentionOnCaption();
		updateReminderCaption();
		loadHistory();
		
		initialized = true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Every resume re-reads both prefs stores and the database, so edits made in the editor
		// activities appear on return.
		updateAttentionOnCaption();
		updateReminderCaption();
		loadHistory();

		fireStringListener(getTag());
	}

	@Override
	public void onStart() {
		super.onStart();
		
		fireStringListener(getTag());
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void saveState(Bundle bundle) {
		// Writes the same "bundle_param_element" key that bindViews parses, so a recreated
		// fragment gets its objectId back. Any exception from building or storing the key is
		// swallowed.
		if (bundle == null) {
			return;
		}

		try {
			BundleUtils.putString(bundle, "bundle_param_element", Element.toKey(2, objectId));
		} catch (Exception e) {
		}
	}

	@Override
	public String getLogName() {
		// Includes the element key, so log lines from different contacts can be told apart.
		return String.format("OtherUserMessagesFragment>%s", Element.toKey(2, objectId));
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Handles only what 66, where arg1 names the changed subtype. Each case reloads the
		// history and the matching caption. It returns false in every case.
		if (msg.what == 66) {
			if (msg.arg1 == 37) {
				loadHistory();
				updateAttentionOnCaption();
			} else if (msg.arg1 == ReminderController.SUBTYPE) {
				loadHistory();
				updateReminderCaption();
			}
		}
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Logs a start and end timing pair, with the end time measured from the start time.
		long prevTime = Logger.logTiming("OURAF.onActivityCreated>", 0L);
		Logger.logTiming("OURAF.onActivityCreated<", prevTime);
	}

	@Override
	public void onClick(View v) {
		// The two caption ids open the editors. The remaining four forward to the controllers'
		// cancel, confirm, deleteReminder and save. Any other id is ignored.
		switch (v.getId()) {
			case R.id.otherUserAttentionOnLayoutCaption:
				this.openAttentionOnActivity();
				break;
			case R.id.otherUserReminderLayoutCaption:
				this.openReminderActivity();
				break;
			case R.id.attentionOnBtnRemove:
				attentionOnController.cancel();
				break;
			case R.id.attentionOnBtnSet:
				attentionOnController.confirm();
				break;
			case R.id.oneReminderBtnDelete:
				reminderController.deleteReminder();
				break;
			case R.id.oneReminderBtnSave:
				reminderController.save();
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated only when no view is cached. initialized is cleared first so that
		// bindViews binds the new view instead of returning early.
		if (this.getCachedView() == null) {
			View rootView = inflater.inflate(R.layout.other_user_reminder_fragment_layout, container, false);

			initialized = false;
			
			this.setCachedView(rootView);
			this.bindViews(rootView, savedInstanceState);
		} else {
			this.removeCachedView();
		}

		return this.getCachedView();
	}
	
	
}
