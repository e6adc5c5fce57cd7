/*
 * Robolectric test of the web registration screen opened from the main screen's menu, run against
 * a local StandInServer whose address is stored as base_url before each test. submitPage does what
 * the page's form would do. It posts the form to the server's web/register address through
 * TestUi.load, passes the reply text to the screen's "AppBridge" postMessage, and drains the main
 * looper. The test checks two outcomes. A reply for an already-registered email leaves the screen
 * open. A successful reply closes it with RESULT_OK and stores the new account in auth_state.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.startedFrom;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


/** Web registration from the main screen's menu: the stand-in's page and its reply to the app. */
@RunWith(RobolectricTestRunner.class)
public class WebRegisterUserActivityTest {
    private server.StandInServer standIn;

    @Before
    public void startServer() throws Exception {
        standIn = new server.StandInServer();
        RuntimeEnvironment.getApplication().getSharedPreferences("App_Settings_Prefs_File", Context.MODE_PRIVATE).edit()
                .putString("base_url", standIn.baseUrl()).commit();
    }

    @After
    public void stopServer() {
        standIn.stop();
    }

    /** What the page's form does: posts the fields to the stand-in and hands its reply to the app. */
    private void submitPage(WebRegisterUserActivity screen, String form) throws Exception {
        // The fields are URL-encoded form data, with %40 standing for "@".
        String reply = TestUi.load(standIn.baseUrl() + "web/register", form);
        Object bridge = shadowOf((WebView) screen.findViewById(R.id.webAppUrlWebView)).getJavascriptInterface("AppBridge");
        java.lang.reflect.Method post = bridge.getClass().getMethod("postMessage", String.class);
        // setAccessible lets the reflective call work even when the bridge's class is not public.
        post.setAccessible(true);
        post.invoke(bridge, reply);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void menuItemOpensTheRegistrationPageWhoseReplySignsTheNewUserIn() throws Exception {
        standIn.addUser("olga@example.org", "secret_123", null);
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppStartRunner.launch();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_web_register_user));
        WebRegisterUserActivity screen = startedFrom(main, WebRegisterUserActivity.class);
        // The page loaded is base_url followed by "web/register".
        assertEquals(standIn.baseUrl() + "web/register", shadowOf((WebView) screen.findViewById(R.id.webAppUrlWebView)).getLastLoadedUrl());
        assertEquals("Регистрация на сайте", screen.getSupportActionBar().getTitle().toString());

        submitPage(screen, "email=olga%40example.org&pwd=secret_456&name=Ольга");
        assertFalse(screen.isFinishing());
        // A new email this time: the server stores the user with the given name, and the screen
        // finishes with RESULT_OK after saving the email and password under auth_state.
        submitPage(screen, "email=nina%40example.org&pwd=secret_456&name=Нина");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Нина", standIn.users.get("nina@example.org").get("name"));
        android.content.SharedPreferences auth = RuntimeEnvironment.getApplication().getSharedPreferences("auth_state", Context.MODE_PRIVATE);
        assertEquals("nina@example.org", auth.getString("account_email", null));
        assertEquals("secret_456", auth.getString("account_password", null));
    }
}
