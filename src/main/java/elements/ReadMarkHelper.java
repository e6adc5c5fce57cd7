/*
 * Sets MSG_READ to 1 on every Messages row whose element id and type match the given element, then
 * tells ElementCounter that the element is all read.
 */
package elements;

import android.content.ContentValues;

import model.Element;
import system.Database;

/** Marks all messages of an element read. */
public class ReadMarkHelper {
    public static void markAllRead(Element element) {
        if (element == null) return;
        ContentValues values = new ContentValues();
        values.put("MSG_READ", 1);
        Database.get().update("Messages", values, "MSG_ELEMENT_ID = ? AND MSG_ELEMENT_TYPE = ?",
                new String[]{String.valueOf(element.getId()), String.valueOf(element.getType())});
        // Called after the rows are written.
        ElementCounter.markAllAsRead(element);
    }
}
