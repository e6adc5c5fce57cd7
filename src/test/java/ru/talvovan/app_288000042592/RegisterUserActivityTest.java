/*
 * Drives the registration screen through Robolectric against a server object that is created for
 * each test. Its base address is committed into the app's settings before any screen starts. Each
 * test reaches the screen the way a user does, from the main menu through application settings to
 * the account row, then types an e-mail and presses next. What shows next depends on whether the
 * server already holds that e-mail. Server replies arrive from background work, so the tests poll
 * with waitFor instead of idling the looper once. Results are read from the views, from the
 * server's users map and from the auth_state preferences.
 */
package ru.talvovan.app_288000042592;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000042592.TestUi.idle;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** Registration against the stand-in server: the e-mail check, the place lists and the form. */
@RunWith(RobolectricTestRunner.class)
public class RegisterUserActivityTest {
    /**
     * Created in startServer and stopped in stopServer, so each test starts with a server holding
     * only the users it adds itself.
     */
    private server.StandInServer standIn;

    @Before
    public void startServer() throws Exception {
        standIn = new server.StandInServer();
        // commit writes synchronously, so base_url and area are in place before any activity is
        // built; the area value "mobile" comes back later as the registered user's "site" field.
        RuntimeEnvironment.getApplication().getSharedPreferences("App_Settings_Prefs_File", Context.MODE_PRIVATE).edit()
                .putString("base_url", standIn.baseUrl()).putString("area", "mobile").commit();
    }

    /**
     * Runs after every test, including failed ones, so no server is left running into the next
     * test.
     */
    @After
    public void stopServer() {
        standIn.stop();
    }

    /**
     * The preferences into which the screen writes the account e-mail and password after a
     * successful enter or registration.
     */
    private static SharedPreferences auth() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("auth_state", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds (at most 5 s). */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times with a 50 ms sleep, about 5 s in all; the sleep lets background
        // threads post their results, and idle then runs them on the main looper. A condition that
        // already holds returns without sleeping.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Checked once more after the loop, so false means a timeout, which every caller turns
        // into a failed assertTrue.
        return condition.getAsBoolean();
    }

    /**
     * The id must name an EditText; setText fires the field's text watchers just as typing would.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The screen (the settings' account row opens it), with this e-mail checked on its first step. */
    private static RegisterUserActivity checkEmail(String email) {
        // setup() takes the activity through create, start and resume, so its options menu exists
        // before the click.
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        // The click only records an intent on the activity; TestUi.startedFrom builds the next
        // screen from that intent.
        shadowOf(main).clickMenuItem(R.id.action_application_settings);
        ApplicationSettingsActivity settings = TestUi.startedFrom(main, ApplicationSettingsActivity.class);
        settings.findViewById(R.id.appSettingsAccountLayout).performClick();
        RegisterUserActivity screen = TestUi.startedFrom(settings, RegisterUserActivity.class);
        type(screen, R.id.registrationEmailEditText, email);
        // The click starts the server check, so the returned screen may not show the reply yet;
        // callers wait for the view they expect.
        screen.findViewById(R.id.registrationEmailNextBtn).performClick();
        return screen;
    }

    /** The form for a new e-mail, once shown. */
    private static RegisterUserActivity openForm(String email) throws InterruptedException {
        RegisterUserActivity screen = checkEmail(email);
        // The scroll view becomes shown only once the server has answered that the e-mail is new
        // and the form has replaced the first step.
        assertTrue(waitFor(() -> screen.findViewById(R.id.registrationScrollView).isShown()));
        return screen;
    }

    /** Chooses the item and waits for the next level's list to show with this many items. */
    private static Spinner choose(Spinner spinner, int position, Activity screen, int nextId, int count) throws InterruptedException {
        // setSelection fires the spinner's listener, which loads the next level; that list fills
        // asynchronously, so both its visibility and its item count are polled.
        spinner.setSelection(position);
        Spinner next = screen.findViewById(nextId);
        assertTrue(waitFor(() -> next.isShown() && next.getCount() == count));
        return next;
    }

    @Test
    public void knownEmailShowsTheSecondStepAndEnterStoresIt() throws Exception {
        // The platform name given here, "Форум", is the one the second-step text quotes back.
        standIn.addUser("anna@example.org", "secret_123", "Форум");
        RegisterUserActivity screen = checkEmail("anna@example.org");
        assertTrue(waitFor(() -> screen.findViewById(R.id.registrationEmailSecondStepLayout).isShown()));
        assertTrue(text(screen, R.id.registrationEmailSecondStepText)
                .startsWith("Пользователь с таким E-mail уже зарегистрирован на площадке Форум и Вы можете"));
        // Enter finishes the screen and stores the e-mail without a server round trip, so no wait
        // is needed before the checks.
        screen.findViewById(R.id.registrationEmailSecondStepBtnEnter).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("anna@example.org", auth().getString("account_email", null));
    }

