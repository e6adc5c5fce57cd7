/*
 * Hosts a web page in an OwnWebView: the constructor keeps the addresses and flags, init wires the
 * view's clients, the page bridge and the error, refresh and download controls, and start then
 * loads the start address. Navigation stays in the view for own addresses (or always with
 * openInApp), and other addresses go to another app. A failed load records failedUrl and shows the
 * error panel or a dialog, and reload and handleBack read and clear that state. Page messages
 * reach the AuthHandler on the UI thread only when the shown page's host and port match an own
 * address. The host's auth messages load the address they carry, and for a contact element the
 * options menu adds or removes the black list entry.
 */
package app.jalrotix;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import model.ContactInfo;
import model.Element;
import ru.talvovan.app_288000042592.BaseActivity;
import ru.talvovan.app_288000042592.utils.OwnWebView;
import util.Logger;

/**
 * A web app in an OwnWebView: loads its start page, keeps its own pages (the start page's site
 * and the own URLs) in the view and opens other addresses outside, shows an error panel when a
 * page fails, reloads on pull, goes back through the page history, and answers the page's
 * {"action":"auth",...} message (window.AppBridge.postMessage) through the AuthHandler.
 */
public class AppUrlController implements View.OnClickListener {
    /** Handles a message of the page; true when it was taken. */
    public interface AuthHandler {
        /**
         * Runs on the UI thread with the page's raw message text, and only while needToken is set
         * and the shown page passes isOwnOrigin.
         */
        boolean handle(String argument);
    }

    /**
     * Supplies the drawable that refresh puts into the bound header photo after each finished
     * page.
     */
    public interface IconProvider {
        Drawable getIcon();
    }

    /**
     * refresh asks for these after each finished page; a null or empty title falls back to the
     * constructor's title, and a null subtitle clears the header status.
     */
    public interface TitleProvider {
        String getTitle();

        String getSubtitle();
    }

    /** Message with the page address to open without a token, and with the token added. */
    public static final int MSG_AUTH_NO_TOKEN = 193;
    public static final int MSG_AUTH_TOKEN = 195;
    /**
     * Request code that onActivityResult matches before it answers the pending file chooser.
     */
    private static final int REQUEST_FILE = 3117;
    /**
     * Option ids: hasOption offers at most one of the two at a time, depending on the element's
     * black list state.
     */
    private static final int ID_BLOCK = 10026;
    private static final int ID_UN_BLOCK = 10027;

    /**
     * Not final because setUrls replaces it and the own URLs at runtime.
     */
    private String startUrl;
    /**
     * One string holding several addresses separated by commas, semicolons or whitespace; both
     * isOwnUrl and isOwnOrigin split it the same way.
     */
    private String ownUrls;
    private final String logTag;
    private final boolean needToken;
    private final boolean showErrorAsDialog;
    private final String title;
    private final Element element;
    private final AuthHandler authHandler;
    private final IconProvider iconProvider;
    private final TitleProvider titleProvider;
    private final boolean openInApp;

    private BaseActivity activity;
    private OwnWebView webView;
    private ScrollView errorLayout;
    private TextView errorText;
    private ImageView progressImage;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout downloadsLayout;
    private Button sendLogButton;
    private TextView headerName;
    private TextView headerStatus;
    private ImageView headerPhoto;
    /**
     * Set by showError and cleared by either reload and by handleBack, so a retry loads the
     * address that failed rather than whatever the view reports as current.
     */
    private String failedUrl;
    /**
     * Held from onShowFileChooser until onActivityResult answers it once.
     */
    private ValueCallback<Uri[]> fileCallback;

    /**
     * Only stores values; no view is touched until init, so every other method except the option
     * ones needs init to have run.
     */
    public AppUrlController(String startUrl, String ownUrls, String logTag, boolean needToken, boolean showErrorAsDialog,
                            String title, String elementName, String avatarUrl, Element element, AuthHandler authHandler,
                            IconProvider iconProvider, TitleProvider titleProvider, boolean statusLikeInActivity,
                            boolean openInApp) {
        this.startUrl = startUrl;
        this.ownUrls = ownUrls;
        this.logTag = logTag;
        this.needToken = needToken;
        this.showErrorAsDialog = showErrorAsDialog;
        this.title = title;
        this.element = element;
        this.authHandler = authHandler;
        this.iconProvider = iconProvider;
        this.titleProvider = titleProvider;
        this.openInApp = openInApp;
    }

