package app.animation;

import java.util.LinkedHashMap;

/**
 * The attachments block that starts a mark's stored text:
 * "[attachments][img]url[/img]...[/attachments]".
 */
public class AttachmentBuilder {
    private final LinkedHashMap<String, String> items = new LinkedHashMap<>();

    public static AttachmentBuilder create() {
        return new AttachmentBuilder();
    }

    /** Adds the image at url under its key; a key is added once. */
    public void add(String key, String url) {
        if (!items.containsKey(key)) {
            items.put(key, url);
        }
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    public String build() {
        StringBuilder result = new StringBuilder("[attachments]");
        for (String url : items.values()) {
            result.append("[img]").append(url).append("[/img]");
        }
        return result.append("[/attachments]").toString();
    }
}
