package app.animation;

import org.json.JSONObject;

public class JsonUtils {
    /** The string under the key; def when the key is absent or null. */
    public static String optString(JSONObject json, String key, String def) {
        return json != null && json.has(key) && !json.isNull(key) ? json.optString(key, def) : def;
    }
}
