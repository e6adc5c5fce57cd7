package app.jalrotix;

import android.content.Context;

import ru.talvovan.app_288000042592.ApplicationCustom;
import system.AppSettings;

/**
 * Text sizes of the app, scaled by the font scale the user chose (setting "font_scale"), and the
 * sizes of the contact list, the messages and the marks chosen on the font adjustment screen, of
 * which an instance is the controller.
 */
public class DeviceScale {
    public static final float BASE_TEXT_SIZE = 15f;

    /** The body text size in sp. */
    public static float getTextSize() {
        return BASE_TEXT_SIZE * ApplicationCustom.getAppContext()
                .getSharedPreferences(AppSettings.PREFS_FILE, Context.MODE_PRIVATE).getFloat("font_scale", 1f);
    }

    /** The font scale the user chose (1 by default). */
    public static float getTextScale() {
        return ApplicationCustom.getAppContext().getSharedPreferences(AppSettings.PREFS_FILE, Context.MODE_PRIVATE)
                .getFloat("font_scale", 1f);
    }

    /** Names and titles, in sp. */
    public static float getTitleTextSize() {
        return 16.0f * getTextScale();
    }

    /** Descriptions and statuses under a title, in sp. */
    public static float getSubtitleTextSize() {
        return 13.0f * getTextScale();
    }

    /** Titles and counts: a fifth larger than the body text. */
    public static float getLargeTextSize() {
        return getTextSize() * 1.2f;
    }

    /** Second lines: a fifth smaller than the body text. */
    public static float getSmallTextSize() {
        return getTextSize() * 0.8f;
    }

    /** Extra space between the lines of message texts, in sp. */
    public static float getLineSpacing() {
        return 2.0f * getTextScale();
    }

    /** Author names over messages: the title size. */
    public static float getAuthorTextSize() {
        return getTitleTextSize();
    }

    // The font sizes chosen on the font adjustment screen (FontAdjustmentActivity), kept in the
    // settings file; until one is saved its list shows the app's own size.

    private static float saved(String key, float def) {
        return ApplicationCustom.getAppContext().getSharedPreferences(AppSettings.PREFS_FILE, Context.MODE_PRIVATE)
                .getFloat(key, def);
    }

    /** The contact list: user names, their organization line, group names (sp). */
    public static float getContactUserNameSize() {
        return saved("font_contact_user", getLargeTextSize());
    }

    public static float getContactOrgNameSize() {
        return saved("font_contact_org", getSmallTextSize());
    }

    public static float getContactGroupNameSize() {
        return saved("font_contact_group", getLargeTextSize());
    }

    /** Messages: their text, their date (sp) and the extra space between their lines. */
    public static float getMessageTextSize() {
        return saved("font_msg_text", getTextSize());
    }

    public static float getMessageDateSize() {
        return saved("font_msg_date", getTextSize());
    }

    public static float getMessageLineSpacing() {
        return saved("font_msg_spacing", getLineSpacing());
    }

    /** Marks: their text (sp) and the extra space between its lines. */
    public static float getMarkTextSize() {
        return saved("font_mark_text", getTitleTextSize());
    }

    public static float getMarkLineSpacing() {
        return saved("font_mark_spacing", 0f);
    }

    /** Closes the font adjustment screen. */
    public interface CloseListener {
        void onClose();
    }

    private static final String[][] KEYS = {
            {"font_contact_user", "font_contact_org", "font_contact_group"},
            {"font_msg_text", "font_msg_date", "font_msg_spacing"},
            {"font_mark_text", "font_mark_spacing"}};
    private static final String[] TITLES = {"Размер шрифта: контакты", "Размер шрифта: сообщения", "Размер шрифта: пометки"};

    private ru.talvovan.app_288000042592.FontAdjustmentActivity activity;
    private int type;
    private CloseListener closeListener;
    /** The sizes shown, in the order of KEYS[type]; saved holds them as last saved. */
    private float[] values;
    private float[] savedValues;
    private android.widget.EditText[] valueEdits;
    private android.widget.TextView[][] previews;

    /** The font adjustment screen's controller for one list: 0 contacts, 1 messages, 2 marks. */
    public DeviceScale(ru.talvovan.app_288000042592.FontAdjustmentActivity activity, int type, CloseListener closeListener) {
        this.activity = activity;
        this.type = type < 0 || type > 2 ? 0 : type;
        this.closeListener = closeListener;
        float[][] current = {
                {getContactUserNameSize(), getContactOrgNameSize(), getContactGroupNameSize()},
                {getMessageTextSize(), getMessageDateSize(), getMessageLineSpacing()},
                {getMarkTextSize(), getMarkLineSpacing()}};
        values = current[this.type].clone();
        savedValues = current[this.type].clone();
    }

