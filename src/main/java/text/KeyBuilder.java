package text;

/**
 * Keys naming an element ("type:id") and one of its items ("type:id#index"), such as an image
 * attached to a mark.
 */
public class KeyBuilder {
    /** The element key "type:id"; with a prefix, "prefix:type:id". */
    public static String build(String prefix, int type, int id) {
        String key = model.Element.toKey(type, id);
        return prefix == null ? key : prefix + ":" + key;
    }

    /** The key of the item at this index of the element. */
    public static String withIndex(String key, int index) {
        return key + "#" + index;
    }
}
