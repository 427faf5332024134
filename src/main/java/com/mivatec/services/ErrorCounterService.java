/*
 * Uploads eight error counters for this installation to a remote HTTPS endpoint as a JSON POST
 * with Basic authorization, once per handled intent. onCreate caches the installation id and two
 * preference stores; onHandleIntent reads the counters through ParameterService, builds the JSON
 * body, sends it and reads the JSON reply only to consume it. No result is returned or stored, and
 * exceptions raised during the request are caught without being reported. Without an installation
 * id nothing is sent.
 */
package com.mivatec.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.preference.PreferenceManager;
import androidx.annotation.Nullable;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import app.prefs2.ProviderPreferences;
import com.mivatec.utils.InstIdService;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ErrorCounterService extends IntentService {

    @SuppressWarnings("unused")
    private final String TAG = ErrorCounterService.class.getName();
    private static final boolean DEBUG = false;

    private static final boolean NONSSL = false;
    private static final String WEBSITE = "https://ssl.fitness-tracker.example/400/setErrorCounter400.php";

    /**
     * Keys of the outgoing JSON; after JSON_INSTID they match errorCounters indexes 0 through 7 in
     * declaration order.
     */
    public static final String JSON_INSTID = "instid";
    public static final String JSON_D_ENDED = "d_ended";
    public static final String JSON_W_NR = "w_nr";
    public static final String JSON_W_NRE = "w_nre";
    public static final String JSON_LW_DA = "lw_da";
    public static final String JSON_LW_DU = "lw_du";
    public static final String JSON_LW_GPDF = "lw_gpdf";
    public static final String JSON_LW_GPDO = "lw_gpdo";
    public static final String JSON_PF_STAT = "pf_stat";

    /**
     * The only reply field the parser looks at; its value is read and discarded.
     */
    public static final String JSON_MESSAGE = "message";


    /**
     * Tags sockets opened on this thread so their traffic is counted under this id in
     * TrafficStats.
     */
    private static final int THREAD_STAT_ID = 110;


    private ProviderPreferences mDbSharedPreferences;
    private SharedPreferences mSharedPreferences;
    private String mInstId;

    public ErrorCounterService() {
        super(ErrorCounterService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Context ctx = getApplicationContext();


        // Read once when the service is created; every intent handled by this instance uses that
        // value.
        mInstId = InstIdService.getInstance(ctx).getCurrentInstId();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        mDbSharedPreferences = ProviderPreferences.getInstance(ctx);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        TrafficStats.setThreadStatsTag(THREAD_STAT_ID);

        // A null or empty id skips the whole upload.
        if (mInstId != null && !mInstId.isEmpty()) {

            ContentResolver contentResolver = getContentResolver();
            // Eight entries are expected; with only five, the put for index 5 throws, the stack
            // trace is printed and a body holding instid plus five counters is still posted.
            int [] errorCounters = ParameterService.getErrorCounters(mDbSharedPreferences, mSharedPreferences, contentResolver);

            JSONObject jsonObjectData = new JSONObject();

            try {
                jsonObjectData.put(JSON_INSTID, mInstId);
                jsonObjectData.put(JSON_D_ENDED, errorCounters[0]);
                jsonObjectData.put(JSON_W_NR, errorCounters[1]);
                jsonObjectData.put(JSON_W_NRE, errorCounters[2]);
                jsonObjectData.put(JSON_LW_DA, errorCounters[3]);
                jsonObjectData.put(JSON_LW_DU, errorCounters[4]);
                jsonObjectData.put(JSON_LW_GPDF, errorCounters[5]);
                jsonObjectData.put(JSON_LW_GPDO, errorCounters[6]);
                jsonObjectData.put(JSON_PF_STAT, errorCounters[7]);
            } catch(Exception e) {
                e.printStackTrace();
            }

            // JSONObject.toString yields at least "{}", so the non-empty checks below pass and the
            // body is sent.
            String postData = jsonObjectData.toString();

            InputStream jsonInputStream = null;
            JsonReader jsonReader = null;
            HttpsURLConnection httpsURLConnection;
            try {
                URL url = new URL(WEBSITE);
                httpsURLConnection = (HttpsURLConnection) url.openConnection();

                // Connecting longer than 15 s or waiting more than 20 s for data throws, and the
                // catch below absorbs it.
                httpsURLConnection.setConnectTimeout(15000);
                httpsURLConnection.setReadTimeout(20000);

                String hgtAuth = "USERNAME_PLACEHOLDER" + ":" + "PASSWORD_PLACEHOLDER";

                // Basic authorization is user:password encoded as UTF-8 and then Base64; NO_WRAP
                // keeps the header value on one line.
                httpsURLConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(hgtAuth.getBytes("UTF-8"), Base64.NO_WRAP));

                if (!postData.isEmpty()) {

                    httpsURLConnection.setDoInput(true);
                    httpsURLConnection.setDoOutput(true);
                    httpsURLConnection.setUseCaches(false);
                    httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                }

                httpsURLConnection.connect();

                if (!postData.isEmpty()) {
                    // The body is written after connect; the request goes out when getResponseCode
                    // is called.
                    DataOutputStream wr = new DataOutputStream(httpsURLConnection.getOutputStream());
                    wr.writeBytes(postData);
                    wr.close();
                }

                int responseCode = httpsURLConnection.getResponseCode();
                // Only HTTP 200 leads to reading the body; any other status ends the request
                // silently.
                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    jsonInputStream = httpsURLConnection.getInputStream();
                    jsonReader = new JsonReader(new InputStreamReader(jsonInputStream, "UTF-8"));

                    // A reply whose top level is not a JSON object throws here and is absorbed by
                    // the catch.
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {

                        String name = jsonReader.nextName();

                        if (jsonReader.peek() != JsonToken.NULL) {
                            switch (name) {
                                case JSON_MESSAGE:
                                    jsonReader.nextString();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }


            } catch (Exception e) {
                // upload failures are ignored
            } finally {
                // Both the stream and the reader are closed on every path, each guarded separately
                // so one failure does not skip the other.
                if (jsonInputStream != null) {
                    try {
                        jsonInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (jsonReader != null) {
                    try {
                        jsonReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

    }
}
