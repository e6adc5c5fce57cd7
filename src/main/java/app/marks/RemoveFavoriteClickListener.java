/*
 * Handles the remove-from-favorites menu item by opening a confirmation dialog through the
 * fragment's main activity. The result goes to a RemoveFavoriteResultListener that holds this
 * object, and through it the menu listener, markInfo and messageRef needed to do the removal;
 * markInfo may be null.
 */
package app.marks;

import android.view.View;

import app.data.AlarmScheduler;
import app.util.AppUtils.MessageRef;
import ru.talvovan.app_288000042592.DialogActivity;
import ru.talvovan.app_288000042592.utils.DialogConfig;

class RemoveFavoriteClickListener implements View.OnClickListener {
    final FavoriteItemMenuListener menuListener;
    final AlarmScheduler.MarkInfo markInfo;
    final MessageRef messageRef;

    RemoveFavoriteClickListener(FavoriteItemMenuListener menuListener, AlarmScheduler.MarkInfo markInfo, MessageRef messageRef) {
        this.menuListener = menuListener;
        this.markInfo = markInfo;
        this.messageRef = messageRef;
    }

    @Override
    public void onClick(View v) {
        // The result listener acts only when the dialog reports state 2.
        DialogConfig config = new DialogConfig("Переписка", "Убрать из избранного?", 2, -1);

        DialogActivity.showDialog(menuListener.fragment.getMainActivity(), config, new RemoveFavoriteResultListener(this), false);
    }
}
