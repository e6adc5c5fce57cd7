package app.adapters;

import model.Element;

/**
 * A row of the add-service lists: a service the user can add, or the trailing "more" row.
 */
public class ApplicationItem {
    public final boolean isMoreItem;
    private final Element element;
    private final String name;
    private final String parentName;
    private final String startUrl;

    public ApplicationItem(Element element, String name, String parentName, String startUrl) {
        this.isMoreItem = false;
        this.element = element;
        this.name = name;
        this.parentName = parentName;
        this.startUrl = startUrl;
    }

    /** The "more" row. */
    public ApplicationItem() {
        this.isMoreItem = true;
        this.element = null;
        this.name = null;
        this.parentName = null;
        this.startUrl = null;
    }

    public Element getElement() {
        return element;
    }

    public String getName() {
        return name;
    }

    /** What the service belongs to: its forum's description, or the address of an added page. */
    public String getParentName() {
        return parentName;
    }

    public String getStartUrl() {
        return startUrl;
    }

    /** The image-cache key of the row's picture. */
    public String getPhotoKey() {
        return startUrl;
    }

    public int getAccountId() {
        return element != null ? element.getId() : -3;
    }

    public int getType() {
        return element != null ? element.getType() : -3;
    }
}
