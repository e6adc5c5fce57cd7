package app.marks;

import android.view.View;

import app.util.AppUtils.MessageRef;

/** "Подвинуть выше": the favourite one place up in the list. */
class MoveUpListener implements View.OnClickListener {
    final FavoriteItemMenuListener menuListener;
    final MessageRef ref;

    MoveUpListener(FavoriteItemMenuListener menuListener, MessageRef ref) {
        this.menuListener = menuListener;
        this.ref = ref;
    }

    @Override
    public void onClick(View v) {
        menuListener.fragment.moveMessage(ref, -1);
    }
}
