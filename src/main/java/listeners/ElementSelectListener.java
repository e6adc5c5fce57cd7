package listeners;

import model.Element;

/**
 * Told when a screen's list chose an element (or, with a null element, when its state changed).
 */
public interface ElementSelectListener {
    void onElementSelected(Element element, int position);
}
