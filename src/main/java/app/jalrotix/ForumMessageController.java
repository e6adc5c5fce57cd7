/*
 * Lets the user write a forum message for an element: a new message, a reply to a stored message,
 * or an edit of one. The constructor loads the target message for a reply or an edit, and bind
 * fills the views (for an edit, with the stored subject, text, flags and files) and wires the send
 * button. send checks the input, builds the stored text with its attachment block and writes it to
 * the Messages table, keeping an edit's earlier version in ForumChanges first. It then posts
 * message 3 and closes the screen. handleMessage listens for that same message to redraw the
 * caption.
 */
package app.jalrotix;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.adapters.ForumMessage;
import app.animation.HandlerQueue;
import model.ContactInfoFactory;
import model.Element;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.utils.FlowLayout;
import system.Database;
import system.DbSchema;
import util.AccountHelper;

/**
 * Writes a forum message of an element: a new one (action 0), a reply to a message (1) or an edit
 * of one (2; its earlier version is kept in DbSchema.ForumChanges). Important flag, subject, text
 * and the attached files go to the Messages table that the forum list reads; the lists are told
 * (message 3) and the screen is closed through the CloseListener.
 */
public class ForumMessageController {
    /**
     * Values of actionType; getTitle treats any value other than reply or edit as a new message.
     */
    public static final int ACTION_NEW = 0;
    public static final int ACTION_REPLY = 1;
    public static final int ACTION_EDIT = 2;

    /**
     * Called once, after send has written the message and posted the change.
     */
    public interface CloseListener {
        void onClose();
    }

    private final BaseActivity activity;
    private final CloseListener closeListener;
    private final int actionType;
    private final int elementId;
    private final int elementType;
    private final int modSerId;
    private final int modNumId;
    /**
     * Starts as the caller's flags; bind replaces it with the stored message's flags for an edit,
     * and send only toggles the important bit on top of it.
     */
    private int flags;

    private CheckBox importantCheckBox;
    private TextView captionView;
    private EditText subjectEdit;
    private EditText textEdit;
    private ScrollView attachmentsScroll;
    private FlowLayout attachmentsPanel;
    /** The attached files: name and address each. */
    private final ArrayList<String[]> attachments = new ArrayList<>();
    /** The message replied to or edited, when the store has it. */
    private ForumMessage target;

    public ForumMessageController(BaseActivity activity, CloseListener closeListener, int actionType, int elementNumId,
                                  int elementSerId, int modSerId, int modNumId, int pendingSerId, int pendingNumId,
                                  int flags, int state) {
        this.activity = activity;
        this.closeListener = closeListener;
        this.actionType = actionType;
        this.elementId = elementNumId;
        this.elementType = elementSerId;
        this.modSerId = modSerId;
        this.modNumId = modNumId;
        this.flags = flags;
        // Only replies and edits need a target; it stays null when the store has no such message,
        // which send rejects for an edit but not for a reply.
        if (actionType == ACTION_REPLY || actionType == ACTION_EDIT) target = load(modSerId, modNumId);
    }

    /**
     * Returns the first row matching the series and number, or null; try-with-resources closes the
     * cursor on every path.
     */
    private static ForumMessage load(int ser, int num) {
        try (Cursor c = Database.get().rawQuery("SELECT * FROM Messages WHERE MSG_SER = ? AND MSG_NUM = ?",
                new String[]{String.valueOf(ser), String.valueOf(num)})) {
            return c.moveToFirst() ? ForumMessage.fromCursor(c) : null;
        }
    }

    public String getTitle() {
        switch (actionType) {
            case ACTION_REPLY:
                return "Ответ";
            case ACTION_EDIT:
                return "Изменить сообщение";
            default:
                return "Новое сообщение";
        }
    }

