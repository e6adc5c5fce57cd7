/*
 * Binds a list of MessageItem objects to chat-bubble rows: getView inflates or reuses
 * one_message_layout, keeps its child views in a MessageViewHolder stored as the row tag, and on
 * each bind sets bubble side and shape, text widths, favorite/flag/reminder marks, quote,
 * attachments, collapse state and the time/status postfix. Formatted text is parsed from the
 * item's markup once and cached on the item unless images are still pending, so later binds only
 * restyle views. rowWidth must be set before rows are bound because every width is derived from
 * it. imageInfoMap, highlightSpans and selection are adapter-wide state shared by all rows, and
 * beginUpdate/endUpdate maintain a counter read by isBusy.
 */
package app.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import app.adapters.MessageItem.Attachment;
import app.animation.DrawableHelper;
import app.animation.HandlerQueue;
import app.animation.JsonUtils;
import app.animation.LinkMovementHelper;
import app.animation.LinkUtils;
import util.Logger;
import app.animation.Navigator;
import app.animation.ResourceUtils;
import app.animation.UrlUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;

import util.AccountHelper;
import app.core.Common;
import util.Logger.ElementId;
import app.util.AppUtils.MessageRef;

import app.jalrotix.DeviceScale;


import app.data.AlarmScheduler;
import app.data.MessageRepository;
import app.marks.MarkRegistry;

import app.text.SenderFormatter;
import text.StringUtils;

import model.ContactInfo;
import model.ContactInfoFactory;
import model.Element;
import model.FolderIcons;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;
import ru.talvovan.app_288000042592.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000042592.utils.FlowLayout;
import ru.talvovan.app_288000042592.utils.TextViewWithPostfix;

/**
 * Per-item cache fields (cachedText, cachedQuoteText, lineCount, singleLineWidth, attachmentWidth)
 * are filled by getView on first bind; text is reparsed only while cachedText is null, and lines
 * are recounted only while lineCount is negative.
 */
public class MessageListAdapter extends ItemListAdapter {
	/**
	 * Static and shared by every adapter instance: -1 means the more-button image has not been
	 * measured yet, and the first collapsible row to bind measures it once and stores the height
	 * here.
	 */
	public static int cachedMoreImageHeight = -1;
	
	/**
	 * One-shot callback: notifyDataSetChanged calls it with a null view after the next data change
	 * and then drops it.
	 */
	public OnClickListener onDataReadyListener;
	private final BaseActivity activity;
	private List<MessageItem> messages;
	/**
	 * Search results: ids in this set make getBubbleResId choose the search bubble variants.
	 * containsMessage calls size() on it without a null check, so a non-null set is required.
	 */
	private ElementId.PostHighlights highlightedIds;
	private OnLongClickListener onItemLongClickListener;
	private OnClickListener onMenuClickListener;
	private OnClickListener onSenderClickListener;
	private RefreshListener refreshCallback;
	private ListView listView;
	private OnClickListener onFavoriteClickListener;
	private OnClickListener onReminderClickListener;
	private OnClickListener onAttachClickListener;
	
    private int lastMeasuredWidth = -1;
    private float lastTextSize = -1;
    /**
     * Both start at -1 and are computed once, at scale 0.2, by the first row that shows a status
     * icon; every later row reuses the same size.
     */
    private int statusIconWidth = -1;
    private int statusIconHeight = -1;
    /**
     * Full row width in pixels, set from outside. getView subtracts bubbleInnerMargin, the
     * nine-patch padding and the tail size from it to get the text width.
     */
    public int rowWidth = 0;
    /**
     * Keyed by message id; each value is the tag-wrapped URL string built by storeImageUrls, and
     * the entry is removed when a message has no images.
     */
    private HashMap<ElementId, String> imageInfoMap = new HashMap<ElementId, String>();
    /**
     * 50dp. Used as the left padding that pushes outgoing bubbles to the right, and as the base of
     * bubbleInnerMargin.
     */
    public int bubbleMaxWidth = 0;
    /**
     * 50dp. Used as the right padding of incoming rows and as the base of the menu icon's right
     * margin.
     */
    public int bubbleSideMargin = 0;
    /**
     * 5dp bottom padding applied only to the last row.
     */
    public int bubbleGap = 0;
    /**
     * 65dp: the horizontal space taken off rowWidth before the bubble's own padding is subtracted.
     */
    public int bubbleInnerMargin = 0;
    public float lineSpacingPx = 0;
    /**
     * Passed to HandlerQueue.post when a message is expanded or collapsed.
     */
    public int dialogId = 0;
    /**
     * Each background span is stored with the spannable it was added to; clearHighlights removes
     * every one of them and then empties the map.
     */
    private HashMap<Spannable, BackgroundColorSpan> highlightSpans = new HashMap<Spannable, BackgroundColorSpan>();
    /**
     * Holds the spannable whose link text was selected by a long press, so the next tap, bind or
     * clearSelection can collapse that selection.
     */
    private SelectionHolder selection;
    /**
     * Nesting counter for beginUpdate/endUpdate; isBusy reports true while it is positive.
     */
    private int busyCount = 0;
    
    // ViewHolder для переиспользования views
    public static final class MessageViewHolder {
    	TextView dateView;
    	TextViewWithPostfix msgText;
    	LinearLayout mainLayout;
    	public RelativeLayout totalLayout;
    	LinearLayout contentMainLayout;
    	RelativeLayout attachmentsRelativeLayout;
    	FixedLineNumberLayout attachmentsPanel;
    	LinearLayout dateLayout;
    	LinearLayout textLayout;
    	LinearLayout moreImgLayout;
    	LinearLayout infoBgLayout;
    	ImageView moreImg;
    	ImageView dummyMenuImg;
    	LinearLayout contextMenuImgLayout;
    	ImageView contextMenuImg;
    	LinearLayout attachTimeStatus;
    	TextView attachTimeText;
    	ImageView attachStatusImg;
    	LinearLayout originalAuthorLayout;
    	ImageView originalAuthorImg;
    	TextView originalAuthorName;
    	TextView originalSendDate;
    	LinearLayout quoteView;
    	LinearLayout quoteTopLine;
    	TextView quoteSenderName;
    	TextView quoteTimeValue;
    	TextView quoteTextValue;
    	LinearLayout favoriteLeftLayout;
    	ImageView favoriteLeftImg;
    	LinearLayout flagLeftLayout;
    	ImageView flagLeftImg;
    	LinearLayout reminderLeftLayout;
    	ImageView reminderLeftImg;
    	LinearLayout favoriteRightLayout;
    	ImageView favoriteRightImg;
    	LinearLayout flagRightLayout;
    	ImageView flagRightImg;
    	LinearLayout reminderRightLayout;
    	ImageView reminderRightImg;
    	int cachedMaxLines;
    	int cachedHeight;
    	RelativeLayout msgTotalLayout;
    	FlowLayout leftDummyLayout;
    	FlowLayout rightDummyLayout;
    	LinearLayout leftTotalLayout;
    	LinearLayout rightTotalLayout;    	
    }
    
    /**
     * Called by retryIfFailed, through fireRefresh, when an item reports that it needs a retry.
     */
    public interface RefreshListener {
		void onRefresh();
	}
    
    /**
     * Stores the list and the click callbacks, then converts the bubble metrics from dp to pixels;
     * at density 3 this gives 150px for both side margins, 15px for bubbleGap and 195px for
     * bubbleInnerMargin.
     */
    public MessageListAdapter(
    		BaseActivity activity,
    		ListView listView,
    		List<MessageItem> elements,
    		ElementId.PostHighlights highlightedMessages,
    		OnLongClickListener onItemLongClickListener,
    		OnClickListener onMenuClickListener,
    		RefreshListener refreshCallback,
    		int dialogId,
    		OnClickListener onSenderClickListener,
    		OnClickListener onAttachClickListener,
    		OnClickListener onFavoriteClickListener,
    		OnClickListener onReminderClickListener) {
        super(activity, R.layout.one_message_layout);
        this.activity = activity;
        this.messages = elements;
        this.highlightedIds = highlightedMessages;
        this.onItemLongClickListener = onItemLongClickListener;
        this.onMenuClickListener = onMenuClickListener;
        this.refreshCallback = refreshCallback;
        this.dialogId = dialogId;
        this.listView = listView;
        this.onSenderClickListener = onSenderClickListener;
        this.onFavoriteClickListener = onFavoriteClickListener;
        this.onReminderClickListener = onReminderClickListener;
        this.onAttachClickListener = onAttachClickListener;
        
        // Both side margins are 50dp; bubbleInnerMargin adds 15dp to that, so it is 65dp in total.
        bubbleSideMargin = bubbleMaxWidth = ViewUtils.dpToPx(50.0f, activity);
    	bubbleGap = ViewUtils.dpToPx(5.0f, activity);
    	bubbleInnerMargin = bubbleMaxWidth + ViewUtils.dpToPx(15.0f, activity);
    	
    	// Message line spacing is given in sp and converted once here; applyLineSpacing reuses it
    	// on every bind.
    	lineSpacingPx = ViewUtils.spToPx(DeviceScale.getMessageLineSpacing(), activity);
    	
    	// A single holder is shared by every row, so only one link selection exists at a time
    	// across the whole list.
    	selection = new SelectionHolder();
    }
    
    /**
     * Calls nest: after two beginUpdate calls, two endUpdate calls are needed before isBusy
     * returns false.
     */
    public void beginUpdate() {
    	++busyCount;
    }
    
    /**
     * Forces the adapter out of the busy state, whatever the nesting count was.
     */
    public void resetPending() {
    	busyCount = 0;
    }
    
    public void endUpdate() {
    	--busyCount;
    }
    
    /**
     * Returns null for a null id, and also for messages without images, because storeImageUrls
     * removes their entries.
     */
    public String getImageInfo(ElementId id) {
    	if (id == null)
    		return null;
    	
    	return imageInfoMap.get(id);
    }
    
