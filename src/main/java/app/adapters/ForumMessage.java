package app.adapters;

import android.database.Cursor;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.method.MovementMethod;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;

import app.animation.JsonUtils;
import app.animation.ViewUtils;
import app.jalrotix.DeviceScale;
import app.marks.BaseFragment;
import model.ContactInfoFactory;
import model.Element;
import system.Database;
import text.StringUtils;

/**
 * One forum message (a row of the Messages table) as ForumMsgAdapter draws it: its ids (ser, num),
 * the thread it answers (root ser, num), author, subject, text with its markup and attachments,
 * flags (important, pinned) and the answered message. A message of the forum's element itself
 * (author id 0) is a special one: the element's post; the others come from users.
 */
public class ForumMessage {
    /** Bit of MSG_FLAGS: the author marked the message important. */
    public static final int FLAG_IMPORTANT = 8;

    public static int avatarMargin = 0;
    public static int reposterMargin = 0;

    /** Avatars are shown beside the messages unless the setting "forum_show_avatars" is off. */
    public static boolean isAvatarsShown() {
        return ru.talvovan.app_288000042592.ApplicationCustom.getAppContext()
                .getSharedPreferences(system.AppSettings.PREFS_FILE, android.content.Context.MODE_PRIVATE)
                .getBoolean("forum_show_avatars", true);
    }

    /** The author of a forwarded message, shown as the small avatar over the forwarder's. */
    public static class UserMessageAvatar {
        public String avatarUrl;
        public int gender;
        public int userId;

        public Element getAvatarElement() {
            return userId > 0 ? ContactInfoFactory.createElement(userId, ContactInfoFactory.USER_TYPE) : null;
        }
    }

    public int localId = -1;
    public int forumId = -1, threadId = -1;
    public int groupId, messageId;
    public int elementId, elementType;
    public int authorId;
    public String authorName;
    public String subject;
    public String text;
    public int flags;
    public String imageUrl;
    public boolean hasHighlight, hasQuoteHighlight, showDate, marked;
    public long date;
    public UserMessageAvatar sender;
    /** The message this one answers, when the list has it. */
    public ForumMessage answerTo;

    /** The message of the current row of a Messages cursor. */
    public static ForumMessage fromCursor(Cursor c) {
        ForumMessage m = new ForumMessage();
        m.read(c);
        return m;
    }

    private void read(Cursor c) {
        localId = c.getInt(c.getColumnIndexOrThrow("MSG_ID"));
        groupId = c.getInt(c.getColumnIndexOrThrow("MSG_SER"));
        messageId = c.getInt(c.getColumnIndexOrThrow("MSG_NUM"));
        elementId = c.getInt(c.getColumnIndexOrThrow("MSG_ELEMENT_ID"));
        elementType = c.getInt(c.getColumnIndexOrThrow("MSG_ELEMENT_TYPE"));
        forumId = c.getInt(c.getColumnIndexOrThrow("MSG_ROOT_SER"));
        threadId = c.getInt(c.getColumnIndexOrThrow("MSG_ROOT_NUM"));
        authorId = c.getInt(c.getColumnIndexOrThrow("MSG_AUTHOR_ID"));
        authorName = c.getString(c.getColumnIndexOrThrow("MSG_AUTHOR_NAME"));
        subject = StringUtils.orDefault(c.getString(c.getColumnIndexOrThrow("MSG_SUBJECT")), "");
        text = StringUtils.orDefault(c.getString(c.getColumnIndexOrThrow("MSG_TEXT")), "");
        date = c.getLong(c.getColumnIndexOrThrow("MSG_DATE"));
        flags = c.getInt(c.getColumnIndexOrThrow("MSG_FLAGS"));
        int originalAuthor = c.getInt(c.getColumnIndexOrThrow("MSG_ORIG_AUTHOR_ID"));
        sender = null;
        if (originalAuthor > 0) {
            sender = new UserMessageAvatar();
            sender.userId = originalAuthor;
        }
        Element author = getStandardElement();
        imageUrl = author != null ? author.getIconPath() : null;
    }

