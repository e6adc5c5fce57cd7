/*
 * Drives a screen that edits one mark attached to an element: note text with image attachments, a
 * flag color, a fixed or periodic reminder and a link to a source message. The host calls setViews
 * once to hand over every widget, which runs initViews to wire the listeners and load the stored
 * values into them; setLabels and setDisplayEnabled feed refreshLabels. The current edit lives in
 * widget state (spinner tags, editor text, preview rows). buildMarkState compares that state with
 * the stored values kept in fields, and the save paths write through AlarmScheduler and report
 * back through the host listeners. handleMessage reloads the mark from the database when a change
 * message arrives, and the search bar keeps a match list that is shared with the editor.
 */
package app.jalrotix;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.adapters.Mark;
import app.adapters.SpinnerItem;
import app.adapters.SpinnerItemAdapter;
import app.animation.AttachmentBuilder;
import app.animation.AttachmentImport;
import app.animation.BundleUtils;
import app.animation.DrawableHelper;
import app.animation.ImageCache;
import app.animation.LinkMovementHelper;
import util.Logger;
import app.animation.Navigator;
import app.animation.PopupMenu;
import app.animation.ReminderDialog;
import app.animation.ResourceUtils;
import app.animation.ScreenUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;
import app.data.AlarmScheduler;
import app.data.MessageRepository;
import app.data.ReadMarkHelper;
import helpers.Utils;
import core.ImageEncoder;
import ui.SizeProvider;
import model.ContactInfoFactory;
import model.Element;
import system.Database;
import system.DbSchema;
import text.KeyBuilder;
import text.StringUtils;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.DialogActivity;
import ru.talvovan.app_288000042592.R;
import ru.talvovan.app_288000042592.WebAppUrlActivity;
import ru.talvovan.app_288000042592.utils.CameraUtils;
import ru.talvovan.app_288000042592.utils.DialogConfig;
import ru.talvovan.app_288000042592.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000042592.utils.FlowLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Acts as the shared click listener for the flag, reminder, alarm and button views registered in
 * initViews; onClick dispatches on the view id.
 */
public class MarkEditView implements View.OnClickListener {

	private TextView markLabel;
	private TextView markDateLabel;
	private LinearLayout topLayout;
	private ImageView flagImage;
	private TextView flagText;
	private ImageView flagDropdownImage;
	private LinearLayout reminderLayout;
	private ImageView reminderImage;
	private TextView reminderText;
	private ImageView reminderDropdownImage;
	private EditTextWithKeyPrelistener textEditor;
	private ScrollView textScroll;
	private Button cancelButton;
	private ArrayList<SpinnerItem> colorItems;
	private Button saveButton;
	private ArrayList<SpinnerItem> statusItems;
	private Button deleteButton;
	private SpinnerItemAdapter colorAdapter;
	private LinearLayout alarmLayout;
	private SpinnerItemAdapter statusAdapter;
	private ImageView alarmImage;
	private TextView dateLabel;
	/**
	 * Index into matchPositions of the match shown in the counter, or -1 when none is chosen.
	 */
	private int currentMatch;
	private TextView menuAnchor;
	private TextView reminderLabel;
	private ScrollView previewScroll;
	private FlowLayout previewLayout;
	private LinearLayout hintLayout;
	private Spinner statusSpinner;
	private Spinner colorSpinner;
	private EditText searchInput;
	private LinearLayout searchBar;
	private ImageView searchButton;
	private LinearLayout matchNavLayout;
	private ImageView nextMatchButton;
	private ImageView prevMatchButton;
	private TextView matchCounter;
	private LinearLayout cancelSearchLayout;
	private ImageView cancelSearchImage;
	private LinearLayout rootLayout;
	private ImageView addImageButton;
	private ImageView submitButton;
	private TextView attachText;
	private LinearLayout bottomLayout;
	private LinearLayout starLayout;
	private ImageView starImage;
	private LinearLayout linkLayout;
	private TextView linkText;
	private RelativeLayout containerLayout = null;

	// Идентификатор и тип помеченного
	private int markId = -1;
	/**
	 * markSer and markNum together key the mark in AlarmScheduler lookups and in note and link
	 * writes, while markId addresses the stored row; markId stays -1 until a new mark is inserted.
	 */
	private int markSer = -1;
	private int markNum = -1;
	/**
	 * itemNumId and itemTypeCode identify the element the mark belongs to; both must be
	 * non-negative for the constructor to build editedElement.
	 */
	private int itemNumId = -1;
	private int itemTypeCode = -1;
	/**
	 * Only values above zero are used: to look up a reminder item when inserting and to enable the
	 * folder menu entry.
	 */
	private int folderId = -1;
	/**
	 * Stays null when either element id is negative; it is passed as is to every AlarmScheduler
	 * write.
	 */
	private Element editedElement = null;

	/**
	 * The fields from here to originalText hold the stored (last saved) values, and buildMarkState
	 * compares the widget state against them to decide whether anything changed.
	 */
	private int colorIndex = 0;
	/**
	 * Fixed reminder in seconds; 0 means no fixed time, since setReminder clamps anything lower to
	 * 0.
	 */
	private int reminderTime = 0;
	/**
	 * Periodic reminder key, or null when absent; the constructor maps an empty string to null so
	 * an empty key and a missing key are stored the same way.
	 */
	private String reminderKey = null;
	/**
	 * Modification time of the stored text, compared in handleMessage to decide whether an
	 * incoming copy is newer.
	 */
	private int originalTime = 0;
	/**
	 * Full stored note text, including any leading attachments block; it is compared with
	 * getNoteText(false).
	 */
	private String originalText = "";
	/**
	 * Set from getFeedLinkState() >= 0 in the constructor and after an insert, so it is true for
	 * both state 0 and state 1; the star dialogs change it through setFavorite.
	 */
	private boolean isLinked = false;
	private int selectedFlag = -1;
	/**
	 * baseText and attachmentsText hold the two parts that setMarkTextValue split from the loaded
	 * text.
	 */
	private String baseText = "";
	private String attachmentsText = "";

	private PopupWindow flagPopup = null;
	/**
	 * Counts touches on the color spinner; onItemSelected acts only when the count is positive, so
	 * selections made in code by setSelection are ignored.
	 */
	private int touchCount = 0; // нужно, чтобы сделать выбор значений из списка
	private Runnable textSyncTask = null;
	private boolean scrolledToTop = false;
	/**
	 * Maps each picked image Uri to its MIME type; the keys stop the same Uri being added twice,
	 * and the values choose the compression format in collectAttachments.
	 */
	private LinkedHashMap<Object, String> uriPreviews = new LinkedHashMap<>();
	private HashSet<String> imageUrls = new HashSet<>();
	/**
	 * Remote image urls currently shown as previews, refilled by rebuildPreviews; handleMessage
	 * refreshes only urls in this set when an image finishes loading.
	 */
	private HashSet<String> urlSet = new HashSet<>();
	private int pendingFlagIndex = -1;
	private int pendingColorIndex = -1;
	private int pendingStatusIndex = -1;
	private float[] touchCoords = {-1.0F, -1.0F, 0.0F, 0.0F};
	private PopupWindow colorPopup = null;
	private String pendingText = "";
	private boolean searchActive = false;
	private boolean displayEnabled = false;
	private boolean searchPending = false;
	/**
	 * Passed by reference to textEditor through setSearchPositions in initViews, so this list must
	 * be cleared and refilled, never replaced; every writer locks on it.
	 */
	private ArrayList<Integer> matchPositions = new ArrayList<>();
	private String searchQuery = "";
	/**
	 * True while the search bar is shown; updateSearchPosition does nothing otherwise.
	 */
	private boolean searchVisible = false;
	private boolean pendingScroll = false;
	/**
	 * Cached padding of the mark background; -1 means not yet read, and applyPadding reloads the
	 * drawable until all four values are set.
	 */
	private int paddingTop = -1;
	private int paddingLeft = -1;
	private int paddingRight = -1;
	private int paddingBottom = -1;

	private BaseActivity activity;
	private SubmitListener submitListener;
	private ScheduleListener scheduleListener;
	private CloseListener closeListener;
	private FinishListener finishListener;
	private ModifyListener modifyListener;
	private SizeProvider markHost;

	/**
	 * Stores the ids, stored values and listeners and normalises them: a negative color or
	 * reminder becomes 0 and an empty reminder key becomes null. No view is touched here, so
	 * setViews must follow before the editor can be used.
	 */
	public MarkEditView(
			BaseActivity activity,
			int markId,
			int markSer,
			int markNum,
			int itemNumId,
			int itemTypeCode,
			int colorIndex,
			int reminderTime,
			String reminderKey,
			int originalTime,
			String originalText,
			int folderId,
			SubmitListener submitListener,
			ScheduleListener scheduleListener,
			CloseListener closeListener,
			FinishListener finishListener,
			ModifyListener modifyListener,
			SizeProvider markHost) {
		this.activity = activity;
		this.markId = markId;
		this.markSer = markSer;
		this.markNum = markNum;
		this.itemNumId = itemNumId;
		this.itemTypeCode = itemTypeCode;
		this.folderId = folderId;
		this.colorIndex = colorIndex;
		this.reminderTime = reminderTime;
		this.reminderKey = reminderKey;
		this.originalTime = originalTime;
		this.originalText = originalText;
		// getFeedLinkState reads markSer, markNum, itemTypeCode and itemNumId, so those fields
		// have to be assigned above this line.
		this.isLinked = getFeedLinkState() >= 0;
		this.submitListener = submitListener;
		this.scheduleListener = scheduleListener;
		this.closeListener = closeListener;
		this.finishListener = finishListener;
		this.modifyListener = modifyListener;
		this.markHost = markHost;
		if ((this.itemNumId >= 0) && (this.itemTypeCode >= 0)) {
			this.editedElement = ContactInfoFactory.createElement(itemNumId, itemTypeCode);
		}
		if (this.colorIndex < 0) {
			this.colorIndex = 0;
		}
		if (this.reminderTime < 0) {
			this.reminderTime = 0;
		}
		if (StringUtils.isEmpty(this.reminderKey)) {
			this.reminderKey = null;
		}
	}

	private void updateEditMode(boolean enabled) {
	}

	/**
	 * Reads the padding of the mark background nine-patch and applies its left and right parts to
	 * the text scroll, with small fixed top and bottom insets given in dp.
	 */
	private void applyPadding() {
		if (activity == null) return;
		if ((paddingTop < 0) || (paddingLeft < 0) || (paddingRight < 0) || (paddingBottom < 0)) {
			// The resource must load as a NinePatchDrawable for this cast to succeed.
			NinePatchDrawable padDrawable =
					(NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.drawable.mark_bg);
			Rect rect = new Rect();
			// getPadding returns false when the drawable has no padding; the fields then stay -1
			// and the drawable is read again on the next call.
			if (padDrawable.getPadding(rect)) {
				paddingTop = Math.abs(rect.top);
				paddingLeft = Math.abs(rect.left);
				paddingRight = Math.abs(rect.right);
				paddingBottom = Math.abs(rect.bottom);
			}
			if (textScroll != null) {
				int offsetTop = ViewUtils.dpToPx(1.25f, activity);
				int offsetBottom = ViewUtils.dpToPx(2.5f, activity);
				textScroll.setPadding(paddingLeft, offsetTop, paddingRight, offsetBottom);
			}
		}
	}

	/**
	 * The source link row is shown only when the stored key for this mark reports a link; the row
	 * text is set only in that case.
	 */
	private void updateLinkVisibility() {
		AlarmScheduler.MarkKey markKey = AlarmScheduler.findMarkKey(new Logger.ElementId(markSer, markNum));
		boolean hasLink = (markKey != null) && markKey.hasLink();
		if (hasLink && (linkText != null)) {
			linkText.setText("Перейти к источнику");
		}
		if (linkLayout != null) {
			linkLayout.setVisibility(hasLink ? View.VISIBLE : View.GONE);
		}
	}

	/** -1, если привязка невозможна, 0 - не привязано, 1 - привязано */
	private int getFeedLinkState() {
		// Marks that cannot be linked at all return -1 before any key lookup is made.
		if (!AlarmScheduler.isLinkable(markSer, markNum, itemTypeCode, itemNumId)) {
			return -1;
		}
		AlarmScheduler.MarkKey markKey = AlarmScheduler.findMarkKey(new Logger.ElementId(markSer, markNum));
		if (markKey == null)
			return 0;
		boolean isLinked;
		// Only the two known key types are checked against their message stores; any other type
		// counts as not linked, which gives state 0.
		switch (markKey.type) {
			case "feed_msgs":
				isLinked = ReadMarkHelper.isLinkedFeedMessage(
						this.itemTypeCode, this.itemNumId, markKey.id.ownerId, markKey.id.id);
				break;
			case "msgs_with_user":
				isLinked = MessageRepository.isLinkedUserMessage(itemNumId /* was 123: the chat user is the element */, markKey.id.ownerId, markKey.id.id);
				break;
			default:
				isLinked = false;
				break;
		}
		return isLinked ? 1 : 0;
	}

