package app.adapters;

import android.database.Cursor;

import model.Element;
import system.Database;
import system.DbSchema;

/**
 * A note of the user's notes desktop: its id, format (type), content kind and name, and where it
 * sits (desktop, sector). Its entry is the note as an element (type Element.Entry.NOTE_TYPE), which
 * the "element changed" message (3) carries when the note is saved.
 */
public class NoteInfo {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_LINK = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_FILE = 3;
    /** Content kinds: plain text, text with markup. */
    public static final int KIND_PLAIN = 0;
    public static final int KIND_MARKUP = 1;
    private static final String[] TYPE_NAMES = {"текст", "ссылка", "изображение", "файл"};

    public final int noteId;
    public final int type;
    public final int kind;
    public final String title;
    public final Element entry;
    /** The desktop (tab) the note sits on and its sector (page) there. */
    public String desktop = "";
    public int sector;

    public NoteInfo(int noteId, int type, int kind, String name) {
        this.noteId = noteId;
        this.type = type;
        this.kind = kind;
        this.title = name;
        this.entry = new Element(noteId, Element.Entry.NOTE_TYPE, name);
    }

    /** Text notes (plain or with markup) and links (plain address) are shown by the app. */
    public static boolean isSupported(int type, int kind) {
        return (type == TYPE_TEXT && (kind == KIND_PLAIN || kind == KIND_MARKUP)) || (type == TYPE_LINK && kind == KIND_PLAIN);
    }

    public static boolean isLink(int type, int kind) {
        return type == TYPE_LINK;
    }

    public static String typeName(int type) {
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "#" + type;
    }

    /** The address of a link note (its text); "" when there is no such note. */
    public static String url(int noteId) {
        try (Cursor c = Database.query(DbSchema.NotesTable.selectNote(noteId))) {
            return c.moveToFirst() && !c.isNull(8) ? c.getString(8) : "";
        }
    }

    /** The notes of the desktop in order, from the notes table. */
    public static java.util.ArrayList<NoteInfo> loadAll() {
        java.util.ArrayList<NoteInfo> notes = new java.util.ArrayList<>();
        try (Cursor c = Database.query(DbSchema.NotesTable.selectNotes())) {
            while (c.moveToNext()) {
                NoteInfo note = new NoteInfo(c.getInt(2), c.getInt(4), c.getInt(5), c.getString(6));
                note.desktop = c.isNull(7) ? "" : c.getString(7);
                note.sector = c.getInt(12);
                notes.add(note);
            }
        }
        return notes;
    }

    public String describe() {
        return String.format("note=%d type=%d kind=%d", noteId, type, kind);
    }

    @Override
    public String toString() {
        return title != null ? title : "";
    }
}
