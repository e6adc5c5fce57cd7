/*
 * Opens the mark linked to a favourite message in the mark editor. It reads that mark's row from
 * the Marks table and hands it to the editor.
 */
package app.marks;

import android.database.Cursor;
import android.view.View;

import app.adapters.Mark;
import app.data.AlarmScheduler;
import app.jalrotix.MarksPresenter;
import app.jalrotix.MarksRepresentationController;
import system.Database;

/** "К пометке": opens the mark linked to the favourite message in the mark editor. */
class MarkGroupListener implements View.OnClickListener {
    final FavoriteItemMenuListener menuListener;
    final AlarmScheduler.MarkInfo markInfo;

    MarkGroupListener(FavoriteItemMenuListener menuListener, AlarmScheduler.MarkInfo markInfo) {
        this.menuListener = menuListener;
        this.markInfo = markInfo;
    }

    @Override
    public void onClick(View v) {
        Mark mark;
        // The ownerId of the element id is matched against MRK_SER, and its id against MRK_NUM.
        try (Cursor c = Database.get().rawQuery("SELECT * FROM Marks WHERE MRK_SER = ? AND MRK_NUM = ?",
                new String[]{String.valueOf(markInfo.elementId.ownerId), String.valueOf(markInfo.elementId.id)})) {
            // When no row matches, nothing opens. Only the first row is read, and the cursor
            // closes before the editor starts.
            if (!c.moveToFirst()) return;
            mark = MarksPresenter.markOf(c);
        }
        // The mark's own element supplies the id and type.
        MarksRepresentationController.openMark(menuListener.activity, mark, mark.element.getId(), mark.element.getType(),
                "favorites:toMark", null);
    }
}