    public boolean isSpecialType() {
        return authorId <= 0;
    }

    public boolean hasSender() {
        return sender != null;
    }

    public boolean isImportant() {
        return (flags & FLAG_IMPORTANT) != 0;
    }

    public boolean isPinned() {
        return (flags & MessageItem.FLAG_PINNED) != 0;
    }

    public boolean isMarked() {
        return marked;
    }

    /** An answer to another message of the forum. */
    public boolean hasAnswer() {
        return forumId > 0 && threadId > 0;
    }

    /** The forum's element, whose post a special message is. */
    public Element getSpecialElement() {
        return ContactInfoFactory.getElement(elementId, elementType);
    }

    /** The user who wrote the message. */
    public Element getStandardElement() {
        return authorId > 0 ? ContactInfoFactory.createElement(authorId, ContactInfoFactory.USER_TYPE) : null;
    }

    /** The picture shown while the author's photo is not there. */
    public String getPlaceholderKey() {
        Element element = isSpecialType() ? getSpecialElement() : getStandardElement();
        return element != null ? element.getAvatarKey() : "@drawable;vmg_contact";
    }

    /** The picture shown for the forwarded author (the gender type does not change it here). */
    public String getAvatarDescription(String avatarType) {
        Element element = sender != null ? sender.getAvatarElement() : null;
        return element != null ? element.getAvatarKey() : "@drawable;vmg_contact";
    }

    /** Reads the message's row again; true when its flags, subject or text changed. */
    public boolean updateState(boolean checkLock) {
        try (Cursor c = Database.get().rawQuery("SELECT * FROM Messages WHERE MSG_ID = ?", new String[]{String.valueOf(localId)})) {
            if (!c.moveToFirst()) return false;
            int oldFlags = flags;
            String oldText = text, oldSubject = subject;
            read(c);
            return oldFlags != flags || !oldText.equals(text) || !oldSubject.equals(subject);
        }
    }

    /** The text without its attachments block. */
    public String getPlainText() {
        return text.replaceFirst("\\[files_json\\][\\s\\S]*$", "").trim();
    }

