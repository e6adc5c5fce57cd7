/*
 * Shows an element's info page: onCreateView resolves the element from the bundle_param_element
 * key, puts the element's text in the name view and the summary from describe() in the details
 * view. Subclasses can override describe to change that summary.
 */
package app.marks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.animation.BundleUtils;
import model.ContactInfoFactory;
import model.Element;
import util.Logger;

/** The info section of an element: its name, kind and members. */
public class ElementInfoFragment extends marks.ContactInfoFragment {
    protected Element element;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parsed key's ownerId is passed as the type and its id as the element id.
        Logger.ElementId key = Element.parseId(BundleUtils.getString(resolveArguments(savedInstanceState), "bundle_param_element", ""));
        element = ContactInfoFactory.getElement(key.id, key.ownerId);
        View view = inflater.inflate(ru.talvovan.app_288000042592.R.layout.element_info_fragment_layout, container, false);
        ((TextView) view.findViewById(ru.talvovan.app_288000042592.R.id.elementInfoName)).setText(element.getText());
        ((TextView) view.findViewById(ru.talvovan.app_288000042592.R.id.elementInfoDetails)).setText(describe());
        return view;
    }

    /** The kind of the element and its member count. */
    protected String describe() {
        // Type 2 reads as a user; otherwise an element with a forum is a channel and any other is
        // a group. The count is added only above zero, so a channel with 7 children gives "Канал,
        // участников: 7".
        String kind = element.getType() == 2 ? "Пользователь" : (element.hasForum() ? "Канал" : "Группа");
        return kind + (element.getChildCount() > 0 ? ", участников: " + element.getChildCount() : "");
    }

    @Override
    public String getTabName() {
        // The tab name is the element's key followed by "=info".
        return Element.buildKey(element) + "=info";
    }
}
