package ru.talvovan.app_288000042592.utils;

import android.graphics.Color;

import java.util.HashMap;

/**
 * What the app's dialog shows: a title, a message and its buttons. A button id is what the
 * listener receives: 2 "Да", -3 "Нет", -1 "Отмена" (closing the dialog also reports -1).
 */
public class DialogConfig {
    public String title;
    public String message;
    private final HashMap<Integer, String> buttons = new HashMap<>();
    private String prefKey;
    private String prefValue;

    public interface ConfirmListener {
        void onResult(DialogConfig config, int button);
    }

    public DialogConfig(String title, String message, int... buttonIds) {
        this.title = title;
        this.message = message;
        for (int id : buttonIds) {
            buttons.put(id, id == 2 ? "Да" : id == -3 ? "Нет" : "Отмена");
        }
    }

    /** True when the dialog offers "do not show again", stored under getPrefKey(). */
    public boolean isDoNotShowAgain() {
        return prefKey != null;
    }

    public String getPrefKey() {
        return prefKey;
    }

    public String getPrefValue() {
        return prefValue;
    }

    public HashMap<Integer, String> getButtons() {
        return buttons;
    }

    public static int getButtonColor(Integer id) {
        return id == 2 ? Color.parseColor("#2E7D32") : id == -3 ? Color.parseColor("#C62828") : Color.parseColor("#616161");
    }

    public void setButtonTitle(int id, String title) {
        buttons.put(id, title);
    }

    /** A rememberable dialog offers "do not show again"; its answer is kept under section/key. */
    private boolean rememberable;
    private String prefSection;

    public void setRememberable(boolean rememberable) {
        this.rememberable = rememberable;
    }

    public void setPrefSection(String section) {
        this.prefSection = section;
    }

    public void setPrefKey(String key) {
        this.prefKey = rememberable ? key : null;
        this.prefValue = prefSection;
    }
}
