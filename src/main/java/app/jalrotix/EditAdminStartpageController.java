/*
 * Loads the home page settings from the "auth_state" preferences into an editing form, lets the
 * admin change them, and writes them back only when a save is confirmed. bindViews must come
 * first: it keeps the views, wires their listeners, fills the service list and then calls load,
 * which records the starting form as loadedState. handleBackPressed compares the current form with
 * that record and shows the save dialog only when they differ. A background image passes from
 * pickImage, through a permission request when needed, to onActivityResult and setImage, and
 * handleMessage refreshes the preview once the bitmap arrives.
 */
package app.jalrotix;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import app.animation.ColorPickerDialog;
import app.animation.ImageCache;
import items.ListItems;
import ru.talvovan.app_288000042592.ActivityEditAdminStartpage;
import ru.talvovan.app_288000042592.ContactsMainMenuActivity;
import ru.talvovan.app_288000042592.DialogActivity;
import ru.talvovan.app_288000042592.utils.DialogConfig;
import util.Logger;

/**
 * The home page editor: loads the home page's settings from "auth_state" (where AuthState and the
 * home page tab's LinksController read them), lets the admin change them and, on back, asks
 * whether to save them.
 */
public class EditAdminStartpageController {
    /**
     * The incoming request codes are checked against these to tell this controller's own picker
     * and permission results apart.
     */
    private static final int REQUEST_PICK_IMAGE = 50;
    private static final int REQUEST_READ_PERMISSION = 20;
    /**
     * Spinner position i is saved as ContactsMainMenuActivity.TAB_KEYS[i] and loaded back by its
     * index in TAB_KEYS, so these labels must follow the same order as TAB_KEYS.
     */
    private static final String[] START_TABS = {"Контакты", "Сервисы", "Пометки", "Домашняя страница"};