    /** The attached files of the text's [files_json] block: names and addresses. */
    public static ArrayList<String[]> getAttachments(String text) {
        ArrayList<String[]> result = new ArrayList<>();
        int start = text == null ? -1 : text.indexOf("[files_json]");
        int end = start < 0 ? -1 : text.indexOf("[/files_json]", start);
        if (end < 0) return result;
        JSONObject json = JsonUtils.parseObject(text.substring(start + "[files_json]".length(), end).trim());
        JSONArray files = json != null ? json.optJSONArray("files") : null;
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            if (file != null) result.add(new String[]{file.optString("file_name"), file.optString("file_url")});
        }
        return result;
    }

    private CharSequence formatBody(ArrayList<String> imgUrls, boolean withSubject) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (withSubject && subject.length() > 0) {
            sb.append(subject);
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, subject.length(), 0);
            sb.append("\n");
        }
        sb.append(StringUtils.formatMarkup(getPlainText(), DeviceScale.getTextSize(), null, 0, 0, imgUrls, null, -1, null, true));
        return sb;
    }

    private static void show(View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the row's content: author, marks, the answered message, the text (standard or
     * special), attachments and the reply line. The images of the text are reported to
     * imagesListener; attachments open through linkListener.
     */
    public void bind(ForumMsgAdapter.MsgViewHolder h, int availableWidth, View.OnClickListener onPost,
                     View.OnClickListener onMenu, View.OnClickListener onQuote, View.OnClickListener onLink,
                     HashSet<String> selectedLinks, View.OnClickListener onBodyClick, View.OnLongClickListener onBodyLongClick,
                     MovementMethod movementMethod, final ForumMsgAdapter.LinkListener linkListener,
                     ForumMsgAdapter.ImagesListener imagesListener, BaseFragment textLinker) {
        if (h.senderName != null) {
            Element author = isSpecialType() ? getSpecialElement() : getStandardElement();
            h.senderName.setText(StringUtils.orDefault(authorName, author != null ? author.getName() : ""));
            ViewUtils.applyBoldFont(h.senderName);
        }
        for (View menu : new View[]{h.menuImage, h.menuButton}) {
            if (menu != null) {
                menu.setTag(this);
                menu.setOnClickListener(onMenu);
            }
        }
        show(h.dummyMenu, false);
        show(h.appLinkImage, false);
        show(h.pinnedImage, isPinned());
        show(h.favoriteImage, isMarked());

        boolean quoted = hasAnswer() && answerTo != null;
        show(h.quoteView, quoted);
        if (quoted) {
            h.quoteView.setTag(this);
            h.quoteView.setOnClickListener(onQuote);
            h.quoteSenderName.setText(StringUtils.orDefault(answerTo.authorName, ""));
            h.quoteTimeText.setText(StringUtils.formatDate(answerTo.date, false, false));
            h.quoteText.setText(answerTo.formatBody(null, false));
            if (hasQuoteHighlight) h.quoteText.setBackgroundColor(android.graphics.Color.parseColor("#FFF59D"));
            else h.quoteText.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }

        ArrayList<String> imgUrls = new ArrayList<>();
        boolean special = isSpecialType();
        show(h.standardContentLayout, !special);
        show(h.specialLayout, special);
        TextView body;
        if (special) {
            Element element = getSpecialElement();
            h.specialTypeText.setText(element != null ? element.getName() : "");
            h.specialDateText.setText(StringUtils.formatDate(date, true, false));
            h.specialTitleText.setText(subject);
            show(h.specialTitleText, subject.length() > 0);
            h.specialText.setText(formatBody(imgUrls, false));
            body = h.specialText;
        } else {
            h.standardText.setText(formatBody(imgUrls, true));
            body = h.standardText;
        }
        ViewUtils.setTextSize(body, DeviceScale.getTextSize());
        body.setMaxWidth(Math.max(availableWidth, 1));
        body.setTag(this);
        if (movementMethod != null) body.setMovementMethod(movementMethod);
        // A tapped link in the text goes to the link listener, as the attachments do.
        if (linkListener != null && body.getText() instanceof android.text.Spannable) {
            android.text.Spannable spans = (android.text.Spannable) body.getText();
            for (android.text.style.URLSpan link : spans.getSpans(0, spans.length(), android.text.style.URLSpan.class)) {
                spans.setSpan(new android.text.style.URLSpan(link.getURL()) {
                    @Override
                    public void onClick(View widget) {
                        linkListener.onLinkTapped(getURL());
                    }
                }, spans.getSpanStart(link), spans.getSpanEnd(link), spans.getSpanFlags(link));
                spans.removeSpan(link);
            }
        }
        body.setOnClickListener(onBodyClick);
        body.setOnLongClickListener(onBodyLongClick);
        if (h.contentTotalView != null) {
            h.contentTotalView.setTag(null);
            h.contentTotalView.setBackgroundColor(hasHighlight ? android.graphics.Color.parseColor("#FFF59D") : android.graphics.Color.TRANSPARENT);
        }

        // Attachments: one line each, opened through the link listener.
        android.view.ViewGroup files = special ? null : h.standardFiles;
        if (files != null) {
            files.removeAllViews();
            for (final String[] file : getAttachments(text)) {
                TextView line = new TextView(files.getContext());
                line.setText(file[0]);
                line.setTag(file[1]);
                line.setTextColor(android.graphics.Color.parseColor("#4653C8"));
                line.setOnClickListener(onLink != null ? onLink : new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        linkListener.onLinkTapped(file[1]);
                    }
                });
                files.addView(line);
            }
            show(files, files.getChildCount() > 0);
        }
        if (imagesListener != null) imagesListener.onImagesReady(groupId, messageId, imgUrls);

        // The reply line under the message.
        if (h.answerView != null) {
            h.answerView.setTag(this);
            h.answerView.setOnClickListener(onPost);
            h.answerText.setText("Ответить");
        }
    }
}
