/*
 * Lets the user change a community's unique name. The intent supplies the community id and current
 * name, and that name is prefilled in the edit field. Submitting, by button or the keyboard's Done
 * action, builds a request URL that carries the encoded name and runs UpdateNameTask. The task
 * POSTs in the background and parses the JSON fields status, unique_name and error; onPostExecute
 * then shows a translated server error on the button, shows a toast, or stores newCommunityName.
 * Leaving via back or the toolbar icon calls returnNameResult, which reports RESULT_OK and adds
 * the new name only when it differs from the initial one.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.jalrotix.DeviceScale;

import util.AccountHelper;
import app.core.Common;

import text.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import app.animation.AsyncBaseTask;
import app.animation.BundleUtils;
import app.animation.ConnectionUtils;
import app.animation.DrawableHelper;
import app.animation.JsonUtils;
import util.Logger;
import app.animation.ProgressUtils;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

import org.json.JSONObject;

public class ChangeTalvovanCommunityNameActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Log tag shared by the activity and the nested task.
     */
    private static final String TAG_ = "CBCNA";

    /**
     * Name received from the intent; returnNameResult compares newCommunityName against it.
     */
    private String initialName = null;
    /**
     * -1 means no community; onCreate closes the screen when the value from the intent stays
     * negative.
     */
    private int communityId = -1;

    private EditText nameEditText;
    /**
     * Computed once in onCreate from DeviceScale and reused for every styled view and the button.
     */
    private float textSizeSp = 0f;

    private Button submitButton;

    /**
     * Maps server error text to a Russian user message by case-insensitive substring match,
     * checking the phrases in order so the first match wins. Null, empty or unmatched text gives
     * the generic unknown-error message, and unmatched text is also logged. Example: "The unique
     * name is already in use" lowercases to a string containing the last phrase and yields the
     * "name already taken" message.
     */
    public static String getErrorFromServerText(String text) {
        if(text == null || text.length() == 0) return "Неизвестная ошибка";

        String s = text.toLowerCase();
        String result = "Неизвестная ошибка";
        if(s.contains("the unique name is too short")) result = "Уникальное имя слишком короткое";
        else if(s.contains("the unique name is too long")) result = "Уникальное имя слишком длинное";
        else if(s.contains("invalid unique name")) result = "Недопустимые символы в уникальном имени";
        else if(s.contains("the unique name is not available")) result = "Уникальное имя недоступно";
        else if(s.contains("the unique name is already in use")) result = "Уникальное имя уже занято";
        else Logger.warn(TAG_, String.format("getErrorFromServerText > %s", s));
        return result;
    }

    @Override
    public void setupViews() {
        super.setupViews();
        setToolbarTitle("Изменить уникальное имя");
        invalidateActionBar();
    }

    /**
     * Posts the rename request off the UI thread. It holds the activity, so every UI update is
     * guarded by isActive().
     */
    public static class UpdateNameTask extends AsyncBaseTask {

        /**
         * The URL already carries the community id and encoded name, because no request body is
         * written.
         */
        private String url = null;
        private String progressMessage = null;
        private String requestInfo = null;
        private ChangeTalvovanCommunityNameActivity activity;

        /**
         * The three results start as "" so onPostExecute can test length instead of null;
         * onPreExecute clears the first two again before each run.
         */
        private String resultMessage = "";
        private String errorText = "";
        private String uniqueName = "";

        public UpdateNameTask(ChangeTalvovanCommunityNameActivity activity, String requestedUrl, String progressMessage, String requestInfo) {
            this.activity = activity;
            this.url = requestedUrl;
            this.progressMessage = progressMessage;
            this.requestInfo = requestInfo;
        }

        @Override
        public boolean isActive() {
            // UI work in onPostExecute runs only while the owning activity is still alive.
            return BaseActivity.isActivityAlive(activity);
        }

        @Override
        protected void onPreExecute() {
            resultMessage = "";
            errorText = "";
        }
        @Override
        protected Void doInBackground(Void... params) {

            // The progress indicator is shown only for a non-empty message; the finally block
            // hides it on every path.
            if(progressMessage != null && progressMessage.length() > 0) ProgressUtils.show(progressMessage);
            HttpURLConnection urlConnection = null;
            try {

                URL url_ = new URL(url);
                urlConnection = (HttpURLConnection)url_.openConnection();
                ConnectionUtils.configure(urlConnection);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);

                // Any status other than 200 sets a connection-error message and returns early, but
                // finally still hides progress and disconnects.
                int code = urlConnection.getResponseCode();
                if(code != HttpURLConnection.HTTP_OK) {
                    resultMessage = "Ошибка соединения с сервером";
                    Logger.warn(TAG_, String.format("error changing name %s code=%d url=%s", requestInfo, code, url));
                    Logger.logConnectionError(urlConnection);
                    return null;
                 }

                String text = StringUtils.readStream(urlConnection.getInputStream());
                if(text.length() == 0) {
                    resultMessage = "Не удалось получить ответ";
                    Logger.warn(TAG_, String.format("error changing name %s - response is empty, url=%s", requestInfo, url));
                    Logger.logConnectionError(urlConnection);
                    return null;
                 }

                // A body that is not valid JSON produces an empty map, so status is null and the
                // unknown-format branch runs.
                HashMap<String, String> map = parseResponse(text);

                String status = map.get("status");
                if(status != null && status.length() > 0) {
                    // Only the literal "true" counts as success; any other non-empty status is
                    // handled as an error.
                    if(status.equals("true")) {
                        uniqueName = map.get("unique_name");
                        // A successful status with an empty unique_name is still reported as a
                        // failure through resultMessage.
                        if(uniqueName.length() == 0) {
                            resultMessage = "Не задано уникальное имя";
                            Logger.warn(TAG_, String.format("error changing name %s no unique_name url=%s text=%s", requestInfo, url, text));
                         }
                    }
                    else {
                        // A non-empty server error is copied into errorText, which onPostExecute
                        // checks before resultMessage, so it appears on the button rather than in
                        // a toast.
                        resultMessage = map.get("error");
                        // Выводим в качестве ошибки полученное сообщение от сервера
                        if(resultMessage.length() == 0) {
                            resultMessage = "Не задан текст ошибки";
                            Logger.warn(TAG_, String.format("error changing name %s no error url=%s text=%s", requestInfo, url, text));
                         }
                        else {
                            errorText = resultMessage;
                            Logger.warn(TAG_, String.format("error changing name %s error=%s url=%s", requestInfo, errorText, url));
                         }
                    }
                 }
                else {
                    resultMessage = "Неизвестный формат ответа";
                    Logger.warn(TAG_, String.format("error changing name %s unknown format url=%s text=%s", requestInfo, url, text));
                 }
            }
            catch (IOException e) {
                Logger.logException(e);

                Logger.error(TAG_, String.format("exception changing name %s url=%s", requestInfo, StringUtils.orDefault(url, "null")), e);

                // The suffix from AccountHelper is appended to the generic send-failure message.
                resultMessage = "Ошибка отправки" + AccountHelper.formatSuffix(" - не удалось сделать запрос на сервер");
             }
            finally {
                ProgressUtils.hide();
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
             }

            return null;
         }

        @Override
        protected void onPostExecute(Void v) {
            // Priority order: errorText, then resultMessage, then uniqueName. Example: status
            // "false" with error "invalid unique name" sets errorText, so the button turns #933E00
            // and shows the invalid-characters message. On success the name is stored for
            // returnNameResult and the button is reset.
            if(isActive()) {
                if(errorText.length() > 0) activity.updateSubmitButton("#933E00", ChangeTalvovanCommunityNameActivity.getErrorFromServerText(errorText));
                else {
                    if(resultMessage.length() > 0) Toast.makeText(activity, resultMessage, Toast.LENGTH_LONG).show();
                    else {
                        if(uniqueName.length() > 0) {
                            activity.newCommunityName = uniqueName;
                            activity.updateSubmitButton("#00B300", "Изменить уникальное имя");
                            Toast.makeText(activity, "Имя сообщества успешно изменено!", Toast.LENGTH_LONG).show();
                         }
                     }
                 }
             }
         }

        /**
         * Парсим json ответ сервера
         *
         * @param jsonString - результат запроса к серверу
         *
         */
        public static HashMap<String, String> parseResponse(String jsonString) {

            // Each of the three keys defaults to "" when absent. If parsing throws, the map
            // returned may be empty or hold only the keys put before the failure.
            HashMap<String, String> result = new HashMap<>();

            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                result.put("status", JsonUtils.optString(jsonObject, "status", ""));

                result.put("unique_name", JsonUtils.optString(jsonObject, "unique_name", ""));

                result.put("error", JsonUtils.optString(jsonObject, "error", ""));
            }
            catch (Exception e) {
                Logger.logException(e);
                String s = jsonString;
                if(s == null) s = "null";
                Logger.error(TAG_, "error parseResponse()=" + s, e);
            }

            // Возвращаем переменную
            return result;
        }
    }

    /**
     * Returns null after showing a toast when the server URL is missing or the trimmed name is
     * empty. Otherwise it fills both placeholders. Example: id 42 and name "my club" give
     * __COMMUNITY_ID__ = 42 and __NAME__ = "my+club", the UTF-8 form-encoded name.
     */
    public String buildRequestUrl() {
        String serverUrl = CreateTalvovanCommunityActivity.getServerUrl(1);
        String encodedName = null;
        if(serverUrl == null || serverUrl.length() == 0) {
            Toast.makeText(this, "Нет ссылки для изменения имени", Toast.LENGTH_LONG).show();
            return null;
        }

        if(nameEditText != null) {
            Editable _name = nameEditText.getEditableText();
            if(_name != null) {

                String name = _name.toString().trim();
                // Обрабатываем только непустые имена
                if (name.length() != 0) {
                    // Преобразовываем данные в urlEncoded
                    try {
                        // If encoding throws, encodedName stays null and the same
                        // enter-a-correct-name toast is shown.
                        encodedName = URLEncoder.encode(name, "utf-8");
                    }
                    catch(Exception e) {
                    }
                }
            }
        }
        if(encodedName == null) {
            Toast.makeText(this, "Введите корректное имя", Toast.LENGTH_LONG).show();
            return null;
        }

        // String.replace substitutes every occurrence of each placeholder in the prepared URL.
        serverUrl = Common.prepareUrl(serverUrl).replace("__COMMUNITY_ID__", String.valueOf(communityId)).replace("__NAME__", encodedName);
        return serverUrl;
    }

    public void submitNewName() {
        String requestedUrl = buildRequestUrl();
        // A null URL means buildRequestUrl has already told the user why, so no task is started.
        if(requestedUrl == null) return;
        new UpdateNameTask(this, requestedUrl, "Изменение имени сообщества", "community=" + String.valueOf(communityId)).execute();
    }

    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }
        // Only the change button is handled; the activity registers itself as listener only on
        // that button.
        switch (view.getId()) {
            case R.id.talvovanChangeCommunityNameBtnChange: {
                submitNewName();
                break;
            }
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_talvovan_community_name);

        textSizeSp = 1.0f * DeviceScale.getTextSize();
        TextView text;

        // Fields are reset before reading the intent, so missing extras fall back to the defaults
        // passed to BundleUtils.
        initialName = null;
        communityId = -1;
        newCommunityName = null;
        Intent intent = getIntent();
        if (intent != null) {
            communityId = BundleUtils.getInt(intent, EXTRA_COMMUNITY_ID, -1);
            initialName = BundleUtils.getString(intent, EXTRA_COMMUNITY_INITIAL_NAME, "");
         }
        // A negative id or a null name means the screen cannot work, so it is finished.
        if(communityId < 0 || initialName == null) {
            Logger.warn(TAG_, "ChangeTalvovanCommunityNameActivity !!! no valid params on start - closing activity");
            finish();
         }

        text = (TextView)findViewById(R.id.talvovanChangeCommunityNameRulesText);
        applyTextStyle(text);
        text.setText("Вы можете выбрать уникальное имя для простого и запоминающегося доступа к вашей странице. Не менее 8 латинских букв, цифр и дефиса \"-\"");

        text = (TextView)findViewById(R.id.talvovanChangeCommunityNameEditCaptionText);
        applyTextStyle(text);
        text.setText("Адрес страницы:");

        text = (TextView)findViewById(R.id.talvovanChangeCommunityNameUrlStartText);
        applyTextStyle(text);
        text.setTextColor(Color.parseColor("#9D9D9D"));
        text.setText("https://community.example/");

        nameEditText = (EditText)findViewById(R.id.talvovanChangeCommunityNameEditText);
        ViewUtils.setTextSize(nameEditText, this, textSizeSp);
        DrawableHelper.setBackground(nameEditText, null);
        // The cursor is placed after the prefilled name; setSelection uses initialName's length.
        nameEditText.setText(initialName);
        nameEditText.setSelection(initialName.length());

        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action submits exactly as the button does; other actions are
                // left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitNewName();
                    return true;
                }
                return false;
            }
        });

        nameEditText.requestFocus();
        nameEditText.setFocusable(true);
        nameEditText.setClickable(true);
        nameEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.showKeyboard(ChangeTalvovanCommunityNameActivity.this, nameEditText);
            }
        });
        nameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit resets the button to its default color and label, which clears a server
                // error shown on it.
                updateSubmitButton("#00B300", "Изменить уникальное имя");
            }

        });

        submitButton = (Button)findViewById(R.id.talvovanChangeCommunityNameBtnChange);
        submitButton.setOnClickListener(this);
        ViewUtils.setTextSize(submitButton, this, textSizeSp);
        updateSubmitButton("#00B300", "Изменить уникальное имя");
    }


    /**
     * Does nothing if the button, color or text is null. The rounded drawable is set first; then a
     * mutated copy is taken from its constant state and recolored, so the color change does not
     * affect other drawables made from the same resource. The cast assumes the resource is a
     * GradientDrawable.
     */
    public void updateSubmitButton(String bgrColor, String text) {
        if(submitButton != null && bgrColor != null && text != null) {
            submitButton.setAllCaps(false);

            Drawable backgroundDrawable = ResourceUtils.loadDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
            if(backgroundDrawable != null) {
                DrawableHelper.setBackground(submitButton, backgroundDrawable);
                backgroundDrawable = submitButton.getBackground().getConstantState().newDrawable().mutate();
                ((GradientDrawable) backgroundDrawable).setColor(Color.parseColor(bgrColor));
                DrawableHelper.setBackground(submitButton, backgroundDrawable);
            }

            // Всегда показываем центрованный текст
            submitButton.setGravity(Gravity.CENTER);
            submitButton.setText(text);
            submitButton.setTextColor(Color.parseColor("#FFFFFF"));
            submitButton.setIncludeFontPadding(false);
        }
    }

    /**
     * Null views are skipped; others get the shared scaled text size and black text.
     */
    public void applyTextStyle(TextView text) {
        if(text == null) { return; }
        ViewUtils.setTextSize(text, this, textSizeSp);
        text.setTextColor(Color.parseColor("#000000"));
    }

    // Ключ интента - номер сообщества
    private static final String EXTRA_COMMUNITY_ID = "community_id";
    // Ключ интента - начальное имя
    private static final String EXTRA_COMMUNITY_INITIAL_NAME = "community_initial_name";
    // Данные в интенте возврата - новое имя
    private static final String EXTRA_NEW_COMMUNITY_NAME = "new_community_name";

    /**
     * Set only by UpdateNameTask after a successful rename, and read by returnNameResult.
     */
    public String newCommunityName = null;

    // Новое имя возвращается, только если оно отличается от начального
    public void returnNameResult() {
        Intent data = new Intent();
        // Возвращаем в любом случае
        setResult(RESULT_OK, data);
        // Example: initial "club" and new "club" add no extra; a null new name adds none either,
        // while "club-2" is added.
        if(newCommunityName != null && !newCommunityName.equals(initialName)) {
            // Только вернули новое имя сообщества
            BundleUtils.putExtra(data, EXTRA_NEW_COMMUNITY_NAME, newCommunityName);
         }
     }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity.
        returnNameResult();
        super.onBackPressed();
    }

    @Override
    public void onBackIconClick() {
        // The toolbar back icon follows the same result path as the system back key.
        returnNameResult();
        finish();
    }

    @Override
    public String getLogDescription() {
        // Log description with the community id and the initial name, or "(null)" when the name is
        // missing.
        return String.format("ChangeTalvovanCommunityNameActivity>communityId=%d;initialCommunityName=%s", communityId, StringUtils.orDefault(initialName, "(null)"));
    }

}
