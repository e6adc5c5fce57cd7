/*
 * Shows a popup of six flag choices for the mark linked to a favourite message and stores the
 * picked colour on that mark. The mark id is looked up once, when the popup opens. Each entry's
 * listener keeps that id together with its own colour index.
 */
package app.marks;

import android.view.View;

import java.util.ArrayList;

import app.animation.PopupMenu;
import app.data.AlarmScheduler;
import app.jalrotix.MarksRepresentationController;
import model.ContactInfoFactory;
import ru.talvovan.app_288000042592.BaseActivity;

/** "Установить флажок": the colours in a sub-menu; the chosen one goes to the mark linked to the favourite. */
class FlagListener implements View.OnClickListener {
    final FavoriteItemMenuListener menuListener;
    final AlarmScheduler.MarkInfo markInfo;
    final View anchor;

    FlagListener(FavoriteItemMenuListener menuListener, AlarmScheduler.MarkInfo markInfo, View anchor) {
        this.menuListener = menuListener;
        this.markInfo = markInfo;
        this.anchor = anchor;
    }

    @Override
    public void onClick(View v) {
        final int markId = AlarmScheduler.getMarkId(markInfo.elementId);
        // A negative mark id ends the click here, and no popup is shown.
        if (markId < 0) return;
        ArrayList<PopupMenu.MenuItem2> items = new ArrayList<>();
        // Indices run from 0 to 5. Index 0 is the "no flag" entry, and the rest take their titles
        // from colorFilterTitle.
        for (int color = 0; color <= 5; color++) {
            // The loop variable changes on each pass, so each entry's listener needs its own final
            // copy of the colour.
            final int chosen = color;
            items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;" + MarksRepresentationController.flagName(color, false),
                    color == 0 ? "Без флажка" : MarksRepresentationController.colorFilterTitle(color), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The element is rebuilt from the fragment's userId and elementType when an
                    // entry is clicked. Only the colour slot carries a value here.
                    AlarmScheduler.updateMarkData(ContactInfoFactory.getElement(menuListener.fragment.userId, menuListener.fragment.elementType),
                            markId, null, chosen, null);
                }
            }));
        }
        BaseActivity activity = menuListener.activity;
        PopupMenu.show(items, activity, anchor, activity.getMenuAnchorPoint().x, activity.getMenuAnchorPoint().y,
                activity.getScreenWidth(), activity.getScreenHeight(), true);
    }
}
