/*
 * Shows a web page inside the activity through an AppUrlController that owns the web view, its
 * error screen, reload and download views and the header. onCreate sets defaults, overrides them
 * from the args bundle, builds the auth handler, icon provider and title provider, then
 * constructs, inits and starts the controller in that order. Most lifecycle, menu, message and
 * back-press callbacks go to the controller first and fall back to BaseActivity, logging a warning
 * when the controller is null. saveState writes the same keys onCreate reads, with the element as
 * "type:id" that parseElement turns back into an element.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.jalrotix.AppUrlController;
import app.jalrotix.DeviceScale;
import app.jalrotix.OneElementController;

import app.animation.BundleUtils;
import app.animation.HandlerQueue;
import helpers.IconLoader;
import app.animation.JsonUtils;
import app.animation.ContactNameFormatter;
import app.animation.SessionManager;
import app.animation.ViewUtils;

import model.ContactInfo;
import model.ContactInfoFactory;
import model.ContactList;
import model.Element;

import util.AccountHelper;
import util.Logger;

import text.StringUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.talvovan.app_288000042592.utils.OwnWebView;

public class WebAppUrlActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * The key comes from the current element field, so it stays at type and id -1 until onCreate
     * has resolved an element.
     */
    @Override
    public String getElementKey()
    {
        return WebAppUrlActivity.elementKey(this.element);
    }

    /**
     * A null element gives type and id -1, so every activity without an element shares the key
     * "app_url_activity:elem=-1:-1".
     */
    public static String elementKey(Element element)
    {
        int type = -1;
        int id = -1;
        if (element != null) {
            type = element.getType();
            id = element.getId();
        }
        return WebAppUrlActivity.formatElementKey(type, id);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(BaseActivity.getInflater(this).inflate(R.layout.activity_web_app_url,null));

        // These defaults stand when getArgs returns null. needRegister is then false, because it
        // is copied from registerUser after the args block.
        this.title = "Яндекс";
        this.startUrl = "https://www.yandex.ru";
        this.logTag = "WebApp";
        this.ownUrls = "";
        this.needToken = false;
        this.showErrorAsDialog = false;
        this.elementName = null;
        this.elementAvatarUrl = null;
        this.element = null;
        this.backIsArrow = false;
        this.registerUser = false;
        this.elementCaptionsLikeInActivity = false;
        this.elementStatusLikeInActivity = false;
        this.openInApp = false;

        Bundle args = getArgs(savedInstanceState);
        if(args != null)
        {
            this.title = BundleUtils.getString(args, WEB_APP_TITLE_PARAM, this.title);
            this.startUrl = BundleUtils.getString(args, WEB_APP_START_URL_PARAM, this.startUrl);
            this.logTag = BundleUtils.getString(args, WEB_APP_TAG_FOR_LOG_PARAM, this.logTag);
            this.ownUrls = BundleUtils.getString(args, WEB_APP_OWN_URLS_PARAM, "");
            // needToken defaults differently by path. With args present but no token key it
            // becomes true. With no args at all it stays false from the defaults above.
            this.needToken = BundleUtils.getBoolean(args, WEB_APP_NEED_TOKEN_PARAM, true);
            this.showErrorAsDialog = BundleUtils.getBoolean(args, WEB_APP_SHOW_ERROR_AS_DIALOG_PARAM, false);
            this.elementName = BundleUtils.getString(args, WEB_APP_ELEMENT_NAME_PARAM, null);
            this.elementAvatarUrl = BundleUtils.getString(args, WEB_APP_ELEMENT_AVATAR_URL_PARAM, null);
            // The ids string is kept only in this local. saveState rebuilds it from the resolved
            // element, so an ids string that resolves to no element is not saved again.
            String elementIds = BundleUtils.getString(args, WEB_APP_ELEMENT_IDS_PARAM, null);
            this.backIsArrow = BundleUtils.getBoolean(args, WEB_APP_BACK_IS_ARROW_PARAM, false);
            this.elementCaptionsLikeInActivity = BundleUtils.getBoolean(args, WEB_APP_ELEMENT_CAPTIONS_LIKE_IN_ACTIVITY, false);
            this.elementStatusLikeInActivity = BundleUtils.getBoolean(args, WEB_APP_ELEMENT_STATUS_LIKE_IN_ACTIVITY, false);
            this.openInApp = BundleUtils.getBoolean(args, WEB_APP_OPEN_IN_APP, false);
            // The element is looked up from the ids string. The name and avatar from args, when
            // given, then replace the element's own values.
            this.element = parseElement(elementIds);
            if(this.element != null)
            {
                if(elementName != null) this.element.setName(elementName);
                if(elementAvatarUrl != null) this.element.setAvatarUrl(elementAvatarUrl);
            }
            this.registerUser = BundleUtils.getBoolean(args, WEB_APP_REGISTER_USER_PARAM, false);
        }

        // This runs after the args block on purpose, so needRegister matches registerUser whether
        // it came from args or from the false default.
        this.needRegister = this.registerUser;

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.webAppUrlLoadingProgressBar);
        if (progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
        }

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.webAppUrlSwipeRefreshLayout);
        ImageView progressImageView = (ImageView) findViewById(R.id.webAppUrlProgressImageView);

        progressImageView.setVisibility(View.GONE);

        Button reloadButton = (Button) findViewById(R.id.webAppUrlBtnReload);
        OwnWebView webView = (OwnWebView) findViewById(R.id.webAppUrlWebView);
        ScrollView webErrorLayout = (ScrollView) findViewById(R.id.webAppUrlWebErrorLayout);
        ImageView webErrorImg = (ImageView) findViewById(R.id.webAppUrlWebErrorImg);
        TextView webErrorCaptionText = (TextView) findViewById(R.id.webAppUrlWebErrorCaptionText);
        TextView webErrorText = (TextView) findViewById(R.id.webAppUrlWebErrorText);
        Button webBtnRetry = (Button) findViewById(R.id.webAppUrlWebBtnRetry);
        Button webBtnNetSettings = (Button) findViewById(R.id.webAppUrlWebBtnNetSettings);
        Button webBtnSendLog = (Button) findViewById(R.id.webAppUrlWebBtnSendLog);
        LinearLayout goToDownloadsLayout = (LinearLayout) findViewById(R.id.webAppUrlGoToDownloadsLayout);
        TextView goToDownloadsText = (TextView) findViewById(R.id.webAppUrlGoToDownloadsText);
        ImageView goToDownloadsClose = (ImageView) findViewById(R.id.webAppUrlGoToDownloadsClose);

        webErrorLayout.setVisibility(View.GONE);

        // The providers are built before the controller because its constructor takes them. They
        // read the element and name through WebAppUrlActivity.this on each call, not when they are
        // created.
        AppUrlController.AuthHandler authHandler = createAuthHandler();

        AppUrlController.IconProvider iconProvider = this.createIconProvider();
        AppUrlController.TitleProvider titleProvider = this.createTitleProvider(this.elementCaptionsLikeInActivity);

        appUrlController = new AppUrlController(this.startUrl,
                                                this.ownUrls,
                                                this.logTag,
                                                this.needToken,
                                                this.showErrorAsDialog,
                                                this.title,
                                                this.elementName,
                                                this.elementAvatarUrl,
                                                this.element,
                                                authHandler,
                                                iconProvider,
                                                titleProvider,
                                                this.elementStatusLikeInActivity,
                                                this.openInApp);

        // init must come before start(). The activity itself is passed as a listener, and its
        // onClick does nothing.
        appUrlController.init(this,
                              webView,
                              webErrorLayout,
                              webErrorImg,
                              webErrorCaptionText,
                              webErrorText,
                              webBtnRetry,
                              webBtnNetSettings,
                              webBtnSendLog,
                              progressImageView,
                              swipeRefreshLayout,
                              goToDownloadsLayout,
                              goToDownloadsText,
                              goToDownloadsClose,
                              false,
                              this,
                              reloadButton);
        appUrlController.start();
    }

    /**
     * The custom header is built only when the activity is not locked and every view it needs is
     * present. The controller's refresh and the container relayout still run while locked.
     */
    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();

        ImageView photoView = null;
        ImageView statusView = null;
        ImageView draftImgView = null;
        ImageView alarmAnimationView = null;
        ImageView typingAnimationView = null;
        TextView nameView = null;
        TextView exStatusView = null;

        if(!this.isLocked())
        {
            // When any of these is missing, the header views below stay null and bindHeader
            // receives nulls for them.
            if(this.isElementAvailable() && this.actionBar != null && this.actionBarContainer != null && WebAppUrlActivity.titleView != null)
            {
                this.actionBar.setVisibility(View.GONE);
                this.actionBarContainer.removeAllViews();
                View view = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);

                LinearLayout userClickableLayout = (LinearLayout) view.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout appBarUserLeftLayout = (LinearLayout) view.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout appBarUserRightLayout = (LinearLayout) view.findViewById(R.id.AppBarUserRightLayout);

                ImageButton backImageButton = (ImageButton) view.findViewById(R.id.AppBarBackBtn);
                // The back button in this header is always hidden.
                backImageButton.setVisibility(View.GONE);

                photoView = (ImageView) view.findViewById(R.id.AppBarUserPhoto);
                statusView = (ImageView) view.findViewById(R.id.AppBarUserStatus);
                draftImgView = (ImageView) view.findViewById(R.id.AppBarUserDraftImg);
                alarmAnimationView = (ImageView) view.findViewById(R.id.AppBarUserAlarmAnimation);
                typingAnimationView = (ImageView) view.findViewById(R.id.AppBarUserTypingAnimation);

                typingAnimationView.setVisibility(View.GONE);

                nameView = (TextView) view.findViewById(R.id.AppBarUserName);
                ViewUtils.setClickListener(nameView, this);
                ViewUtils.setTextSize(nameView, DeviceScale.getTitleTextSize());
                nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
                // A View keeps one OnClickListener, so this call makes the controller the handler
                // for clicks on the name.
                nameView.setOnClickListener(this.appUrlController);

                exStatusView = (TextView) view.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.setClickListener(exStatusView, this);
                ViewUtils.setTextSize(exStatusView, DeviceScale.getSubtitleTextSize());
                // The same 5 dp value in pixels pads the title view on both sides and the
                // container on the left.
                int padding = ViewUtils.dpToPx(5.0f, this);
                WebAppUrlActivity.titleView.setPadding(padding, 0, padding, 0);

                // Both side layouts send clicks to the controller but start hidden.
                if(appBarUserLeftLayout != null)
                {
                    appBarUserLeftLayout.setOnClickListener(this.appUrlController);
                    appBarUserLeftLayout.setVisibility(View.GONE);
                }
                if(appBarUserRightLayout != null)
                {
                    appBarUserRightLayout.setOnClickListener(this.appUrlController);
                    appBarUserRightLayout.setVisibility(View.GONE);
                }

                this.actionBarContainer.addView(view);
                this.actionBarContainer.setVisibility(View.VISIBLE);
                this.actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                this.actionBarContainer.setPadding(padding, 0, 0, 0);
            }

            if(this.appUrlController != null)
            {
                // Three header slots are always passed as null here.
                this.appUrlController.bindHeader(this.actionBar,
                                                 photoView,
                                                 statusView,
                                                 draftImgView,
                                                 alarmAnimationView,
                                                 typingAnimationView,
                                                 null,
                                                 null,
                                                 null,
                                                 nameView,
                                                 exStatusView);
            }
            else
            {
                Logger.warn("appUrlController", "webAct.invalidateActionBarForActivity - init");
            }

            // The menu is refreshed each time the header is rebuilt, so the block options
            // re-evaluate against the controller's current option set.
            this.refreshMenu(true);
        }

        if(this.appUrlController != null)
        {
            this.appUrlController.refresh();
        }
        else
        {
            Logger.warn("appUrlController", "webAct.invalidateActionBarForActivity - invalidate");
        }

        if(this.actionBarContainer != null)
        {
            this.actionBarContainer.requestLayout();
            this.actionBarContainer.invalidate();
        }
    }


    /**
     * Returns false with a warning while the controller is null, which also suppresses the custom
     * header in invalidateActionBar.
     */
    public boolean isElementAvailable()
    {
        if(this.appUrlController != null)
        {
            return this.appUrlController.isElementAvailable();
        }

        Logger.warn("appUrlController", "webAct.elementAvailable");
        return false;
    }


    /**
     * handle returns true only after it posts a message to HandlerQueue. Every other path,
     * including JSON that fails to parse, returns false.
     */
    public AppUrlController.AuthHandler createAuthHandler()
    {
        return new AppUrlController.AuthHandler()
        {
            public boolean handle(String argument)
            {
                if (!StringUtils.isEmpty(argument))
                {
                    String payload = StringUtils.normalize(argument);
                    try
                    {
                        JSONObject json = new JSONObject(payload);
                        String action = JsonUtils.optString(json,"action", null);
                        // The action match ignores case, so "Auth" and "AUTH" are accepted as
                        // well.
                        if(action != null && action.toLowerCase().equals("auth"))
                        {
                            String value = JsonUtils.optString(json, "origin", null);
                            // The origin must match the start URL's scheme, host and port, or
                            // nothing is posted.
                            if (value != null && WebAppUrlActivity.this.isStartUrlOrigin(value))
                            {
                                String origin = StringUtils.encode(value);
                                String token;
                                // A logged-in account's token takes precedence over the session
                                // token.
                                if (AccountHelper.isLoggedIn())
                                {
                                    token = AccountHelper.getAccountToken();
                                }
                                else
                                {
                                    token = SessionManager.getSessionToken();
                                }
                                // Without a token, message 193 carries the encoded origin alone.
                                // Otherwise message 195 carries the origin with an auth_token
                                // parameter added.
                                if (token == null)
                                {
                                    HandlerQueue.post(193, 0, 0, origin);
                                    return true;
                                }
                                HandlerQueue.post(195, 0, 0, StringUtils.addParam(origin, "auth_token", token));
                                return true;
                            }
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                }
                return false;
            }
        };
    }

    /**
     * Path, query and fragment are ignored. Host and scheme compare case-insensitively and ports
     * compare exactly. Uri.getPort gives -1 when no port is written, so an origin with an explicit
     * :443 does not match a start URL written without a port (443 vs -1).
     */
    private boolean isStartUrlOrigin(String url)
    {
        if (url == null || this.startUrl == null)
        {
            return false;
        }
        Uri target = Uri.parse(url.trim());
        Uri start = Uri.parse(this.startUrl.trim());
        String host = target.getHost();
        String scheme = target.getScheme();
        // If the start URL has no host or scheme, equalsIgnoreCase(null) is false, so no origin
        // can match.
        return host != null && scheme != null
                && host.equalsIgnoreCase(start.getHost())
                && scheme.equalsIgnoreCase(start.getScheme())
                && target.getPort() == start.getPort();
    }

    /**
     * Example: type 2 and id 15 give "app_url_activity:elem=2:15".
     */
    public static String formatElementKey(int type, int id)
    {
        return String.format("app_url_activity:elem=%d:%d", type, id);
    }

    /**
     * Because this returns false, the plain title provider formats the element's name through
     * ContactNameFormatter rather than using getName.
     */
    private boolean shouldUseElementName()
    {
        return false;
    }


    public Element getElement()
    {
        return this.element;
    }

    /**
     * The element's own icon wins. Only when it is null or there is no element is the icon loaded
     * from elementAvatarUrl. The choice is made again on every getIcon call.
     */
    public AppUrlController.IconProvider createIconProvider()
    {
        return new AppUrlController.IconProvider()
        {
            public Drawable getIcon()
            {
                Drawable drawable = null;
                if(WebAppUrlActivity.this.getElement() != null)
                {
                    drawable = Element.getIcon(WebAppUrlActivity.this.getElement());
                }

                if(drawable != null)
                    return drawable;

                return IconLoader.load(WebAppUrlActivity.this.elementAvatarUrl);
            }
        };
    }

    public AppUrlController.TitleProvider createTitleProvider(final boolean elementCaptionsLikeInActivity)
    {
        // The mode is fixed when the provider is created; onCreate passes the flag read from args.
        if(elementCaptionsLikeInActivity)
        {
            return new AppUrlController.TitleProvider()
            {
                public String getTitle()
                {
                    // In this mode both title and subtitle come from OneElementController for the
                    // current element, which is passed even when null.
                    return OneElementController.getElementName(WebAppUrlActivity.this.getElement());
                }

                public String getSubtitle()
                {
                    return OneElementController.getHeaderInfo(WebAppUrlActivity.this.getElement()).text;
                }
            };
        }
        else
        {
            // Without an element the title is the name from args, possibly null, and the subtitle
            // is always null.
            return new AppUrlController.TitleProvider()
            {
                public String getTitle()
                {
                    String elementName = WebAppUrlActivity.this.elementName;
                    if(WebAppUrlActivity.this.getElement() != null)
                    {
                        elementName = WebAppUrlActivity.this.shouldUseElementName()
                             ? WebAppUrlActivity.this.getElement().getName()
                             : ContactNameFormatter.format(WebAppUrlActivity.this.getElement());
                    }
                    return elementName;
                }

                public String getSubtitle()
                {
                    return null;
                }
            };
        }
    }

    /**
     * Null, empty or malformed input returns null rather than throwing from this method.
     */
    public Element parseElement(String arg)
    {
        if(arg != null && arg.length() != 0)
        {
            int idx;
            StringUtils.LineReader reader = new StringUtils.LineReader(arg);
            // A ':' position of 0 or less rejects the string, so ":42" (position 0) returns null.
            // For "3:42" the position is 1 and the type text is "3".
            if((idx = reader.indexOf(':', 0)) <= 0)
            {
                return null;
            }

            // The list is the type written before ':' (saveState writes "type:id"), not the ':' position.
            ContactList list = ContactInfoFactory.listFor(StringUtils.parseInt(arg.substring(0, idx), -1));
            if(list == null)
            {
                return null;
            }

            // An id that does not parse falls back to 0, and it is rejected along with any id at
            // or below zero.
            if((idx = StringUtils.parseInt(reader.rest(), 0)) <= 0)
            {
                return null;
            }
            // The element is looked up in the list chosen by type. The result may still be null if
            // the list has no such id.
            return list.findElement(idx);
        }
        return null;
    }

    /**
     * These keys are read in onCreate and written in saveState, so a key changed on one side must
     * change on the other, or restored state loses that value.
     */
    protected static final String WEB_APP_TITLE_PARAM = "web_app_title_param";
    protected static final String WEB_APP_START_URL_PARAM = "web_app_start_url_param";
    protected static final String WEB_APP_TAG_FOR_LOG_PARAM = "web_app_tag_for_log_param";
    protected static final String WEB_APP_OWN_URLS_PARAM = "web_app_own_urls_param";
    protected static final String WEB_APP_NEED_TOKEN_PARAM = "web_app_need_token_param";
    protected static final String WEB_APP_SHOW_ERROR_AS_DIALOG_PARAM = "web_app_show_error_as_dialog_param";
    protected static final String WEB_APP_ELEMENT_NAME_PARAM = "web_app_element_name_param";
    protected static final String WEB_APP_ELEMENT_AVATAR_URL_PARAM = "web_app_element_avatar_url_param";
    protected static final String WEB_APP_ELEMENT_IDS_PARAM = "web_app_element_ids_param";
    protected static final String WEB_APP_BACK_IS_ARROW_PARAM = "web_app_back_is_arrow_param";
    protected static final String WEB_APP_REGISTER_USER_PARAM = "web_app_register_user_param";
    protected static final String WEB_APP_ELEMENT_CAPTIONS_LIKE_IN_ACTIVITY = "web_app_element_captions_like_in_activity";
    protected static final String WEB_APP_ELEMENT_STATUS_LIKE_IN_ACTIVITY = "web_app_element_status_like_in_activity";
    protected static final String WEB_APP_OPEN_IN_APP = "web_app_open_in_app";
    /**
     * Menu option ids for the four block states. collectOptionIds adds them and createOptionItem
     * builds them here, not in BaseActivity.
     */
    protected static final int ID_BLOCK = 10026;
    protected static final int ID_UN_BLOCK = 10027;
    protected static final int ID_ASK_BLOCK = 10028;
    protected static final int ID_ALLOW_BLOCK = 10029;
    /**
     * These fields are set only in onCreate from the defaults and args, and saveState and
     * getLogDescription read them back.
     */
    private String title;
    private String startUrl;
    private String logTag;
    private String ownUrls;
    private boolean needToken;
    private boolean showErrorAsDialog;
    private String elementName;
    private String elementAvatarUrl;
    private Element element;
    private boolean backIsArrow;
    private boolean registerUser;
    private boolean elementCaptionsLikeInActivity;
    private boolean elementStatusLikeInActivity;

    /**
     * False when there is no element; otherwise type and id must both be equal.
     */
    public boolean isElementMatch(int type, int id)
    {
        return this.element != null && this.element.getType() == type && this.element.getId() == id;
    }


    /**
     * Of the visible block options, only the first in the order BLOCK, UN_BLOCK, ASK_BLOCK,
     * ALLOW_BLOCK is shown. Example: with BLOCK and ASK_BLOCK both visible, BLOCK returns true and
     * ASK_BLOCK false. Ids outside the four return false.
     */
    public boolean shouldShowOption(int id)
    {
        if(!this.isOptionVisible(id))
        {
            return false;
        }

        switch(id)
        {
            case ID_BLOCK:
                return true;
            case ID_UN_BLOCK:
                return !this.isOptionVisible(ID_BLOCK);
            case ID_ASK_BLOCK:
                return !this.isOptionVisible(ID_BLOCK) && !this.isOptionVisible(ID_UN_BLOCK);
            case ID_ALLOW_BLOCK:
                return !this.isOptionVisible(ID_BLOCK) && !this.isOptionVisible(ID_UN_BLOCK) && !this.isOptionVisible(ID_ASK_BLOCK);
        }
        return false;
    }


    /**
     * BLOCK needs the element to be a ContactInfo, so a null element makes it unavailable. Every
     * other id counts as available.
     */
    public boolean isOptionAvailable(int id)
    {
        switch(id)
        {
            case ID_BLOCK:
                return this.element instanceof ContactInfo;
        }
        return true;
    }

    /**
     * An option is blocked when an option later in the BLOCK to ALLOW_BLOCK order is visible.
     * ALLOW_BLOCK and unknown ids are never blocked.
     */
    public boolean isOptionBlocked(int id)
    {
        switch(id)
        {
            case ID_BLOCK:
                return this.isOptionVisible(ID_UN_BLOCK) || this.isOptionVisible(ID_ASK_BLOCK) || this.isOptionVisible(ID_ALLOW_BLOCK);
            case ID_UN_BLOCK:
                return this.isOptionVisible(ID_ASK_BLOCK) || this.isOptionVisible(ID_ALLOW_BLOCK);
            case ID_ASK_BLOCK:
                return this.isOptionVisible(ID_ALLOW_BLOCK);
        }
        return false;
    }

    /**
     * UN_BLOCK and ASK_BLOCK are selectable when an earlier option is visible. BLOCK and unknown
     * ids never are.
     */
    public boolean isOptionSelectable(int id)
    {
        switch(id)
        {
            case ID_UN_BLOCK:
                return this.isOptionVisible(ID_BLOCK);
            case ID_ASK_BLOCK:
                return this.isOptionVisible(ID_BLOCK) || this.isOptionVisible(ID_UN_BLOCK);
            case ID_ALLOW_BLOCK:
                // ALLOW_BLOCK is also selectable whenever ASK_BLOCK is not visible. Example: if
                // only ALLOW_BLOCK is visible, this returns true.
                return this.isOptionVisible(ID_BLOCK) || this.isOptionVisible(ID_UN_BLOCK) || !this.isOptionVisible(ID_ASK_BLOCK);
        }
        return false;
    }
    private boolean openInApp = false;
    /**
     * Created in onCreate. Every delegating method checks it for null because callbacks may arrive
     * before it exists.
     */
    private AppUrlController appUrlController;

    /**
     * The four block options combine the rule methods above. The result of each depends on
     * isOptionVisible, and so on the controller. Any other id is built by BaseActivity.
     */
    @Override
    public BaseActivity.MenuConfig createOptionItem(int optionId)
    {
        switch(optionId)
        {
            case ID_BLOCK:
            case ID_UN_BLOCK:
            case ID_ASK_BLOCK:
            case ID_ALLOW_BLOCK:
            {
                boolean visible = this.shouldShowOption(optionId);
                boolean selectable = this.isOptionSelectable(optionId);
                boolean blocked = this.isOptionBlocked(optionId);
                boolean available  = this.isOptionAvailable(optionId);
                return this.buildOption(optionId, visible, selectable, blocked, null, null, false, false, false, available);
            }
        }
        return super.createOptionItem(optionId);
    }

    /**
     * Appends the four ids after whatever the list already holds. A null list is ignored.
     */
    @Override
    public void collectOptionIds(ArrayList<Integer> result)
    {
        if(result == null)
        {
            return;
        }
        result.add(ID_BLOCK);
        result.add(ID_UN_BLOCK);
        result.add(ID_ASK_BLOCK);
        result.add(ID_ALLOW_BLOCK);
    }

    /**
     * A null label from the controller, or a missing controller, falls back to BaseActivity's
     * caption.
     */
    @Override
    public String getOptionCaption(int id)
    {
        if(this.appUrlController != null)
        {
            String caption = this.appUrlController.getOptionLabel(id);
            if(caption != null)
            {
                return caption;
            }
        }
        else
        {
            Logger.warn("appUrlController", "webappurlactivity.getOptionCaptionById");
        }

        return super.getOptionCaption(id);
    }

    /**
     * An option counts as visible if either the controller or BaseActivity reports it.
     */
    @Override
    public boolean isOptionVisible(int id)
    {
        if(this.appUrlController != null)
        {
            return this.appUrlController.hasOption(id) || super.isOptionVisible(id);
        }

        Logger.warn("appUrlController", "webappurlactivity.isOptionVisible");
        return super.isOptionVisible(id);
    }

    /**
     * BaseActivity sees the click only when the controller is missing or does not handle it.
     */
    @Override
    public boolean processOptionClick(int id)
    {
        boolean handled = false;
        if(this.appUrlController != null)
        {
            handled = this.appUrlController.processOptionClick(id);
        }
        else
        {
            Logger.warn("appUrlController", "webappurlactivity.processOptionClick");
        }

        if(!handled)
        {
            handled = super.processOptionClick(id);
        }

        return handled;
    }

    /**
     * BaseActivity gets the first chance. A message it handles never reaches the controller.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        if (super.handleMessage(msg))
            return true;

        if(this.appUrlController != null)
        {
            return this.appUrlController.handleMessage(msg);
        }

        Logger.warn("appUrlController", "webAct.handleMessage");
        return false;
    }

    /**
     * BaseActivity handles the result first, then the controller receives the same result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(this.appUrlController != null)
        {
            this.appUrlController.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            Logger.warn("appUrlController", "webAct.onActivityResult");
        }
    }

    public void onResume()
    {
        super.onResume();

        if(this.appUrlController != null)
        {
            this.appUrlController.onResume();
        }
    }

    /**
     * If the controller consumes the back press, for example to handle it inside the page,
     * BaseActivity's back handling is skipped.
     */
    @Override
    public void onBackPressed()
    {
        if(this.appUrlController != null)
        {
            if(this.appUrlController.handleBack())
                return;
        }
        else
        {
            Logger.warn("appUrlController", "webAct.onBackPressed");
        }
        super.onBackPressed();
    }

    /**
     * Clicks delivered to the activity as a listener are ignored. Header clicks that act go to the
     * controller.
     */
    public void onClick(View v)
    {
    }

    /**
     * backIsArrow picks the arrow drawable name. Otherwise the close icon is used.
     */
    @Override
    public String getBackIcon()
    {
        if (WebAppUrlActivity.this.backIsArrow)
        {
            return "@drawable;vmg_ic_arrow_back";
        }
        return "@drawable;vmg_app_close";
    }


    /**
     * Logs can be sent only when the controller allows it; without a controller this returns
     * false.
     */
    @Override
    public boolean canSendLog()
    {
        if(this.appUrlController != null)
        {
            return this.appUrlController.canSendLog();
        }

        Logger.warn("appUrlController", "webAct.ownSendLog");
        return false;
    }

    /**
     * BaseActivity processes the permission result before the controller does.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(this.appUrlController != null)
        {
            this.appUrlController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else
        {
            Logger.warn("appUrlController", "webAct.onRequestPermissionsResult");
        }
    }

    /**
     * Null strings are stored as "", so anyone reading these keys back sees "" where the field was
     * null; a null element name or avatar URL is left out instead. Any exception is swallowed,
     * which can leave outState only partly filled.
     */
    @Override
    public void saveState(Bundle outState)
    {
        if(outState == null)
        {
            return;
        }

        try
        {
            BundleUtils.putString(outState, WEB_APP_TITLE_PARAM, StringUtils.orDefault(this.title, ""));
            BundleUtils.putString(outState, WEB_APP_START_URL_PARAM, StringUtils.orDefault(this.startUrl, ""));
            BundleUtils.putString(outState, WEB_APP_TAG_FOR_LOG_PARAM, StringUtils.orDefault(this.logTag, ""));
            BundleUtils.putString(outState, WEB_APP_OWN_URLS_PARAM, StringUtils.orDefault(this.ownUrls, ""));
            BundleUtils.putBoolean(outState, WEB_APP_NEED_TOKEN_PARAM, this.needToken);
            BundleUtils.putBoolean(outState, WEB_APP_SHOW_ERROR_AS_DIALOG_PARAM, this.showErrorAsDialog);
            if(this.elementName != null) BundleUtils.putString(outState, WEB_APP_ELEMENT_NAME_PARAM, this.elementName);
            if(this.elementAvatarUrl != null) BundleUtils.putString(outState, WEB_APP_ELEMENT_AVATAR_URL_PARAM, this.elementAvatarUrl);
            if(this.element != null)
            {
                // The element is saved only as "type:id". onCreate rebuilds it with parseElement
                // and then applies the saved name and avatar URL to it.
                BundleUtils.putString(outState, WEB_APP_ELEMENT_IDS_PARAM, String.format("%d:%d", this.element.getType(), this.element.getId()));
            }
            BundleUtils.putBoolean(outState, WEB_APP_BACK_IS_ARROW_PARAM, this.backIsArrow);
            BundleUtils.putBoolean(outState, WEB_APP_REGISTER_USER_PARAM, this.registerUser);
            BundleUtils.putBoolean(outState, WEB_APP_ELEMENT_CAPTIONS_LIKE_IN_ACTIVITY, this.elementCaptionsLikeInActivity);
            BundleUtils.putBoolean(outState, WEB_APP_ELEMENT_STATUS_LIKE_IN_ACTIVITY, this.elementStatusLikeInActivity);
            BundleUtils.putBoolean(outState, WEB_APP_OPEN_IN_APP, this.openInApp);
        }
        catch(Exception exc)
        {}
    }


    /**
     * Null strings appear as "(null)" and a missing element as "no_element". ownUrls, logTag and
     * openInApp are not included in the text.
     */
    @Override
    public String getLogDescription()
    {
        String elementInfo = "no_element";
        if(this.element != null)
        {
            elementInfo = String.format("element=%d:%d", this.element.getType(), this.element.getId());
        }
        return String.format("WebAppUrlActivity>appTitle=%s;startUrl=%s;needToken=%s;needShowErrorDialog=%s;appElementName=%s;appElementAvatarUrl=%s;element=%s;backIconClose=%s;registerUserActivity=%s;element_captions_like_in_activity=%s;element_status_like_in_activity=%s;"
                , StringUtils.orDefault(this.title, "(null)"),
                StringUtils.orDefault(this.startUrl, "(null)"),
                String.valueOf(this.needToken),
                String.valueOf(this.showErrorAsDialog),
                StringUtils.orDefault(this.elementName, "(null)"),
                StringUtils.orDefault(this.elementAvatarUrl, "(null)"),
                elementInfo,
                String.valueOf(this.backIsArrow),
                String.valueOf(this.registerUser),
                String.valueOf(this.elementCaptionsLikeInActivity),
                String.valueOf(this.elementStatusLikeInActivity));
    }

}
