/*
 * Turns text typed into one red, green or blue edit box into a change of the shared picker color.
 * onTextChanged keeps the latest text, and afterTextChanged parses it and hands it to
 * ColorPickerDialog.setCurrentColorComponent. When the value is accepted, the callback refreshes
 * the hex box, the swatch and the matching seek bar. Edits made by the dialog's own redraw methods
 * are skipped through the static updatingViews flag.
 */
package app.animation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import text.StringUtils;
import ru.talvovan.app_288000042592.BaseActivity;

/**
 * Applies the value typed into a color component edit box.
 */
class ColorEditWatcher implements TextWatcher {
    /**
     * Component index, 0 red, 1 green or 2 blue; it selects which static field is written and
     * which value is redrawn.
     */
    final int mode;
    final BaseActivity activity;
    final SeekBar seekBar;
    final EditText htmlEdit;
    final LinearLayout chosenColorLayout;
    private String lastText;
    ColorEditWatcher(
            final int _mode,
            final BaseActivity _activity,
            final SeekBar _seekBar,
            final EditText _htmlEdit,
            final LinearLayout _chosenColorLayout) {
        mode = _mode;
        activity = _activity;
        seekBar = _seekBar;
        htmlEdit = _htmlEdit;
        chosenColorLayout = _chosenColorLayout;
        lastText = "";
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        // nothing
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        lastText = s.toString();
    }
    @Override
    public void afterTextChanged(Editable s) {
        // Set while the dialog rewrites views itself, so a programmatic setText on this box does
        // not feed back into the color.
        if (ColorPickerDialog.updatingViews)
            return;
        // The text is parsed with -1 as the fallback. -1, or any value above 255, is rejected by
        // setCurrentColorComponent, which keeps the color unchanged and shows a toast.
        ColorPickerDialog.setCurrentColorComponent(
                StringUtils.parseInt(lastText, -1),
                mode,
                activity,
                new ColorPickerDialog.UpdateListener() {
                    @Override
                    public void onUpdate() {
                        ColorPickerDialog.invalidateCurrentColor(
                                mode,
                                null, // no need to update equal edit box
                                htmlEdit,
                                chosenColorLayout);
                        // Moves only this component's bar. invalidateCurrentColorWithBar raises
                        // updatingViews during setProgress, so the bar's own listener ignores that
                        // change.
                        ColorPickerDialog.invalidateCurrentColorWithBar(
                                mode,
                                seekBar,
                                null, // no need to update argb edit box !!
                                null);
                    }
                });
    }
}
