package ru.talvovan.app_288000042592;

import util.Logger;

/**
 * Which tab the user has in front, for the notifications about what it shows.
 */
public class NotificationResponseActivity {
    public static void setActiveTab(String tabName, boolean forced) {
        Logger.trace("NOTIF", String.format("active tab %s forced=%b", tabName, forced));
    }
}