    @Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		
		if (onDataReadyListener != null) {
			OnClickListener listener = onDataReadyListener;
			onDataReadyListener = null;
			listener.onClick(null);
		}
	}
    
    /**
     * True only when the item's serId/numId pair is in the highlight set; checking for an empty
     * set first skips the lookup in the common case.
     */
    public boolean containsMessage(MessageItem item) {
		if (item == null)
			return false;
		
		if (highlightedIds.size() == 0)
			return false;
		
		return highlightedIds.contains(item.serId, item.numId);
	}
    
    public boolean isBusy() {
		return busyCount > 0;
	}
    
    public void setOnDataReadyListener(OnClickListener listener) {
    	onDataReadyListener = listener;
    }
    
    /**
     * Only asks the refresh callback to reload and does not change the item itself. The true
     * result tells the caller that a refresh was requested.
     */
    public boolean retryIfFailed(MessageItem i) {
    	if (i == null)
    		return false;
    	
    	if (i.needsRetry()) {
    		fireRefresh();
    		return true;
    	}
    	
    	return false;
    }

    /**
     * Reads the list passed to the constructor directly, so that list is the live data and any
     * change to it needs notifyDataSetChanged.
     */
    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * Ids come from serId/numId, which hasStableIds relies on. Non-message items map to 0.
     */
    @Override
    public long getItemId(int position) {
        // Because messages holds MessageItem elements, the fallback id 0 is reached only for a
        // null element.
        Object o = getItem(position);
        if (o != null && o instanceof MessageItem) {
            MessageItem i = (MessageItem) o;
            return Common.makeId(i.serId, i.numId);
        }
        return 0;
    }
    
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
    
    /**
     * Chooses one of four bubble shapes (incoming or outgoing, with or without tail) and its
     * search variant. For example, an incoming message with a tail and no highlight gives
     * R.mipmap.incoming, and a highlighted outgoing message without a tail gives
     * R.drawable.search_outcoming2; a null message gives 0.
     */
    private int getBubbleResId(MessageItem msg, boolean highlight) {
    	// Выбираем правильный 9-patch пузырек в зависимости от типа сообщения и наличия выделения (результата поиска)
    	int resId = 0;
        if (msg != null) {
        	boolean incoming = !msg.outgoing;
        	boolean followup = msg.hasTail;
        	resId = incoming ?
        			(followup ? (highlight ? R.drawable.search_incoming1 : R.mipmap.incoming) : (highlight ? R.drawable.search_incoming2 : R.mipmap.incoming2)) :
        			(followup ? (highlight ? R.drawable.search_outcoming1 : R.mipmap.outcoming) : (highlight ? R.drawable.search_outcoming2 : R.mipmap.outcoming2));
        }
    	return resId;
    }
    
    /**
     * Both flags reduce to !hasTail, so the side plays no part: a tailless bubble gets 2dp, a
     * tailed one gets 11dp, and a null message gets 0.
     */
    private int getStatusPaddingDp(MessageItem msg) {
    	// Верхний отступ панели отметок в dp в зависимости от формы пузыря
    	int paddingDp = 0;
    	if (msg != null) {
    		boolean incoming = !msg.outgoing;
    		boolean followup = msg.hasTail;
    		boolean incomingNoLeftCorner = incoming && !followup;
    		boolean outcomingNoRightCorner = !incoming && !followup;
    		paddingDp = (incomingNoLeftCorner || outcomingNoRightCorner) ? 2 : 11;
    	}
    	return paddingDp;
    }
    
    // Создаёт представление вложения для списка
    public static View createAttachmentView(final BaseActivity activity, final Attachment attachment, final OnLongClickListener longClickListener, boolean spaced) {
    	if (attachment == null)
    		return null;
    	
    	// Разворачиваем макет
    	View attachmentLayout = BaseActivity.getInflater(activity)
				.inflate(R.layout.file_attachment_in_list_layout, null);
		
		ImageView extensionImg = (ImageView) attachmentLayout.findViewById(R.id.fileAttachmentInListExtensionImg);
		TextView fileNameText = (TextView) attachmentLayout.findViewById(R.id.fileAttachmentInListFileNameText);
		TextView fileSizeText = (TextView) attachmentLayout.findViewById(R.id.fileAttachmentInListFileSizeText);
		
		final String extension = FileTypes.getExtension(attachment.name);
		
		// Отображаем иконку типа файла
		{
			// The extension is substituted into a ResourceUtils drawable locator, so the icon
			// follows the file's extension.
			String format = "$user_image;@drawable;vmg_empty_scale=1.5f;%s";
			String locator = String.format(format, extension);
			Drawable imgDrawable = ResourceUtils.getDrawable(locator);
			extensionImg.setImageDrawable(imgDrawable);
		}
		
		// Размер вложения
		int rightPadding = 0;
		// A size label is shown only for a positive size. It is measured unconstrained, and its
		// natural width becomes the name's right padding: a label measuring 90px reserves 90px at
		// the end of the name.
		if (attachment.size > 0) {
			ViewUtils.applySecondaryFont(fileSizeText, activity);
			ViewUtils.setTextSize(fileSizeText, DeviceScale.getSmallTextSize());
			String sizeString = StringUtils.formatFileSize(attachment.size);
			fileSizeText.setText(String.format("(%s)", sizeString));
			fileSizeText.setTextColor(Color.parseColor("#000000"));
			fileSizeText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			rightPadding = fileSizeText.getMeasuredWidth();
		} else
			fileSizeText.setText("");
		
		// Имя файла; справа оставляем место под размер вложения
		fileNameText.setPadding(0, 0, rightPadding, 0);
		ViewUtils.applySecondaryFont(fileNameText, activity);
		ViewUtils.setTextSize(fileNameText, DeviceScale.getTextSize());
		fileNameText.setTextColor(Color.parseColor("#000000"));
		fileNameText.setText(attachment.name);
		
		// Tries infoUrl first and opens it inside the app through Navigator. Otherwise it
		// normalizes and prepares url and hands it to an external ACTION_VIEW intent. When both
		// are empty, the click does nothing.
		OnClickListener attachmentClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Сначала пробуем ссылку на описание файла
				String url = attachment.infoUrl;
				if (url != null && url.length() > 0) {
					Navigator.open(UrlUtils.normalize(attachment.infoUrl), activity, null, -1, -1, false);
					return;
				}
				// Иначе открываем прямую ссылку на файл внешним приложением
				url = attachment.url;
				if (url != null && url.length() > 0) {
					url = UrlUtils.normalize(attachment.url);
					url = Common.prepareUrl(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			        BaseActivity.startActivitySafe(activity, intent, "msglist:file_click");
					return;
				}
			}
		};
		
		fileNameText.setOnClickListener(attachmentClickListener);
		attachmentLayout.setOnClickListener(attachmentClickListener);
		extensionImg.setOnLongClickListener(longClickListener);
		fileNameText.setOnLongClickListener(longClickListener);
		attachmentLayout.setOnLongClickListener(longClickListener);
		fileSizeText.setOnLongClickListener(longClickListener);
		
		return attachmentLayout;
    }
    
    // Возвращает финальную ширину, к которой привёл лэйаут
    private int applyLayoutWidth(LinearLayout layout, int maxWidth, int currentWidth) {
    	if (layout == null)
    		return maxWidth;
    	boolean invisible = layout.getVisibility() == View.GONE;
    	int newHeight = invisible ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
    	if (currentWidth > 0 && currentWidth < maxWidth)
    		maxWidth = currentWidth;
    	else
    		currentWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				currentWidth,
				newHeight > 0 ? newHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);
    	return maxWidth;
    }
    
    /**
     * Same width rule as applyLayoutWidth, but applied to the container and with no return value:
     * with maxWidth 804, a width of 500 gives 500px, while -1 or 900 falls back to WRAP_CONTENT.
     */
    private void applyAttachmentWidth(RelativeLayout relativeLayout, FixedLineNumberLayout layout, int maxWidth, int currentWidth) {
    	if (layout == null || relativeLayout == null)
    		return;
    	boolean invisible = layout.getVisibility() == View.GONE;
    	int newHeight = invisible ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
    	if (currentWidth <= 0 || currentWidth >= maxWidth)
    		currentWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				currentWidth,
				newHeight > 0 ? newHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
		relativeLayout.setLayoutParams(params);
    }
    
    /**
     * Sending and ignored messages always get a status icon; otherwise only outgoing messages
     * whose senderId differs from the current user id get one. getView uses the result both to add
     * a trailing space and to load status images.
     */
    public static boolean needsStatusIcon(MessageItem msg) {
    	if (msg == null)
    		return false;
		if (msg.isSending())
			return true;
		
		if (msg.isIgnored())
			return true;
		
		if (msg.outgoing && msg.senderId != AccountHelper.getCurrentUserId()) {
			// Исходящее сообщение
			return true;
		}
    	return false;
    }
    
	/**
	 * Serializes a message's image URLs as tag pairs followed by a count. For URLs a and b the
	 * value is <img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>. A null or
	 * empty list removes the entry instead.
	 */
	private void storeImageUrls(MessageItem item, ArrayList<String> imgUrls) {
    	
    	if (item == null)
    		return;
    	
    	ElementId id = new ElementId(item.serId, item.numId);
    	
    	if (imgUrls == null || imgUrls.size() == 0) {
    		imageInfoMap.remove(id);
    		return;
    	}
    	
    	StringBuilder builder = new StringBuilder();
    	
    	for (int i = 0; i < imgUrls.size(); ++i) {
    		final String key = String.format("img_url_%d", i);
    		final String value = String.format("<%s>%s</%s>", key, imgUrls.get(i), key);
    		builder.append(value);
    	}
    	
    	{
    		final String key = "img_count";
    		final String value = String.format("<%s>%d</%s>", key, imgUrls.size(), key);
    		builder.append(value);
    	}
    	
    	String info = builder.toString();
    	imageInfoMap.put(id, info);
    }
	
	/**
	 * A recycled row may still hold the previous message's attachment views, so they are removed,
	 * the panel is hidden, and the container width goes back to WRAP_CONTENT by passing -1.
	 */
	private void resetAttachments(RelativeLayout relativeLayout, FixedLineNumberLayout layout) {
		if (layout == null)
			return;
		layout.removeAllViews();
		layout.setVisibility(View.GONE);
		applyAttachmentWidth(relativeLayout, layout, -1, -1);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	MessageItem msg = (MessageItem)getItem(position);
        if (msg == null) {
            return convertView;
        }
        
        // Only the last row gets bubbleGap as bottom padding.
        boolean isLast = (position == (getCount() - 1));
        
        // rowWidth is a public field that can change, so it is read once and the whole bind
        // uses the same width.
        int rowWidth = this.rowWidth;

        // Разворачиваем макет сообщения
        View layout;
        MessageViewHolder holder;
        
        // A reused row keeps every property set by the previous message, so the sections below
        // hide or clear the views that the current message does not use.
        if (convertView == null) {
        	layout = BaseActivity.getInflater(activity)
        			.inflate(R.layout.one_message_layout, null);
        	
        	// Кэшируем все элементы из макета
            final TextViewWithPostfix msgText = (TextViewWithPostfix) layout.findViewById(R.id.msgText);
            final TextView dateView = (TextView) layout.findViewById(R.id.msgDate);
            LinearLayout mainLayout = (LinearLayout) layout.findViewById(R.id.messageMainLayout);
            LinearLayout textLayout = (LinearLayout) layout.findViewById(R.id.messageTextLayout);
            LinearLayout dateLayout = (LinearLayout) layout.findViewById(R.id.messageDateLayout);
            RelativeLayout totalLayout = (RelativeLayout) layout.findViewById(R.id.messageTotalLayout);
            LinearLayout contentMainLayout = (LinearLayout) layout.findViewById(R.id.messageContentMainLayout);
            RelativeLayout attachmentsRelativeLayout = (RelativeLayout) layout.findViewById(R.id.messageFileAttachmentsRelativeLayout);
            FixedLineNumberLayout attachmentsPanel = (FixedLineNumberLayout) layout.findViewById(R.id.messageFileAttachmentsPanel);
            LinearLayout infoBgLayout = (LinearLayout) layout.findViewById(R.id.messageInfoBgLayout);
            LinearLayout moreImgLayout = (LinearLayout) layout.findViewById(R.id.messageMoreImgLayout);
            ImageView moreImg = (ImageView) layout.findViewById(R.id.messageMoreImg);
            ImageView dummyMenuImg = (ImageView) layout.findViewById(R.id.msgDummyMenuImg);
            LinearLayout contextMenuImgLayout = (LinearLayout) layout.findViewById(R.id.msgContextMenuImgLayout);
            ImageView contextMenuImg = (ImageView) layout.findViewById(R.id.msgContextMenuImg);
            LinearLayout attachTimeStatus = (LinearLayout) layout.findViewById(R.id.messageFileAttachmentsMsgTimeStatus);
            TextView attachTimeText = (TextView) layout.findViewById(R.id.messageFileAttachmentsMsgTimeTextView);
            ImageView attachStatusImg = (ImageView) layout.findViewById(R.id.messageFileAttachmentsMsgStatusImg);
            LinearLayout originalAuthorLayout = (LinearLayout) layout.findViewById(R.id.messageOriginalAuthorLayout);
            ImageView originalAuthorImg = (ImageView) layout.findViewById(R.id.messageOriginalAuthorImg);
            TextView originalAuthorName = (TextView) layout.findViewById(R.id.messageOriginalAuthorName);
            TextView originalSendDate = (TextView) layout.findViewById(R.id.messageOriginalSendDate);
            LinearLayout quoteView = (LinearLayout) layout.findViewById(R.id.messageContentQuoteView);
            LinearLayout quoteTopLine = (LinearLayout) layout.findViewById(R.id.messageContentQuoteContentTopLine);
            TextView quoteSenderName = (TextView) layout.findViewById(R.id.messageContentQuoteSenderName);
            TextView quoteTimeValue = (TextView) layout.findViewById(R.id.messageContentQuoteTimeValue);
            TextView quoteTextValue = (TextView) layout.findViewById(R.id.messageContentQuoteTextValue);
            LinearLayout leftFavoriteLayout = (LinearLayout) layout.findViewById(R.id.msgFavoriteImgLeftLayout);
            ImageView leftFavoriteImg = (ImageView) layout.findViewById(R.id.msgFavoriteImgLeft);
            LinearLayout leftFlagLayout = (LinearLayout) layout.findViewById(R.id.msgMarkFlagImgLeftLayout);
            ImageView leftFlagImg = (ImageView) layout.findViewById(R.id.msgMarkFlagImgLeft);
            LinearLayout leftReminderLayout = (LinearLayout) layout.findViewById(R.id.msgMarkReminderImgLeftLayout);
            ImageView leftReminderImg = (ImageView) layout.findViewById(R.id.msgMarkReminderImgLeft);
            LinearLayout rightFavoriteLayout = (LinearLayout) layout.findViewById(R.id.msgFavoriteImgRightLayout);
            ImageView rightFavoriteImg = (ImageView) layout.findViewById(R.id.msgFavoriteImgRight);
            LinearLayout rightFlagLayout = (LinearLayout) layout.findViewById(R.id.msgMarkFlagImgRightLayout);
            ImageView rightFlagImg = (ImageView) layout.findViewById(R.id.msgMarkFlagImgRight);
            LinearLayout rightReminderLayout = (LinearLayout) layout.findViewById(R.id.msgMarkReminderImgRightLayout);
            ImageView rightReminderImg = (ImageView) layout.findViewById(R.id.msgMarkReminderImgRight);
            FlowLayout leftDummyLayout = (FlowLayout) layout.findViewById(R.id.messageMsgDummyLeftLayout);
            RelativeLayout msgTotalLayout = (RelativeLayout) layout.findViewById(R.id.messageMsgTotalLayout);
            FlowLayout rightDummyLayout = (FlowLayout) layout.findViewById(R.id.messageMsgDummyRightLayout);
            LinearLayout leftTotalLayout = (LinearLayout) layout.findViewById(R.id.messageMsgDummyLeftTotalLayout);
            LinearLayout rightTotalLayout = (LinearLayout) layout.findViewById(R.id.messageMsgDummyRightTotalLayout);
            
            holder = new MessageViewHolder();
            holder.dateView = dateView;
            holder.msgText = msgText;
            holder.mainLayout = mainLayout;
            holder.totalLayout = totalLayout;
            holder.contentMainLayout = contentMainLayout;
            holder.attachmentsRelativeLayout = attachmentsRelativeLayout;
            holder.attachmentsPanel = attachmentsPanel;
            holder.dateLayout = dateLayout;
            holder.textLayout = textLayout;
            holder.infoBgLayout = infoBgLayout;
            holder.moreImgLayout = moreImgLayout;
            holder.moreImg = moreImg;
            holder.dummyMenuImg = dummyMenuImg;
            holder.contextMenuImgLayout = contextMenuImgLayout;
            holder.contextMenuImg = contextMenuImg;
            holder.attachTimeStatus = attachTimeStatus;
            holder.attachTimeText = attachTimeText;
            holder.attachStatusImg = attachStatusImg;
            holder.originalAuthorLayout = originalAuthorLayout;
            holder.originalAuthorImg = originalAuthorImg;
            holder.originalAuthorName = originalAuthorName;
            holder.originalSendDate = originalSendDate;
            holder.quoteView = quoteView;
            holder.quoteTopLine = quoteTopLine;
            holder.quoteSenderName = quoteSenderName;
            holder.quoteTimeValue = quoteTimeValue;
            holder.quoteTextValue = quoteTextValue;
            holder.favoriteLeftLayout = leftFavoriteLayout;
            holder.favoriteLeftImg = leftFavoriteImg;
            holder.flagLeftLayout = leftFlagLayout;
            holder.flagLeftImg = leftFlagImg;
            holder.reminderLeftLayout = leftReminderLayout;
            holder.reminderLeftImg = leftReminderImg;
            holder.favoriteRightLayout = rightFavoriteLayout;
            holder.favoriteRightImg = rightFavoriteImg;
            holder.flagRightLayout = rightFlagLayout;
            holder.flagRightImg = rightFlagImg;
            holder.reminderRightLayout = rightReminderLayout;
            holder.reminderRightImg = rightReminderImg;
            // Initialised to -1 when the row is created.
            holder.cachedMaxLines = -1;
            holder.cachedHeight = -1;
            holder.msgTotalLayout = msgTotalLayout;
            holder.leftDummyLayout = leftDummyLayout;
            holder.rightDummyLayout = rightDummyLayout;
            holder.leftTotalLayout = leftTotalLayout;
            holder.rightTotalLayout = rightTotalLayout;
    		// The holder is kept in the row's tag so that the convertView branch can get it back.
    		layout.setTag(holder);
        } else {
        	layout = convertView;
            holder = (MessageViewHolder) layout.getTag();
        }
        
        // Outgoing rows are pushed right by a left padding of bubbleMaxWidth, and incoming rows
        // are kept off the right edge by bubbleSideMargin; at density 3 both are 150px.
        int bottomIncomingMargin = isLast ? bubbleGap : 0;
        int leftMargin = 0;
        int rightMargin = 0;
        final int alignment;
        
        if (msg.outgoing) {
        	// Исходящие - справа
        	leftMargin = bubbleMaxWidth;
        	alignment = Gravity.RIGHT;
        } else {
        	// Входящие - слева
        	rightMargin = bubbleSideMargin;
        	alignment = Gravity.LEFT;
        }
        
    	holder.mainLayout.setGravity(alignment);
    	holder.infoBgLayout.setGravity(alignment);
    	
    	// The mark panel sits on the side opposite the bubble: left for outgoing messages and
    	// right for incoming ones. Its top padding follows the bubble's tail.
    	holder.leftTotalLayout.setVisibility(msg.outgoing ? View.VISIBLE : View.GONE);
    	holder.leftTotalLayout.setPadding(0, ViewUtils.dpToPx(getStatusPaddingDp(msg), activity), 0, 0);
    	holder.rightTotalLayout.setVisibility(msg.outgoing ? View.GONE : View.VISIBLE);
    	holder.rightTotalLayout.setPadding(0, ViewUtils.dpToPx(getStatusPaddingDp(msg), activity), 0, 0);
    	
    	// Both mark panels are put in one-line mode on every bind, before the mark section decides
    	// which one is visible.
    	holder.leftDummyLayout.setOneLineMode(true);
    	holder.rightDummyLayout.setOneLineMode(true);
        
        holder.totalLayout.setPadding(leftMargin, 0, rightMargin, bottomIncomingMargin);
        // If rowWidth is still 0, every width derived from it
        // below is negative.
        int newTextWidth = rowWidth - bubbleInnerMargin;

		holder.msgText.setTextColor(Color.parseColor("#000000"));
		ViewUtils.applyFont(holder.msgText, activity);
		ViewUtils.setTextSize(holder.msgText, DeviceScale.getMessageTextSize());
		ViewUtils.applyLineSpacing(holder.msgText, lineSpacingPx, true);
		
		// The message is placed as a tag on the menu icon and its layout, so the shared
		// onMenuClickListener can tell which message was tapped.
		if (holder.contextMenuImg != null && holder.contextMenuImgLayout != null) {
			holder.contextMenuImg.setTag(msg);
			holder.contextMenuImg.setBackground(null);
			holder.contextMenuImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_message_menu"));
			
			holder.contextMenuImgLayout.setTag(msg);
			
			if (onMenuClickListener != null) {
				holder.contextMenuImg.setOnClickListener(onMenuClickListener);
				holder.contextMenuImgLayout.setOnClickListener(onMenuClickListener);
				
				// The cast assumes the menu layout's parent is a RelativeLayout.
				ViewGroup.MarginLayoutParams menuParams = (RelativeLayout.LayoutParams)holder.contextMenuImgLayout.getLayoutParams();
				
				if (menuParams == null) {
					Logger.warn("MENUPARAMS", "params null!");
				} else {
					// Отступ иконки меню зависит от стороны и формы пузыря
					float topMargin = 1.0f;
					int rightMarginPx;
					if (msg.outgoing) {
						// Сообщения справа
						rightMarginPx = ViewUtils.dpToPx(3.5f, activity);
						if (msg.hasTail) {
							topMargin = 8.75f;
						}
					} else {
						// Сообщения слева
						rightMarginPx = bubbleSideMargin - ViewUtils.dpToPx(6.0f, activity);
						if (msg.hasTail) {
							topMargin = 11.0f;
						} else {
							rightMarginPx += ViewUtils.dpToPx(1.0f, activity);
						}
					}
					menuParams.setMargins(0, ViewUtils.dpToPx(topMargin, activity), rightMarginPx, 0);
					holder.contextMenuImgLayout.setLayoutParams(menuParams);
				}
			}
		}
		
		if (holder.dummyMenuImg != null)
			holder.dummyMenuImg.setTag(msg);
		
		final ImageView contextMenu = holder.contextMenuImg;
		
		// Долгое нажатие на сообщение передаётся обработчику вместе с иконкой меню
		final OnLongClickListener longClickListener = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (contextMenu != null && onItemLongClickListener != null)
					return onItemLongClickListener.onLongClick(contextMenu);
				else
					return false;
			}
		};
		
		holder.textLayout.setOnLongClickListener(longClickListener);
		// Касание сообщения сбрасывает подсветку
		holder.textLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				clearHighlights();
				return false;
			}
		});
		
		// Применяем подложку с ответвлением
		NinePatchDrawable drawable = (NinePatchDrawable)ResourceUtils.loadDrawable(activity, getBubbleResId(msg, containsMessage(msg)));
        DrawableHelper.setBackground(holder.textLayout, drawable);
        Rect padding = new Rect();
        // The bubble's tail is 7dp, for example 21px at density 3.
        int tailSize = ViewUtils.dpToPx(7.0f, activity);
        // Ширина области для изображений дополнительно уменьшается на размер ответвления
        int imageAreaWidth;
        // Worked example at density 3: rowWidth 1080 minus bubbleInnerMargin 195 gives 885.
        // Nine-patch padding of 30 + 30 leaves 825, and the 21px tail leaves 804 for text.
        // imageAreaWidth is 825 - 21 - 21 = 783 here, because the tail is taken off once inside
        // this branch and once after it.
        if (drawable.getPadding(padding)) {
        	newTextWidth -= Math.abs(padding.left);
        	newTextWidth -= Math.abs(padding.right);
        	imageAreaWidth = newTextWidth - tailSize;
        } else {
        	imageAreaWidth = newTextWidth;
        }
        // Не пишем текст под ответвлением
        newTextWidth -= tailSize;
        imageAreaWidth -= tailSize;
        // The item keeps the final text width for its own later layout use.
        msg.setTextWidth(newTextWidth);
        
        // Обработка отметок
        boolean haveFavoriteMark = MarkRegistry.hasMark(MessageRepository.FAVORITE_KIND, msg.serId, msg.numId);
        boolean showFlag = false;
        boolean showReminder = false;
        int markColor = 0;
        int reminderState = -1;
        try {
        	AlarmScheduler.MarkInfo info = null;
        	if (haveFavoriteMark)
        		info = AlarmScheduler.getMarkInfo(new AlarmScheduler.MarkKey(msg.serId, msg.numId, "msgs_with_user"));
        	
        	if (info != null && info.active && info.flagged && info.elementId != null) {
        		showFlag = true;
        		showReminder = true;
        		// The colour index defaults to 0 when no colour is stored, and 0 later selects the
        		// gray flag.
        		Integer colorValue = Element.markColors.get(info.elementId);
        		markColor = colorValue != null ? colorValue : 0;
        		Integer r = Element.reminderTimes.get(info.elementId);
            	// Reminder state: -1 means no reminder, 0 means its time is still in the future,
            	// and 1 means it is already due. Taking the max with AlarmScheduler's state lets
            	// the scheduler raise it, so a future reminder (0) that the scheduler reports as 1
            	// becomes 1.
            	if (r != null && r > 0) {
            		long currentTime = System.currentTimeMillis() / 1000;
            		// Если напоминание уже наступило
            		if (r <= currentTime)
            			reminderState = 1;
            		else
            			reminderState = 0;
            	} else {
            		reminderState = -1;
            	}
            	
            	reminderState = Math.max(reminderState, AlarmScheduler.getReminderState(info.elementId.ownerId, info.elementId.id));
        	}
        } catch (Exception ex) {
        	Logger.logException(ex);
        	Logger.warn("MLA", "markFavoriteInfo");
        }
        
        ImageView favoriteImg = null;
        ImageView flagImg = null;
        ImageView reminderImg = null;
        
        View favoriteLayout = null;
        View flagLayout = null;
        View reminderLayout = null;
        
        FlowLayout activeDummyLayout = null;
        
        // Outgoing messages use the left set of mark views and incoming messages use the right
        // set.
        if (haveFavoriteMark) {
        	if (msg.outgoing) {
        		activeDummyLayout = holder.leftDummyLayout;
        		if (showFlag) {
        			flagImg = holder.flagLeftImg;
        			flagLayout = holder.flagLeftLayout;
        		}
        		if (showReminder) {
        			reminderImg = holder.reminderLeftImg;
        			reminderLayout = holder.reminderLeftLayout;
        		}
        		favoriteImg = holder.favoriteLeftImg;
        		favoriteLayout = holder.favoriteLeftLayout;
        	} else {
        		activeDummyLayout = holder.rightDummyLayout;
        		if (showFlag) {
        			flagImg = holder.flagRightImg;
        			flagLayout = holder.flagRightLayout;
        		}
        		if (showReminder) {
        			reminderImg = holder.reminderRightImg;
        			reminderLayout = holder.reminderRightLayout;
        		}
        		favoriteImg = holder.favoriteRightImg;
        		favoriteLayout = holder.favoriteRightLayout;
        	}
        	
        	if (activeDummyLayout != null)
        		activeDummyLayout.setMaxLinesCount(3);
        }
        
        // equals(null) is false, so when no mark panel is chosen both panels are hidden.
        if (!holder.leftDummyLayout.equals(activeDummyLayout)) {
        	holder.leftDummyLayout.setVisibility(View.GONE);
        }
        
        if (!holder.rightDummyLayout.equals(activeDummyLayout)) {
        	holder.rightDummyLayout.setVisibility(View.GONE);
        }
        
        // A reminder image that is not in use has its animation stopped and its rotation reset to
        // 0, so a recycled view does not keep a mid-animation angle.
        if (!holder.reminderLeftImg.equals(reminderImg)) {
        	holder.reminderLeftLayout.setVisibility(View.GONE);
        	ViewAnimations.updateTarget(111, holder.reminderLeftImg, false, "user_msgs_fav_reminder", activity);
    		holder.reminderLeftImg.setPivotX(0);
    		holder.reminderLeftImg.setPivotY(0);
    		holder.reminderLeftImg.setRotation(0);
        }
        
        if (!holder.reminderRightImg.equals(reminderImg)) {
        	holder.reminderRightLayout.setVisibility(View.GONE);
        	ViewAnimations.updateTarget(111, holder.reminderRightImg, false, "user_msgs_fav_reminder", activity);
    		holder.reminderRightImg.setPivotX(0);
    		holder.reminderRightImg.setPivotY(0);
    		holder.reminderRightImg.setRotation(0);
        }
        
        if (!holder.flagLeftImg.equals(flagImg))
        	holder.flagLeftLayout.setVisibility(View.GONE);
        if (!holder.flagRightImg.equals(flagImg))
        	holder.flagRightLayout.setVisibility(View.GONE);
        
        // Only the chosen panel is shown, with the mark background drawn behind it.
        if (activeDummyLayout != null) {
        	activeDummyLayout.setVisibility(View.VISIBLE);
        	DrawableHelper.setBackground(activeDummyLayout, (NinePatchDrawable)ResourceUtils.loadDrawable(activity, R.mipmap.bg_mark_params));
        }
        
        ViewUtils.dpToPx(5.0f, activity);
        
        if (flagLayout != null && flagImg != null) {
        	// Colours 1 to 5 map to named flag images, and any other value, 0 included, maps to
        	// gray. Each drawable is copied through its constant state and mutated, so one view's
        	// changes do not reach the shared cached drawable.
        	String colorName;
        	switch (markColor) {
        		case 1:
        			colorName = "vmg_atton_blue";
        			break;
        		case 2:
        			colorName = "vmg_atton_black";
        			break;
        		case 3:
        			colorName = "vmg_atton_yellow";
        			break;
        		case 4:
        			colorName = "vmg_atton_red";
        			break;
        		case 5:
        			colorName = "vmg_atton_green";
        			break;
        		default:
        			colorName = "vmg_atton_gray";
        			break;
        	}
        	flagImg.setImageDrawable(ResourceUtils.getDrawable(String.format("$user_image;@drawable;vmg_empty_scale=4f;%s", 
        			colorName)).getConstantState().newDrawable().mutate());
        	DrawableHelper.setBackground(flagImg, null);
        	flagImg.setVisibility(View.VISIBLE);
        	flagImg.setTag(msg);
        	flagImg.setOnClickListener(onFavoriteClickListener);
        	flagLayout.setVisibility(View.VISIBLE);
        	flagLayout.setTag(msg);
        	flagLayout.setOnClickListener(onFavoriteClickListener);
        }
        
        if (reminderLayout != null && reminderImg != null) {
        	reminderLayout.setTag(msg);
        	reminderImg.setTag(msg);
        	// Only a due reminder (state 1) animates. State 0 shows the normal alarm image without
        	// animation, and -1 shows the inactive image.
        	boolean activeReminder = reminderState > 0;
    		reminderImg.setImageDrawable(ResourceUtils.getDrawable(String.format("$user_image;@drawable;vmg_empty_scale=4f;%s", 
    				reminderState >= 0 ? "vmg_alarm" : "vmg_alarm_inactive")).getConstantState().newDrawable().mutate());
    		DrawableHelper.setBackground(reminderImg, null);
    		if (activeReminder)
    			ViewAnimations.updateTarget(111, reminderImg, true, "user_msgs_fav_reminder", activity);
    		else {
    			ViewAnimations.updateTarget(111, reminderImg, false, "user_msgs_fav_reminder", activity);
        		reminderImg.setPivotX(0);
        		reminderImg.setPivotY(0);
        		reminderImg.setRotation(0);
    		}
        	reminderImg.setVisibility(View.VISIBLE);
        	reminderImg.setOnClickListener(onReminderClickListener);
        	reminderLayout.setVisibility(View.VISIBLE);
        	reminderLayout.setOnClickListener(onReminderClickListener);
        }
        
        // The favorite icon and its layout use the attachment click listener, with the message as
        // the tag.
        if (favoriteLayout != null && favoriteImg != null) {
        	favoriteImg.setVisibility(View.VISIBLE);
            favoriteLayout.setVisibility(View.VISIBLE);
            DrawableHelper.setBackground(favoriteImg, null);
            favoriteImg.setTag(msg);
        	favoriteImg.setOnClickListener(onAttachClickListener);
        	favoriteLayout.setTag(msg);
        	favoriteLayout.setOnClickListener(onAttachClickListener);
        }
        
        holder.attachmentsPanel.setPAD_V(ViewUtils.dpToPx(2.0f, activity));
        
        // После измерения панели вложений пересчитываем ширину её контейнера
        if (holder.attachmentsRelativeLayout != null && holder.attachmentsPanel != null) {
        	final RelativeLayout attachmentsRel = holder.attachmentsRelativeLayout;
        	final FixedLineNumberLayout attachmentsPanelRef = holder.attachmentsPanel;
        	final MessageItem itemCopy = msg;
        	
        	// The listener replaces any previous one on the reused panel and captures this bind's
        	// item. It reads availableWidth and attachmentWidth when the panel is measured, so it
        	// uses the attachmentWidth set later in this bind.
        	attachmentsPanelRef.setMeasuredListener(new FixedLineNumberLayout.MeasuredListener() {
				@Override
				public void onMeasured(View attachmentPanel) {
					if (attachmentPanel == null)
						return;
					
					if (attachmentPanel == attachmentsPanelRef) {
						applyAttachmentWidth(attachmentsRel, attachmentsPanelRef, itemCopy.availableWidth, itemCopy.attachmentWidth);
					}
				}
			});
        }
        
        // Cached results from an earlier bind; the quote fields may be replaced below by values
        // parsed from the markup.
        MessageItem item = msg;
        SpannableStringBuilder text = item.cachedText;
        SpannableStringBuilder quoteText = item.cachedQuoteText;
        Element quoteAuthor = item.quoteAuthor;
        ElementId quoteMsgId = item.quoteMessageId;
        int quoteTimestamp = item.quoteTimestamp;
        
        // Разбираем текст сообщения, если он ещё не закеширован
        if (text == null) {
        	
        	String html = item.text;
        	
        	final HashSet<String> imgTags = new HashSet<String>();
            final ArrayList<String> imgUrls = new ArrayList<String>();
        	
        	// Blocked messages get a styled notice line in the markup ahead of the message text.
        	if (item.isBlocked()) {
        		html = "[i][u][size=70%][color=#a00000]Заблокировано сервером[/color][/size][/u][/i]\r\n" + html;
        	}
        	
        	// Only the first quote block is handled; do/while(false) lets any failed check break
        	// out and leave html as it was. For example, "hi [quote date=100]old[/quote] x" yields
        	// html "hi  x", quoteHtml "old" and a quote timestamp of 100.
        	if (quoteText == null) {
        		// Форматируем цитату
        		do {
	    			int openTagStart = html.indexOf("[quote ");
	    			if (openTagStart < 0)
	    				break;
	    			int closeTagStart = html.indexOf("[/quote]", openTagStart);
	    			if (closeTagStart <= 0)
	    				break;
	    			int openTagEnd = html.indexOf("]", openTagStart);
	    			if (openTagEnd >= closeTagStart)
	    				break;
	    			String quoteHtml = html.substring(openTagEnd + 1, closeTagStart);
	    			String tagBody = html.substring(openTagStart + "[quote ".length(), openTagEnd);
	    			html = html.substring(0, openTagStart) + html.substring(closeTagStart + "[/quote]".length());
	    			// Разбираем тэг цитирования на параметры
	    			{
	    				// Attributes are separated by ';'. msgid is accepted when both id parts
	    				// are non-negative, sender needs a positive ownerId, and date falls back
	    				// to -1 when it cannot be parsed.
	    				tagBody = StringUtils.unescape(tagBody);
	    				StringUtils.LineReader reader = new StringUtils.LineReader(tagBody);
	    				while (!reader.isEnd()) {
	    					String attr = reader.readUntil(";");
	    					if (attr.length() > 0) {
	    						if (attr.startsWith("msgid=")) {
	    							ElementId theId = Element.parseId(attr.replace("msgid=", "")); 
	    							if (theId.ownerId >= 0 && theId.id >= 0)
	    								quoteMsgId = theId;
	    						}
	    						else if (attr.startsWith("sender=")) {
	    							ElementId theId = Element.parseId(attr.replace("sender=", ""));
	    							if (theId.ownerId > 0 && theId.id >= 0)
	    								quoteAuthor = ContactInfoFactory.getElement(theId.id, theId.ownerId);
	    						} else if (attr.startsWith("date=")) {
	    							quoteTimestamp = StringUtils.parseInt(attr.replace("date=", ""), -1);
	    						}
	    					}
	    				}
	    			}
	    			// A files block at the end of a quote is replaced by a short italic label,
	    			// singular for one file and plural for more. A line break is added only when
	    			// quote text comes before the block.
	    			if (quoteHtml.endsWith("[/files_json]")) {
	    				int filesJsonStart = quoteHtml.lastIndexOf("[files_json]");
	    				if (filesJsonStart >= 0) {
	    					String sub = quoteHtml.substring(0, filesJsonStart);
	    					// Текст о файлах начинается с новой строки
	    					if (filesJsonStart > 0)
	    						sub += "\r\n";
	    					int jsonOffset = filesJsonStart + "[files_json]".length();
	    					JSONObject json = JsonUtils.parseObject(quoteHtml.substring(jsonOffset, quoteHtml.length() - "[/files_json]".length()).trim());
	    					JSONArray filesArray = null;
	    					// Заменяем json текстовой пометкой о файлах
	    					String filesHtml = "";
	    					if (json != null) {
	    						filesArray = JsonUtils.getArray(json, "files", null);
	    						if (filesArray != null && filesArray.length() > 0) {
	    							filesHtml = filesArray.length() == 1 ? "[i]Файл[/i]" : "[i]Файлы[/i]";
	    						}
	    					}
	    					quoteHtml = sub + filesHtml;
	    				}
	    			}
	    			// Formatted at the quote view's current text size; images are limited to half
	    			// the image area in each dimension, for example 391px when imageAreaWidth is
	    			// 783. Images that are not loaded yet are added to imgTags.
	    			final float textSize = holder.quoteTextValue.getTextSize();
	    			CharSequence quoteBuilder = 
	    					StringUtils.formatMarkup
		    				(quoteHtml, 
		    				textSize, 
		    				imgTags,
		    				imageAreaWidth / 2,
		    				imageAreaWidth / 2,
		    				null, 
		    				null,
		    				-1,
		    				holder.quoteTextValue.getPaint(), 
		    				true);
	    			if (quoteBuilder instanceof SpannableStringBuilder) {
	    				quoteText = (SpannableStringBuilder)quoteBuilder;
	    			} else
	    				quoteText = new SpannableStringBuilder(quoteBuilder);
	    			// Цитату с незагруженными изображениями не кешируем
	    			if (imgTags.size() > 0) {
	    				item.cachedQuoteText = null;
    					item.quoteTimestamp = -1;
    					item.quoteAuthor = null;
    					item.quoteMessageId = null;
    				} else {
	    				item.cachedQuoteText = quoteText;
    					item.quoteTimestamp = quoteTimestamp;
    					item.quoteAuthor = quoteAuthor;
    					item.quoteMessageId = quoteMsgId;
	    			}
        		} while (false);
        	} else {
        		// Цитата уже закеширована: вырезаем её разметку из текста
        		int openTagStart = html.indexOf("[quote ");
        		int closeTagStart = openTagStart < 0 ? -1 : html.indexOf("[/quote]", openTagStart);
        		if (closeTagStart > 0)
        			html = html.substring(0, openTagStart) + html.substring(closeTagStart + "[/quote]".length());
        	}
        	
            // Разбираем прикреплённые файлы
        	ArrayList<Attachment> newFileAttachments = null;
        	// Данные о файлах могут быть только в конце текста
        	if (html.endsWith("[/files_json]")) {
        		int filesJsonStart = html.lastIndexOf("[files_json]");
        		if (filesJsonStart >= 0) {
        			JSONObject json = JsonUtils.parseObject(html.substring(filesJsonStart + "[files_json]".length(), html.length() - "[/files_json]".length()).trim());
        			if (json != null) {
        				JSONArray filesArray = JsonUtils.getArray(json, "files", null);
        				if (filesArray != null) {
	        				int i = 0;
	        				try {
	            				for (; i < filesArray.length(); ++i) {
	            					final JSONObject fileItem = filesArray.getJSONObject(i);
			        				if (fileItem != null) {
			        					String extension = JsonUtils.optString(fileItem, "file_ext", "");
			        					int size = JsonUtils.getInt(fileItem, "file_size", 0);
			        					String url = JsonUtils.optString(fileItem, "file_url", "");
			        					String urlAlt = JsonUtils.optString(fileItem, "file_info_url", "");
			        					String name = JsonUtils.optString(fileItem, "file_name", "");
			        					String deleteString = JsonUtils.optString(fileItem, "file_delete", "");
			        					if ((url.length() == 0 && urlAlt.length() == 0) || name.length() == 0)
			        						continue;
			        					
			        					Attachment attachment = new Attachment();
			        					attachment.name = name;
			        					attachment.url = url;
			        					attachment.infoUrl = urlAlt;
			        					attachment.size = size;
			        					attachment.extension = extension;
			        					attachment.deleteFlag = deleteString;
			        					
			        					if (newFileAttachments == null)
			        						newFileAttachments = new ArrayList<Attachment>();
			        					newFileAttachments.add(attachment);
			        				}
	            				}
							} catch (Exception e) {
								// Разбор прекращается на первом некорректном элементе
							}
        				}
        			}
        			
        			// Вырезаем данные о файлах из текста
        			if (filesJsonStart == 0) {
        				item.onlyAttachments = true;
        				html = "";
        			}
        			else if (filesJsonStart > 0) {
        				item.onlyAttachments = false;
        				html = String.format("%s", html.substring(0, filesJsonStart));
        			}
        		}
        	}
        	
        	// The name is passed to formatMarkup together with the message markup.
        	String receiverName = SenderFormatter.format(null, item.serId, item.numId);
        	
        	final float textSizePx = holder.msgText.getTextSize();
			CharSequence htmlOutput = StringUtils.formatMarkup(
        			html, 
        			textSizePx, 
        			imgTags, 
        			imageAreaWidth / 2,
        			imageAreaWidth / 2, 
        			imgUrls, 
        			receiverName,
        			-1,
        			holder.msgText.getPaint(), 
        			true);
            if (htmlOutput instanceof SpannableStringBuilder)
            	text = (SpannableStringBuilder)htmlOutput;
            else
            	text = new SpannableStringBuilder(htmlOutput);
            
            // Image URLs and attachments are copied into new lists only when found; an empty
            // result leaves any earlier list on the item in place.
            item.hasImages = imgUrls.size() > 0;
            if (imgUrls.size() > 0) {
            	item.imageUrls = new ArrayList<String>();
            	item.imageUrls.addAll(imgUrls);
            }
            if (newFileAttachments != null && newFileAttachments.size() > 0) {
            	item.attachments = new ArrayList<Attachment>();
            	item.attachments.addAll(newFileAttachments);
            }
            
            // Сохраняем адреса всех найденных изображений
            storeImageUrls(item, imgUrls);
            
            // Текст с незагруженными изображениями не кешируем
            item.pendingImageCount = imgTags.size();
            if (imgTags.size() > 0)
            	item.cachedText = null;
            else
            	item.cachedText = text;
            
            this.pendingImageTags.addAll(imgTags);
        }
        
        // The quote section is shown only for non-empty quote text.
        final boolean haveContent = quoteText != null && quoteText.length() > 0;
        
        Drawable clockImg = null;
        
    	// Отображаем сообщение, на которое ответили
        if (holder.quoteView != null) {
	    	if (haveContent) {
	    		// Quote text and time are drawn at 90% of the normal and small text sizes.
	    		final float textSize = 0.9f * DeviceScale.getTextSize();
	    		float dateTextSize = 0.9f * DeviceScale.getSmallTextSize();
	    		int textColor = Palette.TEXT_COLOR;
	    		if (holder.quoteTextValue != null) {
	    	    	ViewUtils.applyFont(holder.quoteTextValue, null);
	        		ViewUtils.setTextSize(holder.quoteTextValue, textSize);
	        		holder.quoteTextValue.setLinkTextColor(Color.parseColor("#002880"));
	        		holder.quoteTextValue.setTextColor(textColor);
	        		holder.quoteTextValue.setText(quoteText);
	        	}
	    		if (holder.quoteSenderName != null && quoteAuthor != null) {
	    			ViewUtils.applyFont(holder.quoteSenderName, null);
	    			holder.quoteSenderName.setTypeface(holder.quoteSenderName.getTypeface(), Typeface.BOLD);
	        		ViewUtils.setTextSize(holder.quoteSenderName, textSize); 
	        		Common.checkNotNull(quoteAuthor);
	        		holder.quoteSenderName.setText(quoteAuthor.getName());
	        		holder.quoteSenderName.setTextColor(textColor);
	        		
	        		if (this.onSenderClickListener != null) {
	        			if (holder.quoteTopLine != null) {
	        				// quoteRef gives a MessageRef tag, or null when no quoted message id
	        				// was parsed. The sender click listener reads this tag.
	        				holder.quoteTopLine.setTag(quoteRef(quoteMsgId, quoteTimestamp));
	        				holder.quoteTopLine.setOnClickListener(this.onSenderClickListener);
	        			}
	        			holder.quoteSenderName.setTag(quoteRef(quoteMsgId, quoteTimestamp));
	        			holder.quoteSenderName.setOnClickListener(this.onSenderClickListener);
	        		} else {
	        			if (holder.quoteTopLine != null) {
	        				holder.quoteTopLine.setTag(null);
	        				holder.quoteTopLine.setOnClickListener(null);
	        			}
	        			holder.quoteSenderName.setTag(null);
	        			holder.quoteSenderName.setOnClickListener(null);
	        		}
	        	} else if (holder.quoteSenderName != null) {
	        		if (holder.quoteTopLine != null) {
	        			holder.quoteTopLine.setTag(null);
	        			holder.quoteTopLine.setOnClickListener(null);
	        		}
	        		holder.quoteSenderName.setText("");
	        		holder.quoteSenderName.setTag(null);
	        		holder.quoteSenderName.setOnClickListener(null);
	        	}
	    		// The quote time is shown only for a positive timestamp. It is clickable only when
	    		// the quote author is known.
	    		if (holder.quoteTimeValue != null && quoteTimestamp > 0) {
	    			ViewUtils.applyFont(holder.quoteTimeValue, null);
	    			ViewUtils.setTextSize(holder.quoteTimeValue, dateTextSize);
	        		holder.quoteTimeValue.setTextColor(textColor);
	        		String timeString = StringUtils.formatQuoteTime(item.timeMode, quoteTimestamp);
	        		holder.quoteTimeValue.setText(timeString);
	        		if (quoteAuthor != null) {
	        			holder.quoteTimeValue.setTag(quoteRef(quoteMsgId, quoteTimestamp));
		        		holder.quoteTimeValue.setOnClickListener(this.onSenderClickListener);
	        		} else {
	        			holder.quoteTimeValue.setTag(null);
		        		holder.quoteTimeValue.setOnClickListener(null);
	        		}
	        	} else if (holder.quoteTimeValue != null) {
	        		holder.quoteTimeValue.setText("");
	        		holder.quoteTimeValue.setTag(null);
	        		holder.quoteTimeValue.setOnClickListener(null);
	        	}
	    	}
	    	
	        // Without a quote, the tags and listeners are cleared so a recycled row does not keep
	        // the previous message's quote target.
	        if (haveContent) {
	        	holder.quoteView.setTag(quoteRef(quoteMsgId, quoteTimestamp));
	        	if (holder.quoteTextValue != null)
	        		holder.quoteTextValue.setTag(quoteRef(quoteMsgId, quoteTimestamp));
	        } else {
	        	if (holder.quoteTextValue != null)
	        		holder.quoteTextValue.setTag(null);
	        	holder.quoteView.setTag(null);
	        }
			
			if (haveContent) {
				holder.quoteView.setOnClickListener(this.onSenderClickListener);
	            if (holder.quoteTextValue != null)
	            	holder.quoteTextValue.setOnClickListener(this.onSenderClickListener);
			} else {
				holder.quoteView.setOnClickListener(null);
	            if (holder.quoteTextValue != null)
	            	holder.quoteTextValue.setOnClickListener(null);
			}
	        
			holder.quoteView.setVisibility(haveContent ? View.VISIBLE : View.GONE);
        }
        
    	// РАБОТА СО СТАТУСОМ СООБЩЕНИЙ
        
        holder.msgText.setText(text);
        ViewUtils.refreshText(holder.msgText);
        
        // The time is prefixed with two spaces, and a trailing space is added when a status icon
        // follows it: a time string T becomes "  T ".
        String dateString = "  " + item.formatTime(false);
        boolean addMargin = needsStatusIcon(item);
        if (addMargin)
			dateString += " ";
        SpannableStringBuilder builder = new SpannableStringBuilder(
				dateString);
        final int postfixTextSizePx = ViewUtils.spToPx(DeviceScale.getSmallTextSize(), activity);
        // EXCLUSIVE_INCLUSIVE makes text appended at the end also take the small size.
        builder.setSpan(
        		new AbsoluteSizeSpan(postfixTextSizePx), 0, dateString.length(),
        		Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        
        Drawable statusImg = null;
        float statusScale = 0.2f;
        boolean statusAnimation = false;
        // Status drawables are copied and given the shared icon size. The sending clock animates
        // for messages that are sending, or that have a negative deliveryState and are not
        // blocked, but never for ignored messages.
        if (addMargin) {
            if (this.statusIconWidth < 0)
            	this.statusIconWidth = (int)ResourceUtils.scaleSize(statusScale, true);
            if (this.statusIconHeight < 0)
            	this.statusIconHeight = (int)ResourceUtils.scaleSize(statusScale, false);
            statusImg = ResourceUtils.getDrawable(item.getStatusIcon());
            if (statusImg != null) {
            	statusImg = statusImg.getConstantState().newDrawable().mutate();
            	statusImg.setBounds(0, 0, statusIconWidth, statusIconHeight);
            }
            if (item.isIgnored()) {
            	statusAnimation = false;
            } else {
	            statusAnimation = item.isSending()
            		|| (item.deliveryState < 0 && !item.isBlocked());
	            if (statusAnimation) {
	            	clockImg = ResourceUtils.getDrawable("@drawable;vmg_status_message_sending");
	            	if (clockImg != null) {
		            	clockImg = clockImg.getConstantState().newDrawable().mutate();
		            	clockImg.setBounds(0, 0, statusIconWidth, statusIconHeight);
	            	}
	            }
            }
        }
        
        boolean expanded = item.expanded;
        int lineCount = item.lineCount;
        
        boolean haveImages = false;
        if (item.imageUrls != null && item.imageUrls.size() > 0)
        	haveImages = true;
        
        boolean haveAttachments = false;
        if (item.onlyAttachments || (item.attachments != null && item.attachments.size() > 0))
        	haveAttachments = true;
        
        boolean collapse;
        if (expanded) {
        	collapse = false;
        } else {
	        // Lines are counted once at the current text width and stored on the item.
	        if (lineCount < 0) {
	        	// для оптимизации мы вычисляем нужное количество строк лишь раз
	        	lineCount = ViewUtils.countLines(text, holder.msgText.getPaint(), newTextWidth);
	        	item.lineCount = lineCount;
	        	// The single-line width is kept only for messages that have neither images nor
	        	// attachments; otherwise it is -1.
	        	if (lineCount == 1) {
	            	// Ширина единственной строки нужна только для сообщений без изображений и вложений
	            	if (haveImages || haveAttachments)
	            		item.singleLineWidth = -1;
	            	else
	            		item.singleLineWidth = ViewUtils.measureLineWidth(text, holder.msgText.getPaint());
	            }
	        }
        	
        	final int extraMaxLines = 15;
	        
	        // Text of 15 lines or more becomes collapsible and starts collapsed; for example 20
	        // lines show as 10 with a more button, while 14 lines show in full. expanded and
	        // showFull both override the collapse.
	        if (lineCount >= extraMaxLines) {
	        	item.collapsible = true;
	        	collapse = true;
	        } else {
	        	collapse = false;
	        }
        }
        
        // A short single line adds 5dp to the content's right padding: at density 3 a 300px line
        // fits because 300+15 ≤ 804, so tailSize grows from 21 to 36. newTextWidth stays the same.
        if (lineCount == 1 && item.singleLineWidth > 0) {
        	int extraSpacing = ViewUtils.dpToPx(5.0f, activity);
        	// только если строка короткая
    		if (item.singleLineWidth + extraSpacing <= newTextWidth)
    			tailSize += extraSpacing;
        }
        if (holder.contentMainLayout != null)
        	holder.contentMainLayout.setPadding(0, 0, tailSize, 0);
        
        if (item.showFull) {
        	collapse = false;
        }
        
        // Collapsed text shows 1 to 10 lines; otherwise the line count is not limited.
        if (collapse) {
        	holder.msgText.setMinLines(1);
        	holder.msgText.setMaxLines(10);
        } else {
        	holder.msgText.setMinLines(0);
        	holder.msgText.setMaxLines(Integer.MAX_VALUE);
        }
        
        int moreBtnSize = 0;
        
    	// A negative top margin equal to the icon height pulls the more button up over the
    	// bubble's bottom edge. The icon is rotated 180 degrees while expanded and 0 while
    	// collapsed.
    	if (holder.moreImgLayout != null) {
    		holder.moreImgLayout.setVisibility(item.collapsible ? View.VISIBLE : View.GONE);
    		
    		if (holder.moreImg != null && item.collapsible) {
	        	int moreBubbleTopPadding = ViewUtils.dpToPx(2.0f, activity);
	        	
	        	if (cachedMoreImageHeight < 0) {
	        		holder.moreImg.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	        		cachedMoreImageHeight = holder.moreImg.getMeasuredHeight();
	        	}
	    		
	        	ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
	        	        ViewGroup.LayoutParams.MATCH_PARENT,
	        	        ViewGroup.LayoutParams.WRAP_CONTENT));
	        	
	        	params.setMargins(0, -cachedMoreImageHeight, 0, 0);
	        	
	        	holder.moreImgLayout.setLayoutParams(params);
	        	holder.moreImgLayout.setPadding(holder.moreImgLayout.getPaddingLeft(), moreBubbleTopPadding, holder.moreImgLayout.getPaddingRight(), holder.moreImgLayout.getPaddingBottom());
	        	moreBtnSize = cachedMoreImageHeight + moreBubbleTopPadding;
	    		
	    		holder.moreImg.setRotation(collapse ? 0 : 180);
    		}
    		
    		final TextView msgView = holder.msgText;
    		final ImageView moreImgView = holder.moreImg;
    		final MessageItem itemRef = item;
    		
	        // Toggles the same line limits as the bind itself, clears showFull and posts the
	        // change with dialogId so the dialog can react. A row whose message is not collapsible
	        // ignores the click.
	        holder.moreImgLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (v == null)
						return;
					
					if (!itemRef.collapsible)
						return;
					
					boolean old = itemRef.expanded;
					if (msgView != null) {
						if (old) {
							msgView.setMinLines(1);
					        msgView.setMaxLines(10);
						} else {
							msgView.setMinLines(0);
					        msgView.setMaxLines(Integer.MAX_VALUE);
						}
					}
					itemRef.expanded = !old;
					itemRef.showFull = false;
					if (moreImgView != null)
						moreImgView.setRotation(itemRef.expanded ? 180 : 0);
					HandlerQueue.post(142, 2, dialogId, itemRef);
				}
			});
        }
        
        // Text-only messages draw the time and status as a postfix inside the text view; messages
        // with attachments use the separate time row instead.
        boolean textOnly = !haveAttachments;
		holder.msgText.setSelected(false);
        holder.msgText.setVisibility(item.onlyAttachments ? View.GONE : View.VISIBLE);
        holder.msgText.resetPostfix();
        holder.msgText.setMaxAvailableWidth(newTextWidth);
        holder.msgText.setCorrespondingMsgItem(item);
        holder.msgText.setMoreBtnSize(moreBtnSize);
        if (textOnly) {
        	holder.msgText.setPostfixTextSize(postfixTextSizePx);
        	holder.msgText.setPostfixTextColor("#ACB5DD");
            holder.msgText.setPostfixText(builder);
            holder.msgText.setStatusImages(statusImg, statusIconWidth, statusIconHeight, clockImg, statusAnimation);
        }
        else
        	holder.msgText.clearPostfix();
        // Applied after all the postfix setters above, and after resetPostfix cleared the previous
        // message's postfix.
        holder.msgText.applyPostfix();
        
        if (holder.msgText.getLayout() != null)
        	Logger.warn("FIRSTLINE", "lay not null");
        
        holder.msgText.setLinksClickable(true);
        // Any link selection left by another row is cleared on every bind.
        clearSelection();
		
        final OnLongClickListener longClick = longClickListener;
        
        // Maps the touch point to a character offset and finds the URL spans at that offset. When
        // several spans overlap there, the one whose horizontal range covers the touch is taken; a
        // span whose end lies left of its start, or at 0, counts as hit anywhere right of its
        // start.
        holder.msgText.setMovementMethod(LinkMovementHelper.create(activity, new LinkMovementHelper.LinkListener() {
			@Override
			public void onLinkEvent(LinkMovementHelper.LinkInfo info, boolean isLongPress) {
				if (info == null)
					return;
				
				float x = info.screenX;
				float y = info.screenY;
				
				Rect ownRect = new Rect();
				info.textView.getGlobalVisibleRect(ownRect);
				int xInt = (int)x;
				int yInt = (int)y;
				float touchX = info.touchX;
				int touchY = (int) info.touchY;
				int uX = (int) touchX - info.textView.getTotalPaddingLeft();
				int translatedY = touchY - info.textView.getTotalPaddingTop();
				float unpaddedX = touchX - info.textView.getTotalPaddingLeft() * 1.0f;
				uX += info.textView.getScrollX();
				translatedY += info.textView.getScrollY();	
				unpaddedX += info.textView.getScrollX() * 1.0f;
				Layout layout = info.textView.getLayout();
				int line = layout.getLineForVertical(translatedY);
				int off = layout.getOffsetForHorizontal(line, unpaddedX);
				URLSpan[] hyperlinkSpans = info.spannable.getSpans(off, off,
						URLSpan.class);
				if (hyperlinkSpans.length != 0) {
					boolean userWantsExactSpan = hyperlinkSpans.length > 1;
					URLSpan hyperlinkSpan = null;
					for (int i = 0; i < hyperlinkSpans.length; ++i) {
						URLSpan candidate = hyperlinkSpans[i];
						final int start = info.spannable.getSpanStart(candidate);
						if (start > off)
							continue;
						final int end = info.spannable.getSpanEnd(candidate);
						if (end < off)
							continue;
						boolean hitsXLimit;
						if (userWantsExactSpan) {
							final double startX = layout.getPrimaryHorizontal(start);
							final double endX = layout.getPrimaryHorizontal(end);
							if (endX <= 0 || endX < startX) {
								hitsXLimit = uX >= startX;
							} else {
								hitsXLimit = uX >= startX && uX < endX;
							}
						} else {
							hitsXLimit = true;
						}
						if (hitsXLimit) {
							hyperlinkSpan = candidate;
							break;
						}
					}
					String url = null;
					if (hyperlinkSpan != null) {
						url = hyperlinkSpan.getURL();
						// URLs that start with the prefix literal or that LinkUtils.isInternal
						// recognises are passed on unchanged; all other URLs go through
						// UrlUtils.normalize.
						if ((url != null && !url.startsWith("TalvovanAppUrlPrefix")) && !LinkUtils.isInternal(url)) {
							url = UrlUtils.normalize(url);
						}
					}
					
					if (selection != null && selection.text != null) {
						Selection.setSelection(selection.text, 0, 0);
						selection.text = null;
					}
					
					// A long press selects the range of the last span found at the offset and
					// opens the link menu. A tap opens the link. A long press away from any link
					// is passed to the row's long-click handler.
					if (isLongPress) {							
						int start = info.spannable.getSpanStart(hyperlinkSpans[hyperlinkSpans.length - 1]);
						int end = info.spannable.getSpanEnd(hyperlinkSpans[hyperlinkSpans.length - 1]);
						Selection.setSelection(info.spannable, start, end);
						selection.text = info.spannable;
						Navigator.openWithMenu(url, activity, info.textView, xInt, yInt);
					} else {
						Navigator.open(url, activity, info.textView, xInt, yInt, false);
					}
				} else {
					if (selection != null && selection.text != null) {
						Selection.setSelection(selection.text, 0, 0);
						selection.text = null;
					}
					if (isLongPress && longClick != null) {
						longClick.onLongClick(null);
					}
				}
			}
        }));
        holder.msgText.setFocusable(true);
		holder.msgText.setLinkTextColor(Color.parseColor("#002880"));
		
		// The date header is shown only for items flagged showDate; its layout is hidden
		// otherwise.
		if (item.showDate) {

			ViewUtils.applyFont(holder.dateView, activity);
			ViewUtils.setTextSize(holder.dateView, DeviceScale.getMessageDateSize());
			holder.dateView.setText(item.formatTime(true));
			ViewUtils.applyDateStyle(holder.dateView, activity);
			holder.dateView.setVisibility(View.VISIBLE);
		}
		holder.dateLayout.setVisibility(item.showDate ? View.VISIBLE : View.GONE);

		// New, pinned or marked messages get a light green background, unless they are ignored.
		boolean highlighted = !item.isIgnored() && (item.isNew()
				|| item.isPinned() || item.isMarked());
		if (highlighted) {
			holder.mainLayout.setBackgroundColor(Color
					.parseColor("#E9FCEB"));
		} else {
			holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
		}

		if (holder.infoBgLayout != null)
			holder.infoBgLayout.setBackgroundColor(Color.TRANSPARENT);
		
		// Forwarded messages show the original author's avatar, name and date. The header's
		// measured width, limited by availableWidth, becomes the starting width for the
		// attachments.
		int originalAuthorWidth = 0;
		if (holder.originalAuthorLayout != null && holder.originalAuthorImg != null && holder.originalAuthorName != null && holder.originalSendDate != null) {
			boolean originalHeader = item.isForwarded();
			holder.originalAuthorLayout.setVisibility(originalHeader ? View.VISIBLE : View.GONE);
			
			if (originalHeader) {
				Common.checkNotNull(item.originalAuthor);
				
				Drawable avatar = FolderIcons.contactIcon((ContactInfo)item.originalAuthor, true);
				
				holder.originalAuthorImg.setImageDrawable(avatar);
				final MessageItem itemForClick = item;
				holder.originalAuthorImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BaseActivity.openInfo(activity, itemForClick.originalAuthor);
					}
				});
				
				ViewUtils.applyFont(holder.originalAuthorName, activity);
				ViewUtils.setTextSize(holder.originalAuthorName, DeviceScale.getAuthorTextSize());
				holder.originalAuthorName.setText(item.originalAuthor.getName());
				
				ViewUtils.applyFont(holder.originalSendDate, activity);
				ViewUtils.setTextSize(holder.originalSendDate, DeviceScale.getSmallTextSize());
				holder.originalSendDate.setText(StringUtils.formatDate(item.originalDate, false, false));
				
				holder.originalAuthorLayout.measure(
						ViewGroup.LayoutParams.WRAP_CONTENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT);
				
				int measuredWidth = holder.originalAuthorLayout.getMeasuredWidth();
				
				originalAuthorWidth = applyLayoutWidth(holder.originalAuthorLayout, item.availableWidth, measuredWidth);
			}
		}
		
		// Each attachment view is measured unconstrained to find both the widest and the last
		// width. A long click on an attachment performs a click on the row's menu icon.
		resetAttachments(holder.attachmentsRelativeLayout, holder.attachmentsPanel);
		int finalAttachmentWidth = originalAuthorWidth;
		int maxAttachmentWidth;
		int lastAttachmentWidth;
		
		if (item.attachments != null && item.attachments.size() > 0) {
			maxAttachmentWidth = -1;
			int addedCount = 0;
			lastAttachmentWidth = 0;
			for (int i = 0; i < item.attachments.size(); ++i) {
				Attachment a = item.attachments.get(i);
				if (a == null)
					continue;
				
				View f = createAttachmentView(activity, a, new OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						if (contextMenu != null) {
							contextMenu.performClick();
							return true;
						}
						return false;
					}
				}, addedCount > 0);
				if (f == null)
					continue;
				f.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				lastAttachmentWidth = f.getMeasuredWidth();
				if (lastAttachmentWidth > maxAttachmentWidth)
					maxAttachmentWidth = lastAttachmentWidth;
				holder.attachmentsPanel.addView(f);
				addedCount++;
			}
			
			// The final width is the larger of the forwarded header width and the widest
			// attachment.
			if (maxAttachmentWidth > finalAttachmentWidth)
				finalAttachmentWidth = maxAttachmentWidth;
			
			if (addedCount > 0) {
				holder.attachmentsPanel.setVisibility(View.VISIBLE);		
				applyAttachmentWidth(holder.attachmentsRelativeLayout, holder.attachmentsPanel, newTextWidth, finalAttachmentWidth);
			}
		} else {
			maxAttachmentWidth = -1;
			lastAttachmentWidth = 0;
		}
		
		// Stored for the panel's measured listener and for the time-row check below.
		item.attachmentWidth = finalAttachmentWidth;
		
		// The time row sits beside the last attachment (negative top margin) when it fits, and on
		// its own line (margin 0) when it does not. Example: text width 804, widest attachment
		// 500, one line, and 500+150 < 804 overlaps it and widens attachmentWidth to 650. With
		// several lines, min(804,500)-500 = 0 < 150 puts it on its own line.
		holder.attachTimeStatus.setVisibility(textOnly ? View.GONE : View.VISIBLE);
		if (!textOnly) {
			holder.attachTimeText.setTypeface(holder.msgText.getTypeface());
			holder.attachTimeText.setText(builder);
			holder.attachTimeText.setTextColor(Color.parseColor("#ACB5DD"));
			
			if (statusImg != null || (clockImg != null && statusAnimation)) {
				ViewUtils.setSize(holder.attachStatusImg, statusIconWidth, statusIconHeight);
				if (statusAnimation) {
					holder.attachStatusImg.setImageDrawable(clockImg);
					ViewAnimations.updateTarget(555, holder.attachStatusImg, true, "msg.getstatus", activity);
				} else {
					
					ViewAnimations.updateTarget(555, holder.attachStatusImg, false, "msg.getstatus", activity);
		    		holder.attachStatusImg.setPivotX(0);
		    		holder.attachStatusImg.setPivotY(0);
		    		holder.attachStatusImg.setRotation(0);
		    		
					holder.attachStatusImg.setImageDrawable(statusImg);
				}
				holder.attachStatusImg.setVisibility(View.VISIBLE);
			} else
				holder.attachStatusImg.setVisibility(View.GONE);
			
			holder.attachTimeStatus.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			
			int timeStatusWidth = holder.attachTimeStatus.getMeasuredWidth();
			int measuredHeight = holder.attachTimeStatus.getMeasuredHeight();
			int topMargin;
			// Attachments are at least as wide as the text area, so only the last attachment's
			// width decides whether the time fits next to it.
			if (maxAttachmentWidth >= newTextWidth) {
				// Время помещается рядом с последним вложением только если хватает ширины
				if (lastAttachmentWidth + timeStatusWidth > newTextWidth)
					topMargin = 0;
				else
					topMargin = -measuredHeight;
				timeStatusWidth = 0;
			}
			else if (item.getTextLineCount() == 1) {
				// Однострочное сообщение
				int totalWidth = lastAttachmentWidth + timeStatusWidth;
				if (totalWidth < newTextWidth) {
					topMargin = -measuredHeight;
					if (totalWidth > item.attachmentWidth)
						item.attachmentWidth = totalWidth;
				}
				else {
					topMargin = 0;
					timeStatusWidth = 0;
				}
			} else {
				// Минимальная ширина
				int minimalWidthToUse = Math.min(newTextWidth, maxAttachmentWidth);
				if (minimalWidthToUse - lastAttachmentWidth < timeStatusWidth)
					topMargin = 0;
				else
					topMargin = -measuredHeight;
				timeStatusWidth = 0;
			}
			
			// timeStatusWidth stays positive only in the one-line overlap case. Only then is the
			// container widened to the enlarged attachmentWidth.
			if (timeStatusWidth > 0)
				applyAttachmentWidth(holder.attachmentsRelativeLayout, holder.attachmentsPanel, newTextWidth, item.attachmentWidth);
			
			ViewGroup.MarginLayoutParams params = (RelativeLayout.LayoutParams) holder.attachTimeStatus.getLayoutParams();
			if (params != null) {
				params.setMargins(0, topMargin, 0, 0);
				holder.attachTimeStatus.setLayoutParams(params);
			}
		}
		// Relayout is requested after all size changes, and any search highlight left from an
		// earlier bind is cleared.
		holder.totalLayout.requestLayout();
		clearHighlights();
		
        return layout;
    }
    
    /**
     * Removes every stored background span from its spannable, skipping entries with a null key or
     * value, and then empties the map.
     */
    public void clearHighlights() {
    	if (highlightSpans == null)
    		return;
    	
    	Iterator<Entry<Spannable, BackgroundColorSpan>> iterator = highlightSpans.entrySet().iterator();
    	while (iterator.hasNext()) {
    		Entry<Spannable, BackgroundColorSpan> pair = iterator.next();
    		Spannable spannable = pair.getKey();
    		if (spannable == null)
    			continue;
    		BackgroundColorSpan span = pair.getValue();
    		if (span == null)
    			continue;
    		spannable.removeSpan(span);
    	}
    	highlightSpans.clear();
    }
    
    /**
     * Collapses the stored selection to offset 0 and forgets the spannable. Does nothing when
     * nothing is selected.
     */
    public void clearSelection() {
    	if (selection == null || selection.text == null)
    		return;
    	
    	Selection.setSelection(selection.text, 0, 0);
		
		selection.text = null;
    }
    
    /**
     * A null id gives a null tag, which leaves the click listener with no message to open.
     */
    private static MessageRef quoteRef(ElementId id, int timestamp) {
    	return id != null ? new MessageRef(id.ownerId, id.id, timestamp) : null;
    }
    
    /**
     * Does nothing when no refresh callback was given.
     */
    private void fireRefresh() {
    	if (refreshCallback != null)
    		refreshCallback.onRefresh();
    }
    
    /**
     * A mutable box shared by the link listeners and clearSelection, so each of them sees the
     * current selected spannable.
     */
    public static final class SelectionHolder {
    	Spannable text;
    }
}
