/*
 * Checks the home page tab of the main activity in its two display modes, which are set in the
 * auth_state shared preferences before the tab is opened. A JDK HttpServer on a loopback port
 * serves a small PNG for paths ending in .png and a fixed HTML page for any other path, so image
 * downloads and web views have a real address to reach. Each test writes the preferences, opens
 * the tab through TestUi.openMainTab and checks which layout is visible and what the links or the
 * WebView load. It then checks how later preference changes and posted messages update the tab.
 */
package app.marks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import ru.talvovan.app_288000042592.ContactsMainMenuActivity;
import ru.talvovan.app_288000042592.R;
import ru.talvovan.app_288000042592.TestUi;

/** The home page tab as the main screen shows it: the links panel or the web page. */
@RunWith(RobolectricTestRunner.class)
public class TalvovanHomepageFragmentTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The PNG is a 4x4 RGB image encoded on each request. The body length is sent in the
            // headers before the body is written.
            byte[] body;
            if (exchange.getRequestURI().getPath().endsWith(".png")) {
                java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(image, "png", png);
                body = png.toByteArray();
            } else {
                body = "<html><body>Home</body></html>".getBytes("UTF-8");
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops with no delay, so each test's server is gone before the next one starts.
        server.stop(0);
    }

    private static ContactsMainMenuActivity openHomepageTab() throws Exception {
        return TestUi.openMainTab("main:brandhomepage");
    }

    /**
     * Returns an editor on the auth_state preferences. Callers chain their puts and commit
     * synchronously, so the values are stored before the tab reads them.
     */
    private static android.content.SharedPreferences.Editor authState() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("auth_state", Context.MODE_PRIVATE).edit();
    }

    @Test
    public void linksModeShowsLinksAndImageWebPageModeLoadsItsAddress() throws Exception {
        // homepage_links is a JSON array of objects with a caption and a url; the single entry
        // gives the single child view read below.
        authState().putBoolean("homepage_active", true).putBoolean("homepage_links_mode", true)
                .putString("homepage_image_url", base + "/back.png")
                .putString("homepage_links", "[{\"caption\":\"Наш сайт\",\"url\":\"" + base + "/site\"}]").commit();
        ContactsMainMenuActivity main = openHomepageTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility());

        ViewGroup links = main.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);
        TextView link = (TextView) links.getChildAt(0);
        assertEquals("Наш сайт", link.getText().toString());
        // Clicking the caption starts an activity whose data is the link's url.
        link.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(base + "/site", opened.getDataString());

        // The image comes in the background; message 86 puts it behind the links.
        View inner = main.findViewById(R.id.fragmentTalvovanHomepageLinksInnerLayout);
        // Polls up to 100 times, 20 ms apart, draining the main looper each time, which is about
        // two seconds at most, until the downloaded image has been set as the background.
        for (int i = 0; i < 100 && inner.getBackground() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(inner.getBackground() instanceof android.graphics.drawable.BitmapDrawable);

        // The web page of the account's settings instead of the links.
        authState().putBoolean("homepage_links_mode", false).putString("homepage_app_url", base + "/page").commit();
        main = openHomepageTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility());
        WebView webView = main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        assertEquals(base + "/page", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sessionPageShowsWebPageAndBackGoesBackInIt() throws Exception {
        // forum_mode in the app settings, together with session start state 1, makes the tab show
        // the session page instead of the links.
        RuntimeEnvironment.getApplication().getSharedPreferences(system.AppSettings.PREFS_FILE, Context.MODE_PRIVATE)
                .edit().putBoolean("forum_mode", true).commit();
        authState().putInt("session_start_state", 1).putString("session_page_url", base + "/home")
                .putString("session_brand_url", base).commit();
        ContactsMainMenuActivity main = openHomepageTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fragmentTalvovanHomepageLinksLayout).getVisibility());
        WebView webView = main.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        ShadowWebView web = shadowOf(webView);
        assertEquals(base + "/home", web.getLastLoadedUrl());

        // Message 185: the session's page changed.
        authState().putString("session_page_url", base + "/news").commit();
        app.animation.HandlerQueue.post(185, 0, 0, null);
        ShadowLooper.idleMainLooper();
        assertEquals(base + "/news", web.getLastLoadedUrl());

        // Two history entries give the WebView a page to go back to. Back must call goBack once
        // and leave the activity running rather than finishing it.
        web.pushEntryToHistory(base + "/home");
        web.pushEntryToHistory(base + "/news");
        main.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(main.isFinishing());
    }
}
