package app.animation;

import android.os.AsyncTask;

/**
 * A background task of a screen: it works while the screen is alive.
 */
public abstract class AsyncBaseTask extends AsyncTask<Void, Void, Void> {
    /** False once the screen the task works for is gone. */
    public abstract boolean isActive();
}