    private ActivityEditAdminStartpage activity;
    private ScrollView scrollView;
    private ImageView backgroundPreview;
    private EditText infoEdit, pageNameEdit, urlEdit;
    private CheckBox androidCheckBox, iosCheckBox, useHomePageCheckBox;
    private RadioGroup kindGroup;
    private RadioButton standardRadio, urlRadio, applicationRadio;
    private LinearLayout urlEditLayout, applicationSpinnerLayout, linksLayout, editLayout;
    private Spinner applicationSpinner, startTabSpinner;
    private TextView backgroundCaption, fontColorBtnText;
    private LinearLayout backgroundCancelBtnLayout;
    /**
     * The services in the order the spinner shows them, so a spinner position indexes this list in
     * save, selectedAppUrl and onResume.
     */
    private final ArrayList<ListItems.AppItem> applications = new ArrayList<>();
    /**
     * Kept as a full ARGB int, but only the RGB part is written to the preferences, so the alpha
     * is lost on save.
     */
    private int fontColor;
    /**
     * Null means there is no background; otherwise it holds a key that ImageCache.getBitmap
     * accepts.
     */
    private String imageUrl;
    /** The settings as loaded, to tell whether the form changed. */
    private String loadedState;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("auth_state", Context.MODE_PRIVATE);
    }

    public void bindViews(ActivityEditAdminStartpage activity, ScrollView scrollView, LinearLayout totalLayout,
                          LinearLayout editLayout, ImageView appIconImg, TextView infoCaption, LinearLayout infoLayout,
                          EditText infoEdit, LinearLayout pageNameLayout, TextView pageNameCaption,
                          LinearLayout pageNameEditLayout, EditText pageNameEdit, LinearLayout availableLayout,
                          CheckBox androidCheckBox, CheckBox iosCheckBox, CheckBox useHomePageCheckBox,
                          LinearLayout kindLayout, TextView kindCaption, RadioGroup kindGroup,
                          RadioButton standardRadio, RadioButton urlRadio, LinearLayout urlLayout, TextView urlCaption,
                          LinearLayout urlEditLayout, EditText urlEdit, RadioButton applicationRadio,
                          LinearLayout applicationLayout, TextView applicationCaption,
                          LinearLayout applicationSpinnerLayout, Spinner applicationSpinner,
                          ImageView applicationSpinnerImg, LinearLayout startTabLayout, TextView startTabCaption,
                          LinearLayout startTabSpinnerLayout, Spinner startTabSpinner, ImageView startTabSpinnerImg,
                          LinearLayout backgroundLayout, TextView backgroundCaption, LinearLayout backgroundBtnLayout,
                          TextView backgroundBtnText, LinearLayout backgroundCancelBtnLayout,
                          ImageView backgroundCancelBtnImage, LinearLayout fontColorLayout, TextView fontColorCaption,
                          LinearLayout fontColorBtnLayout, TextView fontColorBtnText, LinearLayout linksLayout,
                          LinearLayout addLinkLayout, LinearLayout addLinkBtnLayout, TextView addLinkBtnText) {
        this.activity = activity;
        this.scrollView = scrollView;
        this.editLayout = editLayout;
        this.backgroundPreview = appIconImg;
        this.infoEdit = infoEdit;
        this.pageNameEdit = pageNameEdit;
        this.urlEdit = urlEdit;
        this.androidCheckBox = androidCheckBox;
        this.iosCheckBox = iosCheckBox;
        this.useHomePageCheckBox = useHomePageCheckBox;
        this.kindGroup = kindGroup;
        this.standardRadio = standardRadio;
        this.urlRadio = urlRadio;
        this.applicationRadio = applicationRadio;
        this.urlEditLayout = urlEditLayout;
        this.applicationSpinnerLayout = applicationSpinnerLayout;
        this.applicationSpinner = applicationSpinner;
        this.startTabSpinner = startTabSpinner;
        this.backgroundCaption = backgroundCaption;
        this.backgroundCancelBtnLayout = backgroundCancelBtnLayout;
        this.fontColorBtnText = fontColorBtnText;
        this.linksLayout = linksLayout;

        startTabSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, START_TABS));
        kindGroup.setOnCheckedChangeListener((group, checkedId) -> showKind());
        applicationSpinnerImg.setOnClickListener(v -> applicationSpinner.performClick());
        startTabSpinnerImg.setOnClickListener(v -> startTabSpinner.performClick());
        backgroundBtnLayout.setOnClickListener(v -> pickImage());
        backgroundCancelBtnLayout.setOnClickListener(v -> setImage(null));
        fontColorBtnLayout.setOnClickListener(v -> ColorPickerDialog.showColorPicker(activity, fontColor,
                (resultCode, color) -> {
                    if (resultCode == 0) setFontColor(color);
                }));
        addLinkBtnLayout.setOnClickListener(v -> addLinkRow("", ""));
        // The services must be listed before load runs, because load selects the stored
        // homepage_app_id among them.
        fillApplications();
        load();
    }

    /** Fills the form from the stored settings. */
    private void load() {
        SharedPreferences p = prefs(activity);
        infoEdit.setText(p.getString("homepage_info", ""));
        pageNameEdit.setText(p.getString("homepage_name", ""));
        androidCheckBox.setChecked(p.getBoolean("homepage_android", true));
        iosCheckBox.setChecked(p.getBoolean("homepage_ios", true));
        useHomePageCheckBox.setChecked(p.getBoolean("homepage_active", false));
        // Links mode wins: when it is on, the kind is 0 (standard). Otherwise the stored kind is
        // raised to at least 1, so a stored 0 with links mode off becomes 1 (URL).
        int kind = p.getBoolean("homepage_links_mode", true) ? 0 : Math.max(1, p.getInt("homepage_kind", 1));
        (kind == 2 ? applicationRadio : kind == 1 ? urlRadio : standardRadio).setChecked(true);
        // For kind 2 the stored app URL is the service's start address, so the URL field is filled
        // only for kind 1.
        urlEdit.setText(kind == 1 ? p.getString("homepage_app_url", "") : "");
        int appId = p.getInt("homepage_app_id", -1);
        // If no service has the stored id (for example -1), the spinner keeps its default
        // selection.
        for (int i = 0; i < applications.size(); i++) {
            if (applications.get(i).itemId == appId) applicationSpinner.setSelection(i);
        }
        // An unknown tab key gives indexOf -1, which Math.max turns into position 0.
        startTabSpinner.setSelection(Math.max(0, Arrays.asList(ContactsMainMenuActivity.TAB_KEYS)
                .indexOf(p.getString("homepage_start_tab", ContactsMainMenuActivity.TAB_KEYS[0]))));
        // The colour is stored as "#RRGGBB", and black is used when nothing has been saved yet.
        setFontColor(Color.parseColor(p.getString("homepage_font_color", "#000000")));
        setImage(p.getString("homepage_image_url", null));
        // The rows are cleared first so that calling load again does not add the stored links a
        // second time.
        linksLayout.removeAllViews();
        // If parsing fails, the error is logged and any rows already added stay in the form.
        try {
            JSONArray links = new JSONArray(p.getString("homepage_links", "[]"));
            for (int i = 0; i < links.length(); i++) {
                addLinkRow(links.getJSONObject(i).optString("caption", ""), links.getJSONObject(i).optString("url", ""));
            }
        } catch (Exception e) {
            Logger.warn("EASP", "links -> " + e);
        }
        // setChecked fires the group listener only when the checked button actually changes, so
        // the visibility is set here explicitly.
        showKind();
        // This is taken after every field is filled, so an untouched form compares equal to it.
        loadedState = formState();
    }

    private int kind() {
        int checked = kindGroup.getCheckedRadioButtonId();
        // The checked radio maps to 0 standard, 1 URL or 2 service; when none is checked (id -1),
        // the result is 0.
        return checked == applicationRadio.getId() ? 2 : checked == urlRadio.getId() ? 1 : 0;
    }

    private void showKind() {
        urlEditLayout.setVisibility(kind() == 1 ? View.VISIBLE : View.GONE);
        applicationSpinnerLayout.setVisibility(kind() == 2 ? View.VISIBLE : View.GONE);
    }

    /** The user's services, one of which can be the home page. */
    private void fillApplications() {
        applications.clear();
        // ListItems.getAll holds items of several types, and only AppItem entries are kept.
        for (Object item : ListItems.getAll()) {
            if (item instanceof ListItems.AppItem) applications.add((ListItems.AppItem) item);
        }
        ArrayList<String> names = new ArrayList<>();
        for (ListItems.AppItem item : applications) names.add(item.name);
        // A new adapter resets the selection, which is why onResume restores it by id.
        applicationSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, names));
    }

    /**
     * The rows have a fixed layout of caption at child 0, address at child 1 and the remove label
     * at child 2; links() reads the fields by those indexes. The caption and address widths share
     * space in a 1:2 ratio.
     */
    private void addLinkRow(String caption, String url) {
        final LinearLayout row = new LinearLayout(activity);
        EditText captionEdit = new EditText(activity);
        captionEdit.setHint("Название");
        captionEdit.setText(caption);
        EditText urlEditText = new EditText(activity);
        urlEditText.setHint("Адрес");
        urlEditText.setText(url);
        TextView remove = new TextView(activity);
        remove.setText("Удалить");
        remove.setOnClickListener(v -> linksLayout.removeView(row));
        row.addView(captionEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(urlEditText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        row.addView(remove);
        linksLayout.addView(row);
    }

    /**
     * Rows with an empty address are skipped, while an empty caption is kept. Because formState
     * includes this result, adding a blank row does not count as a change.
     */
    private JSONArray links() {
        JSONArray links = new JSONArray();
        for (int i = 0; i < linksLayout.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) linksLayout.getChildAt(i);
            String url = ((EditText) row.getChildAt(1)).getText().toString().trim();
            if (url.isEmpty()) continue;
            try {
                links.put(new JSONObject().put("caption", ((EditText) row.getChildAt(0)).getText().toString().trim()).put("url", url));
            } catch (Exception e) {
                Logger.warn("EASP", "link -> " + e);
            }
        }
        return links;
    }

    private void setFontColor(int color) {
        fontColor = color;
        // The mask drops the alpha, so 0xFF3366CC is shown as "#3366CC".
        fontColorBtnText.setText(String.format("#%06X", color & 0xFFFFFF));
        fontColorBtnText.setTextColor(color);
    }

    private void setImage(String url) {
        imageUrl = url;
        backgroundCaption.setText(url != null ? "Фоновое изображение выбрано" : "Фоновое изображение");
        backgroundCancelBtnLayout.setVisibility(url != null ? View.VISIBLE : View.GONE);
        // Passing null clears the preview. If the bitmap arrives later, handleMessage sets it.
        backgroundPreview.setImageBitmap(url != null ? ImageCache.getBitmap(activity, url) : null);
    }

    /** The background comes from the gallery, once the app may read it. */
    private void pickImage() {
        // Without the permission, the request is made and the picker is not opened yet;
        // onRequestPermissionsResult calls this method again once access is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_PERMISSION);
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(Intent.createChooser(pick, "Фоновое изображение"), REQUEST_PICK_IMAGE);
    }

    private String selectedAppUrl() {
        int position = applicationSpinner.getSelectedItemPosition();
        // An empty string is returned when nothing is selected or the position falls outside the
        // list.
        return position >= 0 && position < applications.size() ? applications.get(position).startUrl : "";
    }

    /** What the form holds, in one string. */
    private String formState() {
        // The form is compared by spinner positions and by the links actually saved, joined by
        // List.toString into one string for a plain equals.
        return Arrays.asList(infoEdit.getText().toString(), pageNameEdit.getText().toString(), androidCheckBox.isChecked(),
                iosCheckBox.isChecked(), useHomePageCheckBox.isChecked(), kind(), urlEdit.getText().toString(),
                applicationSpinner.getSelectedItemPosition(), startTabSpinner.getSelectedItemPosition(), fontColor,
                imageUrl, links().toString()).toString();
    }

    private void save() {
        int kind = kind();
        int appPosition = applicationSpinner.getSelectedItemPosition();
        prefs(activity).edit()
                .putString("homepage_info", infoEdit.getText().toString().trim())
                .putString("homepage_name", pageNameEdit.getText().toString().trim())
                .putBoolean("homepage_android", androidCheckBox.isChecked())
                .putBoolean("homepage_ios", iosCheckBox.isChecked())
                .putBoolean("homepage_active", useHomePageCheckBox.isChecked())
                .putInt("homepage_kind", kind)
                .putBoolean("homepage_links_mode", kind == 0)
                .putString("homepage_app_url", kind == 1 ? urlEdit.getText().toString().trim() : kind == 2 ? selectedAppUrl() : "")
                .putInt("homepage_app_id", kind == 2 && appPosition >= 0 && appPosition < applications.size() ? applications.get(appPosition).itemId : -1)
                .putString("homepage_start_tab", ContactsMainMenuActivity.TAB_KEYS[Math.max(0, startTabSpinner.getSelectedItemPosition())])
                .putString("homepage_font_color", String.format("#%06X", fontColor & 0xFFFFFF))
                .putString("homepage_image_url", imageUrl)
                .putString("homepage_links", links().toString())
                .commit();
        Toast.makeText(activity, "Домашняя страница сохранена", Toast.LENGTH_SHORT).show();
    }

    /**
     * Back with unsaved changes asks whether to save them (yes saves and leaves, no leaves,
     * cancel stays); true when it took the back press.
     */
    public boolean handleBackPressed() {
        // Returning false lets the caller treat the back press as usual.
        if (formState().equals(loadedState)) {
            return false;
        }
        DialogActivity.showDialog(activity, new DialogConfig("Домашняя страница", "Сохранить изменения?", 2, -3, -1),
                (config, button) -> {
                    if (button == 2) save();
                    if (button == 2 || button == -3) activity.finish();
                }, false);
        return true;
    }

    public void onBackIconClick() {
        // The back icon takes the same path as the back key, and the activity finishes directly
        // only when nothing is unsaved.
        if (!handleBackPressed()) activity.finish();
    }

    /** The picked background image is kept in the app's files, where the home page reads it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other requests, cancelled picks and empty results are ignored.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != android.app.Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The whole stream is copied; read returns -1 at the end, which stops the loop.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            // The key is built from the MIME type and the image bytes. It becomes imageUrl and
            // reaches the preferences only on save.
            setImage(ImageCache.buildAttachmentKey("homepage", -1, 0, 0, 0, activity.getContentResolver().getType(uri), bytes.toByteArray()));
        } catch (Exception e) {
            Logger.warn("EASP", "image " + uri + " -> " + e);
            Toast.makeText(activity, "Не удалось открыть изображение", Toast.LENGTH_SHORT).show();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granting access resumes the pick that pickImage deferred.
        if (requestCode == REQUEST_READ_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImage();
        }
    }

    /** The background preview loaded (message 86 with its address). */
    public boolean handleMessage(Message msg) {
        // Only the load message for the current image is handled; the address in msg.obj is
        // compared with equals, and true tells the caller the message was consumed.
        if (msg.what == ImageCache.MSG_IMAGE_LOADED && imageUrl != null && imageUrl.equals(msg.obj)) {
            backgroundPreview.setImageBitmap(ImageCache.getBitmap(activity, imageUrl));
            return true;
        }
        return false;
    }

    /** The form is laid out again for the new screen width. */
    public void onConfigurationChanged() {
        // Both the form and its scroll container are asked to lay out again.
        editLayout.requestLayout();
        scrollView.requestLayout();
    }

    /** Services may have changed while the screen was away; the chosen one stays chosen. */
    public void onResume() {
        // The id is remembered before refilling because positions may shift; for example, if a
        // service before the chosen one is removed, the chosen one moves up a position and is
        // found again by its id.
        int position = applicationSpinner.getSelectedItemPosition();
        int chosen = position >= 0 && position < applications.size() ? applications.get(position).itemId : -1;
        fillApplications();
        for (int i = 0; i < applications.size(); i++) {
            if (applications.get(i).itemId == chosen) applicationSpinner.setSelection(i);
        }
    }
}
