/*
 * Runs a two-stage sign-up screen. First it asks only for an e-mail and checks it with the server
 * through CheckEmailTask. A known address switches to a second step that offers to log in with it
 * or to start over. An unknown address opens the full form in scrollView. In the form, the country
 * list comes from embedded option markup, and choosing a country, region or province starts a
 * GeoItemsTask whose result refills the next spinner. Name lists and name-to-id maps back each
 * spinner and are shared by the adapters, the selection handlers and the id getters. On submit,
 * every tagged view under scrollView becomes a POST parameter named by its tag. RegisterTask sends
 * them, then either maps the server's per-field errors onto the registered error TextViews or
 * stores the credentials and finishes with RESULT_OK.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import app.jalrotix.DeviceScale;

import app.animation.AsyncBaseTask;
import animation.ApiUrls;
import app.animation.ConnectionUtils;
import app.animation.DrawableHelper;
import app.animation.JsonUtils;
import util.Logger;
import app.animation.ResourceUtils;
import app.animation.ScreenUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;

import system.AppSettings;

import text.HtmlScanner;
import text.StringUtils;

import util.AccountHelper;
import util.HashUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity that owns every view reference, the geography lists and the loading overlay; the nested
 * tasks reach back into it through its methods once their requests finish.
 */
public class RegisterUserActivity extends AppCompatActivity {

	/**
	 * Holds at most one overlay: showLoadingOverlay always dismisses and nulls the previous one
	 * before building a new one, and null means nothing is on screen.
	 */
	private PopupWindow popupWindow = null; // всплывающее окно загрузки

	// texts
	private TextView emailLabel;
	/**
	 * Password field captions; these label views are only styled in onCreate and keep their text
	 * from the layout.
	 */
	private TextView passwordLabel;
	private TextView repeatPasswordLabel;
	private TextView lastNameLabel;
	private TextView firstNameLabel;
	private TextView patronymicLabel;
	private TextView genderLabel;
	private TextView countryLabel;
	private TextView regionLabel;
	private TextView provinceLabel;
	private TextView cityLabel;
	private TextView jobPhoneLabel;
	private TextView phoneLabel;
	private TextView birthdayLabel;
	private TextView caption;
	/**
	 * Small hint texts under the inputs; they are styled with the 0.7 text scale and get their
	 * wording in onCreate.
	 */
	private TextView passwordInfoText;
	private TextView emailInfoText;
	private TextView phoneCountryCaption;
	private TextView phoneOperatorCaption;
	/**
	 * Captions above the phone parts; alignInputWidth gives each the same width as the input under
	 * it so columns line up.
	 */
	private TextView phoneNumberCaption;
	private TextView jobPhoneCountryCaption;
	private TextView jobPhoneOperatorCaption;
	private TextView jobPhoneNumberCaption;
	private TextView jobPhoneAddNumberCaption;
	/**
	 * Hint under the birthday field, styled small like the other info texts.
	 */
	private TextView birthdayInfoText;

	// layouts
	private ArrayList<LinearLayout> leftLayouts = new ArrayList<>();
	/**
	 * Second list of layouts, kept next to leftLayouts.
	 */
	private ArrayList<LinearLayout> otherLayouts = new ArrayList<>();

	// fields
	private EditText emailEditText;
	/**
	 * Form inputs; each one receives a tag in onCreate, and that tag becomes its POST parameter
	 * name in collectFormParams.
	 */
	private EditText passwordEditText;
	private EditText repeatPasswordEditText;
	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private EditText patronymicEditText;
	private EditText phoneCountryCodeEditText;
	private EditText phoneOperatorCodeEditText;
	private EditText phoneNumberEditText;
	/**
	 * Birthday input; its tag is the special key BIRTHDAY_VALUE, which collectField splits into
	 * three birth_* parameters.
	 */
	private EditText birthdayEditText;
	private EditText jobPhoneCountryCodeEditText;
	private EditText jobPhoneOperatorCodeEditText;
	private EditText jobPhoneNumberEditText;
	private EditText jobPhoneAddNumberEditText;

	/**
	 * Checkboxes are sent as "on" only when checked; an unchecked box adds no parameter at all.
	 */
	private CheckBox emailVisibleBox;
	private CheckBox phoneVisibleBox;
	/**
	 * Consent checkbox; isConfidenceUnchecked blocks submission while it is visible and unchecked.
	 */
	private CheckBox confidenceBox;

	/**
	 * Row containers; the region, province and city rows are also the visibility switch that
	 * getSpinnerSelectionId reads.
	 */
	private LinearLayout emailLayout;
	private LinearLayout passwordLayout;
	private LinearLayout passwordRepeatLayout;
	private LinearLayout firstNameLayout;
	private LinearLayout lastNameLayout;
	private LinearLayout patronymicLayout;
	private LinearLayout genderLayout;
	private LinearLayout phoneLayout;
	private LinearLayout jobPhoneLayout;
	private LinearLayout birthdayLayout;
	/**
	 * When a geography row is GONE, its spinner's id is reported as -1 and its parameter is left
	 * out of the request.
	 */
	private LinearLayout countryLayout;
	private LinearLayout regionLayout;
	private LinearLayout provinceLayout;
	private LinearLayout cityLayout;

	/**
	 * Gender spinner; its selected text, not its position, is turned into the sex parameter.
	 */
	private Spinner genderSpinner = null;
	/**
	 * Display texts for the gender spinner; collectField compares against two of these exact
	 * strings, so they must stay in step.
	 */
	private ArrayList<String> genderNames = new ArrayList<>();

	/**
	 * Country spinner, filled once from loadCountryList.
	 */
	private Spinner countrySpinner = null;
	/**
	 * Country names in display order; the same list instance backs countryAdapter, so it is only
	 * cleared and refilled, never replaced.
	 */
	private ArrayList<String> countryNames = new ArrayList<>();
	/**
	 * Country ids keyed by display name; a selection is resolved to an id by looking up the
	 * spinner's selected text here.
	 */
	private HashMap<String, Integer> countryIds = new HashMap<>();
	/**
	 * Phone dial codes keyed by display name, as written in the option markup; onCountrySelected
	 * strips the "+" before showing them.
	 */
	private HashMap<String, String> countryCodes = new HashMap<>();
	/**
	 * Region names; like the other geography lists it is the adapter's backing list, so
	 * populateRegionList clears and refills it in place to keep the adapter attached.
	 */
	private ArrayList<String> regionNames = new ArrayList<>();
	/**
	 * Region ids keyed by display name; the placeholder option arrives here with id 0.
	 */
	private HashMap<String, Integer> regionIds = new HashMap<>();
	/**
	 * Province names and ids, filled only for country id 2, where regions have a sub-level.
	 */
	private ArrayList<String> provinceNames = new ArrayList<>();
	private HashMap<String, Integer> provinceIds = new HashMap<>();
	/**
	 * City names and ids, filled either from a province choice or, for other countries, directly
	 * from a region choice.
	 */
	private ArrayList<String> cityNames = new ArrayList<>();
	private HashMap<String, Integer> cityIds = new HashMap<>();
	/**
	 * Region, province and city spinners, created in onCreate; before that the id getters return
	 * -1.
	 */
	private Spinner regionSpinner = null;
	private Spinner provinceSpinner = null;
	private Spinner citySpinner = null;

	/**
	 * Adapters stay null until onCreate creates them; the populate methods then skip filling and
	 * only clear the lists.
	 */
	private ArrayAdapter<String> countryAdapter = null;
	private ArrayAdapter<String> regionAdapter = null;
	private ArrayAdapter<String> provinceAdapter = null;
	private ArrayAdapter<String> cityAdapter = null;

	/**
	 * Error tags in registration order; a tag's position here ranks it, and showErrors scrolls to
	 * the lowest ranked field that has an error.
	 */
	private ArrayList<String> errorFieldTags = new ArrayList<>();
	/**
	 * Error view per tag; several tags point at one TextView, so messages for related server
	 * fields end up together.
	 */
	private Map<String, View> errorViews = new HashMap<>();

	/**
	 * Main form container; it is both the scroll target for errors and the root searched for
	 * tagged input views.
	 */
	private ScrollView scrollView;
	/**
	 * First-step container holding the e-mail check; it and scrollView are never shown at the same
	 * time.
	 */
	private ScrollView emailScrollView;
	private LinearLayout emailTotalLayout;
	/**
	 * First step (enter e-mail) and second step (address already known) toggle against each other
	 * in showEmailExists.
	 */
	private LinearLayout emailFirstStepLayout;
	private TextView emailEnterCaption;
	/**
	 * E-mail typed on the first step, separate from the form's emailEditText; showRegistrationForm
	 * copies it across.
	 */
	private EditText emailEditText2;
	private LinearLayout emailNextButtonLayout;
	/**
	 * Sends the first-step e-mail to the server through CheckEmailTask.
	 */
	private Button emailNextButton;
	private LinearLayout secondStepLayout;
	private TextView secondStepText;
	private LinearLayout secondStepButtonsLayout;
	/**
	 * Second-step buttons: log in with the known e-mail, or clear it and go back to the first
	 * step.
	 */
	private Button enterButton;
	private Button continueRegistrationButton;

	/**
	 * Text scale read by every style helper and adapter; onCreate sets it before any view is
	 * styled.
	 */
	public float scale = 0.0F;// Коэффициент масштабирования текста

	/**
	 * Tag used in the log lines of this activity and its tasks.
	 */
	private static final String REGISTRATION_LOG_TAG = "RUA";

	/**
	 * Builds the GET address for the e-mail check: base address, URL-encoded e-mail, then the
	 * token and time query built from the raw e-mail. Any exception is logged and null is
	 * returned, which the click handler shows as a toast.
	 */
	public static String buildEmailCheckUrl(String email, String key) {
		String url = null;

		try {
			// The e-mail is encoded only for the address; the token below is computed from the
			// unencoded text, so the server must hash the decoded value.
			url = ApiUrls.getEmailCheckBaseUrl() + URLEncoder.encode(email, "utf8");
			// The token query starts with "&", so the base address must already end inside a query
			// string for the result to be well formed.
			url += buildTokenQuery(email, key);
		} catch (Exception e) {
			Logger.logException(e);
			url = null;
			Logger.error(REGISTRATION_LOG_TAG, "getUrlForEmailCheck error ", e);
		}

		return url;
	}

	/**
	 * Applies the shared green rounded button look; the registration button in onCreate repeats
	 * the same steps inline. Padding is 20dp left and right with none vertically.
	 */
	private void styleButton(Button button) {
		button.setAllCaps(false);
		button.setTextColor(Color.parseColor("#FFFFFF"));
		Drawable dr = ResourceUtils.loadDrawable(this,
				R.drawable.dialog_btn_rounded);
		// If the rounded background cannot be loaded, the button keeps its layout background and
		// text scaling is not applied.
		if (dr != null) {
			DrawableHelper.setBackground(button, dr);
			ViewUtils.applyTextScale(button, scale);
			// The constant state is copied and mutated so that recolouring touches only this
			// button, not other drawables built from the same resource. The cast assumes the
			// resource is a shape drawable.
			Drawable draw = button.getBackground().getConstantState().newDrawable();
			draw = draw.mutate();
			((GradientDrawable) draw).setColor(Color.parseColor("#00B955"));
			DrawableHelper.setBackground(button, draw);
		}
		int padding = ViewUtils.dpToPx(20, this);
		button.setPadding(padding, 0, padding, 0);
	}

	/**
	 * Switches between the first step and the second step. With bEmailExists true, it also fills
	 * the message, appending " на площадке X" when sitesOnline is "X" and nothing when it is null
	 * or empty.
	 */
	private void showEmailExists(boolean bEmailExists, String sitesOnline) {
		if (emailFirstStepLayout != null) {
			// Each layout is null-checked separately, so the method can run before or without
			// either view.
			emailFirstStepLayout.setVisibility(bEmailExists ? View.GONE : View.VISIBLE);
		}
		if (secondStepLayout != null) {
			secondStepLayout.setVisibility(bEmailExists ? View.VISIBLE : View.GONE);
		}
		if (bEmailExists) {
			Logger.debug(REGISTRATION_LOG_TAG, "email exists");

			String sites = "";
			if (sitesOnline != null && sitesOnline.length() > 0) {
				sites = String.format(" на площадке %s", sitesOnline);
			}
			if (secondStepText != null) {
				secondStepText
						.setText(String.format("Пользователь с таким E-mail уже зарегистрирован%s и Вы можете под ним войти в приложение или восстановить пароль, если его забыли. Также Вы можете зарегистрировать другой аккаунт с другим E-mail.", sites));
			}
		}
	}

