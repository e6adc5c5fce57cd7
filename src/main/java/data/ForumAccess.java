package data;

import model.Element;

/**
 * Whether the user can open an element's web app: it needs a start page.
 */
public class ForumAccess {
    public static boolean canOpen(Element forum) {
        return forum != null && forum.getStartUrl() != null && forum.getStartUrl().length() > 0;
    }
}
