/*
 * Binds forum messages to recycled list rows. getView inflates a row once, keeps its child views
 * in a MsgViewHolder stored as the row's tag, then for each item sets the avatar and reposter
 * images, the date header, the bubble background, the highlight flags and the click listeners
 * before passing a computed text width to ForumMessage.bind. Two values are built along the way:
 * textWidth, which starts from availableWidth and shrinks by the avatar and bubble padding, and h,
 * a height floor added up from the icons and applied as the row's minimum height. Link selections
 * travel as CRLF-separated text through addLinesTo and joinLines. Image URL lists reported during
 * binding are kept as tagged text for getLinkText, and a one-shot pending click fires after the
 * next notifyDataSetChanged.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.animation.DrawableHelper;
import app.animation.Navigator;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.jalrotix.DeviceScale;
import app.marks.BaseFragment;
import model.Element;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.R;
import text.StringUtils;
import util.Logger;

import ru.talvovan.app_288000042592.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000042592.utils.FlowLayout;
import ru.talvovan.app_288000042592.utils.TextViewWithPostfix;

/**
 * List adapter for forum messages. Each row's height floor and its text width are derived here,
 * and the content itself is filled by ForumMessage.bind.
 */
public class ForumMsgAdapter extends ItemListAdapter{

    private final BaseActivity context;
	/**
	 * Held as the caller's list reference, so getCount and getItem see whatever the list holds at
	 * the time they are called.
	 */
	private ArrayList<ForumMessage> items;
	private LayoutInflater inflater;
	private View.OnClickListener onPostClick,onQuoteClick,onMenuClick;
	private View.OnClickListener onUserClick,onReplyClick, onAvatarClick;
	private View.OnClickListener onLinkClick;
	/**
	 * Initialised to -1 and not read or written anywhere else in this class.
	 */
	private int selectedPos = -1;
	private View.OnLongClickListener onAvatarLongClick;
	/**
	 * Keyed by a pair of ints; hasHighlight looks up both the thread pair and the message pair of
	 * each row here.
	 */
	private HashMap<Logger.ElementId, Logger.ElementId.PostHighlights> highlightMap;
	/**
	 * A single highlight set checked by isHighlighted against each row's groupId and messageId to
	 * pick the search-style bubble.
	 */
	private Logger.ElementId.PostHighlights highlights;
	private LoadingListener loadingListener;
	private View.OnClickListener onBodyClick;
	private BaseFragment textLinker;
	private MovementMethod movementMethod;
	private View.OnLongClickListener onBodyLongClick;
	/**
	 * Both fields are public and set from outside. availableWidth starts at 0, so it must be set
	 * before rows are bound, or every derived text width ends up negative.
	 */
	public ListView listView = null;
	public int availableWidth = 0;
	/**
	 * Computed once at class load from 25dp minus two ForumMessage margins, and subtracted from
	 * availableWidth at the start of every getView.
	 */
	private static int reposterInset = ViewUtils.dpToPx(25,null)-ForumMessage.avatarMargin-ForumMessage.reposterMargin;

	/**
	 * Height of the quote icon, measured the first time a row shows it and reused for every later
	 * row; -1 means not measured yet.
	 */
	private int menuHeight = -1;
	/**
	 * Five dp of padding above and below, added once to each row's height floor.
	 */
	public static int verticalPadding = ViewUtils.dpToPx(5,null)*2;

	/**
	 * Static, so all adapter instances share them. They are keyed by background resource id: the
	 * first map holds the bubble's left plus right nine-patch padding, the second holds half the
	 * left padding.
	 */
	public static HashMap<Integer,Integer> bubblePaddingCache = new HashMap<Integer,Integer>();
	public static HashMap<Integer,Integer> bubbleShiftCache = new HashMap<Integer,Integer>();
	/**
	 * Filled by the images listener and read by getLinkText; keyed by the same topic and message
	 * id pair the listener receives.
	 */
	private HashMap<Logger.ElementId,String> linkTexts = new HashMap<Logger.ElementId,String>();


	/**
	 * Shared with every bind call and grown by tags that bind leaves on contentTotalView; the
	 * constructor clears it.
	 */
	public HashSet<String> selectedLinks = new HashSet<String>();


	/**
	 * Adds each CRLF-separated line of the text to the set, which deduplicates it. Nothing happens
	 * when the set is null or the text is null or blank.
	 */
	public static void addLinesTo(HashSet<String> set, String lines)
	{
		if (set == null) return;
		if (lines == null || lines.trim().length() <= 0) return;

		StringUtils.LineReader lineReader = new StringUtils.LineReader(lines);



		// The only exit is a line that trims to empty, so a blank line in the middle of the text
		// ends reading and the lines after it are dropped.
		while (true)
		{
			String line = lineReader.readUntil("\r\n");
			if (line.trim().length() <= 0) break;
			set.add(line);
		}
	}