	private void openCamera() {
		CameraUtils.openCameraActivity(activity, "MEAct", "Пометка");
	}

	private void openGallery() {
		CameraUtils.openGalleryActivity(activity, 114, "MEAct");
	}

	/** Обновление номера текущего совпадения и кнопок перехода по видимой части текста */
	private void updateSearchPosition() {
		// Recomputes which match is current from the visible part of the text, then updates the
		// counter and both arrow buttons; it runs on scrolling, on text edits, from runSearch and
		// from goToMatch.
		if (!searchVisible) return;
		if (textEditor == null) return;
		if ((matchPositions.size() != 0) && (searchQuery != null) && (searchQuery.length() != 0)) {
			final Layout layout = textEditor.getLayout();
			if (layout == null) return;
			final Rect rect = new Rect();
			textEditor.getLocalVisibleRect(rect);
			// These are the lines at the edges of the visible rectangle; the next two steps drop
			// lines that are cut off at the top or bottom, so only fully visible text counts.
			int topLine = layout.getLineForVertical(rect.top);
			int bottomLine = layout.getLineForVertical(rect.bottom);
			if (layout.getLineTop(topLine) < rect.top) topLine++; // Если частичная видимость наверху
			if (layout.getLineBottom(bottomLine) > rect.bottom) bottomLine--; // Если частичная видимость внизу

			if ((topLine >= 0) && (bottomLine >= 0)) {
				// Character range of the fully visible text; a match counts as visible when its
				// start offset falls inside this range.
				int topOffset = layout.getLineStart(topLine);
				int bottomOffset = layout.getLineEnd(bottomLine);

				int foundMatch = -1;
				// The current match is kept while it is still on screen, so scrolling does not
				// override a choice made with the arrows.
				if ((currentMatch >= 0) && (currentMatch < matchPositions.size())) {
					int p = matchPositions.get(currentMatch);
					if ((p >= topOffset) && (p <= bottomOffset))
						foundMatch = currentMatch;
				}
				// Otherwise the first visible match is taken, else the last match above the view,
				// else the first one below it. Example: matches [10, 50, 200] with visible offsets
				// 40..120 and no current match: index 0 lies above, index 1 is visible, so the
				// counter reads "2 из 3".
				if (foundMatch < 0) {
					int visibleMatch = -1;
					int nearestMatch = -1; // последнее совпадение выше видимой зоны
					int nearestMatch2 = -1; // первое совпадение ниже видимой зоны
					for (int i = 0; i < matchPositions.size(); i++) {
						int pos = matchPositions.get(i);
						if ((pos >= topOffset) && (pos <= bottomOffset)) {
							visibleMatch = i;
							break;
						}
						if (pos < topOffset) {
							nearestMatch = i;
						} else if ((pos > bottomOffset) && (nearestMatch2 < 0)) {
							nearestMatch2 = i;
						}
					}
					if (visibleMatch >= 0) {
						foundMatch = visibleMatch;
					} else if (nearestMatch >= 0) {
						foundMatch = nearestMatch;
					} else {
						foundMatch = nearestMatch2;
					}
				}
				currentMatch = foundMatch;
				int size = matchPositions.size();
				// A "?" appears only when no match could be chosen.
				String index1 = currentMatch >= 0 ? String.valueOf(currentMatch + 1) : "?";
				String index2 = String.valueOf(size);
				matchCounter.setText(String.format("%s из %s", index1, index2));
				ViewUtils.applyTextStyle(matchCounter, activity);
				matchNavLayout.setVisibility(View.VISIBLE);

				// canPrev lights the down arrow and means a later match exists; canNext lights the
				// up arrow and means an earlier one exists. The prev button calls
				// navigateMatch(true), which moves to a higher index.
				boolean canPrev = (currentMatch >= 0) && (size - currentMatch > 1);
				boolean canNext = currentMatch > 0;
				boolean single = matchPositions.size() == 1;
				// With one match both tests above fail, so the arrow follows where that match
				// lies: below the view enables the down arrow, above it enables the up arrow, and
				// on screen enables neither.
				if (!canPrev && !canNext && single) {
					int pos = matchPositions.get(0);
					int zone;
					if (pos > bottomOffset) {
						zone = 1;
					} else if (pos < topOffset) {
						zone = -1;
					} else {
						zone = 0;
					}
					canPrev = zone == 1;
					canNext = zone == -1;
				}

				if (prevMatchButton != null) {
					int imageResId = canPrev ? R.drawable.vmg_search_round_down : R.drawable.vmg_search_round_down_dark;
					Drawable drawable = ResourceUtils.loadDrawable(activity, imageResId);
					if (drawable != null) {
						// A mutated copy of the drawable is used so changes to this button's image
						// do not affect other users of the same resource.
						drawable = drawable.getConstantState().newDrawable().mutate();
						DrawableHelper.setDrawable(prevMatchButton, drawable);
					}
					// The tag carries the enabled state; the click listeners in initViews navigate
					// only when it is "true".
					prevMatchButton.setTag(canPrev ? "true" : "false");
				}
				if (nextMatchButton != null) {
					int imageResId = canNext
							? R.drawable.vmg_search_round_up : R.drawable.vmg_search_round_up_dark;
					Drawable drawable = ResourceUtils.loadDrawable(activity, imageResId);
					if (drawable != null) {
						drawable = drawable.getConstantState().newDrawable().mutate();
						DrawableHelper.setDrawable(nextMatchButton, drawable);
					}
					nextMatchButton.setTag(canNext ? "true" : "false");
				}
			}
			return;
		}
		// Reached when there are no matches or no query; the navigation row is hidden.
		matchNavLayout.setVisibility(View.GONE);
	}

