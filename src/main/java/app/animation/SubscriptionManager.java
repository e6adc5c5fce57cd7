/*
 * Holds the app's live-update subscriptions in two static sets, one for elements shown on screen
 * and one for timed subscriptions. Callers add and remove entries through the static methods, and
 * suspend empties both sets at once. Removal builds a new key object and relies on each class's
 * equals and hashCode to find the stored entry. A single shared instance also posts the app's
 * notification that opens the launcher screen.
 */
package app.animation;

import java.util.HashSet;
import java.util.Objects;

import model.Element;
import util.Logger;

/**
 * The app's subscriptions to live updates: of an element shown on screen, or timed ones repeated
 * at a period. All are dropped when the app goes to the background.
 */
public class SubscriptionManager {
    /**
     * Keyed by element identity and type only, so one element has at most one view subscription
     * per type.
     */
    private static final HashSet<ViewSubscription> views = new HashSet<>();
    /**
     * Keyed by target, type and period together, so one target can hold several periods of one
     * type.
     */
    private static final HashSet<TimedSubscription> timed = new HashSet<>();

    public static class ViewSubscription {
        public final Element element;
        public final int type;
        public final long since;
        public final int period;

        public ViewSubscription(Element element, int type, long since, int period) {
            this.element = element;
            this.type = type;
            this.since = since;
            this.period = period;
        }

        @Override
        public boolean equals(Object o) {
            // Compares the element by reference, so two equal but distinct Element objects count
            // as different subscriptions.
            return o instanceof ViewSubscription && ((ViewSubscription) o).element == element && ((ViewSubscription) o).type == type;
        }

        @Override
        public int hashCode() {
            // Uses the identity hash to stay consistent with the reference comparison in equals.
            return Objects.hash(System.identityHashCode(element), type);
        }
    }

    public static class TimedSubscription {
        private final Object target;
        public final int type;
        public final int period;

        public TimedSubscription(Object target, int type, int period) {
            this.target = target;
            this.type = type;
            this.period = period;
        }

        public Object getTarget() {
            return target;
        }

        @Override
        public boolean equals(Object o) {
            // Objects.equals allows a null target and matches targets that are equal without being
            // the same object.
            return o instanceof TimedSubscription && Objects.equals(((TimedSubscription) o).target, target)
                    && ((TimedSubscription) o).type == type && ((TimedSubscription) o).period == period;
        }

        @Override
        public int hashCode() {
            return Objects.hash(target, type, period);
        }
    }

    public static void subscribeView(Element element, int type) {
        // HashSet.add keeps an existing entry, so subscribing again leaves the first entry's since
        // time in place.
        views.add(new ViewSubscription(element, type, System.currentTimeMillis(), -1));
    }

    public static void unsubscribeView(Element element, int type, int period) {
        // The since time and period are ignored by equals, so any values remove the entry for this
        // element and type.
        views.remove(new ViewSubscription(element, type, 0L, period));
    }

    public static void subscribeTimed(Object target, int type, int period) {
        timed.add(new TimedSubscription(target, type, period));
    }

    public static void unsubscribeTimed(Object target, int type, int period) {
        // Removal needs the same period that subscribeTimed got; any other period leaves the entry
        // in place.
        timed.remove(new TimedSubscription(target, type, period));
    }

    /** Drops every subscription; screens subscribe again when they start. */
    public static void suspend(String reason) {
        // The counts are logged before the sets are cleared.
        Logger.debug("SUBSCR", String.format("suspend %s views=%d timed=%d", reason, views.size(), timed.size()));
        views.clear();
        timed.clear();
    }

    private static final SubscriptionManager instance = new SubscriptionManager();

    public static SubscriptionManager getInstance() {
        return instance;
    }

    /**
     * Shows the app's notification of this kind (its id), which opens the app; text is what it
     * says, the app's being ready when null.
     */
    public void showNotification(int kind, Object text) {
        android.content.Context context = ru.talvovan.app_288000042592.ApplicationCustom.getAppContext();
        android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26. Creating one whose id already exists does not add a second
        // channel.
        if (helpers.Utils.isSdkAtLeast(26)) {
            manager.createNotificationChannel(new android.app.NotificationChannel("app", context.getString(ru.talvovan.app_288000042592.R.string.app_name),
                    android.app.NotificationManager.IMPORTANCE_LOW));
        }
        android.content.Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The kind serves as both the notification id and the PendingIntent request code, so a new
        // notification of a kind replaces the earlier one of that kind.
        manager.notify(kind, new androidx.core.app.NotificationCompat.Builder(context, "app")
                .setSmallIcon(ru.talvovan.app_288000042592.R.drawable.ic_launcher)
                .setContentTitle(context.getString(ru.talvovan.app_288000042592.R.string.app_name))
                .setContentText(text != null ? text.toString() : "Приложение запущено")
                .setContentIntent(android.app.PendingIntent.getActivity(context, kind, open, android.app.PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
    }
}
