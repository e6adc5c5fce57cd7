package app.animation;

import android.database.Cursor;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Locale;

import system.Database;

/**
 * A text search over the rows of a query, run on a background thread. Rows whose column holds
 * the text (in any case) are mapped to items and sent to the handler in batches: message 15221
 * for each batch, 15222 for the last one; arg1 is the request id that start() returned, arg2 the
 * batch number (0 for the first), obj the ArrayList of items.
 */
public class SearchQuery {
    public static final int MSG_BATCH = 15221;
    public static final int MSG_LAST_BATCH = 15222;
    private static int lastRequestId = 0;

    private String text;
    private final String sqlTemplate;
    private final String column;
    private final Handler handler;
    private final int batchSize;
    private final int maxResults;
    private final CursorMapper mapper;
    private volatile int currentRequestId = -1;

    public SearchQuery(String text, String sqlTemplate, String column, Handler handler, int batchSize,
                       int maxResults, CursorMapper mapper) {
        this.text = text;
        this.sqlTemplate = sqlTemplate;
        this.column = column;
        this.handler = handler;
        this.batchSize = batchSize;
        this.maxResults = maxResults;
        this.mapper = mapper;
    }

    /** The text of the next start. */
    public void update(String text) {
        this.text = text;
    }

    /** Starts the search and returns its request id; an earlier run of this query stops. */
    public int start() {
        final int requestId;
        synchronized (SearchQuery.class) {
            requestId = ++lastRequestId;
        }
        currentRequestId = requestId;
        final String needle = text == null ? "" : text.toLowerCase(Locale.ROOT);
        new Thread(new Runnable() {
            @Override
            public void run() {
                search(requestId, needle);
            }
        }, "SearchQuery-" + requestId).start();
        return requestId;
    }

    /** Stops the running search: no more of its batches are sent. */
    public void cancel() {
        currentRequestId = -1;
    }

    private void search(int requestId, String needle) {
        ArrayList<Object> batch = new ArrayList<>();
        int batchNumber = 0;
        int found = 0;
        try (Cursor cursor = Database.query(sqlTemplate)) {
            int index = cursor.getColumnIndex(column);
            while (cursor.moveToNext() && currentRequestId == requestId) {
                String value = index < 0 ? null : cursor.getString(index);
                if (value == null || !value.toLowerCase(Locale.ROOT).contains(needle)) {
                    continue;
                }
                Object item = mapper.map(cursor);
                if (item != null) {
                    batch.add(item);
                    found++;
                }
                if (maxResults > 0 && found >= maxResults) {
                    break;
                }
                if (batch.size() >= batchSize) {
                    send(MSG_BATCH, requestId, batchNumber++, batch);
                    batch = new ArrayList<>();
                }
            }
        } catch (RuntimeException e) {
            util.Logger.error("SEARCH", "search failed", e);
        }
        send(MSG_LAST_BATCH, requestId, batchNumber, batch);
    }

    private void send(int what, int requestId, int batchNumber, ArrayList<Object> items) {
        if (currentRequestId == requestId && handler != null) {
            handler.sendMessage(handler.obtainMessage(what, requestId, batchNumber, items));
        }
    }
}
