/*
 * Builds and runs a modal RGB color picker whose current color lives in static red, green and blue
 * fields shared with the watcher and listener classes of the same package. showColorPicker resets
 * that state, seeds it from the input color and wires seek bars, decimal edit boxes, a hex box and
 * a grid of preset tiles. It reports the outcome through ColorSelectedListener. Each input path
 * writes the components through setCurrentColorComponent or setCurrentColorFromHtml, whose
 * UpdateListener callback then redraws the other views. The redraw methods raise updatingViews
 * while they set text or progress, so the input handlers return early instead of looping.
 */
package app.animation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.jalrotix.DeviceScale;
import text.StringUtils;
import ru.talvovan.app_288000042592.ApplicationCustom;
import ru.talvovan.app_288000042592.BaseActivity;
import util.Logger;
import ru.talvovan.app_288000042592.R;

public class ColorPickerDialog {
    /**
     * The open picker dialog. showColorPicker dismisses any earlier one, so only one picker is
     * shown at a time, and the OK and Cancel handlers clear it after dismissing.
     */
    private static Dialog dialog = null;
    /**
     * Current components, each kept in 0..255 by setCurrentColorComponent's range check or by
     * extraction from a packed color. currentColor packs them for the OK result.
     */
    private static int red = 0;
    private static int green = 0;
    private static int blue = 0;
    private static boolean colorParsed = false;
    /**
     * Reentrancy guard that is true while updateAllViews or an invalidate method rewrites views,
     * so ColorEditWatcher and ColorSeekBarListener ignore the callbacks this causes. Every writer
     * clears it in a finally block.
     */
    static boolean updatingViews = false;
    static private PopupWindow popupWindow = null;
    /**
     * Run after a setter has accepted a new value, to redraw the views that did not start the
     * change.
     */
    static public interface UpdateListener {
        void onUpdate();
    };
    /**
     * Receives the outcome: code 0 with the chosen opaque color, or code 1 with 0 on cancel or any
     * other dismissal.
     */
    static public interface ColorSelectedListener {
        void onResult(int resultCode, int color);
    };
    /**
     * Fills defColorsLayout with a 4 by 4 grid of preset tiles, each tagged with its hex string
     * and given the shared click listener. It returns without changes when the layout or context
     * is null or the size is not positive. Old children are removed first, so repeated calls do
     * not stack grids.
     */
    public static void fillDefaultColors(
            final Context ctx,
            final LinearLayout defColorsLayout,
            final int colorTileSize,
            final View.OnClickListener colorTileClickListener) {
        if (defColorsLayout == null) {
            return;
        }
        if (ctx == null) {
            return;
        }
        if (colorTileSize <= 0) {
            return;
        }
        defColorsLayout.removeAllViews();
        defColorsLayout.setOrientation(LinearLayout.VERTICAL);
        int rowCount = 4;
        int colCount = 4;
        int colorRectBorderWidthPx = ViewUtils.dpToPx(3.0F, ctx);
        // each tile is a sixth of the given size wide and half as high
        int colorRectWidthPx = colorTileSize / 6;
        // For a size of 1080 px the tiles are 180 by 90 px. Integer division truncates, so a size
        // of 1085 also gives 180 by 90.
        int colorRectHeightPx = colorRectWidthPx / 2;
        int[] actualColumnsWidth = new int[colCount];
        for (int iCol = 0; iCol < colCount; iCol++)
            actualColumnsWidth[iCol] = colorRectWidthPx;
        // The list must hold at least rowCount times colCount entries, because
        // colors.get(colorIndex) is read once for every tile.
        ArrayList<String> colors = new ArrayList<String>();
        // 16 tile colors, 4 per row
        colors.add("#000000");
        colors.add("#808080");
        colors.add("#0000FF");
        colors.add("#0080FF");
        colors.add("#00FFFF");
        colors.add("#FF0000");
        colors.add("#FF0080");
        colors.add("#FF00FF");
        colors.add("#008000");
        colors.add("#00FF00");
        colors.add("#80FF80");
        colors.add("#800080");
        colors.add("#8000FF");
        colors.add("#FFFF00");
        colors.add("#FF8080");
        colors.add("#FFFFFF");
        int colorIndex = 0; // index in colors
        for (int currentRow = 0; currentRow < rowCount; currentRow++) {
            LinearLayout currentRowLayout = new LinearLayout(ctx);
            LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            currentRowLayout.setOrientation(LinearLayout.HORIZONTAL);
            currentRowLayout.setGravity(Gravity.CENTER_VERTICAL);
            currentRowLayout.setLayoutParams(layParams);
            for (int currentCol = 0; currentCol < colCount; currentCol++) {
                LinearLayout currentColumnLayout = new LinearLayout(ctx);
                LinearLayout.LayoutParams layColParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Weight 1 on every cell splits each row's width equally among the four columns.
                layColParams.weight = 1;
                currentColumnLayout.setOrientation(LinearLayout.HORIZONTAL);
                currentColumnLayout.setGravity(Gravity.CENTER_VERTICAL);
                currentColumnLayout.setLayoutParams(layColParams);
                // Padding only on the left and top spaces the tiles by the border width.
                currentColumnLayout.setPadding(colorRectBorderWidthPx, // left
                        colorRectBorderWidthPx, // top
                        0, // right
                        0); // bottom
                LinearLayout colorRectLayout = new LinearLayout(ctx);
                LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                        colorRectWidthPx,
                        colorRectHeightPx);
                colorRectLayout.setOrientation(LinearLayout.HORIZONTAL);
                colorRectLayout.setLayoutParams(llParams);
                // Loaded for each tile. The cast below requires the resource to inflate as a
                // GradientDrawable.
                Drawable bottomNd = ResourceUtils.loadDrawable(ctx, R.drawable.color_tile_background);
                String currentColorHtmlValue = colors.get(colorIndex);
                if (bottomNd != null) {
                    // Cloning through the constant state and mutating gives this tile its own
                    // state, so setColor does not recolor other drawables loaded from the same
                    // resource.
                    Drawable myClone = bottomNd.getConstantState().newDrawable();
                    GradientDrawable mGradientDrawable = (GradientDrawable)myClone.mutate();
                    mGradientDrawable.setColor(Color.parseColor(currentColorHtmlValue));
                    DrawableHelper.setBackground(colorRectLayout, mGradientDrawable);
                }
                // The tag carries the hex string that ColorTileClickListener parses on click.
                colorRectLayout.setTag(currentColorHtmlValue);
                colorRectLayout.setOnClickListener(colorTileClickListener);
                currentColumnLayout.addView(colorRectLayout);
                // Walks the list row by row, so the tile in row r and column c uses index 4r + c.
                colorIndex++;
                currentRowLayout.addView(currentColumnLayout);
            }
            defColorsLayout.addView(currentRowLayout);
        }
    }
    /**
     * Packs the components with full alpha; red 255, green 128 and blue 0 give 0xFFFF8000.
     */
    private static int currentColor() {
        return Color.rgb(red, green, blue);
    }
    /**
     * Builds the watcher for one component box. The mode selects the component, and the bar, hex
     * box and swatch are the views it refreshes after an accepted edit.
     */
    public static TextWatcher createTextWatcher(
            final int mode,
            final BaseActivity activity,
            final SeekBar seekBar,
            final EditText htmlEdit,
            final LinearLayout chosenColorLayout) {
        return (new ColorEditWatcher(mode, activity, seekBar, htmlEdit, chosenColorLayout));
    }
    // MODES
    // 0 - R value
    // 1 - G value
    // 2 - B value
    static void invalidateCurrentColor(
            final int mode,
            final EditText editBox,
            final EditText htmlBox,
            final LinearLayout chosenColorLayout) {
        // show value [0..255]
        ColorPickerDialog.updatingViews = true;
        // Everything after raising the flag runs in this try, so the finally clears it even on the
        // early return for a bad mode.
        try {
            // -1 marks a mode outside 0..2 and is caught by the check below.
            int showIntValue = -1;
            // show in edit box on current mode
            switch (mode) {
                case 0: showIntValue = ColorPickerDialog.red; break;
                case 1: showIntValue = ColorPickerDialog.green; break;
                case 2: showIntValue = ColorPickerDialog.blue; break;
            }
            if (showIntValue < 0) {
                Logger.warn("CPD", String.format("invalidateCurrentColor wrong mode=%d", mode));
                return;
            }
            // update:
            if (editBox != null) {
                try {
                    // The caret stays where it was if that position still fits the new text;
                    // otherwise it moves to the end. For example, caret 3 over the new text "7"
                    // becomes 1.
                    int caretPos = editBox.getSelectionStart();
                    String intValueStr = String.valueOf(showIntValue);
                    editBox.setText(intValueStr);
                    if (caretPos < 0 || caretPos > intValueStr.length())
                        caretPos = intValueStr.length();
                    editBox.setSelection(caretPos);
                }
                catch (Exception ex) {
                    // empty
                }
            }
            if (htmlBox != null) {
                try {
                    int caretPos = htmlBox.getSelectionStart();
                    // Writes six uppercase hex digits with no leading '#'; red 255, green 128 and
                    // blue 0 give "FF8000".
                    String intValueStr = String.format("%02X%02X%02X", red, green, blue);
                    htmlBox.setText(intValueStr);
                    if (caretPos < 0 || caretPos > intValueStr.length())
                        caretPos = intValueStr.length();
                    htmlBox.setSelection(caretPos);
                }
                catch (Exception ex) {
                    // empty
                }
            }
            if (chosenColorLayout != null) {
                // The swatch takes the opaque current color, and invalidating its parent forces a
                // redraw.
                chosenColorLayout.setBackgroundColor(Color.rgb(red, green, blue));
                if (chosenColorLayout.getParent() != null) {
                    ((View) chosenColorLayout.getParent()).invalidate();
                }
            }
        }
        finally {
            ColorPickerDialog.updatingViews = false;
        }
    }
    /**
     * Works like invalidateCurrentColor, but moves the component's seek bar instead of writing its
     * edit box. ColorEditWatcher calls it so the bar follows a typed value.
     */
    static void invalidateCurrentColorWithBar(
            final int mode,
            final SeekBar barBox,
            final EditText htmlBox,
            final LinearLayout chosenColorLayout) {
        // show value [0..255]
        updatingViews = true;
        try {
            int showIntValue = -1;
            // show in edit box on current mode
            switch (mode) {
                case 0: showIntValue = red; break;
                case 1: showIntValue = green; break;
                case 2: showIntValue = blue; break;
            }
            if (showIntValue < 0) {
                Logger.warn("CPD", String.format("invalidateCurrentColor wrong mode=%d", mode));
                return;
            }
            // update:
            if (barBox != null) {
                try {
                    // setProgress fires the bar's change listener at once, and that listener
                    // returns early because updatingViews is set.
                    barBox.setProgress(showIntValue);
                }
                catch (Exception ex) {
                    // empty
                }
            }
            if (htmlBox != null) {
                try {
                    int caretPos = htmlBox.getSelectionStart();
                    String intValueStr = String.format("%02X%02X%02X", red, green, blue);
                    htmlBox.setText(intValueStr);
                    if (caretPos < 0 || caretPos > intValueStr.length())
                        caretPos = intValueStr.length();
                    htmlBox.setSelection(caretPos);
                }
                catch (Exception ex) {
                    // empty
                }
            }
            if (chosenColorLayout != null) {
                chosenColorLayout.setBackgroundColor(Color.rgb(red, green, blue));
                if (chosenColorLayout.getParent() != null) {
                    ((View) chosenColorLayout.getParent()).invalidate();
                }
            }
        }
        finally {
            updatingViews = false;
        }
    }
    /**
     * Rewrites every view from the static components in one pass, used after a preset tile
     * replaces all three. A null argument is skipped.
     */
    static void updateAllViews(
            final EditText redEditBox,
            final EditText greenEditBox,
            final EditText blueEditBox,
            final SeekBar redBox,
            final SeekBar greenBox,
            final SeekBar blueBox,
            final EditText htmlBox,
            final LinearLayout chosenColorLayout) {
        // Raised first because each setText and setProgress below fires the box watchers or the
        // shared bar listener, which would otherwise write the components back one by one.
        updatingViews = true;
        try {
            // update:
            if (redEditBox != null)
                redEditBox.setText(String.valueOf(red));
            if (greenEditBox != null)
                greenEditBox.setText(String.valueOf(green));
            if (blueEditBox != null)
                blueEditBox.setText(String.valueOf(blue));
            if (redBox != null) {
                redBox.setProgress(red);
            }
            if (greenBox != null) {
                greenBox.setProgress(green);
            }
            if (blueBox != null) {
                blueBox.setProgress(blue);
            }
            if (htmlBox != null) {
                String intValueStr = String.format("%02X%02X%02X", red, green, blue);
                htmlBox.setText(intValueStr);
            }
            if (chosenColorLayout != null) {
                chosenColorLayout.setBackgroundColor(Color.rgb(red, green, blue));
            }
        }
        finally {
            updatingViews = false;
        }
    }
    /**
     * Sets the bar range to 0..255 to match a color component. It then tints the thumb and track
     * with SRC_IN, which keeps each drawable's shape and replaces its color. setMax runs first, so
     * the range holds even if tinting throws and the exception is swallowed.
     */
    public static void tintSeekBar(final SeekBar seekBar, final int color) {
        if (seekBar == null) {
            return;
        }
        try {
            seekBar.setMax(255);
            seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        catch (Exception ex) {}
    }
    /**
     * Splits a packed color into the three component fields and drops alpha; 0xFF336699 gives red
     * 51, green 102 and blue 153. The previous components are saved so they can be put back if
     * extraction throws.
     */
    private static void setCurrentColor(final int color) {
        colorParsed = false;
        int tempRed = red;
        int tempGreen = green;
        int tempBlue = blue;
        try {
            red = Color.red(color);
            green = Color.green(color);
            blue = Color.blue(color);
            colorParsed = true;
        }
        catch (Exception ex) {
            red = tempRed;
            green = tempGreen;
            blue = tempBlue;
        }
    }
    /**
     * Writes one component after checking mode and range. A bad mode is only logged. A value
     * outside 0..255, for example 300 or -1, keeps the color unchanged and shows a toast for that
     * component if the activity is alive. On success the listener runs before the method returns,
     * and an exception it throws passes on to the caller.
     */
    public static void setCurrentColorComponent(
            final int value,
            final int mode,
            final BaseActivity formActivity,
            final UpdateListener listener) {
        if (mode != 0 &&
                mode != 1 &&
                mode != 2) {
            Logger.warn("CPD", String.format("setCurrentColorComponent wrong component=%d", mode));
            return;
        }
        String errorMessage = null;
        try {
            if (value >= 0 && value <= 255) {
                // update value for mode
                switch (mode) {
                    case 0: red = value; break;
                    case 1: green = value; break;
                    case 2: blue = value; break;
                }
                if (listener != null)
                    listener.onUpdate();
                return;
            }
            // Reached only for an out-of-range value; picks the message that the finally block
            // shows.
            switch (mode) {
                case 0: errorMessage = "Неправильное значение оттенка красного!"; break;
                case 1: errorMessage = "Неправильное значение оттенка зеленого!"; break;
                case 2: errorMessage = "Неправильное значение оттенка синего!"; break;
            }
            Logger.warn("CPD", String.format("setCurrentColorComponent wrong value=%d for component=%d", value, mode));
        }
        finally {
            // The finally block also runs on the success path, where errorMessage is still null,
            // so a toast appears only for a rejected value.
            if (errorMessage != null && errorMessage.length() > 0) {
                if (BaseActivity.isActivityAlive(formActivity))
                    Toast.makeText(formActivity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Parses the string with Color.parseColor, which accepts forms such as "#RRGGBB" and throws
     * IllegalArgumentException for unknown input. On success the components are replaced and the
     * listener runs. On failure the color is kept, the error is logged and a toast is shown. The
     * listener is called inside the inner try, so an exception it throws is handled the same way
     * as a parse failure.
     */
    static void setCurrentColorFromHtml(
            final String htmlValue,
            final BaseActivity formActivity,
            final UpdateListener listener) {
        String errorMessage = null;
        try {
            try {
                int color = Color.parseColor(htmlValue);
                setCurrentColor(color);
                if (listener != null)
                    listener.onUpdate();
                return;
            } catch (Exception ex) {
                Logger.logException(ex);
                Logger.warn("CPD", String.format("setCurrentColorFromHtmlValue except htmlValue=%s", StringUtils.orDefault(htmlValue, "(null)")));
                if (errorMessage == null)
                    errorMessage = "Неправильное значение html-цвета!";
            }
        }
        finally {
            if (errorMessage != null && errorMessage.length() > 0) {
                if (BaseActivity.isActivityAlive(formActivity))
                    Toast.makeText(formActivity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Text scale read by fitDigitWidth. It holds 0 until showColorPicker sets it.
     */
    public static float scale;
    /**
     * Fixes an edit box's width to fit digitCount copies of "9" plus its left and right padding,
     * measured with the box's typeface and text size. Styling and scaling are applied first so the
     * measured size matches the final one. Weight 0 keeps the row from stretching the box.
     */
    public static void fitDigitWidth(
            final EditText editBox,
            final int digitCount,
            final Context ctx) {
        if (editBox == null) return;
        ViewUtils.applyTextStyle(editBox, ctx);
        ViewUtils.applyTextScale(editBox, scale);
        TextPaint tp = new TextPaint();
        tp.setTypeface(ViewUtils.getTypeface(ApplicationCustom.getAppContext()));
        tp.setTextSize(editBox.getTextSize());
        // width of digitCount widest digits plus paddings
        StringBuilder constDigitsLine = new StringBuilder();
        for (int iDigit = 0; iDigit < digitCount; iDigit++)
            constDigitsLine.append("9");
        float measuredWidth = tp.measureText(constDigitsLine.toString(), 0, constDigitsLine.length()) + editBox.getPaddingLeft() + editBox.getPaddingRight();
        // Truncating to whole pixels can make the box up to one pixel narrower than the measured
        // width.
        int measuredWidthInt = (int) measuredWidth;
        LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
                measuredWidthInt,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layParams.weight = 0;
        editBox.setLayoutParams(layParams);
    }
    /**
     * Opens the picker for inputColor and reports the result through resultListener. Static state
     * is reset and any earlier popup or dialog is dismissed before the null check, so a call with
     * a null activity still closes a previous picker.
     */
    public static void showColorPicker(
            final BaseActivity formActivity,
            final int inputColor,
            final ColorSelectedListener resultListener) {
        // window/view
        red = 0;
        green = 0;
        blue = 0;
        updatingViews = false;
        BaseActivity.dismissPopup(popupWindow);
        popupWindow = null;
        BaseActivity.dismissDialog(dialog);
        dialog = null;

        if (formActivity == null) {
            Logger.warn("CPD", "showDialogForReminderDateTimePick no context");
            return;
        }
        // Seeds the components from the input color before any view is filled with them.
        setCurrentColor(inputColor);
        popupWindow = null;
        LinearLayout _layoutView = (LinearLayout) (BaseActivity.getInflater(formActivity).inflate(R.layout.color_picker_dialog_layout, null));
        dialog = DialogFactory.createDialog(formActivity, _layoutView);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the nine-patch backgrounds of the parts below
        // define the dialog's visible shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Must be set before the fitDigitWidth calls below, which read it.
        scale = ViewUtils.getUiScale((int) DeviceScale.getTextScale());

        // TOP part in dialog
        LinearLayout topPartLayout = _layoutView.findViewById(R.id.colorPickerDialogTopPart);
        DrawableHelper.setBackground(topPartLayout, (NinePatchDrawable) ResourceUtils.loadDrawable(formActivity, R.mipmap.login_top));
        // CAPTION part
        int captionBottomPadding = ViewUtils.dpToPx(15.0F, formActivity);
        LinearLayout captionPartLayout = (LinearLayout)
                _layoutView.findViewById(R.id.colorPickerDialogCaptionLayout);
        DrawableHelper.setBackground(captionPartLayout, (NinePatchDrawable) ResourceUtils.loadDrawable(formActivity, R.mipmap.login_top_content));
        captionPartLayout.setPadding(0, 0, 0, captionBottomPadding);
        // middle area
        int middlePadding = ViewUtils.dpToPx(10.0F, formActivity);
        LinearLayout middlePartLayout = (LinearLayout)_layoutView.findViewById(R.id.colorPickerDialogMiddlePart);
        DrawableHelper.setBackground(middlePartLayout, (NinePatchDrawable) ResourceUtils.loadDrawable(formActivity, R.mipmap.login_bottom_content));
        middlePartLayout.setPadding(middlePadding, // left
                0, // top
                middlePadding, // right
                0 // bottom
        );
        // BOTTOM part
        LinearLayout bottomPartLayout = _layoutView.findViewById(R.id.colorPickerDialogBottomPart);
        DrawableHelper.setBackground(bottomPartLayout, (NinePatchDrawable) ResourceUtils.loadDrawable(formActivity, R.mipmap.login_bottom));
            // big caption text
            TextView captioningPartText = (TextView) _layoutView.findViewById(R.id.colorPickerDialogCaptionText);
            ViewUtils.applyTextStyle(captioningPartText, formActivity);
            // small caption texts
            TextView smallTextView1 = (TextView) _layoutView.findViewById(R.id.colorPickerDialogChoseColorCaptionText);
            ViewUtils.applyTextStyle(smallTextView1, formActivity);
            TextView smallTextView2 = (TextView) _layoutView.findViewById(R.id.colorPickerDialogHtmlCaptionText);
            ViewUtils.applyTextStyle(smallTextView2, formActivity);

            LinearLayout defColorsLayout = (LinearLayout) _layoutView.findViewById(R.id.colorPickerDialogDefColorsLayout);

            Point screenSize = ScreenUtils.getScreenSize(formActivity);

            // Tile size follows the shorter screen side, so the grid gets the same size in
            // portrait and landscape.
            int colorTileSize = Math.min(screenSize.x, screenSize.y);

            // Seek bars
            LinearLayout chosenColorLayout = (LinearLayout)_layoutView.findViewById(R.id.colorPickerDialogChosenColorLayout);
            chosenColorLayout.setBackgroundColor(Color.rgb(red, green, blue)); // initial color
            SeekBar[] rgbSeekBar = new SeekBar[3];
            rgbSeekBar[0] = (SeekBar)_layoutView.findViewById(R.id.colorPickerDialogRedSeekBar);
            tintSeekBar(rgbSeekBar[0], Color.parseColor("#F00000"));
            // the tag holds the mode of the bar
            rgbSeekBar[0].setTag(String.valueOf(0));
            // Progress is set before the shared listener is attached further down, so these
            // initial values are not written back into the color.
            rgbSeekBar[0].setProgress(red);
            rgbSeekBar[1] = (SeekBar)_layoutView.findViewById(R.id.colorPickerDialogGreenSeekBar);
            tintSeekBar(rgbSeekBar[1], Color.parseColor("#008000"));
            rgbSeekBar[1].setTag(String.valueOf(1));

            rgbSeekBar[1].setProgress(green);
            rgbSeekBar[2] = (SeekBar)_layoutView.findViewById(R.id.colorPickerDialogBlueSeekBar);
            tintSeekBar(rgbSeekBar[2], Color.parseColor("#0000CF"));
            rgbSeekBar[2].setTag(String.valueOf(2));
            rgbSeekBar[2].setProgress(blue);
            EditText htmlColorBox = (EditText) _layoutView.findViewById(R.id.colorPickerDialogHtmlColorEdit);
            // Seven digits for the hex box; the component boxes below use three, enough for 255.
            fitDigitWidth(htmlColorBox, 7, formActivity);
            htmlColorBox.setText(String.format("%02X%02X%02X", red, green, blue));

            EditText redEditBox = (EditText)_layoutView.findViewById(R.id.colorPickerDialogRedEdit);
            fitDigitWidth(redEditBox, 3, formActivity);
            // The text is set before the watcher is added, so the initial value does not trigger
            // ColorEditWatcher.
            redEditBox.setText(String.valueOf(red));
            redEditBox.addTextChangedListener(createTextWatcher(0, formActivity, rgbSeekBar[0], htmlColorBox, chosenColorLayout));

            EditText greenEditBox = (EditText)_layoutView.findViewById(R.id.colorPickerDialogGreenEdit);
            fitDigitWidth(greenEditBox, 3, formActivity);
            greenEditBox.setText(String.valueOf(green));
            greenEditBox.addTextChangedListener(createTextWatcher(1, formActivity, rgbSeekBar[1], htmlColorBox, chosenColorLayout));
            EditText blueEditBox = (EditText)_layoutView.findViewById(R.id.colorPickerDialogBlueEdit);
            fitDigitWidth(blueEditBox, 3, formActivity);
            blueEditBox.setText(String.valueOf(blue));
            blueEditBox.addTextChangedListener(createTextWatcher(2, formActivity, rgbSeekBar[2], htmlColorBox, chosenColorLayout));

            // One listener serves all three bars and tells them apart by the mode tag set above.
            final SeekBar.OnSeekBarChangeListener colorChangedListener = new ColorSeekBarListener(
                    redEditBox,
                    greenEditBox,
                    blueEditBox,
                    formActivity,
                    htmlColorBox,
                    chosenColorLayout);
            rgbSeekBar[0].setOnSeekBarChangeListener(colorChangedListener);
            rgbSeekBar[1].setOnSeekBarChangeListener(colorChangedListener);
            rgbSeekBar[2].setOnSeekBarChangeListener(colorChangedListener);
            // HTML colors
            final View.OnClickListener colorClickListener = new ColorTileClickListener(
                    formActivity,
                    redEditBox,
                    greenEditBox,
                    blueEditBox,
                    rgbSeekBar[0],
                    rgbSeekBar[1],
                    rgbSeekBar[2],
                    htmlColorBox,
                    chosenColorLayout);
            // Every tile shares one listener that copies the clicked preset into all views.
            fillDefaultColors(formActivity, defColorsLayout, colorTileSize, colorClickListener);
            // OK BUTTON...
            ImageButton okButton = (ImageButton)_layoutView.findViewById(R.id.colorPickerDialogBtnOk);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // output: result code 0 - ok
                    if (resultListener != null)
                        resultListener.onResult(0, currentColor());
                    // The dismiss listener is removed first so that dismissing does not also
                    // report code 1 after the OK result.
                    if (dialog != null)
                        dialog.setOnDismissListener(null);
                    BaseActivity.dismissDialog(dialog);
                    dialog = null;
                }
            });
        // CANCEL BUTTON...
        ImageButton cancelButton = (ImageButton)_layoutView.findViewById(R.id.colorPickerDialogBtnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // output: result code 1 - cancelled
                if (resultListener != null)
                    resultListener.onResult(1, 0);
                // Detached so that the dismissal does not report code 1 a second time.
                if (dialog != null)
                    dialog.setOnDismissListener(null);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });
        // Reports code 1 on every dismissal, such as a back press. The OK and Cancel handlers
        // detach it before they dismiss the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (resultListener != null)
                    resultListener.onResult(1, 0);
            }
        });
        dialog.show();

    }
}
