/*
 * Builds a flat JSON object that describes the install and the device. The caller supplies the
 * version code and install id, and the method adds the default language, the current time
 * formatted by DateUtils2, the SDK level, the URL-encoded manufacturer and model, the last stored
 * coordinates and a stored tester expiry string. The device, time and preference values are read
 * fresh on each call.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.R;
import app.prefs2.AppUtils;
import app.prefs2.DateUtils2;
import app.prefs2.TimeSource;

public final class DeviceInfoJson {

    public static JSONObject buildInfoJson(@NonNull Context context, @NonNull SharedPreferences prefs,
                                     int versionCode, @NonNull String instId) {
        JSONObject info = new JSONObject();
        try {
            String locale = Locale.getDefault().getLanguage();
            String lastRequestDate = DateUtils2.formatIsoWithOffset(TimeSource.getInstance().now());
            int apiLevel = Build.VERSION.SDK_INT;

            String manufacturer = AppUtils.capitalizeWords(Build.MANUFACTURER);
            // Starts empty, so if UTF-8 encoding were rejected the key would carry an empty
            // string. URLEncoder turns spaces into '+', so a capitalized name such as "Foo Bar" is
            // sent as "Foo+Bar".
            String manufacturerEncoded = "";
            try {
                manufacturerEncoded = URLEncoder.encode(manufacturer, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String model = AppUtils.capitalizeWords(Build.MODEL);
            String modelEncoded = "";
            try {
                modelEncoded = URLEncoder.encode(model, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Missing preferences fall back to 0 for both coordinates and an empty string for the
            // expiry, so every key is still written.
            int lastLat = prefs.getInt(context.getString(R.string.pref_last_lat), 0);
            int lastLon = prefs.getInt(context.getString(R.string.pref_last_long), 0);
            String testerExpireDate = prefs.getString(context.getString(R.string.pref_test_expire_date), "");

            info.put("versioncode", versionCode);
            info.put("instid", instId);
            info.put("locale", locale);
            info.put("lastrequestdate", lastRequestDate);
            info.put("api", apiLevel);
            info.put("manufacturer", manufacturerEncoded);
            info.put("model", modelEncoded);
            info.put("lastlat", lastLat);
            info.put("lastlon", lastLon);
            info.put("testerexpiredate", testerExpireDate);
            info.put("provider", "Mivatec");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }
}
