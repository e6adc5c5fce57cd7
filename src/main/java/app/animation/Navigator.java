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
}
