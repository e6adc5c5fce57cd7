package app.data;

import android.database.Cursor;

import system.Database;

/** Whether a message is still linked to a live mark of its element (the message's favourite). */
public class ReadMarkHelper {
    /** The forum message (ser, num) of the element (type, id) is linked to a mark. */
    public static boolean isLinkedFeedMessage(int elementType, int elementId, int msgSer, int msgNum) {
        return isLinked("feed_msgs", elementType, elementId, msgSer, msgNum);
    }

    static boolean isLinked(String kind, int elementType, int elementId, int msgSer, int msgNum) {
        try (Cursor cursor = Database.get().rawQuery("SELECT COUNT(*) FROM MarkLinks l, Marks m"
                        + " WHERE l.MLK_SER = m.MRK_SER AND l.MLK_NUM = m.MRK_NUM AND l.MLK_TYPE = ?"
                        + " AND l.MLK_MSG_SER = ? AND l.MLK_MSG_NUM = ? AND l.MLK_LINKED = 1"
                        + " AND m.MRK_ELEMENT_TYPE = ? AND m.MRK_ELEMENT_ID = ? AND m.MRK_STATE >= 0",
                new String[]{kind, String.valueOf(msgSer), String.valueOf(msgNum),
                        String.valueOf(elementType), String.valueOf(elementId)})) {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        }
    }
}
