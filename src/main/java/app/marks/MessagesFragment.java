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
}
