package app.marks;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.adapters.MessageItem;
import app.adapters.MessageListAdapter;
import app.animation.BundleUtils;
import app.animation.PopupMenu;
import app.data.AlarmScheduler;
import app.data.MessageRepository;
import app.util.AppUtils;
import model.ContactInfoFactory;
import model.Element;
import ru.talvovan.app_288000042592.BaseActivity;
import system.DbSchema;
import text.StringUtils;
import util.Logger;

/**
 * The messages of an element (a channel, a dialog) from the local store, oldest first, drawn by
 * MessageListAdapter. A message's menu puts it in the favourites (a mark linked to it) or opens
 * its favourites menu (FavoriteItemMenuListener), as do the star, flag and reminder beside a
 * favourite. While listening, message 3 (new messages) and the mark messages read them again.
 */
public class MessagesFragment extends BaseFragment {
    protected int elementType = -1;
    protected int elementId = -1;
    /** The element whose messages these are (the favourites code calls it the user of the chat). */
    protected int userId = -1;
    protected boolean listening = true;
    protected ListView listView;
    protected TextView emptyView;
    protected final ArrayList<MessageItem> messages = new ArrayList<>();
    protected MessageListAdapter adapter;
    private FavoriteItemMenuListener favoriteMenu;

    public void setListening(boolean listening) {
        this.listening = listening;
        if (listening) reload();
    }

    /** The element of the page, from the "type:id" key of the arguments. */
    protected void readElement(Bundle savedInstanceState) {
        Logger.ElementId key = Element.parseId(BundleUtils.getString(resolveArguments(savedInstanceState), "bundle_param_element", ""));
        elementType = key.ownerId;
        elementId = key.id;
        userId = key.id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readElement(savedInstanceState);
        View view = inflater.inflate(ru.talvovan.app_288000042592.R.layout.messages_fragment_layout, container, false);
        listView = view.findViewById(ru.talvovan.app_288000042592.R.id.messagesFragmentList);
        emptyView = view.findViewById(ru.talvovan.app_288000042592.R.id.messagesFragmentEmpty);
        final BaseActivity activity = getMainActivity();
        favoriteMenu = new FavoriteItemMenuListener(this, activity);
        final View.OnClickListener rowMenu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageMenu(v);
            }
        };
        adapter = new MessageListAdapter(activity, listView, messages, new Logger.ElementId.PostHighlights(),
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showMessageMenu(v);
                        return true;
                    }
                }, rowMenu, new MessageListAdapter.RefreshListener() {
                    @Override
                    public void onRefresh() {
                        reload();
                    }
                }, elementId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A quote leads to the quoted message when the list has it.
                        if (v == null || !(v.getTag() instanceof AppUtils.MessageRef)) return;
                        AppUtils.MessageRef ref = (AppUtils.MessageRef) v.getTag();
                        int position = findPosition(ref.first, ref.second);
                        if (position >= 0) listView.setSelection(position);
                    }
                }, favoriteMenu, favoriteMenu, favoriteMenu);
        // The adapter takes the row width from rowWidth.
        adapter.rowWidth = activity.getScreenWidth();
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (r - l > 0 && r - l != adapter.rowWidth) {
                    adapter.rowWidth = r - l;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        listView.setAdapter(adapter);
        reload();
        return view;
    }

    /** The menu of a message (the view's tag): into the favourites, or the favourites menu of one that is there. */
    protected void showMessageMenu(View v) {
        if (v == null || !(v.getTag() instanceof MessageItem)) return;
        final MessageItem item = (MessageItem) v.getTag();
        if (item.isMarked()) {
            favoriteMenu.onClick(v);
            return;
        }
        ArrayList<PopupMenu.MenuItem2> items = new ArrayList<>();
        items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_favorites_star", "Добавить в избранное", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addToFavorites(item);
            }
        }));
        BaseActivity activity = getMainActivity();
        PopupMenu.show(items, activity, v, activity.getMenuAnchorPoint().x, activity.getMenuAnchorPoint().y,
                activity.getScreenWidth(), activity.getScreenHeight(), false);
    }

    /** Puts the message in the favourites: a mark of the element with the message's text, linked to it. */
    protected void addToFavorites(MessageItem item) {
        Element element = ContactInfoFactory.getElement(elementId, elementType);
        // The quote is cut out as the message list cuts it out when it renders the message.
        String text = StringUtils.formatMarkup(item.text.replaceFirst("\\[quote [^\\]]*\\][\\s\\S]*?\\[/quote\\]", "")
                .replaceFirst("\\[files_json\\][\\s\\S]*$", ""), 0, null, 0, 0,
                null, null, -1, null, false).toString();
        int markId = AlarmScheduler.insertMark(element, text, 0, 0, null, "msgs_with_user", true, null, null, null);
        AlarmScheduler.updateMarkLink(element, 0, markId, true, new Logger.ElementId(item.serId, item.numId),
                null, "msgs_with_user", null, null);
        MessageRepository.setMarkState(MessageRepository.FAVORITE_KIND, item.serId, item.numId, 1);
        reload();
    }

    /** The position of the message (ser, num) in the list; -1 when it is not there. */
    public int findPosition(int msgSer, int msgNum) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).serId == msgSer && messages.get(i).numId == msgNum) return i;
        }
        return -1;
    }

    /** Moves the message by delta places in the list as shown (until the list is read again). */
    public void moveMessage(AppUtils.MessageRef ref, int delta) {
        int from = findPosition(ref.first, ref.second);
        int to = from + delta;
        if (from < 0 || to < 0 || to >= messages.size()) return;
        messages.add(to, messages.remove(from));
        adapter.notifyDataSetChanged();
    }

    public void reload() {
        if (listView == null) return;
        messages.clear();
        int me = util.AccountHelper.getCurrentUserId();
        MessageItem previous = null;
        try (Cursor c = DbSchema.Messages.selectForElement(elementId, elementType)) {
            while (c.moveToNext()) {
                MessageItem item = MessageItem.fromCursor(c, me);
                item.marked = MarkRegistry.hasMark(MessageRepository.FAVORITE_KIND, item.serId, item.numId);
                // A new day gets its date over it; a new day or another sender starts a bubble with a tail.
                item.showDate = previous == null || !previous.formatTime(true).equals(item.formatTime(true));
                item.hasTail = item.showDate || previous.senderId != item.senderId;
                messages.add(item);
                previous = item;
            }
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) return true;
        boolean markChanged = msg.what == AlarmScheduler.MSG_MARK_CHANGED || msg.what == AlarmScheduler.MSG_MARK_DATA_CHANGED
                || msg.what == AlarmScheduler.MSG_MARK_LINK_CHANGED;
        if ((msg.what == 3 || markChanged) && listening) {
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
        int position = findPosition(serId, numId);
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
        if (listView != null && !messages.isEmpty()) listView.setSelection(messages.size() - 1);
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