	/**
	 * Does nothing when no listener was passed to the constructor.
	 */
	private void notifyLoading(boolean loading)
	{
		if (loadingListener != null)
			loadingListener.onLoadingChanged(loading);
	}

	/**
	 * True only when the map holds a non-empty highlight set for exactly this id pair; a null or
	 * empty map returns false without building a key.
	 */
	private boolean hasHighlight(int topicId, int messageId)
	{
		if (highlightMap == null) return false;
		if (highlightMap.size() == 0) return false;
		Logger.ElementId.PostHighlights highlights = highlightMap.get(new Logger.ElementId(topicId, messageId));
		return ((highlights != null) && (highlights.size() != 0));
	}

	/**
	 * The inverse of addLinesTo: each entry is written followed by CRLF, so {"a","b"} gives
	 * "a\r\nb\r\n". The order follows HashSet iteration and is not fixed. A null or empty set
	 * gives an empty string.
	 */
	public static String joinLines(HashSet<String> set)
	{
		StringBuilder sb = new StringBuilder();

		if (set != null)
		{
			if (set.size() > 0)
			{
				for (String line : set)
				{
					sb.append(String.format("%s\r\n", line));
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Reports a loading state; refreshItem sends it the item's importance whenever the item's
	 * state changes.
	 */
	public interface LoadingListener
	{
		void onLoadingChanged(boolean startLoading);
	}

	/**
	 * Created lazily in getView to open tapped URLs through Navigator.
	 */
	public interface LinkListener
	{
		void onLinkTapped(String url);
	}

	/**
	 * Lets bind report the image URLs it found for a topic and message pair, so getView can store
	 * them as tagged text.
	 */
	public interface ImagesListener
	{
		void onImagesReady(int topicId, int msgId, ArrayList<String> urls);
	}

	private LinkListener linkListener = null;
	private ImagesListener imagesListener = null;

	/**
	 * Stores the listeners, highlight data and text helpers used by every later getView, and gets
	 * the inflater from the activity.
	 */
	public ForumMsgAdapter(BaseActivity context, ArrayList<ForumMessage> items,
						   View.OnClickListener onUserClick,
                           View.OnClickListener onPostClick,
                           View.OnClickListener onMenuClick,
                           View.OnClickListener onQuoteClick,
						   View.OnClickListener onReplyClick,
						   View.OnClickListener onAvatarClick,
						   View.OnClickListener onLinkClick,
						   View.OnLongClickListener onAvatarLongClick,
						   Logger.ElementId.PostHighlights highlights,
						   HashMap<Logger.ElementId, Logger.ElementId.PostHighlights> highlightMap,
						   LoadingListener loadingListener,
						   View.OnClickListener onBodyClick,
						   View.OnLongClickListener onBodyLongClick,
						   MovementMethod movementMethod,
						   BaseFragment textLinker
	) {
            super(context, R.layout.one_forum_msg_layout);
		this.context = context;
		this.onUserClick = onUserClick;
        this.onPostClick = onPostClick;
        this.onMenuClick = onMenuClick;
        this.onQuoteClick = onQuoteClick;
		this.onReplyClick = onReplyClick;
		this.onAvatarClick = onAvatarClick;
		this.onLinkClick = onLinkClick;
		this.onAvatarLongClick = onAvatarLongClick;

		// selectedLinks is a new, empty field here, so this clear leaves it empty.
		selectedLinks.clear();
		this.items = items;
		this.highlights = highlights;
		this.highlightMap = highlightMap;
		this.loadingListener = loadingListener;
		this.onBodyClick = onBodyClick;
		this.onBodyLongClick = onBodyLongClick;
		this.movementMethod = movementMethod;
		this.textLinker = textLinker;

        inflater = BaseActivity.getInflater(context);
	}

    @Override
	public int getCount() {
		// Reads the caller's list directly, so the count changes as soon as the list does.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions are logged and return null instead of throwing; getView relies on
		// that null.
		if ((position < 0) || (position >= items.size()))
		{
			Logger.warn("OFMA",String.format("getItem !!! pos=%d size=%d",position,items.size()));
			return null;
		}

		return items.get(position);
	}

    @Override
	public boolean areAllItemsEnabled() {
		// Returning false makes ListView ask each position whether it is enabled, instead of
		// treating every row as clickable.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ForumMessage item = (ForumMessage)getItem(position);
		// A missing item leaves the recycled view untouched, and the warning is repeated only when
		// the position really is out of range.
		if (item == null)
		{
			if ((position < 0) || (position >= items.size()))
			{
				Logger.warn("OFMA",String.format("getItem=null !!! pos=%d size=%d",position,items.size()));
			}

			return convertView;
		}

		MsgViewHolder holder = null;

		View newView = convertView;

		// The child lookups run only when a row is first inflated. Recycled rows get them back
		// from the tag, so each convertView must come from this adapter and carry a MsgViewHolder.
		if (newView == null)
		{
			{
				newView = inflater.inflate(R.layout.one_forum_msg_layout, parent, false);

				ImageView userImage = (ImageView) newView.findViewById(R.id.oneForumMsgUserImage);

				RelativeLayout reposterLayout = (RelativeLayout) newView.findViewById(R.id.oneForumMsgReposterLayout);
				ImageView reposterImage = (ImageView) newView.findViewById(R.id.oneForumMsgReposterImage);
				ImageView repostIcon = (ImageView) newView.findViewById(R.id.oneForumMsgRepostIconImage);

				LinearLayout dateLayout = (LinearLayout) newView.findViewById(R.id.oneForumMsgDateLayout);
				LinearLayout mainLayout = (LinearLayout) newView.findViewById(R.id.oneForumMsgMainLayout);
				LinearLayout actualLayout = (LinearLayout) newView.findViewById(R.id.oneForumMsgActualLayout);
				LinearLayout lastLineLayout = (LinearLayout) newView.findViewById(R.id.oneForumMsgLastLineLayout);

				ImageView quoteImage =  (ImageView)newView.findViewById(R.id.oneForumMsgQuoteImg);

				TextView dateText = (TextView) newView.findViewById(R.id.oneForumMsgDate);

				LinearLayout contentTotalView = (LinearLayout) newView.findViewById(R.id.oneForumMsgContentTotalView);

				LinearLayout contentTopLine = (LinearLayout)newView.findViewById(R.id.oneForumMsgContentTopLine);
				TextView senderName = (TextView) newView.findViewById(R.id.oneForumMsgContentSenderName);
				ImageView appLinkImage = (ImageView)newView.findViewById(R.id.oneForumMsgContentImgTalvovanLink);
				ImageView pinnedImage = (ImageView)newView.findViewById(R.id.oneForumMsgContentImgPinned);
				ImageView favoriteImage = (ImageView)newView.findViewById(R.id.oneForumMsgContentImgFavorite);
				ImageView menuImage = (ImageView)newView.findViewById(R.id.oneForumMsgContentMenuImg);
				ImageView dummyMenu = (ImageView)newView.findViewById(R.id.oneForumMsgDummyMenu);
				ImageButton menuButton = (ImageButton) newView.findViewById(R.id.oneForumMsgContentMenuBtn);


				LinearLayout quoteView = (LinearLayout)newView.findViewById(R.id.oneForumMsgContentQuoteView);
				ImageView quoteLineImage =  (ImageView)newView.findViewById(R.id.oneForumMsgContentQuoteLineImg);

				LinearLayout quoteContent = (LinearLayout)newView.findViewById(R.id.oneForumMsgContentQuoteContent);

				LinearLayout quoteContentTopLine = (LinearLayout)newView.findViewById(R.id.oneForumMsgContentQuoteContentTopLine);

				TextView quoteSenderName = (TextView)newView.findViewById(R.id.oneForumMsgContentQuoteSenderName);
				TextView quoteTimeText = (TextView)newView.findViewById(R.id.oneForumMsgContentQuoteTimeValue);
				TextView quoteText = (TextView)newView.findViewById(R.id.oneForumMsgContentQuoteTextValue);
				FlowLayout quoteAttachments = (FlowLayout)newView.findViewById(R.id.oneForumMsgContentQuoteAttachments);
				FixedLineNumberLayout quoteFiles = (FixedLineNumberLayout)newView.findViewById(R.id.oneForumMsgContentQuoteFiles);

				LinearLayout standardContentLayout = (LinearLayout)newView.findViewById(R.id.oneForumMsgStandardContentLayout);
				TextViewWithPostfix standardText = (TextViewWithPostfix)newView.findViewById(R.id.oneForumMsgStandardContentTextView);

				LinearLayout standardClosedLayout = (LinearLayout)newView.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLay);
				TextView standardClosedText = (TextView)newView.findViewById(R.id.oneForumMsgStandardContentClosedMaterialText);
				TextView standardClosedLink = (TextView)newView.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLink);
				ImageView standardDummyImage = (ImageView)newView.findViewById(R.id.oneForumMsgStandardContentDummyImgView);

				LinearLayout standardMoreLayout = (LinearLayout)newView.findViewById(R.id.oneForumMsgStandardContentMoreLay);
				ImageView standardMoreImage = (ImageView)newView.findViewById(R.id.oneForumMsgStandardContentMsgMoreImg);
				FlowLayout standardAttachments = (FlowLayout)newView.findViewById(R.id.oneForumMsgStandardContentAttachmentsLayout);
				FixedLineNumberLayout standardFiles = (FixedLineNumberLayout)newView.findViewById(R.id.oneForumMsgStandardContentFilesLayout);

				LinearLayout specialLayout = (LinearLayout)newView.findViewById(R.id.oneForumMsgSpecialContentLayout);
				LinearLayout specialTypeDateLayout = (LinearLayout)newView.findViewById(R.id.oneForumMsgSpecialContentTypeDateLayout);
				ImageView specialTypeDateIcon = (ImageView)newView.findViewById(R.id.oneForumMsgSpecialContentTypeDateIcon);
				TextView specialTypeText = (TextView)newView.findViewById(R.id.oneForumMsgSpecialContentTypeText);
				TextView specialDateText = (TextView)newView.findViewById(R.id.oneForumMsgSpecialContentDateText);
				ImageView specialTitleImage = (ImageView)newView.findViewById(R.id.oneForumMsgSpecialContentTitleImage);
				TextView specialTitleText = (TextView)newView.findViewById(R.id.oneForumMsgSpecialContentTitleText);
				TextViewWithPostfix specialText = (TextViewWithPostfix) newView.findViewById(R.id.oneForumMsgSpecialContentTextView);
				LinearLayout specialClosedLayout = (LinearLayout)newView.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLay);
				TextView specialClosedText = (TextView)newView.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialText);
				TextView specialClosedLink = (TextView)newView.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLink);
				ImageView specialDummyImage = (ImageView)newView.findViewById(R.id.oneForumMsgSpecialContentDummyImgView);

				RelativeLayout specialMoreLayout = (RelativeLayout)newView.findViewById(R.id.oneForumMsgSpecialContentMoreLay);
				ImageView specialMoreImage = (ImageView)newView.findViewById(R.id.oneForumMsgSpecialContentMsgMoreImg);

				LinearLayout specialCommentLayout = (LinearLayout)newView.findViewById(R.id.oneForumMsgSpecialContentCommentLay);
				TextView specialCommentText = (TextView)newView.findViewById(R.id.oneForumMsgSpecialContentCommentText);


				LinearLayout answerView = (LinearLayout)newView.findViewById(R.id.oneForumMsgContentAnswerView);
				ImageView answerLineImage =  (ImageView)newView.findViewById(R.id.oneForumMsgContentAnswerLineImg);

				LinearLayout answerContent = (LinearLayout)newView.findViewById(R.id.oneForumMsgContentAnswerContent);
				TextView answerText = (TextView)newView.findViewById(R.id.oneForumMsgContentAnswerTextValue);




				holder = new MsgViewHolder();
				holder.userImage = userImage;
				holder.reposterLayout = reposterLayout;
				holder.reposterImage = reposterImage;
				holder.repostIcon = repostIcon;
				holder.dateLayout = dateLayout;
				holder.mainLayout = mainLayout;
				holder.actualLayout = actualLayout;
				holder.lastLineLayout = lastLineLayout;
				holder.quoteImage = quoteImage;


				holder.dateText = dateText;
				holder.contentTotalView = contentTotalView;
				holder.contentTopLine = contentTopLine;
				holder.senderName = senderName;
				holder.appLinkImage = appLinkImage;
				holder.pinnedImage = pinnedImage;
				holder.favoriteImage = favoriteImage;
				holder.menuImage = menuImage;
				holder.dummyMenu = dummyMenu;
				holder.menuButton = menuButton;
				holder.quoteView = quoteView;
				holder.quoteLineImage = quoteLineImage;
				holder.quoteContent = quoteContent;
				holder.quoteContentTopLine = quoteContentTopLine;
				holder.quoteSenderName = quoteSenderName;
				holder.quoteTimeText = quoteTimeText;
				holder.quoteText = quoteText;
				holder.quoteAttachments = quoteAttachments;
				holder.quoteFiles = quoteFiles;
				holder.standardContentLayout = standardContentLayout;
				holder.standardText = standardText;
				holder.standardClosedLayout = standardClosedLayout;
				holder.standardClosedText = standardClosedText;
				holder.standardClosedLink = standardClosedLink;
				holder.standardDummyImage = standardDummyImage;
				holder.standardMoreLayout = standardMoreLayout;
				holder.standardMoreImage = standardMoreImage;
				holder.standardAttachments = standardAttachments;
				holder.standardFiles = standardFiles;
				holder.specialLayout = specialLayout;
				holder.specialTypeDateLayout = specialTypeDateLayout;
				holder.specialTypeDateIcon = specialTypeDateIcon;
				holder.specialTypeText = specialTypeText;
				holder.specialDateText = specialDateText;
				holder.specialTitleImage = specialTitleImage;
				holder.specialTitleText = specialTitleText;
				holder.specialText = specialText;
				holder.specialClosedLayout = specialClosedLayout;
				holder.specialClosedText = specialClosedText;
				holder.specialClosedLink = specialClosedLink;
				holder.specialDummyImage = specialDummyImage;
				holder.specialMoreLayout = specialMoreLayout;
				holder.specialMoreImage = specialMoreImage;
				holder.specialCommentLayout = specialCommentLayout;
				holder.specialCommentText = specialCommentText;
				holder.answerView = answerView;
				holder.answerLineImage = answerLineImage;
				holder.answerContent = answerContent;
				holder.answerText = answerText;

				// Storing the holder on the row lets later calls skip the findViewById lookups.
				newView.setTag(holder);
			}
		}
		else
		{
			holder = (MsgViewHolder)newView.getTag();
		}

