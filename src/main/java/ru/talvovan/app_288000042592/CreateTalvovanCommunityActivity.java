/*
 * Runs a three-page flow for creating a community: a type choice, a form, and a done page, each
 * held in its own ScrollView whose visibility showPage switches. On the form the user enters a
 * name, a description and contacts, chooses closed or free access, and may pick a logo from the
 * camera or the gallery; onActivityResult decodes that image for a preview and keeps its uri and
 * MIME type. The OK button collects the fields with buildRequestParams and starts
 * CreateCommunityTask, which posts a multipart request and reads the JSON reply through
 * parseCreateResponse and translateError. On success the task writes createdCommunityId and
 * createdCommunityMinitel back into the activity and opens the done page, where the user can
 * rename the community (request code 51), invite users, or finish. In inner-org mode the type page
 * is skipped and the form opens first.
 */
package ru.talvovan.app_288000042592;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.jalrotix.DeviceScale;

import elements.ForumAccess;

import model.Element;

import system.AppSettings;

import text.StringUtils;

import util.AccountHelper;
import app.core.Common;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.animation.AsyncBaseTask;
import app.animation.JsonUtils;
import app.animation.LinkMovementHelper;
import tools.MultipartWriter;
import tools.ServerUrls;
import app.animation.ConnectionUtils;
import util.Logger;
import app.animation.BundleUtils;
import app.animation.ViewUtils;
import app.animation.DrawableHelper;
import app.animation.ResourceUtils;
import app.animation.ScreenUtils;
import app.animation.ProgressUtils;
import app.animation.AttachmentImport;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000042592.utils.CameraUtils;

/**
 * One onClick handles every click; onCreate registers this activity as the listener for the type
 * texts, the OK, Cancel and logo texts, and the three done-page buttons, and the switch dispatches
 * on the view id.
 */
