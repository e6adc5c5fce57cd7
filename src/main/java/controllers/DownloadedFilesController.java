/*
 * Lists the files kept in the app's Download folder and acts on them. bind sets the captions, the
 * list adapter and the click listeners, then calls loadFiles. loadFiles runs again on start, on
 * resume, on MSG_LOAD_FILES and after deleting; it rebuilds the parallel lists files and rows and
 * shows either the list with its delete-all row or the empty caption. A tap opens the file at that
 * position in a viewer app, and delete-all asks first, then deletes every listed file.
 */
package controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.DialogActivity;
import ru.talvovan.app_288000042592.utils.CameraUtils;
import ru.talvovan.app_288000042592.utils.DialogConfig;
import util.Logger;

/**
 * The files the WebDAV files screen downloaded (its "Скачать"), kept in the app's Download
 * folder: lists them by name, opens one in the app the device has for it, deletes them all.
 */
public class DownloadedFilesController {
    private final BaseActivity activity;
    /**
     * files and rows run in parallel: rows.get(i) is the label of files.get(i), which is how a
     * tapped position finds its file.
     */
    private final ArrayList<File> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * The adapter is built on this list, so loadFiles fills it in place and then notifies the
     * adapter.
     */
    private final ArrayList<String> rows = new ArrayList<>();
    private LinearLayout deleteAllLayout;
    private LinearLayout noItemsLayout;
    private LinearLayout listViewLayout;

    public DownloadedFilesController(BaseActivity activity) {
        this.activity = activity;
    }

    /** The folder the downloaded files are kept in. */
    public static File getDownloadsDir(Context context) {
        // getExternalFilesDir gives null when shared storage is not available, and loadFiles then
        // lists nothing.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir != null && !dir.exists()) dir.mkdirs();
        return dir;
    }

    public void bind(LinearLayout totalLayout, LinearLayout listViewLayout, LinearLayout deleteAllLayout, TextView deleteAllCaption,
                     ListView listView, LinearLayout noItemsLayout, LinearLayout noItemsCaptionLayout, TextView noItemsCaptionText) {
        this.listViewLayout = listViewLayout;
        this.deleteAllLayout = deleteAllLayout;
        this.noItemsLayout = noItemsLayout;
        deleteAllCaption.setText("Удалить все файлы");
        noItemsCaptionText.setText("Скачанных файлов нет");
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(files.get(position));
            }
        });
        deleteAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askDeleteAll();
            }
        });
        loadFiles();
    }

    /** Lists the folder again: the files by name, or "none" when it is empty. */
    public void loadFiles() {
        files.clear();
        rows.clear();
        File dir = getDownloadsDir(activity);
        File[] found = dir != null ? dir.listFiles() : null;
        if (found != null) {
            // Files sort by path, so within the one folder they sort by name.
            Arrays.sort(found);
            for (File file : found) {
                // Folders are skipped.
                if (file.isFile()) {
                    files.add(file);
                    // A row shows the name and the size in bytes, e.g. "a.pdf (2048 Б)".
                    rows.add(file.getName() + " (" + file.length() + " Б)");
                }
            }
        }
        // These null checks let loadFiles run before bind.
        if (adapter != null) adapter.notifyDataSetChanged();
        if (noItemsLayout != null) noItemsLayout.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        if (deleteAllLayout != null) deleteAllLayout.setVisibility(files.isEmpty() ? View.GONE : View.VISIBLE);
        if (listViewLayout != null) listViewLayout.setVisibility(files.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void open(File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(CameraUtils.getUriForFile(file), type != null ? type : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The read grant lets the chosen app open the content Uri.
        BaseActivity.startActivitySafe(activity, intent, "downloads:open " + file.getName());
    }

    private void askDeleteAll() {
        DialogActivity.showDialog(activity, new DialogConfig("Скачанные файлы", "Удалить все скачанные файлы?", 2, -3),
                new DialogConfig.ConfirmListener() {
                    @Override
                    public void onResult(DialogConfig dialog, int button) {
                        // Only button 2 deletes; any other answer leaves the files.
                        if (button != 2) return;
                        // Iterates a copy of the list; a file that cannot be deleted is logged and
                        // is still listed after loadFiles.
                        for (File file : new ArrayList<>(files)) {
                            if (!file.delete()) Logger.warn("DOWNLOADS", "not deleted " + file);
                        }
                        loadFiles();
                    }
                }, false);
    }

    /** MSG_LOAD_FILES (the screen's loadFiles) lists the folder again. */
    public boolean handleMessage(Message msg) {
        if (msg.what == BaseActivity.MSG_LOAD_FILES) {
            loadFiles();
            return true;
        }
        return false;
    }

    /**
     * The folder can change while the screen is away, so it is listed again on start and on
     * resume.
     */
    public void onResume() {
        loadFiles();
    }

    public void onStart() {
        loadFiles();
    }
}