		// Running width for message text. For example, with availableWidth 400 and reposterInset
		// 30, a 48px avatar, bubble padding 30 and shift 10, it becomes 400-30-48-30+10 = 302.
		int textWidth = this.availableWidth-reposterInset;

		// Two separate lookups: the forum and thread pair marks the root, and the group and
		// message pair marks this post. Both flags are set on the item before bind reads it.
		boolean rootHighlighted = hasHighlight(item.forumId,item.threadId);
		boolean ownHighlighted = hasHighlight(item.groupId,item.messageId);
		item.hasHighlight = rootHighlighted;
		item.hasQuoteHighlight = ownHighlighted;

		ImageView userImage = holder.userImage;
		View nameView = holder.senderName;
		RelativeLayout reposterLayout = holder.reposterLayout;
		ImageView reposterImage = holder.reposterImage;
		ImageView repostIcon = holder.repostIcon;


		Element actualElement = null;
		// Height floor for the row, added up from the avatar icon, the reposter image and the
		// quote icon. For example, 48+36+24 with 10px vertical padding gives a minimum of 118.
		int h = 0;

		// With avatars hidden, neither the avatar width nor its height is counted, so the text
		// gets the full width and the floor is only the quote icon plus padding.
		if (!ForumMessage.isAvatarsShown())
		{
			if (userImage != null) userImage.setVisibility(View.GONE);
			if ((reposterLayout != null) && (reposterImage != null) && (repostIcon != null))
			{
				reposterLayout.setVisibility(View.GONE);
				reposterImage.setVisibility(View.GONE);
				repostIcon.setVisibility(View.GONE);
			}
		}
		else
		{
			if (item.isSpecialType())
			{
				// Special items take their element from getSpecialElement; standard items in the
				// else branch use getStandardElement, and both branches otherwise load the same
				// way.
				final Element element = item.getSpecialElement();
				actualElement = element;

				Drawable drawable = null;

				// A photo is loaded only for an item with a non-negative localId and an element;
				// otherwise a built-in icon for the element is used.
				if ((item.localId >= 0) && (element != null))
				{
					String descr = item.getPlaceholderKey();
					final Element.LoadResult lr = Element.loadPhoto(item.imageUrl,true,true,null,item.imageUrl,descr,new Logger.ElementId(element.getType(),element.getId()));

					drawable = (lr != null)?(lr.drawable):null;
				}
				else
				{
					Logger.debug(element);
					drawable = Element.getIcon(element);
				}

				if (userImage != null)
				{
					Drawable emptyDrawable = ResourceUtils.getDrawable("empty_source");
					userImage.setTag(element);
					// A null element shows the empty_source placeholder even if an icon was found,
					// and the element is stored as the tag for the avatar click handler.
					userImage.setImageDrawable ((element == null)?emptyDrawable:drawable);
					textWidth -= ResourceUtils.getIconSize().width;
					h += ResourceUtils.getIconSize().height;
					if (onAvatarClick != null) userImage.setOnClickListener(onAvatarClick);
				}

				// The reposter overlay is filled only for special items that have a sender. Its
				// visibility is decided later for every item from hasSender.
				if (item.hasSender())
				{
					if ((reposterLayout != null) && (reposterImage != null) && (repostIcon != null))
					{
						if (onAvatarLongClick != null)
						{
							reposterLayout.setOnLongClickListener(onAvatarLongClick);
							reposterImage.setOnLongClickListener(onAvatarLongClick);
							repostIcon.setOnLongClickListener(onAvatarLongClick);
						}

						if (onAvatarClick != null)
						{
							reposterLayout.setOnClickListener(onAvatarClick);
							reposterImage.setOnClickListener(onAvatarClick);
							repostIcon.setOnClickListener(onAvatarClick);
						}

						final ForumMessage.UserMessageAvatar avatar = item.sender;
						Element avatarElement = avatar.getAvatarElement();
						Drawable avatarDrawable = null;


						if ((item.localId >= 0) && (avatarElement != null))
						{
							final int gender = item.sender.gender;
							// Gender code 2 maps to "female", 1 to "male" and anything else to an
							// empty string, which picks the avatar description text.
							String avatarType = (gender == 2)?"female":((gender == 1)?"male":"");
							String descr = item.getAvatarDescription(avatarType);

							final Element.LoadResult lrAvatar = Element.loadPhoto(avatar.avatarUrl,true,true,null,avatar.avatarUrl,descr,new Logger.ElementId(avatarElement.getType(),avatarElement.getId()));
							if (lrAvatar != null) avatarDrawable = lrAvatar.drawable;
						}
						else
						{
							Logger.debug(avatarElement);
							avatarDrawable = Element.getIcon(avatarElement);
						}

						Drawable emptyDrawable = ResourceUtils.getDrawable("empty_source");

						// As with the main avatar, a missing avatar element always shows the empty
						// placeholder.
						avatarDrawable = (avatarElement == null)?emptyDrawable:avatarDrawable;

						// All three reposter views carry the avatar as their tag, so either click
						// listener gets the same object whichever one is tapped.
						reposterLayout.setTag(avatar);
						reposterImage.setTag(avatar);
						repostIcon.setTag(avatar);

						int iconWidth = ResourceUtils.getIconSize().width;
						int iconHeight = ResourceUtils.getIconSize().height;
						// The reposter image is 75% of the avatar size, and the badge is half of
						// that. For example, with a 48x48 avatar, reposterWidth and reposterHeight are 36 and the badge is
						// 18x18.
						int reposterWidth = (int)(iconWidth*0.75f);
						int reposterHeight = (int)(iconHeight*0.75f);


						ViewUtils.setSize(reposterImage, reposterWidth, reposterHeight);
						reposterImage.setImageDrawable(avatarDrawable);

						int badgeWidth = reposterWidth/2;
						int badgeHeight = reposterHeight/2;



						// Repost badge: half the reposter avatar size, placed at its lower part
						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						rlp.height = badgeHeight;
						rlp.width = badgeWidth;
						// With a 48px avatar, the left margin is (48-36-9)/2 = 1 in integer
						// division and the top margin is 36-18 = 18, so the badge's bottom edge
						// lines up with the reposter image's bottom edge.
						rlp.setMargins((iconWidth-reposterWidth-badgeWidth/2)/2, reposterHeight-badgeHeight, 0, 0);

						repostIcon.setLayoutParams(rlp);

						// The reposter image sits under the avatar, so its height adds to the row
						// floor; with a 48px icon the floor grows by 36.
						h += reposterHeight;
					}
				}
			}
			else
			{
				final Element element = item.getStandardElement();
				actualElement = element;

				Drawable drawable = null;

				if ((item.localId >= 0) && (element != null))
				{
					String descr = item.getPlaceholderKey();
					final Element.LoadResult lr = Element.loadPhoto(item.imageUrl,true,true,null,item.imageUrl,descr,new Logger.ElementId(element.getType(),element.getId()));
					drawable = (lr != null)?(lr.drawable):null;
				}
				else
				{
					Logger.debug(element);
					drawable = Element.getIcon(element);
				}

				if (userImage != null)
				{
					Drawable emptyDrawable = ResourceUtils.getDrawable("empty_source");
					userImage.setTag(element);
					// A missing element falls back to the empty placeholder before the image is
					// set.
					if (element == null)
						drawable = emptyDrawable;
					textWidth -= ResourceUtils.getIconSize().width;
					h += ResourceUtils.getIconSize().height;
					userImage.setImageDrawable(drawable);
					if (onAvatarClick != null) userImage.setOnClickListener(onAvatarClick);
				}
			}

			if (nameView != null)
			{
				nameView.setTag(actualElement);
				// The name view opens the same target as the avatar, using the element chosen in
				// whichever branch ran, which is null if there is none.
				nameView.setOnClickListener(onAvatarClick);
			}

			// Set on every bind so a recycled row never keeps a reposter from a previous item.
			if (reposterLayout != null) reposterLayout.setVisibility(item.hasSender() ? View.VISIBLE : View.GONE);
		}

