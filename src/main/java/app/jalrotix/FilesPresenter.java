/*
 * Drives a list screen over a WebDAV server: bindViews wires the views and starts the first
 * listing, and every later navigation, upload, copy or move ends by calling load again. load reads
 * the folder on a background thread and posts the result to the main thread, where show refills
 * the shared entries list behind the adapter. loadGeneration is the shared guard: each load,
 * onPause and onStop raise it, and a posted result whose generation is no longer current is
 * dropped. PROPFIND, COPY and MOVE go through davRequest as raw socket requests, while upload and
 * download use HttpURLConnection.
 */
package app.jalrotix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.Element;
import ru.talvovan.app_288000042592.BaseActivity;
import util.Logger;

/**
 * A WebDAV folder browser over the app's files server: lists the current folder (PROPFIND,
 * Depth 1), goes into sub-folders and back up to the top folder, opens a file by its address and
 * uploads a picked file (PUT) into the current folder. Addresses keep the query (session) of the
 * start address.
 */
public class FilesPresenter {
    /** Request code of picking a file to upload (the activity result goes to onActivityResult). */
    public static final int PICK_FILE_REQUEST = 118;

    /** One entry of a folder listing. */
    public static class FileEntry {
        public final String name;
        public final String url;
        public final boolean folder;
        /**
         * Bytes from getcontentlength, or 0 when the server sent none; folders usually have 0.
         */
        public final long size;

        FileEntry(String name, String url, boolean folder, long size) {
            this.name = name;
            this.url = url;
            this.folder = folder;
            this.size = size;
        }

        @Override
        public String toString() {
            // ArrayAdapter with simple_list_item_1 shows this text, so folders get a trailing
            // slash and files their size.
            return folder ? name + "/" : name + " (" + size + " Б)";
        }
    }

    private final BaseActivity activity;
    private final String title;
    private final ArrayList<String> defaultUrls;
    /**
     * Background threads post their results through this handler, because views may only be
     * changed on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    public String startUrl;
    public String currentUrl;
    public String topParentUrl;
    /**
     * Addresses of the folders left by open, newest on top; goUp pops them and onElementChanged
     * clears them.
     */
    public Stack<String> pagesHistory;
    public int folderMode;
    public int elementId;
    public int elementType;

    private final ArrayList<FileEntry> entries = new ArrayList<>();
    private ArrayAdapter<FileEntry> adapter;
    private ListView listView;
    private LinearLayout upFolderLayout;
    private LinearLayout noItemsLayout;
    private TextView noItemsCaption;
    private TextView captionText;
    private LinearLayout noFilesLayout;
    private LinearLayout preloaderLayout;
    /**
     * Raised by each load and by onPause and onStop; a listing is shown only when its captured
     * value still matches.
     */
    private int loadGeneration;

    public FilesPresenter(BaseActivity activity, String title, String startUrl, String currentUrl, Stack<String> pagesHistory,
                          String topParentUrl, ArrayList<String> defaultUrls, int elementId, int elementType, int folderMode) {
        this.activity = activity;
        this.title = title;
        this.startUrl = startUrl;
        this.currentUrl = currentUrl;
        // A null history or top folder falls back to an empty stack and to the start address.
        this.pagesHistory = pagesHistory != null ? pagesHistory : new Stack<String>();
        this.topParentUrl = topParentUrl != null ? topParentUrl : startUrl;
        // Field initializers run before the constructor body, so the -1 initializer of
        // webDavSettingIndex does not overwrite this value.
        this.webDavSettingIndex = app.animation.FeatureFlags.getWebDavSettingIndex(startUrl);
        this.hasWebDavSettingIndex = webDavSettingIndex >= 0;
        this.defaultUrls = defaultUrls;
        this.elementId = elementId;
        this.elementType = elementType;
        this.folderMode = folderMode;
    }

