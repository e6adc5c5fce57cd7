package app.animation;

/**
 * When a screen of the app was last shown to the user.
 */
public class AppState {
    private static long lastShown = 0;

    public static void update() {
        lastShown = System.currentTimeMillis();
    }
}
