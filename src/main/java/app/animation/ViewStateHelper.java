package app.animation;

/**
 * The state of the app's update: -1 while none runs, else its progress in percent. A change is
 * told to the screens as message 3 with arg1 7.
 */
public class ViewStateHelper {
    private static int state = -1;

    public static int getState() {
        return state;
    }

    public static void setState(int newState) {
        state = newState;
        HandlerQueue.post(3, 7, newState, null);
    }
}
