package app.adapters;

import text.StringUtils;

/** One saved version of a note in its history: when it was saved (seconds), its name and text. */
public class NoteItem {
    public final int date;
    public final String name;
    public final String text;

    public NoteItem(int date, String name, String text) {
        this.date = date;
        this.name = name;
        this.text = text;
    }

    public CharSequence getDate() {
        return StringUtils.formatDate(date, false, false);
    }
}
