package app.data;

/** The messages of the chats with users, as far as marks refer to them. */
public class MessageRepository {
    /** The message (ser, num) of the chat with the user is linked to a mark. */
    public static boolean isLinkedUserMessage(int userId, int msgSer, int msgNum) {
        return ReadMarkHelper.isLinked("msgs_with_user", model.ContactInfoFactory.USER_TYPE, userId, msgSer, msgNum);
    }

    /** The kind of message mark that puts a message in the user's favourites. */
    public static final int FAVORITE_KIND = 123;

    /** Sets the state of the message's mark of this kind (0 takes it off) and tells the live screens (a mark's data changed). */
    public static void setMarkState(int kind, int msgSer, int msgNum, int state) {
        system.Database.get().execSQL("INSERT OR REPLACE INTO MessageMarks (MMK_KIND, MMK_SER, MMK_NUM, MMK_STATE)"
                + " VALUES (?, ?, ?, ?)", new Object[]{kind, msgSer, msgNum, state});
        app.animation.HandlerQueue.post(AlarmScheduler.MSG_MARK_DATA_CHANGED, msgSer, msgNum, null);
    }
}