		View dateLayout = holder.dateLayout;
		TextView dateText = holder.dateText;

		if ((dateLayout != null) && (dateText != null))
		{
			// The text is formatted only when the date shows; the layout itself is hidden
			// otherwise, so stale text in a recycled row never appears.
			if (item.showDate)
			{
				ViewUtils.applyFont(dateText,null);
				ViewUtils.setTextSize(dateText, DeviceScale.getTextSize());
				dateText.setTextColor(Color.parseColor("#FFFFFF"));
				dateText.setText(StringUtils.formatDate(item.date, false, false));
				ViewUtils.applyStyle(dateText,null);
				dateText.setVisibility(View.VISIBLE);
			}

			dateLayout.setVisibility(item.showDate?View.VISIBLE:View.GONE);
		}




		LinearLayout actualLayout = holder.actualLayout;
		if (actualLayout != null)
		{
			DrawableHelper.setBackground(actualLayout, null);

			int bkResId = R.mipmap.incoming;
			// Background choice: plain incoming, search_incoming1 when highlighted, and an
			// important variant that overrides both, with its own highlighted form.
			boolean highlighted = isHighlighted(item);

			if (highlighted)
			{
				bkResId = R.drawable.search_incoming1;
			}

			if (item.isImportant())
			{
				if (highlighted)
				{
					bkResId = R.drawable.search_incoming_forum_important;
				}
				else
				{
					bkResId = R.mipmap.incoming_forum_important;
				}
			}

			// The cast requires every candidate background to be a nine-patch, because its padding
			// is read below.
			NinePatchDrawable ninePatchDrawable = (NinePatchDrawable)ResourceUtils.loadDrawable(context, bkResId);
			DrawableHelper.setBackground(actualLayout, ninePatchDrawable);
			Integer bubblePadding = bubblePaddingCache.get(bkResId);

			// Padding is read once per resource id. If getPadding reports no padding, nothing is
			// cached, both values count as zero, and the read is tried again on the next row.
			if (bubblePadding == null)
			{
				Rect rect = new Rect();

				if (ninePatchDrawable.getPadding(rect))
				{
					bubblePadding = Math.abs(rect.left)+Math.abs(rect.right);
					bubblePaddingCache.put(bkResId, bubblePadding);
					// The shift is half the left padding; for padding left 20 and right 10 the
					// cache holds 30 and 10.
					bubbleShiftCache.put(bkResId, Math.abs(rect.left)/2);
				}
			}

			boolean hasBubblePadding = (bubblePadding != null);

			Integer bubbleShift = bubbleShiftCache.get(bkResId);
			boolean hasBubbleShift = (bubbleShift != null);

			if (hasBubbleShift)
			{
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)actualLayout.getLayoutParams();
				// Pulls the bubble left by half its left padding. For example, with padding left
				// 20 and right 10, bubblePadding is 30 and the margin is -10, so textWidth loses 30 and gains
				// back 10.
				lp.setMargins(-bubbleShift, lp.topMargin, lp.rightMargin, lp.bottomMargin);
				actualLayout.setLayoutParams(lp);
			}

