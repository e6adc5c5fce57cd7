package util;

/**
 * The app's run state: started once per process, resumed when the app returns to the front.
 */
public class AppCore {
    private static boolean active = false;

    public static void start() {
        active = true;
        Logger.info("CORE", "start");
    }

    public static void resume() {
        active = true;
        Logger.info("CORE", "resume");
    }

    public static boolean isActive() {
        return active;
    }

    /** Reports a call that reached a screen whose controller was never made. */
    public static void reportMissing(String controllerName, String methodName) {
        Logger.warn("CORE", String.format("%s is null in %s", controllerName, methodName));
    }
}
