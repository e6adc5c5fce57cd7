package ru.talvovan.app_288000042592;

/**
 * Which tab the user has in front, so that notifications about what it already shows are left out.
 */
public class NotificationResponseActivity {
    private static String activeTab;
    private static boolean activeTabForced;

    public static void setActiveTab(String tabName, boolean forced) {
        activeTab = tabName;
        activeTabForced = forced;
    }
}