    /**
     * Must run before send or handleMessage, since both read the views stored here.
     */
    public void bind(CheckBox important, TextView caption, EditText subject, EditText text, ScrollView attsScroll,
                     FlowLayout atts, TextView send) {
        importantCheckBox = important;
        captionView = caption;
        subjectEdit = subject;
        textEdit = text;
        attachmentsScroll = attsScroll;
        attachmentsPanel = atts;
        // For an edit the form starts from the stored message, so the checkbox below shows its
        // flags rather than the caller's.
        if (actionType == ACTION_EDIT && target != null) {
            flags = target.flags;
            subject.setText(target.subject);
            text.setText(target.getPlainText());
            attachments.addAll(ForumMessage.getAttachments(target.text));
        }
        important.setChecked((flags & ForumMessage.FLAG_IMPORTANT) != 0);
        showCaption();
        showAttachments();
        send.setText("Отправить");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /** What the message is written to: the forum, or the message answered or edited. */
    private void showCaption() {
        if ((actionType == ACTION_REPLY || actionType == ACTION_EDIT) && target != null) {
            // The markup is rendered to plain text before it is cut, so the 60-character limit
            // counts visible characters.
            String quoted = text.StringUtils.formatMarkup(target.getPlainText(), captionView.getTextSize(), null, 0, 0, null, null, -1, null, false).toString();
            // Example: a 75-character text keeps its first 60 characters followed by "…".
            if (quoted.length() > 60) quoted = quoted.substring(0, 60) + "…";
            captionView.setText(String.format("%s %s: %s", actionType == ACTION_REPLY ? "Ответ на сообщение" : "Сообщение",
                    text.StringUtils.orDefault(target.authorName, ""), quoted));
        } else {
            Element element = ContactInfoFactory.getElement(elementId, elementType);
            captionView.setText(String.format("Сообщение в «%s»", element != null ? element.getName() : ""));
        }
    }

    /** The attached files, each taken off by a tap. */
    private void showAttachments() {
        attachmentsPanel.removeAllViews();
        // The panel is rebuilt from scratch on every change; each chip removes the very array it
        // was built from, so two files with the same name are removed one at a time.
        for (final String[] file : attachments) {
            TextView chip = new TextView(activity);
            chip.setText(file[0] + "  ✕");
            chip.setPadding(12, 6, 12, 6);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attachments.remove(file);
                    showAttachments();
                }
            });
            attachmentsPanel.addView(chip);
        }
        // The scroll area is hidden when nothing is attached, so an empty panel takes no room.
        attachmentsScroll.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The text as the store keeps it: the typed text, then the attachments block. */
    private String buildText() throws org.json.JSONException {
        // Line breaks are stored as CRLF. Example: "a\nb" with one file becomes
        // "a\r\nb\r\n[files_json]{"files":[{"file_name":…,"file_url":…}]}[/files_json]".
        String body = textEdit.getText().toString().trim().replace("\n", "\r\n");
        if (attachments.isEmpty()) return body;
        JSONArray files = new JSONArray();
        for (String[] file : attachments) files.put(new JSONObject().put("file_name", file[0]).put("file_url", file[1]));
        return body + "\r\n[files_json]" + new JSONObject().put("files", files) + "[/files_json]";
    }

    private void send() {
        // A message may be attachments only; it is refused only when the text is blank and no file
        // is attached.
        if (textEdit.getText().toString().trim().isEmpty() && attachments.isEmpty()) {
            Toast.makeText(activity, "Введите текст сообщения", Toast.LENGTH_SHORT).show();
            return;
        }
        if (actionType == ACTION_EDIT && target == null) {
            Toast.makeText(activity, "Сообщение не найдено", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the important bit follows the checkbox; every other bit of flags is kept as it was.
        int newFlags = importantCheckBox.isChecked() ? (flags | ForumMessage.FLAG_IMPORTANT) : (flags & ~ForumMessage.FLAG_IMPORTANT);
        String subject = subjectEdit.getText().toString().trim();
        String body;
        try {
            body = buildText();
        } catch (org.json.JSONException e) {
            Toast.makeText(activity, "Не удалось прикрепить файлы", Toast.LENGTH_SHORT).show();
            return;
        }
        // Dates are stored in whole seconds.
        long now = System.currentTimeMillis() / 1000L;
        ContentValues row = new ContentValues();
        row.put("MSG_SUBJECT", subject);
        row.put("MSG_TEXT", body);
        row.put("MSG_FLAGS", newFlags);
        // The earlier version is saved before the row is overwritten, so ForumChanges keeps the
        // text as it was before this edit.
        if (actionType == ACTION_EDIT) {
            ContentValues earlier = new ContentValues();
            earlier.put("FCH_SER", modSerId);
            earlier.put("FCH_NUM", modNumId);
            earlier.put("FCH_DATE", now);
            earlier.put("FCH_SUBJECT", target.subject);
            earlier.put("FCH_TEXT", target.text);
            earlier.put("FCH_FLAGS", target.flags);
            Database.get().insert(DbSchema.ForumChanges.TABLE, null, earlier);
            Database.get().update(DbSchema.Messages.TABLE, row, "MSG_SER = ? AND MSG_NUM = ?",
                    new String[]{String.valueOf(modSerId), String.valueOf(modNumId)});
        } else {
            int me = AccountHelper.getCurrentUserId();
            // The next number is one past the highest in the current user's series. Example:
            // existing numbers 3 and 7 give 8.
            int num = 1;
            try (Cursor c = Database.get().rawQuery("SELECT MAX(MSG_NUM) FROM Messages WHERE MSG_SER = ?",
                    new String[]{String.valueOf(me)})) {
                if (c.moveToFirst()) num = c.getInt(0) + 1;
            }
            Element author = ContactInfoFactory.getElement(me, ContactInfoFactory.USER_TYPE);
            row.put("MSG_SER", me);
            row.put("MSG_NUM", num);
            row.put("MSG_ELEMENT_ID", elementId);
            row.put("MSG_ELEMENT_TYPE", elementType);
            // A reply points at the message answered; a new message gets -1 as its root.
            row.put("MSG_ROOT_SER", actionType == ACTION_REPLY ? modSerId : -1);
            row.put("MSG_ROOT_NUM", actionType == ACTION_REPLY ? modNumId : -1);
            row.put("MSG_AUTHOR_ID", me);
            row.put("MSG_AUTHOR_NAME", author != null ? author.getName() : "");
            row.put("MSG_DATE", now);
            // The author's own message is stored as already read.
            row.put("MSG_READ", 1);
            Database.get().insert(DbSchema.Messages.TABLE, null, row);
        }
        // Message 3 lets other lists reload; this controller's own handleMessage also reacts to
        // it.
        HandlerQueue.post(3, elementId, elementType, null);
        closeListener.onClose();
    }

    /** New messages (3) may change the message answered or edited: its caption is shown again. */
    public boolean handleMessage(Message msg) {
        // Reloads the target by its group and message ids and keeps the old copy when it is gone.
        // It returns false so the message still reaches other handlers.
        if (msg.what == 3 && target != null && captionView != null) {
            ForumMessage fresh = load(target.groupId, target.messageId);
            if (fresh != null) target = fresh;
            showCaption();
        }
        return false;
    }
}
