package app.adapters;

import android.database.Cursor;
import android.text.SpannableStringBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.util.AppUtils;
import model.ContactInfoFactory;
import model.Element;
import util.Logger;

/**
 * One message of a list (a row of the Messages table) as MessageListAdapter draws it: its ids
 * (ser, num) and time, sender, text with its markup, delivery state and flags, and what the
 * adapter works out and keeps while drawing (parsed text, quote, attachments, line counts).
 */
public class MessageItem extends AppUtils.MessageRef {
    /** A file attached to a message (an entry of its [files_json] block). */
    public static class Attachment {
        public String name;
        public String url;
        public String infoUrl;
        public String extension;
        public String deleteFlag;
        public int size;
    }

    /** Delivery states (MSG_STATE): failed, waiting for the server, sending, sent, read. */
    public static final int STATE_FAILED = -2;
    public static final int STATE_WAITING = -1;
    public static final int STATE_SENDING = 0;
    public static final int STATE_SENT = 1;
    public static final int STATE_READ = 2;
    /** Bits of MSG_FLAGS. */
    public static final int FLAG_BLOCKED = 1;
    public static final int FLAG_IGNORED = 2;
    public static final int FLAG_PINNED = 4;

    public final int serId;
    public final int numId;
    public int senderId;
    public String senderName;
    public int deliveryState;
    public int flags;
    public boolean read;
    public boolean marked;
    public int date;
    public String text;

    public boolean outgoing;
    public boolean hasTail;
    public boolean showDate;
    public int timeMode = 1;

    public SpannableStringBuilder cachedText;
    public SpannableStringBuilder cachedQuoteText;
    public Element quoteAuthor;
    public Logger.ElementId quoteMessageId;
    public int quoteTimestamp = -1;
    public ArrayList<String> imageUrls;
    public ArrayList<Attachment> attachments;
    public boolean onlyAttachments;
    public boolean hasImages;
    public int pendingImageCount;

    public Element originalAuthor;
    public int originalDate;

    public int lineCount = -1;
    public int singleLineWidth = -1;
    public int availableWidth = -1;
    public int attachmentWidth;
    public boolean expanded;
    public boolean collapsible;
    public boolean showFull;

    public MessageItem(int serId, int numId, int date) {
        super(serId, numId, date);
        this.serId = serId;
        this.numId = numId;
        this.date = date;
    }

    /** The message of the current row of a Messages cursor, as seen by the user myUserId. */
    public static MessageItem fromCursor(Cursor c, int myUserId) {
        MessageItem item = new MessageItem(c.getInt(c.getColumnIndexOrThrow("MSG_SER")),
                c.getInt(c.getColumnIndexOrThrow("MSG_NUM")), c.getInt(c.getColumnIndexOrThrow("MSG_DATE")));
        item.senderId = c.getInt(c.getColumnIndexOrThrow("MSG_AUTHOR_ID"));
        item.senderName = c.getString(c.getColumnIndexOrThrow("MSG_AUTHOR_NAME"));
        item.text = c.getString(c.getColumnIndexOrThrow("MSG_TEXT"));
        if (item.text == null) item.text = "";
        item.read = c.getInt(c.getColumnIndexOrThrow("MSG_READ")) != 0;
        item.deliveryState = c.getInt(c.getColumnIndexOrThrow("MSG_STATE"));
        item.flags = c.getInt(c.getColumnIndexOrThrow("MSG_FLAGS"));
        int originalAuthorId = c.getInt(c.getColumnIndexOrThrow("MSG_ORIG_AUTHOR_ID"));
        if (originalAuthorId > 0) {
            item.originalAuthor = ContactInfoFactory.createElement(originalAuthorId, ContactInfoFactory.USER_TYPE);
            item.originalDate = c.getInt(c.getColumnIndexOrThrow("MSG_ORIG_DATE"));
        }
        item.outgoing = item.senderId == myUserId;
        return item;
    }

    public boolean isBlocked() {
        return (flags & FLAG_BLOCKED) != 0;
    }

    public boolean isIgnored() {
        return (flags & FLAG_IGNORED) != 0;
    }

    public boolean isPinned() {
        return (flags & FLAG_PINNED) != 0;
    }

    public boolean isSending() {
        return deliveryState == STATE_SENDING;
    }

    public boolean needsRetry() {
        return deliveryState == STATE_FAILED;
    }

    /** An incoming message the user has not read yet. */
    public boolean isNew() {
        return !outgoing && !read;
    }

    /** In the user's favourites. */
    public boolean isMarked() {
        return marked;
    }

    public boolean isForwarded() {
        return originalAuthor != null;
    }

    /** The width the text gets; a new width makes the lines be counted again. */
    public void setTextWidth(int width) {
        if (width != availableWidth) {
            lineCount = -1;
        }
        availableWidth = width;
    }

    public int getTextLineCount() {
        return lineCount;
    }

    /** The day (for the date header) or the time of the message. */
    public String formatTime(boolean day) {
        return new SimpleDateFormat(day ? "dd.MM.yyyy" : "HH:mm", Locale.getDefault()).format(new Date(date * 1000L));
    }

    /** The status picture of the message: sending, read or sent. */
    public String getStatusIcon() {
        if (isSending() || deliveryState < 0) return "@drawable;vmg_status_message_sending";
        return deliveryState >= STATE_READ ? "@drawable;vmg_status_read" : "@drawable;vmg_status_unread";
    }
}