    /**
     * Must run before start. retry, netSettings, sendLog and swipeRefresh are used without null
     * checks, while the caption, image, reload button and the downloads views may be null.
     */
    public void init(final BaseActivity activity, OwnWebView webView, ScrollView errorLayout, ImageView errorImage,
                     TextView errorCaption, TextView errorText, Button retry, Button netSettings, Button sendLog,
                     ImageView progressImage, SwipeRefreshLayout swipeRefresh, LinearLayout downloadsLayout,
                     TextView downloadsText, ImageView downloadsClose, boolean fullScreen, View.OnClickListener host,
                     Button reload) {
        this.activity = activity;
        this.webView = webView;
        this.errorLayout = errorLayout;
        this.errorText = errorText;
        this.progressImage = progressImage;
        this.swipeRefresh = swipeRefresh;
        this.downloadsLayout = downloadsLayout;
        this.sendLogButton = sendLog;
        webView.setup();
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new Chrome());
        // The page reaches the Bridge as window.AppBridge.
        webView.addJavascriptInterface(new Bridge(), "AppBridge");
        if (errorCaption != null) {
            errorCaption.setText("Страница не загрузилась");
        }
        if (errorImage != null) {
            errorImage.setImageDrawable(app.animation.ResourceUtils.getDrawable("@drawable;vmg_empty"));
        }
        View.OnClickListener reloadListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        };
        retry.setOnClickListener(reloadListener);
        if (reload != null) {
            reload.setOnClickListener(reloadListener);
        }
        netSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.startActivitySafe(activity, new Intent(Settings.ACTION_WIRELESS_SETTINGS), "web:net_settings");
            }
        });
        sendLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLog();
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        // Without a downloads panel no download listener is set.
        if (downloadsLayout != null) {
            downloadsLayout.setVisibility(View.GONE);
            downloadsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.startActivitySafe(activity, new Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS), "web:downloads");
                }
            });
            if (downloadsText != null) {
                downloadsText.setText("Файл загружается. Открыть загрузки");
            }
            if (downloadsClose != null) {
                downloadsClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUrlController.this.downloadsLayout.setVisibility(View.GONE);
                    }
                });
            }
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String disposition, String mimeType, long length) {
                    // The banner is shown first, and the file's address is then handed to another
                    // app through ACTION_VIEW instead of being fetched here.
                    AppUrlController.this.downloadsLayout.setVisibility(View.VISIBLE);
                    BaseActivity.startActivitySafe(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "web:download");
                }
            });
        }
    }

    public void start() {
        Logger.info(logTag, "start " + startUrl);
        webView.loadUrl(startUrl);
    }

    private void reload() {
        errorLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        String url = failedUrl != null ? failedUrl : webView.getUrl();
        failedUrl = null;
        webView.loadUrl(url != null ? url : startUrl);
    }

    private void sendLog() {
        // The subject is the log tag; the body is the activity's log description plus the error
        // text shown, so it carries the last failure's description.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, logTag)
                .putExtra(Intent.EXTRA_TEXT, activity.getLogDescription() + "\nerror=" + errorText.getText());
        BaseActivity.startActivitySafe(activity, Intent.createChooser(send, "Отправить лог"), "web:send_log");
    }

    private void showError(String url, String description) {
        // Recorded before anything is shown so that both the dialog's retry and the panel's retry
        // reload this address.
        failedUrl = url;
        setProgress(false);
        Logger.warn(logTag, "error " + url + " -> " + description);
        if (showErrorAsDialog) {
            // In dialog mode the panel stays hidden and the view keeps showing its page behind the
            // dialog.
            new AlertDialog.Builder(activity).setTitle(title).setMessage(description)
                    .setPositiveButton("Повторить", (d, w) -> reload()).setNegativeButton(android.R.string.cancel, null).show();
            return;
        }
        errorText.setText(description);
        errorLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    private void setProgress(boolean shown) {
        progressImage.setVisibility(shown ? View.VISIBLE : View.GONE);
        // Hiding progress also ends the pull-to-refresh spinner, so a swipe stops spinning when
        // the page finishes or fails.
        if (!shown) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /** Pages of the start page's site or starting with one of the own URLs stay in the app. */
    boolean isOwnUrl(String url) {
        Uri target = Uri.parse(url);
        Uri start = Uri.parse(startUrl);
        if (target.getHost() != null && target.getHost().equalsIgnoreCase(start.getHost()) && target.getPort() == start.getPort()) {
            return true;
        }
        if (ownUrls != null) {
            for (String own : ownUrls.split("[,;\\s]+")) {
                // A leading separator makes split yield an empty first token; skipping it keeps ""
                // from matching every address.
                if (own.length() > 0 && url.startsWith(own)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The page is on the start page's site or on the site of one of the own URLs. */
    private boolean isOwnOrigin(String url) {
        // Unlike isOwnUrl, paths are ignored and only host and port count, against each own token
        // and the start address; a null or hostless page address never matches.
        String host = url != null ? Uri.parse(url).getHost() : null;
        if (host == null) {
            return false;
        }
        int port = Uri.parse(url).getPort();
        for (String own : ((ownUrls != null ? ownUrls : "") + " " + startUrl).split("[,;\\s]+")) {
            // A token without a scheme, such as "b.example", parses with a null host and so never
            // matches here.
            Uri ownUri = Uri.parse(own);
            if (host.equalsIgnoreCase(ownUri.getHost()) && port == ownUri.getPort()) {
                return true;
            }
        }
        return false;
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Returning false lets the view load the address itself.
            if (openInApp || isOwnUrl(url)) {
                return false;
            }
            BaseActivity.startActivitySafe(activity, new Intent(Intent.ACTION_VIEW, request.getUrl()), "web:outside");
            // True tells the view not to load it, since another app has been asked to open it.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setProgress(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            setProgress(false);
            // Runs after every finished page so the header picks up whatever the title provider
            // reports for the new page.
            refresh();
        }

        /** Also reached on newer systems, for main-frame errors, from the request form. */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showError(failingUrl, description);
        }
    }

    private class Chrome extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // Returning true commits to answering the callback later; onActivityResult does that
            // with the chooser's result.
            fileCallback = callback;
            BaseActivity.startActivityForResultFromActivity(activity, params.createIntent(), REQUEST_FILE, "web:file");
            return true;
        }
    }

    /** The page's side of the app: window.AppBridge.postMessage(json). */
    private class Bridge {
        @JavascriptInterface
        public void postMessage(final String message) {
            // Without an auth flow the message is only logged, whatever page sent it.
            if (!needToken || authHandler == null) {
                Logger.info(logTag, "message not answered: " + message);
                return;
            }
            // JavaScript interface calls arrive off the UI thread, and both webView.getUrl and the
            // handler must run on it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The origin is checked on the page shown when the runnable runs, not when the
                    // message was posted.
                    if (!isOwnOrigin(webView.getUrl())) {
                        Logger.warn(logTag, "message of a foreign page not answered");
                        return;
                    }
                    authHandler.handle(message);
                }
            });
        }
    }

    /** The action bar (or, when the screen made one, the element header) shows the app. */
    public void bindHeader(View actionBar, ImageView photo, ImageView status, ImageView draft, ImageView alarm,
                           ImageView typing, View unused1, View unused2, View unused3, TextView name, TextView exStatus) {
        // Once a name view is bound, refresh writes into these views instead of the action bar;
        // the draft, alarm and status icons are hidden.
        headerPhoto = photo;
        headerName = name;
        headerStatus = exStatus;
        if (draft != null) {
            draft.setVisibility(View.GONE);
        }
        if (alarm != null) {
            alarm.setVisibility(View.GONE);
        }
        if (status != null) {
            status.setVisibility(View.GONE);
        }
    }

    public void refresh() {
        // In an embedded tab the screen's own title is left as it is.
        if (embedded) {
            return;
        }
        String header = titleProvider.getTitle();
        if (header == null || header.length() == 0) {
            header = title;
        }
        String subtitle = titleProvider.getSubtitle();
        if (headerName != null) {
            headerName.setText(header);
            if (headerStatus != null) {
                headerStatus.setText(subtitle != null ? subtitle : "");
            }
            if (headerPhoto != null) {
                headerPhoto.setImageDrawable(iconProvider.getIcon());
            }
            return;
        }
        // Reached only when no header name is bound, and only if the activity has an action bar.
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setTitle(header);
            bar.setSubtitle(subtitle);
        }
    }

    public boolean isElementAvailable() {
        return element != null;
    }

    /** The page's user is in the user's black list. */
    private boolean isBlocked() {
        // Needs a non-null element; hasOption checks for a ContactInfo before it is reached.
        return ru.talvovan.app_288000042592.utils.BlacklistUtils.isBlacklisted(element.getId());
    }

    public String getOptionLabel(int id) {
        switch (id) {
            case ID_BLOCK:
                return "Добавить в черный список";
            case ID_UN_BLOCK:
                return "Убрать из черного списка";
        }
        return null;
    }

    /** A user's page offers the black list: adding while he isn't in it, removing while he is. */
    public boolean hasOption(int id) {
        if (!(element instanceof ContactInfo)) {
            return false;
        }
        // Example: for a contact not blacklisted, ID_BLOCK gives true and ID_UN_BLOCK false; any
        // other id gives false.
        return id == ID_BLOCK ? !isBlocked() : id == ID_UN_BLOCK && isBlocked();
    }

    public boolean processOptionClick(int id) {
        if (!hasOption(id)) {
            return false;
        }
        // True blacklists and false removes; refreshMenu then makes the menu offer the other
        // option.
        ru.talvovan.app_288000042592.utils.BlacklistUtils.setBlacklisted(element.getId(), id == ID_BLOCK);
        activity.refreshMenu(true);
        return true;
    }

    public boolean handleMessage(Message msg) {
        // Both auth kinds only load the address in msg.obj; a message without a String object is
        // left to the caller.
        if ((msg.what == MSG_AUTH_TOKEN || msg.what == MSG_AUTH_NO_TOKEN) && msg.obj instanceof String) {
            webView.loadUrl((String) msg.obj);
            return true;
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, or a result with no pending chooser, are ignored; clearing the
        // callback keeps it from being answered twice.
        if (requestCode == REQUEST_FILE && fileCallback != null) {
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileCallback = null;
        }
    }

    public void onResume() {
        webView.onResume();
    }

    /** Back closes the error panel, then goes back through the pages; false when nothing is left. */
    public boolean handleBack() {
        // With history under the error panel, back only uncovers the page still in the view and
        // does not navigate; with no history, false lets the host handle back.
        if (errorLayout.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            errorLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            failedUrl = null;
            return true;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public boolean canSendLog() {
        // init calls the button before storing it, so this is true exactly when init has run.
        return sendLogButton != null;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.debug(logTag, "permissions " + requestCode);
    }

    /** A tap on the header opens the element's info. */
    @Override
    public void onClick(View v) {
        // Without an element the tap does nothing.
        if (element != null) {
            BaseActivity.openInfo(activity, element);
        }
    }

    /**
     * Set by setEmbedded and setUrls; openUrl stays null until setUrls gives one.
     */
    private boolean embedded;
    private String openUrl;

    /** Embedded in a tab of the main screen: the page leaves the screen's title alone. */
    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    /**
     * New addresses: the start page, the own URLs, the brand's site (its pages stay in the view too)
     * and the page to open instead of the start page (null: the start page). Loaded on reload(true).
     */
    public void setUrls(String startUrl, String ownUrls, String brandUrl, String openUrl) {
        this.startUrl = startUrl;
        // The brand address is appended after a space, which the own-URL split treats as a
        // separator.
        this.ownUrls = brandUrl != null && brandUrl.length() > 0 ? ownUrls + " " + brandUrl : ownUrls;
        this.openUrl = openUrl;
    }

    /** From the start (the page to open, else the start page) or, with false, the failed or current page. */
    public void reload(boolean fromStart) {
        if (!fromStart) {
            reload();
            return;
        }
        errorLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        failedUrl = null;
        // Unlike reload(), the failed and current pages are ignored here.
        webView.loadUrl(openUrl != null ? openUrl : startUrl);
    }

    /** The path of the page shown now, "" before any page. */
    public String getCurrentPath() {
        // Null-safe for calls before init or before any page has loaded.
        String url = webView != null ? webView.getUrl() : null;
        String path = url != null ? Uri.parse(url).getPath() : null;
        return path != null ? path : "";
    }

    /** Sends the log as the send-log button does; false when the screen has no such button. */
    public boolean sendOwnLog() {
        if (!canSendLog()) {
            return false;
        }
        sendLog();
        return true;
    }
}
