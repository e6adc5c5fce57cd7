package app.marks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ru.talvovan.app_288000042592.R;

/**
 * The info section of a user's page: the user's name and kind, and below them the reminders with
 * the user (OtherUserMessagesFragment), for which the page's tabs have no page of their own.
 */
public class UserInfoFragment extends ElementInfoFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(super.onCreateView(inflater, page, savedInstanceState),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout reminders = new FrameLayout(inflater.getContext());
        reminders.setId(R.id.userInfoRemindersContainer);
        page.addView(reminders, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // A restored page gets its reminders section back from the child fragment manager.
        if (getChildFragmentManager().findFragmentById(R.id.userInfoRemindersContainer) == null) {
            OtherUserMessagesFragment section = new OtherUserMessagesFragment();
            section.setArguments(resolveArguments(savedInstanceState));
            getChildFragmentManager().beginTransaction().add(R.id.userInfoRemindersContainer, section).commit();
        }
        return page;
    }
}
