package app.animation;

import model.Element;

/**
 * Names of elements as lists and headers show them.
 */
public class ContactNameFormatter {
    /** A formatted name. */
    public static class Name {
        public final String text;

        Name(String text) {
            this.text = text;
        }
    }

    /** The element's name; "" for none. */
    public static String format(Element element) {
        String name = element != null ? element.getName() : null;
        return name != null ? name.trim() : "";
    }

    /** The first non-empty name of the element and its forum, else the default. */
    public static Name format(Element element, Element forum, String def) {
        String name = format(element);
        if (name.length() == 0) {
            name = format(forum);
        }
        return new Name(name.length() > 0 ? name : def);
    }
}
