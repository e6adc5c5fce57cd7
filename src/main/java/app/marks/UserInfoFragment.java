package app.marks;

/** The info section of a user's page: the user's name and kind. */
public class UserInfoFragment extends ElementInfoFragment {
}
