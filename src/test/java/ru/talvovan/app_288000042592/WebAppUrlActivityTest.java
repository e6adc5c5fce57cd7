/*
 * Robolectric tests of the screen that shows a service in a WebView once its row is tapped on the
 * services tab. openFromTab adds one service, taps it, and checks the started intent's target and
 * title extra. It then builds the activity from that same intent, so each test runs the real
 * tap-to-screen hand-off. postFromPage plays the page's part by calling postMessage on the
 * JavaScript interface registered as "AppBridge". It then drains the main looper so posted work
 * runs before the asserts. clearState runs before each test.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.*;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import items.ListItems;

import java.lang.reflect.Method;

/** A service opened from the services tab in the web-app screen. */
@RunWith(RobolectricTestRunner.class)
public class WebAppUrlActivityTest {
    /** A service address; the screens only hand it to the web view, which loads nothing here. */
    private final String pageUrl = "http://127.0.0.1/app";

    @Before
    public void clearState() {
        // Empties the database, so each test sees only the service or user it inserts.
        system.Database.clear();
        app.animation.SessionManager.setForceUpdate(true);
    }

    /** Taps the service on the tab and starts the screen the tap asked for. */
    private WebAppUrlActivity openFromTab() throws Exception {
        addService("Docs", pageUrl, 0, 0);
        ContactsMainMenuActivity main = openServicesTab();
        ListView list = servicesList(main);
        // Row 0 is the only service present.
        row(list, 0).findViewById(R.id.serviceItemMainLayout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebAppUrlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Docs", intent.getStringExtra("web_app_title_param"));
        // Building from the started intent passes on the extras the tab set, including
        // web_app_title_param, which becomes the action bar title.
        return Robolectric.buildActivity(WebAppUrlActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(WebAppUrlActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webAppUrlWebView));
    }

    private static void postFromPage(WebAppUrlActivity activity, String message) throws Exception {
        // Returns the object the screen registered on its web view under the name "AppBridge".
        Object bridge = web(activity).getJavascriptInterface("AppBridge");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        // setAccessible lets the reflective call reach postMessage even when the bridge's class is
        // not public.
        post.setAccessible(true);
        post.invoke(bridge, message);
        // Messages from the page can be posted to the main thread, so the looper is drained before
        // the caller inspects the web view.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tapOpensStartPageWithTitle() throws Exception {
        WebAppUrlActivity activity = openFromTab();
        assertEquals(pageUrl, web(activity).getLastLoadedUrl());
        assertEquals("Docs", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void authMessageFromStartOriginReloadsWithToken() throws Exception {
        // commit writes synchronously, so the token is stored before the screen opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("auth_state", Context.MODE_PRIVATE)
                .edit().putString("account_token", "tok 1").commit();
        WebAppUrlActivity activity = openFromTab();
        postFromPage(activity, "{\"action\":\"Auth\",\"origin\":\"" + pageUrl + "\"}");
        // The reload appends the stored token as auth_token in form encoding, so the space in "tok
        // 1" becomes "+".
        assertEquals(pageUrl + "?auth_token=tok+1", web(activity).getLastLoadedUrl());
    }

    @Test
    public void authMessageFromOtherOriginIsRefused() throws Exception {
        WebAppUrlActivity activity = openFromTab();
        postFromPage(activity, "{\"action\":\"auth\",\"origin\":\"http://127.0.0.2:1/x\"}");
        // The last loaded URL is still the start page, so the message caused no reload.
        assertEquals(pageUrl, web(activity).getLastLoadedUrl());
    }

    @Test
    public void failedPageShowsErrorPanelAndRetryReloads() throws Exception {
        WebAppUrlActivity activity = openFromTab();
        WebView webView = activity.findViewById(R.id.webAppUrlWebView);
        // Calls the client's onReceivedError directly, because the shadow web view loads nothing
        // and never reports an error by itself.
        web(activity).getWebViewClient().onReceivedError(webView, 0, "net::ERR_CONNECTION_REFUSED", pageUrl);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webAppUrlWebErrorLayout).getVisibility());
        activity.findViewById(R.id.webAppUrlWebBtnRetry).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.webAppUrlWebErrorLayout).getVisibility());
        // Retry hides the error panel and loads the start page again.
        assertEquals(pageUrl, web(activity).getLastLoadedUrl());
    }

    @Test
    public void backLeavesScreenWhenThereIsNoPageHistory() throws Exception {
        WebAppUrlActivity activity = openFromTab();
        // The web view has no back history here, so back finishes the activity instead of going
        // back a page.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void userPageMenuPutsTheUserIntoTheBlackList() throws Exception {
        // User 5 exists in ContactUsers, matching the id in the AppItem, so the screen can look
        // the name up.
        system.Database.get().execSQL("INSERT INTO ContactUsers (USR_ID, USR_NAME) VALUES (?, ?)", new Object[]{5, "Анна"});
        ListItems.AppItem user = new ListItems.AppItem(2, 5, "Анна", pageUrl);
        ListItems.addItem(user);
        java.util.ArrayList<Object> one = new java.util.ArrayList<>();
        one.add(user);
        // saveAll stores the item, so the services tab lists it as row 0.
        ListItems.saveAll(one);
        ContactsMainMenuActivity main = openServicesTab();
        row(servicesList(main), 0).findViewById(R.id.serviceItemMainLayout).performClick();
        WebAppUrlActivity page = Robolectric.buildActivity(WebAppUrlActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // clickMenuItem returns true only when the screen's menu has an item with this id;
        // afterwards user 5 must be in the blacklist.
        assertTrue(shadowOf(page).clickMenuItem(10026));
        assertTrue(ru.talvovan.app_288000042592.utils.BlacklistUtils.isBlacklisted(5));
        assertEquals("Анна", model.ContactInfoFactory.getElement(5, 2).getName()); // no name was passed
    }
}
