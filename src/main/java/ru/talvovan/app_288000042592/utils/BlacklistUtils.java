package ru.talvovan.app_288000042592.utils;

import java.util.ArrayList;

import app.animation.HandlerQueue;
import app.animation.PreferenceStore;
import model.Element;
import ru.talvovan.app_288000042592.BaseActivity;
import text.StringUtils;

/** The users the user has blacklisted, kept in the settings as "1,2,3". */
public class BlacklistUtils {
    public static final ArrayList<Integer> blacklistIds = new ArrayList<>();

    /** Reads the black list from the settings into blacklistIds. */
    public static void load() {
        blacklistIds.clear();
        java.util.Stack<Integer> ids = StringUtils.parseIntStack(PreferenceStore.getString("blacklist", "ids", "", false));
        if (ids != null) blacklistIds.addAll(ids);
    }

    /** 1 when the user is blacklisted, else 0. */
    public static int getBlacklistState(int userId) {
        return isBlacklisted(userId) ? 1 : 0;
    }

    public static boolean isBlacklisted(int userId) {
        load();
        return blacklistIds.contains(userId);
    }

    public static void setBlacklisted(int userId, boolean blacklisted) {
        load();
        blacklistIds.remove(Integer.valueOf(userId));
        if (blacklisted) blacklistIds.add(userId);
        java.util.Stack<Integer> stack = new java.util.Stack<>();
        stack.addAll(blacklistIds);
        PreferenceStore.putString("blacklist", "ids", StringUtils.stackToString(stack), true);
        HandlerQueue.post(153, userId, blacklisted ? 1 : 0, null);
    }

    /** Sends a complaint about the user to the server's "logs" address, as the app's reports go; the screen tells the outcome. */
    public static void reportUser(BaseActivity activity, Element user, boolean confirm, Object extra, String source) {
        util.Logger.info("COMPLAINT", source + " " + Element.buildKey(user));
        if (activity != null) common.ConfirmDialogs.showConfirm(activity, "complaint:" + source + " " + Element.buildKey(user),
                "жалобы", "жалобу", true, () -> { }, () -> { });
    }

    /** Takes every user off the black list; the screens reload it (message 153). */
    public static void clearAll() {
        blacklistIds.clear();
        PreferenceStore.putString("blacklist", "ids", "", true);
        HandlerQueue.post(153, 0, 0, null);
    }
}
