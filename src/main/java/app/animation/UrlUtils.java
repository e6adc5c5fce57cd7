package app.animation;

/** Links as texts carry them. */
public class UrlUtils {
    /**
     * The link ready to open: trimmed, and with "http://" when it names no scheme. Links of the
     * app's own pages ("type:id" keys) stay as they are.
     */
    public static String normalize(String url) {
        if (url == null) {
            return null;
        }
        String link = url.trim();
        if (link.length() == 0 || LinkUtils.isInternal(link) || link.matches("^[A-Za-z][A-Za-z0-9+.-]*:(?!\\d+[/?#]).*") || link.startsWith("/")) {
            return link;
        }
        return "http://" + link;
    }
}
