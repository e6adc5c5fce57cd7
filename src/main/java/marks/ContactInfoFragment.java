package marks;

import app.marks.BaseFragment;

/**
 * The info section of an element's page (its description and members); the page checks for it
 * to know whether the info section is shown.
 */
public class ContactInfoFragment extends BaseFragment {
}
