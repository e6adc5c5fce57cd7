package app.marks;

import android.view.View;

import app.util.AppUtils.MessageRef;

/** "Подвинуть ниже": the favourite one place down in the list. */
class MoveDownListener implements View.OnClickListener {
    final FavoriteItemMenuListener menuListener;
    final MessageRef ref;

    MoveDownListener(FavoriteItemMenuListener menuListener, MessageRef ref) {
        this.menuListener = menuListener;
        this.ref = ref;
    }

    @Override
    public void onClick(View v) {
        menuListener.fragment.moveMessage(ref, 1);
    }
}
