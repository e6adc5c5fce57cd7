package app.marks;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.animation.BundleUtils;
import model.Element;
import system.DbSchema;
import util.Logger;

/**
 * The messages of an element (a channel, a dialog) from the local store, oldest first. While
 * listening, message 3 (new messages) reads them again.
 */
public class MessagesFragment extends BaseFragment {
    protected int elementType = -1;
    protected int elementId = -1;
    protected boolean listening = true;
    protected ListView listView;
    protected TextView emptyView;
    protected final ArrayList<String> rows = new ArrayList<>();

    public void setListening(boolean listening) {
        this.listening = listening;
        if (listening) reload();
    }

    /** The element of the page, from the "type:id" key of the arguments. */
    protected void readElement(Bundle savedInstanceState) {
        Logger.ElementId key = Element.parseId(BundleUtils.getString(resolveArguments(savedInstanceState), "bundle_param_element", ""));
        elementType = key.ownerId;
        elementId = key.id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readElement(savedInstanceState);
        View view = inflater.inflate(ru.talvovan.app_288000042592.R.layout.messages_fragment_layout, container, false);
        listView = view.findViewById(ru.talvovan.app_288000042592.R.id.messagesFragmentList);
        emptyView = view.findViewById(ru.talvovan.app_288000042592.R.id.messagesFragmentEmpty);
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, rows));
        reload();
        return view;
    }

    /** One row of the list: "author: text". */
    protected String formatRow(Cursor c) {
        return c.getString(c.getColumnIndexOrThrow("MSG_AUTHOR_NAME")) + ": " + c.getString(c.getColumnIndexOrThrow("MSG_TEXT"));
    }

    public void reload() {
        if (listView == null) return;
        rows.clear();
        try (Cursor c = DbSchema.Messages.selectForElement(elementId, elementType)) {
            while (c.moveToNext()) rows.add(formatRow(c));
        }
        ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
        emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) return true;
        if (msg.what == 3 && listening) {
            reload();
            return true;
        }
        return false;
    }

    @Override
    public String getTabName() {
        return String.format("%d:%d=messages", elementType, elementId);
    }

    private boolean startScrollDone = false;

    /** The list position of the first message matching the condition (SQL on Messages), or -1. */
    private int positionOf(String where, String... args) {
        int position = 0;
        try (Cursor c = DbSchema.Messages.selectForElement(elementId, elementType)) {
            while (c.moveToNext()) {
                try (Cursor match = system.Database.get().rawQuery("SELECT 1 FROM Messages WHERE MSG_ID = ? AND " + where,
                        concat(String.valueOf(c.getLong(c.getColumnIndexOrThrow("MSG_ID"))), args))) {
                    if (match.moveToFirst()) return position;
                }
                position++;
            }
        }
        return -1;
    }

    private static String[] concat(String first, String[] rest) {
        String[] result = new String[rest.length + 1];
        result[0] = first;
        System.arraycopy(rest, 0, result, 1, rest.length);
        return result;
    }

    /** Scrolls the list to the first message not read yet; false when all are read. */
    public boolean scrollToFirstUnread() {
        int position = positionOf("MSG_READ = 0");
        if (listView == null || position < 0) return false;
        listView.setSelection(position);
        return true;
    }

    /** Scrolls the list to the message (ser, num), e.g. the one a mark points at; false when it is not there. */
    public boolean scrollToMessage(int serId, int numId) {
        int position = positionOf("MSG_SER = ? AND MSG_NUM = ?", String.valueOf(serId), String.valueOf(numId));
        if (listView == null || position < 0) return false;
        listView.setSelection(position);
        return true;
    }

    /**
     * On the first showing: to the message of the mark the page was opened from
     * (msg_to_scroll_to_on_start "ser:num" with scroll_to_msg_from_mark), else to the first unread.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (startScrollDone || listView == null) return;
        startScrollDone = true;
        Bundle args = getArguments();
        Logger.ElementId message = Element.parseId(BundleUtils.getString(args, "msg_to_scroll_to_on_start", ""));
        if (BundleUtils.getBoolean(args, "scroll_to_msg_from_mark", false) && scrollToMessage(message.ownerId, message.id)) return;
        scrollToFirstUnread();
    }

    /** Back in a conversation returns the list to its newest message. */
    public void handleBackPressed() {
        if (listView != null && !rows.isEmpty()) listView.setSelection(rows.size() - 1);
    }

    /** The conversation names an element by its name. */
    public String getElementCaption(Logger.ElementId id) {
        return model.ContactInfoFactory.getElement(id.id, id.ownerId).getName();
    }

    /** A touch on the conversation is noted in the log with the conversation. */
    public void notifyUserInteraction(String source) {
        Logger.trace("MSGS", source + " " + getTabName());
    }
}
