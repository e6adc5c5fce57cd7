/*
 * Shows the earlier versions of one forum message, found by its serId and numId in ForumChanges,
 * as plain list lines. attach binds the list and reads the rows; handleMessage reads them again on
 * message 3, while getTitle counts the rows with its own query.
 */
package app.jalrotix;

import android.database.Cursor;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import ru.talvovan.app_288000042592.BaseActivity;
import system.Database;
import text.StringUtils;

/**
 * The change history of one forum message (ForumOneMsgChangesActivity types its controller under
 * this name): the message's earlier versions from DbSchema.ForumChanges, newest first, each with
 * the time it was replaced, its subject and its text.
 */
public class FontAdjustmentController {
    private final BaseActivity activity;
    private final int elementId;
    private final int elementType;
    private final int serId;
    private final int numId;
    private final int msgParam;
    private final ArrayList<String> versions = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public FontAdjustmentController(BaseActivity activity, int elementId, int elementType, int serId, int numId, int msgParam) {
        this.activity = activity;
        this.elementId = elementId;
        this.elementType = elementType;
        this.serId = serId;
        this.numId = numId;
        this.msgParam = msgParam;
    }

    public void attach(ListView listView) {
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, versions);
        listView.setAdapter(adapter);
        reload();
    }

    /**
     * Each line is the formatted change time, the subject when non-empty, and the text; versions
     * is the adapter's own list.
     */
    private void reload() {
        versions.clear();
        try (Cursor c = Database.get().rawQuery("SELECT FCH_DATE, FCH_SUBJECT, FCH_TEXT FROM ForumChanges"
                + " WHERE FCH_SER = ? AND FCH_NUM = ? ORDER BY FCH_DATE DESC, FCH_ID DESC",
                new String[]{String.valueOf(serId), String.valueOf(numId)})) {
            while (c.moveToNext()) {
                String subject = StringUtils.orDefault(c.getString(1), "");
                // Everything from the [files_json] marker to the end is cut off, so attached-file
                // data does not show in the text.
                String body = c.getString(2) == null ? "" : c.getString(2).replaceFirst("\\[files_json\\][\\s\\S]*$", "").trim();
                versions.add(StringUtils.formatDate(c.getLong(0), false, false) + "\n"
                        + (subject.isEmpty() ? "" : subject + "\n") + body);
            }
        }
        // With no rows the list holds one placeholder line instead of staying empty.
        if (versions.isEmpty()) versions.add("Сообщение не изменялось");
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** The title names the number of earlier versions. */
    public String getTitle() {
        int count = 0;
        // Counts directly in the database, so the title can differ from the list until reload
        // runs.
        try (Cursor c = Database.get().rawQuery("SELECT COUNT(*) FROM ForumChanges WHERE FCH_SER = ? AND FCH_NUM = ?",
                new String[]{String.valueOf(serId), String.valueOf(numId)})) {
            if (c.moveToFirst()) count = c.getInt(0);
        }
        return String.format("История изменений (%d)", count);
    }

    /** Messages changed (3): the history is read again. */
    public boolean handleMessage(Message msg) {
        if (msg.what == 3) {
            reload();
            // The message is consumed here, unlike other codes, which return false.
            return true;
        }
        return false;
    }
}
