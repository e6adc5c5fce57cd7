package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import ru.talvovan.app_288000042592.ApplicationCustom;
import util.FlagUtils;

/**
 * Values the user keeps per object under a flag (FlagUtils.flagId(group, subtype)): the attention
 * mark of a user is "flag;text" under the user id, a reminder its time under the id and its text
 * under "xmsg" + id. Each flag has its own preferences file.
 */
public class PrefsStorage {
    /** The stored values of this flag. */
    public static PrefsValues getValues(int flagId) {
        return new PrefsValues(flagId / 100, flagId % 100);
    }

    /** Key/value pairs of one flag; flag 0 is a set of its own that only parse fills. */
    public static class PrefsValues {
        private final int flagId;
        private final TreeMap<String, String> detached = new TreeMap<>();

        public PrefsValues(int group, int subtype) {
            this.flagId = FlagUtils.flagId(group, subtype);
        }

        private SharedPreferences prefs() {
            return ApplicationCustom.getAppContext().getSharedPreferences("flag_values_" + flagId, Context.MODE_PRIVATE);
        }

        public int getFlagId() {
            return flagId;
        }

        public String getString(String key, String def) {
            if (flagId == 0) {
                return detached.containsKey(key) ? detached.get(key) : def;
            }
            return prefs().getString(key, def);
        }

        /** Stores the value; null removes the key. */
        public void putString(String key, String value) {
            if (flagId == 0) {
                if (value == null) detached.remove(key); else detached.put(key, value);
                return;
            }
            if (value == null) prefs().edit().remove(key).commit();
            else prefs().edit().putString(key, value).commit();
        }

        /** The keys that hold a value. */
        public ArrayList<String> keys() {
            ArrayList<String> result = new ArrayList<>();
            if (flagId == 0) {
                result.addAll(detached.keySet());
            } else {
                for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(prefs().getAll()).entrySet()) {
                    result.add(entry.getKey());
                }
            }
            return result;
        }

        /** The pairs as "key=value" lines, keys and values URL-encoded (see parse). */
        public static String serialize(Map<String, String> values) {
            StringBuilder result = new StringBuilder();
            for (Map.Entry<String, String> entry : values.entrySet()) {
                result.append(text.StringUtils.encodeText(entry.getKey())).append('=')
                        .append(text.StringUtils.encodeText(entry.getValue())).append('\n');
            }
            return result.toString();
        }

        /** Reads pairs written by serialize into this set; the second argument is unused. */
        public void parse(String data, Object unused) {
            if (data == null) return;
            for (String line : data.split("\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    putString(text.StringUtils.decodeText(line.substring(0, eq)), text.StringUtils.decodeText(line.substring(eq + 1)));
                }
            }
        }
    }
}