			textWidth = textWidth-((hasBubblePadding)?bubblePadding:0)+((hasBubbleShift)?bubbleShift:0);
			Logger.debug("TEST_MARGIN",String.format("aw=%d",textWidth));

			// Created on the first bound row and reused by every later row of this adapter.
			if (linkListener == null)
			{
				linkListener = new LinkListener() {

					@Override
					public void onLinkTapped(String url) {


						Navigator.open(url,context,null,-1,-1,false);
					}
				};
			}

			if (imagesListener == null)
			{
				imagesListener = new ImagesListener() {
					@Override
					public void onImagesReady(int topicId, int msgId, ArrayList<String> urls) {

						// Negative ids are ignored, so no entry is written or removed for them.
						if ((topicId < 0) || (msgId < 0)) return;

						Logger.ElementId elementId = new Logger.ElementId(topicId,msgId);

						if ((urls == null) || (urls.size() == 0))
						{
							// A null or empty list removes any earlier text for this message, so
							// getLinkText returns null for it.
							linkTexts.remove(elementId);
						}
						else
						{
							// Image URLs are stored as tagged text, followed by their count
							StringBuilder sb = new StringBuilder();
							for (int i = 0;i < urls.size();++i)
							{
								String tagName = String.format("img_url_%d",i);
								sb.append(String.format("<%s>%s</%s>",tagName,urls.get(i),tagName));
							}

							// For two URLs "a" and "b" the stored text is
							// <img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>.
							sb.append(String.format("<%s>%d</%s>","img_count",urls.size(),"img_count"));

							linkTexts.put(elementId,sb.toString());
						}
					}
				};
			}

