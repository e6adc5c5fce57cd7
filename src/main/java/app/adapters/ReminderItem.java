package app.adapters;

/**
 * One row of a user's reminder history: kind 0 a reminder, 1 an attention mark; when it
 * happened, what happened; the mark's kind (-1 none) and whether it was a removal.
 */
public class ReminderItem {
    public final int kind;
    public final String date;
    public final String info;
    public final int flagValue;
    public final boolean removed;

    public ReminderItem(int kind, String date, String info, int flagValue, boolean removed) {
        this.kind = kind;
        this.date = date;
        this.info = info;
        this.flagValue = flagValue;
        this.removed = removed;
    }
}
