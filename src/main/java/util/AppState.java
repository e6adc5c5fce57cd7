package util;

/**
 * The app's run state as lists see it: enabled once the app has started.
 */
public class AppState {
    public static boolean isEnabled() {
        return AppCore.isActive();
    }

    /** An element's (type, id), as Logger.ElementId. */
    public static class ElementId extends Logger.ElementId {
        public ElementId(int type, int id) {
            super(type, id);
        }
    }
}
