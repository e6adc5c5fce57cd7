package app.animation;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapters.BadgeHolder;
import app.marks.BaseFragment;
import model.Element;
import ru.talvovan.app_288000042592.ContactsMainMenuActivity;

/**
 * The strip of reminders that came due (live marks whose reminder time has passed), shown above a
 * list while there are any; its count blinks.
 */
public class AlarmsBadgeHelper {
    /** Fills the strip and returns the badge holder to pass again next time. */
    public static BadgeHolder bind(BaseFragment fragment, Object range, LinearLayout layout, ImageView image, TextView caption,
                                   BadgeHolder holder, RelativeLayout countLayout, TextView countText,
                                   View.OnClickListener onClick) {
        if (layout == null || image == null || caption == null || countLayout == null || countText == null) return holder;
        if (holder == null) holder = new BadgeHolder();
        holder.tag = "ALARMS_NOTIFICATIONS_ICON_TAG";
        holder.badge = countLayout;
        holder.counter = countText;
        holder.owner = fragment.getMainActivity();
        int count = Element.getAlarmsCount();
        countText.setText(text.StringUtils.formatCount(count));
        caption.setText("Сработавшие напоминания");
        image.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_alarm"));
        ViewAnimations.updateTarget(333, holder, count > 0, "alarmsBlink", fragment);
        layout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        layout.setOnClickListener(onClick);
        return holder;
    }

    /** Shows the due reminders: the all-marks tab of the main screen. */
    public static void openAlarms(BaseFragment fragment) {
        if (fragment.getActivity() instanceof ContactsMainMenuActivity) {
            ((ContactsMainMenuActivity) fragment.getActivity()).selectTab("main:all_marks");
        }
    }
}
