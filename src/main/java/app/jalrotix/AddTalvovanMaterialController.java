/*
 * Collects a channel material from the form and sends it to the server from a background thread.
 * bindViews wires the inputs and sets defaults; refresh redraws after each change of photo, post
 * time, attachments or sending state, and leaves the form alone until bindViews has run. File
 * picks go through requestPick, which asks for storage permission when it is missing and keeps the
 * pick in pendingPick until onRequestPermissionsResult; the chosen Uri comes back in
 * onActivityResult. send checks the form, copies its values, sets sending and starts a thread that
 * runs post. The thread's result comes back to handleMessage on the activity's handler as
 * MSG_MATERIAL_POSTED, which stores the new material or shows the error.
 */
package app.jalrotix;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

import app.animation.HandlerQueue;
import model.Element;
import ru.talvovan.app_288000042592.AddTalvovanMaterialActivity;
import ru.talvovan.app_288000042592.BaseActivity;
import system.AppSettings;
import system.Database;
import util.AccountHelper;
import util.Logger;

/**
 * The form of a new material of a channel (news, press release or article): title, options,
 * author (the user or the channel), main photo, text, source, comments, a later post time and
 * attached files. "Добавить" posts it to the server (multipart POST "materials/add"); the
 * material the server made is put into the channel's feed, and the screen closes.
 */
public class AddTalvovanMaterialController {
    /** Asks the screen for READ_EXTERNAL_STORAGE with the given request code. */
    public interface PermissionRequester {
        void requestPermission(int permissionRequestCode);
    }

    /**
     * Passed to the permission requester; onRequestPermissionsResult ignores any other code.
     */
    public static final int PERMISSION_REQUEST = 161;
    /**
     * The pick codes tell onActivityResult where the result goes, and pick uses them to choose the
     * file type.
     */
    public static final int PICK_PHOTO_REQUEST = 162;
    public static final int PICK_ATTACHMENT_REQUEST = 163;
    /** The server's answer to the post reached the screen (obj: the JSON answer, or the error text). */
    public static final int MSG_MATERIAL_POSTED = 190;
    /**
     * Index 0 is news, 1 press release and 2 article, in the order of the radio buttons; send maps
     * the checked button to an index and falls back to 0.
     */
    private static final String[] TYPES = {"news", "press_release", "article"};

    private final AddTalvovanMaterialActivity activity;
    /**
     * May be null: then the author list holds only the user and send does nothing.
     */
    private final Element channel;
    private final PermissionRequester permissionRequester;

    private RadioGroup typeGroup;
    private RadioButton typeNews, typePressRelease, typeArticle;
    private EditText titleEdit, messageEdit, sourceLinkEdit, sourceNameEdit;
    private CheckBox topCheck, visibilityCheck, clearTagsCheck, closeCommentsCheck;
    private Spinner authorSpinner;
    private LinearLayout photoPreviewLayout, attachmentsNamesLayout, addButton;
    private ImageView photoPreview;
    private TextView postDateText, postTimeText, postTimeHint, addButtonText, headerName, headerStatus;
    private ImageView postTimeRemove;

    /**
     * The picked main photo, or null when none; sent as the "photo" part.
     */
    private Uri photo;
    /**
     * Attachments in the order picked; the same Uri picked twice is listed twice, and a tap on its
     * name removes the first copy.
     */
    private final ArrayList<Uri> attachments = new ArrayList<>();
    /** The chosen post time in ms; 0 posts at once. */
    private long postTime;
    /**
     * The request code of the pick waiting for the permission answer; a later requestPick before
     * the answer replaces it.
     */
    private int pendingPick;
    /**
     * True from send until handleMessage gets the answer; while true a second send returns at once
     * and the add button is disabled.
     */
    private boolean sending;
    /**
     * Header texts are written by refresh only when this is true.
     */
    private boolean hasActionBar;

    public AddTalvovanMaterialController(AddTalvovanMaterialActivity activity, Element channel, PermissionRequester permissionRequester) {
        this.activity = activity;
        this.channel = channel;
        this.permissionRequester = permissionRequester;
    }

