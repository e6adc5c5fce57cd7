/*
 * Keeps the shared picker color in step with the red, green and blue seek bars, with one instance
 * serving all three. Each progress change is mapped to a component through the bar's tag and
 * written through ColorPickerDialog.setCurrentColorComponent. It is then echoed to that
 * component's edit box, the hex box and the swatch. Changes caused by the dialog's own redraws are
 * ignored through updatingViews.
 */
package app.animation;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import text.StringUtils;
import ru.talvovan.app_288000042592.BaseActivity;

class ColorSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final EditText redEdit;
    final EditText greenEdit;
    final EditText blueEdit;
    final BaseActivity activity;
    final EditText htmlEdit;
    final LinearLayout chosenColorLayout;

    ColorSeekBarListener(
            EditText _redEdit,
            EditText _greenEdit,
            EditText _blueEdit,
            BaseActivity _activity,
            EditText _htmlEdit,
            LinearLayout _chosenColorLayout) {
        redEdit = _redEdit;
        greenEdit = _greenEdit;
        blueEdit = _blueEdit;
        activity = _activity;
        htmlEdit = _htmlEdit;
        chosenColorLayout = _chosenColorLayout;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Also true during invalidateCurrentColorWithBar and updateAllViews, whose setProgress
        // calls would otherwise be written back here.
        if (ColorPickerDialog.updatingViews)
            return;
        if (seekBar == null) return;
        // the bar's tag holds its mode
        int mode = StringUtils.getPosition(seekBar, -1);
        // A negative result means the bar has no usable mode, so nothing changes.
        if (mode < 0)
            return;
        EditText modeEditBox = null;
        switch (mode) {
            case 0:
                modeEditBox = redEdit;
                break;
            case 1:
                modeEditBox = greenEdit;
                break;
            case 2:
                modeEditBox = blueEdit;
                break;
        }
        // Copied to a local for the anonymous listener below. It stays null for a mode above 2,
        // which setCurrentColorComponent then rejects.
        EditText finalModeEditBox = modeEditBox;
        // Progress stays in 0..255 because tintSeekBar set that max, so the range check passes for
        // a tinted bar.
        ColorPickerDialog.setCurrentColorComponent(progress,
                mode,
                activity,
                new ColorPickerDialog.UpdateListener() {
                    @Override
                    public void onUpdate() {
                        ColorPickerDialog.invalidateCurrentColor(
                                mode,
                                finalModeEditBox,
                                htmlEdit,
                                chosenColorLayout);
                    }
                });
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // nothing
    }
}
