package app.adapters;

import java.util.Locale;

/** Kinds of attached files by their names. */
public class FileTypes {
    /** The file's extension in lower case, without the dot ("" when it has none); its icon has this name. */
    public static String getExtension(String fileName) {
        if (fileName == null) return "";
        int dot = fileName.lastIndexOf('.');
        return dot < 0 || dot == fileName.length() - 1 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
