package model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.util.ArrayList;

import app.animation.HandlerQueue;
import system.Database;
import util.ContactEvent;
import util.Logger;
import util.PendingOperation;

/**
 * Operations on the user's contact list. Each one changes the local database, then reports to the
 * handler it was started with as message 15 with a ContactEvent (code 0: done, 1: nothing to
 * change) and tells every screen that the contact list changed (message 63).
 */
public class ElementActions {
    /** Moves a group up or down by one place, or to the start or end of the list (index 0 stays first). */
    public static PendingOperation moveElement(Element group, boolean up, boolean toEdge, Handler handler, Object tag) {
        ArrayList<Integer> ids = new ArrayList<>();
        SQLiteDatabase db = Database.get();
        try (Cursor c = db.rawQuery("SELECT CG_ID FROM ContactGroups ORDER BY CG_POS, CG_NAME", null)) {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
        }
        int index = ids.indexOf(group.getId());
        int target = up ? (toEdge ? 1 : index - 1) : (toEdge ? ids.size() - 1 : index + 1);
        boolean done = index > 0 && target >= 1 && target < ids.size() && target != index;
        if (done) {
            ids.add(target, ids.remove(index));
            db.beginTransaction();
            try {
                for (int i = 0; i < ids.size(); i++) {
                    db.execSQL("UPDATE ContactGroups SET CG_POS = ? WHERE CG_ID = ?", new Object[]{i, ids.get(i)});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return finish("move group " + group.getId(), done, handler);
    }

    /** Deletes a group together with its memberships. */
    public static PendingOperation deleteGroup(Element group, Handler handler, Object tag) {
        SQLiteDatabase db = Database.get();
        String[] args = {String.valueOf(group.getId())};
        db.delete("ContactMembers", "CM_GROUP_ID = ?", args);
        boolean done = db.delete("ContactGroups", "CG_ID = ?", args) > 0;
        return finish("delete group " + group.getId(), done, handler);
    }

    public static PendingOperation removeUserFromGroup(Element user, Element group, Handler handler, Object tag) {
        boolean done = group != null && Database.get().delete("ContactMembers", "CM_GROUP_ID = ? AND CM_USER_ID = ?",
                new String[]{String.valueOf(group.getId()), String.valueOf(user.getId())}) > 0;
        return finish("remove user " + user.getId(), done, handler);
    }

    /** Moves a user from one group into another; the user must not be in the target yet. */
    public static PendingOperation moveToGroup(Element user, Element fromGroup, Element toGroup, Handler handler, Object tag) {
        boolean done = toGroup != null && addMember(toGroup.getId(), user.getId());
        if (done && fromGroup != null) {
            Database.get().delete("ContactMembers", "CM_GROUP_ID = ? AND CM_USER_ID = ?",
                    new String[]{String.valueOf(fromGroup.getId()), String.valueOf(user.getId())});
        }
        return finish("move user " + user.getId(), done, handler);
    }

    /** Makes a new group at the end of the list and moves the user from fromGroup into it. */
    public static PendingOperation moveToNewGroup(Element user, Element fromGroup, String groupName, Handler handler, Object tag) {
        return moveToGroup(user, fromGroup, newGroup(groupName), handler, tag);
    }

    public static PendingOperation renameGroup(Element group, String name, Handler handler, Object tag) {
        ContentValues values = new ContentValues();
        values.put("CG_NAME", name);
        boolean done = Database.get().update("ContactGroups", values, "CG_ID = ?", new String[]{String.valueOf(group.getId())}) > 0;
        return finish("rename group " + group.getId(), done, handler);
    }

    /** Adds a group of this name at the end of the list; returns it. */
    public static Element newGroup(String groupName) {
        SQLiteDatabase db = Database.get();
        ContentValues values = new ContentValues();
        values.put("CG_NAME", groupName);
        try (Cursor c = db.rawQuery("SELECT COALESCE(MAX(CG_POS), -1) + 1 FROM ContactGroups", null)) {
            c.moveToFirst();
            values.put("CG_POS", c.getInt(0));
        }
        int id = (int) db.insert("ContactGroups", null, values);
        ContactInfoFactory.reload();
        return ContactInfoFactory.getElement(id, -1);
    }

    private static boolean addMember(int groupId, int userId) {
        SQLiteDatabase db = Database.get();
        ContentValues values = new ContentValues();
        values.put("CM_GROUP_ID", groupId);
        values.put("CM_USER_ID", userId);
        try (Cursor c = db.rawQuery("SELECT COALESCE(MAX(CM_POS), -1) + 1 FROM ContactMembers WHERE CM_GROUP_ID = ?",
                new String[]{String.valueOf(groupId)})) {
            c.moveToFirst();
            values.put("CM_POS", c.getInt(0));
        }
        return db.insertWithOnConflict("ContactMembers", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    private static PendingOperation finish(String what, boolean done, Handler handler) {
        Logger.debug("ELEMENT_ACTIONS", what + (done ? " done" : " failed"));
        ContactInfoFactory.reload();
        PendingOperation operation = new PendingOperation();
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(15, new ContactEvent(handler, operation.id, done ? 0 : 1)));
        }
        HandlerQueue.post(63, 0, 0, null);
        return operation;
    }

    /** Takes the user out of his contact group. */
    public static PendingOperation removeFromContacts(Element user, Element group, Handler handler, Object tag) {
        return removeUserFromGroup(user, group, handler, tag);
    }

    /** Puts the user into the chosen contact group. */
    public static PendingOperation addToGroup(Element user, Element group, Handler handler, Object tag) {
        return moveToGroup(user, null, group, handler, tag);
    }

    /** Puts the user into a new contact group of this name. */
    public static PendingOperation addToNewGroup(Element user, String groupName, Handler handler, Object tag) {
        return moveToNewGroup(user, null, groupName, handler, tag);
    }
}
