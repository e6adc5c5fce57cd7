package app.animation;

import android.database.Cursor;

/** Makes one list item of the cursor's current row. */
public interface CursorMapper {
    Object map(Cursor cursor);
}
