package app.text;

import android.database.Cursor;

import model.Element;
import system.Database;

/** Names the author of a message. */
public class SenderFormatter {
    /**
     * The name of the author of the message (ser, num) from the local messages; the element's
     * name when the element is given; "" when neither is known.
     */
    public static String format(Element element, int msgSer, int msgNum) {
        if (element != null) return element.getName();
        try (Cursor c = Database.get().rawQuery("SELECT MSG_AUTHOR_NAME FROM Messages WHERE MSG_SER = ? AND MSG_NUM = ?",
                new String[]{String.valueOf(msgSer), String.valueOf(msgNum)})) {
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        }
    }
}