    /** Views of the other types come as null. For marks the size and spacing buttons come in the message slots. */
    public void bindViews(android.widget.LinearLayout contactMainLayout, android.widget.TextView contactUserName,
                          android.widget.TextView contactOrgName, android.widget.TextView contactGroupName,
                          android.widget.ImageView contactGroupIcon, android.widget.Button userDec, android.widget.Button userInc,
                          android.widget.Button orgDec, android.widget.Button orgInc, android.widget.Button groupDec,
                          android.widget.Button groupInc, android.widget.LinearLayout msgMainLayout,
                          android.widget.LinearLayout msgLayout, android.widget.TextView msgText, android.widget.TextView msgDate,
                          android.widget.Button textDec, android.widget.Button textInc, android.widget.Button dateDec,
                          android.widget.Button dateInc, android.widget.Button spacingDec, android.widget.Button spacingInc,
                          android.widget.LinearLayout marksMainLayout, android.widget.TextView marksText,
                          android.widget.Button saveButton, android.widget.Button cancelButton,
                          android.widget.EditText contactUserNameText, android.widget.EditText contactOrgNameText,
                          android.widget.EditText contactGroupNameText, android.widget.EditText msgTextSizeText,
                          android.widget.EditText msgDateSizeText, android.widget.EditText msgLineSpacingText,
                          android.widget.EditText marksTextSizeText, android.widget.EditText marksLineSpacingText) {
        android.widget.Button[][] buttons;
        if (type == 0) {
            buttons = new android.widget.Button[][]{{userDec, userInc}, {orgDec, orgInc}, {groupDec, groupInc}};
            valueEdits = new android.widget.EditText[]{contactUserNameText, contactOrgNameText, contactGroupNameText};
            previews = new android.widget.TextView[][]{{contactUserName}, {contactOrgName}, {contactGroupName}};
        } else if (type == 1) {
            buttons = new android.widget.Button[][]{{textDec, textInc}, {dateDec, dateInc}, {spacingDec, spacingInc}};
            valueEdits = new android.widget.EditText[]{msgTextSizeText, msgDateSizeText, msgLineSpacingText};
            previews = new android.widget.TextView[][]{{msgText}, {msgDate}, {msgText}};
        } else {
            buttons = new android.widget.Button[][]{{textDec, textInc}, {spacingDec, spacingInc}};
            valueEdits = new android.widget.EditText[]{marksTextSizeText, marksLineSpacingText};
            previews = new android.widget.TextView[][]{{marksText}, {marksText}};
        }
        for (int i = 0; i < buttons.length; i++) {
            final int index = i;
            if (buttons[i][0] != null) buttons[i][0].setOnClickListener(v -> step(index, -1));
            if (buttons[i][1] != null) buttons[i][1].setOnClickListener(v -> step(index, 1));
        }
        if (saveButton != null) saveButton.setOnClickListener(v -> {
            save();
            closeListener.onClose();
        });
        if (cancelButton != null) cancelButton.setOnClickListener(v -> closeListener.onClose());
        show();
    }

    /** Whether the value at this index is a line spacing (the last one of messages and marks). */
    private boolean isSpacing(int index) {
        return type != 0 && index == values.length - 1;
    }

    /** One step smaller or larger: sizes 6..40 sp, spacings 0..20. */
    private void step(int index, int direction) {
        readEdits();
        float min = isSpacing(index) ? 0f : 6f, max = isSpacing(index) ? 20f : 40f;
        values[index] = Math.max(min, Math.min(max, Math.round(values[index]) + direction));
        show();
    }

    /** Numbers typed into the value fields count as chosen. */
    private void readEdits() {
        for (int i = 0; i < values.length; i++) {
            if (valueEdits[i] == null) continue;
            float typed = text.StringUtils.toFloat(valueEdits[i].getText().toString(), values[i]);
            if (typed != Math.round(values[i])) values[i] = typed;
        }
    }

    /** The values in their fields and on the preview. */
    private void show() {
        for (int i = 0; i < values.length; i++) {
            if (valueEdits[i] != null) valueEdits[i].setText(String.valueOf(Math.round(values[i])));
            for (android.widget.TextView preview : previews[i]) {
                if (preview == null) continue;
                if (isSpacing(i)) preview.setLineSpacing(app.animation.ViewUtils.spToPx(values[i], activity), 1f);
                else app.animation.ViewUtils.setTextSize(preview, values[i]);
            }
        }
    }

    private void save() {
        readEdits();
        android.content.SharedPreferences.Editor editor = ApplicationCustom.getAppContext()
                .getSharedPreferences(AppSettings.PREFS_FILE, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < values.length; i++) editor.putFloat(KEYS[type][i], values[i]);
        editor.commit();
        savedValues = values.clone();
        android.widget.Toast.makeText(activity, "Размеры шрифта сохранены", android.widget.Toast.LENGTH_SHORT).show();
    }

    /** The previews show the sizes chosen so far. */
    public void onStart() {
        show();
    }

    public String getActionBarTitle() {
        return TITLES[type];
    }

    /** Back with unsaved sizes asks whether to save them; true when it took the back press. */
    public boolean handleBackPressed() {
        readEdits();
        if (java.util.Arrays.equals(values, savedValues)) return false;
        ru.talvovan.app_288000042592.DialogActivity.showDialog(activity,
                new ru.talvovan.app_288000042592.utils.DialogConfig("Размер шрифта", "Сохранить изменения?", 2, -3, -1),
                (config, button) -> {
                    if (button == 2) save();
                    if (button == 2 || button == -3) closeListener.onClose();
                }, false);
        return true;
    }
}
