/*
 * Lets the user build a list of user e-mails or ids and invite them into the community whose id
 * comes in the launching intent, then shows a success mark for each user. Pressing add goes
 * through addUser, which appends the trimmed name to userList on the UI thread. Send builds form
 * fields with buildInviteParams and runs SendInvitesTask, which posts them as multipart form data,
 * parses the JSON reply into a map of user to "true" or "false", and hands it to
 * handleInviteResponse to refill inviteStatus. The adapter shares userList and inviteStatus by
 * reference, so every change to them is made in a UI-thread runnable or click handler and followed
 * by notifyDataSetChanged. The list height is recomputed through scheduleListResize after adds,
 * configuration changes and focus gain, and is kept between a 100dp minimum and the space left on
 * screen.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.adapters.UserListAdapter;

import app.animation.AsyncBaseTask;
import app.animation.BundleUtils;
import app.animation.ConnectionUtils;
import app.animation.DrawableHelper;
import app.animation.JsonUtils;
import app.animation.ListStyler;
import util.Logger;
import tools.MultipartWriter;
import app.animation.ProgressUtils;
import app.animation.ResourceUtils;
import app.animation.ScreenUtils;
import app.animation.ViewUtils;

import util.AccountHelper;
import app.core.Common;

import text.StringUtils;

import app.jalrotix.DeviceScale;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class InviteUsersToTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {

    public  final static String    LOG_TAG                       = "IUTBCA";

    /**
     * Key under which SendInvitesTask stores its own client-side error in the result map. It is
     * kept apart from the server's "error" key so handleInviteResponse can tell a failed request
     * (toast, statuses untouched) from a server-reported failure (all users marked "false").
     */
    public final static String    OWN_POST_ERROR_KEY             = "own_post_error_key";


    private float                dialogWidth = 0.0f, textSizeSp = 0.0f;

    /**
     * -1 means the maximum list height has not been computed yet; getListMaxHeight caches its
     * result here and onConfigurationChanged resets it.
     */
    private int listMaxHeight = -1;
    /**
     * Read from the "community_id_param" intent extra; stays -1 when the extra is missing and is
     * still sent as the "to" field in that case.
     */
    private int communityId = -1;

    private LinearLayout    totalLayout;
    private EditText        userInfoEditText;
    private TextView        captionText;
    private ImageView        addButton;
    private Button            sendButton, closeButton;
    private ListView        usersListView;
    private LinearLayout    buttonsLayout, enterLayout;

    /**
     * Holds trimmed names in the order added; the same list object is given to the adapter, so it
     * is changed in place and never replaced.
     */
    private ArrayList<String>        userList = new ArrayList<String>();
    /**
     * Written only by handleInviteResponse, the send click and row removal; a user with no entry
     * has no result since the last send.
     */
    private HashMap<String, String> inviteStatus = new HashMap<String, String>(); // user -> "true"/"false" success

    private UserListAdapter adapter;
    private ArrayList<LinearLayout> userRows = new ArrayList<LinearLayout>();

    @Override
    public void setupViews(){
        super.setupViews();
        setToolbarTitle("Пригласить в сообщество");
        invalidateActionBar();
    }

    /**
     * Returns false for null or blank input, for a name already in the list, or when called before
     * onCreate has created the adapter. Otherwise it returns true at once, while the add and
     * adapter refresh run later on the UI thread, and the resize is queued after that runnable.
     * Example: "  bob@x " is stored as "bob@x", and a second "bob@x" is rejected.
     */
    public boolean addUser(final String userName) {

        if (userName == null || userName.trim().length() == 0) {
            return false;
        }

        final String userNameTrimed = userName.trim();

        if (userList.contains(userNameTrimed)) {
            return false;
        }

        if (adapter == null) {
            return false;
        }

        postToActivityUi(this, new Runnable() {
            @Override
            public void run() {
                userList.add(userNameTrimed);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        scheduleListResize();
        return true;
    }

    /**
     * Runs the invite POST in the background; results reach the activity through
     * owner.handleInviteResponse in onPostExecute, and only while isActivityAlive reports the
     * owner as alive.
     */
    public static class SendInvitesTask extends AsyncBaseTask {
        private InviteUsersToTalvovanCommunityActivity owner;
        /**
         * title is shown as the progress text when non-empty; description appears only in log
         * messages; errorMessage becomes non-empty on any failure and is handed to the owner under
         * OWN_POST_ERROR_KEY.
         */
        private String url = "",
                title = "", description = "", statusText = "", errorMessage = "";
        private HashMap<String, String>    requestParams   = new HashMap<String, String>(),
                                        responseResults = new HashMap<String, String>();

        public SendInvitesTask(InviteUsersToTalvovanCommunityActivity ownerParam, String urlParam,
                               String titleParam, String descrParam, HashMap<String, String> requestParamsParam) {
            owner = ownerParam;
            url = urlParam;
            title = titleParam; description = descrParam;
            requestParams = requestParamsParam;
        }

        @Override
        public boolean isActive() {
            return isActivityAlive(owner);
        }

        /**
         * Expects either {"error": "..."} or {"users": {"<id>": {"result": "..."}}}. A non-empty
         * error yields a map holding only "error"; otherwise each user object maps its id to
         * "true" when result equals "true" ignoring case, and to "false" for anything else,
         * including a missing result. Example: users {"a": {"result": "TRUE"}, "b": {"result":
         * "no"}} gives {a=true, b=false}. A reply without "users", or one that fails to parse,
         * returns an empty or partial map, and handleInviteResponse then marks the missing users
         * "false".
         */
        public static HashMap<String, String> parseInviteResponse(String response) {
            final String            logName = "parseResponse";
            HashMap<String, String> results = new HashMap<String, String>();
            String                    error = "";
            JSONObject                rootObj = null,
                                    usersObj = null, userObj = null;

            try {
                rootObj = new JSONObject(response);
                error = JsonUtils.optString(rootObj, "error", "");
                if (error.length() > 0) {
                    results.put("error", error);
                } else {
                    if (rootObj.has("users")) {
                        usersObj = JsonUtils.optJSONObject(rootObj, "users", null);
                        if (usersObj != null) {
                            Iterator it = usersObj.keys();
                            while (it.hasNext()) {
                                String userID = (String) it.next();
                                if (userID != null) {
                                    userObj = JsonUtils.optJSONObject(usersObj, userID, null);
                                    if (userObj != null) {
                                        String resultFromServer = JsonUtils.optString(userObj, "result", "");
                                        String result = "false";
                                        if (resultFromServer.toLowerCase().equals("true")) {
                                            result = "true";
                                        }
                                        results.put(userID, result.toLowerCase());
                                    }
                                }
                            }

                        }
                    } else {
                        Logger.warn(LOG_TAG, "error format " + logName + "()=" + response);
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
                Logger.error(LOG_TAG, "error except " + logName + "()=" + response, e);
            }

            return results;
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection    httpConnection = null;
            DataOutputStream     request = null;

            if (title != null && title.length() > 0) {
                ProgressUtils.show(title);
            }
            try {
                URL                                                theURL = new URL(url);
                URLConnection                            urlConnection = theURL.openConnection();
                String                                                boundary;
                Iterator<Map.Entry<String, String>>        it;
                Map.Entry<String, String>                param;
                String                                                key, value;
                int                                                        responseCode;
                boolean                                                needEndLine = false;

                httpConnection = (HttpURLConnection)urlConnection;
                ConnectionUtils.configure(httpConnection);
                httpConnection.setDoOutput(true);
                httpConnection.setRequestMethod("POST");
                httpConnection.setUseCaches(false);

                // The boundary embeds the current time in milliseconds so it differs between
                // requests; the Content-Type header below must announce the same boundary the
                // writer uses.
                boundary = String.format("----bimv%siutbca%d", "1.11.77.1", System.currentTimeMillis());

                httpConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                request = new DataOutputStream(httpConnection.getOutputStream());

                MultipartWriter.writeStart(request, boundary);


                // Only entries whose key and value are both non-null are written, each value
                // passed through StringUtils.encodeText. needEndLine is false for the first field
                // actually written and true for each later one, so skipped pairs do not change it.
                // Field order follows HashMap iteration, not insertion order.
                for (it = requestParams.entrySet().iterator(); it.hasNext(); ) {
                    param = it.next();
                    key = param.getKey();
                    value = param.getValue();
                    if (key != null && value != null) {
                        value = StringUtils.encodeText(value);
                        MultipartWriter.writeField(request, boundary, key, value, needEndLine);
                        needEndLine = true;
                    }
                }

                MultipartWriter.writeEnd(request, boundary);

                // getResponseCode completes the request and waits for the server's status line.
                responseCode =  httpConnection.getResponseCode();
                if (responseCode == 200) {
                    String response = StringUtils.readStream(httpConnection.getInputStream());
                    if (response.length() != 0) {
                        responseResults = parseInviteResponse(response);
                    } else {
                        errorMessage = "Не удалось получить ответ";
                        Logger.warn(LOG_TAG, String.format("error changing name %s - response is empty, url=%s",
                                                        description, url));
                        Logger.logConnectionError(httpConnection);
                    }
                } else {
                    errorMessage = "Ошибка соединения с сервером";
                    Logger.warn(LOG_TAG, String.format("error inviting users to community %s code=%d url=%s",
                                                    description, responseCode, url));
                    Logger.logConnectionError(httpConnection);
                }
            } catch (Exception e) {
                Logger.logException(e);
                Logger.error(LOG_TAG, String.format("exception inviting users to community %s url=%s", description, StringUtils.orDefault(url, "null")), e);
                errorMessage = "Ошибка отправки" +
                        AccountHelper.formatSuffix(" - не удалось сделать запрос на сервер");
            } finally {
                // Runs on every path, so the stream and connection are released and the progress
                // indicator is hidden even after an exception.
                if (request != null) {
                    try {
                        request.close();
                    } catch (Exception closeException) {
                        Logger.logException(closeException);
                    }
                }
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                ProgressUtils.hide();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused){
            if (isActive()) {
                if (errorMessage.length() > 0) {
                    responseResults.put(OWN_POST_ERROR_KEY, errorMessage);
                }
                owner.handleInviteResponse(responseResults);
            }
        }
        @Override
        protected void onPreExecute() {
            errorMessage = "";
            statusText = "";
        }
    };


    /**
     * Three outcomes, checked in this order. A client-side error under OWN_POST_ERROR_KEY shows a
     * long toast and returns without touching inviteStatus. A server "error" marks every listed
     * user "false". Otherwise a user is "true" only when the reply holds exactly "true" for that
     * exact trimmed name. Example: list [a, b, c] with reply {a=true, b=false} gives {a=true,
     * b=false, c=false}. The new map is built first and swapped into inviteStatus inside one
     * UI-thread runnable.
     */
    public void handleInviteResponse(final HashMap<String, String> response) {

        String        postError = null;
        boolean        anyError = false;

        postError = response.get(OWN_POST_ERROR_KEY);
        if (postError != null) {
            Toast.makeText(this, postError, Toast.LENGTH_LONG).show();
            return;
        }

        postError = response.get("error");
        if (postError != null) {
            anyError = true;
        }

        if (anyError) {
            Logger.warn(LOG_TAG, "inviting users to community total error = " + postError);
        }

        final HashMap<String, String> results = new HashMap<String, String>();


        String userID, status;
        for (int i = 0; i < userList.size(); ++i) {
            userID = userList.get(i);

            if (!anyError) {
                status = response.get(userID);
                if (status != null && status.equals("true")) {
                    results.put(userID, "true");
                } else {
                    results.put(userID, "false");
                }
            } else {
                results.put(userID, "false");
            }
        }

        postToActivityUi(this, new Runnable() {
            @Override
            public void run() {
                inviteStatus.clear();
                inviteStatus.putAll(results);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * Cached after the first call until listMaxHeight is reset to -1. Starts from the screen
     * height and subtracts a 40dp margin in landscape (width greater than height) or 60dp
     * otherwise, the on-screen top of totalLayout when it is visible, and the measured heights of
     * the entry row, the button row and the caption. Example: a height of 1920 px, 60dp = 180 px,
     * a top of 210 and rows of 150, 140 and 120 leave 1920-180-210-150-140-120 = 1120 px.
     */
    public int getListMaxHeight() {
        if (listMaxHeight >= 0) {
            return listMaxHeight;
        }

        Point displaySize = ScreenUtils.getScreenSize(this);
        listMaxHeight = displaySize.y;

        listMaxHeight -= ViewUtils.dpToPx(displaySize.x > displaySize.y ? 40 : 60, this);

        if (totalLayout != null) {
            Rect rect = new Rect();
            if (totalLayout.getGlobalVisibleRect(rect)) {
                listMaxHeight -= rect.top;
            }
        }

        if (enterLayout != null) {
            // Measured with UNSPECIFIED specs, so each height is the view's natural height whether
            // or not layout has run yet.
            enterLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            enterLayout.getMeasuredHeight();
            listMaxHeight -= enterLayout.getMeasuredHeight();
        }

        if (buttonsLayout != null) {
            buttonsLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            buttonsLayout.getMeasuredHeight();
            listMaxHeight -= buttonsLayout.getMeasuredHeight();
        }

        if (captionText != null) {
            captionText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            captionText.getMeasuredHeight();
            listMaxHeight -= captionText.getMeasuredHeight();
        }



        return listMaxHeight;
    }

    /**
     * Always puts "to" and "from"; "users" is added only for a non-empty list, joined with commas
     * in list order. onClick relies on this, since fewer than three entries means no users were
     * added. Example: community 7, current user 42 and list [a, b] give to=7, from=42,
     * users="a,b".
     */
    public HashMap<String, String> buildInviteParams() {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("to", String.valueOf(communityId));
        result.put("from", String.valueOf(AccountHelper.getCurrentUserId()));

        StringBuilder usersEnumeration = new StringBuilder();
        for (int i = 0; i < userList.size(); ++i) {
            if (i > 0) {
                usersEnumeration.append(",");
            }

            usersEnumeration.append(userList.get(i));
        }

        if (usersEnumeration.length() > 0) {
            result.put("users", usersEnumeration.toString());
        }

        return result;
    }

    /**
     * Gives the button a rounded drawable tinted with bgColor, white text, wrap-content size and
     * 10dp side padding, and makes this activity its click listener; the send and close buttons
     * get their listener only through this call.
     */
    public void styleButton(Button button, String bgColor) {
        if (button == null || bgColor == null) {
            return;
        }

        button.setAllCaps(false);

        Drawable buttonBg =
                ResourceUtils.loadDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);

        if (buttonBg != null) {
            DrawableHelper.setBackground(button, buttonBg);

            // A fresh mutated copy is tinted, so setColor does not recolor other drawables that
            // share the resource's constant state.
            buttonBg = button.getBackground().getConstantState().newDrawable().mutate();

            ((GradientDrawable) buttonBg).setColor(Color.parseColor(bgColor));
            DrawableHelper.setBackground(button, buttonBg);
        }

        button.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams btnLayoutParam =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(btnLayoutParam);

        button.setTextColor(Color.parseColor("#FFFFFF"));
        button.setIncludeFontPadding(false);
        int padding = ViewUtils.dpToPx(10.0f, this);
        button.setPadding(padding, 0, padding, 0);

        button.setOnClickListener(this);
    }

    /**
     * The height is the list's content height, raised to at least 100dp and then capped at
     * getListMaxHeight; the cap wins when the maximum is below the minimum. Example: with 100dp =
     * 300 px and a max of 1120, content of 120 px gives 300, and content of 1500 gives 1120. The
     * cast requires the list to sit in a LinearLayout.
     */
    public void resizeUsersList() {
        if (usersListView == null) {
            return;
        }

        int minHeight = ViewUtils.dpToPx(100.0f, this);
        int listContentHeight = BaseActivity.getListContentHeight(usersListView);
        int maxAvailableHeight = getListMaxHeight();

        int newListHeight = -1;

        if (listContentHeight < minHeight) {
            listContentHeight = minHeight;
        }

        newListHeight = listContentHeight < maxAvailableHeight ? listContentHeight : maxAvailableHeight;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) usersListView.getLayoutParams();
        params.height = newListHeight;
        usersListView.setLayoutParams(params);
        usersListView.requestLayout();
    }

    /**
     * Goes to the UI thread through postToActivityUi and then posts again onto the list view's own
     * queue. This defers resizeUsersList until after work queued earlier, such as the adapter
     * update from addUser. Nothing happens while the list view is not yet assigned.
     */
    public void scheduleListResize() {
        postToActivityUi(this, new Runnable() {
            @Override
            public void run() {
                if (usersListView != null) {
                    usersListView.post(new Runnable() {
                        @Override
                        public void run() {
                            resizeUsersList();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch(view.getId()){
            case R.id.talvovanInviteUsersBtnClose:
                InviteUsersToTalvovanCommunityActivity.this.finish();
                break;

            case R.id.talvovanInviteUsersBtnSend:
                String url = null;
                HashMap<String, String> params = null;

                // An empty or missing invite url stops the send with a toast before any request is
                // made.
                url = CreateTalvovanCommunityActivity.getServerUrl(2);
                if (url == null || url.length() == 0) {
                    Toast.makeText(this, "Нет ссылки для приглашения", Toast.LENGTH_LONG).show();
                    break;
                }
                url = Common.prepareUrl(url);

                params = buildInviteParams();
                // Fewer than three params means the "users" field is missing, which happens only
                // when the list is empty.
                if (params.size() < 3) {
                    Toast.makeText(this, "Не хватает параметров", Toast.LENGTH_LONG).show();
                    break;
                }

                // Clearing the values view removes every entry from inviteStatus, so old marks
                // disappear before the new request; the posted refresh makes the adapter redraw.
                inviteStatus.values().clear();
                postToActivityUi(this, new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

                // The title doubles as the progress message; the description goes only into logs.
                SendInvitesTask task = new SendInvitesTask(this, url,
                        "Отправка приглашений", "sending invitations to " + String.valueOf(communityId), params);

                task.execute(new Void[0]);

                break;

            case R.id.talvovanInviteUsersBtnAdd:
                if (userInfoEditText == null) {
                    break;
                }
                // The edit field is cleared only when the name was accepted, so rejected input
                // stays visible for editing.
                String userName = userInfoEditText.getText().toString();
                if (addUser(userName)) {
                    userInfoEditText.setText("");
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        listMaxHeight = -1; //force recompute
        scheduleListResize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_users_to_talvovan_community);

        Intent intent = getIntent();
        if(intent != null){
            communityId = BundleUtils.getInt(intent, "community_id_param", -1);
        }

        textSizeSp = DeviceScale.getTextSize();
        dialogWidth = textSizeSp * 0.75f;

        sendButton =(Button)findViewById(R.id.talvovanInviteUsersBtnSend);
        ViewUtils.applyStyle(sendButton, this);

        closeButton =(Button)findViewById(R.id.talvovanInviteUsersBtnClose);
        ViewUtils.applyStyle(closeButton, this);

        addButton = (ImageView)findViewById(R.id.talvovanInviteUsersBtnAdd);
        ViewUtils.applyStyle(addButton, this);
        // Only the add button is wired here; send and close get this listener inside styleButton
        // below.
        addButton.setOnClickListener(this);

        userInfoEditText = (EditText)findViewById(R.id.talvovanInviteUsersUserInfo);
        ViewUtils.applyStyle(userInfoEditText, this);

        totalLayout = (LinearLayout)findViewById(R.id.talvovanInviteUsersTotatLayout);
        buttonsLayout = (LinearLayout)findViewById(R.id.talvovanInviteUsersButtonsLayout);
        enterLayout = (LinearLayout)findViewById(R.id.talvovanInviteUsersEnterLayout);
        captionText = (TextView)findViewById(R.id.talvovanInviteUsersCaptionText);

        ViewUtils.setTextSize(captionText, this, textSizeSp);
        captionText.setText("Пригласите в сообщество участников, добавив их E-mail'ы или id на community.example в список:");
        captionText.setTextColor(Color.parseColor("#000000"));

        styleButton(sendButton, "#00B300");
        styleButton(closeButton, "#BFBFBF");

        // The adapter receives the same userList and inviteStatus objects, so changes made here
        // appear after notifyDataSetChanged. The row listener reads the user name from the clicked
        // view's tag and removes that user and its status on the UI thread; a tag not in the list
        // changes nothing.
        adapter = new UserListAdapter(this, userList, inviteStatus, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (view != null) {
                    final String userId = (String) view.getTag();
                    if (userId != null) {
                        postToActivityUi(InviteUsersToTalvovanCommunityActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                if (userList.remove(userId)) {
                                    inviteStatus.remove(userId);

                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

        usersListView = (ListView) findViewById(R.id.talvovanInviteUsersListView);


        usersListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        usersListView.setScrollbarFadingEnabled(false);

        usersListView.setDivider(null);

        ListStyler.style(usersListView, this, true);

        usersListView.setAdapter(adapter);

        // Initial sizing, so the empty list already gets its 100dp minimum height.
        scheduleListResize();
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            scheduleListResize();
        }
    }

    @Override
    public String getLogDescription() {
        return String.format("InviteUsersToTalvovanCommunityActivity>communityId=%d", communityId);
     }

}