	/**
	 * Leaves the e-mail step for the full form. With isFirstLogin false, the normalized first-step
	 * e-mail is copied into the form's e-mail field; with true, the field is emptied.
	 */
	private void showRegistrationForm(boolean isFirstLogin) {
		if (emailEditText != null) {
			// The text is read from emailEditText2 directly, so this line needs that view to exist
			// whenever isFirstLogin is false.
			emailEditText.setText(isFirstLogin ? "" : StringUtils.normalize(emailEditText2.getText().toString()));
		}
		emailScrollView.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);
	}

	/**
	 * Used by the "log in" button of the second step: stores the first-step e-mail with an empty
	 * password through BaseActivity, reports RESULT_OK with an empty Intent and closes the screen.
	 */
	private void storeEmailAndExit() {
		Logger.event("RUA.storeEmailAndExit");

		BaseActivity.storeCredentials(true,StringUtils.normalize(getEditTextValue(emailEditText2)),"",0,"","");
		Logger.debug(REGISTRATION_LOG_TAG, "email_store registration completed!");
		setResult(RESULT_OK, new Intent());
		finish();
	}

	/**
	 * Called after a successful registration: stores the normalized form e-mail and password
	 * through BaseActivity, then finishes with RESULT_OK.
	 */
	private void storeLoginPasswordAndExit() {
		Logger.event("RUA.storeLoginPasswordAndExit");

		BaseActivity.storeCredentials(true,StringUtils.normalize(getEditTextValue(emailEditText)),StringUtils.normalize(getEditTextValue(passwordEditText)),0,"","");
		Logger.debug(REGISTRATION_LOG_TAG, "login/pwd_store registration completed!");

		setResult(RESULT_OK, new Intent());
		finish();
	}

	// sums the top offsets of the view and its parents up to the ancestor
	private int getOffsetWithin(ViewGroup ancestor, ViewParent parent, View view, int offset) {
		ViewGroup parentGroup = (ViewGroup) parent;
		offset += view.getTop();
		// Recursion ends when the parent is the ancestor or null; the ancestor's own top is never
		// added, since scroll positions are measured inside it.
		if ((parentGroup != null) && (!parentGroup.equals(ancestor))) {
			return getOffsetWithin(ancestor, parentGroup.getParent(), parentGroup, offset);
		} else {
			return offset;
		}
	}

	/**
	 * One-shot MD5 of the string's bytes as produced by StringUtils.toBytes; throws only if the
	 * platform has no MD5 provider.
	 */
	private byte[] md5Bytes(String s) throws NoSuchAlgorithmException {
		byte[] result = null;
		MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		messageDigest.update(StringUtils.toBytes(s));
		result = messageDigest.digest();
		return result;
	}

	/**
	 * Builds "&token=<hex>&time=<seconds>". The hashed text is "app", key, param, key and the time
	 * joined: key "k", param "a", time 1000 hash "appkak1000". On a hashing or encoding error it
	 * logs and returns an empty string, so the caller's address simply has no token.
	 */
	public static String buildTokenQuery(String param, String securityKey) {
		StringBuilder sb = new StringBuilder();
		try {
			int time = AccountHelper.unixTimeSeconds();

			byte[] key = HashUtils.digest(String.format("%s%s%s%s%d", "app", securityKey, param, securityKey, time));
			// Hex is lowercased so the token has one fixed spelling on both sides.
			String token = StringUtils.Hashing.toHex(key).toLowerCase();
			sb.append("&token=");
			sb.append(token);
			sb.append("&time=");
			sb.append(String.valueOf(time));
		} catch (NoSuchAlgorithmException|UnsupportedEncodingException e) {
			Logger.error("WAUA", "getTokenForApp()", e);
		}
		return sb.toString();
	}

	// methods
	public void hideCityLayout() {
		if (cityLayout != null) {
			cityLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Used when a new region is picked: the old province and city choices no longer apply, so both
	 * rows are hidden until fresh data arrives.
	 */
	public void hideProvinceAndCity() {
		if (provinceLayout != null) {
			provinceLayout.setVisibility(View.GONE);
		}
		if (cityLayout != null) {
			cityLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Used when a new country is picked: hides every lower level and empties both phone
	 * country-code fields, which onCountrySelected refills if the country has an id.
	 */
	public void hideRegionAndBelow() {
		if (regionLayout != null) {
			regionLayout.setVisibility(View.GONE);
		}
		if (provinceLayout != null) {
			provinceLayout.setVisibility(View.GONE);
		}
		if (cityLayout != null) {
			cityLayout.setVisibility(View.GONE);
		}
		setPhoneCodeCaption("");
	}

	/**
	 * Passing null makes hideSoftKeyboard fall back to whatever view currently has focus.
	 */
	public void hideKeyboardQuietly() {
		this.hideSoftKeyboard(null);
	}

	/**
	 * Shows an up arrow and the screen title; the arrow is handled in onOptionsItemSelected, which
	 * finishes the activity.
	 */
	public void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setElevation(0.0F);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle("Регистрация");
		}
	}

	/**
	 * Gives every left-column layout one third of the screen width minus 5dp on each side.
	 * Example: a 1080 px wide screen where 5dp is 15 px gives 360 - 30 = 330 px.
	 */
	public void updateLayoutWidths() {
		int w = ScreenUtils.getScreenSize(this).x;
		int w1 = w / 3;
		int padding = ViewUtils.dpToPx(5, this);

		// w is reused: from here on it holds the column width, not the screen width.
		w = w1 - padding * 2;

		for (int i = 0; i < leftLayouts.size(); i++) {
			// Fresh params are built for each layout, so any margins set on them in the layout
			// file are replaced.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);

			leftLayouts.get(i).setLayoutParams(params);
		}
	}

	/**
	 * Returns true only when the box exists, is visible and is unchecked; a missing or hidden box
	 * never blocks submission.
	 */
	public boolean isConfidenceUnchecked() {
		if (confidenceBox == null) {
			return false;
		}

		// used only when visible
		if (confidenceBox.getVisibility() != View.VISIBLE) {
			return false;
		} else {
			return !confidenceBox.isChecked();
		}
	}

	/**
	 * Fills the registration address template: __TIME__ becomes the current time in seconds,
	 * __KEY__ the lowercase hex MD5 of the key string written twice followed by those seconds, and
	 * __AREA__ the value from AppSettings. An empty template is returned untouched, and the click
	 * handler then sends nothing.
	 */
	public String buildRegistrationUrl() {
		String url = ApiUrls.getRegistrationUrlTemplate();

		if (url.length() > 0) {
			long t = System.currentTimeMillis();
			// Milliseconds to whole seconds, so 5999 ms becomes 5; the server must compare against
			// the same second-granularity value.
			t = t / 1000;

			try {
				// The hash input is the literal key string twice, then the seconds as decimal
				// text.
				byte data[] = md5Bytes("YOUR_SECURITY_KEY" + "YOUR_SECURITY_KEY" + String.valueOf(t));
				String s = StringUtils.Hashing.toHex(data).toLowerCase();

				// If hashing throws, the empty catch leaves the template unreplaced, since every
				// replacement comes after the hash.
				url = url.replace("__TIME__", String.valueOf(t));
				url = url.replace("__KEY__", String.valueOf(s));
				url = url.replace("__AREA__", AppSettings.getArea());
			} catch (Exception e) {
			}
		}
		return url;
	}

	/**
	 * Appends to the name list and keys both maps by name; a repeated name adds a second list
	 * entry but its id and code overwrite the first.
	 */
	public void addCountry(String name, int id, String code) {
		this.countryNames.add(name);
		this.countryIds.put(name, id);
		this.countryCodes.put(name, code);
	}

	/**
	 * Ignores a null or empty tag or a null view. TextViews are restyled red and centered each
	 * time they are registered, so a view shared by several tags is styled more than once with the
	 * same result.
	 */
	public void registerErrorView(String tag, View view) {
		if ((tag == null) || (tag.length() == 0) || (view == null)) return;

		if (view instanceof TextView) {
			TextView tv = (TextView) view;

			styleTextView(tv);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.parseColor("#ff0000"));
		}

		// The tag list is not checked for repeats; a repeated tag would keep its first position
		// for lookup through indexOf.
		this.errorFieldTags.add(tag);
		this.errorViews.put(tag, view);
	}

	/**
	 * Scrolls the form so errView is at the top and optionally shows message as a long toast. The
	 * work is posted so that view positions come from a finished layout pass, and both references
	 * are checked again when it runs.
	 */
	public void scrollToErrorView(final View errView, final String message) {
		if ((scrollView == null) || (errView == null)) return;

		scrollView.post(new Runnable() {
					public void run() {
						if ((scrollView == null) || (errView == null)) return;

						// Offset is measured relative to scrollView itself, which matches what
						// scrollTo expects for its child.
						int offset = getOffsetWithin(scrollView, errView.getParent(), errView, 0);

						scrollView.scrollTo(0, offset);
						if ((message != null) && (message.length() > 0)) {
							Toast.makeText(RegisterUserActivity.this, message, Toast.LENGTH_LONG).show();
						}
					}
				}
		);
	}

	/**
	 * Scrolls to the error registered at index and returns true on success. The parent row is
	 * scrolled to rather than the text itself, so the field it belongs to shows too. Index -1, an
	 * unknown tag or a non-LinearLayout parent return false, and showErrors then falls back to a
	 * toast.
	 */
	public boolean focusErrorAt(int index) {
		if (scrollView == null) {
			return false;
		}

		if ((index >= 0) && (index < errorFieldTags.size())) {
			String tag = errorFieldTags.get(index);
			View errView = errorViews.get(tag);
			if (errView != null) {
				ViewParent parent = errView.getParent();

				if (parent instanceof LinearLayout) {
					LinearLayout layout = (LinearLayout) parent;

					scrollToErrorView(layout, null);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Runs when a country is chosen. It hides every lower level, shows the country's dial code
	 * without "+" ("+380" becomes "380") and requests the region list. A name with id null or
	 * below 1, such as the placeholder option whose empty value parsed to -1, stops after hiding.
	 * Every exception, including an out-of-range index, is swallowed.
	 */
	public void onCountrySelected(int index) {
		try {
			hideRegionAndBelow();

			String countryName = countryNames.get(index);
			if ((countryName == null) || (countryName.length() == 0)) return;

			Integer id = countryIds.get(countryName);
			String code = countryCodes.get(countryName);

			if (code != null) {
				// Codes are kept as written in the markup, so one written without "+" passes
				// through unchanged.
				code = code.replace("+", "");
			}
			// The phone code is only shown after the id check, so picking the placeholder leaves
			// the code fields empty as hideRegionAndBelow left them.
			if ((id == null) || (id <= 0)) {
				return;
			}
			setPhoneCodeCaption(code);

			// The regions address template from ApiUrls carries a __COUNTRY_ID__ placeholder,
			// replaced by the decimal id.
			String url = ApiUrls.getRegionsUrl().replace("__COUNTRY_ID__", String.valueOf(id));
			// Each selection starts its own task; nothing cancels an earlier one, so replies are
			// applied in the order they arrive.
			GeoItemsTask geoTask = new GeoItemsTask(url, new OnItemsLoadedListener() {
				public void onItemsLoaded(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int selectedIndex) {
					populateRegionList(itemNames, itemIds, selectedIndex);
				}
			}
			);
			geoTask.execute(new Void[0]);
		} catch (Exception localException) {
		}
	}

	/**
	 * Loads cities for the chosen province. It needs a visible region with a positive id, country
	 * id 2 and a positive province id, and stops quietly at the first missing one.
	 */
	public void onProvinceSelected(int index) {
		try {
			hideCityLayout();

			// The region id comes from the region spinner's current selection, so the region row
			// must still be visible here.
			int regionId = getRegionId();
			if (regionId <= 0) {
				return;
			}

			int countryId = getCountryId();
			if (countryId != 2) {//Сделано для конкретной страны Ид которой 2, и если она не соответствует, то происходит выход
				return;
			}
			String provinceName = provinceNames.get(index);
			if ((provinceName == null) || (provinceName.length() == 0)) {
				return;
			}

			Integer provinceId = provinceIds.get(provinceName);
			if ((provinceId == null) || (provinceId.intValue() <= 0)) {
				return;
			}

			// The cities address has two placeholders, filled with the region id and the province
			// id.
			String url = ApiUrls.getCitiesUrl().replace("__REGION_ID__", String.valueOf(regionId)).replace("__REGION_PART_ID__", String.valueOf(provinceId));

			GeoItemsTask geoTask = new GeoItemsTask(url,
					new OnItemsLoadedListener() {
						public void onItemsLoaded(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int selectedIndex) {
							populateCityList(itemNames, itemIds, selectedIndex);
						}
					}
			);
			geoTask.execute(new Void[0]);
		} catch (Exception localException1) {
		}
	}

	/**
	 * Runs when a region is picked. For country id 2 the reply fills the province spinner; for any
	 * other country the same kind of reply goes straight into the city spinner, because those
	 * countries have no province level.
	 */
	public void onRegionSelected(int index) {
		try {
			hideProvinceAndCity();

			// The index must fall within regionNames; an out-of-range index throws and is
			// swallowed by the catch below.
			String regionName = regionNames.get(index);
			if ((regionName == null) || (regionName.length() == 0)) return;

			int country = getCountryId();
			Integer regionId = regionIds.get(regionName);
			if ((regionId == null) || (regionId <= 0)) {
				return;
			}

			// The flag is captured as final so the listener, run after the request, still routes
			// by the country chosen when the request started.
			final boolean isRussia = country == 2;
			// getProvincesUrl takes the flag, so the two cases may use different addresses; only
			// __REGION_ID__ is filled here.
			String url = ApiUrls.getProvincesUrl(isRussia).replace("__REGION_ID__", String.valueOf(regionId));
			GeoItemsTask geoTask = new GeoItemsTask(url,
					new OnItemsLoadedListener() {
						public void onItemsLoaded(ArrayList<String> itemNames, HashMap<String, Integer> itemIds, int selectedIndex) {
							if (isRussia) {
								populateProvinceList(itemNames, itemIds, selectedIndex);
							} else {
								populateCityList(itemNames, itemIds, selectedIndex);
							}
						}
					}
			);

			geoTask.execute(new Void[0]);
		} catch (Exception localException) {
		}
	}

	/**
	 * Applies font, text scale, the shared edit background and a 5dp left padding; top, right and
	 * bottom padding are set to zero.
	 */
	public void styleEditText(EditText edit) {
		if (edit == null) return;

		ViewUtils.applyFont(edit, this);
		ViewUtils.applyTextScale(edit, scale);

		edit.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
		edit.setPadding(ViewUtils.dpToPx(5, this), 0, 0, 0);
	}

	/**
	 * Checkboxes get only the font and text scale; their background and padding stay as laid out.
	 */
	public void styleCheckBox(CheckBox box) {
		if (box == null) return;

		ViewUtils.applyFont(box, this);
		ViewUtils.applyTextScale(box, scale);
	}

	/**
	 * Normal-size variant of styleTextView.
	 */
	public void styleTextView(TextView tv) {
		styleTextView(tv, false);
	}

	/**
	 * With small true the text scale is 70% of scale: for scale 1.2 that is 0.84. A null view is
	 * ignored.
	 */
	public void styleTextView(TextView tv, boolean small) {
		if (tv == null) return;

		ViewUtils.applyFont(tv, this);
		ViewUtils.applyTextScale(tv, small ? scale * 0.7F : scale);
	}

	/**
	 * Sizes an input to fit digitCount nines at its text size and gives the caption above the same
	 * width. A field that is not last in its row also gets a 5dp right margin, added to the
	 * caption's width. Example: if "9999" measures 80 px and 5dp is 15 px, the field is 80 px wide
	 * with a 15 px margin and the caption is 95 px.
	 */
	public void alignInputWidth(EditText edit, TextView caption, int digitCount, boolean lastInRow) {
		if ((edit == null) || (caption == null) || (digitCount < 0)) return;

		TextPaint paint = new TextPaint();

		// The paint uses only the edit's text size, not its typeface, so the measured width is the
		// default font's width for those digits.
		paint.setTextSize(edit.getTextSize());

		StringBuilder sbTemp = new StringBuilder();

		// Nines stand for a wide digit, so a field sized this way fits digitCount digits of most
		// fonts.
		for (int i = 0; i < digitCount; i++) {
			sbTemp.append("9");
		}

		float w = paint.measureText(sbTemp.toString(), 0, sbTemp.length());

		// The float width is truncated, so a fraction of a pixel can be lost.
		int width = (int) w;
		int padding = ViewUtils.dpToPx(5, this);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (!lastInRow) {
			params.rightMargin = padding;
			width = width + padding;
		}

		edit.setLayoutParams(params);
		caption.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Shows or clears one error message. An empty or null message clears the text and hides the
	 * parent row. A new message is appended on a new line to what is already there, so when
	 * "mobile_phone_country" and "mobile_phone_phone" both fail, the shared phone error view shows
	 * both lines. Views that are not TextViews are ignored.
	 */
	public void setFieldError(View view, String errMessage) {
		if (view == null) return;
		if ((view instanceof TextView) == false) {
			return;
		}
		TextView tv = (TextView) view;

		ViewParent parent = view.getParent();
		boolean bShow = true;

		if ((errMessage == null) || (errMessage.length() == 0)) {
			tv.setText("");
			bShow = false;
		} else {
			String oldText = tv.getText().toString();

			String newText;
			if ((oldText.length() > 0)) {
				newText = oldText + "\r\n" + errMessage;
			} else {
				newText = errMessage;
			}
			tv.setText(newText);
		}

		// Only a LinearLayout parent is shown or hidden; with any other parent the text changes
		// but its visibility does not.
		if ((parent instanceof LinearLayout)) {
			LinearLayout layout = (LinearLayout) parent;

			layout.setVisibility(bShow ? View.VISIBLE : View.GONE);
		}
	}


	/**
	 * Shows or hides the full-screen "sending" overlay. Any earlier popup is dismissed first, so
	 * repeated calls never stack windows. Nothing new is built while the activity is finishing;
	 * onPause and onStop call this with false, so no popup outlives the window.
	 */
	public void showLoadingOverlay(boolean isShow) {
		BaseActivity.dismissPopup(popupWindow);
		popupWindow = null;
		if(isFinishing()){
			return;
		}
		if (isShow) {


			popupWindow = new PopupWindow(this);
			BaseActivity.prepareOverlay(this);


			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);


			LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			layout.setLayoutParams(layoutParams);


			ImageView preloader = new ImageView(this);
			// The preloader is one and a half times the standard icon size in each dimension.
			int size = (int) (ResourceUtils.getIconSize().width * 1.5F);
			int size2 = (int) (ResourceUtils.getIconSize().height * 1.5F);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size2);
			preloader.setLayoutParams(params);
			// The drawable is looked up by a resource-name string; its state is copied and mutated
			// so any animation on it stays local to this image.
			Drawable drawable = ResourceUtils.getDrawable("@drawable;vmg_preloader").getConstantState().newDrawable().mutate();
			DrawableHelper.setBackground(preloader, drawable);
			ViewAnimations.updateTarget(444, preloader, true, "registerUserShowLoad", this);
			layout.addView(preloader);


			TextView textView = new TextView(this);
			Drawable background = ResourceUtils.loadDrawable(this, R.drawable.rounded_bg_for_date_caption);
			if (background != null) {
				DrawableHelper.setBackground(textView, background);
				// The text background is copied and mutated before recolouring so other views
				// using the same shape keep their colour.
				GradientDrawable shapeDrawable = (GradientDrawable) ((GradientDrawable) textView.getBackground())
						.getConstantState().newDrawable().mutate();
				shapeDrawable.setColor(android.graphics.Color.parseColor("#868BAB"));
				DrawableHelper.setBackground(textView, shapeDrawable);
			}
			int padding = ViewUtils.dpToPx(5, this);

			textView.setPadding(padding * 3, padding, padding * 3, padding);
			LinearLayoutCompat.LayoutParams layoutParams2 = new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textView.setText("Отправка и проверка данных...");
			textView.setTextColor(android.graphics.Color.parseColor("#FFFFFF"));
			textView.setIncludeFontPadding(false);
			textView.setGravity(Gravity.CENTER);


			LinearLayout layout3 = new LinearLayout(this);
			layout3.setOrientation(LinearLayout.VERTICAL);
			LinearLayoutCompat.LayoutParams layoutParams3 = new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layout3.setLayoutParams(layoutParams3);
			// Top padding of five times the 5dp unit puts the text below the preloader image.
			layout3.setPadding(0, padding * 5, 0, 0);
			layout3.addView(textView);


			layout.addView(layout3);

			layout.invalidate();

			popupWindow.setContentView(layout);

			popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setOutsideTouchable(false);
			// A mostly opaque white background (alpha CC) over the whole screen; outside touches
			// are disabled so the form cannot be used while the request runs.
			popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.parseColor("#CCFFFFFF")));

			// Показываем окно после того, как layout будет готов
			ViewGroup layout2 = (ViewGroup) findViewById(android.R.id.content);
			if (layout2 != null) {
				// Showing is posted to the content view because a popup needs its anchor attached
				// to a window; doing it here directly could fail while the activity is still
				// starting.
				layout2.post(new Runnable() {
					@Override
					public void run() {
						// popupWindow is read again when the runnable runs, because a later hide
						// call may have dismissed it and set it to null in the meantime.
						if (popupWindow != null) {
							RegisterUserActivity context = RegisterUserActivity.this;
							if (context != null) {
								View root = context.findViewById(android.R.id.content);
								if (root != null) {
									popupWindow.showAtLocation(root, Gravity.NO_GRAVITY, 0, 0);
								}
							}
						}
					}
				});
			}


		}
	}

	/**
	 * Parses "day.month.year" into outList as day, month and a full year, and returns whether it
	 * succeeded. It needs exactly three non-empty parts with nothing left over. Day must be 1 to
	 * 31 and month 1 to 12. Non-numeric parts parse to -1 and fail. outList is cleared first, so
	 * on failure it can be empty.
	 */
	public boolean parseBirthday(String str, ArrayList<Integer> outList) {
		if ((str == null) || (str.trim().length() == 0) || (outList == null)) {
			return false;
		}
		// Clearing happens only after the null and blank checks, so an early false leaves the
		// caller's list as it was.
		outList.clear();
		StringUtils.LineReader reader = new StringUtils.LineReader(str);
		String dayStr = reader.readUntil(".");
		String monthStr = reader.readUntil(".");
		String yearStr = reader.readUntil(".");

		if ((dayStr.length() == 0) || (monthStr.length() == 0) || (yearStr.length() == 0) || (!reader.isEnd())) {
			return false;
		}
		int day = StringUtils.parseInt(dayStr, -1);
		if ((day <= 0) || (day > 31)) {
			return false;
		}
		int month = StringUtils.parseInt(monthStr, -1);
		if ((month <= 0) || (month > 12)) {
			return false;
		}
		int year = StringUtils.parseInt(yearStr, -1);
		if (year < 0) {
			return false;
		}
		// A year below 10 must be written with a leading zero: "7" is rejected while "07" is
		// accepted and then expanded. Years of two or more digits skip this check.
		if ((year < 10) && (!yearStr.startsWith("0"))) {
			return false;
		}
		outList.add(Integer.valueOf(day));
		outList.add(Integer.valueOf(month));
		// Two-digit years are expanded against the current year; three- and four-digit years pass
		// through unchanged.
		outList.add(Integer.valueOf(expandTwoDigitYear(year)));
		return true;
	}

	/**
	 * Turns one tagged view into at most one request parameter named key, or three for the
	 * birthday. CheckBoxes give "on" only when checked. EditTexts give their normalized text, with
	 * null read as "". Country, region, province and city spinners give their id. The gender
	 * spinner gives "M", "F" or "". Any other view type adds nothing.
	 */
	public void collectField(View v, String key, HashMap<String, String> outState) {
		if ((v == null) || (key == null) || (outState == null)) return;

		String value = null;
		// The birthday is sent as three parameters; an empty or malformed date adds none of them,
		// so the server sees the birthday as missing.
		if ((key.equals("BIRTHDAY_VALUE")) && ((v instanceof EditText))) {
			String birthdateStr = getEditTextValue((EditText) v);
			ArrayList<Integer> dateParts = new ArrayList<>();

			if (parseBirthday(birthdateStr, dateParts) == false) {
				return;
			}
			outState.put("reg[birth_day]", String.valueOf(dateParts.get(0)));
			outState.put("reg[birth_month]", String.valueOf(dateParts.get(1)));
			outState.put("reg[birth_year]", String.valueOf(dateParts.get(2)));
			return;
		}

		if ((v instanceof CheckBox)) {
			CheckBox cb = (CheckBox) v;
			if (!cb.isChecked()) return;
			value = "on";
		} else if ((v instanceof EditText)) {
			EditText edit = (EditText) v;
			value = StringUtils.normalize(StringUtils.orDefault(getEditTextValue(edit), ""));
		} else {
			// Views that are neither CheckBox, EditText nor Spinner are skipped, so tagged
			// containers picked up by collectTaggedViews add nothing.
			if (!(v instanceof Spinner)) return;
			value = null;
			int id = -1;
			// Keys are matched by bracketed substring. "reg[region_part]" does not contain
			// "[region]", so the region and province checks cannot both match.
			if (key.contains("[country]")) {
				id = getCountryId();
			} else if (key.contains("[region]")) {
				id = getRegionId();
			} else if (key.contains("[region_part]")) {
				id = getProvinceId();
			} else if (key.contains("[sity]")) {
				id = getCityId();
			} else if (key.contains("[sex]")) {
				// Gender is matched by its displayed text; the placeholder text or any other label
				// is sent as an empty string.
				String sexValue = getSpinnerText((Spinner) v);
				if (sexValue != null) {
					if (sexValue.equals("Мужской")) {
						value = "M";
					} else if (sexValue.equals("Женский")) {
						value = "F";
					} else {
						value = "";
					}
				}
			}

			// id -1 (hidden row, empty lists or unknown name) leaves value null, and the key is
			// then omitted. id 0, which GeoItemsTask gives the placeholder option, is sent as an
			// empty string. Any positive id is sent as its decimal text.
			if (id >= 0) {
				value = id == 0 ? "" : String.valueOf(id);
			}
			if (value == null) return;
			value = StringUtils.normalize(value);
		}

		outState.put(key, value);
	}

	/**
	 * Replaces the city list with a loaded one. With non-empty names and ids and an adapter, the
	 * shared lists are refilled in place, the adapter is notified, the row is shown and
	 * selectedIndex is applied if it is 0 or more. Empty input hides the row. In every other case
	 * the lists end up empty.
	 */
	public void populateCityList(ArrayList<String> names, HashMap<String, Integer> ids, int selectedIndex) {
		if ((names != null) && (names.size() != 0) && (ids != null) && (ids.size() != 0)) {
			if (cityAdapter != null) {
				cityNames.clear();
				cityNames.addAll(names);

				cityIds.clear();
				cityIds.putAll(ids);

				cityAdapter.notifyDataSetChanged();

				if (cityLayout != null) {
					cityLayout.setVisibility(View.VISIBLE);
				}
				// Cities are the last level, so unlike the region and province lists no handler is
				// called after setting the selection.
				if ((selectedIndex >= 0) && (citySpinner != null)) {
					citySpinner.setSelection(selectedIndex);
				}
				return;
			}
		} else {
			hideCityLayout();
		}
		// Reached when the input was empty or the adapter did not exist yet; the backing lists are
		// emptied without notifying the adapter.
		cityNames.clear();
		cityIds.clear();
	}

	/**
	 * Rebuilds the country lists from embedded option markup and returns the position of the
	 * option that carries a selected attribute, or 0 when none does. Each option gives the display
	 * text, a value parsed to an id (-1 when empty or not a number) and a data-code dial code.
	 */
	public int loadCountryList() {
		// Option markup for the country spinner. The first option has an empty value and acts as
		// the placeholder; one option is marked selected and becomes the default. Names are kept
		// as escaped text.
		String countryHtml = "    \t\t\t<option value=\"\">\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0441\u0442\u0440\u0430\u043d\u0443</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+7\" selected=\"\" value=\"2\">\u0420\u043e\u0441\u0441\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+380\" value=\"1\">\u0423\u043a\u0440\u0430\u0438\u043d\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+375\" value=\"23\">\u0411\u0435\u043b\u0430\u0440\u0443\u0441\u044c</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+7\" value=\"3\">\u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+61\" value=\"5\">\u0410\u0432\u0441\u0442\u0440\u0430\u043b\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+43\" value=\"6\">\u0410\u0432\u0441\u0442\u0440\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+994\" value=\"7\">\u0410\u0437\u0435\u0440\u0431\u0430\u0439\u0434\u0436\u0430\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+355\" value=\"8\">\u0410\u043b\u0431\u0430\u043d\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+213\" value=\"9\">\u0410\u043b\u0436\u0438\u0440</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"10\">\u0410\u043c\u0435\u0440\u0438\u043a\u0430\u043d\u0441\u043a\u043e\u0435 \u0421\u0430\u043c\u043e\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1264\" value=\"11\">\u0410\u043d\u0433\u0438\u043b\u044c\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+244\" value=\"12\">\u0410\u043d\u0433\u043e\u043b\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+376\" value=\"13\">\u0410\u043d\u0434\u043e\u0440\u0440\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1268\" value=\"14\">\u0410\u043d\u0442\u0438\u0433\u0443\u0430 \u0438 \u0411\u0430\u0440\u0431\u0443\u0434\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+54\" value=\"15\">\u0410\u0440\u0433\u0435\u043d\u0442\u0438\u043d\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+374\" value=\"16\">\u0410\u0440\u043c\u0435\u043d\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+297\" value=\"17\">\u0410\u0440\u0443\u0431\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+93\" value=\"18\">\u0410\u0444\u0433\u0430\u043d\u0438\u0441\u0442\u0430\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1242\" value=\"19\">\u0411\u0430\u0433\u0430\u043c\u044b</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+880\" value=\"20\">\u0411\u0430\u043d\u0433\u043b\u0430\u0434\u0435\u0448</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1246\" value=\"21\">\u0411\u0430\u0440\u0431\u0430\u0434\u043e\u0441</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+973\" value=\"22\">\u0411\u0430\u0445\u0440\u0435\u0439\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+501\" value=\"24\">\u0411\u0435\u043b\u0438\u0437</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+32\" value=\"25\">\u0411\u0435\u043b\u044c\u0433\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+229\" value=\"26\">\u0411\u0435\u043d\u0438\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1441\" value=\"27\">\u0411\u0435\u0440\u043c\u0443\u0434\u0441\u043a\u0438\u0435 \u043e\u0441\u0442\u0440\u043e\u0432\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+359\" value=\"28\">\u0411\u043e\u043b\u0433\u0430\u0440\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+591\" value=\"29\">\u0411\u043e\u043b\u0438\u0432\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+387\" value=\"30\">\u0411\u043e\u0441\u043d\u0438\u044f \u0438 \u0413\u0435\u0440\u0446\u0435\u0433\u043e\u0432\u0438\u043d\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+267\" value=\"31\">\u0411\u043e\u0442\u0441\u0432\u0430\u043d\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+55\" value=\"32\">\u0411\u0440\u0430\u0437\u0438\u043b\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1284\" value=\"40\">\u0411\u0440\u0438\u0442\u0430\u043d\u0441\u043a\u0438\u0435 \u0412\u0438\u0440\u0433\u0438\u043d\u0441\u043a\u0438\u0435 \u043e\u0441\u0442\u0440\u043e\u0432\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+673\" value=\"33\">\u0411\u0440\u0443\u043d\u0435\u0439-\u0414\u0430\u0440\u0443\u0441\u0441\u0430\u043b\u0430\u043c</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+226\" value=\"34\">\u0411\u0443\u0440\u043a\u0438\u043d\u0430-\u0424\u0430\u0441\u043e</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+257\" value=\"35\">\u0411\u0443\u0440\u0443\u043d\u0434\u0438</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+975\" value=\"36\">\u0411\u0443\u0442\u0430\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+678\" value=\"37\">\u0412\u0430\u043d\u0443\u0430\u0442\u0443</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"146\">\u0412\u0430\u0442\u0438\u043a\u0430\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+44\" value=\"174\">\u0412\u0435\u043b\u0438\u043a\u043e\u0431\u0440\u0438\u0442\u0430\u043d\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+36\" value=\"38\">\u0412\u0435\u043d\u0433\u0440\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+58\" value=\"39\">\u0412\u0435\u043d\u0435\u0441\u0443\u044d\u043b\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1340\" value=\"41\">\u0412\u0438\u0440\u0433\u0438\u043d\u0441\u043a\u0438\u0435 \u043e\u0441\u0442\u0440\u043e\u0432\u0430 \u0421\u0428\u0410</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+84\" value=\"42\">\u0412\u044c\u0435\u0442\u043d\u0430\u043c</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+241\" value=\"43\">\u0413\u0430\u0431\u043e\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+509\" value=\"44\">\u0413\u0430\u0438\u0442\u0438</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+592\" value=\"45\">\u0413\u0430\u0439\u0430\u043d\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+220\" value=\"46\">\u0413\u0430\u043c\u0431\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+233\" value=\"47\">\u0413\u0430\u043d\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+590\" value=\"48\">\u0413\u0432\u0430\u0434\u0435\u043b\u0443\u043f\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+502\" value=\"49\">\u0413\u0432\u0430\u0442\u0435\u043c\u0430\u043b\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+224\" value=\"50\">\u0413\u0432\u0438\u043d\u0435\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+245\" value=\"51\">\u0413\u0432\u0438\u043d\u0435\u044f-\u0411\u0438\u0441\u0430\u0443</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+49\" value=\"52\">\u0413\u0435\u0440\u043c\u0430\u043d\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+350\" value=\"53\">\u0413\u0438\u0431\u0440\u0430\u043b\u0442\u0430\u0440</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+504\" value=\"54\">\u0413\u043e\u043d\u0434\u0443\u0440\u0430\u0441</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+852\" value=\"55\">\u0413\u043e\u043d\u043a\u043e\u043d\u0433</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1473\" value=\"56\">\u0413\u0440\u0435\u043d\u0430\u0434\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+299\" value=\"57\">\u0413\u0440\u0435\u043d\u043b\u0430\u043d\u0434\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+30\" value=\"58\">\u0413\u0440\u0435\u0446\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+995\" value=\"59\">\u0413\u0440\u0443\u0437\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1671\" value=\"60\">\u0413\u0443\u0430\u043c</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+45\" value=\"61\">\u0414\u0430\u043d\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+243\" value=\"91\">\u0414\u0435\u043c\u043e\u043a\u0440\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0430 \u041a\u043e\u043d\u0433\u043e</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+253\" value=\"62\">\u0414\u0436\u0438\u0431\u0443\u0442\u0438</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1767\" value=\"63\">\u0414\u043e\u043c\u0438\u043d\u0438\u043a\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1829\" value=\"64\">\u0414\u043e\u043c\u0438\u043d\u0438\u043a\u0430\u043d\u0441\u043a\u0430\u044f \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+20\" value=\"65\">\u0415\u0433\u0438\u043f\u0435\u0442</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+260\" value=\"66\">\u0417\u0430\u043c\u0431\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+263\" value=\"67\">\u0417\u0438\u043c\u0431\u0430\u0431\u0432\u0435</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"900\" value=\"224\">\u0417\u0443\u0440\u0443\u043c\u0431\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+972\" value=\"68\">\u0418\u0437\u0440\u0430\u0438\u043b\u044c</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+91\" value=\"69\">\u0418\u043d\u0434\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+62\" value=\"70\">\u0418\u043d\u0434\u043e\u043d\u0435\u0437\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+962\" value=\"71\">\u0418\u043e\u0440\u0434\u0430\u043d\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+964\" value=\"72\">\u0418\u0440\u0430\u043a</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+98\" value=\"73\">\u0418\u0440\u0430\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+353\" value=\"74\">\u0418\u0440\u043b\u0430\u043d\u0434\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+354\" value=\"75\">\u0418\u0441\u043b\u0430\u043d\u0434\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+34\" value=\"76\">\u0418\u0441\u043f\u0430\u043d\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"77\">\u0418\u0442\u0430\u043b\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+967\" value=\"78\">\u0419\u0435\u043c\u0435\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1345\" value=\"140\">\u041a\u0430\u0439\u043c\u0430\u043d\u043e\u0432\u044b \u043e\u0441\u0442\u0440\u043e\u0432\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+855\" value=\"79\">\u041a\u0430\u043c\u0431\u043e\u0434\u0436\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+237\" value=\"80\">\u041a\u0430\u043c\u0435\u0440\u0443\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"81\">\u041a\u0430\u043d\u0430\u0434\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+974\" value=\"82\">\u041a\u0430\u0442\u0430\u0440</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+254\" value=\"83\">\u041a\u0435\u043d\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+357\" value=\"84\">\u041a\u0438\u043f\u0440</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+996\" value=\"85\">\u041a\u0438\u0440\u0433\u0438\u0437\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+686\" value=\"86\">\u041a\u0438\u0440\u0438\u0431\u0430\u0442\u0438</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+86\" value=\"87\">\u041a\u0438\u0442\u0430\u0439 (\u041a\u041d\u0420)</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+57\" value=\"88\">\u041a\u043e\u043b\u0443\u043c\u0431\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+269\" value=\"89\">\u041a\u043e\u043c\u043e\u0440\u044b</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+242\" value=\"90\">\u041a\u043e\u043d\u0433\u043e</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"92\">\u041a\u043e\u0441\u043e\u0432\u043e</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+506\" value=\"93\">\u041a\u043e\u0441\u0442\u0430-\u0420\u0438\u043a\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+225\" value=\"94\">\u041a\u043e\u0442 \u0434\u2019\u0418\u0432\u0443\u0430\u0440</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+53\" value=\"95\">\u041a\u0443\u0431\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+965\" value=\"96\">\u041a\u0443\u0432\u0435\u0439\u0442</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+856\" value=\"97\">\u041b\u0430\u043e\u0441</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+371\" value=\"98\">\u041b\u0430\u0442\u0432\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+266\" value=\"99\">\u041b\u0435\u0441\u043e\u0442\u043e</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+231\" value=\"102\">\u041b\u0438\u0431\u0435\u0440\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+961\" value=\"100\">\u041b\u0438\u0432\u0430\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+218\" value=\"101\">\u041b\u0438\u0432\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+370\" value=\"104\">\u041b\u0438\u0442\u0432\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+423\" value=\"103\">\u041b\u0438\u0445\u0442\u0435\u043d\u0448\u0442\u0435\u0439\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+352\" value=\"105\">\u041b\u044e\u043a\u0441\u0435\u043c\u0431\u0443\u0440\u0433</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+230\" value=\"106\">\u041c\u0430\u0432\u0440\u0438\u043a\u0438\u0439</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+222\" value=\"107\">\u041c\u0430\u0432\u0440\u0438\u0442\u0430\u043d\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+261\" value=\"108\">\u041c\u0430\u0434\u0430\u0433\u0430\u0441\u043a\u0430\u0440</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+853\" value=\"109\">\u041c\u0430\u043a\u0430\u043e</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+265\" value=\"110\">\u041c\u0430\u043b\u0430\u0432\u0438</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+60\" value=\"111\">\u041c\u0430\u043b\u0430\u0439\u0437\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+223\" value=\"112\">\u041c\u0430\u043b\u0438</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+960\" value=\"113\">\u041c\u0430\u043b\u044c\u0434\u0438\u0432\u044b</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+356\" value=\"114\">\u041c\u0430\u043b\u044c\u0442\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+212\" value=\"115\">\u041c\u0430\u0440\u043e\u043a\u043a\u043e</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+596\" value=\"116\">\u041c\u0430\u0440\u0442\u0438\u043d\u0438\u043a\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+692\" value=\"117\">\u041c\u0430\u0440\u0448\u0430\u043b\u043b\u043e\u0432\u044b \u043e\u0441\u0442\u0440\u043e\u0432\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+52\" value=\"118\">\u041c\u0435\u043a\u0441\u0438\u043a\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+691\" value=\"119\">\u041c\u0438\u043a\u0440\u043e\u043d\u0435\u0437\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+258\" value=\"120\">\u041c\u043e\u0437\u0430\u043c\u0431\u0438\u043a</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+373\" value=\"121\">\u041c\u043e\u043b\u0434\u043e\u0432\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+377\" value=\"122\">\u041c\u043e\u043d\u0430\u043a\u043e</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+976\" value=\"123\">\u041c\u043e\u043d\u0433\u043e\u043b\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1664\" value=\"124\">\u041c\u043e\u043d\u0442\u0441\u0435\u0440\u0440\u0430\u0442</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+95\" value=\"125\">\u041c\u044c\u044f\u043d\u043c\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+264\" value=\"126\">\u041d\u0430\u043c\u0438\u0431\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+674\" value=\"127\">\u041d\u0430\u0443\u0440\u0443</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+977\" value=\"128\">\u041d\u0435\u043f\u0430\u043b</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+227\" value=\"129\">\u041d\u0438\u0433\u0435\u0440</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+234\" value=\"130\">\u041d\u0438\u0433\u0435\u0440\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+31\" value=\"131\">\u041d\u0438\u0434\u0435\u0440\u043b\u0430\u043d\u0434\u044b</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+505\" value=\"132\">\u041d\u0438\u043a\u0430\u0440\u0430\u0433\u0443\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+683\" value=\"133\">\u041d\u0438\u0443\u044d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+64\" value=\"134\">\u041d\u043e\u0432\u0430\u044f \u0417\u0435\u043b\u0430\u043d\u0434\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+687\" value=\"135\">\u041d\u043e\u0432\u0430\u044f \u041a\u0430\u043b\u0435\u0434\u043e\u043d\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+47\" value=\"136\">\u041d\u043e\u0440\u0432\u0435\u0433\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+971\" value=\"137\">\u041e\u0431\u044a\u0435\u0434\u0438\u043d\u0435\u043d\u043d\u044b\u0435 \u0410\u0440\u0430\u0431\u0441\u043a\u0438\u0435 \u042d\u043c\u0438\u0440\u0430\u0442\u044b (\u041e\u0410\u042d)</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+968\" value=\"138\">\u041e\u043c\u0430\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+672\" value=\"139\">\u041e\u0441\u0442\u0440\u043e\u0432 \u041d\u043e\u0440\u0444\u043e\u043b\u043a</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+682\" value=\"141\">\u041e\u0441\u0442\u0440\u043e\u0432\u0430 \u041a\u0443\u043a\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1649\" value=\"142\">\u041e\u0441\u0442\u0440\u043e\u0432\u0430 \u0422\u0451\u0440\u043a\u0441 \u0438 \u041a\u0430\u0439\u043a\u043e\u0441</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+92\" value=\"143\">\u041f\u0430\u043a\u0438\u0441\u0442\u0430\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+680\" value=\"144\">\u041f\u0430\u043b\u0430\u0443</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+507\" value=\"145\">\u041f\u0430\u043d\u0430\u043c\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+675\" value=\"147\">\u041f\u0430\u043f\u0443\u0430-\u041d\u043e\u0432\u0430\u044f \u0413\u0432\u0438\u043d\u0435\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+595\" value=\"148\">\u041f\u0430\u0440\u0430\u0433\u0432\u0430\u0439</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+51\" value=\"149\">\u041f\u0435\u0440\u0443</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+48\" value=\"150\">\u041f\u043e\u043b\u044c\u0448\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+351\" value=\"151\">\u041f\u043e\u0440\u0442\u0443\u0433\u0430\u043b\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1787\" value=\"152\">\u041f\u0443\u044d\u0440\u0442\u043e-\u0420\u0438\u043a\u043e</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+389\" value=\"153\">\u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0430 \u041c\u0430\u043a\u0435\u0434\u043e\u043d\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+262\" value=\"154\">\u0420\u0435\u044e\u043d\u044c\u043e\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+250\" value=\"155\">\u0420\u0443\u0430\u043d\u0434\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+40\" value=\"156\">\u0420\u0443\u043c\u044b\u043d\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"157\">\u0421\u0430\u043c\u043e\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+378\" value=\"158\">\u0421\u0430\u043d-\u041c\u0430\u0440\u0438\u043d\u043e</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+239\" value=\"159\">\u0421\u0430\u043d-\u0422\u043e\u043c\u0435 \u0438 \u041f\u0440\u0438\u043d\u0441\u0438\u043f\u0438</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+966\" value=\"160\">\u0421\u0430\u0443\u0434\u043e\u0432\u0441\u043a\u0430\u044f \u0410\u0440\u0430\u0432\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+268\" value=\"161\">\u0421\u0432\u0430\u0437\u0438\u043b\u0435\u043d\u0434</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+850\" value=\"162\">\u0421\u0435\u0432\u0435\u0440\u043d\u0430\u044f \u041a\u043e\u0440\u0435\u044f (\u041a\u041d\u0414\u0420)</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1670\" value=\"163\">\u0421\u0435\u0432\u0435\u0440\u043d\u044b\u0435 \u041c\u0430\u0440\u0438\u0430\u043d\u0441\u043a\u0438\u0435 \u043e\u0441\u0442\u0440\u043e\u0432\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+248\" value=\"169\">\u0421\u0435\u0439\u0448\u0435\u043b\u044b</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+221\" value=\"164\">\u0421\u0435\u043d\u0435\u0433\u0430\u043b</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1784\" value=\"165\">\u0421\u0435\u043d\u0442-\u0412\u0438\u043d\u0441\u0435\u043d\u0442 \u0438 \u0413\u0440\u0435\u043d\u0430\u0434\u0438\u043d\u044b</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1869\" value=\"167\">\u0421\u0435\u043d\u0442-\u041a\u0438\u0442\u0441 \u0438 \u041d\u0435\u0432\u0438\u0441</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1758\" value=\"166\">\u0421\u0435\u043d\u0442-\u041b\u044e\u0441\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"168\">\u0421\u0435\u0440\u0431\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+65\" value=\"170\">\u0421\u0438\u043d\u0433\u0430\u043f\u0443\u0440</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+963\" value=\"171\">\u0421\u0438\u0440\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+421\" value=\"172\">\u0421\u043b\u043e\u0432\u0430\u043a\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+386\" value=\"173\">\u0421\u043b\u043e\u0432\u0435\u043d\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+677\" value=\"175\">\u0421\u043e\u043b\u043e\u043c\u043e\u043d\u043e\u0432\u044b \u043e\u0441\u0442\u0440\u043e\u0432\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+252\" value=\"176\">\u0421\u043e\u043c\u0430\u043b\u0438</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+249\" value=\"177\">\u0421\u0443\u0434\u0430\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+597\" value=\"178\">\u0421\u0443\u0440\u0438\u043d\u0430\u043c</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"4\">\u0421\u0428\u0410</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+232\" value=\"179\">\u0421\u044c\u0435\u0440\u0440\u0430-\u041b\u0435\u043e\u043d\u0435</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+992\" value=\"180\">\u0422\u0430\u0434\u0436\u0438\u043a\u0438\u0441\u0442\u0430\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+66\" value=\"181\">\u0422\u0430\u0438\u043b\u0430\u043d\u0434</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+886\" value=\"183\">\u0422\u0430\u0439\u0432\u0430\u043d\u044c (\u041a\u0438\u0442\u0430\u0439)</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+255\" value=\"182\">\u0422\u0430\u043d\u0437\u0430\u043d\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+670\" value=\"184\">\u0422\u0438\u043c\u043e\u0440-\u041b\u0435\u0441\u0442\u0435</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+228\" value=\"185\">\u0422\u043e\u0433\u043e</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+690\" value=\"186\">\u0422\u043e\u043a\u0435\u043b\u0430\u0443</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+676\" value=\"187\">\u0422\u043e\u043d\u0433\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1868\" value=\"188\">\u0422\u0440\u0438\u043d\u0438\u0434\u0430\u0434 \u0438 \u0422\u043e\u0431\u0430\u0433\u043e</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+688\" value=\"189\">\u0422\u0443\u0432\u0430\u043b\u0443</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+216\" value=\"190\">\u0422\u0443\u043d\u0438\u0441</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+993\" value=\"191\">\u0422\u0443\u0440\u043a\u043c\u0435\u043d\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+90\" value=\"192\">\u0422\u0443\u0440\u0446\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+256\" value=\"193\">\u0423\u0433\u0430\u043d\u0434\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+998\" value=\"194\">\u0423\u0437\u0431\u0435\u043a\u0438\u0441\u0442\u0430\u043d</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+598\" value=\"195\">\u0423\u0440\u0443\u0433\u0432\u0430\u0439</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+298\" value=\"196\">\u0424\u0430\u0440\u0435\u0440\u0441\u043a\u0438\u0435 \u043e\u0441\u0442\u0440\u043e\u0432\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+679\" value=\"197\">\u0424\u0438\u0434\u0436\u0438</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+63\" value=\"198\">\u0424\u0438\u043b\u0438\u043f\u043f\u0438\u043d\u044b</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+358\" value=\"199\">\u0424\u0438\u043d\u043b\u044f\u043d\u0434\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+500\" value=\"200\">\u0424\u043e\u043b\u043a\u043b\u0435\u043d\u0434\u0441\u043a\u0438\u0435 (\u041c\u0430\u043b\u044c\u0432\u0438\u043d\u0441\u043a\u0438\u0435) \u043e\u0441\u0442\u0440\u043e\u0432\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+33\" value=\"201\">\u0424\u0440\u0430\u043d\u0446\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+594\" value=\"202\">\u0424\u0440\u0430\u043d\u0446\u0443\u0437\u0441\u043a\u0430\u044f \u0413\u0432\u0438\u0430\u043d\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+689\" value=\"203\">\u0424\u0440\u0430\u043d\u0446\u0443\u0437\u0441\u043a\u0430\u044f \u041f\u043e\u043b\u0438\u043d\u0435\u0437\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+385\" value=\"204\">\u0425\u043e\u0440\u0432\u0430\u0442\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+236\" value=\"205\">\u0426\u0435\u043d\u0442\u0440\u0430\u043b\u044c\u043d\u043e\u0430\u0444\u0440\u0438\u043a\u0430\u043d\u0441\u043a\u0430\u044f \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0430 (\u0426\u0410\u0420)</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+235\" value=\"206\">\u0427\u0430\u0434</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+382\" value=\"207\">\u0427\u0435\u0440\u043d\u043e\u0433\u043e\u0440\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+420\" value=\"208\">\u0427\u0435\u0448\u0441\u043a\u0430\u044f \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+56\" value=\"209\">\u0427\u0438\u043b\u0438</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+41\" value=\"210\">\u0428\u0432\u0435\u0439\u0446\u0430\u0440\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+46\" value=\"211\">\u0428\u0432\u0435\u0446\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+94\" value=\"212\">\u0428\u0440\u0438-\u041b\u0430\u043d\u043a\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+593\" value=\"213\">\u042d\u043a\u0432\u0430\u0434\u043e\u0440</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+240\" value=\"214\">\u042d\u043a\u0432\u0430\u0442\u043e\u0440\u0438\u0430\u043b\u044c\u043d\u0430\u044f \u0413\u0432\u0438\u043d\u0435\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+503\" value=\"215\">\u042d\u043b\u044c-\u0421\u0430\u043b\u044c\u0432\u0430\u0434\u043e\u0440</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+291\" value=\"216\">\u042d\u0440\u0438\u0442\u0440\u0435\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+372\" value=\"217\">\u042d\u0441\u0442\u043e\u043d\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+251\" value=\"218\">\u042d\u0444\u0438\u043e\u043f\u0438\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+27\" value=\"219\">\u042e\u0436\u043d\u0430\u044f \u0410\u0444\u0440\u0438\u043a\u0430 (\u042e\u0410\u0420)</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+82\" value=\"220\">\u042e\u0436\u043d\u0430\u044f \u041a\u043e\u0440\u0435\u044f</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+1876\" value=\"221\">\u042f\u043c\u0430\u0439\u043a\u0430</option>\n"
				+ "    \t\t\t    \t\t\t    <option data-code=\"+81\" value=\"222\">\u042f\u043f\u043e\u043d\u0438\u044f</option>";

		// All three collections are cleared first, so calling this again does not duplicate
		// countries.
		this.countryIds.clear();
		this.countryNames.clear();
		this.countryCodes.clear();

		HtmlScanner scanner = new HtmlScanner(countryHtml);

		// Stays 0 when no option is marked selected, so the placeholder is then chosen.
		int selectedIndex = 0;
		int index = 0;

		while (scanner.hasNextOption()) {
			String code = scanner.attribute("data-code", "");
			String iValue = scanner.attribute("value", "");

			// Presence is tested with a null default because selected="" has an empty value; with
			// an empty default the two cases could not be told apart.
			boolean selected = scanner.attribute("selected", null) != null;
			String text = scanner.text();

			if (selected) {
				selectedIndex = index;
			}
			// Index here is the option's position and matches the list position, since every
			// option is added, including ones whose value does not parse.
			addCountry(text, StringUtils.parseInt(iValue, -1), code);

			index++;
		}

		return selectedIndex;
	}

	/**
	 * Показать код страны для поля Мобильный телефон и Рабочий телефон
	 */
	public void setPhoneCodeCaption(String code) {
		// A null code empties both country-code fields instead of showing "null".
		String value = StringUtils.orDefault(code, "");

		if (phoneCountryCodeEditText != null) {
			phoneCountryCodeEditText.setText(value);
		}
		if (jobPhoneCountryCodeEditText != null) {
			jobPhoneCountryCodeEditText.setText(value);
		}
	}

	/**
	 * Hides the soft keyboard for the given view, or for the focused view when none is given; with
	 * no focus at all it does nothing.
	 */
	public void hideSoftKeyboard(View currentFocus) {
		if (currentFocus == null) {
			currentFocus = getCurrentFocus();
		}
		if (currentFocus != null) {
			BaseActivity.hideKeyboard(this, currentFocus);
		}
	}

	/**
	 * Callback for GeoItemsTask results: item names in order, their ids keyed by name, and the
	 * position to select, or -1 for none.
	 */
	public interface OnItemsLoadedListener {
		public void onItemsLoaded(ArrayList<String> items, HashMap<String, Integer> itemIds, int selectedIndex);
	}

	/**
	 * Like populateCityList, but after selecting it may also start the city request. A Spinner
	 * does not report a selection that is already current, so when the old and new positions
	 * match, onProvinceSelected is called directly to load the next level anyway.
	 */
	public void populateProvinceList(ArrayList<String> names, HashMap<String, Integer> ids, int selectedIndex) {
		if ((names != null) && (names.size() != 0) && (ids != null) && (ids.size() != 0)) {
			if (provinceAdapter != null) {
				provinceNames.clear();
				provinceNames.addAll(names);

				provinceIds.clear();
				provinceIds.putAll(ids);

				provinceAdapter.notifyDataSetChanged();

				if (provinceLayout != null) {
					provinceLayout.setVisibility(View.VISIBLE);
				}
				if ((selectedIndex >= 0) && (provinceSpinner != null)) {
					int oldIndex = provinceSpinner.getSelectedItemPosition();

					provinceSpinner.setSelection(selectedIndex);
					// Without this call, a reloaded province list whose selected position matches
					// the previous one would leave the city row hidden.
					if (oldIndex == selectedIndex) {
						onProvinceSelected(selectedIndex);
					}
				}
				return;
			}
		} else {
			hideProvinceAndCity();
		}
		provinceNames.clear();
		provinceIds.clear();
	}

	/**
	 * Refills the region spinner in place and shows its row, or hides the region levels when the
	 * reply is empty. As with provinces, onRegionSelected is called directly when the chosen
	 * position equals the current one, because the spinner would not report it.
	 */
	public void populateRegionList(ArrayList<String> names, HashMap<String, Integer> ids, int selectedIndex) {
		if ((names != null) && (names.size() != 0) && (ids != null) && (ids.size() != 0)) {
			if (regionAdapter != null) {
				regionNames.clear();
				regionNames.addAll(names);

				regionIds.clear();
				regionIds.putAll(ids);

				regionAdapter.notifyDataSetChanged();

				if (regionLayout != null) {
					regionLayout.setVisibility(View.VISIBLE);
				}
				if ((selectedIndex >= 0) && (regionSpinner != null)) {
					int oldIndex = regionSpinner.getSelectedItemPosition();

					regionSpinner.setSelection(selectedIndex);
					if (oldIndex == selectedIndex) {
						onRegionSelected(selectedIndex);
					}
				}
				return;
			}
		} else {
			hideRegionAndBelow();
		}
		// Reached when the input is empty or the adapter does not exist yet; the lists are emptied
		// so the id getters return -1.
		regionNames.clear();
		regionIds.clear();
	}

	/**
	 * Shows server-side validation errors. Old messages are cleared first. Each tag with a
	 * registered view gets its message in that view, and the smallest registration index is
	 * tracked for scrolling. Messages for unknown tags are logged and joined for one toast.
	 * Example: errors for "password" and "foo" show the password error, scroll to it and only log
	 * "foo".
	 */
	public void showErrors(HashMap<String, String> errors) {
		clearErrors();

		if ((errors == null) || (errors.size() == 0)) return;

		StringBuilder otherErrors = new StringBuilder();
		int errCount = 0;
		int errIndex = -1;
		// The map is a HashMap, so entry order is unspecified; tracking the smallest registration
		// index, not the first entry seen, keeps the scroll target stable.
		for (Map.Entry<String, String> entry : errors.entrySet()) {
			if (entry == null) {
				continue;
			}

			// <String>tag;<String>message
			String tag = entry.getKey();
			String message = entry.getValue();

			if ((tag == null) || (message == null)) {
				continue;
			}

			// find index of field by tag
			int index = errorFieldTags.indexOf(tag);
			if (index >= 0) {
				View errView = errorViews.get(tag);

				if ((errIndex < 0) || (index < errIndex)) {
					errIndex = index;
				}
				setFieldError(errView, message);
			} else {
				Logger.debug(REGISTRATION_LOG_TAG, String.format("!!!not found view for tag=\"%s\" caption=\"%s\"", tag, message));

				// Empty messages for unknown tags are logged but neither joined nor counted.
				if (message.length() > 0) {
					if (otherErrors.length() > 0) {
						otherErrors.append("\r\n");
					}
					otherErrors.append(message);

					errCount++;
				}
			}
		}

		// scroll to the first error view
		if ((!focusErrorAt(errIndex)) && (otherErrors.length() > 0) && (errCount > 0)) {
			// Singular or plural heading chosen from the number of unknown-tag messages: one gives
			// "Ошибка", two or more give "Ошибки".
			String title = errCount == 1 ? "Ошибка" : "Ошибки";

			Toast.makeText(this, String.format("%s регистрации - %s", title, otherErrors.toString()), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Collects every view with a non-null tag, depth first with a parent listed before its
	 * children. Children of a tagged group are still visited, so nested inputs are not missed.
	 */
	public void collectTaggedViews(View v, ArrayList<View> outList) {
		if ((v == null) || (outList == null)) {
			return;
		}
		if (v.getTag() != null) {
			outList.add(v);
		}
		if ((v instanceof ViewGroup)) {
			ViewGroup group = (ViewGroup) v;
			int count = group.getChildCount();

			for (int i = 0; i < count; i++) {
				View v2 = group.getChildAt(i);

				collectTaggedViews(v2, outList);
			}
		}
	}

	/**
	 * Expands a two-digit year around the current one. Values of 100 or more are returned as is.
	 * With the current year written as C plus its last two digits r, a year up to r becomes C plus
	 * the year and a larger one becomes C minus 100 plus the year. With r = 25, 10 becomes C + 10
	 * and 60 becomes C - 40.
	 */
	public int expandTwoDigitYear(int year) {
		if (year >= 100) return year;

		int curYear = Calendar.getInstance().get(Calendar.YEAR);
		if (curYear < 100) {
			return year;
		}

		// Despite its name, century holds the last two digits of the current year, and curCentury
		// the year rounded down to a multiple of 100.
		int century = curYear % 100;
		int curCentury = curYear - century;

		if (year <= century) {
			return curCentury + year;
		}
		return curCentury - 100 + year;
	}

	/**
	 * City id from the visible city spinner, or -1; collectField leaves the city parameter out in
	 * that case.
	 */
	public int getCityId() {
		return getSpinnerSelectionId(this.cityLayout, this.citySpinner, this.cityNames, this.cityIds);
	}

	/**
	 * Screen width changes with orientation, so the left-column widths are recomputed from the new
	 * size.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		updateLayoutWidths();
	}

	/**
	 * Builds the whole screen in a fixed order. The scale is set before any styling. The first
	 * step is wired and shown and the form hidden. Labels, tags and error mappings are set up
	 * before the country spinner is given its default selection. The region, province and city
	 * spinners are wired last, and the error rows are hidden at the end.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_registration_layout);
		// Must come before every style call below, since they all read scale.
		scale = ViewUtils.getUiScale((int) DeviceScale.getTextScale());

		emailScrollView = findViewById(R.id.registrationEmailScrollView);
		// Scrollbars stay visible so users can see the step has more content.
		emailScrollView.setScrollbarFadingEnabled(false);

		emailTotalLayout = findViewById(R.id.registrationEmailTotalLayout);
		emailFirstStepLayout = findViewById(R.id.registrationEmailFirstStepLayout);
		emailEnterCaption = findViewById(R.id.registrationEmailEnterCaption);
		emailEditText2 = findViewById(R.id.registrationEmailEditText);
		emailNextButtonLayout = findViewById(R.id.registrationEmailNextBtnLayout);
		emailNextButton = findViewById(R.id.registrationEmailNextBtn);
		secondStepLayout = findViewById(R.id.registrationEmailSecondStepLayout);
		secondStepText = findViewById(R.id.registrationEmailSecondStepText);
		secondStepButtonsLayout = findViewById(R.id.registrationEmailSecondStepBtnsLayout);
		enterButton = findViewById(R.id.registrationEmailSecondStepBtnEnter);
		continueRegistrationButton = findViewById(R.id.registrationEmailSecondStepBtnContinueRegistration);
		// Checks the first-step e-mail. An empty value or an address that could not be built gives
		// a toast; otherwise a CheckEmailTask starts, and its result either shows the second step
		// or opens the form.
		emailNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String email = StringUtils.normalize(emailEditText2.getEditableText().toString());
				if (email != null && email.length() != 0) {

					// The same literal key string that buildRegistrationUrl hashes is passed as
					// the token key here.
					String checkUrl = buildEmailCheckUrl(email, "YOUR_SECURITY_KEY");

					if (checkUrl == null) {
						Toast.makeText(RegisterUserActivity.this, "Нет ссылки для проверки email", Toast.LENGTH_LONG).show();
						return;
					}

					final CheckEmailTask task = new CheckEmailTask(RegisterUserActivity.this, checkUrl);
					task.execute();
				} else {
					Toast.makeText(RegisterUserActivity.this, "Необходимо ввести email", Toast.LENGTH_LONG).show();
				}
			}
		});
		// Starts on the e-mail entry step with the second step hidden.
		showEmailExists(false, "");

		// Logging in with a known address stores just that e-mail and closes the screen.
		enterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				storeEmailAndExit();
			}
		});
		// "Register another" clears the typed e-mail and returns to the e-mail step; the full form
		// opens only after a new address passes the check.
		continueRegistrationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (emailEditText2 != null) {
					emailEditText2.setText("");
				}
				showEmailExists(false, "");
			}
		});
		styleButton(emailNextButton);
		styleButton(enterButton);
		styleButton(continueRegistrationButton);

		ViewUtils.applyFont(emailEnterCaption, this);
		ViewUtils.applyBoldFont(emailEnterCaption);
		emailEnterCaption.setTextColor(android.graphics.Color.BLACK);

		ViewUtils.applyFont(emailEditText2, this);
		ViewUtils.applyBoldFont(emailEditText2);

		ViewUtils.applyFont(secondStepText, this);
		ViewUtils.applyBoldFont(secondStepText);
		secondStepText.setTextColor(android.graphics.Color.BLACK);

		scrollView = findViewById(R.id.registrationScrollView);
		scrollView.setScrollbarFadingEnabled(false);
		// Only the e-mail step is visible at start; showRegistrationForm swaps the two scroll
		// views later.
		emailScrollView.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);

		// labels and caption
		emailLabel = findViewById(R.id.registrationEmailText);
		passwordLabel = findViewById(R.id.registrationPasswordText);
		repeatPasswordLabel = findViewById(R.id.registrationRepeatPasswordText);
		lastNameLabel = findViewById(R.id.registrationLastNameText);
		firstNameLabel = findViewById(R.id.registrationFirstNameText);
		patronymicLabel = findViewById(R.id.registrationPatronymicText);
		genderLabel = findViewById(R.id.registrationGenderText);
		countryLabel = findViewById(R.id.registrationCountryText);
		regionLabel = findViewById(R.id.registrationRegionText);
		provinceLabel = findViewById(R.id.registrationProvinceText);
		cityLabel = findViewById(R.id.registrationCityText);
		jobPhoneLabel = findViewById(R.id.registationJobPhoneText);
		phoneLabel = findViewById(R.id.registrationPhoneText);
		birthdayLabel = findViewById(R.id.registrationBirthdayText);
		caption = findViewById(R.id.registrationCaption);

		confidenceBox = findViewById(R.id.registrationConfidenceCheckBox);
		passwordInfoText = findViewById(R.id.registrationPasswordInfoText);
		emailInfoText = findViewById(R.id.registrationEmailInfoText);
		phoneCountryCaption = findViewById(R.id.registrationPhoneCountryCaptionTxt);
		phoneOperatorCaption = findViewById(R.id.registrationPhoneOperatorCaptionTxt);
		phoneNumberCaption = findViewById(R.id.registrationPhoneNumberCaptionTxt);
		jobPhoneCountryCaption = findViewById(R.id.registrationJobPhoneCountryCodeCaptionTxt);
		jobPhoneOperatorCaption = findViewById(R.id.registrationJobPhoneOperatorCodeCaptionTxt);
		jobPhoneNumberCaption = findViewById(R.id.registrationJobPhoneNumberCaptionTxt);
		jobPhoneAddNumberCaption = findViewById(R.id.registrationJobPhoneAddNumberCaptionTxt);
		birthdayInfoText = findViewById(R.id.registrationBirthdayInfoText);

		styleTextView(emailLabel);
		styleTextView(passwordLabel);
		styleTextView(repeatPasswordLabel);
		styleTextView(lastNameLabel);
		styleTextView(firstNameLabel);
		styleTextView(patronymicLabel);
		styleTextView(genderLabel);
		styleTextView(countryLabel);
		styleTextView(regionLabel);
		styleTextView(provinceLabel);
		styleTextView(cityLabel);
		styleTextView(jobPhoneLabel);
		styleTextView(phoneLabel);
		styleTextView(birthdayLabel);

		// The "+" signs in front of the phone code fields get the same style as the labels.
		styleTextView((TextView) findViewById(R.id.registrationJobPhoneCountryCodePlusTxt));
		styleTextView((TextView) findViewById(R.id.registrationJobPhonePlusCaptionTxt));
		styleTextView((TextView) findViewById(R.id.registrationPhoneCodePlusTxt));
		styleTextView((TextView) findViewById(R.id.registrationPhoneCodePlusTxtCaption));

		// Hints and phone part captions use the small 0.7 scale.
		styleTextView(passwordInfoText, true);
		styleTextView(emailInfoText, true);
		styleTextView(birthdayInfoText, true);
		styleTextView(phoneCountryCaption, true);
		styleTextView(phoneOperatorCaption, true);
		styleTextView(phoneNumberCaption, true);
		styleTextView(jobPhoneCountryCaption, true);
		styleTextView(jobPhoneOperatorCaption, true);
		styleTextView(jobPhoneNumberCaption, true);
		styleTextView(jobPhoneAddNumberCaption, true);

		emailVisibleBox = findViewById(R.id.registrationEmailVisibleCheckBox);
		// The tag is the POST parameter name; collectTaggedViews finds the box by this tag and
		// sends "on" when it is checked.
		emailVisibleBox.setTag("reg[email_ispublic]");
		phoneVisibleBox = findViewById(R.id.registrationPhoneVisibleCheckBox);
		phoneVisibleBox.setTag("reg[is_mobile_phone_visible]");

		// style check boxes
		styleCheckBox(emailVisibleBox);
		styleCheckBox(phoneVisibleBox);

		// layouts
		emailLayout = findViewById(R.id.registrationEmailLayout);
		passwordLayout = findViewById(R.id.registrationPasswordLayout);
		passwordRepeatLayout = findViewById(R.id.registrationPasswordRepeatLayout);
		firstNameLayout = findViewById(R.id.registrationFirstNameLayout);
		lastNameLayout = findViewById(R.id.registrationLastNameLayout);
		patronymicLayout = findViewById(R.id.registrationPatronymicLayout);
		genderLayout = findViewById(R.id.registrationGenderLayout);
		phoneLayout = findViewById(R.id.registrationPhoneLayout);
		jobPhoneLayout = findViewById(R.id.registrationJobPhoneLayout);
		birthdayLayout = findViewById(R.id.registrationBirthdayLayout);
		countryLayout = findViewById(R.id.registrationCountryLayout);
		regionLayout = findViewById(R.id.registrationRegionLayout);
		provinceLayout = findViewById(R.id.registrationProvinceLayout);
		cityLayout = findViewById(R.id.registrationCityLayout);

		// set captions
		caption.setLinkTextColor(Color.parseColor("#002880"));
		caption.setText(Html.fromHtml("Регистрируясь, я подтверждаю своё согласие<br>" +
					"с условиями <a href=\"https://service.example/agreement\">пользовательского соглашения</a>"));
		styleTextView(caption, true);
		caption.setMovementMethod(LinkMovementMethod.getInstance());

		// style
		ViewUtils.applyBoldFont(confidenceBox);
		confidenceBox.setLinkTextColor(Color.parseColor("#002880"));
		confidenceBox.setText(Html.fromHtml(String.format("Регистрируясь, я подтверждаю своё согласие<br>" +
				"с условиями <a href=\"%s\">конфиденциальности</a>", "https://company.example/privacy")));
		// The consent box starts unchecked and visible, so isConfidenceUnchecked blocks submission
		// until it is ticked.
		confidenceBox.setChecked(false);
		styleTextView(confidenceBox, true);
		confidenceBox.setVisibility(View.VISIBLE);
		// With LinkMovementMethod, tapping the link opens it; tapping elsewhere on the text still
		// toggles the box.
		confidenceBox.setMovementMethod(LinkMovementMethod.getInstance());


		passwordInfoText.setText("Пароль может содержать только латинские буквы, цифры, знак подчеркивания и дефис," +
				"его длина должна быть от 8 до 20 символов.");
		emailInfoText.setText("E-mail одновременно будет являться логином для входа. После регистрации" +
				" вам придет проверочное письмо,необходимо будет пройти по ссылке в этом письме.");
		birthdayInfoText.setText("Дата рождения будет всегда скрыта от всех и будет использоваться для " +
				"дополнительной проверки ответственных операций.");


		// input tags
		emailEditText = findViewById(R.id.registrationEmailValue);
		// Each tag is both the search key for collectTaggedViews and the POST parameter name, so a
		// tag must match what the server expects.
		emailEditText.setTag("reg[email]");
		passwordEditText = findViewById(R.id.registrationPasswordlValue);
		passwordEditText.setTag("reg[password]");
		repeatPasswordEditText = findViewById(R.id.registrationRepeatPasswordValue);
		repeatPasswordEditText.setTag("reg[password2]");
		firstNameEditText = findViewById(R.id.registrationFirstNameValue);
		firstNameEditText.setTag("reg[name]");
		lastNameEditText = findViewById(R.id.registrationLastNameValue);
		lastNameEditText.setTag("reg[familia]");
		patronymicEditText = findViewById(R.id.registrationPatronymicValue);
		patronymicEditText.setTag("reg[otchestvo]");
		phoneCountryCodeEditText = findViewById(R.id.registrationPhoneCountryCodeValue);
		phoneCountryCodeEditText.setTag("reg[mobile_phone_country]");
		phoneOperatorCodeEditText = findViewById(R.id.registrationPhoneOperatorCodeValue);
		phoneOperatorCodeEditText.setTag("reg[mobile_phone_sity]");
		phoneNumberEditText = findViewById(R.id.registrationPhoneNumberValue);
		phoneNumberEditText.setTag("reg[mobile_phone_phone]");
		birthdayEditText = findViewById(R.id.registrationBirthdayValue);
		// The birthday uses a marker tag instead of a parameter name; collectField expands it into
		// reg[birth_day], reg[birth_month] and reg[birth_year].
		birthdayEditText.setTag("BIRTHDAY_VALUE");
		jobPhoneCountryCodeEditText = findViewById(R.id.registrationJobPhoneCountryCodeValue);
		jobPhoneCountryCodeEditText.setTag("reg[work_phone_country]");
		jobPhoneOperatorCodeEditText = findViewById(R.id.registrationJobPhoneOperatorCodeValue);
		jobPhoneOperatorCodeEditText.setTag("reg[work_phone_sity]");
		jobPhoneNumberEditText = findViewById(R.id.registrationJobPhoneNumberValue);
		jobPhoneNumberEditText.setTag("reg[work_phone_phone]");
		jobPhoneAddNumberEditText = findViewById(R.id.registrationJobPhoneAddNumberValue);
		jobPhoneAddNumberEditText.setTag("reg[work_phone_additional]");


		styleEditText(emailEditText);
		styleEditText(passwordEditText);
		styleEditText(repeatPasswordEditText);
		styleEditText(firstNameEditText);
		styleEditText(lastNameEditText);
		styleEditText(patronymicEditText);
		styleEditText(phoneCountryCodeEditText);
		styleEditText(phoneOperatorCodeEditText);
		styleEditText(phoneNumberEditText);
		styleEditText(jobPhoneCountryCodeEditText);
		styleEditText(jobPhoneOperatorCodeEditText);
		styleEditText(jobPhoneNumberEditText);
		styleEditText(jobPhoneAddNumberEditText);
		styleEditText(birthdayEditText);


		// error field mapping
		registerErrorView("email", (TextView) findViewById(R.id.registrationWrongEmailText));
		registerErrorView("password", (TextView) findViewById(R.id.registrationWrongPasswordText));
		registerErrorView("password2", (TextView) findViewById(R.id.registrationWrongPasswordRepeatText));
		registerErrorView("name", (TextView) findViewById(R.id.registrationWrongFirstNameText));
		registerErrorView("familia", (TextView) findViewById(R.id.registrationWrongLastNameText));
		registerErrorView("otchestvo", (TextView) findViewById(R.id.registrationWrongPatronymicText));
		registerErrorView("mobile_phone_country", (TextView) findViewById(R.id.registrationWrongPhoneText));
		registerErrorView("mobile_phone_sity", (TextView) findViewById(R.id.registrationWrongPhoneText));
		registerErrorView("mobile_phone_phone", (TextView) findViewById(R.id.registrationWrongPhoneText));
		registerErrorView("mobile_phone", (TextView) findViewById(R.id.registrationWrongPhoneText));
		registerErrorView("birthday", (TextView) findViewById(R.id.registrationWrongBirthdayText));
		registerErrorView("birth_day", (TextView) findViewById(R.id.registrationWrongBirthdayText));
		registerErrorView("birth_month", (TextView) findViewById(R.id.registrationWrongBirthdayText));
		registerErrorView("birth_year", (TextView) findViewById(R.id.registrationWrongBirthdayText));
		registerErrorView("work_phone_country", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
		registerErrorView("work_phone_sity", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
		registerErrorView("work_phone_phone", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
		registerErrorView("work_phone_additional", (TextView) findViewById(R.id.registrationWrongJobPhoneText));
		registerErrorView("sex", (TextView) findViewById(R.id.registrationWrongGenderText));
		registerErrorView("country", (TextView) findViewById(R.id.registrationWrongCountryText));
		registerErrorView("region", (TextView) findViewById(R.id.registrationWrongRegionText));
		registerErrorView("region_part", (TextView) findViewById(R.id.registrationWrongProvinceText));
		registerErrorView("sity", (TextView) findViewById(R.id.registrationWrongCityText));

		// Field widths follow the expected digit counts: 4 for codes and the extension, 10 for the
		// number itself. Only the last field in each row has no right margin.
		alignInputWidth(jobPhoneCountryCodeEditText, jobPhoneCountryCaption, 4, false);
		alignInputWidth(jobPhoneOperatorCodeEditText, jobPhoneOperatorCaption, 4, false);
		alignInputWidth(jobPhoneNumberEditText, jobPhoneNumberCaption, 10, false);
		alignInputWidth(jobPhoneAddNumberEditText, jobPhoneAddNumberCaption, 4, true);

		alignInputWidth(phoneCountryCodeEditText, phoneCountryCaption, 4, false);
		alignInputWidth(phoneOperatorCodeEditText, phoneOperatorCaption, 4, false);
		alignInputWidth(phoneNumberEditText, phoneNumberCaption, 10, true);


		// Left-hand column of each form row; updateLayoutWidths sizes all of them to one third of
		// the screen.
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailInfoLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationPasswordLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationPasswordInfoLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationRepeatPasswordLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationFirstNameLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationLastNameLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationPatronymicLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationGenderLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationCountryLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationRegionLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationProvinceLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationCityLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationJobPhoneLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationPhoneLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationEmailPhoneVisibleLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationBirthdayLeftLayout));
		leftLayouts.add((LinearLayout) findViewById(R.id.registrationBirthdayInfoLeftLayout));


		// make registration button styled
		Button registrationBtn = findViewById(R.id.registrationBtn);
		registrationBtn.setAllCaps(false);
		registrationBtn.setTextColor(Color.parseColor("#FFFFFF"));
		Drawable dr = ResourceUtils.loadDrawable(this, R.drawable.dialog_btn_rounded);
		if (dr != null) {
			DrawableHelper.setBackground(registrationBtn, dr);
			ViewUtils.applyTextScale(registrationBtn, scale);
			Drawable draw = registrationBtn.getBackground().getConstantState().newDrawable();
			draw = draw.mutate();
			((GradientDrawable) draw).setColor(Color.parseColor("#00B955"));
			DrawableHelper.setBackground(registrationBtn, draw);
		}
		int padding = ViewUtils.dpToPx(20, this);
		registrationBtn.setPadding(padding, 0, padding, 0);
		registrationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Order on submit: consent check, then the address (an empty one silently aborts),
				// then the parameters are collected and RegisterTask sends them with the overlay
				// shown.
				if (isConfidenceUnchecked()) {
					Toast.makeText(RegisterUserActivity.this, "Необходимо принять условия конфиденциальности!", Toast.LENGTH_LONG).show();
					return;
				}

				String registrationUrl = buildRegistrationUrl();
				if ((registrationUrl == null) || (registrationUrl.length() == 0)) {
					return;
				}
				// Parameters are read from the views at click time, so later edits do not change a
				// request already sent.
				HashMap<String, String> postParams = collectFormParams();
				RegisterTask regTask = new RegisterTask(RegisterUserActivity.this, registrationUrl, postParams);
				regTask.execute(new Void[0]);
			}
		});


		// The placeholder comes first and is selected at start; collectField maps it to an empty
		// sex value.
		genderNames.clear();
		genderNames.add("Не выбрано");
		genderNames.add("Мужской");
		genderNames.add("Женский");
		// Both views returned by the adapter are forced to a white background, the app font and
		// the text scale; drop-down rows also get 5dp top and bottom padding.
		ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				this.genderNames) {
			// for item text
			public View getDropDownView(int position, View convertView, ViewGroup parent) { View view =
					super.getDropDownView(position, convertView, parent); if (view == null) return convertView;
				TextView tv = (TextView) view; view.setBackgroundColor(Color.WHITE); int padding = ViewUtils
						.dpToPx(5, RegisterUserActivity.this); ViewUtils.applyFont(tv, RegisterUserActivity.this);
				tv.setPadding(0, padding, tv.getPaddingRight(), padding);
				ViewUtils.applyTextScale(tv, scale);
				return view;
			}

			// for active box view
			public View getView(int position, View convertView, ViewGroup parent) { View view =
					super.getView(position, convertView, parent); if (view == null) return convertView; TextView tv =
					(TextView) view; view.setBackgroundColor(Color.WHITE); ViewUtils.applyFont(tv,
					RegisterUserActivity.this); ViewUtils.applyTextScale(tv, scale); return tv;
			}
		};


		genderSpinner = (Spinner) findViewById(R.id.registrationGenderSpinner);
		genderSpinner.setTag("reg[sex]");
		genderSpinner.setAdapter(genderAdapter);
		genderSpinner.setSelection(0);
		// Gender choices need no follow-up work; the value is read from the spinner on submit.
		genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int selectedIndex, long id) {
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The country list must be loaded before countryAdapter is created on it. The lower levels
		// are hidden so their ids read -1 until data arrives.
		int defaultCountryIndex = loadCountryList();
		hideRegionAndBelow();

		// Country rows may wrap onto several lines (single-line and ellipsizing are turned off) so
		// long names are shown in full.
		countryAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, this.countryNames) {
			// for item text
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);

				if (view == null) return convertView;

				TextView tv = (TextView) view;

				view.setBackgroundColor(Color.WHITE);

				tv.setEllipsize(null);
				tv.setSingleLine(false);

				int padding = ViewUtils.dpToPx(5, RegisterUserActivity.this);
				ViewUtils.applyFont(tv, RegisterUserActivity.this);
				tv.setPadding(0, padding, tv.getPaddingRight(), padding);
				ViewUtils.applyTextScale(tv, scale);
				return view;
			}

			// for active box view
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				if (view == null) return convertView;

				TextView tv = (TextView) view;

				view.setBackgroundColor(Color.WHITE);
				tv.setEllipsize(null);
				ViewUtils.applyFont(tv, RegisterUserActivity.this);
				ViewUtils.applyTextScale(tv, scale);
				return tv;
			}

			// Every row, the placeholder included, can be selected; selecting the placeholder
			// hides the lower levels and sends no request.
			@Override
			public boolean isEnabled(int position) {
				return true;
			}
		};

		countrySpinner = (Spinner) findViewById(R.id.registrationCountrySpinner);
		countrySpinner.setTag("reg[country]");
		countrySpinner.setAdapter(countryAdapter);
		// Positions below zero are ignored; every real pick goes to onCountrySelected, which
		// starts the region chain.
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int selectedIndex, long id) {
				if (selectedIndex >= 0) {
					onCountrySelected(selectedIndex);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Set after the listener so the default country goes through onCountrySelected and its
		// regions are requested without user action.
		countrySpinner.setSelection(defaultCountryIndex);

		// Region rows wrap like the country rows; the adapter is backed by the regionNames list
		// that populateRegionList refills.
		regionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.regionNames)
		{
			// for item text
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				if (view == null) return convertView;
				TextView tv = (TextView) view;

				view.setBackgroundColor(Color.WHITE);
				tv.setEllipsize(null);
				tv.setSingleLine(false);

				int padding = ViewUtils.dpToPx(5, RegisterUserActivity.this);
				ViewUtils.applyFont(tv, RegisterUserActivity.this);
				tv.setPadding(0, padding, tv.getPaddingRight(), padding);
				ViewUtils.applyTextScale(tv, scale);
				return view;
			}

			// for active box view
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				if (view == null) return convertView;
				TextView tv = (TextView) view;

				view.setBackgroundColor(Color.WHITE);
				tv.setEllipsize(null);
				tv.setSingleLine(false);
				ViewUtils.applyFont(tv, RegisterUserActivity.this);
				ViewUtils.applyTextScale(tv, scale);
				return tv;
			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}
		};
		regionSpinner = (Spinner) findViewById(R.id.registrationRegionSpinner);
		regionSpinner.setTag("reg[region]");

		regionSpinner.setAdapter(regionAdapter);
		// A region pick starts either the province request or, for countries other than id 2, the
		// city request.
		regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int selectedIndex, long id) {
				if (selectedIndex >= 0) {
					onRegionSelected(selectedIndex);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Province adapter over provinceNames, styled the same way as the region adapter.
		provinceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				this.provinceNames) {
			// for item text
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				if (view == null) return convertView;
				TextView _textView = (TextView) view;

				view.setBackgroundColor(Color.WHITE);
				_textView.setEllipsize(null);
				_textView.setSingleLine(false);
				int padding = ViewUtils.dpToPx(5, RegisterUserActivity.this);
				ViewUtils.applyFont(_textView, RegisterUserActivity.this);
				_textView.setPadding(0, padding, _textView.getPaddingRight(), padding);
				ViewUtils.applyTextScale(_textView, scale);
				return view;
			}

			// for active box view
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				if (view == null) return convertView;
				TextView _textView = (TextView) view;

				view.setBackgroundColor(Color.WHITE);
				_textView.setEllipsize(null);
				_textView.setSingleLine(false);
				ViewUtils.applyFont(_textView, RegisterUserActivity.this);
				ViewUtils.applyTextScale(_textView, scale);
				return _textView;
			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}
		};
		provinceSpinner = (Spinner) findViewById(R.id.registrationProvinceSpinner);
		provinceSpinner.setTag("reg[region_part]");

		provinceSpinner.setAdapter(provinceAdapter);
		// A province pick starts the city request in onProvinceSelected.
		provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int selectedIndex, long id) {
				if (selectedIndex >= 0) {
					onProvinceSelected(selectedIndex);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// City adapter over cityNames; its closed view does not turn off single-line mode, unlike
		// the region and province ones.
		cityAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, this.cityNames) {
			// for item text
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				if (view == null) return convertView;
				TextView _textView = (TextView) view;
				view.setBackgroundColor(Color.WHITE);
				_textView.setEllipsize(null);
				_textView.setSingleLine(false);
				int padding = ViewUtils.dpToPx(5, RegisterUserActivity.this);
				ViewUtils.applyFont(_textView, RegisterUserActivity.this);
				_textView.setPadding(0, padding, _textView.getPaddingRight(), padding);
				ViewUtils.applyTextScale(_textView, scale);
				return view;
			}

			// for active box view
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				if (view == null) return convertView;
				TextView _textView = (TextView) view;
				view.setBackgroundColor(Color.WHITE);
				_textView.setEllipsize(null);
				ViewUtils.applyFont(_textView, RegisterUserActivity.this);
				ViewUtils.applyTextScale(_textView, scale);

				return _textView;
			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}
		};
		// The city spinner has no selection listener because nothing depends on the city choice
		// until submission.
		this.citySpinner = (Spinner) findViewById(R.id.registrationCitySpinner);
		this.citySpinner.setTag("reg[sity]");
		this.citySpinner.setAdapter(this.cityAdapter);

		// Hides every error row at start, since registerErrorView only styles the views.
		clearErrors();

		// Sets the left column widths from the current screen once; later changes come through
		// onConfigurationChanged.
		updateLayoutWidths();
		setupActionBar();
	}

	/**
	 * Up finishes the screen; every item, including ones not handled here, is reported as
	 * consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		}

		return true;
	}

	/**
	 * The overlay is dropped before the activity pauses so the popup does not stay attached to a
	 * window that is leaving.
	 */
	@Override
	public void onPause() {
		showLoadingOverlay(false);
		super.onPause();
	}

	@Override
	public void onStop() {
		showLoadingOverlay(false);
		super.onStop();
	}

	/**
	 * Country id from the visible country spinner; the placeholder's empty value gives -1.
	 */
	public int getCountryId() {
		return getSpinnerSelectionId(this.countryLayout, this.countrySpinner, this.countryNames, this.countryIds);
	}

	public int getRegionId() {
		return getSpinnerSelectionId(this.regionLayout, this.regionSpinner, this.regionNames, this.regionIds);
	}

	public int getProvinceId() {
		return getSpinnerSelectionId(this.provinceLayout, this.provinceSpinner, this.provinceNames, this.provinceIds);
	}

	/**
	 * Looks up the spinner's selected text in the id map. Returns -1 for a null layout or spinner,
	 * empty lists, no selection or a name that is not in the map.
	 */
	public int getSpinnerSelectionId(LinearLayout layout, Spinner spinner, ArrayList<String> itemNames, HashMap<String, Integer> itemIds) {
		// A hidden level reports -1, so a selection left over from an earlier
		// parent choice is not sent.
		if ((layout == null) || (layout.getVisibility() == View.GONE)) {
			return -1;
		}
		if (spinner == null) return -1;

		if ((itemNames.size() == 0) || (itemIds.size() == 0)) {
			return -1;
		}

		Object objSelected = spinner.getSelectedItem();
		if (objSelected == null) return -1;

		String selectedName = objSelected.toString();

		// Lookup is by display text, not position, so two entries with the same name share
		// whichever id was stored last.
		Integer id = itemIds.get(selectedName);
		if (id == null) {
			return -1;
		}
		return id;
	}

	/**
	 * Selected item's text, or null when there is no spinner or no selection.
	 */
	public String getSpinnerText(Spinner spinner) {
		if (spinner == null) return null;

		Object obj = spinner.getSelectedItem();
		if (obj == null) return null;

		return obj.toString();
	}

	/**
	 * Raw field text, or null when the view or its Editable is null; callers normalize it
	 * themselves.
	 */
	public String getEditTextValue(EditText edit) {
		if (edit == null) {
			return null;
		}
		Editable editable = edit.getText();

		return editable == null ? null : editable.toString();
	}

	/**
	 * Builds the POST parameters from every tagged view inside the form scroll view, so the
	 * first-step e-mail field is never included. If two views share a tag, the later one in
	 * traversal order wins.
	 */
	public HashMap<String, String> collectFormParams() {
		HashMap<String, String> result = new HashMap<>();

		ArrayList<View> tagViews = new ArrayList<>();

		if (scrollView != null) {
			collectTaggedViews(scrollView, tagViews);
		}
		for (int iView = 0; iView < tagViews.size(); iView++) {
			View v = tagViews.get(iView);
			// Tags are non-null here because collectTaggedViews only keeps views that have one.
			String tag = v.getTag().toString();

			collectField(v, tag, result);
		}

		return result;
	}

	/**
	 * Empties every error view and hides its parent row. Views shared by several tags appear more
	 * than once in the values and are simply cleared again.
	 */
	public void clearErrors() {
		if (errorViews.size() == 0) return;

		Iterator<View> itor = errorViews.values().iterator();
		while (itor.hasNext()) {
			View v = itor.next();
			if (v == null) {
				continue;
			}

			if ((v instanceof TextView)) {
				((TextView) v).setText("");
			}

			ViewParent parent = v.getParent();
			if ((parent != null) && ((parent instanceof LinearLayout))) {
				LinearLayout layout = (LinearLayout) parent;

				layout.setVisibility(View.GONE);
			}
		}
	}

	//######################################################################################
	// CheckEmailTask
	//######################################################################################
	public static class CheckEmailTask extends AsyncBaseTask {
		/**
		 * Activity the results go back to; isActive checks it through BaseActivity before any
		 * access.
		 */
		private RegisterUserActivity activity;
		private String url;
		/**
		 * Empty means success; any text here is shown as a toast instead of changing steps.
		 */
		private String errorMessage = "";
		/**
		 * Name of the site reported for an existing user; "mobile" and "desktop" are blanked in
		 * doInBackground so no site suffix is shown for them.
		 */
		private String siteOnlineValue = "";
		private boolean siteOnline = false;
		/**
		 * True only when the reply holds a "user" object; decides between the second step and the
		 * form.
		 */
		private boolean userCreated = false;
		private String responseBody = null;

		public CheckEmailTask(RegisterUserActivity _activity, String _url) {
			this.activity = _activity;
			this.url = _url;
		}

		/**
		 * Reads the check reply. A non-empty "error" field or a missing "user" object returns
		 * false without setting errorMessage, so onPostExecute still opens the form for a new
		 * address. Only unreadable JSON sets the format error message.
		 */
		private boolean parseCheckResponse(String responseBody) {
			boolean result = false;
			try {
				JSONObject json = new JSONObject(responseBody);

				// check error field
				String sError = JsonUtils.optString(json, "error", "");
				if (sError.length() > 0) {
					return false;
				}
				Object objUser = JsonUtils.optJSONObject(json, "user", null);

				if (objUser != null) {
					userCreated = true;
					errorMessage = "";
					siteOnlineValue = JsonUtils.optString(json, "site_online", "");
					result = true;
					// siteOnline records whether the reply named any site at all; the value itself
					// may be blanked later.
					if (siteOnlineValue.length() > 0) {
						siteOnline = true;
					}
				} else {
					result = false;
				}
			} catch (Exception jex) {
				Logger.logException(jex);
				errorMessage = "Ошибка - неправильный формат ответа";
				result = false;
			}
			return result;
		}

		/**
		 * True while the owning activity is alive; every step checks it before touching the
		 * activity.
		 */
		@Override
		public boolean isActive() {
			return BaseActivity.isActivityAlive(activity);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A dead activity skips the request entirely, and onPostExecute then does nothing for
			// the same reason.
			if (!isActive()) {
				return null;
			}

			int responseCode = 0;
			HttpURLConnection connection = null;

			try {
				URL oURL = new URL(url);

				connection = (HttpURLConnection) oURL.openConnection();

				ConnectionUtils.configure(connection);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("charset", "utf-8");
				connection.setUseCaches(false);

				responseCode = connection.getResponseCode();
				// Any status other than 200 is an error with its code in the message; the body is
				// not read.
				if (responseCode != 200) {
					errorMessage = "Ошибка - неправильный код ответа = " + String.valueOf(responseCode);
					Logger.warn(REGISTRATION_LOG_TAG, "checkemail responseCode error=" + errorMessage + " url=" + url);
					Logger.logConnectionError(connection);
					return null;
				} else {
					responseBody = StringUtils.readStream(connection.getInputStream());

					// A false parse is logged, but errorMessage is only set when the JSON itself
					// was unreadable.
					if (!parseCheckResponse(responseBody)) {
						Logger.warn(REGISTRATION_LOG_TAG, String.format("checkemail Error wrong response - post url=%s e=%s resp=%s",
								url, errorMessage, StringUtils.orDefault(responseBody, "(null)")));
						Logger.logConnectionError(connection);
						return null;
					}
					// Case-insensitive: "Mobile" or "DESKTOP" are blanked too, so the second-step
					// text has no site suffix for them.
					if (siteOnline && (siteOnlineValue.toLowerCase().equals("mobile") ||
									siteOnlineValue.toLowerCase().equals("desktop"))) {
						siteOnlineValue = "";
					}
				}
			} catch (IOException ioe) {
				Logger.logException(ioe);
				Logger.error(REGISTRATION_LOG_TAG, String.format("Error checkemail - url=%s resp=%s", url,
						StringUtils.orDefault(responseBody, "(null)")), ioe);
				errorMessage = "Ошибка";
				// The suffix text is passed through AccountHelper.formatSuffix before being
				// appended to the error.
				errorMessage = errorMessage + AccountHelper.formatSuffix(" - не удалось сделать запрос на сервер");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isActive()) {
				return;
			}
			activity.showLoadingOverlay(false);
			activity.hideKeyboardQuietly();

			if (errorMessage.length() > 0) {
				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
			} else {
				// An existing user leads to the second step; in every other case without an error
				// the full form opens with the typed e-mail carried over.
				if (userCreated) {
					activity.showEmailExists(true, siteOnlineValue);
				} else {
					activity.showRegistrationForm(false);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			errorMessage = "";
			siteOnlineValue = "";
			siteOnline = false;
			userCreated = false;

			if (isActive()) {
				activity.showLoadingOverlay(true);
			}
		}
	}


	public static class RegisterTask extends AsyncBaseTask {
		/**
		 * Activity that receives the outcome; checked through isActive before use.
		 */
		private RegisterUserActivity activity;

		private String url;
		private String errorMessage = "";
		private String paramsText = "";
		/**
		 * True only when the reply's "result" field reads "true" in any letter case.
		 */
		private boolean success = false;
		/**
		 * Parameters from collectFormParams, used as-is for the request body.
		 */
		private HashMap<String, String> params = null;
		/**
		 * Per-field messages from the reply's "errors" object, keyed by the same names
		 * registerErrorView uses.
		 */
		private HashMap<String, String> fieldErrors = new HashMap<>();

		public RegisterTask(RegisterUserActivity _activity, String _url, HashMap<String, String> _params) {
			this.activity = _activity;
			this.url = _url;
			this.params = _params;
			// only the parameter names are logged, values may contain passwords
			this.paramsText = params.keySet().toString();
		}

		/**
		 * Reads the registration reply. A "result" of "true", in any case, marks success.
		 * Otherwise each string entry of "errors" is copied into fieldErrors. Returns true
		 * whenever the JSON could be parsed, whether or not it signals success.
		 */
		private boolean parseRegisterResponse(String responseBody) {
			this.success = false;
			this.fieldErrors.clear();

			try {
				JSONObject json = new JSONObject(responseBody);
				// A missing "result" field defaults to "", which counts as failure.
				String sResult = JsonUtils.optString(json, "result", "").toLowerCase();
				if (sResult.equals("true")) {
					this.success = true;
				} else {
					JSONObject objErrors = JsonUtils.optJSONObject(json, "errors", null);
					if (objErrors != null) {
						Iterator<String> keys = objErrors.keys();

						while (keys.hasNext()) {
							String key = keys.next();
							// Null keys and entries without a string value are skipped, so only
							// usable messages reach showErrors.
							if (key == null) continue;
							String value = JsonUtils.optString(objErrors, key, null);
							if (value == null) continue;
							fieldErrors.put(key, value);
						}
					}
				}
				return true;
			} catch (Exception ex) {
				Logger.logException(ex);
				return false;
			}
		}

		@Override
		public boolean isActive() {
			return BaseActivity.isActivityAlive(this.activity);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Skips the network call when the activity is gone; onPostExecute then returns early
			// too.
			if (!isActive()) {
				return null;
			}

			int responseCode = 0;
			HttpURLConnection connection = null;

			try {
				URL obURL = new URL(this.url);

				connection = (HttpURLConnection) obURL.openConnection();

				ConnectionUtils.configure(connection);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");

				StringBuilder sbParams = new StringBuilder();
				int i = 0;
				// Builds an x-www-form-urlencoded body. Keys are written as they are and values
				// are URL-encoded as UTF-8: "reg[name]" with "A B" becomes "reg[name]=A+B".
				// Entries come in HashMap order, which the format does not depend on.
				for (Map.Entry<String, String> entry : this.params.entrySet()) {
					// The counter only marks the first entry so "&" is written between pairs and
					// never in front.
					if (i == 0) {
						i++;
					} else {
						sbParams.append("&");
					}
					sbParams.append(entry.getKey());
					sbParams.append("=");
					String value = entry.getValue();
					sbParams.append(value != null ? URLEncoder.encode(value, "UTF-8") : value);

				}
				byte[] bParams = StringUtils.toBytes(sbParams.toString());

				int postDataLength = bParams.length;

				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("charset", "utf-8");
				// Content-Length is the byte count of the encoded body, not its character count.
				connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
				connection.setUseCaches(false);

				// The body is written once, flushed and closed before the response is read.
				DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

				dos.write(bParams);
				dos.flush();
				dos.close();

				// The status is kept for logging only; any reply whose body can be read is parsed
				// the same way.
				responseCode = connection.getResponseCode();

				String responseBody = StringUtils.readStream(connection.getInputStream());
				// An empty body counts as a failure with its own message, separate from a format
				// error.
				if ((responseBody == null) || (responseBody.length() == 0)) {
					errorMessage = "Не удалось получить ответ";
					Logger.warn(REGISTRATION_LOG_TAG, String.format("error no response, code=%s, url=%s, params=%s", new Object[]{Integer.valueOf(responseCode),
							this.url, this.paramsText}));
					Logger.logConnectionError(connection);
					return null;
				} else if (!parseRegisterResponse(responseBody)) {
					errorMessage = "Неправильный формат ответа";

					Logger.warn(REGISTRATION_LOG_TAG, String.format("error parsing response url=%s, params=%s, response=%s", new Object[]{this.url,
							this.paramsText, responseBody}));
					Logger.logConnectionError(connection);
					return null;
				}
			} catch (IOException ioe) {
				Logger.logException(ioe);
				Logger.error(REGISTRATION_LOG_TAG, String.format("exception sending register params url=%s params=%s", new Object[]{this.url, this.paramsText}), ioe);
				errorMessage = "Ошибка отправки";
				errorMessage = errorMessage + AccountHelper.formatSuffix(" - не удалось сделать запрос на сервер");
			} finally {
				// The connection is released on every path, including errors and early returns.
				if (connection != null) connection.disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isActive()) return;
			activity.showLoadingOverlay(false);
			if (errorMessage.length() == 0) {
				if ((!success) || (fieldErrors.size() != 0)) {
					// With a failed result and no field errors the map is empty, so showErrors
					// only clears earlier messages.
					activity.showErrors(fieldErrors);
				} else {
					activity.storeLoginPasswordAndExit();
				}
			} else {
				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			errorMessage = "";
			fieldErrors.clear();
			success = false;
			if (isActive())
				activity.showLoadingOverlay(true);
		}
	}

	//######################################################################################
	// GeographicItemsTask
	//######################################################################################
	public class GeoItemsTask extends AsyncBaseTask {
		private String url = null;
		/**
		 * Set in onPreExecute and cleared only once a select element is found, so a failed request
		 * never calls the listener and the lower levels stay as the caller left them.
		 */
		private boolean cancelled = false;
		/**
		 * Names in option order; each is the key for its id in itemIds.
		 */
		private ArrayList<String> items = new ArrayList<>();
		private HashMap<String, Integer> itemIds = new HashMap<>();
		/**
		 * Starts at -1; the first option with an empty value sets it, and an option marked
		 * selected overrides that.
		 */
		private int selectedIndex = -1;
		/**
		 * Receives the parsed lists; set by the selection handler that started the request.
		 */
		private RegisterUserActivity.OnItemsLoadedListener listener;

		public GeoItemsTask(String _url, RegisterUserActivity.OnItemsLoadedListener _listener) {
			this.url = _url;
			this.listener = _listener;
		}

		@Override
		public boolean isActive() {
			// Checks the outer activity, as this is an inner class tied to one activity instance.
			return BaseActivity.isActivityAlive(RegisterUserActivity.this);
		}

		@Override
		protected Void doInBackground(Void... params) {
			int responseCode = 0;
			HttpURLConnection connection = null;

			try {
				URL obURL = new URL(url);

				connection = (HttpURLConnection) obURL.openConnection();

				ConnectionUtils.configure(connection);
				// Redirects are not followed, so a redirect reply is not 200 and is treated as a
				// failure.
				connection.setInstanceFollowRedirects(false);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("charset", "utf-8");
				connection.setUseCaches(false);

				responseCode = connection.getResponseCode();
				if (responseCode != 200) {
					Logger.warn(REGISTRATION_LOG_TAG, String.format("getGeographicItemsTask responseCode error=%s url=%s",
							"Неправильный код ответа = " + String.valueOf(responseCode), this.url));
					Logger.logConnectionError(connection);
					return null;
				}
				String responseBody = StringUtils.readStream(connection.getInputStream());
				// An empty reply stops with cancelled still true, so no list is changed.
				if (responseBody.length() == 0) {
					Logger.warn(REGISTRATION_LOG_TAG, String.format("empty server response url=%s", new Object[]{this.url}));
					return null;
				}
				// Only the first select element of the page is parsed; a page without one is
				// treated as no data.
				String selectHtml = HtmlScanner.extractElement(responseBody, "select", "");
				if (selectHtml.length() == 0) {
					return null;
				}
				this.cancelled = false;

				HtmlScanner scanner = new HtmlScanner(selectHtml);

				int iOption = 0;

				// Example: options (value "", text "Choose") and (value "12", text "X", selected)
				// give items [Choose, X], ids Choose=0 and X=12, and selectedIndex 1.
				while (scanner.hasNextOption()) {
					String sValue = scanner.attribute("value", null);
					boolean selected = scanner.attribute("selected", null) != null;
					String sText = scanner.text();
					if (sValue == null) continue;
					// An empty value stands for the placeholder; it gets id 0, which collectField
					// sends as an empty parameter, and becomes the default selection.
					if (sValue.length() == 0) {
						sValue = "0";
						if (selectedIndex < 0) selectedIndex = iOption;
					}
					Integer iValue = null;
					try {
						iValue = Integer.parseInt(sValue);
					} catch (Exception localException) {
					}
					// Options whose value is not a number are left out of the lists.
					if (iValue != null) {
						items.add(sText);
						// Ids are keyed by display text, so a repeated name keeps only the last
						// id.
						itemIds.put(sText, iValue);
						if (selected) selectedIndex = iOption;
					}
					iOption++;
				}
			} catch (Exception ex) {
				// An exception after the select was found still lets the listener run with
				// whatever options were read before it.
				Logger.logException(ex);
				Logger.error(REGISTRATION_LOG_TAG, String.format("getGeographicItemsTask exception error=%s url=%s", new Object[]{"ошибка получения данных",
						this.url}), ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The listener runs only when parsing began; its lists are this task's own
			// collections.
			if (!this.cancelled) {
				if (this.listener != null)
					this.listener.onItemsLoaded(this.items, this.itemIds, this.selectedIndex);
			}
		}

		@Override
		protected void onPreExecute() {
			this.cancelled = true;
			this.items.clear();
			this.itemIds.clear();
			this.selectedIndex = -1;
		}
	}
}
