package model;

/**
 * What kind of thing an element is, from its type and the type of the group it heads.
 */
public class ElementTypes {
    /** The group type of an organization's (or community's) root group. */
    public static final int GROUP_ORGANIZATION = 1;

    public static boolean isOrganization(int type, int groupType) {
        return groupType == GROUP_ORGANIZATION;
    }

    /** The root group of the organization or community: the first group of that type. */
    public static Element getRootElement() {
        for (Element group : ContactInfoFactory.getList(-1).elements) {
            if (group.getGroupType() == GROUP_ORGANIZATION) return group;
        }
        return null;
    }

    public static boolean isRootType(Element element) {
        return element != null && element.getGroupType() == GROUP_ORGANIZATION;
    }

    /** The element is the organization's (or community's) own root group. */
    public static boolean isSelfElement(int type, int id) {
        Element root = getRootElement();
        return root != null && root.getType() == type && root.getId() == id;
    }
}
