/*
 * Sends this install's developer registration state to a server as JSON over HTTPS and stores the
 * server's reply in ProviderPreferences. onCreate caches the app version code, the install id and
 * the preferences instance. onHandleIntent runs once per queued intent on the IntentService worker
 * thread: it reads the endpoint and the stored developer fields from those preferences, posts
 * them, parses the reply into a DeveloperResponse and writes it back. Once an endpoint is
 * configured, the preferences are updated and a DEVELOPER_MESSAGE_PROCESSED broadcast is sent,
 * whatever the outcome.
 */
package com.mivatec.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import app.workout2.InstIdManager;

import app.prefs2.ProviderPreferences;

import app.prefs2.AppUtils;

public class DeveloperExchangeService extends IntentService {
    public final String logTag = "DeveloperExchangeService";
    public Context context;
    /**
     * Only a default: onHandleIntent replaces it from the "sdes" preference before each request,
     * so requests go to the stored value and not to this literal.
     */
    public String serverUrl = "https://ssl.fitnessapp.example/400/getDeveloper40.php";
    public String installId;
    public int versionCode;
    /**
     * Reply of the latest request. It is reset to null at the start of each onHandleIntent and
     * stays null when the status is not 200 or anything throws, which selects the error-only
     * branch when results are stored.
     */
    public DeveloperExchangeService.DeveloperResponse response;
    public ProviderPreferences preferences;

    public DeveloperExchangeService() {
        super(DeveloperExchangeService.class.getName());
    }

    /**
     * Runs before any intent is handled. If the package lookup fails, versionCode keeps its
     * default 0 and is sent as 0.
     */
    @Override
    public final void onCreate() {
        super.onCreate();

        this.context = getApplicationContext();
        try {
            PackageInfo pi = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0);
            this.versionCode = pi.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {}

        this.installId = InstIdManager.getInstance(this.context).getInstId();
        this.preferences = ProviderPreferences.getInstance(this.context);
    }

