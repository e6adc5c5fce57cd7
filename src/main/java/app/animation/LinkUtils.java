package app.animation;

/** Links that stand for the app's own pages. */
public class LinkUtils {
    /** An element key "type:id", optionally with "#index" (see Navigator.openElement). */
    public static boolean isInternal(String url) {
        return url != null && url.matches("^-?\\d+:-?\\d+(#\\d+)?$");
    }
}
