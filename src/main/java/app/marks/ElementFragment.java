/*
 * Shows one element's forum messages in a list. onCreateView reads the element key and the
 * optional target and thread-root message ids from the arguments, builds the click handlers and a
 * ForumMsgAdapter over the shared messages list, and then calls reload, which fills that list from
 * DbSchema.Messages. reload is the one method that rebuilds the list: onResume,
 * setListening(true), message 3 and handleBackPressed all call it, and it does nothing until
 * onCreateView has set listView. Only the first onResume after creation also scrolls, guarded by
 * startScrollDone. The writer and history screens receive the element key and the message's
 * groupId and messageId as extras.
 */
package app.marks;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.adapters.ForumMessage;
import app.adapters.ForumMsgAdapter;
import app.animation.BundleUtils;
import app.animation.Navigator;
import app.animation.PopupMenu;
import app.jalrotix.ForumMessageController;
import model.ContactInfoFactory;
import model.Element;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.ForumOneMsgChangesActivity;
import ru.talvovan.app_288000042592.OneForumMessageActivity;
import ru.talvovan.app_288000042592.R;
import system.DbSchema;
import util.Logger;

/**
 * The forum (feed) of an element: its forum messages from the local store, oldest first, drawn by
 * ForumMsgAdapter; opened at a message and, with a thread root, at that thread only. New messages,
 * replies and edits are written on OneForumMessageActivity; a message's menu also opens its change
 * history. While listening, message 3 (new messages) reads the list again.
 */
