package app.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.animation.ResourceUtils;
import model.Element;

/**
 * One of the user's marks (a row of DbSchema.Marks) as the lists show it.
 */
public class Mark {
    /** Row tints of the mark colours 0-5 (column 11). */
    private static final String[] COLORS = {"#FFFFFF", "#FDE3E3", "#FFEBD2", "#FFF9C9", "#E3F6E0", "#DDEBFB"};

    public Element element;
    public int id;
    public String text;
    /** The mark's colour (flag), column 11. */
    public int colorFlag;
    /** Reminder time in seconds, 0 for none. */
    public int reminderTime;
    /** Below 0: deleted. */
    public int state;
    public int dateTime;
    public int changeDate;
    public int folderId;
    public int userId;
    public int serId;
    public int numId;
    public int type;
    public int flag;
    public boolean folder;
    public boolean expanded;
    public boolean highlighted;

    public Mark(Element element, int id, String text, int colorFlag, int reminderTime, int state, int dateTime,
                int changeDate, int folderId, int userId, boolean folder, boolean expanded, int serId, int numId) {
        this.element = element;
        this.id = id;
        this.text = text;
        this.colorFlag = colorFlag;
        this.flag = colorFlag;
        this.reminderTime = reminderTime;
        this.state = state;
        this.dateTime = dateTime;
        this.changeDate = changeDate;
        this.folderId = folderId;
        this.userId = userId;
        this.folder = folder;
        this.expanded = expanded;
        this.serId = serId;
        this.numId = numId;
        this.type = element == null ? -1 : element.getType();
    }

    /** The row colour of the mark's flag. */
    public int getColor() {
        int index = flag >= 0 && flag < COLORS.length ? flag : 0;
        return Color.parseColor(COLORS[index]);
    }

    /** Below 0: no reminder; 0: set and still ahead; above 0: its time has come. */
    public int getAlarmState() {
        if (reminderTime <= 0) {
            return -1;
        }
        return reminderTime <= System.currentTimeMillis() / 1000L ? 1 : 0;
    }

    public Drawable getDefaultIcon() {
        return ResourceUtils.getDrawable(folder ? "@drawable;vmg_mark_folder_new" : "@drawable;vmg_empty");
    }

    private static String formatTime(int seconds) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(seconds * 1000L));
    }

    /** When the mark was last changed. */
    public String getDateText() {
        return formatTime(changeDate > 0 ? changeDate : dateTime);
    }

    public String getReminderText() {
        return reminderTime > 0 ? formatTime(reminderTime) : "";
    }

    /** The element that the mark is about. */
    public String getElementText() {
        return MarkListAdapter.textOf(element);
    }

    /**
     * The title line: the first line of the text without its attachments block, or the
     * element's name for a mark with no text.
     */
    public CharSequence getTitleText(float minSymbolHeight, float textSize, TextPaint paint) {
        String body = text == null ? "" : text;
        if (body.startsWith("[attachments]")) {
            int end = body.indexOf("[/attachments]");
            body = end < 0 ? "" : body.substring(end + "[/attachments]".length());
        }
        body = body.trim();
        int lineEnd = body.indexOf('\n');
        if (lineEnd >= 0) {
            body = body.substring(0, lineEnd).trim();
        }
        return body.length() > 0 ? body : getElementText();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Mark && ((Mark) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /** A reminder time (seconds) as the editor shows it: its date and time, "на " before it when long. */
    public static String formatPeriod(int seconds, boolean full) {
        return (full ? "на " : "") + formatTime(seconds);
    }

    /** Where a mark is: "к <element>", and its folder when it is in one. */
    public static String describeMark(Element element, int folderId) {
        String text = element != null ? "к " + MarkListAdapter.textOf(element) : "";
        if (folderId > 0) {
            text += (text.length() > 0 ? ", " : "") + "папка " + folderId;
        }
        return text;
    }
}
