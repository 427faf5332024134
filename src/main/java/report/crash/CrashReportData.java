package report.crash;

import androidx.activity.b0_2;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ka.k_2;

import org.acra.ReportField;
import org.json.JSONException;
import org.json.JSONObject;

import ta.i_2;

import za.g_2;

/**
 * Wraps one JSONObject. Every put is synchronized, and a failed put is logged instead of thrown.
 */
public final class CrashReportData {
    public final JSONObject content;

    public final synchronized void putInt(int value, String key) {
        i_2.e(key, "key");
        try {
            content.put(key, value);
        } catch (JSONException e) {
            gb.a_2.c.L(gb.a_2.b, "Failed to put value into CrashReportData: " + value);
        }
    }

    public final synchronized void putLong(long value, String key) {
        i_2.e(key, "key");
        try {
            content.put(key, value);
        } catch (JSONException e) {
            gb.a_2.c.L(gb.a_2.b, "Failed to put value into CrashReportData: " + value);
        }
    }

    public final synchronized void putString(String key, String value) {
        i_2.e(key, "key");
        // A null value is stored as "N/A" so the key still appears. A failure on that path is
        // dropped without logging.
        if (value == null) {
            try {
                content.put(key, "N/A");
                return;
            } catch (JSONException e) {
                return;
            }
        }
        try {
            content.put(key, value);
        } catch (JSONException e) {
            gb.a_2.c.L(gb.a_2.b, "Failed to put value into CrashReportData: ".concat(value));
        }
    }

    public final synchronized void putJsonObject(String key, JSONObject value) {
        i_2.e(key, "key");
        // Same "N/A" rule as putString, so a missing object still leaves its key present.
        if (value == null) {
            try {
                content.put(key, "N/A");
                return;
            } catch (JSONException e) {
                return;
            }
        }
        try {
            content.put(key, value);
        } catch (JSONException e) {
            gb.a_2.c.L(gb.a_2.b, "Failed to put value into CrashReportData: " + value);
        }
    }

    public final synchronized void putBoolean(String key, boolean value) {
        i_2.e(key, "key");
        try {
            content.put(key, value);
        } catch (JSONException e) {
            gb.a_2.c.L(gb.a_2.b, "Failed to put value into CrashReportData: " + value);
        }
    }

    /**
     * The ReportField variants key by toString(), so they share one key space with the plain
     * string puts.
     */
    public final synchronized void putLongField(ReportField key, long value) {
        i_2.e(key, "key");
        putLong(value, key.toString());
    }

    public final synchronized void putStringField(ReportField key, String value) {
        i_2.e(key, "key");
        putString(key.toString(), value);
    }

    public final synchronized void putJsonField(ReportField key, JSONObject value) {
        i_2.e(key, "key");
        putJsonObject(key.toString(), value);
    }

    /**
     * Copies the entries in the JSONObject's key order. Values come from opt, so stored values
     * pass through unchanged.
     */
    public final Map<String, Object> toMap() {
        Iterator<String> keys = content.keys();
        i_2.d(keys, "content.keys()");
        za.b_2 keySequence = g_2.Q(keys);
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        Map map = linkedHashMap;
        for (Iterator iterator = keySequence.iterator(); iterator.hasNext();) {
            String str = (String) iterator.next();
            i_2.d(str, "it");
            Object opt = content.opt(str);
            ja.b_2 pair = new ja.b_2(str, opt);
            map.put(pair.a, pair.b);
        }
        int size = map.size();
        // An empty result returns k_2.a and a single entry goes through b0_2.H. Only two or more
        // entries return the built LinkedHashMap.
        return size != 0 ? size != 1 ? map : b0_2.H(linkedHashMap) : k_2.a;
    }

    /**
     * Throws JSONException when the text is not a valid JSON object.
     */
    public CrashReportData(String content) throws JSONException {
        this.content = new JSONObject(content);
    }

    public CrashReportData() {
        this.content = new JSONObject();
    }
}
