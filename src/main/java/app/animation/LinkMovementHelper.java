package app.animation;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/** Makes links in a text view tappable. */
public class LinkMovementHelper {
    public static MovementMethod create(Context context) {
        return LinkMovementMethod.getInstance();
    }
}
