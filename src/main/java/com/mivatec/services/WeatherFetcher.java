/*
 * Fetches weather for the current location from a server whose address is stored under "gweu" in
 * the provider preferences. The last result is kept in cachedWeather, and a numeric status is kept
 * that each change reports to the listener. getWeather decides whether cached data can be returned
 * or a new request is needed. requestWeather applies the gates (enabled, network, a 60-second wait
 * after errors, server address, instance id, one request at a time) and starts WeatherRequestTask
 * on the shared SerialExecutor. The task performs the HTTPS call in the background, then updates
 * the cache, status and request flag on the main thread. parseCachedWeather restores the cache
 * from a stored string.
 */
package com.mivatec.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.JsonReader;

import app.prefs2.NetworkUtils;
import app.prefs2.ProviderPreferences;
import app.prefs2.SyncStats;
import app.prefs2.TimeSource;
import app.sensor.model.WeatherData;
import app.workout.model.TrackPoint;
import app.workout2.InstIdManager;
import app.workout2.SerialExecutor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.StringUtils;

public final class WeatherFetcher {


    public static WeatherFetcher instance;
    public WeatherFetcher(final Context context) {
        this.context = context;
        try {
            // The version code is sent as the versioncode query parameter; if the package lookup
            // fails, appVersion keeps its previous value, initially empty.
            appVersion = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionCode);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        settings = ProviderPreferences.getInstance(context.getApplicationContext());
    }

    /**
     * Get weather data at current location. Returns the cached data while it is recent, close
     * enough and valid; otherwise starts a new request and returns null.
     *
     * @param source location to get weather data for
     */
    public WeatherData getWeather(final Location source) {
        // Without a location the cache is returned as is, which may be null.
        if (source == null) {
            return cachedWeather;
        }
        // After a failure, requests pause for 60 seconds from lastRequestTime. Example: an error
        // recorded at time 0 makes a call at 45 s return the cache, while a call at 61 s goes on.
        if ((status == WEATHER_ERROR_LOCATION || status == WEATHER_ERROR || status == WEATHER_INVALID)
                && TimeSource.getInstance2().now() - lastRequestTime < 60 * 1000) {
            return cachedWeather;
        }

        final double lat = source.getLatitude();
        final double lon = source.getLongitude();

        // With nothing cached, the request is started and null is returned at once, since the
        // result only arrives later through onPostExecute.
        if (cachedWeather == null) {
            setStatus(WEATHER_IDLE);
            requestWeather(lat, lon);
        } else {
            final long deltaT = TimeSource.getInstance2().now() - cachedWeather.localTime;
            final double moved = TrackPoint.haversineDistance(lat, lon, cachedWeather.lat, cachedWeather.lon);
            // Example: cached data that is 30 minutes old, fetched 5 km away and still valid is
            // returned. The same data at 2 hours old, 25 km away, or marked invalid by setEnabled
            // triggers a request, and null is returned.
            if (deltaT > 60 * 60 * 1000 /*1 hour*/ || moved > 20000 /*20 km*/ || (!cachedWeather.valid)) {
                setStatus(WEATHER_IDLE);
                requestWeather(lat, lon);
            } else {
                return cachedWeather;
            }

        }
        // Callers get null whenever a request was started, even if stale data is cached; fresh
        // data reaches the listener through sendWeather.
        return null;
    }

    public void requestWeather(final double lat, final double lon) {
        if (!enabled) {
            setStatus(WeatherFetcher.WEATHER_DISABLED);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this.context)) {
            setStatus(WEATHER_NO_CONNECTION);
            return;
        }
        // This repeats the error wait for callers that reach requestWeather directly, such as
        // parseCachedWeather.
        if ((status == WEATHER_ERROR_LOCATION || status == WEATHER_ERROR || status == WEATHER_INVALID)
                && TimeSource.getInstance2().now() - lastRequestTime < 60 * 1000) {
            return;
        }

        final String serverUrl = this.settings.getString("gweu", "");