public class ElementFragment extends BaseFragment {
    /**
     * elementType takes the parsed key's ownerId and elementId its id, the same pair Element.toKey
     * rebuilds for every extra sent; both stay -1 until onCreateView runs.
     */
    private int elementType = -1;
    private int elementId = -1;
    /**
     * The message the page was opened at, as (groupId, messageId); when no shown message has these
     * ids, the first onResume scrolls to the newest message instead.
     */
    private int msgSerId = -1;
    private int msgNumId = -1;
    /**
     * The thread root. A rootMsgSerId of 0 or below turns the thread filter in reload off, and
     * handleBackPressed resets both ids to -1.
     */
    private int rootMsgSerId = -1;
    private int rootMsgNumId = -1;
    /**
     * While false, message 3 is ignored; setListening(true) reloads at once so that messages
     * missed meanwhile appear.
     */
    private boolean listening = true;
    /**
     * Set by the first onResume, so the start scroll happens once per fragment instance and not on
     * every return to the page.
     */
    private boolean startScrollDone = false;
    private ListView listView;
    private TextView emptyView;
    /**
     * The same list object is handed to the adapter; reload clears and refills it in place and
     * then notifies the adapter. Replacing it would leave the adapter on the old list.
     */
    private final ArrayList<ForumMessage> messages = new ArrayList<>();
    private ForumMsgAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = resolveArguments(savedInstanceState);
        Logger.ElementId key = Element.parseId(BundleUtils.getString(args, "bundle_param_element", ""));
        elementType = key.ownerId;
        elementId = key.id;
        // Missing ids fall back to -1, which scrollToMessage and the thread filter treat as none.
        msgSerId = BundleUtils.getInt(args, "forum_msg_ser_id", -1);
        msgNumId = BundleUtils.getInt(args, "forum_msg_num_id", -1);
        rootMsgSerId = BundleUtils.getInt(args, "forum_msg_root_ser_id", -1);
        rootMsgNumId = BundleUtils.getInt(args, "forum_msg_root_num_id", -1);
        View view = inflater.inflate(R.layout.element_forum_fragment_layout, container, false);
        listView = view.findViewById(R.id.elementForumList);
        emptyView = view.findViewById(R.id.elementForumEmpty);
        view.findViewById(R.id.elementForumNewMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWriter(ForumMessageController.ACTION_NEW, null);
            }
        });
        // Held in a final local so that the listeners below can use it after onCreateView returns.
        final BaseActivity activity = getMainActivity();
        View.OnClickListener openAuthor = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An avatar view's tag is either the Element itself or a UserMessageAvatar that
                // wraps one; any other tag, or no view, does nothing.
                Object tag = v == null ? null : v.getTag();
                Element element = tag instanceof Element ? (Element) tag
                        : tag instanceof ForumMessage.UserMessageAvatar ? ((ForumMessage.UserMessageAvatar) tag).getAvatarElement() : null;
                if (element == null) return;
                // Users open their own user page; every other element type opens the element page.
                if (element.getType() == ContactInfoFactory.USER_TYPE) BaseActivity.openOtherUser(activity, element.getId(), element.getType());
                else BaseActivity.openOneElement(activity, element.getId(), element.getType());
            }
        };
        View.OnClickListener reply = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a view tagged with a ForumMessage starts a reply, and that message becomes
                // the one replied to.
                if (v != null && v.getTag() instanceof ForumMessage) openWriter(ForumMessageController.ACTION_REPLY, (ForumMessage) v.getTag());
            }
        };
        final View.OnClickListener menu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageMenu(v);
            }
        };
        View.OnClickListener quote = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A quote leads to the answered message when the list has it.
                if (v == null || !(v.getTag() instanceof ForumMessage)) return;
                ForumMessage item = (ForumMessage) v.getTag();
                // Looks up the pair forumId/threadId, the same pair reload uses to set answerTo.
                // When the answered message is not in the shown list, for example because the
                // thread filter removed it, scrollToMessage returns false and the list does not
                // move.
                scrollToMessage(item.forumId, item.threadId);
            }
        };
        View.OnClickListener link = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A link view carries its target as a String tag; other tags are ignored.
                if (v != null && v.getTag() instanceof String) Navigator.open((String) v.getTag(), activity, v, -1, -1, false);
            }
        };
        View.OnClickListener body = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyUserInteraction("body");
            }
        };
        View.OnLongClickListener bodyLong = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the body opens the same menu as the menu button and returns
                // true, which consumes the press.
                menu.onClick(v);
                return true;
            }
        };
        // reply and openAuthor each fill two listener slots of the adapter, so both slots of each
        // pair act the same.
        adapter = new ForumMsgAdapter(activity, messages, openAuthor, reply, menu, quote, reply, openAuthor, link, null,
                new Logger.ElementId.PostHighlights(), new HashMap<Logger.ElementId, Logger.ElementId.PostHighlights>(), null,
                body, bodyLong, LinkMovementMethod.getInstance(), this);
        // The list view and the screen width are set on adapter fields before setAdapter and
        // before the first reload.
        adapter.listView = listView;
        adapter.availableWidth = activity.getScreenWidth();
        listView.setAdapter(adapter);
        // This is the first fill of the list; onResume reads it again right afterwards.
        reload();
        return view;
    }

    /** Opens the writing screen: a new message, a reply to the item or an edit of it. */
    private void openWriter(int actionType, ForumMessage item) {
        // A new message (item null) sends only the action and the element key; a reply or an edit
        // also sends the message's groupId and messageId.
        Intent intent = new Intent(getActivity(), OneForumMessageActivity.class);
        BundleUtils.putExtra(intent, "forum_action_type", actionType);
        BundleUtils.putExtra(intent, "bundle_param_element", Element.toKey(elementType, elementId));
        if (item != null) {
            BundleUtils.putExtra(intent, "forum_msg_ser_id", item.groupId);
            BundleUtils.putExtra(intent, "forum_msg_num_id", item.messageId);
        }
        BaseActivity.startFromFragment(this, intent, "feed:write action=" + actionType);
    }

    /** The menu of a message (the view's tag): reply, edit (own messages) and its change history. */
    private void showMessageMenu(View v) {
        if (v == null || !(v.getTag() instanceof ForumMessage)) return;
        final ForumMessage item = (ForumMessage) v.getTag();
        ArrayList<PopupMenu.MenuItem2> items = new ArrayList<>();
        items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", "Ответить", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWriter(ForumMessageController.ACTION_REPLY, item);
            }
        }));
        // Edit is offered only when the author is the current user; reply and change history
        // appear for every message.
        if (item.authorId == util.AccountHelper.getCurrentUserId()) {
            items.add(new PopupMenu.MenuItem2("@drawable;vmg_pencil", "Изменить", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWriter(ForumMessageController.ACTION_EDIT, item);
                }
            }));
        }
        items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", "История изменений", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ForumOneMsgChangesActivity.class);
                BundleUtils.putExtra(intent, "bundle_param_element", Element.toKey(elementType, elementId));
                BundleUtils.putExtra(intent, "forum_msg_ser_id", item.groupId);
                BundleUtils.putExtra(intent, "forum_msg_num_id", item.messageId);
                BaseActivity.startFromFragment(ElementFragment.this, intent, "feed:changes");
            }
        }));
        BaseActivity activity = getMainActivity();
        // The menu is placed at the activity's anchor point and given the screen size.
        PopupMenu.show(items, activity, v, activity.getMenuAnchorPoint().x, activity.getMenuAnchorPoint().y,
                activity.getScreenWidth(), activity.getScreenHeight(), false);
    }

    public void setListening(boolean listening) {
        this.listening = listening;
        if (listening) reload();
    }

    /** Reads the element's forum messages (of the opened thread only, when there is one). */
    public void reload() {
        // Before onCreateView, listView and the adapter do not exist yet, so there is nothing to
        // fill.
        if (listView == null) return;
        messages.clear();
        // byId indexes every row of the element, including rows the thread filter drops, so
        // answerTo can point at a message that is not shown.
        HashMap<Logger.ElementId, ForumMessage> byId = new HashMap<>();
        ForumMessage previous = null;
        // try-with-resources closes the cursor even when reading a row throws.
        try (Cursor c = DbSchema.Messages.selectForElement(elementId, elementType)) {
            while (c.moveToNext()) {
                ForumMessage item = ForumMessage.fromCursor(c);
                byId.put(new Logger.ElementId(item.groupId, item.messageId), item);
                // A row is kept when no thread is open, when it is the root itself
                // (groupId/messageId match), or when it answers the root (forumId/threadId match).
                // For example, root 5/12 keeps message 5/12 and the messages with forumId 5 and
                // threadId 12, but not the answers to those answers.
                boolean inThread = rootMsgSerId <= 0 || (item.groupId == rootMsgSerId && item.messageId == rootMsgNumId)
                        || (item.forumId == rootMsgSerId && item.threadId == rootMsgNumId);
                if (!inThread) continue;
                // The favourite mark is looked up again for each kept message on every reload.
                item.marked = MarkRegistry.hasMark(app.data.MessageRepository.FAVORITE_KIND, item.groupId, item.messageId);
                // A new day gets its date over it.
                item.showDate = previous == null || item.date / 86400 != previous.date / 86400;
                // Dividing by 86400 gives a day number, so dates 86399 and 86400 give days 0 and 1
                // and the second row gets a date. previous moves only over kept rows, so the dates
                // follow the shown list.
                messages.add(item);
                previous = item;
            }
        }
        // Runs after the whole cursor is read, so byId is complete. answerTo stays null when the
        // answered message is not among this element's rows.
        for (ForumMessage item : messages) {
            if (item.hasAnswer()) item.answerTo = byId.get(new Logger.ElementId(item.forumId, item.threadId));
        }
        adapter.notifyDataSetChanged();
        // The empty view shows only when the filter or the store left no rows.
        emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Scrolls the list to the message (ser, num); false when it is not there. */
    public boolean scrollToMessage(int serId, int numId) {
        // The scan goes through the shown list, and the list index is the row position because the
        // adapter shows messages in list order.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).groupId == serId && messages.get(i).messageId == numId) {
                listView.setSelection(i);
                return true;
            }
        }
        return false;
    }

    /** On the first showing: to the message the page was opened at, else to the newest. */
    @Override
    public void onResume() {
        super.onResume();
        // Views are not created yet, so there is nothing to reload or scroll.
        if (listView == null) return;
        // The list is read again on every resume, so a message written or edited on the writer
        // screen shows on return.
        reload();
        if (startScrollDone) return;
        startScrollDone = true;
        // When the opened-at message is absent, including when none was given (-1/-1), the list
        // goes to the newest message.
        if (!scrollToMessage(msgSerId, msgNumId)) performAction();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class sees every message first.
        if (super.handleMessage(msg)) return true;
        // Message 3 is handled only while listening; otherwise it falls through to false.
        if (msg.what == 3 && listening) {
            reload();
            return true;
        }
        return false;
    }

    /**
     * Returns the element type; getOwnerId returns the element id, the same pair
     * Element.toKey(elementType, elementId) uses for the extras.
     */
    public int getKind() {
        return elementType;
    }

    public int getOwnerId() {
        return elementId;
    }

    public int getMsgSerId() {
        return msgSerId;
    }

    public int getMsgNumId() {
        return msgNumId;
    }

    public int getRootMsgSerId() {
        return rootMsgSerId;
    }

    public int getRootMsgNumId() {
        return rootMsgNumId;
    }

    public Element getElement() {
        return ContactInfoFactory.getElement(elementId, elementType);
    }

    /** The feed names its element by name. */
    public String getElementCaption(Logger.ElementId id) {
        // id.id is used as the element id and id.ownerId as its type.
        return ContactInfoFactory.getElement(id.id, id.ownerId).getName();
    }

    /** A touch on the page marks the feed's messages seen. */
    public void notifyUserInteraction(String source) {
        // Writes only a trace line with the source and this tab's name.
        Logger.trace("FEED", source + " " + getTabName());
    }

    /** The header action scrolls the feed to its newest message. */
    public void performAction() {
        // The last index holds the newest message because rows are kept in cursor order; nothing
        // happens on an empty list.
        if (listView != null && !messages.isEmpty()) listView.setSelection(messages.size() - 1);
    }

    /** Back in the feed leaves an opened thread. */
    public void handleBackPressed() {
        // Clearing the root turns the thread filter off, so the whole feed is read again.
        rootMsgSerId = -1;
        rootMsgNumId = -1;
        reload();
    }

    @Override
    public String getTabName() {
        // For example, element type 3 and id 41 give "3:41=feed".
        return String.format("%d:%d=feed", elementType, elementId);
    }
}
