/*
 * Keeps counters and timestamps in the default SharedPreferences and turns them into a JSON
 * report. recordSendResults and recordActivityUpdate raise capped counters and store the current
 * TimeSource time; getStatsJson reads them back and converts millisecond timestamps to seconds.
 * The methods are synchronized on the single instance, so their read-modify-write steps on the
 * counters do not interleave.
 */
package app.prefs2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncStats
{
    public final SharedPreferences prefs;
    public final Context context;

    public SyncStats(Context appContext) {
        context = appContext;
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public static SyncStats instance = null;

    /**
     * Synchronized and static, so only one instance is ever built; it keeps the application
     * context rather than the caller's.
     */
    public static synchronized SyncStats getInstance(Context context)
    {
        if (SyncStats.instance == null)
        {
            SyncStats.instance = new SyncStats(context.getApplicationContext());
        }
        return SyncStats.instance;
    }

    private static final String SR_KEY = "sr_key", SRT_KEY = "srt_key";
    private static final String SU_KEY = "su_key", SUT_KEY = "sut_key";

    private static final String GDS_KEY = "gds_key", GDST_KEY = "gdst_key", GDE_KEY = "gde_key";

    public synchronized JSONObject getStatsJson()
    {
        // prepare stats
        int srCount = prefs.getInt(SR_KEY, 0);
        // Milliseconds become whole seconds, so 1,700,000,000,123 becomes 1,700,000,000; an unset
        // value stays 0.
        long srTime = prefs.getLong(SRT_KEY, 0) / 1000;

        int suCount = prefs.getInt(SU_KEY, 0);
        long suTime = prefs.getLong(SUT_KEY, 0) / 1000;

        int gdsCount = prefs.getInt(GDS_KEY, 0);
        long gdsTime = prefs.getLong(GDST_KEY, 0) / 1000;

        // The stored text is parsed back into an array below; if it is not valid JSON, the catch
        // leaves out "gde" and returns the fields put so far.
        String gdeArray = prefs.getString(GDE_KEY, "[]");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", 1);
            // The default locale's string form, such as "en_US".
            jsonObject.put("cc", Locale.getDefault().toString());

            jsonObject.put("sr", srCount);
            jsonObject.put("srt", srTime);

            jsonObject.put("su", suCount);
            jsonObject.put("sut", suTime);

            jsonObject.put("gds", gdsCount);
            jsonObject.put("gdst", gdsTime);
            jsonObject.put("gde", new JSONArray(gdeArray));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return jsonObject;
    }

    public synchronized void recordSendResults(ArrayList<Integer[]> details)
    {
        int gdsCount = prefs.getInt(GDS_KEY, 0);
        // The counter stops at 0xFFFFFF (16,777,215) instead of growing past it.
        if (gdsCount < 0xFFFFFF) gdsCount += 1;
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt(GDS_KEY, gdsCount);
        editor.putLong(GDST_KEY, TimeSource.getInstance2().now());
        // An empty list leaves any details stored earlier unchanged.
        if (details.size() > 0)
        {
            // record details

            JSONArray array;

            try
            {
                int size = details.size();
                // Only the first 20 entries are kept, each as a pair made of its first two
                // elements. An entry with fewer than two elements throws, and the catch then
                // stores "[]".
                int max = 20;
                if (size > max) {
                    size = max;
                }

                array = new JSONArray();
                for (int i = 0; i < size; i++) {
                    Integer[] detail = details.get(i);
                    JSONArray valArray = new JSONArray();
                    valArray.put(detail[0]);
                    valArray.put(detail[1]);

                    array.put(valArray);
                }

                editor.putString(GDE_KEY, array.toString());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                editor.putString(GDE_KEY, "[]");
            }
        }

        // apply writes in the background, so getStatsJson in the same process reads the new values
        // from memory right away.
        editor.apply();
    }

    public synchronized void recordActivityUpdate(JSONObject result)
    {
        // Only a non-null result that has an "activityIds" key counts as an update; anything else
        // leaves the stats unchanged.
        if (result != null && result.has("activityIds"))
        {
            int suCount = prefs.getInt(SU_KEY, 0);
            if (suCount < 0xFFFFFF) suCount += 1;
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putInt(SU_KEY, suCount);
            editor.putLong(SUT_KEY, TimeSource.getInstance2().now());
            editor.apply();
        }
    }

}
