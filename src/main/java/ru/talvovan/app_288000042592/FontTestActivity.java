/*
 * Lets the user try system fonts on a sample text. The user picks a typeface name from the
 * platform's system font map, which is read by reflection, and sets the text size in sp and the
 * extra line spacing through edits and plus/minus buttons; each change is applied to an editable
 * preview. The state lives in fontName, fontSize and lineSpacing. loadSettings reads these from
 * the "fonttests" preference group, updateFontViews fills missing values from the name view and
 * writes them back to the edits, and saveSettings stores them on pause and stop. The screen also
 * shows DPI and screen size, and it has buttons that open database, INI and demo screens or, in
 * debug builds, clear the database.
 */
package ru.talvovan.app_288000042592;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import core.AppEnv;

import app.animation.BundleUtils;
import app.animation.DrawableHelper;
import util.Logger;
import app.animation.PreferenceStore;
import app.animation.ResourceUtils;
import app.animation.ViewStateHelper;
import app.animation.ViewUtils;

import ru.talvovan.app_288000042592.utils.DialogConfig;

import text.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FontTestActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public String getScreenName() {
        return "FontTestActivity";
    }

    private TextView currFontNameView;
    private TextView dpiWidthView;
    private EditText sampleTextView;
    private Button setFontButton;
    private Button setDefFontButton;
    private Button incSizeButton;
    private Button decSizeButton;
    private TextView lineSpacingCaption;
    private EditText lineSpacingEdit;
    private Button incLineSpacingButton;
    private Button decLineSpacingButton;

    private LinearLayout updateLayout;
    private Button updateButton;
    private EditText fontSizeEdit;
    /**
     * Static, so every instance shares one list. It is cleared and refilled on each loadFontNames
     * call, so picker positions taken from it match only the list as it was at the last reload.
     */
    private static List<String> fontNames = new ArrayList<String>();
    /**
     * Null means no font is chosen; loadSettings turns an empty stored name into null.
     */
    private String fontName = null;
    /**
     * Size in sp. A value of 0 or less means unknown, and updateFontViews then takes the name
     * view's current text size instead.
     */
    private float fontSize = 0;
    private float lineSpacing = 0;
    /**
     * Each flag is set just before the code itself writes to the matching edit. The next
     * afterTextChanged call clears the flag and returns without parsing, so the code's own write
     * is not treated as user input.
     */
    private boolean ignoreSizeChange = false;
    private boolean ignoreSpacingChange = false;

    /**
     * True when no line spacing was stored. updateFontViews then reads the name view's line
     * spacing extra once and clears the flag.
     */
    private boolean lineSpacingUnset = false;

    /**
     * True only for a non-null name found in the freshly reloaded system list.
     */
    private boolean hasFont(String fontName) {
        return indexOfFont(fontName) >= 0;
    }

    /**
     * Reloads the list before each lookup, so the index matches the list the picker adapter is
     * built over. A null name gives -1 without a reload.
     */
    private int indexOfFont(String fontName) {
        if (fontName != null) {
            loadFontNames();
            return fontNames.indexOf(fontName);
        } else
            return -1;
    }

    /**
     * Reverse lookup that walks the system font map and returns the first key whose Typeface
     * equals tf. It returns "unknown" for a null tf, when nothing matches, or when the reflective
     * access throws, in which case the error is logged.
     */
    private String getFontName(Typeface tf) {
        String result = "unknown";
        if (tf != null) {
            try {
                Typeface typeFaceDefault = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                // The field is static, so Field.get ignores the instance passed in and the default
                // typeface only fills the argument.
                Field field = Typeface.class.getDeclaredField("sSystemFontMap");
                field.setAccessible(true);
                Map<String, Typeface> map = (Map<String, Typeface>) field.get(typeFaceDefault);
                for (Map.Entry<String, Typeface> e : map.entrySet()) {
                    if (e.getValue().equals(tf)) {
                        result = e.getKey();
                        break;
                    }
                }
            } catch (Exception error) {
                Logger.logException(error);
            }
        }
        return result;
    }

    // loads the names of system fonts
    private void loadFontNames() {
        // Cleared first, so a failed reflective read leaves the list empty rather than stale.
        fontNames.clear();
        try {
            Typeface typeFaceDefault = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            Field field = Typeface.class.getDeclaredField("sSystemFontMap");
            field.setAccessible(true);
            Map<String, Typeface> map = (Map<String, Typeface>) field.get(typeFaceDefault);
            for (Map.Entry<String, Typeface> e : map.entrySet()) {
                fontNames.add(e.getKey());
            }            
        } catch (Exception error) {
            Logger.logException(error);
        }
    }

    /**
     * Builds a line such as "DPI=..., SD=..., w=1080 px, h=1920 px". It runs on create and on
     * every configuration change, so width and height follow rotation.
     */
    private void updateDpiInfo() {
        if (dpiWidthView != null) {
            String s = String.format("DPI=%s", String.valueOf(ResourceUtils.getDpi()));
            s += String.format(", SD=%s", String.valueOf(ResourceUtils.getScaledDensity()));
            Point sz = getScreenSize();
            s += String.format(", w=%d px", sz.x);
            s += String.format(", h=%d px", sz.y);
            dpiWidthView.setText(s);
        }
    }

    /**
     * First fills defaults. A fontName not found in the system list is replaced by the name the
     * reverse lookup finds for the name view's typeface, which may be "unknown". A size of 0 or
     * less becomes the view's text size converted from px to sp. updateSize chooses whether the
     * size and spacing edits are rewritten, and each rewrite sets its ignore flag first.
     */
    private void updateFontViews(boolean updateSize) {
        if (currFontNameView != null) {
            if (!hasFont(fontName))
                fontName = getFontName(currFontNameView.getTypeface());
            if (fontSize <= 0) fontSize = ViewUtils.pxToSp(currFontNameView.getTextSize(), this);
            if (lineSpacingUnset) {
                lineSpacingUnset = false;
                // getLineSpacingExtra needs API 16. Below that, lineSpacing keeps the 0 parsed
                // from the blank stored string.
                if (AppEnv.isApiAtLeast(16))
                    lineSpacing = currFontNameView.getLineSpacingExtra();
            }
        }
        if (currFontNameView != null) currFontNameView.setText(fontName);
        if (fontSizeEdit != null && updateSize) {
            ignoreSizeChange = true;
            fontSizeEdit.setText(String.valueOf(fontSize));
        }
        if (lineSpacingEdit != null && updateSize) {
            ignoreSpacingChange = true;
            lineSpacingEdit.setText(String.valueOf(lineSpacing));
        }
    }

    /**
     * Runs from onCreate, onStart and onResume, and each run overwrites the in-memory values with
     * stored ones. A missing or unparsable size parses to -1, which updateFontViews replaces with
     * the view's size. A blank spacing string marks spacing as unset, so the view's own value is
     * used.
     */
    private void loadSettings() {
        ignoreSizeChange = true;
        fontName = PreferenceStore.getString("fonttests", "fonttests_name", "", true);
        if (fontName.length() == 0) fontName = null;
        String sz = PreferenceStore.getString("fonttests", "fonttests_spsize", "", true);
        fontSize = StringUtils.toFloat(sz, -1);
        sz = PreferenceStore.getString("fonttests", "fonttests_linespacingsize", "", true);
        lineSpacingUnset = sz.trim().length() == 0;
        lineSpacing = StringUtils.toFloat(sz, 0);
        updateFontViews(true);
        String text = PreferenceStore.getString("fonttests", "fonttests_text", "Test text", true);
        if (sampleTextView != null) sampleTextView.setText(text);
    }

    /**
     * Runs from both onPause and onStop. A null fontName is stored as an empty string, which
     * loadSettings reads back as null.
     */
    private void saveSettings() {
        PreferenceStore.putString("fonttests", "fonttests_name", StringUtils.orDefault(fontName, ""), true);
        PreferenceStore.putFloat("fonttests", "fonttests_spsize", fontSize, true);
        PreferenceStore.putFloat("fonttests", "fonttests_linespacingsize", lineSpacing, true);
        String text = sampleTextView != null ? sampleTextView.getText().toString() : "";
        PreferenceStore.putString("fonttests", "fonttests_text", text, true);
    }

    private void applyFontToPreview() {
        if (sampleTextView != null) {
            // Typeface.create with a null family name yields the default typeface, so "no font
            // chosen" previews in the default font.
            Typeface f = Typeface.create(fontName, Typeface.NORMAL);
            sampleTextView.setTypeface(f);
            ViewUtils.setTextSize(sampleTextView, fontSize);
            ViewUtils.applyLineSpacing(sampleTextView, lineSpacing, true);
        }
    }

    /**
     * Builds a single-choice dialog over the reloaded list with the current font pre-checked; an
     * index of -1 checks nothing. Picking a row sets fontName, refreshes the name view without
     * rewriting the edits, applies the preview and then dismisses the dialog.
     */
    private void showFontPicker(Activity context) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle("Выбрать шрифт");
        b.setNegativeButton("Отмена", null);
        loadFontNames();
        ListAdapter adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice, fontNames);
        b.setSingleChoiceItems(adapter, indexOfFont(fontName), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    fontName = fontNames.get(which);
                    updateFontViews(false);
                    applyFontToPreview();
                }
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                }
            }
        });
        b.show();
    }

    @Override
    public void setupViews() {
        super.setupViews();
        setToolbarTitle(StringUtils.getString(this, R.string.action_font_tests));
        invalidateActionBar();
    }

    public void updateUpdateLayoutVisibility()  {
        // The update row is visible when the state is 0 or more and gone otherwise.
        boolean updating = ViewStateHelper.getState() >= 0;
        if (updateLayout != null) updateLayout.setVisibility(updating ? View.VISIBLE : View.GONE);
    }

    /**
     * The base class handles the message first. Otherwise a message with what 3 and arg1 7
     * refreshes the update row's visibility. The method then returns false, so the message counts
     * as not consumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) return true;
        if (msg.what == 3) {
            if (msg.arg1 == 7)
                updateUpdateLayoutVisibility();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data are ignored. For request 10 with RESULT_OK, the chosen item's
        // "base_activity_" prefix is stripped before comparing.
        if (data == null) return;
        if (requestCode == 10) {
            // it has a chosen item
            if (resultCode == Activity.RESULT_OK) {
                String item = BundleUtils.getString(data, "chosen_item_fragment", "");
                if (item.startsWith("base_activity_")) {
                    item = item.replace("base_activity_", "");
                    if (item.equals("font_test")) {
                    }
                }
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Every case but the default-font one returns. That case breaks, which ends the method the
        // same way.
        switch (v.getId()) {
            case R.id.activityFontTestClearDB:
                // Asks for confirmation. A result of 2 clears the database and then ends the
                // process with System.exit(0).
                DialogActivity.showDialog(this, new DialogConfig("База данных", "Удалить все данные из базы данных?", 2, -3), new DialogConfig.ConfirmListener() {
                	@Override
                	public void onResult(DialogConfig config, int dialogResult) {
                		if (dialogResult == 2) {
                            system.Database.clear();                           
                            System.exit(0);
                		}
                	}
                }, false);
                return;    
            case R.id.activityFontTestShowDB:
               BaseActivity.startActivitySafe(this, new Intent(this, AndroidDatabaseManager.class), "fta:db");
                return;
            case R.id.activityFontTestVMG:
                BaseActivity.startActivitySafe(this, new Intent(this, VMGDemoActivity.class), "fta:vmg");
                return;
            case R.id.activityFontTestINI:
                BaseActivity.startActivitySafe(this, new Intent(this, IniContentsActivity.class), "fta:ini");
                return;
            case R.id.activityFontTestSetFontBtn:
                showFontPicker(this);
                return;
            case R.id.activityFontTestSetDefFontBtn:
                // Applies the app's styled font to the preview first. fontName is then set to
                // "unknown", which is not a system name, so updateFontViews replaces it with the
                // reverse lookup of the name view's typeface. applyFontToPreview then sets the
                // typeface created from that name.
                ViewUtils.applyFont(sampleTextView, this);
                fontName = "unknown";
                updateFontViews(false);
                applyFontToPreview();
                break;
            case R.id.activityFontTestIncSizeBtn:
                if (fontSizeEdit != null) {
                    // No ignore flag is set here, so the watcher parses the new text and applies
                    // it. For example, 14.0 becomes "15.0" and the preview grows.
                    fontSize += 1;
                    fontSizeEdit.setText(String.valueOf(fontSize));
                }
                return;
            case R.id.activityFontTestDecSizeBtn:
                // Steps down only while the size is above 1. For example, 1.5 goes to 0.5, and at
                // 1.0 or below nothing happens.
                if (fontSizeEdit != null && fontSize > 1) {
                    fontSize -= 1;
                    fontSizeEdit.setText(String.valueOf(fontSize));
                }
                return;
            case R.id.activityFontTestIncLineSpacingBtn:
                if (lineSpacingEdit != null) {
                    lineSpacing += 0.1f;
                    lineSpacingEdit.setText(String.valueOf(lineSpacing));
                }
                return;
            case R.id.activityFontTestDecLineSpacingBtn:
                if (lineSpacingEdit != null) {
                    // Spacing has no lower bound, so repeated presses can make it negative; the
                    // watcher applies each value.
                    lineSpacing -= 0.1f;
                    lineSpacingEdit.setText(String.valueOf(lineSpacing));
                }
                return;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can alter the screen size, so the DPI line is rebuilt.
        updateDpiInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_tests);
        currFontNameView = (TextView) findViewById(R.id.activityFontTestCurrFontName);
        dpiWidthView = (TextView) findViewById(R.id.activityFontTestsDPIWidthTextView);
        ViewUtils.applyStyle(currFontNameView, this);
        ViewUtils.applyStyle(dpiWidthView, this);

        View caption = findViewById(R.id.activityFontTestFontNameCaption);
        ViewUtils.applyStyle(caption, this);
        caption = findViewById(R.id.activityFontTestFontSizeCaption);
        ViewUtils.applyStyle(caption, this);

        fontSizeEdit = (EditText) findViewById(R.id.activityFontTestFontSizeValue);
        ViewUtils.applyStyle(fontSizeEdit, this);

        setFontButton = (Button) findViewById(R.id.activityFontTestSetFontBtn);
        ViewUtils.applyStyle(setFontButton, this);

        setDefFontButton = (Button) findViewById(R.id.activityFontTestSetDefFontBtn);
        ViewUtils.applyStyle(setDefFontButton, this);

        incSizeButton = (Button) findViewById(R.id.activityFontTestIncSizeBtn);
        ViewUtils.applyStyle(incSizeButton, this);

        decSizeButton = (Button) findViewById(R.id.activityFontTestDecSizeBtn);
        ViewUtils.applyStyle(decSizeButton, this);

        lineSpacingCaption = (TextView) findViewById(R.id.activityFontTestLineSpacingCaption);
        ViewUtils.applyStyle(lineSpacingCaption, this);

        lineSpacingEdit = (EditText) findViewById(R.id.activityFontTestLineSpacingValue);
        ViewUtils.applyStyle(lineSpacingEdit, this);

        incLineSpacingButton = (Button) findViewById(R.id.activityFontTestIncLineSpacingBtn);
        ViewUtils.applyStyle(incLineSpacingButton, this);

        decLineSpacingButton = (Button) findViewById(R.id.activityFontTestDecLineSpacingBtn);
        ViewUtils.applyStyle(decLineSpacingButton, this);

        Button vmg = (Button) findViewById(R.id.activityFontTestVMG);
        ViewUtils.applyStyle(vmg, this);
        vmg.setOnClickListener(this);

        Button ini = (Button) findViewById(R.id.activityFontTestINI);
        ViewUtils.applyStyle(ini, this);
        ini.setOnClickListener(this);

        Button db = (Button) findViewById(R.id.activityFontTestShowDB);
        ViewUtils.applyStyle(db, this);
        db.setOnClickListener(this);

        Button dbClear = (Button) findViewById(R.id.activityFontTestClearDB);
        ViewUtils.applyStyle(dbClear, this);
        dbClear.setOnClickListener(this);
        // The clear-database button is shown only in debug builds.
        dbClear.setVisibility(AppEnv.isDebugBuild() ? View.VISIBLE : View.GONE);

        updateLayout = (LinearLayout) findViewById(R.id.activityFontTestUpdateLayout);
        updateButton = (Button) findViewById(R.id.activityFontTestUpdate);
        ViewUtils.applyStyle(updateButton, this);
        // Starts hidden until onStart and onResume call updateUpdateLayoutVisibility.
        updateLayout.setVisibility(View.GONE);

        setFontButton.setOnClickListener(this);
        setDefFontButton.setOnClickListener(this);
        incSizeButton.setOnClickListener(this);
        decSizeButton.setOnClickListener(this);
        incLineSpacingButton.setOnClickListener(this);
        decLineSpacingButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        sampleTextView = (EditText) findViewById(R.id.activityFontTestText);
        ViewUtils.applyStyle(sampleTextView, this);
        // The cast requires msg_bg_in to load as a nine-patch.
        NinePatchDrawable nd = (NinePatchDrawable) ResourceUtils.loadDrawable(this, R.drawable.msg_bg_in);
        DrawableHelper.setBackground(sampleTextView, nd);
        sampleTextView.setMovementMethod(new ScrollingMovementMethod());

        fontSizeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Skips exactly one change: the one the code itself wrote after setting the flag.
                if (ignoreSizeChange) {
                    ignoreSizeChange = false;
                    return;
                }
                // Empty, unparsable or ≤ 0 input becomes 1. In that case the edit is rewritten to
                // "1.0" (inputInvalid is true only then), e.g. clearing the field shows "1.0".
                fontSize = StringUtils.toFloat(s.toString(), -1);
                boolean inputInvalid = fontSize <= 0;
                if (fontSize <= 0)
                    fontSize = 1;
                updateFontViews(inputInvalid);
                applyFontToPreview();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        lineSpacingEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (ignoreSpacingChange) {
                    ignoreSpacingChange = false;
                    return;
                }
                // Empty or unparsable input becomes 0. updateFontViews(true) then rewrites the
                // edit with String.valueOf of the parsed value on every change, so "abc" becomes
                // "0.0". The ignore flag keeps that rewrite from looping back here.
                lineSpacing = StringUtils.toFloat(s.toString(), 0);
                updateFontViews(true);
                applyFontToPreview();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // Settings are loaded before the preview is applied, so the first preview already uses the
        // stored values.
        loadSettings();
        applyFontToPreview();
        updateDpiInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart runs before onResume, so a fresh start loads the settings twice.
        loadSettings();
        updateUpdateLayoutVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();
        loadSettings();
        updateUpdateLayoutVisibility();
    }

    @Override
    public void onStop() {
        super.onStop();
        saveSettings();
    }
}