			// bind receives the final textWidth and fills the rest of the holder. It runs only
			// when the row has an actual layout.
			item.bind(holder, textWidth, onPostClick, onMenuClick, onQuoteClick, onLinkClick,
					selectedLinks, onBodyClick, onBodyLongClick, movementMethod, linkListener, imagesListener, textLinker);

			LinearLayout contentTotalView = holder.contentTotalView;
			if (contentTotalView != null)
			{
				Object o = contentTotalView.getTag();

				// Taps deferred during binding are stored in the tag as text lines
				if ((o != null) && (o instanceof String))
				{
					addLinesTo(selectedLinks,(String)o);
					// The tag is cleared so the same lines are not merged again when this row is
					// rebound.
					contentTotalView.setTag(null);
				}
			}
		}

		LinearLayout mainLayout = holder.mainLayout;

		if (mainLayout != null)
		{
			// A locked activity always gets a transparent background. Each branch sets a color so
			// a recycled row drops the previous item's green.
			if (context.isLocked())
			{

				mainLayout.setBackgroundColor(Color.TRANSPARENT);
			}
			else
			{
				// Pinned or marked items get a pale green row background.
				if (item.isPinned() || item.isMarked())
				{
					mainLayout.setBackgroundColor(Color.parseColor("#E9FCEB"));
				}
				else
				{
					mainLayout.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}


		ImageView quoteImage = holder.quoteImage;
		if (quoteImage != null)
		{
			quoteImage.setTag(item);
			quoteImage.setOnClickListener(onMenuClick);

			// The quote icon shows only for standard items that have an answer; special items
			// never show it.
			boolean hasQuote = item.hasAnswer() && (!item.isSpecialType());

			if (hasQuote)
			{
				quoteImage.setVisibility(View.VISIBLE);

				// Measured once with unspecified size limits and cached in menuHeight, so later
				// changes to the icon's size are not picked up.
				if (menuHeight < 0)
				{
					quoteImage.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					menuHeight = quoteImage.getMeasuredHeight();
				}

				h += menuHeight;
			}
			else
			{
				quoteImage.setVisibility(View.GONE);
			}
		}

		if (mainLayout != null)
		{
			// The floor only raises the row's height; content taller than h plus padding still
			// grows the row.
			mainLayout.setMinimumHeight(h+verticalPadding);
		}

		return newView;
	}

	/**
	 * Unlike hasHighlight, this checks the single highlights set rather than the map, and it
	 * returns false at once when the set is empty.
	 */
	public boolean isHighlighted(ForumMessage item) {
		if (item == null) return false;
		if (this.highlights.size() == 0) return false;

		return this.highlights.contains(item.groupId, item.messageId);
	}

	public boolean hasPending()
	{
		// True between a logBuildStep call and the next logReset.
		return this.pendingCount > 0;
	}

	/**
	 * Holds every child view looked up when a row is inflated. Any of them may be null if the
	 * layout lacks that id, which is why getView checks the views it uses.
	 */
	public static final class MsgViewHolder {
        ImageView userImage;

		RelativeLayout reposterLayout;
		ImageView reposterImage, repostIcon;

		LinearLayout dateLayout,mainLayout,lastLineLayout;
		public LinearLayout actualLayout;
		ImageView quoteImage;

		TextView dateText;



		LinearLayout contentTotalView;
		LinearLayout contentTopLine;
		TextView senderName;
		ImageView appLinkImage;
		ImageView pinnedImage;
		ImageView favoriteImage;
		ImageView menuImage;
		ImageView dummyMenu;
		ImageButton menuButton;
		LinearLayout quoteView;
		ImageView quoteLineImage;
		LinearLayout quoteContent;
		LinearLayout quoteContentTopLine;
		TextView quoteSenderName;
		TextView quoteTimeText;
		TextView quoteText;
		FlowLayout quoteAttachments;
		FixedLineNumberLayout quoteFiles;
		LinearLayout standardContentLayout;
		TextViewWithPostfix standardText;
		LinearLayout standardClosedLayout;
		TextView standardClosedText;
		TextView standardClosedLink;
		ImageView standardDummyImage;
		LinearLayout standardMoreLayout;
		ImageView standardMoreImage;
		FlowLayout standardAttachments;
		FixedLineNumberLayout standardFiles;
		LinearLayout specialLayout;
		LinearLayout specialTypeDateLayout;
		ImageView specialTypeDateIcon;
		TextView specialTypeText;
		TextView specialDateText;
		ImageView specialTitleImage;
		TextView specialTitleText;
		TextViewWithPostfix specialText;
		LinearLayout specialClosedLayout;
		TextView specialClosedText;
		TextView specialClosedLink;
		ImageView specialDummyImage;
		RelativeLayout specialMoreLayout;
		ImageView specialMoreImage;
		LinearLayout specialCommentLayout;
		TextView specialCommentText;
		LinearLayout answerView;
		ImageView answerLineImage;
		LinearLayout answerContent;
		TextView answerText;

    }

	/**
	 * Counts logBuildStep calls since the last logReset; hasPending reads it.
	 */
	private int pendingCount = 0;
	/**
	 * A click to run once after the next notifyDataSetChanged.
	 */
	private View.OnClickListener pendingClick = null;

	/**
	 * Increments the pending counter and logs the new count with the given label, writing "(null)"
	 * for a null label.
	 */
	public void logBuildStep(String s)
	{
		++pendingCount;
		Logger.debug("fadapter",String.format("bu->%d > %s",pendingCount,StringUtils.orDefault(s,"(null)")));
	}

	/**
	 * Sets the counter back to zero, so hasPending returns false until the next logBuildStep.
	 */
	public void logReset(String s)
	{
		pendingCount = 0;
		Logger.debug("fadapter", String.format("du->0 > %s", StringUtils.orDefault(s, "(null)")));
	}

	/**
	 * Replaces any click already waiting; only the last one set runs.
	 */
	public void setPendingClick(View.OnClickListener c)
	{
		pendingClick = c;
	}

	/**
	 * Returns the tagged URL text stored by the images listener, or null when the id is null or
	 * nothing is stored.
	 */
	public String getLinkText(Logger.ElementId elementId)
	{
		if (elementId == null) return null;
		return linkTexts.get(elementId);
	}

	public void refreshItem(ForumMessage item, boolean checkLock)
	{
    	// Nothing is refreshed while the activity is locked or when the item is null.
    	if (context.isLocked()) return;
		if (item == null) return;
		// The loading callback fires only when updateState reports a change, and it passes the
		// item's importance as the loading flag.
		if (item.updateState(checkLock))
		{
			notifyLoading(item.isImportant());
		}
	}


	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		if (pendingClick != null)
		{
			View.OnClickListener click = pendingClick;
			// The field is cleared before the call, so a notifyDataSetChanged made from inside the
			// click does not run it again. The click receives a null view.
			pendingClick = null;
			click.onClick(null);
		}
	}
}
