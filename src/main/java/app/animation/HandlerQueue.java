package app.animation;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The app's main-thread queue: runnables repeated at a fixed delay while registered, and the
 * handlers of the live screens that app-wide messages go to.
 */
public class HandlerQueue {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final HashMap<Runnable, Runnable> repeaters = new HashMap<>();
    private static final HashSet<Handler> screenHandlers = new HashSet<>();

    /** Runs the runnable every delayTime ms until it is unregistered; registering twice is one. */
    public static void register(final int delayTime, final Runnable runnable) {
        if (runnable == null || repeaters.containsKey(runnable)) {
            return;
        }
        Runnable repeater = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (repeaters.get(runnable) == this) {
                    mainHandler.postDelayed(this, delayTime);
                }
            }
        };
        repeaters.put(runnable, repeater);
        mainHandler.postDelayed(repeater, delayTime);
    }

    public static void unregister(int delayTime, Runnable runnable) {
        Runnable repeater = repeaters.remove(runnable);
        if (repeater != null) {
            mainHandler.removeCallbacks(repeater);
        }
    }

    /** Sends the message to every live screen, which hands it on to its visible fragments. */
    public static void post(int what, int arg1, int arg2, Object obj) {
        for (Handler handler : new java.util.ArrayList<>(screenHandlers)) {
            handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
        }
    }

    public static void addScreenHandler(Handler handler) {
        screenHandlers.add(handler);
    }

    public static void removeScreenHandler(Handler handler) {
        screenHandlers.remove(handler);
    }
}