    /**
     * The order matters: the body needs the fields cached by onCreate, the connection is
     * configured before connect(), the body is written after connect() and before
     * getResponseCode(), and preferences are written before the broadcast.
     */
    @Override
    public final void onHandleIntent(Intent intent) {
        HttpsURLConnection connection;
        DataOutputStream writer;
        int status = 0;
        InputStream inputStream = null;

        JsonReader responseReader = null;

        // Tags this worker thread's socket traffic so the exchange is counted under its own tag in
        // Android's network statistics.
        TrafficStats.setThreadStatsTag(150);
        this.serverUrl = this.preferences.getString("sdes", "");
        // With no configured endpoint the method returns before touching preferences or
        // broadcasting, so listeners get no signal at all.
        if (this.serverUrl == null || this.serverUrl.isEmpty()) return;

        int local_developer_status = this.preferences.getInt("developer_status", 0);
        int androidApi = Build.VERSION.SDK_INT;
        String email = this.preferences.getString("developer_email", "");
        String local_developer_key = this.preferences.getString("developer_key", "");
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String device_model;
        // startsWith is case-sensitive. Manufacturer "Acme" with model "Acme X1" sends
        // capitalizeWords("Acme X1"), while model "X1" sends capitalizeWords("Acme") + " X1". This
        // avoids repeating the maker name when the model already begins with it.
        if (model.startsWith(manufacturer)) {
            device_model = AppUtils.capitalizeWords(model);
        } else {
            device_model = AppUtils.capitalizeWords(manufacturer) + " " + model;
        }
        String locale = Locale.getDefault().getLanguage();
        // Milliseconds since the epoch, sent under the key "utc".
        long unixTimeStamp = System.currentTimeMillis();
        JSONObject requestData = new JSONObject();
        // If a put throws, the keys added before it are still sent, because the error is only
        // printed.
        try {
            requestData.put("email", email);
            requestData.put("key", local_developer_key);
            requestData.put("versioncode", this.versionCode);
            requestData.put("instid", this.installId);
            requestData.put("locale", locale);
            requestData.put("state", local_developer_status);
            requestData.put("utc", unixTimeStamp);
            requestData.put("api", androidApi);
            requestData.put("model", device_model);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        String request = requestData.toString();
        this.response = null;

        try {
            URL url = new URL(this.serverUrl);
            connection = (HttpsURLConnection)url.openConnection();
            // Waits at most 15 s to connect and 20 s per read. A timeout throws and is stored as
            // error 3.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            // Basic authentication with fixed credentials. NO_WRAP keeps the Base64 text on one
            // line, as a header value must be.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("API_USER:API_PASSWORD".getBytes("UTF-8"), Base64.NO_WRAP));
            if (request != null && !request.isEmpty()) {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
            }
            // All configuration above must come before connect(). The body is written afterwards
            // through the already open connection.
            connection.connect();

            if (request != null && !request.isEmpty()) {
                writer = new DataOutputStream(connection.getOutputStream());
                writer.write(request.getBytes("UTF-8"));
                writer.close();
            }

            // Only 200 is parsed. Any other status, including other 2xx codes, leaves response
            // null and records 4.
            if (connection.getResponseCode() == 200) {
                this.response = new DeveloperExchangeService.DeveloperResponse();
                inputStream = connection.getInputStream();
                responseReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                responseReader.beginObject();
                while(responseReader.hasNext()) {
                    String name = responseReader.nextName();
                    // A JSON null is skipped, so the matching field keeps its default: null for
                    // strings, false for booleans, 0 for numbers.
                    if(responseReader.peek() == JsonToken.NULL) {
                        responseReader.skipValue();
                        continue;
                    }
                    switch (name) {
                        case "email":
                            this.response.email = responseReader.nextString();
                            break;
                        case "key":
                            this.response.key = responseReader.nextString();
                            break;
                        case "accepted":
                            this.response.accepted = responseReader.nextBoolean();
                            break;
                        case "confirmed":
                            this.response.confirmed = responseReader.nextBoolean();
                            break;
                        case "expiretime":
                            this.response.expireTime = responseReader.nextLong();
                            break;
                        // Keys the server omits also keep their defaults, so a reply without
                        // "error" stores developer_error 0.
                        case "error":
                            this.response.error = responseReader.nextInt();
                            break;
                        case "status":
                            // read but not stored
                            responseReader.nextInt();
                            break;
                        case "message":
                            // read but not stored
                            responseReader.nextString();
                            break;
                        case "versioncode":
                            this.response.versionCode = responseReader.nextInt();
                            break;
                        // Unknown keys are skipped whole, including nested objects or arrays, so
                        // parsing continues with the next name.
                        default:
                            responseReader.skipValue();
                    }
                }
                // endObject throws if the object is not properly closed, so a truncated reply ends
                // in the catch below as error 3.
                responseReader.endObject();
            }
            else {
                status = 4;
            }
        }
        catch(Exception e) {
            // Any failure, including malformed JSON, records 3. A partly filled response is
            // discarded so that the 3 is stored.
            Log.e(this.logTag, "Exception doInBackground " + e.toString());
            status = 3;
            this.response = null;
        }
        finally {
            // The raw stream and the reader are closed separately, each in its own try, so a
            // failing close does not stop the other.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (responseReader != null) {
                try {
                    responseReader.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // All puts go through the provider's editor and are applied by a single applyChanges call
        // at the end.
        SharedPreferences.Editor editor = this.preferences.edit();
        // A parsed reply overwrites every developer field: a null key or email is stored as an
        // empty string and the key expiry is reset to 0. Otherwise only developer_error is set, to
        // 4 for a non-200 status or 3 for an exception, and the other stored values stay as they
        // were.
        if (this.response != null) {
            ((ProviderPreferences.ProviderEditor)editor).putBoolean("developer_accepted", this.response.accepted);
            ((ProviderPreferences.ProviderEditor)editor).putBoolean("developer_confirmed", this.response.confirmed);
            ((ProviderPreferences.ProviderEditor)editor).putLong("developer_expiretime", this.response.expireTime);
            ((ProviderPreferences.ProviderEditor)editor).putInt("developer_version", this.response.versionCode);
            ((ProviderPreferences.ProviderEditor)editor).putInt("developer_error", this.response.error);
            if(this.response.key != null) {
                ((ProviderPreferences.ProviderEditor)editor).putString("developer_key", this.response.key);
            } else {
                ((ProviderPreferences.ProviderEditor)editor).putString("developer_key", "");
            }
            ((ProviderPreferences.ProviderEditor)editor).putLong("developer_key_expiretime", 0);
            if(this.response.email != null) {
                ((ProviderPreferences.ProviderEditor)editor).putString("developer_email", this.response.email);
            } else {
                ((ProviderPreferences.ProviderEditor)editor).putString("developer_email", "");
            }
        }
        else {
            ((ProviderPreferences.ProviderEditor)editor).putInt("developer_error", status);
        }
        ((ProviderPreferences.ProviderEditor)editor).applyChanges();

        // Sent after applyChanges in every case that passed the endpoint check, so receivers know
        // to re-read the developer preferences.
        Intent msgintent = new Intent();
        msgintent.setAction("com.mivatec.action.DEVELOPER_MESSAGE_PROCESSED");
        msgintent.addCategory("android.intent.category.DEFAULT");
        sendBroadcast(msgintent);

    }

    /**
     * Holder for one reply. Any field the server leaves out or sends as null keeps its Java
     * default.
     */
    public static final class DeveloperResponse {
        public boolean accepted;
        public String email;
        public boolean confirmed;
        public long expireTime;
        public int versionCode;
        public String key;
        public int error;
    }
}
