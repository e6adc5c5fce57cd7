package app.animation;

import model.ContactInfo;
import model.Element;
import text.StringUtils;

/**
 * Names of address-book elements as lists and menus show them.
 */
public class ContactNameFormatter {
    /** A user's name, "(без имени)" when he has none. */
    public static String format(ContactInfo contact) {
        return StringUtils.orDefault(contact.getName(), "(без имени)");
    }

    /** The name of a group, community or department in quotes, e.g. «Отдел продаж». */
    public static String formatName(Element element) {
        return element == null ? "" : "«" + StringUtils.orDefault(element.getName(), "") + "»";
    }
}
