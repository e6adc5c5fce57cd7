package util;

import android.os.Handler;

/**
 * The result of a contact-list operation, sent as message 15 to the handler that started it.
 * code 0 means success.
 */
public class ContactEvent {
    private final Handler handler;
    public final int operationId;
    public final int code;

    public ContactEvent(Handler handler, int operationId, int code) {
        this.handler = handler;
        this.operationId = operationId;
        this.code = code;
    }

    /** The handler the operation was started with. */
    public Handler getHandler() {
        return handler;
    }
}
