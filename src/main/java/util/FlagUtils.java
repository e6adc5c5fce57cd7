package util;

/**
 * Codes carried in the app's messages.
 */
public class FlagUtils {
    /** arg1 of message 66 when the user's list of services changed. */
    public static final int SERVICES_CHANGED = 332;

    public static Integer valueOrDefault(Integer value, int def) {
        return value != null ? value : def;
    }

    /** The id of a flag: its group and subtype, e.g. group 3 subtype 36 (a reminder) gives 336. */
    public static int flagId(int group, int subtype) {
        return group * 100 + subtype;
    }
}