    public void bindViews(LinearLayout totalLayout, LinearLayout listViewLayout, LinearLayout upFolderLayout,
                          LinearLayout copyMoveLayout, ListView listView, LinearLayout noItemsLayout,
                          LinearLayout noItemsCaptionLayout, TextView noItemsCaptionText, TextView currentTabCaptionText,
                          ImageView menuButton, LinearLayout noFilesLayout, LinearLayout noFilesCaptionTextLayout,
                          TextView noFilesCaptionText, RelativeLayout uploadFileImgLayout, ImageView uploadFileImg,
                          LinearLayout preloaderLayout, ImageView preloaderImageView) {
        this.listView = listView;
        this.upFolderLayout = upFolderLayout;
        this.noItemsLayout = noItemsLayout;
        this.noItemsCaption = noItemsCaptionText;
        this.captionText = currentTabCaptionText;
        this.noFilesLayout = noFilesLayout;
        this.preloaderLayout = preloaderLayout;
        this.copyMoveLayout = copyMoveLayout;
        // The copy/move bar stays hidden until hold fills and shows it.
        if (copyMoveLayout != null) copyMoveLayout.setVisibility(View.GONE);
        if (noFilesCaptionText != null) noFilesCaptionText.setText("В папке нет файлов");
        if (preloaderImageView != null) BaseActivity.startPreloaderAnimation(preloaderImageView);
        // The adapter wraps entries itself, so show only needs to clear, refill and notify.
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, entries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index entries directly, which matches the adapter because both share
                // the same list.
                open(entries.get(position));
            }
        });
        if (upFolderLayout != null) upFolderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goUp();
            }
        });
        View.OnClickListener upload = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFile();
            }
        };
        if (uploadFileImgLayout != null) uploadFileImgLayout.setOnClickListener(upload);
        if (menuButton != null) menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Falls back to the list view as anchor when no row view is given.
                showFileMenu(view != null ? view : parent, entries.get(position));
                return true;
            }
        });
        // Listing starts only here, after every view field is set, since show touches them.
        load();
    }

    /** Shows the current folder: the list, or "no files", or "not available" without an address. */
    public void load() {
        if (captionText != null) captionText.setText(title);
        // Without an address no request is made; show gets no entries and the message, so the
        // error layout appears.
        if (currentUrl == null) {
            show(null, "Файлы недоступны");
            return;
        }
        final String url = currentUrl;
        // The captured generation is compared on the main thread later; a newer load or a pause
        // makes this result stale.
        final int generation = ++loadGeneration;
        if (preloaderLayout != null) preloaderLayout.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<FileEntry> result = null;
                String error = null;
                try {
                    // Network work must stay off the main thread, so the listing runs on its own
                    // thread; any exception becomes the error caption.
                    result = list(url);
                } catch (Exception e) {
                    Logger.warn("FILES", "list " + url + ": " + e);
                    error = "Не удалось получить список файлов";
                }
                final ArrayList<FileEntry> listed = result;
                final String failure = error;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stale results are dropped silently, so only the latest request ever
                        // reaches the screen.
                        if (generation == loadGeneration) show(listed, failure);
                    }
                });
            }
        }, "webdav-list").start();
    }

    private void show(ArrayList<FileEntry> listed, String failure) {
        if (preloaderLayout != null) preloaderLayout.setVisibility(View.GONE);
        entries.clear();
        if (listed != null) entries.addAll(listed);
        if (adapter != null) adapter.notifyDataSetChanged();
        // Exactly one of the error layout and the empty-folder layout can show: the error one on
        // failure, the empty one on success with no entries.
        if (noItemsLayout != null) noItemsLayout.setVisibility(failure != null ? View.VISIBLE : View.GONE);
        if (noItemsCaption != null && failure != null) noItemsCaption.setText(failure);
        if (noFilesLayout != null) noFilesLayout.setVisibility(failure == null && entries.isEmpty() ? View.VISIBLE : View.GONE);
        // The up row follows canGoUp, so it hides at the top folder or with an empty history.
        if (upFolderLayout != null) upFolderLayout.setVisibility(canGoUp() ? View.VISIBLE : View.GONE);
    }

    /** The entries of a folder (the folder itself left out), folders first. */
    static ArrayList<FileEntry> list(String folderUrl) throws Exception {
        URL url = new URL(folderUrl);
        String body = propfind(url);
        ArrayList<FileEntry> folders = new ArrayList<>();
        ArrayList<FileEntry> files = new ArrayList<>();
        // The session query of the folder address is appended to every entry address so the server
        // still accepts it.
        String query = url.getQuery() != null ? "?" + url.getQuery() : "";
        // Only elements written with the d: prefix are matched; each response block is one entry,
        // the folder itself included.
        Matcher response = Pattern.compile("<d:response>(.*?)</d:response>", Pattern.DOTALL).matcher(body);
        while (response.find()) {
            String part = response.group(1);
            String href = tag(part, "href");
            // The folder's own response is skipped by comparing paths without a trailing slash,
            // e.g. href /dav/a/ against path /dav/a.
            if (href == null || href.replaceAll("/$", "").equals(url.getPath().replaceAll("/$", ""))) continue;
            boolean folder = part.contains("<d:collection");
            String name = tag(part, "displayname");
            String size = tag(part, "getcontentlength");
            String address = new URL(url, href).toString();
            files.add(new FileEntry(name != null ? name : href, folder ? address + query : address + query, folder,
                    size != null ? Long.parseLong(size.trim()) : 0));
        }
        // Iterates over a copy so files can be removed during the loop; the order inside each
        // group stays the server's.
        for (FileEntry entry : new ArrayList<>(files)) {
            if (entry.folder) {
                folders.add(entry);
                files.remove(entry);
            }
        }
        folders.addAll(files);
        return folders;
    }

    private static String tag(String xml, String name) {
        // Non-greedy and first match only, so the first such element of the block wins.
        Matcher m = Pattern.compile("<d:" + name + ">(.*?)</d:" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** PROPFIND with Depth 1. */
    private static String propfind(URL url) throws Exception {
        String reply = davRequest("PROPFIND", url, "Depth: 1\r\n");
        // Characters 9 to 11 of the status line are the code, e.g. "HTTP/1.1 207 Multi-Status"
        // gives 207; a reply shorter than 12 characters throws.
        int status = Integer.parseInt(reply.substring(9, 12));
        if (status != 207 && status != 200) throw new java.io.IOException("HTTP " + status);
        int bodyStart = reply.indexOf("\r\n\r\n");
        // Everything after the first blank line is the body; no blank line gives an empty body and
        // so an empty listing.
        return bodyStart >= 0 ? reply.substring(bodyStart + 4) : "";
    }

    /** A WebDAV request with the given header lines; the whole reply (HttpURLConnection knows no WebDAV methods: the request is written as is). */
    private static String davRequest(String method, URL url, String headers) throws Exception {
        // No explicit port means the scheme default, 443 for https and 80 for http.
        int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
        Socket socket = "https".equals(url.getProtocol())
                ? javax.net.ssl.SSLSocketFactory.getDefault().createSocket(url.getHost(), port) : new Socket(url.getHost(), port);
        try {
            socket.setSoTimeout(15000);
            // The TLS session's peer is checked against the host name with the platform's default
            // verifier before anything is sent.
            if (socket instanceof javax.net.ssl.SSLSocket && !javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier()
                    .verify(url.getHost(), ((javax.net.ssl.SSLSocket) socket).getSession())) {
                throw new javax.net.ssl.SSLPeerUnverifiedException("Hostname " + url.getHost() + " not verified");
            }
            // getFile keeps both path and query; spaces become %20 because the request line cannot
            // hold a raw space.
            String path = url.getFile().isEmpty() ? "/" : url.getFile().replace(" ", "%20");
            OutputStream out = socket.getOutputStream();
            // The Host header always carries the port, the body is empty, and Connection: close
            // lets readAll read until the server closes.
            out.write((method + " " + path + " HTTP/1.1\r\nHost: " + url.getHost() + ":" + port + "\r\n" + headers
                    + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return new String(dechunk(readAll(socket.getInputStream())), StandardCharsets.UTF_8);
        } finally {
            socket.close();
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until end of stream, so the whole reply is held in memory.
        for (int n; (n = in.read(buffer)) > 0; ) result.write(buffer, 0, n);
        return result.toByteArray();
    }

    /** The reply with a chunked body joined back into a plain body (other replies as they are). */
    private static byte[] dechunk(byte[] reply) {
        // ISO-8859-1 maps each byte to one character, so indexes found in the text are byte
        // offsets into reply.
        String text = new String(reply, StandardCharsets.ISO_8859_1);
        int bodyStart = text.indexOf("\r\n\r\n");
        // The header match is case-insensitive and line-anchored; a reply without a chunked header
        // is returned unchanged.
        if (bodyStart < 0 || !Pattern.compile("(?im)^transfer-encoding:[ \\t]*chunked")
                .matcher(text.substring(0, bodyStart)).find()) return reply;
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(reply, 0, bodyStart + 4);
        int pos = bodyStart + 4;
        while (true) {
            int lineEnd = text.indexOf("\r\n", pos);
            if (lineEnd < 0) break;
            // Each chunk starts with a hex size line, extensions after a semicolon ignored; e.g.
            // "1a" gives 26 bytes.
            int size = Integer.parseInt(text.substring(pos, lineEnd).split(";")[0].trim(), 16);
            if (size == 0) break;
            // Math.min keeps a truncated last chunk from reading past the reply.
            result.write(reply, lineEnd + 2, Math.min(size, reply.length - lineEnd - 2));
            // Skips the size line's CRLF, the data and its trailing CRLF; for
            // "5\r\nhello\r\n0\r\n\r\n" the next line read is "0", which ends the loop.
            pos = lineEnd + 2 + size + 2;
        }
        return result.toByteArray();
    }

    private void open(FileEntry entry) {
        if (entry.folder) {
            // The current folder is pushed before it is replaced so goUp can return to it.
            pagesHistory.push(currentUrl);
            currentUrl = entry.url;
            load();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(entry.url));
            // Files open through the system by their address, session query included.
            BaseActivity.startActivitySafe(activity, intent, "files:open " + entry.name);
        }
    }

    private boolean canGoUp() {
        // Going up needs a current folder that is not the top one and a history to pop.
        return currentUrl != null && topParentUrl != null && !currentUrl.equals(topParentUrl) && !pagesHistory.isEmpty();
    }

    private void goUp() {
        if (!canGoUp()) return;
        // Returns to the folder opened before, not to a parent derived from the path.
        currentUrl = pagesHistory.pop();
        load();
    }

    /** Back goes up one folder while there is one; true when it did. */
    public boolean isPersistent() {
        if (!canGoUp()) return false;
        goUp();
        return true;
    }

    private void pickFile() {
        // Any openable document type may be picked; the result comes back through
        // onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        BaseActivity.startActivityForResultFromActivity(activity, intent, PICK_FILE_REQUEST, "files:pick");
    }

    /** A picked file (request 118, OK) is uploaded into the current folder, which is then listed again. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, cancels, empty results and an unknown folder are ignored.
        if (requestCode != PICK_FILE_REQUEST || resultCode != Activity.RESULT_OK || data == null || data.getData() == null
                || currentUrl == null) {
            return;
        }
        final Uri uri = data.getData();
        // The folder is captured now, so the upload goes where the pick started even if the user
        // navigates meanwhile.
        final String folder = currentUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    // The last path segment is the fallback name; the provider's display name
                    // replaces it when the query gives one.
                    String name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "file";
                    try (android.database.Cursor cursor = activity.getContentResolver().query(uri,
                            new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
                    } catch (Exception e) {
                        Logger.debug("FILES", "no name of " + uri + ": " + e);
                    }
                    int query = folder.indexOf('?');
                    String target = (query >= 0 ? folder.substring(0, query) : folder) + text.StringUtils.encodeText(name).replace("+", "%20")
                            + (query >= 0 ? folder.substring(query) : "");
                    HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                    connection.setRequestMethod("PUT");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        // The picked file is read fully into memory before it is written.
                        out.write(readAll(in));
                    }
                    int status = connection.getResponseCode();
                    Logger.info("FILES", "upload " + target + " -> " + status);
                    // Any 2xx status counts as success.
                    done = status / 100 == 2;
                } catch (Exception e) {
                    Logger.warn("FILES", "upload failed: " + e);
                }
                final boolean ok = done;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!ok) android.widget.Toast.makeText(activity, "Не удалось загрузить файл",
                                android.widget.Toast.LENGTH_SHORT).show();
                        // The folder is listed again on success and on failure.
                        load();
                    }
                });
            }
        }, "webdav-put").start();
    }

    /** Another folder set of the page: a new mode and element, the given addresses (null: the defaults). */
    public void onElementChanged(int mode, String startUrl, String currentUrl, String topParentUrl, Element element) {
        this.folderMode = mode;
        if (element != null) {
            this.elementId = element.getId();
            this.elementType = element.getType();
        }
        // Without a given start address, the last default address is used, or the previous start
        // address when there are no defaults.
        String fallback = defaultUrls != null && !defaultUrls.isEmpty() ? defaultUrls.get(defaultUrls.size() - 1) : this.startUrl;
        this.startUrl = startUrl != null ? startUrl : fallback;
        this.currentUrl = currentUrl != null ? currentUrl : this.startUrl;
        this.topParentUrl = topParentUrl != null ? topParentUrl : this.startUrl;
        // The old history belongs to another folder set, so it is emptied before listing.
        this.pagesHistory.clear();
        load();
    }

    /** Message 3 for this page's element lists the folder again; nothing is consumed. */
    public boolean handleMessage(Message msg) {
        // Message 3 reloads only when arg1 matches this page's element type; false leaves the
        // message for other handlers.
        if (msg.what == 3 && msg.arg1 == elementType) load();
        return false;
    }

    public void onConfigurationChanged() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public void onPause() {
        // Raising the generation drops any listing still running when the screen pauses.
        loadGeneration++;
    }

    public void onResume() {
        load();
    }

    public void onStop() {
        // Same as onPause: pending results are discarded once the screen stops.
        loadGeneration++;
    }
    /** The files setting the start address belongs to (FeatureFlags.getWebDavSettingIndex), -1 for none. */
    public int webDavSettingIndex = -1;
    public boolean hasWebDavSettingIndex;

    /** Lists the folder again when the screen comes back (onStop dropped the pending listing). */
    public void onStart() {
        load();
    }

    /**
     * Bound in bindViews; holds the paste and cancel bar built by hold.
     */
    private LinearLayout copyMoveLayout;
    /** The file held for copying or moving (null: none) and whether it is moved. */
    private FileEntry held;
    private boolean moveHeld;

    /** The files menu (webdav_public_files_top_menu): upload a file, the downloaded files. */
    private void showMenu(View anchor) {
        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(
                new android.view.ContextThemeWrapper(activity, ru.talvovan.app_288000042592.R.style.MainMenuPopupStyle), anchor, android.view.Gravity.END);
        popup.getMenuInflater().inflate(ru.talvovan.app_288000042592.R.menu.webdav_public_files_top_menu, popup.getMenu());
        android.view.Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            int id = menu.getItem(i).getItemId();
            // Every other item of the menu resource is hidden, leaving upload and downloads.
            menu.getItem(i).setVisible(id == ru.talvovan.app_288000042592.R.id.action_webdav_upload_file
                    || id == ru.talvovan.app_288000042592.R.id.action_webdav_show_all_downloads);
        }
        popup.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                if (item.getItemId() == ru.talvovan.app_288000042592.R.id.action_webdav_upload_file) {
                    pickFile();
                } else {
                    // Any item other than upload opens the downloaded files screen.
                    BaseActivity.startScreen(activity, "WebDavDownloadedFilesActivity", null, "files:downloads");
                }
                return true;
            }
        });
        popup.show();
    }

    /** A file's menu: download it, or hold it for copying or moving into the folder opened next. */
    private void showFileMenu(View anchor, final FileEntry entry) {
        // Folders get no menu; a long press on them is still consumed.
        if (entry.folder) return;
        ArrayList<app.animation.PopupMenu.MenuItem2> items = new ArrayList<>();
        items.add(new app.animation.PopupMenu.MenuItem2(null, "Скачать", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download(entry);
            }
        }));
        items.add(new app.animation.PopupMenu.MenuItem2(null, "Копировать", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hold(entry, false);
            }
        }));
        items.add(new app.animation.PopupMenu.MenuItem2(null, "Переместить", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hold(entry, true);
            }
        }));
        android.graphics.Point point = activity.getMenuAnchorPoint();
        app.animation.PopupMenu.show(items, activity, anchor, point.x, point.y, activity.getScreenWidth(), activity.getScreenHeight(), false);
    }

    /** The last part of a name, usable as a file name inside the downloads folder. */
    private static String localName(String name) {
        // Backslashes count as separators, so "a/b\\c.txt" gives "c.txt"; an empty, "." or ".."
        // name becomes "file".
        String base = new java.io.File(name.replace('\\', '/')).getName();
        return base.isEmpty() || base.equals(".") || base.equals("..") ? "file" : base;
    }

    /** Saves the file into the downloaded files' folder (DownloadedFilesController). */
    private void download(final FileEntry entry) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(entry.url).openConnection();
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new java.io.FileOutputStream(new java.io.File(
                                 controllers.DownloadedFilesController.getDownloadsDir(activity), localName(entry.name)))) {
                        out.write(readAll(in));
                        done = true;
                    }
                } catch (Exception e) {
                    Logger.warn("FILES", "download " + entry.url + ": " + e);
                }
                // The toast text is chosen on the worker thread and shown on the main one.
                final String text = done ? "Файл «" + entry.name + "» скачан" : "Не удалось скачать файл";
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        android.widget.Toast.makeText(activity, text, android.widget.Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, "webdav-get").start();
    }

    /** Holds the file and shows the bar that puts it into the folder shown then ("Вставить") or lets it go. */
    private void hold(FileEntry entry, boolean move) {
        // A later hold replaces the earlier one; without the bar the file is held but no paste
        // control appears.
        held = entry;
        moveHeld = move;
        if (copyMoveLayout == null) return;
        copyMoveLayout.removeAllViews();
        TextView caption = new TextView(activity);
        caption.setText((move ? "Перемещение" : "Копирование") + " «" + entry.name + "»");
        // Weight 1 with zero width lets the caption take the space left by the two buttons.
        caption.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        copyMoveLayout.addView(caption);
        TextView paste = new TextView(activity);
        paste.setText("Вставить");
        paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paste();
            }
        });
        copyMoveLayout.addView(paste);
        TextView cancel = new TextView(activity);
        cancel.setText("Отмена");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                release();
            }
        });
        copyMoveLayout.addView(cancel);
        int padding = app.animation.ViewUtils.dpToPx(8, activity);
        // All three children are TextViews, so the cast holds for each.
        for (int i = 0; i < copyMoveLayout.getChildCount(); i++) {
            ((TextView) copyMoveLayout.getChildAt(i)).setTextColor(android.graphics.Color.BLACK);
            copyMoveLayout.getChildAt(i).setPadding(padding, padding, padding, padding);
        }
        copyMoveLayout.setVisibility(View.VISIBLE);
    }

    private void release() {
        held = null;
        if (copyMoveLayout != null) copyMoveLayout.setVisibility(View.GONE);
    }

    /**
     * Puts the held file into the shown folder. When the folder has a file of that name, the
     * dialog asks: replace it, take a free name ("name (1).ext") or cancel.
     */
    private void paste() {
        // Without a held file or a shown folder nothing happens.
        if (held == null || currentUrl == null) return;
        final FileEntry source = held;
        final boolean move = moveHeld;
        boolean taken = false;
        // Only files of the current listing are compared, so a folder with the same name does not
        // count as taken.
        for (FileEntry entry : entries) taken |= !entry.folder && entry.name.equals(source.name);
        if (!taken) {
            transfer(source, source.name, move, false);
            return;
        }
        app.animation.CopyMoveConfirmationDialog.show(activity, move ? "Перемещение" : "Копирование",
                "В этой папке уже есть файл «" + source.name + "»", new app.animation.CopyMoveConfirmationDialog.ChoiceListener() {
                    @Override
                    public void onChoice(int typeChoice) {
                        // Choice 0 replaces with Overwrite: T, choice 1 copies under a free name;
                        // any other choice does nothing.
                        if (typeChoice == 0) transfer(source, source.name, move, true);
                        else if (typeChoice == 1) transfer(source, freeName(source.name), move, false);
                    }
                });
    }

    private String freeName(String name) {
        int dot = name.lastIndexOf('.');
        // A leading dot is not an extension, so ".bashrc" gives ".bashrc (1)" while "report.pdf"
        // gives "report (1).pdf".
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; ; n++) {
            String candidate = stem + " (" + n + ")" + extension;
            boolean taken = false;
            // Candidates are checked against all entries, folders included, counting up from 1
            // until one is free.
            for (FileEntry entry : entries) taken |= entry.name.equals(candidate);
            if (!taken) return candidate;
        }
    }

    /** COPY or MOVE of the file to the name in the shown folder; then the folder is listed again. */
    private void transfer(final FileEntry source, String name, final boolean move, final boolean overwrite) {
        int query = currentUrl.indexOf('?');
        // The destination is the shown folder plus the encoded name, without the folder's query.
        final String destination = (query >= 0 ? currentUrl.substring(0, query) : currentUrl) + text.StringUtils.encodeText(name).replace("+", "%20");
        // The bar is dropped before the request, so a second paste cannot repeat it.
        release();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                try {
                    // The request goes to the source address, with the target given in the
                    // Destination header.
                    String reply = davRequest(move ? "MOVE" : "COPY", new URL(source.url),
                            "Destination: " + destination + "\r\nOverwrite: " + (overwrite ? "T" : "F") + "\r\n");
                    // A status beginning with 20, such as 201 or 204, counts as success.
                    done = reply.startsWith("20", 9);
                    // A reply shorter than 12 characters throws here and is logged as a failure.
                    Logger.info("FILES", (move ? "move " : "copy ") + source.url + " -> " + destination + ": " + reply.substring(9, 12));
                } catch (Exception e) {
                    Logger.warn("FILES", "copy/move failed: " + e);
                }
                final boolean ok = done;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!ok) android.widget.Toast.makeText(activity, move ? "Не удалось переместить файл" : "Не удалось скопировать файл",
                                android.widget.Toast.LENGTH_SHORT).show();
                        load();
                    }
                });
            }
        }, "webdav-copy").start();
    }
}
