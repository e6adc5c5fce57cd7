package app.marks;

import android.database.Cursor;

import system.Database;

/** The marks messages carry (DbSchema.MessageMarks), e.g. MessageRepository.FAVORITE_KIND. */
public class MarkRegistry {
    /** Whether the message (ser, num) carries a mark of this kind. */
    public static boolean hasMark(int kind, int msgSer, int msgNum) {
        try (Cursor c = Database.get().rawQuery("SELECT MMK_STATE FROM MessageMarks WHERE MMK_KIND = ? AND MMK_SER = ? AND MMK_NUM = ?",
                new String[]{String.valueOf(kind), String.valueOf(msgSer), String.valueOf(msgNum)})) {
            return c.moveToFirst() && c.getInt(0) > 0;
        }
    }
}
