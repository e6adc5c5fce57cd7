package text;

/**
 * Plain text from the app's message markup.
 */
public class TextFormatter {
    /** Drops [tag]/[/tag] and <tag> markup and trims; null gives "". */
    public static String stripMarkup(String text) {
        if (text == null) return "";
        return text.replaceAll("\\[/?[a-zA-Z_]+(=[^\\]]*)?\\]", "").replaceAll("<[^>]+>", "").trim();
    }
}
