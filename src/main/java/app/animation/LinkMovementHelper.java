package app.animation;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/** Makes links in a text view tappable. */
public class LinkMovementHelper {
    public static MovementMethod create(Context context) {
        return LinkMovementMethod.getInstance();
    }

    /** Where a text was touched: on the screen, in the view, and the text it shows. */
    public static class LinkInfo {
        public float screenX;
        public float screenY;
        public float touchX;
        public float touchY;
        public android.widget.TextView textView;
        public android.text.Spannable spannable;
    }

    /** Gets every tap (isLongPress false) and every hold (true) on the text, on a link or not. */
    public interface LinkListener {
        void onLinkEvent(LinkInfo info, boolean isLongPress);
    }

    /** Touches on the text go to the listener: a tap when the finger lifts, a hold after the long-press time. */
    public static MovementMethod create(Context context, final LinkListener listener) {
        return new LinkMovementMethod() {
            private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            private Runnable pendingHold;
            private boolean held;

            @Override
            public boolean onTouchEvent(final android.widget.TextView widget, final android.text.Spannable buffer, android.view.MotionEvent event) {
                final LinkInfo info = new LinkInfo();
                info.screenX = event.getRawX();
                info.screenY = event.getRawY();
                info.touchX = event.getX();
                info.touchY = event.getY();
                info.textView = widget;
                info.spannable = buffer;
                switch (event.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        held = false;
                        pendingHold = new Runnable() {
                            @Override
                            public void run() {
                                held = true;
                                listener.onLinkEvent(info, true);
                            }
                        };
                        handler.postDelayed(pendingHold, android.view.ViewConfiguration.getLongPressTimeout());
                        return true;
                    case android.view.MotionEvent.ACTION_UP:
                        handler.removeCallbacks(pendingHold);
                        if (!held && widget.getLayout() != null) {
                            listener.onLinkEvent(info, false);
                        }
                        return true;
                    case android.view.MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(pendingHold);
                        return true;
                    default:
                        return true;
                }
            }
        };
    }
}