	/**
	 * Adds one tappable row for a flag color to the popup layout. The row's tag holds the color
	 * index as text, and a tap applies and saves that color and then closes the popup.
	 */
	private void addFilterItem(final Context context, LinearLayout layout, int colorIndex) {
		if ((layout == null) || (context == null)) return;
		if (!BaseActivity.isActivityAlive(activity)) return;
		View view = BaseActivity.getInflater(activity).inflate(R.layout.mark_filter_item_layout, null, false);

		ImageView markImageView = (ImageView) view.findViewById(R.id.markFilterImg);
		ImageView markAnimatedImageView = (ImageView) view.findViewById(R.id.markFilterAnimatedImg);
		TextView markTextView = (TextView) view.findViewById(R.id.markFilterText);
		LinearLayout markLayout = (LinearLayout) view.findViewById(R.id.markFilterTotalLayout);

		markImageView.setImageDrawable(ResourceUtils.getDrawable(MarksRepresentationController.flagIconSpec(colorIndex, false)));
		markAnimatedImageView.setVisibility(View.GONE);

		ViewUtils.setTextSize(markTextView, DeviceScale.getTextSize() * 1.5f);
		markTextView.setText(MarksRepresentationController.getColorName(colorIndex));
		markTextView.setPadding(0, 0, ViewUtils.dpToPx(5.0f, context), 0);

		markLayout.setTag(String.valueOf(colorIndex));
		markLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String selectedTag = (String) v.getTag();
				// A missing tag falls back to color 0.
				int pickedColor = selectedTag != null
						? StringUtils.parseInt(selectedTag, 0)
						: 0;
				setColorIndex(pickedColor, true);
				showFlagPopup(false);
			}
		});
		layout.addView(view);
	}

	/**
	 * Decides what leaving the editor does. Returns true when the caller may finish right away,
	 * because nothing differs or a new mark is empty. Returns false when this method has already
	 * finished or has opened a dialog whose answer decides whether to finish.
	 */
	private boolean trySaveMark() {
		final boolean isExisting = markId >= 0;
		final MarkChange markState = buildMarkState();
		int changeType = markState.changeType;
		// changeType -1 means every field is empty: a new mark just closes, while an existing one
		// asks whether to delete and then finishes whatever the answer.
		if (changeType == -1) {
			if (!isExisting)
				return true;
			DialogConfig dialogConfig = new DialogConfig(
					"Пометка",
					"Не задано ни одно из полей, удалить заметку?",
					2, -3);
			DialogActivity.showDialog(activity, dialogConfig, new DialogConfig.ConfirmListener() {
				@Override
				public void onResult(DialogConfig conf, int btn) {
					if (btn == 2) {
						AlarmScheduler.removeMark(editedElement, markId);
					}
					notifyFinish();
				}
			}, false);
			return false;
		}
		// Only changeType 1 needs saving; 0 means nothing differs from the stored values.
		if (changeType != 1)
			return true;
		String changedText;
		boolean sameText;
		// A new mark never counts as having the same text, so saving it always goes through the
		// dialog below.
		if (isExisting) {
			changedText = markState.noteText;
			sameText = originalText.equals(changedText);
		} else {
			changedText = "";
			sameText = false;
		}
		// When the text is unchanged, color, time, reminder key and link state are written without
		// asking, and then the editor finishes.
		if (sameText) {
			if (isExisting) {
				AlarmScheduler.updateMarkData(editedElement, markId, changedText, markState.flagIndex, markState.time);
				AlarmScheduler.updateMarkNote(editedElement, markSer, markNum, markState.reminderText);
				AlarmScheduler.updateMarkLink(editedElement, markSer, markNum, isLinked, null, null, null, null, null);
				notifyModified();
				notifyFinish();
			}
		} else {
			DialogConfig dialogConfig = new DialogConfig(
					"Пометка",
					"Сохранить изменения в тексте пометки?",
					2, -3, -1);
			DialogActivity.showDialog(activity, dialogConfig, new DialogConfig.ConfirmListener() {
				@Override
				public void onResult(DialogConfig conf, int btn) {
					// Button 2 saves and finishes, -3 finishes without saving, and any other
					// button returns and keeps the editor open.
					if (btn != -3) {
						if (btn != 2)
							return;
						if (!isExisting) {
							Element.ReminderItem reminderItem = folderId > 0
									? AlarmScheduler.getReminderStore().get(folderId)
									: null;
							// getNoteText(true) encodes picked images into stored attachments
							// before the text is written; the returned row id replaces -1, so
							// later saves update that row.
							markId = AlarmScheduler.insertMark(editedElement, getNoteText(true), markState.flagIndex,
									markState.time, reminderItem, "", false, null, null, null);
						} else {
							AlarmScheduler.updateMarkData(editedElement, markId, getNoteText(true), markState.flagIndex, markState.time);
							AlarmScheduler.updateMarkNote(editedElement, markSer, markNum, markState.reminderText);
							AlarmScheduler.updateMarkLink(editedElement, markSer, markNum, isLinked, null, null, null, null, null);
						}
						notifyModified();
					}
					notifyFinish();
				}
			}, false);
		}
		return false;
	}

	/**
	 * Applies a color to the spinner and the field; with notify set and a real change, it also
	 * writes only the color to storage. Nothing happens while the spinner is unset.
	 */
	private void setColorIndex(int index, boolean notify) {
		if (colorSpinner != null) {
			if (index < 0) {
				index = 0;
			}
			// The tag is the value that getColorIndexValue and buildMarkState read back,
			// independent of the spinner position.
			colorSpinner.setTag(String.valueOf(index));
			// Spinner order differs from color index order, so the index is mapped to a position;
			// onItemSelected maps it back with colorAtFilterPosition.
			int selPos = AlarmScheduler.colorIndexToPosition(index);
			colorSpinner.setSelection(selPos);
			boolean isChanged = colorIndex != index;
			colorIndex = index;
			if (notify && isChanged) {
				AlarmScheduler.updateMarkData(editedElement, markId, null, index, null);
				notifyModified();
			}
		}
	}

	/**
	 * Stores the link flag, switches the star image between its filled and standard variants and
	 * refreshes the source link row.
	 */
	private void setFavorite(boolean allowed) {
		isLinked = allowed;
		if (starImage != null) {
			String imagePath = String.format("@drawable;vmg_favorites_star%s", allowed ? "" : "_standard");
			starImage.setImageDrawable(ResourceUtils.getDrawable(imagePath));
		}
		updateLinkVisibility();
	}

	/** @param remindTime дата напоминания в секундах или значение <= 0, если не задана
	 * @param periodicKey ключ периодического напоминания */
	private void setReminder(int remindTime, String periodicKey, boolean notify) {
		// Nothing happens, not even the field update, while the status spinner is unset.
		if (statusSpinner != null) {
			boolean hasReminder = (remindTime > 0) || (periodicKey != null);
			// The spinner tag carries either the time in seconds as text or the periodic key, and
			// getReminderTag and buildMarkState parse it back. A fixed time wins when both are
			// given: 3600 together with a key stores "3600".
			final String saveKey = remindTime > 0 ? String.valueOf(remindTime) : periodicKey;

			// The status list is rebuilt with a single entry that describes the current reminder,
			// and the adapter is told to redraw.
			statusItems.clear();
			if (hasReminder) {
				final String description = (remindTime > 0)
						? Mark.formatPeriod(remindTime, true) : "Периодически";
				statusItems.add(new SpinnerItem(
						description,
						MarksRepresentationController.getStatusDescription(true, true), false,
						MarksRepresentationController.getStatusDescription(true, true), false));
			} else {
				statusItems.add(new SpinnerItem("Не установлен", MarksRepresentationController.getStatusDescription(false, false), false, MarksRepresentationController.getStatusDescription(false, false), false));
			}

			if (statusAdapter != null) {
				statusAdapter.notifyDataSetChanged();
			}
			statusSpinner.setTag(saveKey);
			// The alarm row is shown only for a fixed time that has already passed. Current time
			// is converted to seconds to match remindTime.
			setAlarmVisible((remindTime > 0) && (remindTime <= System.currentTimeMillis() / 1000L));

			// The comparison runs before a negative time is clamped to 0. Clearing with -1 against a
			// stored 0 therefore still counts as a change and is written.
			boolean changedValue = (reminderTime != remindTime) || !StringUtils.isSame(reminderKey, periodicKey);
			if (remindTime <= 0) {
				remindTime = 0;
			}
			this.reminderTime = remindTime;
			this.reminderKey = periodicKey;

			// With notify set, a real change writes both the time and the key and reports the
			// modification.
			if (notify && changedValue) {
				AlarmScheduler.updateMarkData(editedElement, markId, null, null, remindTime);
				AlarmScheduler.updateMarkNote(editedElement, markSer, markNum, reminderKey);
				notifyModified();
			}
		}
	}

	/**
	 * Always closes any open flag popup first; when asked to show, it builds a fresh popup listing
	 * six colors under the flag image.
	 */
	private void showFlagPopup(boolean bShow) {
		BaseActivity.dismissPopup(flagPopup);
		flagPopup = null;
		if (!bShow) return;
		if (flagImage != null) {
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// Rows appear in the order of these calls; the number passed is the color index stored
			// on each row.
			addFilterItem(activity, layout, 0);
			addFilterItem(activity, layout, 1);
			addFilterItem(activity, layout, 5);
			addFilterItem(activity, layout, 2);
			addFilterItem(activity, layout, 3);
			addFilterItem(activity, layout, 4);

			int[] location = new int[2];
			flagImage.getLocationOnScreen(location);
			flagImage.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			flagPopup = new PopupWindow(activity);
			flagPopup.setContentView(layout);
			flagPopup.setBackgroundDrawable(ResourceUtils.loadDrawable(activity, android.R.color.white));
			flagPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			flagPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// Touches outside the popup dismiss it.
			flagPopup.setOutsideTouchable(true);
			flagPopup.showAsDropDown(flagImage);
		}
	}

	private void toggleFavorite() {
		setFavorite(!isLinked);
	}

	/**
	 * Closes a stream and ignores any failure; null is accepted.
	 */
	private static void closeQuietly(InputStream stream) {
		if (stream == null) return;
		try {
			stream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Reports a save to the host; only positive ids reach the listener, so a mark without a stored
	 * id is not reported.
	 */
	private void notifyModified() {
		if (markId > 0) {
			Logger.debug("MARKINCRID", "setModifyResult");
			if (modifyListener != null) {
				modifyListener.onModified(markId);
			}
		}
	}

	/**
	 * Offers quick reminder offsets from ReminderDialog; picking one sets and saves a fixed
	 * reminder.
	 */
	private void showAlarmMenu() {
		androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(activity, menuAnchor, Gravity.END);
		Menu menu = popup.getMenu();
		for (int i = 0; i < ReminderDialog.atLabels.length; i++) {
			menu.add(Menu.NONE, i, Menu.NONE, ReminderDialog.atLabels[i]);
		}
		ViewUtils.styleMenu(popup.getMenu(), activity);
		popup.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item != null) {
					int actionId = item.getItemId();
					// Menu item ids are indexes into atLabels and are also checked against
					// offsets, so the two arrays are expected to line up.
					if ((actionId >= 0) && (actionId < ReminderDialog.offsets.length)) {
						// Each offset holds a Calendar field in x and an amount in y; a negative y
						// adds the absolute amount and then snaps the time to the default start
						// hour and minute. Example: x = Calendar.DAY_OF_MONTH with y = -1 gives
						// tomorrow at the default start time.
						Point value = ReminderDialog.offsets[actionId];
						Calendar startDateCalendar = Calendar.getInstance();
						startDateCalendar.setTimeInMillis(System.currentTimeMillis());
						boolean setDefaultTime = value.y < 0;
						startDateCalendar.add(value.x, Math.abs(value.y));
						if (setDefaultTime) {
							startDateCalendar.set(Calendar.HOUR_OF_DAY, ReminderDialog.getDefaultStartHour());
							startDateCalendar.set(Calendar.MINUTE, ReminderDialog.getDefaultStartMinute());
						}
						startDateCalendar.set(Calendar.SECOND, 0);
						startDateCalendar.set(Calendar.MILLISECOND, 0);
						// Seconds and milliseconds are zeroed first so the result is a whole
						// minute, then it is converted to epoch seconds as an int, the unit
						// setReminder uses.
						int reminderSeconds = (int) (startDateCalendar.getTimeInMillis() / 1000L);
						setReminder(reminderSeconds, null, true);
						return true;
					}
				}
				return false;
			}
		});
		popup.show();
	}

	/**
	 * Same key lookup as updateLinkVisibility; true only when the stored key reports a link.
	 */
	private boolean hasLinkedMessage() {
		AlarmScheduler.MarkKey markKey = AlarmScheduler.findMarkKey(new Logger.ElementId(markSer, markNum));
		if (markKey != null) {
			return markKey.hasLink();
		}
		return false;
	}

	/**
	 * Wires every widget passed to setViews and loads the stored values into them. Most views are
	 * used here without null checks, so setViews must receive real views.
	 */
	private void initViews() {
		textSyncTask = new Runnable() {
			@Override
			public void run() {
				final String nowText = getNoteText(false);
				if (!nowText.equals(originalText)) {
					originalText = nowText;
				}
			}
		};

		this.applyPadding();

		ViewUtils.setTextSize(flagText, DeviceScale.getTextSize() * 1.5f);
		flagDropdownImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
		ViewUtils.setTextSize(reminderText, DeviceScale.getTextSize() * 1.5f);
		reminderDropdownImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));

		setupEditor(textEditor, false);
		DrawableHelper.setDrawable(textEditor, null);

		ViewUtils.applyTextStyle(searchInput, activity);
		searchInput.setSingleLine(true);

		// Hands the editor the same list object that the search code fills, so highlight drawing
		// reads the live positions.
		textEditor.setSearchPositions(this.matchPositions);
		textEditor.setOnKeyPreListener(new EditTextWithKeyPrelistener.KeyPreListener() {
			@Override
			public boolean onKeyPre(EditText edit, int keyCode, KeyEvent event) {
				// The back key only refreshes highlighting, and only when the activity's
				// hideOnBack is set; returning false lets normal handling continue.
				if ((edit != null) && (edit == textEditor) && (keyCode == KeyEvent.KEYCODE_BACK)
						&& (activity != null) && activity.hideOnBack) {
					textEditor.refreshHighlight();
				}
				return false;
			}
		});

		textEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View vw, boolean hasFocus) {
				Logger.debug("MARKTEST", "hasFocus -> " + String.valueOf(hasFocus));
			}
		});

		// Normalises the text after each edit and, while a search has results, recomputes the
		// matches in the new text so the highlights follow the edits.
		textEditor.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				StringUtils.normalizeEditable(s, true);
				if ((searchQuery != null) && (searchQuery.length() != 0)
						&& (matchPositions != null) && (matchPositions.size() != 0)
						&& (textEditor != null) && (s != null)) {
					ArrayList<Integer> newPositions = findMatches(searchQuery, s);
					textEditor.setShowSelection(false);
					// When an edit removes every match, highlighting stays off and the old
					// positions remain in the list; updateSearchPosition still refreshes the
					// counter.
					if (newPositions.size() > 0) {
						textEditor.setSearchStr(searchQuery);
						if (matchPositions != null) {
							synchronized (matchPositions) {
								matchPositions.clear();
								matchPositions.addAll(newPositions);
							}
						}
						textEditor.setShowSelection(true);
					}
					updateSearchPosition();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int count, int after) { }
		});
		applyFontSize();

		rootLayout.setVisibility(View.VISIBLE);

		View.OnClickListener searchModeChecker = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setSearchMode(!searchVisible, null);
			}
		};

		// Opens a two-entry popup: camera, or gallery. The gallery entry first asks for storage
		// read permission with request code 19, which onRequestPermissionsResult checks.
		View.OnClickListener attachClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ArrayList<PopupMenu.MenuItem2> menuItems = new ArrayList<>();
				menuItems.add(new PopupMenu.MenuItem2(
						"@drawable;vmg_empty;vmg_context_menu_take_photo",
						StringUtils.getString(R.string.action_camera_attach),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								openCamera();
							}
						}));
				menuItems.add(new PopupMenu.MenuItem2(
						"@drawable;vmg_empty;vmg_context_menu_take_picture",
						StringUtils.getString(R.string.action_gallery_attach),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Below that SDK level the gallery entry does nothing.
								if (Utils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
									if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
											!= PackageManager.PERMISSION_GRANTED) {
										Logger.info("OMRC", "need get permissions");
										ActivityCompat.requestPermissions(activity,
												new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 19);
									} else {
										openGallery();
									}
								}
							}
						}));
				Point pt = activity.getScreenSize();
				PopupMenu.show(menuItems, activity, view,
						pt.x, pt.y, activity.getPopupWidth(), activity.getPopupHeight(),
						false);
			}
		};
		rootLayout.setOnClickListener(attachClick);
		addImageButton.setOnClickListener(attachClick);

		View.OnClickListener cancelSearchClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setSearchMode(false, null);
			}
		};
		cancelSearchImage.setOnClickListener(cancelSearchClick);
		cancelSearchLayout.setOnClickListener(cancelSearchClick);

		nextMatchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tag = (String) v.getTag();
				if ((tag != null) && (tag.equals("true")))
					navigateMatch(false);
			}
		});
		prevMatchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tag = (String) v.getTag();
				if ((tag != null) && (tag.equals("true")))
					navigateMatch(true);
			}
		});

		searchBar.setVisibility(View.GONE);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (submitListener != null)
					submitListener.onSubmit(searchInput.getText().toString());
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				runSearch();
			}
		});

		textScroll.setSmoothScrollingEnabled(true);
		textScroll.setScrollbarFadingEnabled(false);
		// Every scroll re-evaluates which match is current, since the visible range changes.
		textScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				updateSearchPosition();
			}
		});

		topLayout.setVisibility(View.GONE);
		reminderLayout.setVisibility(View.GONE);

		previewScroll.setSmoothScrollingEnabled(true);
		previewScroll.setScrollbarFadingEnabled(false);

		// The preview scroll height is adjusted each time the flow layout finishes measuring.
		previewLayout.setMeasuredListener(new FlowLayout.MeasuredListener() {
			@Override
			public void onMeasured(View v) {
				if ((v != null) && (v == previewLayout))
					updatePreviewHeight();
			}
		});
		previewLayout.setVisibility(View.GONE);
		hintLayout.setVisibility(View.GONE);

		ViewUtils.setTextSize(attachText, DeviceScale.getSmallTextSize());
		// Same attach menu as attachClick, built separately for the attach text.
		attachText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ArrayList<PopupMenu.MenuItem2> menuItems = new ArrayList<>();
				menuItems.add(new PopupMenu.MenuItem2(
						"@drawable;vmg_empty;vmg_context_menu_take_photo",
						StringUtils.getString(R.string.action_camera_attach),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								openCamera();
							}
						}));
				menuItems.add(new PopupMenu.MenuItem2(
						"@drawable;vmg_empty;vmg_context_menu_take_picture",
						StringUtils.getString(R.string.action_gallery_attach),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (Utils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
									if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
											!= PackageManager.PERMISSION_GRANTED) {
										Logger.info("OMRC", "need get permissions");
										ActivityCompat.requestPermissions(activity,
												new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 19);
									} else {
										openGallery();
									}
								}
							}
						}));
				Point pt = activity.getScreenSize();
				PopupMenu.show(menuItems, activity, view,
						pt.x, pt.y, activity.getPopupWidth(), activity.getPopupHeight(),
						false);
			}
		});

		dateLabel.setIncludeFontPadding(false);
		ViewUtils.applyTextStyle(dateLabel, activity);
		menuAnchor.setIncludeFontPadding(false);
		ViewUtils.applyTextStyle(menuAnchor, activity);
		reminderLabel.setIncludeFontPadding(false);
		ViewUtils.applyTextStyle(reminderLabel, activity);
		alarmLayout.setVisibility(View.GONE);

		menuAnchor.setOnClickListener(this);
		reminderLabel.setOnClickListener(this);

		bottomLayout.setVisibility(View.GONE);
		updateLinkVisibility();

		if (linkText != null) {
			linkText.setIncludeFontPadding(false);
			ViewUtils.applyTextStyle(linkText, activity);
			linkText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the screen holding the linked message, looking up the stored key
					// afresh on each tap; a key without a link shows a toast instead.
					AlarmScheduler.MarkKey markKey = AlarmScheduler.findMarkKey(new Logger.ElementId(markSer, markNum));
					if ((markKey != null) && (markKey.hasLink())) {
						switch (markKey.type) {
							case "feed_msgs": {
								int elementType = itemTypeCode;
								int elementId = itemNumId;
								// User elements open the user screen and other elements open the
								// element screen; an element type of 10 is passed on as type 4.
								boolean isUser = elementType == ContactInfoFactory.USER_TYPE;
								String targetCls = isUser
										? "ru.talvovan.app_288000042592.OtherUserActivity"
										: "ru.talvovan.app_288000042592.OneElementActivity";
								int targetType = elementType == 10 ? 4 : elementType;
								Intent launchData = new Intent().setClassName(activity, targetCls);
								BundleUtils.putExtra(launchData, "bundle_param_element", Element.toKey(targetType, elementId));
								BundleUtils.putExtra(launchData, "from_default", true);
								if (isUser) {
									BundleUtils.putExtra(launchData, "user_activity",
											StringUtils.getString(activity, R.string.action_forum_with_user));
								} else {
									BundleUtils.putExtra(launchData, "one_element_start_fragment",
											StringUtils.getString(activity, R.string.action_element_forums));
								}
								BundleUtils.putExtra(launchData, "forum_msg_ser_id", markKey.id.ownerId);
								BundleUtils.putExtra(launchData, "forum_msg_num_id", markKey.id.id);
								BundleUtils.putExtra(launchData, "scroll_to_msg_from_corresponding_mark", true);
								BaseActivity.startActivitySafe(activity, launchData,
										String.format("favorite_mark:feed_msgs > e=%d:%d msg=%s",
												itemTypeCode, itemNumId, markKey.id.toString()));
							} break;
							case "msgs_with_user": {
								int userId = itemNumId;
								Intent launchData = new Intent().setClassName(activity, "ru.talvovan.app_288000042592.OtherUserActivity");
								BundleUtils.putExtra(launchData, "bundle_param_element", Element.toKey(ContactInfoFactory.USER_TYPE, userId));
								BundleUtils.putExtra(launchData, "from_default", true);
								BundleUtils.putExtra(launchData, "user_activity",
										StringUtils.getString(activity, R.string.action_messages_with_user));
								BundleUtils.putExtra(launchData, "msg_to_scroll_to_on_start", markKey.id.toString());
								BundleUtils.putExtra(launchData, "scroll_to_msg_from_mark", true);
								BaseActivity.startActivitySafe(activity, launchData,
										String.format("favorite_mark:user_msgs > u=%d msg=%s", userId, markKey.id.toString()));
							} break;
							default:
								break;
						}
					} else {
						Toast.makeText(activity, "Сообщение не найдено", Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		topLayout.setOnClickListener(this);
		flagImage.setOnClickListener(this);
		flagText.setOnClickListener(this);
		flagDropdownImage.setOnClickListener(this);
		reminderLayout.setOnClickListener(this);
		reminderImage.setOnClickListener(this);
		reminderText.setOnClickListener(this);
		reminderDropdownImage.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		updateEditMode(false);

		// Builds six color entries in spinner position order, each mapped to its color index
		// through colorAtFilterPosition.
		colorItems = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			final int colorId = AlarmScheduler.colorAtFilterPosition(i);
			String colorIcon = MarksRepresentationController.flagIconSpec(colorId, false);
			colorItems.add(new SpinnerItem(MarksRepresentationController.getColorName(colorId),
					colorIcon,
					false, colorIcon, false));
		}

		colorAdapter = new SpinnerItemAdapter(activity, colorItems, activity);
		colorSpinner.setAdapter(colorAdapter);
		// Counting touches lets onItemSelected tell a user pick from the callback that
		// setSelection fires.
		colorSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchCount++;
				return false;
			}
		});
		colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
				// Resetting the count means one touch applies at most one selection.
				if (touchCount <= 0)
					return;
				touchCount = 0;
				setColorIndex(AlarmScheduler.colorAtFilterPosition(position), true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		colorSpinner.setVisibility(View.VISIBLE);

		// Three entries are built here, but the setReminder call below replaces the list with a
		// single entry.
		statusItems = new ArrayList<>();
		statusItems.add(new SpinnerItem("Не установлен", MarksRepresentationController.getStatusDescription(false, true), false, MarksRepresentationController.getStatusDescription(false, true), false));
		statusItems.add(new SpinnerItem("Установлен", MarksRepresentationController.getStatusDescription(true, true), false, MarksRepresentationController.getStatusDescription(true, true), false));
		statusItems.add(new SpinnerItem("Активен", MarksRepresentationController.getStatusDescription(true, true), true, MarksRepresentationController.getStatusDescription(true, true), true));

		statusAdapter = new SpinnerItemAdapter(activity, statusItems, activity);
		statusSpinner.setAdapter(statusAdapter);
		statusSpinner.setVisibility(View.VISIBLE);
		// The listener below consumes every touch, so the spinner's own dropdown never opens;
		// lifting the finger opens the reminder dialog instead.
		statusSpinner.setClickable(false);

		statusSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					String selectedTag = getReminderTag();
					// A positive number in the tag is a fixed time and is passed as seconds with
					// no key; anything else is passed as a key with time 0.
					int tagSeconds = StringUtils.parseInt(selectedTag, 0);
					if (tagSeconds <= 0) {
						tagSeconds = 0;
					} else {
						selectedTag = null;
					}
					ReminderDialog.showReminderDialogSimple(activity, tagSeconds, selectedTag, true, new ReminderDialog.ReminderCallback() {
						@Override
						public void onReminderResult(int selectedIndex, int reminderSeconds, String anchor) {
							// Result 0 sets the chosen time or key and result 1 clears the
							// reminder; other results change nothing.
							switch (selectedIndex) {
								case 0:
									setReminder(reminderSeconds, anchor, true);
									break;
								case 1:
									setReminder(-1, null, true);
									break;
								default:
									break;
							}
						}
					});
				}
				return true;
			}
		});

		{
			// Both spinners are given the larger of the two measured heights (y) so the row lines
			// up.
			Point colorSpinnerHeight = SpinnerItemAdapter.measureItems(colorItems, activity, true, activity);
			Point statusSpinnerHeight = SpinnerItemAdapter.measureItems(statusItems, activity, true, activity);
			int minHeight = Math.max(colorSpinnerHeight.y, statusSpinnerHeight.y);

			LinearLayout.LayoutParams colorParams = (LinearLayout.LayoutParams) colorSpinner.getLayoutParams();
			colorParams.height = minHeight;
			colorParams.weight = 1.0f;
			colorSpinner.setLayoutParams(colorParams);

			LinearLayout.LayoutParams statusParams = (LinearLayout.LayoutParams) statusSpinner.getLayoutParams();
			statusParams.height = minHeight;
			statusParams.weight = 1.0f;
			statusSpinner.setLayoutParams(statusParams);
		}

		// Pushes the stored values into the widgets without notify, so nothing is written at
		// startup and the spinner tags start out equal to the fields.
		setColorIndex(colorIndex, false);
		setReminder(reminderTime, reminderKey, false);

		if (textEditor != null) {
			// Splits the attachments block from the stored text and builds the previews from it.
			setMarkTextValue(originalText, true);
			textEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						// Done calls onSubmitEditor; returning false lets the keyboard handle the
						// action as well.
						onSubmitEditor(false);
					}
					return false;
				}
			});
		}

		textEditor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom) {
				Logger.debug("MARKTEST", String.format("l=%d,t=%d,r=%d,b=%d  < ol=%d,ot=%d,or=%d,ob=%d",
						left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
			}
		});

		textEditor.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable editable) { }
		});

		// Applies the initial link flag to the star image and the link row.
		setFavorite(isLinked);

		// For a mark with a stored link, asks whether to remove it when the message is still
		// linked, or to restore it otherwise; a key that carries only a url opens that url first.
		// Without a stored link and with isLinked false, it only explains that nothing can be
		// restored.
		View.OnClickListener linkClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasLinkedMessage()) {
					final AlarmScheduler.MarkKey markKey = AlarmScheduler.findMarkKey(new Logger.ElementId(markSer, markNum));
					boolean linked;
					if ((markKey != null) && markKey.hasLink()) {
						switch (markKey.type) {
							case "feed_msgs":
								linked = ReadMarkHelper.isLinkedFeedMessage(itemTypeCode, itemNumId, markKey.id.ownerId, markKey.id.id);
								break;
							case "msgs_with_user":
								linked = MessageRepository.isLinkedUserMessage(itemNumId /* was 123: the chat user is the element */, markKey.id.ownerId, markKey.id.id);
								break;
							default: {
								// Keys of any other type carry a url and open it in the web
								// screen; such a key never counts as linked, so the restore dialog
								// follows.
								String linkKey = markKey.url;
								if (StringUtils.isEmpty(linkKey)) {
									Toast.makeText(activity, "Не задана ссылка", Toast.LENGTH_LONG).show();
								} else {
									final Intent launchData = new Intent(activity, WebAppUrlActivity.class);
									BundleUtils.putExtra(launchData, "web_app_title_param", "Ссылка к пометке");
									BundleUtils.putExtra(launchData, "web_app_start_url_param", StringUtils.orDefault(linkKey, ""));
									BundleUtils.putExtra(launchData, "web_app_own_urls_param", "");
									BundleUtils.putExtra(launchData, "web_app_element_ids_param", "");
									BaseActivity.startActivitySafe(activity, launchData, "mark:goToUrl");
								}
								linked = false;
							} break;
						}
					} else {
						linked = false;
					}
					DialogConfig dialogConfig;
					DialogConfig.ConfirmListener listener;
					if (linked) {
						dialogConfig = new DialogConfig(
								"Пометка",
								"Убрать привязанное сообщение из избранных?",
								2, -3);
						listener = new DialogConfig.ConfirmListener() {
							@Override
							public void onResult(DialogConfig conf, int btn) {
								boolean doRemoveLink = false;
								// The link is written as removed only on confirm and while the key
								// still reports a link; the star then flips through
								// toggleFavorite.
								if ((btn == 2) && (markKey != null) && markKey.hasLink()) {
									doRemoveLink = true;
									AlarmScheduler.updateMarkLink(
											editedElement, markSer, markNum,
											false,
											markKey.id, null, markKey.type, null, null);
								}
								if (doRemoveLink) {
									toggleFavorite();
								}
							}
						};
					} else {
						dialogConfig = new DialogConfig(
								"Пометка",
								"Восстановить привязку к избранному?",
								2, -3);
						listener = new DialogConfig.ConfirmListener() {
							@Override
							public void onResult(DialogConfig conf, int btn) {
								if (btn == 2) {
									if ((markKey != null) && markKey.hasLink()) {
										AlarmScheduler.updateMarkLink(
												editedElement, markSer, markNum,
												true,
												markKey.id, null, markKey.type, null, null);
										setFavorite(true);
									}
								}
							}
						};
					}
					DialogActivity.showDialog(activity, dialogConfig, listener, false);
				} else if (!isLinked) {
					DialogConfig dialogConfig = new DialogConfig(
							"Пометка",
							"Нельзя восстановить привязку к избранному, ранее привязки не было.",
							0);
					DialogActivity.showDialog(activity, dialogConfig, new DialogConfig.ConfirmListener() {
						@Override
						public void onResult(DialogConfig conf, int btn) {
						}
					}, false);
				}
			}
		};
		if (starLayout != null) {
			starLayout.setOnClickListener(linkClick);
		}
		if (starImage != null) {
			starImage.setOnClickListener(linkClick);
		}
	}

	/**
	 * Must be called once before any other use; it stores every widget and then runs initViews,
	 * which relies on all of them.
	 */
	public void setViews(LinearLayout topLayout, ImageView flagImage, TextView flagText, ImageView flagDropdownImage,
			LinearLayout reminderLayout, ImageView reminderImage, TextView reminderText, ImageView reminderDropdownImage,
			EditTextWithKeyPrelistener textEditor, ScrollView textScroll, Button cancelButton, Button saveButton,
			Button deleteButton, LinearLayout alarmLayout, ImageView alarmImage, TextView dateLabel,
			TextView menuAnchor, TextView reminderLabel, ScrollView previewScroll, FlowLayout previewLayout,
			LinearLayout hintLayout, Spinner statusSpinner, Spinner colorSpinner, RelativeLayout containerLayout,
			EditText searchInput, LinearLayout searchBar, ImageView searchButton, LinearLayout matchNavLayout,
			ImageView nextMatchButton, ImageView prevMatchButton, TextView matchCounter,
			LinearLayout cancelSearchLayout, ImageView cancelSearchImage, LinearLayout rootLayout,
			ImageView addImageButton, ImageView submitButton, TextView attachText, LinearLayout bottomLayout,
			LinearLayout starLayout, ImageView starImage, LinearLayout linkLayout, TextView linkText) {
		this.topLayout = topLayout;
		this.flagImage = flagImage;
		this.flagText = flagText;
		this.flagDropdownImage = flagDropdownImage;
		this.reminderLayout = reminderLayout;
		this.reminderImage = reminderImage;
		this.reminderText = reminderText;
		this.reminderDropdownImage = reminderDropdownImage;
		this.textEditor = textEditor;
		this.textScroll = textScroll;
		this.cancelButton = cancelButton;
		this.saveButton = saveButton;
		this.deleteButton = deleteButton;
		this.alarmLayout = alarmLayout;
		this.alarmImage = alarmImage;
		this.dateLabel = dateLabel;
		this.menuAnchor = menuAnchor;
		this.reminderLabel = reminderLabel;
		this.previewScroll = previewScroll;
		this.previewLayout = previewLayout;
		this.hintLayout = hintLayout;
		this.statusSpinner = statusSpinner;
		this.colorSpinner = colorSpinner;
		this.containerLayout = containerLayout;
		this.searchInput = searchInput;
		this.searchBar = searchBar;
		this.searchButton = searchButton;
		this.matchNavLayout = matchNavLayout;
		this.nextMatchButton = nextMatchButton;
		this.prevMatchButton = prevMatchButton;
		this.matchCounter = matchCounter;
		this.cancelSearchLayout = cancelSearchLayout;
		this.cancelSearchImage = cancelSearchImage;
		this.rootLayout = rootLayout;
		this.addImageButton = addImageButton;
		this.submitButton = submitButton;
		this.attachText = attachText;
		this.bottomLayout = bottomLayout;
		this.starLayout = starLayout;
		this.starImage = starImage;
		this.linkLayout = linkLayout;
		this.linkText = linkText;
		initViews();
	}

	/**
	 * Fills the header labels set by setLabels, and is skipped until setDisplayEnabled(true). Both
	 * labels and the mark label's parent row open the mark list for the element.
	 */
	public void refreshLabels() {
		if (!displayEnabled) return;

		final View.OnClickListener navigateToMarksListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseActivity.openMarkEntry(activity, editedElement, -1, false);
			}
		};
		if (markLabel != null) {
			// A trailing ">" is added when AlarmScheduler reports children for this mark.
			String value = AlarmScheduler.hasChildren(markSer, markNum)
					? String.format("%s >", "Пометка")
					: "Пометка";
			markLabel.setText(value);
			markLabel.setVisibility(View.VISIBLE);
			markLabel.setOnClickListener(navigateToMarksListener);

			ViewParent parentView = markLabel.getParent();
			if ((parentView != null) && (parentView instanceof LinearLayout))
				((LinearLayout) parentView).setOnClickListener(navigateToMarksListener);
		}
		if (markDateLabel != null) {
			String text = Mark.describeMark(editedElement, folderId);
			markDateLabel.setText(text);
			markDateLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			// An empty description hides the date label.
			markDateLabel.setVisibility(text.length() <= 0 ? View.GONE : View.VISIBLE);
			markDateLabel.setOnClickListener(navigateToMarksListener);
		}
	}

	/**
	 * Sizes the preview scroll to the flow layout's available height; a hidden layout or a
	 * non-positive height leaves it at WRAP_CONTENT.
	 */
	public void updatePreviewHeight() {
		if ((previewLayout != null) && (previewScroll != null)) {
			int maxH = previewLayout.getMaxAvailableHeight();
			if (previewLayout.getVisibility() == View.GONE)
				maxH = 0;
			previewScroll.setLayoutParams(
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, maxH <= 0
							? LinearLayout.LayoutParams.WRAP_CONTENT
							: maxH));
		}
	}

	public void applyFontSize() {
		if (textEditor != null) {
			ViewUtils.applyFont(textEditor, activity);
			float size = DeviceScale.getTextSize();
			ViewUtils.setTextSize(textEditor, size);
		}
	}

	/** Обновляет изображения предпросмотра с данным url, возвращает их количество */
	public int refreshPreviewImages(String url) {
		// Finds preview rows whose tag equals the url and swaps the image in each child tagged
		// "PREVIEW_IMG_TAG" for a fresh load. Example: two rows for the same url refresh two
		// images and return 2.
		if ((previewLayout != null) && (previewLayout.getChildCount() != 0) && (url != null) && (url.length() != 0)) {
			int childCount = previewLayout.getChildCount();
			int result = 0;
			for (int i = 0; i < childCount; i++) {
				View child = previewLayout.getChildAt(i);
				if (child != null) {
					Object tag = child.getTag();
					if ((tag != null) && (tag instanceof String) && ((String) tag).equals(url)
							&& (child instanceof ViewGroup)) {
						ViewGroup group = (ViewGroup) child;
						for (int j = 0; j < group.getChildCount(); j++) {
							View imageView = group.getChildAt(j);
							if ((imageView != null) && (imageView.getTag() != null)
									&& imageView.getTag().equals("PREVIEW_IMG_TAG")) {
								((ImageView) imageView).setImageDrawable(loadPreviewDrawable(url));
								result++;
							}
						}
					}
				}
			}
			return result;
		}
		return 0;
	}

	public boolean isSearchActive() {
		return searchActive;
	}

	public void setupEditor(EditText editor, boolean readonlyValue) {
	}

	/**
	 * Null and "" are treated alike on both sides, so a null text equals an empty stored text.
	 */
	public boolean isTextDifferent(String text) {
		return !StringUtils.orDefault(originalText, "").equals(StringUtils.orDefault(text, ""));
	}

	/**
	 * Adds a preview row for a remote image url and returns true when a drawable was produced; the
	 * row is tagged with the url so collectAttachments and refreshPreviewImages recognise it.
	 */
	public boolean addImagePreview(final String url) {
		if ((url != null) && (url.length() != 0)) {
			if (!BaseActivity.isActivityAlive(activity))
				return false;
			// loadPreviewDrawable falls back to a loading placeholder when the image is not
			// cached, so a row is added even before the download completes.
			Drawable drawable = loadPreviewDrawable(url);
			if (drawable != null) {
				// The key embeds the element and the row count at creation time; it is only set as
				// the delete icon's tag.
				String keyText = KeyBuilder.withIndex(KeyBuilder.build(null, itemTypeCode, itemNumId), previewLayout.getChildCount());
				int layoutMax =
						Math.max(ResourceUtils.getScreenSize().height, ResourceUtils.getScreenSize().width);
				int margin = ViewUtils.dpToPx(10.0f, activity);
				final LinearLayout imageStack = new LinearLayout(activity);
				// Row height is the larger screen side plus both margins, the same limit that is
				// applied to the bitmap.
				imageStack.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, layoutMax + margin * 2));
				imageStack.setTag(url);
				imageStack.setOrientation(LinearLayout.HORIZONTAL);
				imageStack.setGravity(Gravity.CENTER_VERTICAL);
				imageStack.setPadding(margin, margin, margin, margin);

				final ImageView pictureView = new ImageView(activity);
				pictureView.setImageDrawable(drawable);
				pictureView.setTag("PREVIEW_IMG_TAG");
				pictureView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (view != null) {
							ViewParent imageLayoutParent = view.getParent();
							if ((imageLayoutParent != null) && (imageLayoutParent instanceof View)) {
								// The index is read at tap time, so it reflects rows removed
								// earlier and opens the matching attachment position.
								int indexInParent = previewLayout.indexOfChild((ViewGroup) imageLayoutParent);
								if (indexInParent >= 0) {
									Navigator.openElement(KeyBuilder.withIndex(KeyBuilder.build(null, itemTypeCode, itemNumId), indexInParent),
											activity, null, -1, -1, false);
								}
							}
						}
					}
				});
				ImageView cancelImage = new ImageView(activity);
				cancelImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_talvovan_delete_email"));
				cancelImage.setPadding(margin, 0, 0, 0);
				cancelImage.setTag(keyText);
				cancelImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (view != null) {
							DialogConfig dialogConfig = new DialogConfig(
									"Пометка",
									"Удалить изображение?",
									2, -1);
							DialogActivity.showDialog(activity, dialogConfig, new DialogConfig.ConfirmListener() {
								@Override
								public void onResult(DialogConfig conf, int btn) {
									// Removing the last row hides the preview area.
									if (btn == 2) {
										previewLayout.removeView(imageStack);
										hidePreviewIfEmpty();
									}
								}
							}, false);
						}
					}
				});

				imageStack.addView(pictureView);
				imageStack.addView(cancelImage);

				if (previewLayout != null) {
					previewLayout.addView(imageStack);
					previewLayout.setVisibility(View.VISIBLE);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Decodes a locally picked image into a preview row tagged with its Uri and records the Uri
	 * with its type in uriPreviews. Non-Uri objects, a missing type and a Uri already added are
	 * ignored, and failures are logged and add nothing.
	 */
	public void addUriPreview(final Object currUri, final String type) {
		if ((currUri == null) || (type == null)
				|| uriPreviews.containsKey(currUri)
				|| !(currUri instanceof Uri)) return;
		if (!BaseActivity.isActivityAlive(activity)) return;

		try {
			InputStream input = activity.getContentResolver().openInputStream((Uri) currUri);
			Bitmap cacheSource;
			try {
				cacheSource = BitmapFactory.decodeStream(input);
			} finally {
				// The stream is closed even if decoding throws.
				closeQuietly(input);
			}
			int maxSide = Math.max(ResourceUtils.getScreenSize().height, ResourceUtils.getScreenSize().width);
			int height = cacheSource.getHeight(), width = cacheSource.getWidth();
			// Scales the image down so its longer side equals the larger screen side, keeping the
			// ratio with integer math. Example: 3000x2000 with a 1920 limit becomes 1920x1280,
			// since 2000 * 1920 / 3000 = 1280.
			if (Math.max(height, width) > maxSide) {
				if (width > height) {
					height = height * maxSide / width;
					width = maxSide;
				} else {
					width = width * maxSide / height;
					height = maxSide;
				}
				cacheSource = Bitmap.createScaledBitmap(cacheSource, width, height, true);
			}
			if (cacheSource != null) {
				BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), cacheSource);
				int margin = ViewUtils.dpToPx(10.0f, activity);
				final LinearLayout imageStack = new LinearLayout(activity);
				imageStack.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, maxSide + margin * 2));
				imageStack.setTag(currUri);
				imageStack.setOrientation(LinearLayout.HORIZONTAL);
				imageStack.setGravity(Gravity.CENTER_VERTICAL);
				imageStack.setPadding(margin, margin, margin, margin);

				final ImageView pictureView = new ImageView(activity);
				pictureView.setImageDrawable(drawable);
				pictureView.setTag("PREVIEW_IMG_TAG");
				pictureView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (view != null) {
							ViewParent imageLayoutParent = view.getParent();
							if ((imageLayoutParent != null) && (imageLayoutParent instanceof View)) {
								int indexInParent = previewLayout.indexOfChild((ViewGroup) imageLayoutParent);
								if (indexInParent >= 0) {
									Navigator.openElement(KeyBuilder.withIndex(KeyBuilder.build(null, itemTypeCode, itemNumId), indexInParent),
											activity, null, -1, -1, false);
								}
							}
						}
					}
				});

				ImageView cancelImage = new ImageView(activity);
				cancelImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_talvovan_delete_email"));
				cancelImage.setPadding(margin, 0, 0, 0);
				cancelImage.setTag(null);
				cancelImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (view != null) {
							DialogConfig dialogConfig = new DialogConfig(
									"Пометка",
									"Удалить изображение?",
									2, -1);
							DialogActivity.showDialog(activity, dialogConfig, new DialogConfig.ConfirmListener() {
								@Override
								public void onResult(DialogConfig conf, int btn) {
									if (btn == 2) {
										previewLayout.removeView(imageStack);
										hidePreviewIfEmpty();
									}
								}
							}, false);
						}
					}
				});

				imageStack.addView(pictureView);
				imageStack.addView(cancelImage);
				if (previewLayout != null) {
					previewLayout.addView(imageStack);
					previewLayout.setVisibility(View.VISIBLE);
				}
				// The Uri is recorded only after its row is added, so collectAttachments finds a
				// type for every Uri row.
				uriPreviews.put(currUri, type);
			}
		} catch (Exception ex) {
			Logger.logException(ex);
			Logger.warn("OUMARKSF", String.format("error when adding preview for uri=%s type=%s",
					currUri.toString(), type));
		}
	}

	/**
	 * A non-empty text opens search with that text as the query; scrolledToTop is set so the
	 * scroll-to-top helpers do not move away from the match.
	 */
	public void setMarkText(String initialText) {
		if ((initialText != null) && (initialText.length() > 0)) {
			scrolledToTop = true;
			setSearchMode(true, initialText);
		}
	}

	/**
	 * Replaces all preview rows with remote images parsed from "[img]url[/img]" pairs, and refills
	 * urlSet with the urls that produced a row.
	 */
	public void rebuildPreviews(String images) {
		if (previewLayout == null) return;
		previewLayout.removeAllViews();
		urlSet.clear();
		int totalImages = 0;
		if ((images != null) && (images.length() > 0)) {
			StringUtils.LineReader reader = new StringUtils.LineReader(images);
			while (!reader.isEnd()) {
				// Each pass reads past the next opening marker and takes the text up to the
				// closing marker as one url.
				reader.readUntil("[img]");
				String url = reader.readUntil("[/img]");
				// An empty url from trailing text is rejected by addImagePreview and not counted.
				if (addImagePreview(url)) {
					urlSet.add(url);
					totalImages++;
				}
			}
		}
		if (totalImages == 0) {
			previewLayout.setVisibility(View.GONE);
			updatePreviewHeight();
		} else {
			previewLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts a search for the text in the search field; an empty query does nothing.
	 */
	public void runSearch() {
		String query = null;
		Editable editable;
		if ((searchInput != null) && ((editable = searchInput.getEditableText()) != null)) {
			query = editable.toString();
		}
		if ((query == null) || (query.length() == 0))
			return;

		// Highlighting is switched off while the shared list is replaced.
		textEditor.setShowSelection(false);
		this.searchQuery = query;
		if (matchPositions != null) {
			synchronized (matchPositions) {
				matchPositions.clear();
				matchPositions.addAll(findMatches(this.searchQuery, textEditor.getText()));
			}
		}

		if (matchPositions.size() == 0) {
			Toast.makeText(activity, "Ничего не найдено", Toast.LENGTH_LONG).show();
			this.updateSearchPosition();
		} else {
			// When there are results, the keyboard is hidden, the query is highlighted and the
			// view jumps to the first match.
			BaseActivity.hideKeyboard(activity, textEditor);
			textEditor.setSearchStr(this.searchQuery);
			textEditor.setShowSelection(true);
			this.goToMatch(0);
		}
	}

	/**
	 * Scrolls to a match and makes it current. Returns false for an out-of-range index or when the
	 * editor cannot place the offset (a negative y).
	 */
	public boolean goToMatch(int matchIndex) {
		if (matchPositions.size() == 0) return false;
		if ((matchIndex < 0) || (matchIndex >= matchPositions.size())) return false;
		int markPos = -1;
		try {
			markPos = matchPositions.get(matchIndex);
		} catch (Exception ex) {
			Logger.logException(ex);
		}
		if (markPos < 0)
			return false;
		final int scrollY = textEditor.getPositionY(markPos);
		if (scrollY < 0)
			return false;
		// The scroll view is moved rather than the editor, since the editor sits inside it.
		textScroll.scrollTo(0, scrollY);
		this.currentMatch = matchIndex;
		this.updateSearchPosition();
		return true;
	}

	/**
	 * Makes the same decision as trySaveMark, but runs onSave after any dialog instead of
	 * finishing, and updates the stored fields on save so later comparisons start from the saved
	 * state. Returns true when nothing needed asking, leaving the caller to continue.
	 */
	public boolean saveAndRun(final Runnable onSave) {
		final boolean isExisting = (this.markId >= 0);
		final MarkChange markState = buildMarkState();
		int changeType = markState.changeType;
		if (changeType == -1) {
			if (!isExisting)
				return true;
			DialogConfig dialogConfig = new DialogConfig(
					"Пометка",
					"Не задано ни одно из полей, удалить заметку?",
					2, -3);
			DialogActivity.showDialog(activity, dialogConfig, new DialogConfig.ConfirmListener() {
				@Override
				public void onResult(DialogConfig conf, int btn) {
					if (btn == 2) {
						AlarmScheduler.removeMark(editedElement, markId);
					}
					if (onSave != null)
						onSave.run();
				}
			}, false);
			return false;
		}
		if (changeType != 1)
			return true;
		String changedText;
		boolean sameText;
		if (isExisting) {
			changedText = markState.noteText;
			sameText = originalText.equals(changedText);
		} else {
			changedText = "";
			sameText = false;
		}
		if (sameText) {
			if (isExisting) {
				AlarmScheduler.updateMarkData(editedElement, markId, changedText, markState.flagIndex, markState.time);
				AlarmScheduler.updateMarkNote(editedElement, markSer, markNum, markState.reminderText);
				AlarmScheduler.updateMarkLink(editedElement, markSer, markNum, isLinked, null, null, null, null, null);
				// The fields are brought up to the written values so a second call sees no change.
				colorIndex = markState.flagIndex;
				reminderTime = markState.time;
				reminderKey = markState.reminderText;
				return true;
			}
		} else {
			DialogConfig dialogConfig = new DialogConfig(
					"Пометка",
					"Сохранить изменения в тексте пометки?",
					2, -3, -1);
			DialogActivity.showDialog(activity, dialogConfig, new DialogConfig.ConfirmListener() {
				@Override
				public void onResult(DialogConfig conf, int btn) {
					// Button meanings match trySaveMark: 2 saves, -3 skips saving, and any other
					// button returns without running onSave.
					if (btn != -3) {
						if (btn != 2)
							return;
						if (!isExisting) {
							Element.ReminderItem reminderItem = folderId > 0
									? AlarmScheduler.getReminderStore().get(folderId)
									: null;
							String markText = getNoteText(true);
							markId = AlarmScheduler.insertMark(editedElement, markText, markState.flagIndex, markState.time,
									reminderItem, "", false, null, null, null);
							originalText = markText;
							colorIndex = markState.flagIndex;
							reminderTime = markState.time;
							// The link flag is recomputed after the insert.
							isLinked = getFeedLinkState() >= 0;
						} else {
							final String markText = getNoteText(true);
							AlarmScheduler.updateMarkData(editedElement, markId, markText, markState.flagIndex, markState.time);
							AlarmScheduler.updateMarkNote(editedElement, markSer, markNum, markState.reminderText);
							AlarmScheduler.updateMarkLink(editedElement, markSer, markNum, isLinked, null, null, null, null, null);
							originalText = markText;
							colorIndex = markState.flagIndex;
							reminderTime = markState.time;
						}
						// Applies to both branches, so the stored key matches what was written.
						reminderKey = markState.reminderText;
					}
					if (onSave != null)
						onSave.run();
				}
			}, false);
		}
		return false;
	}

	/**
	 * Moves one match forward (higher index) or back, and returns false instead of wrapping when
	 * out of range. With a single match the index stays 0 and the call just scrolls back to it.
	 */
	public boolean navigateMatch(boolean forward) {
		if ((currentMatch >= 0) && (matchPositions.size() != 0)) {
			int newMatch = currentMatch;
			if (matchPositions.size() != 1) {
				newMatch = forward ? newMatch + 1 : newMatch - 1;
				if ((newMatch < 0) || (newMatch >= matchPositions.size()))
					return false;
			}
			return goToMatch(newMatch);
		}
		return false;
	}

	/**
	 * Takes a snapshot of the widgets: color from the spinner tag, reminder from the status tag,
	 * and full text with attachments left unencoded. changeType is -1 when everything is empty and
	 * no link is possible, 1 when anything differs from the stored fields, and 0 otherwise.
	 */
	public MarkChange buildMarkState() {
		int currentFlagIndex = getColorIndexValue();
		String tagValue = getReminderTag();
		int changeType = 0;
		String currentText = getNoteText(false);
		boolean isLinked2 = getFeedLinkState() >= 0;

		int tagSeconds = StringUtils.parseInt(tagValue, 0);
		// Example: tag "3600" gives 3600 seconds and no key, while a tag that parses to 0 or less
		// gives 0 seconds and keeps the tag itself as the key (null when there is no tag).
		String periodicKey = tagSeconds > 0 ? null : tagValue;
		if ((currentFlagIndex == 0) && (tagSeconds == 0) && (periodicKey == null) && currentText.equals("") && !isLinked2) {
			changeType = -1;
		} else if ((currentFlagIndex != this.colorIndex)
				|| (tagSeconds != this.reminderTime)
				|| !StringUtils.isSame(periodicKey, reminderKey)
				|| !currentText.equals(originalText)
				|| (isLinked != isLinked2)) {
			changeType = 1;
		}
		return new MarkChange(changeType, currentFlagIndex, tagSeconds, periodicKey, currentText);
	}

	public void setDisplayEnabled(boolean displayEnabled) {
		this.displayEnabled = displayEnabled;
	}

	/**
	 * Passes the reminder time to the schedule listener with kind 3; a negative time is sent as 0.
	 */
	public void scheduleReminder() {
		if (scheduleListener != null) {
			scheduleListener.onSchedule(markSer, markNum, 3, reminderTime < 0 ? 0L : reminderTime);
		}
	}

	public void onSubmitEditor(boolean force) {
	}

	public void notifyClose() {
		if (closeListener != null) {
			closeListener.onClose();
		}
	}

	public void notifyFinish() {
		if (finishListener != null) {
			finishListener.onFinish();
		}
	}

	/**
	 * Returns the attachment list only when the id matches this element, with ownerId compared to
	 * the type code and id compared to the element number; otherwise returns null.
	 */
	public String getAttachmentsXml(Logger.ElementId id) {
		if ((id != null) && (id.ownerId == itemTypeCode) && (id.id == itemNumId)) {
			return buildAttachmentsXml();
		}
		return null;
	}

	/**
	 * Menu ids 10022 to 10025 are offered only for a stored mark; getMenuTitle and onMenuAction
	 * handle the same ids and must stay in step with this method.
	 */
	public boolean canHandleMenu(int id) {
		if (markId < 0)
			return false;
		switch (id) {
			case 10022:
				return folderId > 0;
			case 10023:
				return editedElement != null;
			case 10024:
			case 10025:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Loads a stored note into the editor: a leading "[attachments]...[/attachments]" block is
	 * split off and rebuilt as previews, and the rest becomes the editable text. Example:
	 * "[attachments][img]u[/img][/attachments]hello" shows "hello" with one preview for u.
	 */
	public void setMarkTextValue(String newText, boolean storeChanges) {
		if (textEditor == null) return;
		final StringUtils.LineReader reader = new StringUtils.LineReader(StringUtils.orDefault(newText, ""));
		String previews;
		if (StringUtils.orDefault(newText, "").startsWith("[attachments]")) {
			reader.readUntil("[attachments]");
			previews = reader.readUntil("[/attachments]");
		} else {
			previews = "";
		}
		String text = baseText = reader.rest();
		attachmentsText = previews;
		pendingText = "";
		textEditor.setText(text);
		rebuildPreviews(previews);
		// The link movement method makes urls in the text tappable.
		textEditor.setMovementMethod(LinkMovementHelper.create(activity));
		textEditor.setLinkTextColor(Color.parseColor("#002880"));
		StringUtils.normalizeEditable(textEditor.getText(), true);
		textEditor.refreshHighlight();
		if (hintLayout != null) {
			hintLayout.setVisibility(View.GONE);
		}
	}

	public String getMenuTitle(int id) {
		if (markId < 0)
			return null;
		switch (id) {
			case 10022:
				return "В папку пометки";
			case 10023:
				if (editedElement != null) {
					return "Пометки к " + editedElement.getText();
				}
				return "Пометки к элементу";
			case 10024:
				return "Добавить изображение";
			case 10025:
				return "Удалить пометку";
			default:
				return null;
		}
	}

	/**
	 * Shows or hides the overdue alarm row with its animated clock; it returns early only when
	 * both views are missing.
	 */
	public void setAlarmVisible(boolean visible) {
		if ((alarmLayout == null) && (alarmImage == null)) return;
		if (visible) {
			// A negative state leaves the icon hidden; a positive one also swaps in the clock
			// image before the icon is shown and animated.
			int state = ViewAnimations.updateTarget(111, alarmImage, true, "oneMarkAlarm", activity);
			if (state >= 0) {
				if (state > 0) {
					alarmImage.setImageDrawable(ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
				}
				alarmImage.setVisibility(View.VISIBLE);
				BaseActivity.startAlarmAnimation(alarmImage);
			}
		} else {
			// State 0 after stopping resets pivot and rotation so the icon is upright next time.
			if (ViewAnimations.updateTarget(111, alarmImage, false, "oneMarkAlarm", activity) == 0) {
				alarmImage.setPivotX(0.0f);
				alarmImage.setPivotY(0.0f);
				alarmImage.setRotation(0.0f);
			}
			alarmImage.setVisibility(View.GONE);
		}
		alarmLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reacts to mark change messages and image loads; it returns true only when a loaded image
	 * refreshed at least one preview.
	 */
	public boolean handleMessage(Message message) {
		int what = message.what;
		if (what == AlarmScheduler.MSG_MARK_CHANGED) {
			int newTime = -1;
			String newText = "";
			int newColor = 0;
			int newReminder = 0;
			boolean found = false;
			boolean deleted = false;
			String newKey = null;
			Cursor cursor = null;
			try {
				// Reads the stored row for this markId: columns 0 and 1 feed the note lookup, 8
				// gives the time, 10 the deleted test, 11 the color, 12 the reminder and 13 the
				// text.
				cursor = Database.query(DbSchema.Marks.selectById("*", markId));
				if ((cursor != null) && cursor.moveToFirst()) {
					found = true;
					// A field read that throws keeps the defaults, but the row still counts as
					// found.
					try {
						newKey = AlarmScheduler.getMarkNote(cursor.getInt(0), cursor.getInt(1));
						newTime = cursor.getInt(8);
						newColor = cursor.getInt(11);
						newReminder = cursor.getInt(12);
						newText = cursor.getString(13);
						deleted = cursor.getInt(10) < 0;
					} catch (Exception ex) {
						// пометка считается найденной, непрочитанные поля остаются по умолчанию
					}
				}
			} catch (Exception ex) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// A missing or deleted row only shows a toast; the editor is not closed here.
			if (!found || deleted) {
				Logger.warn("OMRC",
						String.format("mark inc_id=%d !!! before close activity !!!: found=%s, deleted=%s",
								markId, String.valueOf(found), String.valueOf(deleted)));
				Toast.makeText(activity, "Пометка удалена с другого устройства!", Toast.LENGTH_LONG).show();
				return false;
			}
			boolean isNewer = newTime > originalTime;
			boolean textChanged = isTextDifferent(newText);
			// A dialog appears only when the incoming copy is newer and its text differs; a change
			// to color or reminder alone is not offered here.
			if (isNewer && textChanged) {
				String dateInfo = isNewer ? String.format("old=%d -> new=%d", originalTime, newTime) : "";
				String textInfo = textChanged
						? String.format("old=\"%s\" -> new=\"%s\"", StringUtils.orDefault(originalText, "(null)"),
						StringUtils.orDefault(newText, "(null)"))
						: "";
				Logger.info("OMRC", String.format("mark inc_id=%d changed date=%s text=%s", markId, dateInfo, textInfo));
				DialogConfig dialogConfig = new DialogConfig(
						"Пометка",
						"Получена другая версия пометки. Актуализировать ее?\r\n Внимание - при актуализации текущие изменения могут быть утеряны!",
						2, -1);
				final int finalColor = newColor;
				final int finalReminder = newReminder;
				final String finalKey = newKey;
				final String finalText = newText;
				final int finalTime = newTime;
				DialogActivity.showDialog(activity, dialogConfig, new DialogConfig.ConfirmListener() {
					@Override
					public void onResult(DialogConfig conf, int btn) {
						// On accept, search is reset and every widget and stored field takes the
						// incoming values, discarding unsaved edits.
						if (btn == 2) {
							setSearchMode(false, null);
							setColorIndex(finalColor, false);
							setReminder(finalReminder, finalKey, false);
							setMarkTextValue(finalText, false);
							colorIndex = finalColor;
							reminderTime = finalReminder;
							reminderKey = finalKey;
							originalTime = finalTime;
							originalText = finalText;
						}
					}
				}, false);
			}
		} else if ((what == AlarmScheduler.MSG_MARK_DATA_CHANGED) || (what == AlarmScheduler.MSG_MARK_LINK_CHANGED)) {
			// For the other two mark messages, color, reminder and link state are applied directly
			// without asking, and then the labels are refreshed.
			Cursor cursor = null;
			try {
				cursor = Database.query(DbSchema.Marks.selectById("*", markId));
				if ((cursor != null) && cursor.moveToFirst()) {
					int newColor = cursor.getInt(11);
					int newReminder = cursor.getInt(12);
					setColorIndex(newColor, false);
					setReminder(newReminder, AlarmScheduler.getMarkNote(markSer, markNum), false);
					setFavorite(getFeedLinkState() >= 0);
				}
			} catch (Exception ex) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			refreshLabels();
		} else if (what == ImageCache.MSG_IMAGE_LOADED) {
			Object obj = message.obj;
			if (obj instanceof String) {
				String url = (String) obj;
				// Only urls shown as previews are refreshed.
				if (urlSet.contains(url)) {
					return refreshPreviewImages(url) > 0;
				}
			}
		}
		return false;
	}

	/**
	 * Turns a successful camera or gallery result into previews. A non-empty description from
	 * AttachmentImport is shown as a toast and nothing is added; otherwise each parsed item
	 * becomes a preview.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		int result = resultCodeOf(requestCode, resultCode);
		if (result <= 0)
			return;
		final LinkedHashMap<Object, String> results = new LinkedHashMap<>();
		// fromMedia is true only when resultCodeOf maps the request to 2, which is request code
		// 12.
		boolean fromMedia = result == 2;
		String text = AttachmentImport.describe(AttachmentImport.parse(activity, results, data, fromMedia, 12));
		if (text.length() > 0) {
			Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
		} else {
			for (Map.Entry<Object, String> item : results.entrySet()) {
				addUriPreview(item.getKey(), item.getValue());
			}
		}
	}

	/**
	 * Finishes directly when trySaveMark allows it; otherwise the dialog or save path has already
	 * handled finishing.
	 */
	public void finishIfSaved() {
		if (trySaveMark())
			notifyFinish();
	}

	/**
	 * Shows or hides the search bar and always clears the current query, matches and highlighting.
	 * With a sample query the field is filled and the search runs 100 ms later; without one the
	 * field gets focus and the keyboard.
	 */
	public void setSearchMode(boolean on, final String sampleQuery) {
		searchVisible = on;
		if (textEditor != null) {
			textEditor.setShowSelection(false);
			textEditor.setSearchStr(null);
		}
		searchQuery = "";
		matchPositions.clear();
		// Called after clearing, so it hides the navigation row when the bar is visible.
		updateSearchPosition();

		if (matchNavLayout != null) {
			matchNavLayout.setVisibility(View.GONE);
		}

		if (searchBar != null) {
			if (searchVisible && (searchInput != null)) {
				if ((sampleQuery != null) && (sampleQuery.length() != 0))
					searchInput.setText(sampleQuery);
				else
					searchInput.setText("");
			}
			searchBar.setVisibility(searchVisible ? View.VISIBLE : View.GONE);
			// Delayed so the bar is laid out before focus, selection or the keyboard are
			// requested.
			searchBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (searchInput != null) {
						if (searchVisible) {
							if ((sampleQuery != null) && (sampleQuery.length() != 0)) {
								searchInput.setSelection(sampleQuery.length());
								runSearch();
							} else {
								searchInput.requestFocus();
								BaseActivity.showKeyboard(activity, searchInput);
							}
						} else {
							BaseActivity.hideKeyboard(activity, searchInput);
						}
					}
				}
			}, 100L);
		}
	}

	/**
	 * While search is active the back key goes to onSubmitEditor; otherwise it follows the same
	 * save decision as leaving through trySaveMark.
	 */
	public void handleBack() {
		if (isSearchActive()) {
			onSubmitEditor(false);
			return;
		}
		if (trySaveMark())
			notifyFinish();
	}

	public void onNavigateEvent(int eventId) {
	}

	public void onMenuEvent(int menuId) {
	}

	public void onConfigChanged(Configuration newConfig) {
	}

	/**
	 * Reacts only to request code 19, the one used by the attach menus: a granted permission opens
	 * the gallery, and a denied one shows a toast.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Logger.info("MEAct", "onRequestPermissionsResult");
		if (requestCode == 19) {
			Logger.info("OUMF", "onRequestPermissionsResult code is ok");
			if (Utils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED) {
					openGallery();
				} else {
					Logger.debug("OUMF", "onRequestPermissionsResult ! permission denied !");
					Toast.makeText(activity, "Нет прав для чтения с карты", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Resets the touch counter, reapplies the font and redraws the reminder widgets without
	 * writing, which also re-checks whether the alarm is overdue.
	 */
	public void onResumeView() {
		touchCount = 0;
		applyFontSize();
		setReminder(reminderTime, reminderKey, false);
	}

	/**
	 * The scroll is posted so it happens after layout, and is skipped once scrolledToTop has been
	 * set by setMarkText or scrollOnFocus.
	 */
	public void scrollToTop() {
		touchCount = 0;
		if (!scrolledToTop && (textScroll != null)) {
			textScroll.post(new Runnable() {
				@Override
				public void run() {
					if (textScroll != null)
						textScroll.scrollTo(0, 0);
				}
			});
		}
	}

	/**
	 * On the first focus, waits for layout and then a posted step before scrolling to the top, and
	 * records that it happened so it runs only once.
	 */
	public void scrollOnFocus(boolean hasFocus) {
		if (hasFocus && !scrolledToTop) {
			BaseActivity.runAfterLayout(activity, new Runnable() {
				@Override
				public void run() {
					if ((textEditor != null) && (textScroll != null)) {
						textEditor.post(new Runnable() {
							@Override
							public void run() {
								if (textScroll != null) {
									textScroll.scrollTo(0, 0);
									scrolledToTop = true;
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Handles the same ids as canHandleMenu: the folder list, the element's marks, adding an image
	 * by clicking the add button, and deletion after confirmation. Returns false for a new mark or
	 * when a condition is not met.
	 */
	public boolean onMenuAction(int id) {
		if (markId < 0)
			return false;
		switch (id) {
			case 10022:
				if (folderId > 0) {
					BaseActivity.openMarkEntry(activity, editedElement, folderId, false);
					return true;
				}
				break;
			case 10023:
				if (editedElement != null) {
					BaseActivity.openMarkEntry(activity, editedElement, -1, false);
					return true;
				}
				break;
			case 10024:
				if (addImageButton != null) {
					addImageButton.performClick();
					return true;
				}
				break;
			case 10025: {
				DialogConfig dialogConfig = new DialogConfig(
						"Пометка",
						"Удалить пометку?",
						2, -1);
				DialogActivity.showDialog(activity, dialogConfig, new DialogConfig.ConfirmListener() {
					@Override
					public void onResult(DialogConfig conf, int btn) {
						if (btn == 2) {
							AlarmScheduler.removeMark(editedElement, markId);
							notifyClose();
						}
					}
				}, false);
				return true;
			}
			default:
				break;
		}
		return false;
	}

	/**
	 * Serialises the preview rows into the attachment string in row order. Remote url rows are
	 * added as they are; Uri rows are either stored by encoding the picture (storeImages) or added
	 * as the Uri string. Returns "" when nothing was added.
	 */
	public String collectAttachments(boolean storeImages) {
		if ((previewLayout != null) && (previewLayout.getChildCount() != 0)) {
			int totalChilds = previewLayout.getChildCount();
			int markID = this.markId;
			ContentResolver resolver = null;
			AttachmentBuilder result = AttachmentBuilder.create();
			int num = 0;
			for (int i = 0; i < totalChilds; i++) {
				View currView = previewLayout.getChildAt(i);
				if (currView == null) continue;
				Object objectTag = currView.getTag();
				if (objectTag == null) continue;
				if (objectTag instanceof String) {
					String objectTag2 = (String) objectTag;
					result.add(objectTag2, objectTag2);
				} else if (objectTag instanceof Uri) {
					if (storeImages) {
						// Uri rows without a recorded type are skipped.
						String mediaType = uriPreviews.get(objectTag);
						if (mediaType != null) {
							if (resolver == null) {
								resolver = activity.getContentResolver();
							}
							final Uri currUri = (Uri) objectTag;
							String content = "";
							InputStream stream = null;
							InputStream file = null;
							try {
								stream = resolver.openInputStream(currUri);
								// The format follows the MIME subtype: "image/png" gives PNG,
								// "image/jpeg" gives JPEG, and an empty subtype is treated as
								// "jpg".
								String type = mediaType.replace("image/", "");
								if (type.length() == 0)
									type = "jpg";
								Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
								if (type.toLowerCase().contains("png")) {
									format = Bitmap.CompressFormat.PNG;
								}
								content = mediaType;
								// ScreenUtils scales the picture with 1600 as the limit before it
								// is encoded.
								file = ScreenUtils.scaleStream(stream, 1600, format);
								ImageEncoder imageEncoder = new ImageEncoder();
								try {
									imageEncoder.setSource(file);
									imageEncoder.setQuality(0);
									// num counts only successfully encoded pictures, so the keys
									// stay consecutive when one fails.
									String url = ImageCache.buildAttachmentKey("MARKS", this.itemTypeCode, this.itemNumId,
											markID, num, mediaType, imageEncoder.encode());
									num++;
									result.add(url, url);
								} catch (Exception ex) {
									// A failed image is logged and left out, and the remaining
									// rows are still added.
									Logger.logException(ex);
									Logger.warn("MEA", String.format("getattachments except getting localUrl currUri=%s ext=%s content=%s",
											currUri.getPath(), type, StringUtils.orDefault(mediaType, "(null)")));
								}
							} catch (Exception ex) {
								Logger.logException(ex);
								Logger.warn("MEA", String.format("getattachments except processing image obj=%s content=%s",
										objectTag.toString(), StringUtils.orDefault(content, "(null)")));
							} finally {
								closeQuietly(file);
								closeQuietly(stream);
							}
						}
					} else {
						final String uri = ((Uri) objectTag).toString();
						result.add(uri, uri);
					}
				}
			}
			if (result.hasItems()) {
				return result.build();
			}
		}
		return "";
	}

	/**
	 * Dispatches clicks from the views registered in initViews. The alarm, flag, reminder and
	 * delete cases return on their own, while save and cancel fall through to notifyClose.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();

		switch (id) {
			case R.id.activityMarkEditMarkAlarmCancelBtn:
				// -1 clears the reminder and, because notify is set, writes and reports the
				// change.
				setReminder(-1, null, true);
				return;
			case R.id.activityMarkEditMarkAlarmProlongBtn:
				// Without permission to schedule exact alarms, the system settings screen for this
				// package is opened and no menu is shown.
				if (!ReminderDialog.canScheduleAlarms(activity)) {
					BaseActivity.startActivitySafe(activity,
							new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + activity.getPackageName())),
							"activityMarkEditMarkAlarmProlongBtn");
					return;
				}
				showAlarmMenu();
				return;
			case R.id.activityMarkEditMarkFlagColor:
			case R.id.activityMarkEditMarkFlagDropdownImg:
			case R.id.activityMarkEditMarkFlagLayout:
			case R.id.activityMarkEditMarkFlagText:
				showFlagPopup(true);
				return;
			case R.id.activityMarkEditMarkReminder:
			case R.id.activityMarkEditMarkReminderDropdownImg:
			case R.id.activityMarkEditMarkReminderLayout:
			case R.id.activityMarkEditMarkReminderText: {
				String selectedTag = getReminderTag();
				int tagSeconds = StringUtils.parseInt(selectedTag, 0);
				// Same tag parsing as the status spinner's touch listener: a positive value is a
				// time, anything else a key.
				if (tagSeconds <= 0) {
					tagSeconds = 0;
				} else {
					selectedTag = null;
				}
				ReminderDialog.showReminderDialogSimple(activity, tagSeconds, selectedTag, true, new ReminderDialog.ReminderCallback() {
					@Override
					public void onReminderResult(int selectedIndex, int reminderSeconds, String anchor) {
						switch (selectedIndex) {
							case 0:
								setReminder(reminderSeconds, anchor, true);
								break;
							case 1:
								setReminder(-1, null, true);
								break;
							default:
								break;
						}
					}
				});
				return;
			}
			case R.id.activityMarkEditBtnDelete: {
				DialogConfig dialogConfig = new DialogConfig(
						"Пометка",
						"Удалить пометку?",
						2, -1);
				DialogActivity.showDialog(activity, dialogConfig, new DialogConfig.ConfirmListener() {
					@Override
					public void onResult(DialogConfig conf, int btn) {
						if (btn == 2) {
							// The editor closes only after a confirmed delete.
							AlarmScheduler.removeMark(editedElement, markId);
							notifyClose();
						}
					}
				}, false);
				return;
			}
			// -1 shows a hint and keeps the editor open. 0 closes without writing. 1 writes all
			// fields (a new mark is inserted) and closes. Cancel also closes without writing, and unknown ids return
			// without closing.
			case R.id.activityMarkEditBtnSave: {
				MarkChange markState = buildMarkState();
				switch (markState.changeType) {
					case -1:
						Toast.makeText(activity, "Надо задать текст, цвет или дату напоминания", Toast.LENGTH_LONG).show();
						return;
					case 0:
						break;
					case 1:
						if (markId < 0)
							markId = AlarmScheduler.insertMark(editedElement, getNoteText(true), markState.flagIndex, markState.time,
									folderId > 0 ? AlarmScheduler.getReminderStore().get(folderId) : null, "", false, null, null, null);
						else AlarmScheduler.updateMarkData(editedElement, markId, getNoteText(true), markState.flagIndex, markState.time);
						AlarmScheduler.updateMarkNote(editedElement, markSer, markNum, markState.reminderText);
						AlarmScheduler.updateMarkLink(editedElement, markSer, markNum, isLinked, null, null, null, null, null);
						notifyModified();
						break;
					default:
						return;
				}
			} break;
			case R.id.activityMarkEditBtnCancel:
				break;
			default:
				return;
		}
		notifyClose();
	}

	/**
	 * Reads the color back from the spinner tag set by setColorIndex; a missing spinner, a missing
	 * tag or a negative value gives 0.
	 */
	public int getColorIndexValue() {
		int result;
		String spinnerTag;
		if ((this.colorSpinner != null) && ((spinnerTag = (String) this.colorSpinner.getTag()) != null)) {
			result = StringUtils.parseInt(spinnerTag, 0);
		} else {
			result = 0;
		}
		return result >= 0 ? result : 0;
	}

	/**
	 * Returns the status spinner tag set by setReminder: seconds as text, a periodic key, or null
	 * when none is set.
	 */
	public String getReminderTag() {
		if (this.statusSpinner != null) {
			Object spinnerResult = this.statusSpinner.getTag();
			if ((spinnerResult != null) && (spinnerResult instanceof String)) {
				return (String) spinnerResult;
			}
		}
		return null;
	}

	/**
	 * Describes the preview rows as tagged elements followed by a count. Example: one url row "u"
	 * and one Uri row "c" give
	 * "<img_url_0>u</img_url_0><img_url_type_0>url</img_url_type_0><img_url_1>c</img_url_1><img_url_type_1>uri</img_url_type_1><img_count>2</img_count>".
	 * Rows with other tags are skipped and do not advance the index.
	 */
	public String buildAttachmentsXml() {
		if ((previewLayout != null) && (previewLayout.getChildCount() != 0)) {
			StringBuilder builder = new StringBuilder();
			int count = 0;
			for (int i = 0; i < previewLayout.getChildCount(); i++) {
				View child = previewLayout.getChildAt(i);
				String value = null;
				String kind;
				if (child != null) {
					Object tag = child.getTag();
					if (tag instanceof String) {
						value = (String) tag;
						kind = "url";
					} else if (tag instanceof Uri) {
						value = ((Uri) tag).toString();
						kind = "uri";
					} else {
						kind = null;
					}
				} else {
					kind = null;
				}
				if ((value != null) && (kind != null)) {
					String urlKey = String.format("img_url_%d", count);
					builder.append(String.format("<%s>%s</%s>", urlKey, value, urlKey));
					String typeKey = String.format("img_url_type_%d", count);
					builder.append(String.format("<%s>%s</%s>", typeKey, kind, typeKey));
					count++;
				}
			}
			return builder.append(String.format("<%s>%d</%s>", "img_count", count, "img_count")).toString();
		}
		return "";
	}

	/**
	 * Full note text: the attachment string followed directly by the editor text. With true,
	 * picked pictures are encoded and stored on the way; with false they are referenced by Uri,
	 * which is how buildMarkState compares. Without an editor the stored text is returned.
	 */
	public String getNoteText(boolean storeLoadedData) {
		return textEditor != null
				? collectAttachments(storeLoadedData) + StringUtils.orDefault(textEditor.getText().toString(), "")
				: originalText;
	}

	/**
	 * Uses the cached bitmap for the url, or a loading placeholder, scaled down the same way as
	 * addUriPreview; returns null only for an empty url.
	 */
	public Drawable loadPreviewDrawable(String url) {
		Drawable result = null;
		if ((url != null) && (url.length() != 0)) {
			int maxSide =
					Math.max(ResourceUtils.getScreenSize().height, ResourceUtils.getScreenSize().width);
			Bitmap cacheSource = ImageCache.getBitmap(null, url);
			if (cacheSource == null) {
				cacheSource = ResourceUtils.drawableToBitmap(ResourceUtils.getDrawable("@drawable;vmg_empty;vmg_ic_img_loading"),
						"vmg_ic_img_loading", true);
			}
			int height = cacheSource.getHeight(), width = cacheSource.getWidth();
			if (Math.max(height, width) > maxSide) {
				if (width > height) {
					height = height * maxSide / width;
					width = maxSide;
				} else {
					width = width * maxSide / height;
					height = maxSide;
				}
				cacheSource = Bitmap.createScaledBitmap(cacheSource, width, height, true);
			}
			if (cacheSource != null) {
				result = new BitmapDrawable(activity.getResources(), cacheSource);
			}
		}
		return result;
	}

	/**
	 * Case-insensitive search that returns the start offsets of non-overlapping matches, since
	 * each search resumes after the end of the previous hit. Example: "aaaa" with "aa" gives [0,
	 * 2], and "abcABC" with "bc" gives [1, 4].
	 */
	public ArrayList<Integer> findMatches(final String request, Editable text) {
		ArrayList<Integer> result = new ArrayList<>();
		if ((request != null) && (request.length() != 0) && (text != null)) {
			String request2 = request.toLowerCase();
			String text2 = null;
			try {
				text2 = text.toString().toLowerCase();
			} catch (Exception ex) {
			}
			if (text2 == null) return result;
			int foundIndex = text2.indexOf(request2);
			final int queryLen = request2.length();
			while (foundIndex >= 0) {
				result.add(foundIndex);
				foundIndex = text2.indexOf(request2, foundIndex + queryLen);
			}
		}
		return result;
	}

	/** 1 - снимок с камеры, 2 - выбор из галереи, -1 - не обрабатывается */
	public int resultCodeOf(int requestCode, int resultCode) {
		// Maps a successful result to a source: request 114 gives 1 and request 12 gives 2, while
		// a result other than RESULT_OK or an unknown request gives -1.
		if (resultCode != android.app.Activity.RESULT_OK) {
			return -1;
		}
		if (requestCode == 114) {
			return 1;
		}
		if (requestCode == 12) {
			return 2;
		}
		return -1;
	}

	/**
	 * Called after a preview row is removed, so an empty area collapses.
	 */
	public void hidePreviewIfEmpty() {
		if ((previewLayout != null) && (previewLayout.getChildCount() == 0)) {
			previewLayout.setVisibility(View.GONE);
			updatePreviewHeight();
		}
	}

	/**
	 * Header labels used by refreshLabels; they may be set at any time before it runs.
	 */
	public void setLabels(TextView markLabel, TextView markDateLabel) {
		this.markLabel = markLabel;
		this.markDateLabel = markDateLabel;
	}

	/**
	 * Receives the stored id after a write, through notifyModified.
	 */
	public interface ModifyListener {
		void onModified(int markId);
	}

	/**
	 * Called when the editor should finish after a save decision or a deletion prompt.
	 */
	public interface FinishListener {
		void onFinish();
	}

	/**
	 * Called after a confirmed delete and after the save or cancel buttons.
	 */
	public interface CloseListener {
		void onClose();
	}

	/**
	 * Receives the mark key, a kind code and the reminder time in seconds from scheduleReminder.
	 */
	public interface ScheduleListener {
		void onSchedule(int markSer, int markNum, int kindService, long time);
	}

	/**
	 * Receives the search field text when the submit button is pressed.
	 */
	public interface SubmitListener {
		void onSubmit(String data);
	}

	/**
	 * Result of buildMarkState; its fields are package-private and are read by the save paths.
	 */
	public static class MarkChange {
		int changeType; // -1, 0, 1
		/**
		 * flagIndex is the color, time is the fixed reminder in seconds, reminderText is the
		 * periodic key, and noteText is the full text with unencoded attachments.
		 */
		int flagIndex;
		int time;
		String reminderText;
		String noteText;

		public MarkChange(int changeType, int flagIndex, int time, String reminderText, String noteText) {
			this.changeType = changeType;
			this.flagIndex = flagIndex;
			this.time = time;
			this.reminderText = reminderText;
			this.noteText = noteText;
		}
	}
}
