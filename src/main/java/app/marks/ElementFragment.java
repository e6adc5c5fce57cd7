package app.marks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.animation.BundleUtils;
import model.ContactInfoFactory;
import model.Element;
import util.Logger;

/**
 * The feed (forum) of an element: its messages from the local store, opened at a message and
 * its thread root when the page was started so.
 */
public class ElementFragment extends MessagesFragment {
    private int msgSerId = -1;
    private int msgNumId = -1;
    private int rootMsgSerId = -1;
    private int rootMsgNumId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = resolveArguments(savedInstanceState);
        msgSerId = BundleUtils.getInt(args, "forum_msg_ser_id", -1);
        msgNumId = BundleUtils.getInt(args, "forum_msg_num_id", -1);
        rootMsgSerId = BundleUtils.getInt(args, "forum_msg_root_ser_id", -1);
        rootMsgNumId = BundleUtils.getInt(args, "forum_msg_root_num_id", -1);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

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
        return ContactInfoFactory.getElement(id.id, id.ownerId).getName();
    }

    /** A touch on the page marks the feed's messages seen. */
    public void notifyUserInteraction(String source) {
        Logger.trace("FEED", source + " " + getTabName());
    }

    /** The header action scrolls the feed to its newest message. */
    public void performAction() {
        if (listView != null && !messages.isEmpty()) listView.setSelection(messages.size() - 1);
    }

    /** Back in the feed leaves an opened thread. */
    public void handleBackPressed() {
        rootMsgSerId = -1;
        rootMsgNumId = -1;
        reload();
    }

    @Override
    public String getTabName() {
        return String.format("%d:%d=feed", elementType, elementId);
    }
}
