package app.animation;

import org.json.JSONObject;

public class JsonUtils {
    /** The string under the key; def when the key is absent or null. */
    public static String optString(JSONObject json, String key, String def) {
        return json != null && json.has(key) && !json.isNull(key) ? json.optString(key, def) : def;
    }

    /** The JSON object the text holds; null when it holds none. */
    public static JSONObject parseObject(String text) {
        try {
            return text == null ? null : new JSONObject(text);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /** The array under the key; def when there is none. */
    public static org.json.JSONArray getArray(JSONObject json, String key, org.json.JSONArray def) {
        org.json.JSONArray array = json != null ? json.optJSONArray(key) : null;
        return array != null ? array : def;
    }

    /** The number under the key; def when the key is absent or not a number. */
    public static int getInt(JSONObject json, String key, int def) {
        return json != null && json.has(key) && !json.isNull(key) ? json.optInt(key, def) : def;
    }

    /** The JSON object under the key; def when there is none (or the value is no object). */
    public static JSONObject getObject(JSONObject json, String key, JSONObject def) {
        JSONObject object = json != null ? json.optJSONObject(key) : null;
        return object != null ? object : def;
    }
}
