package app.animation;

import android.os.Bundle;

import ru.talvovan.app_288000042592.BaseActivity;
import util.Logger;

/**
 * Opens what a key names: "type:id" an element's page, "type:id#index" the element's page at
 * that item (an attached image).
 */
public class Navigator {
    public static boolean openElement(String key, BaseActivity activity, Object source, int serId, int numId, boolean fromPush) {
        if (key == null || activity == null) {
            return false;
        }
        String elementKey = key;
        int index = -1;
        int hash = key.indexOf('#');
        if (hash >= 0) {
            elementKey = key.substring(0, hash);
            index = text.StringUtils.parseInt(key.substring(hash + 1), -1);
        }
        Logger.ElementId id = model.Element.parseId(elementKey);
        Bundle extras = new Bundle();
        extras.putString("bundle_param_element", model.Element.toKey(id.ownerId, id.id));
        extras.putInt("attachment_index", index);
        extras.putBoolean("bundle_param_from_push", fromPush);
        boolean user = id.ownerId == model.ContactInfoFactory.USER_TYPE;
        return BaseActivity.startScreen(activity, user ? "OtherUserActivity" : "OneElementActivity", extras, "navigator:" + key);
    }

    /**
     * Opens a link of a text: a page of the app ("type:id") in the app, any other address in the
     * app that shows it. x and y (on the screen) are where it was touched.
     */
    public static boolean open(String url, BaseActivity activity, android.view.View view, int x, int y, boolean fromPush) {
        if (url == null || activity == null) {
            return false;
        }
        if (LinkUtils.isInternal(url)) {
            return openElement(url, activity, view, -1, -1, fromPush);
        }
        // A page address of a community or channel names it by its unique name: the server says which element it is.
        java.util.regex.Matcher appLink = java.util.regex.Pattern.compile("^https?://(channels|community)\\.example/([A-Za-z0-9-]+)/?$").matcher(url.trim());
        if (appLink.matches()) {
            new TalvovanIdFetchTask(activity, "talvovan_id?name=" + text.StringUtils.encodeText(appLink.group(2))).execute();
            return true;
        }
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(UrlUtils.normalize(url)));
        return BaseActivity.startActivitySafe(activity, intent, "navigator:link");
    }

    /** The menu of a link held down: open it or copy its address. */
    public static void openWithMenu(final String url, final BaseActivity activity, final android.view.View view, final int x, final int y) {
        if (url == null || activity == null) {
            return;
        }
        java.util.ArrayList<PopupMenu.MenuItem2> items = new java.util.ArrayList<>();
        items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", "Открыть ссылку", new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                open(url, activity, view, x, y, false);
            }
        }));
        items.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", "Копировать ссылку", new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(android.content.ClipData.newPlainText("url", url));
            }
        }));
        PopupMenu.show(items, activity, view, x, y, activity.getScreenWidth(), activity.getScreenHeight(), false);
    }
}