    /**
     * Keeps the views that refresh and send read, sets the defaults and wires each control; the
     * final refresh draws the empty form.
     */
    public void bindViews(ScrollView scrollView, LinearLayout totalLayout,
                          LinearLayout typeLayout, LinearLayout typeCaptionLayout, TextView typeCaption, RadioGroup typeGroup,
                          RadioButton typeNews, RadioButton typePressRelease, RadioButton typeArticle,
                          LinearLayout titleLayout, LinearLayout titleCaptionLayout, TextView titleCaption, LinearLayout titleEditLayout, EditText titleEdit,
                          LinearLayout optionsTotalLayout, LinearLayout optionsCaptionLayout, LinearLayout optionsLayout, LinearLayout topLayout,
                          CheckBox topCheck, TextView topHint, LinearLayout visibilityLayout, CheckBox visibilityCheck,
                          LinearLayout authorLayout, LinearLayout authorCaptionLayout, TextView authorCaption, LinearLayout authorSpinnerOuterLayout,
                          LinearLayout authorSpinnerInnerLayout, Spinner authorSpinner, ImageView authorSpinnerImage,
                          LinearLayout photoLayout, LinearLayout photoCaptionLayout, TextView photoCaption, LinearLayout photoButtonLayout,
                          LinearLayout addPhotoButton, TextView addPhotoText, LinearLayout photoPreviewLayout,
                          LinearLayout photoPreviewCaptionLayout, LinearLayout photoPreviewImageLayout, ImageView photoPreview, ImageView photoDelete,
                          LinearLayout messageLayout, LinearLayout messageCaptionLayout, TextView messageCaption, LinearLayout messageEditLayout, EditText messageEdit,
                          LinearLayout clearTagsLayout, LinearLayout clearTagsCaptionLayout, LinearLayout clearTagsCheckLayout, CheckBox clearTagsCheck,
                          LinearLayout sourceLinkLayout, LinearLayout sourceLinkCaptionLayout, TextView sourceLinkCaption, LinearLayout sourceLinkEditLayout, EditText sourceLinkEdit,
                          LinearLayout sourceNameLayout, LinearLayout sourceNameCaptionLayout, TextView sourceNameCaption, LinearLayout sourceNameEditLayout, EditText sourceNameEdit,
                          LinearLayout closeCommentsLayout, LinearLayout closeCommentsCaptionLayout, LinearLayout closeCommentsCheckLayout, CheckBox closeCommentsCheck,
                          LinearLayout postTimeLayout, LinearLayout postTimeCaptionLayout, TextView postTimeCaption, LinearLayout postTimeValuesLayout,
                          LinearLayout postTimeDateTimeLayout, TextView postDateText, TextView postTimeText, ImageView postTimeRemove,
                          LinearLayout postTimeHintLayout, LinearLayout postTimeHintCaptionLayout, LinearLayout postTimeHintValueLayout, TextView postTimeHint,
                          LinearLayout attachmentsLayout, LinearLayout attachmentsCaptionLayout, TextView attachmentsCaption, LinearLayout attachmentsButtonLayout,
                          LinearLayout addAttachmentButton, TextView addAttachmentText, LinearLayout attachmentsNamesLayout,
                          LinearLayout createButtonLayout, LinearLayout addButton, TextView addButtonText) {
        this.typeGroup = typeGroup;
        this.typeNews = typeNews;
        this.typePressRelease = typePressRelease;
        this.typeArticle = typeArticle;
        this.titleEdit = titleEdit;
        this.topCheck = topCheck;
        this.visibilityCheck = visibilityCheck;
        this.authorSpinner = authorSpinner;
        this.photoPreviewLayout = photoPreviewLayout;
        this.photoPreview = photoPreview;
        this.messageEdit = messageEdit;
        this.clearTagsCheck = clearTagsCheck;
        this.sourceLinkEdit = sourceLinkEdit;
        this.sourceNameEdit = sourceNameEdit;
        this.closeCommentsCheck = closeCommentsCheck;
        this.postDateText = postDateText;
        this.postTimeText = postTimeText;
        this.postTimeRemove = postTimeRemove;
        this.postTimeHint = postTimeHint;
        this.attachmentsNamesLayout = attachmentsNamesLayout;
        this.addButton = addButton;
        this.addButtonText = addButtonText;

        // News is checked at the start.
        typeGroup.check(typeNews.getId());
        ArrayList<String> authors = new ArrayList<>();
        model.ContactInfo me = AccountHelper.getMyAccount();
        // Position 0 is the user, or "Я" when the account or its name is missing; position 1 is
        // the channel when there is one; send maps position 1 to "channel" and any other to
        // "user".
        authors.add(me != null && me.getName() != null ? me.getName() : "Я");
        if (channel != null) authors.add(channel.getName() != null ? channel.getName() : "Канал");
        authorSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, authors));
        authorSpinnerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow image opens the spinner's list just as a tap on the spinner does.
                AddTalvovanMaterialController.this.authorSpinner.performClick();
            }
        });
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPick(PICK_PHOTO_REQUEST);
            }
        });
        photoDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // refresh then hides the preview.
                photo = null;
                refresh();
            }
        });
        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPick(PICK_ATTACHMENT_REQUEST);
            }
        });
        postDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        });
        postTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime();
            }
        });
        postTimeRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A post time of 0 means posting at once; refresh puts the placeholder labels
                // back.
                postTime = 0;
                refresh();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        refresh();
    }

    /** The header's views (the first, the bar itself, is not used). */
    public void setViews(View actionBar, ImageView photo, ImageView status, ImageView alarmAnimation, ImageView typingAnimation,
                         LinearLayout clickableLayout, LinearLayout leftLayout, LinearLayout rightLayout, TextView name, TextView exStatus) {
        this.headerName = name;
        this.headerStatus = exStatus;
        // The avatar is set only when both the view and the channel exist; the status and
        // animation images are hidden.
        if (photo != null && channel != null) photo.setImageDrawable(app.animation.ResourceUtils.getDrawable(channel.getAvatarKey()));
        if (status != null) status.setVisibility(View.GONE);
        if (alarmAnimation != null) alarmAnimation.setVisibility(View.GONE);
        if (typingAnimation != null) typingAnimation.setVisibility(View.GONE);
    }

    public void setHasActionBar(boolean hasActionBar) {
        this.hasActionBar = hasActionBar;
    }

    /** Shows the form's state: header, photo, post time, attachments, the add button. */
    public void refresh() {
        // headerStatus is set together with headerName in setViews, so checking headerName covers
        // both.
        if (hasActionBar && headerName != null) {
            headerName.setText(channel != null && channel.getName() != null ? channel.getName() : "");
            headerStatus.setText("Новый материал");
        }
        // Returns here until bindViews has set the form's views.
        if (photoPreviewLayout == null) return;
        photoPreviewLayout.setVisibility(photo != null ? View.VISIBLE : View.GONE);
        if (photo != null) photoPreview.setImageURI(photo);
        // With postTime 0 the calendar is never shown: the labels read "Дата" and "Время";
        // otherwise the date shows as day.month.four-digit year and the time as 24-hour
        // hours:minutes, both with leading zeros.
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(postTime);
        postDateText.setText(postTime > 0 ? String.format("%1$td.%1$tm.%1$tY", time) : "Дата");
        postTimeText.setText(postTime > 0 ? String.format("%1$tH:%1$tM", time) : "Время");
        postTimeRemove.setVisibility(postTime > 0 ? View.VISIBLE : View.GONE);
        postTimeHint.setText(postTime > 0 ? "Материал будет опубликован в указанное время" : "Материал будет опубликован сразу");
        // The names are rebuilt from scratch on each refresh; each label, marked with a cross,
        // removes its Uri when tapped.
        attachmentsNamesLayout.removeAllViews();
        for (final Uri uri : attachments) {
            TextView name = new TextView(activity);
            name.setText(displayName(uri) + "  ✕");
            name.setTextColor(android.graphics.Color.BLACK);
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attachments.remove(uri);
                    refresh();
                }
            });
            attachmentsNamesLayout.addView(name);
        }
        // The button is disabled and relabeled while a post is running.
        addButton.setEnabled(!sending);
        addButtonText.setText(sending ? "Отправка..." : "Добавить");
    }

    private void pickDate() {
        // Starts from the chosen time, or from now when none is chosen.
        final Calendar time = Calendar.getInstance();
        if (postTime > 0) time.setTimeInMillis(postTime);
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Only year, month and day change, so the clock time stays: with no time chosen
                // yet, picking a date gives that day at the current hour, minute and second.
                time.set(year, month, day);
                postTime = time.getTimeInMillis();
                refresh();
            }
        }, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime() {
        // Starts from the chosen time, or from now when none is chosen.
        final Calendar time = Calendar.getInstance();
        if (postTime > 0) time.setTimeInMillis(postTime);
        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // Only hour and minute change: with no date chosen, picking 09:30 gives today at
                // 09:30, keeping the current seconds and milliseconds.
                time.set(Calendar.HOUR_OF_DAY, hour);
                time.set(Calendar.MINUTE, minute);
                postTime = time.getTimeInMillis();
                refresh();
            }
        }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
    }

    /** Picks a file (a picture for the photo) once the app may read the device's files. */
    private void requestPick(int requestCode) {
        // Without the permission the code is kept and the screen asked; the pick resumes in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            pick(requestCode);
        } else {
            pendingPick = requestCode;
            permissionRequester.requestPermission(PERMISSION_REQUEST);
        }
    }

    private void pick(int requestCode) {
        // The photo pick offers only images, attachments any type; CATEGORY_OPENABLE asks for
        // content that can be opened as a stream, which displayName and writeFile need.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(requestCode == PICK_PHOTO_REQUEST ? "image/*" : "*/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        BaseActivity.startActivityForResultFromActivity(activity, intent, requestCode, "material:pick");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST) return;
        // Only the first result is checked; on a refusal a message is shown and the pending pick
        // is not started.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pick(pendingPick);
        } else {
            Toast.makeText(activity, "Нет доступа к файлам устройства", Toast.LENGTH_LONG).show();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, or results without data, change nothing.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        // A new photo replaces the old one, while an attachment is appended; any other request
        // code returns without a refresh.
        if (requestCode == PICK_PHOTO_REQUEST) photo = data.getData();
        else if (requestCode == PICK_ATTACHMENT_REQUEST) attachments.add(data.getData());
        else return;
        refresh();
    }

    private String displayName(Uri uri) {
        // The cursor is closed by try-with-resources; a null cursor, no row, a null name or any
        // exception falls back to the last path segment, and then to "file".
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception e) {
            Logger.debug("MATERIAL", "no name of " + uri + ": " + e);
        }
        return uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "file";
    }

    private static String text(EditText edit) {
        // Trimmed, so a field of spaces only counts as empty.
        return edit.getText().toString().trim();
    }

    /** Checks the form and posts it in the background; the answer comes as MSG_MATERIAL_POSTED. */
    private void send() {
        // Repeated taps are ignored while a post runs, and nothing is sent without a channel.
        if (sending || channel == null) return;
        // The checks run in order and only the first failure is shown: with both title and text
        // empty, only the title message appears.
        String error = text(titleEdit).isEmpty() ? "Введите заголовок материала"
                : text(messageEdit).isEmpty() ? "Введите текст материала"
                : AppSettings.getBaseUrl().isEmpty() ? "Не задан адрес сервера" : null;
        if (error != null) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            return;
        }
        final ArrayList<String[]> fields = new ArrayList<>();
        int type = typeGroup.getCheckedRadioButtonId();
        fields.add(new String[]{"channel", Element.toKey(channel.getType(), channel.getId())});
        // The checked button's id picks the TYPES index: press release 1, article 2, anything else
        // 0.
        fields.add(new String[]{"type", TYPES[type == typePressRelease.getId() ? 1 : type == typeArticle.getId() ? 2 : 0]});
        fields.add(new String[]{"title", text(titleEdit)});
        fields.add(new String[]{"top", topCheck.isChecked() ? "1" : "0"});
        fields.add(new String[]{"members_only", visibilityCheck.isChecked() ? "1" : "0"});
        fields.add(new String[]{"author", authorSpinner.getSelectedItemPosition() == 1 ? "channel" : "user"});
        fields.add(new String[]{"text", text(messageEdit)});
        fields.add(new String[]{"clear_tags", clearTagsCheck.isChecked() ? "1" : "0"});
        fields.add(new String[]{"source_url", text(sourceLinkEdit)});
        fields.add(new String[]{"source_name", text(sourceNameEdit)});
        fields.add(new String[]{"comments_closed", closeCommentsCheck.isChecked() ? "1" : "0"});
        // Sent in whole seconds: postTime 1700000000123 ms becomes 1700000000, and 0 still means
        // posting at once.
        fields.add(new String[]{"post_time", String.valueOf(postTime / 1000)});
        // The list and photo are copied so that edits on the form during the post do not change
        // what the thread sends.
        final ArrayList<Uri> files = new ArrayList<>(attachments);
        final Uri mainPhoto = photo;
        // Set and drawn before the thread starts, so the button is already disabled when the
        // request begins.
        sending = true;
        refresh();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                // result is either the JSONObject from post or an error string; any exception,
                // including a bad JSON answer, becomes the generic error text.
                try {
                    result = post(fields, mainPhoto, files);
                } catch (Exception e) {
                    Logger.warn("MATERIAL", "post failed: " + e);
                    result = "Ошибка отправки - не удалось сделать запрос на сервер";
                }
                // The result reaches handleMessage through the activity's handler.
                activity.getHandler().sendMessage(activity.getHandler().obtainMessage(MSG_MATERIAL_POSTED, result));
            }
        }, "material-post").start();
    }

    /** The multipart POST; the server's JSON answer, or the error text it gives. */
    private Object post(ArrayList<String[]> fields, Uri mainPhoto, ArrayList<Uri> files) throws Exception {
        // The boundary includes the current time in ms.
        String boundary = "----material" + System.currentTimeMillis();
        String token = AccountHelper.getAccountToken();
        // The account token, when there is one, goes URL-encoded in the sid query parameter.
        URL url = new URL(AppSettings.getBaseUrl() + "materials/add" + (token != null ? "?sid=" + Uri.encode(token) : ""));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Parts are written in order: the text fields, the photo as "photo", each attachment as
        // "files[]", then the closing boundary; the stream is closed before the response is read.
        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
            for (String[] field : fields) {
                // Each value is written as UTF-8 with no further escaping.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            if (mainPhoto != null) writeFile(out, boundary, "photo", mainPhoto);
            for (Uri file : files) writeFile(out, boundary, "files[]", file);
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // Codes below 400 are read from the input stream, others from the error stream, which may
        // be null and then gives an empty body.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in != null ? new String(readAll(in), StandardCharsets.UTF_8) : "";
        // Any code other than 200 ends here with the code in the text, so only a 200 body is
        // parsed as JSON.
        if (code != HttpURLConnection.HTTP_OK) return "Неправильный код ответа = " + code;
        JSONObject answer = new JSONObject(body);
        // optString turns a JSON true into "true", so a boolean or a string status both succeed.
        if (!"true".equals(answer.optString("status"))) {
            // The server's "error" text is used when present and not empty, a generic text
            // otherwise.
            return answer.optString("error", "").isEmpty() ? "Не удалось добавить материал" : answer.optString("error");
        }
        return answer;
    }

    private void writeFile(DataOutputStream out, String boundary, String name, Uri uri) throws Exception {
        // The part's type comes from the content resolver, or application/octet-stream when it has
        // none, and its file name comes from displayName.
        String type = activity.getContentResolver().getType(uri);
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + displayName(uri)
                + "\"\r\nContent-Type: " + (type != null ? type : "application/octet-stream") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The whole file is read into memory and written as one block; the trailing line break
        // ends the part.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            out.write(readAll(in));
        }
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) result.write(buffer, 0, n);
        return result.toByteArray();
    }

    /**
     * MSG_MATERIAL_POSTED: the material the server made ("message": ser, num, date, author, text)
     * goes into the channel's feed and the screen closes; an error is shown and the form stays.
     */
    public boolean handleMessage(Message msg) {
        // Any other message returns false and leaves the form as it is.
        if (msg.what != MSG_MATERIAL_POSTED) return false;
        // Cleared for both success and error, so the button is enabled again when the form stays.
        sending = false;
        if (msg.obj instanceof JSONObject) {
            // An answer without "message" still counts as a success: the screen closes without
            // storing a row.
            JSONObject material = ((JSONObject) msg.obj).optJSONObject("message");
            if (material != null) {
                ContentValues row = new ContentValues();
                row.put("MSG_SER", material.optInt("ser"));
                row.put("MSG_NUM", material.optInt("num"));
                row.put("MSG_ELEMENT_ID", channel.getId());
                row.put("MSG_ELEMENT_TYPE", channel.getType());
                row.put("MSG_AUTHOR_ID", material.optInt("author_id"));
                row.put("MSG_AUTHOR_NAME", material.optString("author_name"));
                row.put("MSG_TEXT", material.optString("text"));
                row.put("MSG_DATE", material.optInt("date"));
                // The new material is stored as already read.
                row.put("MSG_READ", 1);
                Database.get().insert("Messages", null, row);
                // The update is posted with the channel's type and id, after the row is stored.
                HandlerQueue.post(3, channel.getType(), channel.getId(), null);
            }
            Toast.makeText(activity, "Материал добавлен", Toast.LENGTH_SHORT).show();
            activity.finish();
        } else {
            // The error text is shown; refresh enables the button again, and the form keeps its
            // contents.
            Toast.makeText(activity, String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
            refresh();
        }
        return true;
    }

    /** The channel posted to, for the screen's name in logs (so it stays the same while the screen lives). */
    public String getInfo() {
        // Uses the same Element.toKey form as the "channel" field of the post.
        return "channel=" + (channel != null ? Element.toKey(channel.getType(), channel.getId()) : "none");
    }
}
