package app.data;

/** The messages of the chats with users, as far as marks refer to them. */
public class MessageRepository {
    /** The message (ser, num) of the chat with the user is linked to a mark. */
    public static boolean isLinkedUserMessage(int userId, int msgSer, int msgNum) {
        return ReadMarkHelper.isLinked("msgs_with_user", model.ContactInfoFactory.USER_TYPE, userId, msgSer, msgNum);
    }
}
