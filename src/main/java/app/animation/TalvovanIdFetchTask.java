/*
 * Looks up an element from a server reply, then hands the outcome to a callback or, with no
 * callback, opens the element or shows a toast. doInBackground sends a GET to the stored base URL
 * plus the suffix and requires HTTP 200. It parses the JSON body with parseResponse, which fills
 * talvovanId, then splits that id into owner and id parts and looks up the element. onPreExecute
 * clears errorMessage, talvovanId and element, which are shared between the background step and
 * onPostExecute. Every failure path sets a non-empty errorMessage before element is assigned.
 */
package app.animation;

import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

import model.ContactInfoFactory;
import model.Element;
import org.json.JSONObject;
import ru.talvovan.app_288000042592.BaseActivity;
import text.StringUtils;
import util.AccountHelper;
import system.AppSettings;
import util.Logger;

public class TalvovanIdFetchTask extends AsyncBaseTask {
	/**
	 * Checked through isActive before any toast or navigation, since the task can finish after the
	 * activity is gone.
	 */
	private BaseActivity activity;
	private String urlSuffix;
	private String errorMessage = "";
	private String talvovanId = "";
	private Element element;
	private ResultCallback callback;
	
	public TalvovanIdFetchTask(final BaseActivity activity, final String urlSuffix) {
		this.activity = activity;
		this.urlSuffix = urlSuffix;
		callback = null; 
	}

	public TalvovanIdFetchTask(final BaseActivity activity, final String urlSuffix, final ResultCallback callback) {
		this.activity = activity;
		this.urlSuffix = urlSuffix;
		this.callback = callback; 
	}

	@Override
	public boolean isActive() {
		return BaseActivity.isActivityAlive(activity);
	}

	@Override
	protected Void doInBackground(Void... params) {
		final String BASE_URL = AppSettings.getBaseUrl();
		// With no stored base URL no connection is attempted, and the message reaches
		// onPostExecute like any other failure.
		if (BASE_URL.length() == 0) {
			errorMessage = "no base url in DB";
			return null;
		}
		
		final String request = UrlUtils.normalize(BASE_URL) + urlSuffix;
		try {
			URL url = new URL(request);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			ConnectionUtils.configure(conn);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("charset", "utf-8");
			conn.setUseCaches(false);

			int responseCode = conn.getResponseCode();
			// Only 200 counts as success, so any other code, even another 2xx, fails without the
			// body being read.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				errorMessage = "Неправильный код ответа = " + responseCode;
				Logger.warn("BIRT", String.format("responseCode error=%s url=%s for %s", errorMessage, request, urlSuffix));
				Logger.logConnectionError(conn);
				return null;
			}
	
			// Reset before parsing because parseResponse fills talvovanId as a side effect.
			talvovanId = ""; 
			final String response = StringUtils.readStream(conn.getInputStream()); 
			errorMessage = parseResponse(response);
			if (errorMessage.length() > 0) {
				Logger.warn("BIRT", String.format("error_from_server=%s url=%s for %s", errorMessage, request, urlSuffix));
				return null;
			}
			
			// A reply that parses cleanly but has an empty or missing talvovan_id is still a
			// failure; the raw response goes into the message for the log.
			if (talvovanId.length() == 0) {
				errorMessage = "no talvovan_id in response " + response;
				Logger.warn("BIRT", String.format("error url=%s for %s error_text=%s ", request, urlSuffix, errorMessage));
				return null;
			}

			final Logger.ElementId eid = Element.parseId(talvovanId); 
			// A negative owner or id part is treated as an unusable id, so element stays null.
			if (eid.ownerId < 0 || eid.id < 0) {
				errorMessage = "wrong minitel " + talvovanId;
				Logger.warn("BIRT", String.format("error=%s url=%s for %s", errorMessage, request, urlSuffix));
				return null;
			}
			
			element = ContactInfoFactory.getElement(eid.id, eid.ownerId);
			
		} catch (final Exception e) {
			Logger.logException(e);
			Logger.error("BIRT", String.format("exception url=%s for %s", request, urlSuffix), e);
			errorMessage = "Ошибка отправки" + AccountHelper.formatSuffix(" - не удалось сделать запрос на сервер");
		}
			
		return null;
	}

	/**
	 * Returns "" on success and sets talvovanId. A non-empty "error" field wins over "status". A
	 * status of "false" in any case with no error text gives "unknown error". Invalid JSON gives
	 * the format message.
	 */
	public String parseResponse(final String buffer) {
		try {
			JSONObject jsonObject = new JSONObject(buffer);
			String status = JsonUtils.optString(jsonObject, "status", "");
			String error = JsonUtils.optString(jsonObject, "error", "");
			if (error.length() > 0) {
				return error;
			}
			// Example: {"status":"FALSE"} with no error field lowercases to "false" and returns
			// "unknown error".
			if (status.length() > 0 && status.toLowerCase().equals("false")) {
				return (error.length() > 0) ? error : "unknown error";
			}
			
			JsonUtils.optString(jsonObject, "result", "");
			JsonUtils.optString(jsonObject, "name", "");
			talvovanId = JsonUtils.optString(jsonObject, "talvovan_id", "");
			JsonUtils.optString(jsonObject, "talvovan_uniqname", "");

			return "";
		} catch (Exception e) {
			Logger.logException(e);
			Logger.error("BIRT", "error parseResponse()=" + buffer, e);
		}
		return "Неправильный формат ответа";
	}

	@Override
	protected void onPreExecute() {
		// Clears the results so onPostExecute sees only values from this run.
		errorMessage = "";
		talvovanId = "";
		element = null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// When a callback is present, it receives every outcome, errors included, and no toast or
		// navigation happens; its boolean return value is ignored.
		if (callback != null) {
			callback.onResult(errorMessage, element);
			return;
		}

		if (errorMessage.length() > 0) {
			Logger.warn("BIRT", String.format("error %s postfix=%s", errorMessage, urlSuffix));			
			if (!isActive()) {
				return;
			}
			Toast.makeText(activity, "Не удалось определить элемент", Toast.LENGTH_LONG).show();
			return;
		}

		// Success path: the element is opened only while the activity is alive.
		if (isActive() && element != null) {
			Navigator.openElement(Element.toKey(element.getType(), element.getId()), activity, null, -1, -1, false);
			return;
		}

		// Reached either when the activity is gone or when the lookup returned no element without
		// an error.
		if (!isActive()) {
			Logger.warn("BIRT", "!!! no activity postfix=" + urlSuffix);			
			return;
		}

		Logger.warn("BIRT", "!!! no element postfix=" + urlSuffix);			
		if (!isActive()) {
			return;
		}
		Toast.makeText(activity, "Элемент не найден", Toast.LENGTH_LONG).show();		
	}
	
	/**
	 * message is "" on success; element may be null even when message is empty.
	 */
	public static interface ResultCallback {
		public boolean onResult(String message, Element element);
	}
}
