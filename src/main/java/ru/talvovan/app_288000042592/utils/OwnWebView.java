package ru.talvovan.app_288000042592.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the app's web-app screens: scripts and page storage on.
 */
public class OwnWebView extends WebView {
    public OwnWebView(Context context) {
        super(context);
    }

    public OwnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setup() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    /** The screen the view is on: addresses that are not the app's own open from it in their own app. */
    public android.app.Activity ownerActivity;
    private OurUrlCheckerInterface ourUrlChecker = new OurUrlCheckerInterface() {
    };
    private UrlProcessedInterface urlProcessed;
    private boolean needToAutoAddToken;

    /** Tells the app's own addresses, which open in the view; by default those under the base_url setting. */
    public interface OurUrlCheckerInterface {
        default boolean isOurUrl(String url) {
            String base = system.AppSettings.getBaseUrl();
            return url != null && !base.isEmpty() && url.startsWith(base);
        }
    }

    /** Gets each address the page opens first; true when it took care of it. */
    public interface UrlProcessedInterface {
        boolean processUrl(String url);
    }

    public void setOurUrlCheckerInterface(OurUrlCheckerInterface checker) {
        ourUrlChecker = checker;
        setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (urlProcessed != null && urlProcessed.processUrl(url)) return true;
                if (ourUrlChecker.isOurUrl(url)) {
                    String withToken = withToken(url);
                    if (withToken.equals(url)) return false;
                    loadUrl(withToken);
                    return true;
                }
                if (ownerActivity != null) {
                    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
                    ru.talvovan.app_288000042592.BaseActivity.startActivitySafe(ownerActivity, intent, "web:external");
                }
                return true;
            }
        });
    }

    public void setUrlProcessedInterface(UrlProcessedInterface processed) {
        urlProcessed = processed;
    }

    /** With true, the app's own addresses are asked with the account's session (sid). */
    public void setNeedToAutoAddToken(boolean need) {
        needToAutoAddToken = need;
    }

    private String withToken(String url) {
        String token = util.AccountHelper.getAccountToken();
        if (!needToAutoAddToken || token == null || token.isEmpty() || url.contains("sid=")) return url;
        int hash = url.indexOf('#') < 0 ? url.length() : url.indexOf('#');
        String beforeFragment = url.substring(0, hash);
        return beforeFragment + (beforeFragment.contains("?") ? "&" : "?") + "sid=" + android.net.Uri.encode(token) + url.substring(hash);
    }
}
