/*
 * Accumulates crash report fields in one JSONObject keyed by name or by ReportField. Each put
 * method is synchronized on the instance and catches JSONException instead of throwing, and null
 * strings or objects are stored as "N/A". toMap copies the fields into a map in the order
 * content.keys() returns them.
 */
package report.crash;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.acra.ACRA;
import org.acra.ReportField;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrashReportData {
    public final JSONObject content;

    /**
     * Unlike in putString, the value comes before the key here and in putLong.
     */
    public final synchronized void putInt(int value, String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        try {
            content.put(key, value);
        } catch (JSONException e) {
            ACRA.log.w(ACRA.LOG_TAG, "Failed to put value into CrashReportData: " + value);
        }
    }

    public final synchronized void putLong(long value, String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        try {
            content.put(key, value);
        } catch (JSONException e) {
            ACRA.log.w(ACRA.LOG_TAG, "Failed to put value into CrashReportData: " + value);
        }
    }

    public final synchronized void putString(String key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // A null value is stored as the text "N/A" so the key still appears. A failure on that
        // path returns without logging.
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
            ACRA.log.w(ACRA.LOG_TAG, "Failed to put value into CrashReportData: ".concat(value));
        }
    }

    public final synchronized void putJsonObject(String key, JSONObject value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Uses the same "N/A" substitution as putString, so a missing object appears as that
        // string rather than as a JSON object.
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
            ACRA.log.w(ACRA.LOG_TAG, "Failed to put value into CrashReportData: " + value);
        }
    }

    public final synchronized void putBoolean(String key, boolean value) {
        Intrinsics.checkNotNullParameter(key, "key");
        try {
            content.put(key, value);
        } catch (JSONException e) {
            ACRA.log.w(ACRA.LOG_TAG, "Failed to put value into CrashReportData: " + value);
        }
    }

    public final synchronized void putLongField(ReportField key, long value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Field keys use ReportField.toString(), so a field put and a plain-string put with the
        // same text write the same entry.
        putLong(value, key.toString());
    }

    public final synchronized void putStringField(ReportField key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        putString(key.toString(), value);
    }

    public final synchronized void putJsonField(ReportField key, JSONObject value) {
        Intrinsics.checkNotNullParameter(key, "key");
        putJsonObject(key.toString(), value);
    }

    public final Map<String, Object> toMap() {
        // Each key is paired with content.opt(key) and copied into a LinkedHashMap, which keeps
        // the order of content.keys().
        Iterator<String> keys = content.keys();
        Intrinsics.checkNotNullExpressionValue(keys, "content.keys()");
        Sequence keySequence = SequencesKt.asSequence(keys);
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        Map map = linkedHashMap;
        for (Iterator iterator = keySequence.iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            Intrinsics.checkNotNullExpressionValue(key, "it");
            Object value = content.opt(key);
            Pair pair = new Pair(key, value);
            map.put(pair.getFirst(), pair.getSecond());
        }
        int size = map.size();
        // An empty result returns the empty map and a single entry becomes a one-entry map. Only two or more
        // entries return the built LinkedHashMap.
        return size != 0 ? size != 1 ? map : MapsKt.toMap(linkedHashMap) : MapsKt.emptyMap();
    }

    /**
     * Parses a saved report. Malformed JSON throws JSONException from here, unlike the put
     * failures, which are caught.
     */
    public CrashReportData(String content) throws JSONException {
        this.content = new JSONObject(content);
    }

    /**
     * Starts an empty report for collectors to fill.
     */
    public CrashReportData() {
        this.content = new JSONObject();
    }
}