public class CreateTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Only openCamera and openGallery log under this tag. Other log calls pass the same four
     * letters as a literal.
     */
    private static final String LOG_TAG = "CBCA";

    /**
     * Gallery and camera request codes must differ from each other and from 51, the rename code,
     * because resultCodeToType and onActivityResult tell the three results apart only by these
     * values.
     */
    private static final int REQ_CODE_GALLERY_ATTACHMENTS = 50;
    /**
     * The camera code is also passed to CameraUtils.createImageFileForRequest when the output file
     * is created, and to AttachmentImport.parse when the camera result is read.
     */
    private static final int REQ_CODE_CAMERA_ATTACHMENTS = 5556;

    /**
     * Request code for the storage permission dialog. onRequestPermissionsResult passes any other
     * code on to the superclass.
     */
    private static final int MY_PERMISSIONS_REQUEST = 20;

    /**
     * Once onCreate has run, exactly one of these three pages is visible at a time; showPage is
     * the only place that switches between them.
     */
    private ScrollView chooseTypeScroll = null;
    private ScrollView mainScroll = null;
    private ScrollView doneScroll = null;

    // done

    private TextView doneUrlText = null;
    /**
     * Done-page views. onCreate styles them, and applyStyles then overrides their sizes, colors
     * and captions.
     */
    private TextView doneChangeNameCaption = null;
    private TextView doneInviteCaption = null;
    private Button doneBtnNameChange = null;
    private Button doneBtnInvite = null;
    private Button doneBtnEnd = null;

    // choose type page

    private LinearLayout orgTypeLayout = null;
    /**
     * The three type tiles get their tinted background and vertical padding from styleLayout. The
     * clicks are caught by the TextViews inside them, not by the layouts.
     */
    private LinearLayout communityTypeLayout = null;
    private LinearLayout newTypeLayout = null;

    /**
     * getTypeIndex maps the first two of these to subtypes 0 and 1. newTypeText maps to -1, so
     * choosing it opens the form without a parent list.
     */
    private TextView orgTypeText = null;
    private TextView communityTypeText = null;
    private TextView newTypeText = null;

    // main page

    private LinearLayout parentLayout = null;

    /**
     * Shown only in inner-org mode, where it takes the place of the parent selector on the form.
     */
    private LinearLayout innerOrgLayout = null;  // ---- for inner org

    /**
     * Filled by loadParentCommunities. getParentId reads its selection only while parentLayout is
     * visible.
     */
    private Spinner parentSpinner = null;

    /**
     * Created on the first call to loadParentCommunities and reused after that; it wraps the
     * communities list, which is refilled in place.
     */
    private CommunityAdapter communityAdapter = null;

    /**
     * Contact rows. setFieldsVisible(false) hides them in inner-org mode, and buildRequestParams
     * sends their values only when neither inner-org nor enterprise mode is on.
     */
    private LinearLayout phoneLayout = null;
    private LinearLayout emailLayout = null;
    private LinearLayout siteLayout = null;

    private TextView parentTextView = null;

    private TextView innerOrgTitleTextView = null;
    private TextView nameTextView = null;
    private TextView descriptionTextView = null;
    private TextView phoneTextView = null;
    private TextView emailTextView = null;
    private TextView siteTextView = null;
    private TextView logoTextView = null;
    private TextView participantsTextView = null;
    private TextView participantsEmptyTextView = null;

    /**
     * Input fields. buildRequestParams reads each of them through getTrimmedText, and resetForm
     * clears them all to "".
     */
    private EditText nameEditText = null;
    private EditText descriptionEditText = null;
    private EditText phoneEditText = null;
    private EditText emailEditText = null;
    private EditText siteEditText = null;

    private TextView logoLoadText = null;
    private TextView okText = null;
    private TextView cancelText = null;

    /**
     * Checking this disables the access radio buttons and selects confirmationRadio, so
     * free_access is never sent for a closed community.
     */
    private CheckBox closedCheckBox = null;
    private RadioButton freeRadio = null;
    private RadioButton confirmationRadio = null;

    private RadioGroup radioGroup = null;

    // logo

    private LinearLayout logoPreviewLayout = null;
    private ImageView logoPreviewImage = null;
    private TextView logoPreviewDeleteText = null;


    // name and id of the created community
    public String createdCommunityMinitel = "";
    /**
     * The value -1 means that no community has been created yet. showPage(0) and showPage(1) reset
     * it, and CreateCommunityTask.onPostExecute sets it after a successful request.
     */
    public int createdCommunityId = -1;

    /**
     * Negative until the first call to getDropDownTextSize, which computes the size and caches it
     * here.
     */
    private float dropDownTextSize = -1;

    /**
     * The adapter keeps a reference to this exact list. loadParentCommunities therefore clears and
     * refills it instead of assigning a new list, and then calls notifyDataSetChanged.
     */
    private ArrayList<Element> communities = new ArrayList<>();

    /**
     * Form labels that updateTextWidths gives one common width, so the input fields beside them
     * start at the same horizontal position.
     */
    private ArrayList<TextView> textViews = new ArrayList<>();

    /**
     * Both sizes stay 0 until onCreate reads DeviceScale.getTextSize(); any styling done before
     * that point would use size 0.
     */
    private float scaledTextSize = 0;
    private float baseTextSize = 0;

    /**
     * The current logo choice. Both fields are null when there is no logo; they are set together
     * in onActivityResult and cleared together by the delete link and by resetForm.
     */
    private String logoMimeType = null;
    private Uri logoUri = null;


    /**
     * Maps a create type to its endpoint. Only type 0 is requested in this class, by the OK
     * handler. An unknown type returns null, which that handler reports with a toast instead of
     * sending a request.
     */
    public static String getServerUrl(int type) {
        switch (type) {
            case 0:
                return ServerUrls.getCreateCommunityUrl();
            case 1:
                return ServerUrls.getCreateOrganizationUrl();
            case 2:
                return ServerUrls.getCreateChannelUrl();
            default:
                return null;
        }
    }

    @Override
    public void setupViews() {
        super.setupViews();
        setToolbarTitle("Создать новый канал");
        invalidateActionBar();
    }

    @Override
    public String getLogDescription() {
        // createdCommunityMinitel is null on the first two pages and is printed as "(null)".
        return String.format("CreateTalvovanCommunityActivity>currentCommunityId=%d;currentCommunityName=%s",
            createdCommunityId, StringUtils.orDefault(createdCommunityMinitel, "(null)"));
    }

    /**
     * Adapter for the parent spinner. It shows Element.getName() in simple_spinner_item rows with
     * a white background and a fixed text size. The superclass is the raw ArrayAdapter, so each
     * getItem result is cast back to Element.
     */
    public static class CommunityAdapter extends ArrayAdapter {

        private Context context;
        private float textSize = 0;

        public CommunityAdapter(Context ctx, int textViewResourceId, ArrayList<Element> objects, float textSize) {
            super(ctx, textViewResourceId, objects);
            this.textSize = textSize;
            context = ctx;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row can be selected, including rows whose item is null.
            return true;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view;
            TextView row;

            final Element item = (Element)getItem(position);
            if (item == null) {
                return convertView;
            }

            view = convertView;
            if (view == null) {
                view = BaseActivity.getInflater(context).inflate(
                        android.R.layout.simple_spinner_item, parent, false);
            }

            row = (TextView)view;
            row.setText(item.getName());

            view.setBackgroundColor(Color.WHITE);

            // In the open drop-down, long names wrap over several lines instead of being cut off
            // with an ellipsis.
            row.setEllipsize(null);
            row.setSingleLine(false);

            // The row gets 5 dp of padding above and below, no left padding, and keeps its
            // existing right padding.
            int padingVert = ViewUtils.dpToPx(5, getContext());
            ViewUtils.applyFont(row, getContext());
            row.setPadding(0, padingVert, row.getPaddingRight(), padingVert);

            ViewUtils.setTextSize(row, textSize);

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Element item = (Element)getItem(position);
            if (item == null) {
                return convertView;
            }

            View view  = convertView;
            if (view == null) {
                view = BaseActivity.getInflater(context).inflate(
                        android.R.layout.simple_spinner_item, parent, false);
            }
            TextView row = (TextView)view;

            row.setText(item.getName());

            view.setBackgroundColor(Color.WHITE);

            row.setEllipsize(null);

            ViewUtils.applyFont(row, getContext());

            ViewUtils.setTextSize(row, textSize);

            return view;
        }
    } // end of SpinnerAdapter


    /**
     * Builds the form fields for the create request. "title" and "full_name" both carry the name.
     * putIfNotNull drops a pair whose value is null, which happens only when getTrimmedText
     * returns null. Example: closed unchecked and free selected gives closed_community "0" and
     * free_access "1"; closed checked gives closed_community "1" and no free_access key at all.
     */
    public HashMap<String, String> buildRequestParams() {
        final HashMap<String, String>  result = new HashMap<>();

        putIfNotNull(result, "title", getTrimmedText(nameEditText));
        putIfNotNull(result, "full_name", getTrimmedText(nameEditText));
        putIfNotNull(result, "description", getTrimmedText(descriptionEditText));

        // The phone, email and website values are sent only when neither inner-org nor enterprise
        // mode is on, whatever the visibility of their rows.
        if (!AppSettings.isInnerOrgMode() && !AppSettings.isEnterpriseMode()) {
            putIfNotNull(result, "phones", getTrimmedText(phoneEditText));
            putIfNotNull(result, "emails", getTrimmedText(emailEditText));
            putIfNotNull(result, "website", getTrimmedText(siteEditText));
        }

        // is_company is "0" on every request built here.
        putIfNotNull(result, "is_company", "0");

        // A negative id leaves parent_id out of the request. Example: no parent list is shown and
        // the mode is not inner-org or enterprise, so getParentId returns -1 and no parent_id is
        // sent.
        final int parentId = getParentId();
        if (parentId >= 0) {
            putIfNotNull(result, "parent_id", String.valueOf(parentId));
        }

        if (isClosedChecked()) {
            putIfNotNull(result, "closed_community", "1");
        } else {
            putIfNotNull(result, "closed_community", "0");
            putIfNotNull(result, "free_access", isFreeAccessChecked() ? "1" : "0");
        }

        return result;
    } // end of buildRequestParams

    /**
     * Reads the "error" key and, if that is absent, the "errors" key, and turns the value into a
     * string. A string is kept as it is, a non-empty array or an object becomes its JSON text, and
     * anything else becomes "". Example: {"errors":["Empty title"]} gives error = ["Empty title"],
     * which translateError turns into the message for a missing title. If s is not valid JSON, the
     * exception is logged and an empty map is returned.
     */
    public static HashMap<String, String> parseCreateResponse(String s) {
        final HashMap<String, String> result = new HashMap<>();
        try {
            JSONObject root = new JSONObject(s);
            Object jsRoot = JsonUtils.opt(root, "error", null);
            if (jsRoot == null) {
                jsRoot = JsonUtils.opt(root, "errors", null);
            }
            String error = "";
            if (jsRoot == null) {
                error = "";
            } else {
                if (jsRoot instanceof String) {
                    error = StringUtils.orDefault((String)jsRoot, "");
                } else if (jsRoot instanceof JSONArray) {
                    // An empty array counts as no error, so the "errors": [] form is treated as
                    // success.
                    error = ((JSONArray) jsRoot).length() > 0
                            ? ((JSONArray) jsRoot).toString()
                            : "";
                } else if (jsRoot instanceof JSONObject) {
                    error = ((JSONObject)jsRoot).toString();
                } else {
                    error = "";
                }
            }
            result.put("error", error);

            // Without a "company" object, id, minitel and photo_id are all set to ""; the task
            // then reads the id as -1 and reports an unknown response format.
            JSONObject js = JsonUtils.optJSONObject(root, "company", null);
            if (js != null) {
                result.put("id", JsonUtils.optString(js, "id", ""));
                result.put("minitel", JsonUtils.optString(js, "minitel", ""));
                result.put("photo_id", JsonUtils.optString(js, "photo_id", ""));
            }
            else {
                result.put("id", "");
                result.put("minitel", "");
                result.put("photo_id", "");
            }

        } catch(Exception e) {
            Logger.error("CBCA", "error parseResponse()=" + s, e);
        }
        return result;
    } // end of parseCreateResponse


    /**
     * Matches the error text in lower case against three known phrases, checked in this order; the
     * first match decides the message. Text that matches none of them is logged and gets the
     * generic message. Null or empty text returns the generic message without logging.
     */
    public static String translateError(String s) {
        if (s != null && s.length() != 0) {
            final String inv = s.toLowerCase();
            if (inv.contains("invalid user")) {
                return "Неверно задан пользователь";
            }
            if (inv.contains("empty title")) {
                return "Не задано название";
            }
            if (inv.contains("failed to create community or organization")) {
                return "Не удалось создать сообщество";
            }
            Logger.warn("CBCA", String.format("invalidateErrorText > %s", inv));
        }
        return "Неизвестная ошибка";
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final boolean isCamera;
        Uri fileUri = null;
        String mimeType = null;
        java.util.LinkedHashMap<Object, String> r;

        // Code 51 is handled before the picture mapping, because resultCodeToType would return -1
        // for it and the result would be dropped. An empty new name changes nothing.
        if (requestCode == 51) {
            if (data != null && resultCode == RESULT_OK) {
                final String newName = BundleUtils.getString(data, "new_community_name", "");
                if (newName.length() > 0) {
                    showCreatedCommunity(newName);
                }
            }
            return;
        }

        // pickType is the mapped type: 1 for gallery, 2 for camera, -1 for any other
        // code or for a result that is not RESULT_OK, such as a cancelled picker.
        int pickType = resultCodeToType(requestCode, resultCode);

        if (pickType <= 0) {
            return;
        }

        // A LinkedHashMap keeps insertion order, so the first key below is the first item the
        // parser added.
        r = new java.util.LinkedHashMap<Object, String>();

        // получаем uri выбранного изображения
        isCamera = pickType == 2;

        // The camera code is passed so the parser can recognise a camera result. A count of zero
        // or less means nothing usable came back, and the user sees a toast.
        final int ret = AttachmentImport.parse(this, r, data, isCamera, REQ_CODE_CAMERA_ATTACHMENTS).count;
        if (ret <= 0) {
            Toast.makeText(this, "Не удалось получить изображение", Toast.LENGTH_LONG).show();
            return;
        }
        // The parser's map holds the chosen image as its first key, with its MIME type as its
        // value (kept in logoMimeType). Only that first entry is used.
        fileUri = (Uri) r.keySet().iterator().next();
        mimeType = r.get(fileUri);

        if (fileUri != null && mimeType != null) {
            try {
                // The stream is closed in the finally block even when decoding throws. If the data
                // cannot be decoded, decodeStream returns null, getWidth then throws, and the
                // catch below shows the failure toast.
                InputStream in = getContentResolver().openInputStream(fileUri);
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }

                // The preview is capped at the screen's longer side. Example: on a 1080×2340
                // screen the cap is 2340, so a 4000×3000 photo becomes 2340 wide and
                // 3000*2340/4000 = 1755 high, using integer division. This scaled bitmap is used
                // only for the preview; the upload reads the uri again.
                final int maxResolution = Math.max(ResourceUtils.getScreenSize().height, ResourceUtils.getScreenSize().width);

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                int newWidth, newHeight;
                // An image whose longer side is already within the cap keeps its size and is not
                // copied.
                if ( Math.max(height, width) > maxResolution) {
                    if (width > height) {
                        // landscape
                        newWidth = maxResolution;
                        newHeight = height * maxResolution / width;
                    } else {
                        // portrait or square
                        newHeight = maxResolution;
                        newWidth = width * maxResolution / height;
                    }

                    bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                }

                // logoMimeType and logoUri change only when a bitmap was produced. Any exception in
                // this block leaves the previous logo and preview untouched.
                if (bitmap != null) {
                    final BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                    logoMimeType = mimeType;
                    logoUri = fileUri;
                    if (logoLoadText != null) {
                        logoLoadText.setVisibility(View.GONE);
                    }
                    if (logoPreviewLayout != null) {
                        if (logoPreviewImage != null) {
                            logoPreviewImage.setImageDrawable(bd);
                        }
                        logoPreviewLayout.setVisibility(View.VISIBLE);
                    }
                }

            } catch (Exception e) {
                Logger.logException(e);
                Toast.makeText(this, "Не удалось получить изображение", Toast.LENGTH_LONG).show();
            }
        }
    } // end of onActivityResult


    @Override
    public void onBackPressed()
    {
        // On the form page, back returns to the type choice and clears createdCommunityId and createdCommunityMinitel. In inner-org
        // mode the form is the first page, so back leaves the activity. On the done page
        // mainScroll is hidden, so back also leaves.
        if (mainScroll.getVisibility() == View.VISIBLE && !AppSettings.isInnerOrgMode()) {
            showPage(0, -1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();

            switch (id) {
                // Moves to the form with the subtype for the tapped text: 0 loads parents from the
                // user's memberships, 1 loads them from ForumAccess, and -1 (the new-type text)
                // loads none.
                case R.id.talvovanCreateCommnunityInOrgTypeText:
                case R.id.talvovanCreateCommnunityInCommunityTypeText:
                case R.id.talvovanCreateCommnunityNewTypeText:
                    showPage(1, getTypeIndex(id));
                    break;
                // Cancel closes the activity straight away and discards whatever was typed.
                case R.id.talvovanCreateCommunityCancelText:
                    finish();
                    break;
                case R.id.talvovanCreateCommunityLogoLoadText:
                    {
                        // Gravity.TOP anchors the menu above the logo text. The reflection finds
                        // PopupMenu's field named mPopup and calls setForceShowIcon(true) on it so
                        // the menu items show their icons. If the field or the method is missing,
                        // the exception is logged and the menu still opens, only without forced
                        // icons.
                        final PopupMenu popup = new PopupMenu(this, view, Gravity.TOP);
                        try {
                            final Field[] popFields = PopupMenu.class.getDeclaredFields();
                            for (final Field field : popFields) {
                                if ("mPopup".equals(field.getName())) {
                                    field.setAccessible(true);
                                    final Object menuPopupHelper = field.get(popup);
                                    final Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                                    //noinspection JavaReflectionMemberAccess
                                    final Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                                    setForceIcons.invoke(menuPopupHelper, true);
                                    break;
                                }
                            }
                        } catch (final Exception e) {
                            Logger.logException(e);
                        }

                        //  всплывающее меню
                        popup.getMenuInflater().inflate(R.menu.attach_file_messages_menu, popup.getMenu());
                        ViewUtils.styleMenu(popup.getMenu(), this);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(final MenuItem item)
                            {
                                if (item == null) {
                                    return true;
                                }

                                // Menu items other than camera and gallery do nothing, and every
                                // tap is reported as handled.
                                switch(item.getItemId()) {
                                case R.id.action_camera_attach:
                                    {
                                        openCamera();
                                    }
                                    break;
                                case R.id.action_gallery_attach:
                                    // On API levels below 16 the gallery item does nothing.
                                    // Otherwise, without the storage permission a request is made
                                    // and onRequestPermissionsResult opens the gallery once it is
                                    // granted.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        if (ContextCompat.checkSelfPermission(CreateTalvovanCommunityActivity.this,
                                                android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                            // no access to storage
                                            Logger.debug("OUMF", "need get permissions");
                                            ActivityCompat.requestPermissions(
                                                    CreateTalvovanCommunityActivity.this,
                                                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                                    MY_PERMISSIONS_REQUEST);
                                        }
                                        else {
                                            openGallery();
                                        }
                                    }
                                    break;
                                }
                                return true;
                            }
                        });

                        popup.show();
                    }
                    break;
                // Removing the logo undoes everything onActivityResult set: it hides the preview,
                // clears the image, shows the load text again and nulls the uri and MIME type, so
                // no photo part is sent.
                case R.id.talvovanCreateCommunityLogoPreviewDeleteText:
                    if (logoPreviewLayout != null) {
                        logoPreviewLayout.setVisibility(View.GONE);
                        if (logoPreviewImage != null) {
                            logoPreviewImage.setImageDrawable(null);
                        }
                    }
                    if (logoLoadText != null) {
                        logoLoadText.setVisibility(View.VISIBLE);
                    }
                    logoMimeType = null;
                    logoUri = null;
                    break;


                case R.id.talvovanCreateCommunityOkText:

                    {
                        // Nothing is checked locally before sending; an empty name goes to the
                        // server, and its error comes back through translateError.
                        final String url = getServerUrl(0);
                        if (url == null || url.length() == 0) {
                            Toast.makeText(this, "Нет ссылки для создания сообщества", Toast.LENGTH_LONG).show();
                            break;
                        }

                        final String preparedUrl = Common.prepareUrl(url);

                        final HashMap<String, String> params = buildRequestParams();

                        // The task receives the current logoUri and logoMimeType at construction.
                        // A later change to the logo on this screen does not change a request that
                        // is already running.
                        final CreateCommunityTask task = new CreateCommunityTask(
                                this, preparedUrl,
                                logoUri, logoMimeType, params,
                                "Создание сообщества", "create community");
                        task.execute();
                    }
                    break;

                case R.id.bizonbizonCreateCommunityDoneBtnEnd:
                    // The community is opened only for an id above 0. An id of 0 can still reach
                    // the done page, but then this button only closes the activity.
                    if (createdCommunityId > 0) {
                        intent = BaseActivity.createCommunityIntent(this, createdCommunityId, 4, false, "");
                        if (intent != null) {
                            startActivitySafe(this, intent, "cbca:created>" + createdCommunityId);
                        }
                    }
                    finish();
                    break;

                case R.id.bizonbizonCreateCommunityDoneBtnInvite:
                    // Passes the id, which is at least 0 because the done page is shown only for
                    // such ids.
                    intent = new Intent(this, InviteUsersToTalvovanCommunityActivity.class);
                    BundleUtils.putExtra(intent, "community_id_param", createdCommunityId);
                    startActivitySafe(this, intent, "cbca:btn_invite");
                    break;

                case R.id.bizonbizonCreateCommunityDoneBtnNameChange:
                    intent = new Intent(this, ChangeTalvovanCommunityNameActivity.class);
                    BundleUtils.putExtra(intent, "community_initial_name", createdCommunityMinitel);
                    BundleUtils.putExtra(intent, "community_id", createdCommunityId);
                    // Request code 51 is matched in onActivityResult, where a non-empty new name
                    // replaces createdCommunityMinitel on the done page.
                    startActivityForResultFromActivity(this, intent, 51,
                            "cbca:bizonbizonCreateCommunityDoneBtnNameChange");
                    break;
            }
        }
    } // end of onClick


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTextWidths();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Order matters: views are looked up and styled first, textViews is filled before
        // updateTextWidths measures it, and showPage runs last because it touches the scroll
        // views, layouts and form fields.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_talvovan_community);

        baseTextSize = DeviceScale.getTextSize();
        // The multiplier is 1, so the scaled size equals the base size.
        scaledTextSize = 1 * baseTextSize;

        chooseTypeScroll = (ScrollView)findViewById(R.id.talvovanCreateCommunityChooseTypeScrollView);

        mainScroll = (ScrollView)findViewById(R.id.talvovanCreateCommunityScrollView);
        // setScrollbarFadingEnabled(false) keeps the scrollbars of the form and done pages visible
        // all the time instead of fading them out.
        mainScroll.setScrollbarFadingEnabled(false);

        doneScroll = (ScrollView)findViewById(R.id.bizonbizonCreateCommunityDoneScrollView);
        doneScroll.setScrollbarFadingEnabled(false);


        // done

        doneUrlText = (TextView)findViewById(R.id.bizonbizonCreateCommunityDoneUrlText);
        ViewUtils.applyStyle(doneUrlText);

        doneChangeNameCaption = (TextView)findViewById(R.id.bizonbizonCreateCommunityDoneChangeNameCaption);
        ViewUtils.applyStyle(doneChangeNameCaption);

        doneInviteCaption = (TextView)findViewById(R.id.bizonbizonCreateCommunityDoneInviteCaption);
        ViewUtils.applyStyle(doneInviteCaption);

        doneBtnNameChange = (Button)findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange);
        ViewUtils.applyStyle(doneBtnNameChange);

        doneBtnInvite = (Button)findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite);
        ViewUtils.applyStyle(doneBtnInvite);

        doneBtnEnd = (Button)findViewById(R.id.bizonbizonCreateCommunityDoneBtnEnd);
        ViewUtils.applyStyle(doneBtnEnd);

        doneBtnNameChange.setOnClickListener(this);
        doneBtnInvite.setOnClickListener(this);
        doneBtnEnd.setOnClickListener(this);


        // choose type

        chooseTypeScroll.setVisibility(View.GONE);
        mainScroll.setVisibility(View.GONE);
        doneScroll.setVisibility(View.GONE);


        orgTypeLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommnunityInOrgType);
        communityTypeLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommnunityInCommunityType);
        newTypeLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommnunityNewType);

        styleLayout(orgTypeLayout);
        styleLayout(communityTypeLayout);
        styleLayout(newTypeLayout);

        orgTypeText = (TextView)findViewById(R.id.talvovanCreateCommnunityInOrgTypeText);
        ViewUtils.applyStyle(orgTypeText);
        communityTypeText = (TextView)findViewById(R.id.talvovanCreateCommnunityInCommunityTypeText);
        ViewUtils.applyStyle(communityTypeText);
        newTypeText = (TextView)findViewById(R.id.talvovanCreateCommnunityNewTypeText);
        ViewUtils.applyStyle(newTypeText);

        orgTypeText.setOnClickListener(this);
        communityTypeText.setOnClickListener(this);
        newTypeText.setOnClickListener(this);


        // main

        parentLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommunityParentLayout);
        // The parent row and the inner-org row start hidden; showPage and loadParentCommunities
        // decide whether to show them.
        parentLayout.setVisibility(View.GONE);

        innerOrgLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommunityInnerOrgLayout);
        innerOrgLayout.setVisibility(View.GONE);

        phoneLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommunityPhoneLayout);
        emailLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommunityEmailLayout);
        siteLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommunitSitelLayout);

        parentSpinner = (Spinner)findViewById(R.id.talvovanCreateCommunityParentSpinner);

        parentTextView = (TextView)findViewById(R.id.talvovanCreateCommunityParentTextView);
        ViewUtils.applyStyle(parentTextView);
        innerOrgTitleTextView = (TextView)findViewById(R.id.talvovanCreateCommunityInnerOrgTitleTextView);
        ViewUtils.applyStyle(innerOrgTitleTextView);

        nameTextView = (TextView)findViewById(R.id.talvovanCreateCommunityNameTextView);
        ViewUtils.applyStyle(nameTextView);

        descriptionTextView = (TextView)findViewById(R.id.talvovanCreateCommunityDescriptionTextView);
        ViewUtils.applyStyle(descriptionTextView);

        phoneTextView = (TextView)findViewById(R.id.talvovanCreateCommunityPhoneTextView);
        ViewUtils.applyStyle(phoneTextView);

        emailTextView = (TextView)findViewById(R.id.talvovanCreateCommunityEmailTextView);
        ViewUtils.applyStyle(emailTextView);

        siteTextView = (TextView)findViewById(R.id.talvovanCreateCommunitSiteTextView);
        ViewUtils.applyStyle(siteTextView);

        logoTextView = (TextView)findViewById(R.id.talvovanCreateCommunityLogoTextView);

        participantsTextView = (TextView)findViewById(R.id.talvovanCreateCommunityParticipantsTextView);
        participantsEmptyTextView = (TextView)findViewById(R.id.talvovanCreateCommunityParticipantsEmptyTextView);

        innerOrgTitleTextView.setText(StringUtils.getString(this, R.string.create_community_inner_org_description));

        // utils

        textViews.add(parentTextView);
        textViews.add(nameTextView);
        textViews.add(descriptionTextView);
        textViews.add(phoneTextView);
        textViews.add(emailTextView);
        textViews.add(siteTextView);
        textViews.add(logoTextView);
        textViews.add(participantsTextView);
        textViews.add(participantsEmptyTextView);

        // applyTextSize also makes the text black, which is why colors such as the green below are
        // set after these calls.
        for (int i = 0; i < textViews.size(); i++) {
            applyTextSize(textViews.get(i), scaledTextSize);
        }

        applyTextSize(innerOrgTitleTextView, scaledTextSize);

        // White text on the type tiles, set by styleText after the size so that the black from
        // applyTextSize is overwritten.
        styleText(orgTypeText, baseTextSize, "#FFFFFF");
        styleText(communityTypeText, baseTextSize, "#FFFFFF");
        styleText(newTypeText, baseTextSize, "#FFFFFF");

        parentTextView.setTextColor(Color.parseColor("#20A648"));
        nameTextView.setTextColor(Color.parseColor("#20A648"));

        nameEditText = (EditText)findViewById(R.id.talvovanCreateCommunityNameEditText);
        descriptionEditText = (EditText)findViewById(R.id.talvovanCreateCommunityDescriptionEditText);
        phoneEditText = (EditText)findViewById(R.id.talvovanCreateCommunityPhoneEditText);
        emailEditText = (EditText)findViewById(R.id.talvovanCreateCommunityEmailEditText);
        siteEditText = (EditText)findViewById(R.id.talvovanCreateCommunitSiteEditText);

        ViewUtils.setTextSize(nameEditText, this, scaledTextSize);
        ViewUtils.setTextSize(descriptionEditText, this, scaledTextSize);
        ViewUtils.setTextSize(phoneEditText, this, scaledTextSize);
        ViewUtils.setTextSize(emailEditText, this, scaledTextSize);
        ViewUtils.setTextSize(siteEditText, this, scaledTextSize);

        logoLoadText = (TextView)findViewById(R.id.talvovanCreateCommunityLogoLoadText);
        logoLoadText.setOnClickListener(this);
        applyTextSize(logoLoadText, scaledTextSize);
        // Set after applyTextSize on purpose; otherwise the text would stay black.
        logoLoadText.setTextColor(Color.parseColor("#FFFFFF"));

        okText = (TextView)findViewById(R.id.talvovanCreateCommunityOkText);
        cancelText = (TextView)findViewById(R.id.talvovanCreateCommunityCancelText);

        // OK gets a green rounded background and Cancel a grey one. styleActionView also gives
        // each a weight of 1.
        styleActionView(okText, "#00B300");
        styleActionView(cancelText, "#BFBFBF");

        okText.setOnClickListener(this);
        cancelText.setOnClickListener(this);

        logoPreviewLayout = (LinearLayout)findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout);
        logoPreviewImage = (ImageView)findViewById(R.id.talvovanCreateCommunityLogoPreviewImg);
        logoPreviewDeleteText = (TextView)findViewById(R.id.talvovanCreateCommunityLogoPreviewDeleteText);

        logoPreviewLayout.setVisibility(View.GONE);
        logoPreviewDeleteText.setOnClickListener(this);
        applyTextSize(logoPreviewDeleteText, scaledTextSize);

        closedCheckBox = (CheckBox)findViewById(R.id.talvovanCreateCommunityParticipantsClosedCheckBox);
        // The caption texts depend on the mode: inner-org and enterprise modes share one set of
        // strings, and every other mode uses the other.
        if (AppSettings.isInnerOrgMode() || AppSettings.isEnterpriseMode()) {
            closedCheckBox.setText(StringUtils.getString(this, R.string.create_community_inner_org_participants_caption));
        } else {
            closedCheckBox.setText(StringUtils.getString(this, R.string.create_community_participants_caption));
        }
        freeRadio = (RadioButton)findViewById(R.id.talvovanCreateCommunityParticipantsRBtnFree);
        if (AppSettings.isInnerOrgMode() || AppSettings.isEnterpriseMode()) {
            freeRadio.setText(StringUtils.getString(this, R.string.create_community_inner_org_participants_free_caption));
        } else {
            freeRadio.setText(StringUtils.getString(this, R.string.create_community_participants_free_caption));
        }
        confirmationRadio = (RadioButton)findViewById(R.id.talvovanCreateCommunityParticipantsRBtnConfirmation);
        radioGroup = (RadioGroup)findViewById(R.id.talvovanCreateCommunityParticipantsRadioGroup);

        // Initial state: open community, with the radio buttons usable.
        closedCheckBox.setChecked(false);
        radioGroup.setEnabled(true);

        ViewUtils.applyFont(closedCheckBox, this);
        ViewUtils.setTextSize(closedCheckBox, scaledTextSize);
        ViewUtils.applyFont(freeRadio, this);
        ViewUtils.setTextSize(freeRadio, scaledTextSize);
        ViewUtils.applyFont(confirmationRadio, this);
        ViewUtils.setTextSize(confirmationRadio, scaledTextSize);

        // Checking disables the radio buttons and selects confirmation. Unchecking enables them
        // again but leaves confirmation selected. setChecked calls made in code, such as the one
        // in resetForm, fire this listener too when the value actually changes.
        closedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRadioEnabled(!isChecked);
                if (isChecked && confirmationRadio != null) {
                    confirmationRadio.setChecked(true);
                }
            }
        });


        // Runs after textViews is filled and the text sizes are set, because it measures the
        // labels at their final size.
        updateTextWidths();

        applyStyles();

        // In inner-org mode showPage ignores the subtype, so the 0 here loads no parent list.
        if (AppSettings.isInnerOrgMode()) {
            showPage(1, 0);
        } else {
            showPage(0, -1);
        }

    } // end of onCreate


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other codes, and API levels below 16, go to the superclass.
        if (requestCode != MY_PERMISSIONS_REQUEST || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Reads the current permission state instead of grantResults; a grant, including one made
        // earlier, opens the gallery directly.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        } else {
            // permission denied
            Toast.makeText(this,
                    "Не удалось получить права для чтения файлов",
                    Toast.LENGTH_LONG).show();
        }
    }




    /**
     * Static nested task holding an explicit activity reference. After the background step, every
     * use of that activity is guarded by isActive.
     */
    public static class CreateCommunityTask extends AsyncBaseTask
    {
        /**
         * The task never clears this reference. isActive checks the activity again before
         * onPostExecute uses it.
         */
        private CreateTalvovanCommunityActivity activity = null;

        /**
         * Request inputs, all set by the constructor.
         */
        private String url = null;
        private HashMap<String, String> formFields = null;
        private Uri logoUri = null;
        private String progressMessage = null;
        private String mimeType = null;
        private String operationName = "";

        /**
         * Results written in doInBackground and read in onPostExecute. An empty errorMessage means
         * success.
         */
        private String errorMessage = "";
        private int communityId = -1;
        private String communityMinitel = null;


        /**
         * mimeType receives logoMimeType from the activity. The logo part is sent only when both
         * logoUri and this value are non-null.
         */
        public CreateCommunityTask(
                final CreateTalvovanCommunityActivity activity, final String url,
                final Uri logoUri, final String mimeType, final HashMap<String, String> fields,
                final String progressMessage,
                final String operationName)
        {
            this.activity = activity;
            this.url = url;
            this.logoUri = logoUri;
            this.mimeType = mimeType;
            this.formFields = fields;
            this.progressMessage = progressMessage;
            this.operationName = operationName;

        }

        @Override
        public boolean isActive() {
            return BaseActivity.isActivityAlive(activity);
        }

        @Override
        protected void onPreExecute() {
            errorMessage = "";
            communityId = -1;
            communityMinitel = null;
        }

        @Override
        protected Void doInBackground(final Void... unused)
        {
            // The boundary contains the current time in milliseconds, so separate requests get
            // different boundaries.
            String boundary = String.format("----bimv%scbca%d", "1.11.77.1", System.currentTimeMillis() );
            HttpURLConnection httpConnection = null;
            DataOutputStream dos = null;

            try {
                // The progress indicator is shown here and hidden in the finally block below, on
                // every path, including the early returns.
                if (progressMessage != null && progressMessage.length() > 0) {
                    ProgressUtils.show(progressMessage);
                }

                // initiate connection
                URL urlObj = new URL(url);
                httpConnection = (HttpURLConnection)urlObj.openConnection();
                ConnectionUtils.configure(httpConnection);
                httpConnection.setDoOutput(true);
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("charset", "utf-8");
                httpConnection.setUseCaches(false);
                httpConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // The output stream is opened before the fields are checked, so even a request
                // with no fields opens a connection; the finally block closes it.
                dos = new DataOutputStream( httpConnection.getOutputStream() );

                if (formFields == null || formFields.size() <= 0) {
                    // fields are empty - do not send request
                    errorMessage = "Не задано ни одно из информационных полей";
                    return null;
                }

                // add info fields
                MultipartWriter.writeStart(dos, boundary);
                int addedValidFields = 0;
                boolean needEndLine = false;
                // Parts are written in HashMap iteration order, not in the order
                // buildRequestParams added them. Only the first written field gets needEndLine
                // false; every later field, and the photo, gets true.
                for (Map.Entry<String, String> entry : formFields.entrySet()) {
                    String key = entry.getKey();
                    String val = entry.getValue();
                    if (key != null && val != null) {
                        val = StringUtils.normalize(val);
                        MultipartWriter.writeField(dos, boundary, key, val, needEndLine);
                        addedValidFields++;
                        needEndLine = true;
                    }
                } // for
                // Example: a map whose values are all null writes no field, so addedValidFields
                // stays 0 and the request is cancelled before the photo or the closing boundary is
                // written.
                if (addedValidFields == 0) {
                    // fields are not empty, but contains only empty values - do not send request
                    errorMessage = "Пустые значения в информационных полях - отмена отправки";
                    return null;
                }

                // logo
                boolean logoAdded = false;
                // The do/while(false) lets break skip the photo. Any failure while adding it is
                // logged, and the request still goes out without a photo.
                do {
                    if (logoUri == null || mimeType == null) {
                        break;
                    }

                    try {
                        ContentResolver cr = activity.getContentResolver();
                        if (cr != null) {
                            InputStream fi;
                            Bitmap.CompressFormat bmpFormat;
                            String ext;

                            fi = cr.openInputStream(logoUri);
                            ext = "jpg";
                            bmpFormat = Bitmap.CompressFormat.JPEG;
                            // The format is chosen from the MIME type: any type containing "png"
                            // is re-encoded as PNG with the png extension, and every other type,
                            // such as image/jpeg, as JPEG with jpg.
                            if (mimeType.toLowerCase().contains("png")) {
                                ext = "png";
                                bmpFormat = Bitmap.CompressFormat.PNG;
                            }

                            InputStream original = fi;
                            try {
                                // The original stream is closed in the finally block whether or
                                // not scaling throws. fi is then replaced by the scaled stream,
                                // with 1600 passed as the size limit.
                                fi = ScreenUtils.scaleStream(fi, 1600, bmpFormat);
                            } finally {
                                original.close();
                            }

                            if (fi != null) {
                                // add image
                                String imageName = String.format("avatar.%s", ext);

                                // Sent as the form field "photo" with the file name avatar.png or
                                // avatar.jpg. needEndLine is true here because at least one field
                                // was written before it.
                                MultipartWriter.writeFile(dos, boundary,
                                        String.format("Content-Disposition: form-data; name=\"photo\"; filename=\"%s\"", imageName),
                                        mimeType, fi, needEndLine);
                                logoAdded = true;
                            }
                        }
                    } catch (final Exception e) {
                        Logger.logException(e);
                        Logger.warn("CBCA", "!!! error when adding logo to post request -> " + e.getMessage());
                    }

                } while (false);

                // The closing boundary is written whether or not a photo was added.
                MultipartWriter.writeEnd(dos, boundary);

                // Responses from the server (code and message)
                int serverResponseCode = httpConnection.getResponseCode();

                // Only status 200 counts as success. Any other code, including other 2xx codes,
                // sets the connection error and stops before the body is read.
                if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Ошибка соединения с сервером";
                    Logger.warn("CBCA", String.format("error code=%d url=%s", serverResponseCode, url));
                    Logger.logConnectionError(httpConnection);
                    return null;
                }

                String responseString = StringUtils.readStream(httpConnection.getInputStream());


                if (responseString == null || responseString.length() == 0) {
                    errorMessage = "Не удалось получить ответ";
                    Logger.warn("CBCA", String.format("error %s, empty response, url=%s", operationName, url));
                    Logger.logConnectionError(httpConnection);
                    return null;
                }

                // parse response
                do {
                    final HashMap<String, String> parseResults
                            = CreateTalvovanCommunityActivity.parseCreateResponse(responseString);
                    final String parseError = parseResults.get("error");
                    // A non-empty server error takes priority; the id and minitel are not read in
                    // that case.
                    if (parseError != null && parseError.length() > 0) {
                        errorMessage = CreateTalvovanCommunityActivity.translateError(parseError);
                        Logger.warn("CBCA", String.format("error %s, url=%s, error in response=%s, response=%s",
                                operationName, url, parseError, responseString));
                        break;
                    }

                    final String tmpId = parseResults.get("id");
                    communityMinitel = parseResults.get("minitel");
                    communityId = StringUtils.parseInt(tmpId, -1);

                    // A photo id of 0 or less when a photo was sent is only logged; the community
                    // still counts as created.
                    if (logoAdded) {
                        int photoId = StringUtils.parseInt(parseResults.get("photo_id"), -1);
                        if (photoId <= 0) {
                            Logger.warn("CBCA", String.format("error %s, photo for id=%d < 0, not loaded, url=%s"
                                    , operationName, communityId, url));
                        }
                    }

                    // An id of 0 passes this check, since only negative ids are rejected, and
                    // showPage(2) accepts it too.
                    if (communityId < 0 || communityMinitel.length() <= 0) {
                        errorMessage = "Неизвестный формат ответа";
                        Logger.warn("CBCA", String.format("error %s, url=%s, wrong response format=%s", operationName, url, responseString));
                        break;
                    }

                }while (false);

            } catch (final IOException ex) {
                // Only IOException is caught here. The message shown is the fixed text plus
                // whatever AccountHelper.formatSuffix returns for the given suffix.
                Logger.logException(ex);
                // The URL and operation name are logged with the exception before the user-facing
                // message is set.
                Logger.error("CBCA", String.format("exception sending %s url=%s", operationName, url), ex);

                errorMessage = "Ошибка отправки" + AccountHelper.formatSuffix(" - не удалось сделать запрос на сервер");

            } finally {
                // Runs on every path, including the early returns: it hides the progress
                // indicator, closes the output stream while ignoring any close error, and
                // disconnects.
                ProgressUtils.hide();
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (final IOException ignored) {
                    }
                }
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }

            return null;
        } // end of doInBackground()

        @Override
        protected void onPostExecute(final Void result)
        {
            // If the activity is no longer alive, the results are dropped with no toast and no
            // page change.
            if (!isActive()) {
                return;
            }
            // On success createdCommunityId takes the id, createdCommunityMinitel takes the minitel, and the done page is shown.
            // showPage(2) itself refuses to switch when createdCommunityId is negative or createdCommunityMinitel is empty.
            if (errorMessage.length() == 0) {
                // success
                activity.createdCommunityMinitel = communityMinitel;
                activity.createdCommunityId = communityId;
                activity.showPage(2, -1);
            } else {
                // error
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    } // end of CreateCommunityTask

    /**
     * Maps a request code and result code to a pick type. Examples: (50, RESULT_OK) gives 1,
     * (5556, RESULT_OK) gives 2, and (5556, RESULT_CANCELED) or (51, RESULT_OK) gives -1.
     */
    public int resultCodeToType(int req, int res) {
        switch (res) {
            case RESULT_OK:
                if (req == REQ_CODE_GALLERY_ATTACHMENTS) {
                    return 1;
                } else if (req == REQ_CODE_CAMERA_ATTACHMENTS) {
                    return 2;
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Creates the output file and its uri, then starts an IMAGE_CAPTURE intent that writes to that
     * uri with EXTRA_OUTPUT. The result comes back to onActivityResult under the camera code.
     */
    private void openCamera() {
        Logger.debug(LOG_TAG, "before openCamera");

        // prepare output file name
        final File imageFile = CameraUtils.createImageFileForRequest(REQ_CODE_CAMERA_ATTACHMENTS);

        // If there is no file, a toast is shown and the camera is never started.
        if (imageFile == null) {
            Logger.error(LOG_TAG, "! openCamera failed - no file!");
            Toast.makeText(this, "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
            return;
        }

        //	file to uri
        final Uri outputFileUri = CameraUtils.getUriForFile(imageFile);

        if (outputFileUri != null) {
            boolean ok = true;
            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");

            // Below API 30 the intent starts only if resolveActivity finds a camera app. From API
            // 30 that check is skipped and the intent is started directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                ok = cameraIntent.resolveActivity(this.getPackageManager()) != null;
            }

            // Any exception thrown while starting the camera is caught and ignored, with no log
            // and no toast.
            try {
                if (ok) {
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    startActivityForResultFromActivity(this, cameraIntent, REQ_CODE_CAMERA_ATTACHMENTS,
                            "cbca:openCamera");
                } else {
                    Logger.error(LOG_TAG, "! openCamera failed !");
                    Toast.makeText(this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
                }
            } catch (final Exception e) {
            }
        } else {
            Logger.error(LOG_TAG, "! openCamera failed - no uri for file!");
            Toast.makeText(this, "Не удалось создать получить ссылку для изображения", Toast.LENGTH_LONG).show();
        }
    } // end of openCamera

    private void openGallery() {
        Logger.debug(LOG_TAG, "before openGallery");

        Intent gi = new Intent(Intent.ACTION_GET_CONTENT);
        gi.setType("image/*");

        Intent pi = new Intent(Intent.ACTION_PICK);
        pi.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        Intent chooserIntent = Intent.createChooser(gi, "Выбрать изображение");

        // Set the initial intents to only pick photos from gallery
        chooserIntent.putExtra (Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pi});

        startActivityForResultFromActivity(this, chooserIntent, REQ_CODE_GALLERY_ATTACHMENTS,
                "cbca:openGallery");
    } // end of openGallery


    /**
     * Overwrites createdCommunityMinitel with the given name, so a name chosen on the change screen replaces the one
     * from the server. A null or empty name leaves everything as it was.
     */
    public void showCreatedCommunity(final String communityName) {
        if (communityName == null || communityName.length() == 0) {
            return;
        }
        createdCommunityMinitel = communityName;

        // communityName is used twice, as the path of the https link and as the visible label; the
        // two are equal at this point. LinkMovementHelper is what makes the anchor in the HTML
        // text clickable.
        if (doneUrlText != null) {
            final String s = String.format(
                    "Сообщество и канал успешно созданы и доступны по адресу <u><a href=\"%s\">%s</a></u>",
                    String.format("https://%s/%s", "channels.example", communityName),
                    String.format("%s/%s", "channels.example", createdCommunityMinitel)
                    );

            doneUrlText.setText(Html.fromHtml(s));
            doneUrlText.setMovementMethod(LinkMovementHelper.create(this));
            doneUrlText.setLinkTextColor(Color.parseColor("#002880"));
            doneUrlText.setLinksClickable(true);
        }

        // Shows the current name in bold inside the rename prompt.
        if (doneChangeNameCaption != null) {
            final String s = String.format(
                    "Вы можете вместо <b>%s</b> выбрать другое уникальное имя:",
                    createdCommunityMinitel
            );
            doneChangeNameCaption.setText(Html.fromHtml(s));
        }
    } // end of showCreatedCommunity

    /**
     * Подготовка к показу нужной страницы создания сообщества.
     * @param type
     *  * 0 - тип выбора
     *  * 1 - главная (с данными от пользователя)
     *  * 2 - страница успешного завершения
     * @param subtype
     *  для type = 1 определеяет загрузку данных:
     *  * 0  - от организации
     *  * 1  - от родительского сообщества
     *  * -1 - не загружать данные
     */
    public void showPage(int type, int subtype) {
        switch (type) {
            case 1:
                // resetForm runs first, so every visit to the form starts empty with no logo. It
                // also hides parentLayout, which loadParentCommunities shows again only when it
                // finds at least one community.
                resetForm();
                if (AppSettings.isInnerOrgMode()) {
                    if (parentLayout != null) {
                        parentLayout.setVisibility(View.GONE);
                    }
                    if (innerOrgLayout != null) {
                        innerOrgLayout.setVisibility(View.VISIBLE);
                    }
                    setFieldsVisible(false);
                } else {
                    if (innerOrgLayout != null) {
                        innerOrgLayout.setVisibility(View.GONE);
                    }
                    setFieldsVisible(true);
                    // Only subtypes 0 and 1 load parents. Any other value, such as -1 from the
                    // new-type text, keeps the parent row hidden, so getParentId returns -1
                    // outside the org modes.
                    if (subtype == 0) {
                        loadParentCommunities(true);
                    } else if (subtype == 1) {
                        loadParentCommunities(false);
                    }
                }

                // Entering the form forgets any earlier result, so the done page cannot open until
                // a new request succeeds.
                createdCommunityId = -1;
                createdCommunityMinitel = null;

                chooseTypeScroll.setVisibility(View.GONE);
                mainScroll.setVisibility(View.VISIBLE);
                break;

            case 2:
                // The done page needs a non-negative createdCommunityId and a non-empty createdCommunityMinitel; otherwise the current
                // page stays.
                if (createdCommunityId < 0 || createdCommunityMinitel == null || createdCommunityMinitel.length() <= 0) {
                    return;
                }
                // The form is hidden and the done page shown only after showCreatedCommunity has
                // filled in the texts.
                chooseTypeScroll.setVisibility(View.GONE);
                mainScroll.setVisibility(View.GONE);

                showCreatedCommunity(createdCommunityMinitel);

                doneScroll.setVisibility(View.VISIBLE);
                return;
            case 0:
            default:
                // Any type other than 1 or 2 also lands here and shows the type choice.
                createdCommunityId = -1;
                createdCommunityMinitel = null;
                chooseTypeScroll.setVisibility(View.VISIBLE);
                mainScroll.setVisibility(View.GONE);
                break;
        }

        // Reached only for pages 0 and 1; the done-page case returns before this point.
        doneScroll.setVisibility(View.GONE);
    } // end of showPage



    /**
     * Returns the form to its defaults: no parent row, empty fields, open access with free
     * selected, and no logo. Unchecking closedCheckBox fires its listener, which enables the radio
     * buttons again before freeRadio is checked.
     */
    public void resetForm() {
        View b = parentLayout;
        if (b != null) {
            b.setVisibility(View.GONE);
        }

        TextView tv = nameEditText;
        if (tv != null) {
            tv.setText("");
        }

        tv = descriptionEditText;
        if (tv != null) {
            tv.setText("");
        }

        tv = phoneEditText;
        if (tv != null) {
            tv.setText("");
        }

        tv = emailEditText;
        if (tv != null) {
            tv.setText("");
        }

        tv = siteEditText;
        if (tv != null) {
            tv.setText("");
        }

        CompoundButton cb = closedCheckBox;
        if (cb != null) {
            cb.setChecked(false);
        }

        cb = freeRadio;
        if (cb != null) {
            cb.setChecked(true);
        }

        b = logoPreviewLayout;
        if (b != null) {
            b.setVisibility(View.GONE);
            ImageView iv = logoPreviewImage;
            if (iv != null) {
                iv.setImageDrawable(null);
            }
        }

        b = logoLoadText;
        if (b != null) {
            b.setVisibility(View.VISIBLE);
        }

        logoMimeType = null;
        logoUri = null;
    } // end of resetForm


    /**
     * Returns false when the checkbox is missing, so buildRequestParams then sends
     * closed_community "0".
     */
    public boolean isClosedChecked() {
        final CompoundButton cb = closedCheckBox;
        if (cb != null) {
            return cb.isChecked();
        }
        return false;
    }

    /**
     * Загрузка данных в спинер с доступными сообществами для выбора родительского.
     * @param isFromUser
     * true - получить из свойств пользователя, иначе из ленты
     */
    public void loadParentCommunities(boolean isFromUser) {
        // The user branch keeps memberships of type 1. The feed branch keeps ForumAccess keys of
        // any type other than 1 or 2. Duplicates are skipped through contains, which relies on
        // Element.equals.
        ArrayList<Element> resultList = new ArrayList<>();

        if (isFromUser) {
            if (AccountHelper.getMyAccount() != null) {
                if (AccountHelper.getMyAccount().profile != null) {
                    for (final Element e : AccountHelper.getMyAccount().profile.getMemberships().getElements()) {
                        if (e == null) {
                            continue;
                        }
                        if (e.getType() != 1) {
                            continue;
                        }
                        if (!resultList.contains(e)) {
                            resultList.add(e);
                        }
                    } // for
                } // if usr
            } // if usr
        } // if isFromUser
        else {
            if (ForumAccess.elements != null) {
                // The keys are copied into a HashSet before the loop, so the loop walks the copy.
                // Because it is a HashSet, the order of the spinner items follows no fixed rule.
                final HashSet<Element> tmpList = new HashSet<>(ForumAccess.elements.keySet());
                for (final Element e : tmpList) {
                    if (e == null) {
                        continue;
                    }
                    if (e.getType() == 1 || e.getType() == 2) {
                        continue;
                    }
                    if (!resultList.contains(e)) {
                        resultList.add(e);
                    }
                } // for

            }
        }

        // Both branches refill the same communities list; only the first call creates the adapter
        // and attaches it to the spinner.
        if (communityAdapter == null) {
            communities.clear();
            communities.addAll(resultList);
            communityAdapter = new CommunityAdapter(this,
                    android.R.layout.simple_spinner_item, communities, getDropDownTextSize());

            parentSpinner.setAdapter(communityAdapter);
        } else {
            communities.clear();
            communities.addAll(resultList);
            communityAdapter.notifyDataSetChanged();
        }
        // With an empty result the parent row stays hidden, as resetForm left it, and no parent_id
        // is sent. Otherwise the row is shown with the first item selected.
        if (communities != null && communities.size() > 0) {
            if (parentLayout != null) {
                parentLayout.setVisibility(View.VISIBLE);
            }
            if (parentSpinner != null) {
                parentSpinner.setSelection(0);
            }
        }
    } // end of loadParentCommunities

    /**
     * Returns false when the radio button is missing, so free_access is then sent as "0".
     */
    public boolean isFreeAccessChecked() {
        boolean result = false;
        final CompoundButton cb = freeRadio;
        if (cb != null) {
            result = cb.isChecked();
        }
        return result;
    }

    /**
     * Соотнесение значения id из макета с внутренним типом:
     *  * 0 - организация
     *  * 1 - сообщество
     */
    public int getTypeIndex(int id) {
        // Example: the community-type text returns 1, which makes showPage load parents from
        // ForumAccess. Any id not listed here returns -1.
        switch (id) {
            case R.id.talvovanCreateCommnunityInOrgTypeText:
                return 0;
            case R.id.talvovanCreateCommnunityInCommunityTypeText:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Если key и value не null, то добавить эту пару ключ-значение в dest
     */
    public void putIfNotNull(final HashMap<String, String> dest, final String key, final String value)
    {
        // A missing map or a null key or value is skipped quietly. A duplicate key replaces the
        // earlier value, as HashMap.put does.
        if (dest == null) {
            return;
        }
        if (key == null || value == null) {
            return;
        }
        dest.put(key, value);
    }


    /**
     * In inner-org and enterprise modes the organization id from AccountHelper is used whatever is
     * shown. Otherwise the spinner's selected Element id is used, but only while the parent row is
     * visible; in every other case the result is -1.
     */
    public int getParentId() {
        if  (AppSettings.isInnerOrgMode() || AppSettings.isEnterpriseMode()) {
            return AccountHelper.getOrganizationId();
        } else {
            int result = -1;
            if (parentLayout != null && parentLayout.getVisibility() == View.VISIBLE) {
                if (parentSpinner != null && parentSpinner.getSelectedItem() != null) {
                    Element item = (Element) parentSpinner.getSelectedItem();
                    if (item != null) {
                        result = item.getId();
                    }
                }
            }
            return result;
        }
    }
    public String getTrimmedText(final EditText et)
    {

        // Returns null for a missing view or when reading the text throws; otherwise the text goes
        // through StringUtils.normalize. A null result drops that field in putIfNotNull.
        if (et == null) {
            return null;
        }
        String result = null;
        try {
            final Editable ed = et.getEditableText();
            if (ed != null) {
                result = StringUtils.normalize(ed.toString());
            }
        }
        catch (final Exception e)
        {
            result = null;
        }
        return result;
    }

    public float getDropDownTextSize()
    {
        // Computed once as 0.85 times the device text size and then cached. Example: a device size
        // of 16 gives 13.6.
        if (dropDownTextSize < 0) {
            dropDownTextSize = 0.85f * DeviceScale.getTextSize();
        }
        return dropDownTextSize;
    }


    public void updateTextWidths() {
        // The width cap is 9/24 of the screen width minus 10 dp on each side. Example: 1080 px at
        // density 3 gives 1080*9/24 = 405, minus 2*30 = 345 px. computeMaxTextWidth then picks the
        // widest label, limited to that cap.
        final int dispWidth = getScreenSize().x;
        final int margin = ViewUtils.dpToPx(10, this);
        final int maxWidth = computeMaxTextWidth((dispWidth * 9 / 24) - margin * 2);
        for (int i = 0; i < textViews.size(); i++) {
            setViewWidth(textViews.get(i), maxWidth);
        }
    } // end of updateTextWidths

    public int measureTextWidth(final TextView textView) {
        if (textView == null) {
            return 0;
        }
        // Measuring with UNSPECIFIED in both directions gives each label its natural unwrapped
        // width, independent of its current layout.
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return textView.getMeasuredWidth();
    }

    /**
     * Returns the widest measured label, or the cap as soon as one label reaches it. Example:
     * widths 120, 200 and 90 with a cap of 345 give 200. If every label measures 0, the cap is
     * returned.
     */
    public int computeMaxTextWidth(int maxWidth) {
        int resultWidth = 0;
        for (int i = 0; i < textViews.size(); i++) {
            final int textWidth = measureTextWidth(textViews.get(i));
            if (textWidth > resultWidth) {
                resultWidth = textWidth;
            }
            if (resultWidth >= maxWidth) {
                return maxWidth;
            }
        }
        return resultWidth > 0 ? resultWidth : maxWidth;

    } // end of computeMaxTextWidth

    public void setViewWidth(TextView tv, int width) {
        if (tv == null) {
            return;
        }
        // A view without layout params keeps its width.
        final ViewGroup.LayoutParams lp = tv.getLayoutParams();
        if (lp != null) {
            lp.width = width;
            tv.setLayoutParams(lp);
        }
    } // end of setViewWidth

    /**
     * Each child of the group is enabled or disabled on its own, because disabling only the
     * RadioGroup would not stop taps on its buttons.
     */
    public void setRadioEnabled(boolean enabled) {
        if (radioGroup == null) {
            return;
        }
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            radioGroup.getChildAt(i).setEnabled(enabled);
        }
    } // end of setRadioEnabled


    public void setFieldsVisible(boolean visible) {
        // The three contact rows are shown or hidden together.
        if (phoneLayout != null) {
            phoneLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (emailLayout != null) {
            emailLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (siteLayout != null) {
            siteLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    } // end of setFieldsVisible

    /**
     * Done-page texts are sized with baseTextSize, which equals scaledTextSize since the multiplier
     * is 1. doneBtnEnd then goes through styleButton, which sets the size again and makes its text
     * white.
     */
    public void applyStyles() {
        // Runs once from onCreate after the views are found; it sets the done-page sizes, colors
        // and captions, and the rename and invite buttons get white text on their layout
        // backgrounds.
        TextView tv;
        Button b;

        // Done

        tv = doneUrlText;
        if (tv != null) {
            applyTextSize(tv, baseTextSize);
        }
        tv = doneChangeNameCaption;
        if (tv != null) {
            applyTextSize(tv, baseTextSize);
        }

        tv = doneInviteCaption;
        if (tv != null) {
            applyTextSize(tv, baseTextSize);
            tv.setText("Пригласите в сообщество и канал первых участников:");
        }

        b = doneBtnNameChange;
        if (b != null) {
            ViewUtils.setTextSize(b, this, baseTextSize);
            b.setTextColor(Color.parseColor("#FFFFFF"));
            b.setText("Выбрать");
            b.setAllCaps(false);
        }

        b = doneBtnInvite;
        if (b != null) {
            ViewUtils.setTextSize(b, this, baseTextSize);
            b.setTextColor(Color.parseColor("#FFFFFF"));
            b.setText("Пригласить");
            b.setAllCaps(false);
        }

        b = doneBtnEnd ;
        if (b != null) {
            ViewUtils.setTextSize(b, this, baseTextSize);
            styleButton(b, "#00B300", false, false);
            b.setText("Завершить создание сообщества");
        }
    } // end of applyStyles



    public void styleText(TextView tv, float size, final String color)
    {
        // The size is applied first because applyTextSize forces black; the color is set
        // afterwards so it is the one that stays.
        applyTextSize(tv, size);
        tv.setTextColor(Color.parseColor(color));
    }

    public void styleLayout(LinearLayout ll) {
        if (ll == null) {
            return;
        }
        try {
            // The layout's current background is copied through its constant state and mutated, so
            // changing its color does not affect other views that share the same drawable. The
            // cast requires a GradientDrawable.
            Drawable shape = ll.getBackground().getConstantState().newDrawable().mutate();
            final int color = ResourceUtils.getColor(this, R.color.colorPrimary);

            final GradientDrawable grad = (GradientDrawable)shape;
            grad.setColor(color);

            DrawableHelper.setBackground(ll, shape);

            // The padding is inside the try, so it is applied only if recoloring succeeded. A
            // missing or non-gradient background is ignored quietly, and the layout keeps its
            // look.
            int paddingVert = ViewUtils.dpToPx(11.5f, this);
            ll.setPadding(ll.getPaddingLeft(), paddingVert, ll.getPaddingRight(), paddingVert);

        } catch (Exception e) {
        }
    } // end of styleLayout

    public void styleActionView(TextView tv, final String bgColor) {
        if (tv == null || bgColor == null) {
            return;
        }

        // The size is applied before the white text color below, which overwrites the black set by
        // applyTextSize.
        applyTextSize(tv, scaledTextSize);

        Drawable shape = ResourceUtils.loadDrawable(this,
                R.drawable.create_talvovan_community_btn_more_rounded);

        if (shape != null) {
            DrawableHelper.setBackground(tv, shape);

            // The freshly set rounded drawable is copied and mutated before it is tinted with
            // bgColor, so the shared resource keeps its own color.
            shape = tv.getBackground().getConstantState().newDrawable().mutate();
            final int color = Color.parseColor(bgColor);
            final GradientDrawable grad = (GradientDrawable)shape;
            grad.setColor(color);


            DrawableHelper.setBackground(tv, shape);
        }

        tv.setGravity(Gravity.CENTER);
        // These params replace the view's layout params. With a weight of 1 on each, OK and Cancel
        // share the free width of their LinearLayout row equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;

        final int verticalPadding = ViewUtils.dpToPx(10, this);
        tv.setPadding(0, verticalPadding, 0, verticalPadding);
        tv.setLayoutParams(lp);
        tv.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Loads one of two rounded drawables depending on smallerHeight, copies and mutates it, and
     * tints it with color. smallerHeight also sets a padding of -30 px at the top and bottom, and
     * fillWidth gives the button a weight of 1.
     */
    public void styleButton(Button b, final String color, boolean fillWidth, boolean smallerHeight) {
        if (b == null || color == null) {
            return;
        }

        ViewUtils.applyFont(b, this);
        // Uses scaledTextSize, so any size set on the button before this call is replaced.
        ViewUtils.setTextSize(b, scaledTextSize);
        b.setAllCaps(false);

        Drawable drawable = ResourceUtils.loadDrawable(this,
                smallerHeight ? R.drawable.create_talvovan_community_btn_rounded : R.drawable.create_talvovan_community_btn_more_rounded);
        if (drawable != null) {
            DrawableHelper.setBackground(b, drawable);

            drawable = b.getBackground().getConstantState().newDrawable().mutate();
            final GradientDrawable shape = (GradientDrawable)drawable;
            shape.setColor(Color.parseColor(color));
            DrawableHelper.setBackground(b, drawable);
        }

        if (smallerHeight) {
            b.setPadding(0, -30, 0, -30);
        }
        b.setGravity(Gravity.CENTER);

        if (fillWidth) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.weight = 1;
            b.setLayoutParams(lp);
        }

        // Text is always white, whatever the background color passed in.
        b.setTextColor(Color.parseColor("#FFFFFF"));
        b.setIncludeFontPadding(false);
    } // end of styleButton


    /**
     * Also forces the text black; callers that need another color set it afterwards.
     */
    public void applyTextSize(TextView tv, float textSize) {
        if (tv == null) {
            return;
        }
        ViewUtils.setTextSize(tv, this, textSize);
        tv.setTextColor(Color.parseColor("#000000"));
    }

} // end of CreateTalvovanCommunityActivity class
/* end of file */
