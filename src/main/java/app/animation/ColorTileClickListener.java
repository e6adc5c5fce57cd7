/*
 * Applies a clicked preset tile to the picker. The tile's tag holds the color string set by
 * ColorPickerDialog.fillDefaultColors. setCurrentColorFromHtml parses it into the shared
 * components, and on success updateAllViews rewrites all three edit boxes, all three bars, the hex
 * box and the swatch together. A null view or an empty tag is only logged.
 */
package app.animation;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import ru.talvovan.app_288000042592.BaseActivity;
import util.Logger;

class ColorTileClickListener implements View.OnClickListener {
    final BaseActivity activity;
    final EditText redEdit;
    final EditText greenEdit;
    final EditText blueEdit;
    final SeekBar redBar;
    final SeekBar greenBar;
    final SeekBar blueBar;
    final EditText htmlEdit;
    final LinearLayout chosenColorLayout;

    ColorTileClickListener(
            BaseActivity _activity,
            EditText _redEdit,
            EditText _greenEdit,
            EditText _blueEdit,
            SeekBar _redBar,
            SeekBar _greenBar,
            SeekBar _blueBar,
            EditText _htmlEdit,
            LinearLayout _chosenColorLayout) {
        activity = _activity;
        redEdit = _redEdit;
        greenEdit = _greenEdit;
        blueEdit = _blueEdit;
        redBar = _redBar;
        greenBar = _greenBar;
        blueBar = _blueBar;
        htmlEdit = _htmlEdit;
        chosenColorLayout = _chosenColorLayout;
    }

    @Override
    public void onClick(View colorView) {
        if (colorView == null) {
            Logger.warn("CPD", "color view is null");
            return;
        }
        // the tile's tag holds its html color value
        String htmlColorValue = (String) colorView.getTag();
        if (htmlColorValue == null
                || htmlColorValue.length() == 0) {
            Logger.warn("CPD", "color view tag is null/empty");
            return;
        }
        ColorPickerDialog.setCurrentColorFromHtml(htmlColorValue, activity, new ColorPickerDialog.UpdateListener() {
            @Override
            public void onUpdate() {
                // All views are rewritten because a preset replaces every component at once.
                // updateAllViews holds updatingViews, so the box watchers and bar listener ignore
                // these writes.
                ColorPickerDialog.updateAllViews(
                        redEdit,
                        greenEdit,
                        blueEdit,
                        redBar,
                        greenBar,
                        blueBar,
                        htmlEdit,
                        chosenColorLayout);
            }
        });
    }
}
