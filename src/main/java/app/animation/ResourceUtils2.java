package app.animation;

import android.content.Context;
import android.content.res.Resources;

import text.StringUtils;
import ru.talvovan.app_288000042592.ApplicationCustom;

public class ResourceUtils2 {
    /**
     * Looks up a resource id by name and type, -1 if not available.
     */
    public static int getResourceId(Context contextVar, String resourceName, String topicName) {
        if (StringUtils.orDefault(resourceName, "").length() == 0) {
            return (-1);
        }
        if (StringUtils.orDefault(topicName, "").length() == 0) {
            return (-1);
        }
        // A null context falls back to the application context.
        if (contextVar == null) {
            contextVar = ApplicationCustom.getAppContext();
        }
        if (contextVar == null) {
            return (-1);
        }
        try {
            Resources res = contextVar.getResources();
            // getIdentifier returns 0 for an unknown name, so callers must treat both 0 and -1 as
            // not found.
            return res.getIdentifier(
                    resourceName,
                    topicName,
                    contextVar.getPackageName());
        } catch (Exception ex) {
            return (-1);
        }
    }

    /**
     * The name is looked up among drawable resources of this package.
     */
    public static int getDrawableId(Context cx, String name) {
        return getResourceId(cx, name, "drawable");
    }

    public static int getRawId(Context cx, String name) {
        return getResourceId(cx, name, "raw");
    }
}
