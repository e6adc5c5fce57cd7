package app.animation;

import util.AppCore;
import util.Logger;

/**
 * The app's run state as screens and lists see it: enabled once the running app has shown a
 * screen to the user.
 */
public class AppState {
    private static boolean shown = false;

    /** A screen of the app came to the front. */
    public static void update() {
        shown = true;
    }

    public static boolean isEnabled() {
        return shown && AppCore.isActive();
    }

    /** An element's (type, id), as Logger.ElementId. */
    public static class ElementId extends Logger.ElementId {
        public ElementId(int type, int id) {
            super(type, id);
        }
    }
}
