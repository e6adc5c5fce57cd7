package util;

/**
 * An operation on the contact list that was started and whose result comes later as a
 * ContactEvent (handler message 15). The operation equals the event that reports it.
 */
public class PendingOperation {
    private static int lastId = 0;
    public final int id;

    public PendingOperation() {
        synchronized (PendingOperation.class) {
            id = ++lastId;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ContactEvent) return ((ContactEvent) other).operationId == id;
        return other instanceof PendingOperation && ((PendingOperation) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
