/*
 * Builds and shows the popup menu for a favorited message when one of its views is clicked. The
 * clicked view's tag must be a MessageRef, and its two parts identify the message both for the
 * mark lookup under the "msgs_with_user" scope and for finding its position in the fragment's
 * message list. Mark actions are offered only when that lookup finds an active, flagged mark. The
 * move and remove items come after the mark items. Each item gets its own listener, which keeps a
 * reference back to this object to reach the fragment.
 */
package app.marks;

import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;

import app.animation.PopupMenu;
import app.jalrotix.MarksRepresentationController;
import app.data.AlarmScheduler;
import util.Logger.ElementId;
import app.util.AppUtils.MessageRef;
import ru.talvovan.app_288000042592.BaseActivity;

class FavoriteItemMenuListener implements View.OnClickListener {
    final MessagesFragment fragment;
    final BaseActivity activity;

    FavoriteItemMenuListener(MessagesFragment f, BaseActivity a) {
        this.fragment = f;
        this.activity = a;
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        Object tagObj = v.getTag();
        // Clicks on views without a MessageRef tag are ignored, so the same listener can sit on
        // views that carry other tags.
        if (tagObj == null || !(tagObj instanceof MessageRef))
            return;
        MessageRef ref = (MessageRef) tagObj;

        AlarmScheduler.MarkInfo markInfo = AlarmScheduler.getMarkInfo(new AlarmScheduler.MarkKey(new ElementId(ref.first, ref.second), "msgs_with_user"));

        // All three mark items read markInfo.elementId, so they are added only when it is non-null
        // with a positive ownerId or id, and the mark is both active and flagged.
        boolean hasMark = (markInfo != null && markInfo.active && markInfo.flagged && markInfo.elementId != null && (markInfo.elementId.ownerId > 0 || markInfo.elementId.id > 0));
        int pos = this.fragment.findPosition(ref.first, ref.second);
        int size = this.fragment.messages.size();
        boolean canMoveUp = pos > 0;
        // findPosition returning -1 disables both moves; for example, with 3 messages, position 0
        // allows only down and position 2 allows only up.
        boolean canMoveDown = pos >= 0 && pos < size - 1;

        ArrayList<PopupMenu.MenuItem2> items = new ArrayList<PopupMenu.MenuItem2>();
        if (hasMark) {
            PopupMenu.MenuItem2 item1 = new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_marks_group", "К пометке", new MarkGroupListener(this, markInfo));
            PopupMenu.MenuItem2 item2 = new PopupMenu.MenuItem2(String.format("@drawable;vmg_empty;%s", MarksRepresentationController.flagName(AlarmScheduler.getFlagColor(markInfo.elementId), false)), "Установить флажок", new FlagListener(this, markInfo, v));
            PopupMenu.MenuItem2 item3 = new PopupMenu.MenuItem2(String.format("@drawable;vmg_empty;%s", AlarmScheduler.hasReminder(markInfo.elementId) ? "vmg_clock_color" : "vmg_clock_empty"), "Установить напоминание", new ReminderListener(this, markInfo));
            items.add(item1);
            items.add(item2);
            items.add(item3);
        }
        if (canMoveUp) {
            items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_more_btn_up", "Подвинуть выше", new MoveUpListener(this, ref)));
        }
        if (canMoveDown) {
            items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_more_btn_down", "Подвинуть ниже", new MoveDownListener(this, ref)));
        }
        // The remove item is always present, even when markInfo is null;
        // RemoveFavoriteResultListener picks a removal path based on whether markInfo holds a
        // usable id.
        items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_favorites_star_standard", "Удалить из избранного", new RemoveFavoriteClickListener(this, markInfo, ref)));

        BaseActivity mainActivity = this.fragment.getMainActivity();
        Point dSize = mainActivity.getScreenSize();
        // The popup is anchored at the activity's menu anchor point, and the screen size is passed
        // along with it.
        PopupMenu.show(items, mainActivity, v, mainActivity.getMenuAnchorPoint().x, mainActivity.getMenuAnchorPoint().y, dSize.x, dSize.y, false);
    }
}