        // An empty address means no request. A WEATHER_INVALID status blocks this path regardless
        // of time. getWeather lifts it after its 60-second wait by setting WEATHER_IDLE before
        // calling here, and setEnabled(true) lifts it too.
        if (!serverUrl.isEmpty() && NetworkUtils.isNetworkAvailable(this.context) && enabled && status != WeatherFetcher.WEATHER_INVALID) {
            String notificationToken = InstIdManager.getInstance(context).getInstId();

            // Without an instance id no request is made, and the status stays as set above.
            if (notificationToken != null) {
                // The flag is tested and set under lock, and cleared under the same lock in
                // onPostExecute, so at most one task from this instance is outstanding.
                synchronized (this.lock) {
                    if (!requestInProgress) {
                        requestInProgress = true;
                        setStatus(WEATHER_REQUESTING);

                        final SyncStats s = SyncStats.getInstance(context);
                        s.getStatsJson();
                        // The stats JSON string becomes the request body. A non-empty body
                        // switches the task to sending output, which makes HttpURLConnection issue
                        // a POST instead of a GET.
                        final Object data = SyncStats.getInstance(context).getStatsJson();
                        String dataString = data.toString();

                        WeatherRequestTask weatherRequestTask = new WeatherRequestTask();
                        // The executor is created lazily and shared through its static field.
                        if (SerialExecutor.instance == null){
                            SerialExecutor.instance = new SerialExecutor();
                        }

                        // The argument order here must match the indices read in doInBackground:
                        // server, lat, lon, instance id, version, body.
                        weatherRequestTask.executeOnExecutor(SerialExecutor.instance, serverUrl, String.valueOf(lat), String.valueOf(lon), notificationToken, appVersion, dataString);
                    }
                }
            }
        }
    }

    public final Context context;

    /**
     * Volatile because the main-thread callback and parseCachedWeather replace it while other
     * threads may read it.
     */
    public volatile WeatherData cachedWeather;



    public final ProviderPreferences settings;


    /**
     * Set only when a request ends without weather; it anchors the 60-second error wait.
     */
    public long lastRequestTime;

    /**
     * Expects exactly 20 semicolon-separated fields in a fixed order. The text fields (wind
     * direction code, precipitation mode, provider, city, country) are URL-safe Base64 of UTF-8
     * text. Null, empty or wrong-count input leaves the cache untouched, while a malformed number
     * throws out of this method.
     */
    public void parseCachedWeather(final String inVal) {
        if (inVal == null || inVal.equals("")) {
            return;
        }
        final String[] data = inVal.split(";");

        if (data.length != 20) {
            return;
        }
        this.cachedWeather = new WeatherData();
        cachedWeather.localTime = Long.parseLong(data[0]);
        cachedWeather.lat = Double.parseDouble(data[1]);
        cachedWeather.lon = Double.parseDouble(data[2]);
        cachedWeather.temperature = Double.parseDouble(data[3]);
        cachedWeather.temperatureMin = Double.parseDouble(data[4]);
        cachedWeather.temperatureMax = Double.parseDouble(data[5]);
        cachedWeather.humidity = Double.parseDouble(data[6]);
        cachedWeather.pressure = Double.parseDouble(data[7]);
        cachedWeather.windSpeed = Double.parseDouble(data[8]);
        cachedWeather.windDirection = Double.parseDouble(data[9]);

        final byte[] base64Direction = Base64.decode(data[10], Base64.URL_SAFE);
        cachedWeather.windDirectionCode = StringUtils.newStringUtf8(base64Direction);

        cachedWeather.clouds = Integer.parseInt(data[11]);
        cachedWeather.precipitationValue = Double.parseDouble(data[12]);


        final byte[] base64PrecMode = Base64.decode(data[13], Base64.URL_SAFE);
        cachedWeather.precipitationMode = StringUtils.newStringUtf8(base64PrecMode);

        cachedWeather.weatherId = Integer.parseInt(data[14]);



        final byte[] base64Provider = Base64.decode(data[15], Base64.URL_SAFE);
        cachedWeather.provider = StringUtils.newStringUtf8(base64Provider);

        final byte[] base64City = Base64.decode(data[16], Base64.URL_SAFE);
        cachedWeather.city = StringUtils.newStringUtf8(base64City);

        final byte[] base64Country = Base64.decode(data[17], Base64.URL_SAFE);
        cachedWeather.country = StringUtils.newStringUtf8(base64Country);

        cachedWeather.sunsetTime = Long.parseLong(data[18]);
        cachedWeather.sunriseTime = Long.parseLong(data[19]);
        // too old when more than 60 minutes
        final long age = TimeSource.getInstance2().now() - cachedWeather.localTime;
        // The refresh uses the stored coordinates and still passes through every gate in
        // requestWeather.
        if (age > 60 * 60 * 1000) { //one hour
            this.requestWeather(cachedWeather.lat, cachedWeather.lon);
        }
    }

    /**
     * Status codes kept in status and forwarded unchanged to the listener by setStatus.
     */
    protected static final int WEATHER_REQUESTING = 1;
    protected static final int WEATHER_OK = 2;
    protected static final int WEATHER_IDLE = 3;
    protected static final int WEATHER_DISABLED = 0;
    private static final int WEATHER_ERROR = 8;
    private static final int WEATHER_INVALID = 5;
    private static final int WEATHER_ENABLING = 6;
    private static final int WEATHER_NO_CONNECTION = 4;
    private static final int WEATHER_ERROR_LOCATION = 7;


    /**
     * Static, so each constructor that finds its package info overwrites it for all instances.
     */
    public static String appVersion = "";

    public final Object lock = new Object();

    /**
     * Guarded by lock.
     */
    public boolean requestInProgress = false;
    public WeatherListener listener;

    /**
     * complete is always true; valid mirrors the reply's validid key and stays false when that key
     * is absent.
     */
    public static final class WeatherResult {
         public Exception error;
         public boolean valid;
         public int httpResponseCode = 0;
         public WeatherData weather;
        public final boolean complete = true;

        @Override
        public final String toString() {
            String str = "";
            if (weather != null) str += weather.toString();
            if (error != null) {
                str += error.toString();
            }
            str += " success=" + complete + " httpResponseCode=" + httpResponseCode;
            return str;
        }
    }

    /**
     * The value is stored before notifying, so a listener that reads status sees the new value;
     * the listener is cast to DataCollectorService.
     */
    public void setStatus(final int status) {
        this.status = status;


        if (listener != null) {
            ((DataCollectorService)this.listener).eventReceiver.sendServiceWeatherState(status);
        }
    }

    public volatile int status = WEATHER_OK;

    /**
     * Enabling marks any cached data invalid, so the next getWeather call asks for fresh data
     * instead of returning the old values.
     */
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            setStatus(WEATHER_DISABLED);
        } else {
            setStatus(WEATHER_ENABLING);
            if (this.cachedWeather != null) {
                this.cachedWeather.valid = false;
            }
        }
    }
    public boolean enabled = true;

    public final class WeatherRequestTask extends AsyncTask<String, Void, WeatherResult> {
        @Override
        public final WeatherResult doInBackground(final String... args) {
            final String weatherServer = args[0];
            final String lat = args[1];
            final String lon = args[2];
            final String notificationToken = args[3];
            final String applicationVersion = args[4];
            final String data = args[5];
            // Parameters are appended as given, without URL encoding, in the order lat, lon,
            // instid, versioncode.
            final String serverUrl = weatherServer + "?lat=" + lat + "&lon=" + lon + "&instid=" + notificationToken + "&versioncode=" + applicationVersion;

            // Tags this thread's socket traffic with 120 for the system's network usage
            // accounting.
            TrafficStats.setThreadStatsTag(120);
            final WeatherResult result = new WeatherResult();
            JsonReader jsonReader = null;
            InputStream is = null;
            try {
                Thread.currentThread().setName("Weather Request");
                // The cast requires an https address; any other scheme throws ClassCastException,
                // which lands in result.error and ends as WEATHER_IDLE.
                final HttpsURLConnection con = (HttpsURLConnection) new URL(serverUrl).openConnection();
                // Connecting waits up to 15 s and reading up to 20 s; a timeout is an IOException
                // and becomes WEATHER_NO_CONNECTION.
                con.setConnectTimeout(15000);
                con.setReadTimeout(20000);
                String userCredentials = "USERNAME:PASSWORD";
                // NO_WRAP keeps the Base64 credentials on one line, as an HTTP header value must
                // be.
                String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes("UTF-8"), Base64.NO_WRAP);
                con.setRequestProperty("Authorization", basicAuth);

                if (data != null && !data.isEmpty()) {
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setUseCaches(false);
                    con.setRequestProperty("Content-Type", "application/json");
                }

                con.connect();
                // The body is written after connecting and before the response code is requested.
                if (data != null && !data.isEmpty()) {
                    final DataOutputStream dos = new DataOutputStream(con.getOutputStream());
                    dos.write(data.getBytes("UTF-8"));
                    dos.close();
                }

                result.httpResponseCode = con.getResponseCode();
                // A non-200 reply returns with neither weather nor error, which onPostExecute maps
                // to WEATHER_ERROR.
                if (result.httpResponseCode != HttpURLConnection.HTTP_OK) {
                    con.disconnect();
                    return result;
                }

                final WeatherData w = new WeatherData();
                is = con.getInputStream();

                // Only the top-level keys provider, temperature, weatherid, lat, lon and validid
                // are read; any other value is skipped. Fields absent from the reply keep the
                // defaults of a new WeatherData. A value of the wrong type throws
                // IllegalStateException or NumberFormatException, which become WEATHER_INVALID.
                jsonReader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    final String name = jsonReader.nextName();
                    if (name.equals("provider")) {
                        w.provider = jsonReader.nextString();
                    } else if (name.equals("temperature")) {
                        w.temperature = jsonReader.nextDouble();
                    } else if (name.equals("weatherid")) {
                        w.weatherId = jsonReader.nextInt();
                    } else if (name.equals("lat")) {
                        w.lat = jsonReader.nextDouble();
                    } else if (name.equals("lon")) {
                        w.lon = jsonReader.nextDouble();
                    } else if (name.equals("validid")) {
                        final boolean valid = jsonReader.nextBoolean();
                        result.valid = valid;
                    } else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                result.weather = w;
            } catch (final Exception e) {
                result.error = e;
            } finally {
                // Streams are closed whether parsing succeeded or failed; close errors are only
                // printed.
                if (is != null) {
                    try {
                        is.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
                if (jsonReader != null) {
                    try {
                        jsonReader.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        public final void onPostExecute(final WeatherResult result) {

            // Runs on the main thread. A received reply is stamped with the local receive time and
            // marked valid, and getWeather's age and validity checks then use these values.
            if (result.weather != null) {
                result.weather.localTime = TimeSource.getInstance2().now();
                result.weather.valid = true;
                cachedWeather = result.weather;
                if (listener != null) {
                    ((DataCollectorService)listener).eventReceiver.sendWeather(cachedWeather);
                }
                setStatus(WEATHER_OK);
                // the server reported the id as invalid: remove the stored key
                if (!result.valid) {
                    // A reply without a validid key also reaches this branch, since result.valid
                    // defaults to false.
                    final InstIdManager instMgr = InstIdManager.getInstance(context);
                    final Context instContext = instMgr.appContext;
                    // Only once the provider prefs have loaded is the same key removed from both
                    // the plain prefs and the provider prefs.
                    if (instMgr.secureStore.status == 1) {
                        SharedPreferences.Editor editor = instMgr.prefs.edit();
                        editor.remove(instContext.getResources().getString(2131952631));
                        editor.commit();
                        SharedPreferences.Editor editor2 = instMgr.secureStore.edit();
                        String key = instContext.getResources().getString(2131952631);
                        ProviderPreferences.Editor providerEditor = (ProviderPreferences.Editor) editor2;
                        providerEditor.remove(key);
                        providerEditor.commit();
                    }
                }
            } else {
                // Only failures start the 60-second wait.
                WeatherFetcher.this.lastRequestTime = TimeSource.getInstance2().now();
                if (result.error != null) {
                    // UnknownHostException is tested before IOException because it is a subclass
                    // and would otherwise map to WEATHER_NO_CONNECTION.
                    if (result.error instanceof NumberFormatException) {
                        setStatus(WEATHER_INVALID);
                    } else if (result.error instanceof IllegalStateException) {

                        setStatus(WEATHER_INVALID);
                    } else if (result.error instanceof UnknownHostException) {
                        setStatus(WEATHER_ERROR_LOCATION);
                    } else if (result.error instanceof IOException) {
                        setStatus(WEATHER_NO_CONNECTION);
                    } else {
                        setStatus(WEATHER_IDLE);
                    }

                } else {
                    // A non-200 reply becomes WEATHER_ERROR, which starts the wait checked in
                    // getWeather and requestWeather.
                    if (result.httpResponseCode != HttpURLConnection.HTTP_OK) {//from server

                        setStatus(WEATHER_ERROR);
                    } else {
                        setStatus(WEATHER_IDLE);
                    }

                }
            }
            // Cleared on every outcome, so the next requestWeather call can start a task.
            synchronized (lock) {
                requestInProgress = false;
            }

        }
    }



    /**
     * Empty marker type; setStatus and onPostExecute cast the listener to DataCollectorService.
     */
    public interface WeatherListener {
    }

}
