package app.animation;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import java.util.HashMap;

import prefs.PrefsStorage;
import ru.talvovan.app_288000042592.BaseActivity;
import system.DbSchema;
import util.FlagUtils;
import util.Logger;

/**
 * The attention mark the user puts on an object (flag subtype 37 of group 3 on a user): its kind
 * (1 simple, 2 important, 3 do not forget) and a note, stored as "kind;encoded note" under the
 * object's id in PrefsStorage. Setting or removing it is written to the flag history and told to
 * the live screens with message 66 (arg1: the subtype).
 */
public class AttentionOnController {
    public static final int SIMPLE = 1;
    public static final int IMPORTANT = 2;
    public static final int DO_NOT_FORGET = 3;

    private final BaseActivity activity;
    private EditText noteText;
    private RadioButton simpleRadio;
    private RadioButton importantRadio;
    private RadioButton doNotForgetRadio;

    private int subtype;
    private int objectId;
    private int value;
    private String note = "";

    public AttentionOnController(BaseActivity activity) {
        this.activity = activity;
    }

    /** The picture of a kind of mark. */
    public static String iconFor(int value) {
        return "@drawable;vmg_mark_flag_" + Math.max(0, Math.min(value, 5));
    }

    /** Shows the picture in the view, its size the icon size times scale. */
    public void showIcon(ImageView view, String icon, float scale) {
        if (view == null) return;
        view.setImageDrawable(ResourceUtils.getDrawable(icon));
        ViewUtils.setSize(view, (int) (ResourceUtils.getIconSize().width * scale), (int) (ResourceUtils.getIconSize().height * scale));
    }

    /** The editor's views; any may be null (the controller then only keeps the state). */
    public void attachViews(EditText noteText, RadioButton simpleRadio, RadioButton importantRadio, RadioButton doNotForgetRadio,
                            ImageView simpleImage, ImageView importantImage, ImageView doNotForgetImage) {
        this.noteText = noteText;
        this.simpleRadio = simpleRadio;
        this.importantRadio = importantRadio;
        this.doNotForgetRadio = doNotForgetRadio;
        showIcon(simpleImage, iconFor(SIMPLE), 0.75f);
        showIcon(importantImage, iconFor(IMPORTANT), 0.75f);
        showIcon(doNotForgetImage, iconFor(DO_NOT_FORGET), 0.75f);
        bindRadio(simpleRadio, SIMPLE);
        bindRadio(importantRadio, IMPORTANT);
        bindRadio(doNotForgetRadio, DO_NOT_FORGET);
    }

    private void bindRadio(RadioButton radio, final int kind) {
        if (radio == null) return;
        radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectKind(kind);
            }
        });
    }

    private void selectKind(int kind) {
        value = kind;
        if (simpleRadio != null) simpleRadio.setChecked(kind == SIMPLE);
        if (importantRadio != null) importantRadio.setChecked(kind == IMPORTANT);
        if (doNotForgetRadio != null) doNotForgetRadio.setChecked(kind == DO_NOT_FORGET);
    }

    /** The mark of the object as it is (value 0: none) into the controller and its views; store also saves it. */
    public void setState(int subtype, int objectId, int value, String text, boolean store) {
        this.subtype = subtype;
        this.objectId = objectId;
        this.note = text != null ? text : "";
        selectKind(value);
        if (noteText != null) noteText.setText(this.note);
        if (store) save();
    }

    /** Sets the mark of the chosen kind with the note typed; without a kind it removes it. */
    public void confirm() {
        if (noteText != null) note = noteText.getText().toString();
        save();
    }

    /** Removes the object's mark. */
    public void cancel() {
        value = 0;
        note = "";
        save();
    }

    private void save() {
        int flagId = FlagUtils.flagId(3, subtype);
        String key = String.valueOf(objectId);
        String stored = value > 0 ? value + ";" + text.StringUtils.encodeText(note) : null;
        PrefsStorage.getValues(flagId).putString(key, stored);
        HashMap<String, String> change = new HashMap<>();
        change.put(key, stored != null ? stored : "");
        DbSchema.FlagHistory.record(flagId, change);
        Logger.debug("ATTON", String.format("flag %d object %d value %d", flagId, objectId, value));
        HandlerQueue.post(66, subtype, objectId, activity);
    }
}