    @Test
    public void placeListsFillLevelByLevel() throws Exception {
        RegisterUserActivity screen = openForm("new@example.org");
        Spinner regions = screen.findViewById(R.id.registrationRegionSpinner);
        // The default country's regions load before anything is chosen, and its phone code "7"
        // shows with them.
        assertTrue(waitFor(() -> regions.isShown() && regions.getCount() == 3));
        assertEquals("7", text(screen, R.id.registrationPhoneCountryCodeValue));
        Spinner province = choose(regions, 1, screen, R.id.registrationProvinceSpinner, 3);
        assertEquals("Одинцовский район", province.getItemAtPosition(1));
        Spinner city = choose(province, 1, screen, R.id.registrationCitySpinner, 3);
        assertEquals("Звенигород", city.getItemAtPosition(2));

        Spinner country = screen.findViewById(R.id.registrationCountrySpinner);
        assertEquals("Украина", country.getItemAtPosition(2));
        // Choosing "Украина" at position 2 reloads the regions with 2 items and changes the phone
        // code to "380".
        Spinner region = choose(country, 2, screen, R.id.registrationRegionSpinner, 2);
        assertEquals("380", text(screen, R.id.registrationPhoneCountryCodeValue));
        assertEquals("Бровары", choose(region, 1, screen, R.id.registrationCitySpinner, 2).getItemAtPosition(1));
        // For this country the province level stays hidden, so the city spinner is filled straight
        // from the chosen region.
        assertFalse(screen.findViewById(R.id.registrationProvinceLayout).isShown());
    }

    @Test
    public void formRegistersTheUserAfterTheServerRefusedMismatchedPasswords() throws Exception {
        RegisterUserActivity screen = openForm("vera@example.org");
        assertEquals("vera@example.org", text(screen, R.id.registrationEmailValue));
        type(screen, R.id.registrationPasswordlValue, "secret_123");
        type(screen, R.id.registrationRepeatPasswordValue, "secret_124");
        type(screen, R.id.registrationFirstNameValue, "Вера");
        // The birthday is typed as day.month.year, but the server ends up with only its year,
        // "1990", under birth_year.
        type(screen, R.id.registrationBirthdayValue, "05.03.1990");
        ((CheckBox) screen.findViewById(R.id.registrationConfidenceCheckBox)).setChecked(true);
        screen.findViewById(R.id.registrationBtn).performClick();
        View repeatError = screen.findViewById(R.id.registrationWrongPasswordRepeatText);
        // The mismatch text appears only after the server's reply to the first submit, hence the
        // wait.
        assertTrue(waitFor(repeatError::isShown));
        assertEquals("Пароли не совпадают", text(screen, R.id.registrationWrongPasswordRepeatText));

        // Only the repeat field is corrected; every other field keeps what was typed before the
        // refused submit.
        type(screen, R.id.registrationRepeatPasswordValue, "secret_123");
        screen.findViewById(R.id.registrationBtn).performClick();
        assertTrue(waitFor(screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The server keys users by e-mail, and each value holds the submitted fields as strings.
        Map<String, String> user = standIn.users.get("vera@example.org");
        assertEquals("Вера", user.get("name"));
        assertEquals("1990", user.get("birth_year"));
        assertEquals("2", user.get("country"));
        assertEquals("mobile", user.get("site"));
        assertEquals("secret_123", auth().getString("account_password", null));
    }

    @Test
    public void uncheckedConfidenceBoxStopsTheRegistration() throws Exception {
        RegisterUserActivity screen = openForm("oleg@example.org");
        type(screen, R.id.registrationPasswordlValue, "secret_123");
        screen.findViewById(R.id.registrationBtn).performClick();
        // The toast is read right after the click with no looper run, so it is raised
        // synchronously by the click itself.
        assertEquals("Необходимо принять условия конфиденциальности!", ShadowToast.getTextOfLatestToast());
        // The sleep and idle give any request time to reach the server; the empty users map then
        // shows that none was sent.
        Thread.sleep(200);
        idle();
        assertTrue(standIn.users.isEmpty());
        assertFalse(screen.isFinishing());
    }
}
