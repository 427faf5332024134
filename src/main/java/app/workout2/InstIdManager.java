/*
 * Keeps an installation id in two stores, the default shared preferences and a ProviderPreferences
 * store, and asks a server again when they disagree. getInstId compares the stored copies and,
 * when a request is due, starts an InstIdFetchTask on the thread pool, which sends the last known
 * id over HTTPS and reads an instid field from the JSON reply. Back on the main thread the task
 * writes the new id into both stores and reports it to ACRA and DataWorker. It then stamps
 * lastCheckTime and clears fetching under lock so that a later request can start.
 */
package app.workout2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.JsonReader;

import app.prefs2.NetworkUtils;
import app.prefs2.ProviderPreferences;
import app.prefs2.TimeSource;

import com.mivatec.R;
import com.mivatec.services.dataservice.DataWorker;

import org.acra.ACRA;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public final class InstIdManager
{
    public final Context appContext;
    public final SharedPreferences prefs;
    public final ProviderPreferences secureStore;

    /**
     * Time of the last completed request, set only in the task's onPostExecute; it stays 0 until a
     * first request finishes.
     */
    public long lastCheckTime;
    /**
     * True while a request runs; it is read and written only inside synchronized(lock), so two
     * quick calls start just one task.
     */
    public boolean fetching = false;

    public final Object lock = new Object();

    public static InstIdManager instance;

    /**
     * Lazily creates the single shared manager with the application context, so an Activity passed
     * in is not held.
     */
    public static InstIdManager getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (InstIdManager.class)
            {
                if (instance == null)
                    instance = new InstIdManager(context.getApplicationContext());
            }
        }

        return instance;
    }

    public InstIdManager(Context context)
    {
        appContext = context.getApplicationContext();

        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        secureStore = ProviderPreferences.getInstance(appContext);
    }

    /**
     * Returns the id from default preferences, or null while the two copies are missing or unequal
     * and the secure store's status is 1. For example, default "abc" and secure "" gives null and
     * may start a request; once both hold "abc" the method returns "abc". When status is not 1 the
     * default copy is returned as read, even if empty.
     */
    public String getInstId()
    {
        String currentFallback = prefs.getString(appContext.getResources().getString(R.string.savedInstId), "");

        String currentSecure = secureStore.getString(
                appContext.getResources().getString(R.string.savedInstId), "");

        // Missing or differing stored ids: ask the server again, at most once per hour
        if (secureStore.status == 1
                && currentFallback != null && currentSecure != null
                && (currentFallback.isEmpty() || currentSecure.isEmpty()
                        || !currentFallback.equals(currentSecure)))
        {
            // A request needs some network transport and more than 3600000 ms since lastCheckTime;
            // because that stamp moves only when a task ends, a failed request also waits an hour
            // before the next try.
            boolean bNeedsCheck = NetworkUtils.hasAnyTransport(appContext)
                    && (TimeSource.getInstance2().now() - lastCheckTime) > 3600000L;

            if (bNeedsCheck)
            {
                synchronized (lock)
                {
                    // Checked and set under the same lock that onPostExecute uses to clear it, so
                    // concurrent callers cannot launch a second task.
                    if (!fetching)
                    {
                        fetching = true;

                        // The first parameter is the server address stored under "iidu" in the
                        // secure store; the second is the current default-preferences id, sent as
                        // lastknowninstid.
                        new InstIdFetchTask(this).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                secureStore.getString("iidu", ""), currentFallback);
                    }
                }
            }

            // Callers get null rather than a possibly outdated id until both stores agree.
            currentFallback = null;
        }

        return currentFallback;
    }

    public static final class InstIdFetchTask extends android.os.AsyncTask<String, Void, String>
    {
        /**
         * A weak reference, so the task does not keep the manager alive; onPostExecute does
         * nothing once it is gone.
         */
        public final WeakReference<InstIdManager> ownerRef;

        public InstIdFetchTask(InstIdManager owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public String doInBackground(String... params)
        {
            // Tags this thread's sockets for TrafficStats accounting.
            TrafficStats.setThreadStatsTag(0x131);

            String instId = null;
            String serverUrl = params[0];
            String lastKnownInstId = params[1];
            HttpsURLConnection connection = null;
            InputStream inputStream = null;
            JsonReader reader = null;

            try
            {
                // The last known id is URL-encoded into the query; an empty or malformed server
                // address throws here, and the catch below makes the task return null.
                URL url = new URL(serverUrl + "?lastknowninstid=" + URLEncoder.encode(lastKnownInstId, "UTF-8"));
                connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);

                String credentials = "API_USER:API_PASSWORD";
                // HTTP Basic credentials, Base64-encoded without line wraps because a wrapped
                // value would break the header.
                String basicAuth = "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                connection.setRequestProperty("Authorization", basicAuth);

                connection.connect();

                // Any status other than 200 leaves instId null, which onPostExecute treats as no
                // new id.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    inputStream = connection.getInputStream();
                    reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

                    // Expects one JSON object; only a string field named instid is kept and every
                    // other field is skipped, so a reply without it also yields null.
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if (name.equals("instid"))
                            instId = reader.nextString();
                        else
                            reader.skipValue();
                    }

                    reader.endObject();
                }
            }
            catch (Exception e)
            {
                // fail silently
            }
            finally
            {
                // Each resource is released separately so that one failing close does not stop the
                // others; the connection is dropped last.
                if (inputStream != null)
                {
                    try { inputStream.close(); }
                    catch (IOException e) { e.printStackTrace(); }
                }

                if (reader != null)
                {
                    try { reader.close(); }
                    catch (IOException e) { e.printStackTrace(); }
                }

                if (connection != null)
                    connection.disconnect();
            }

            return instId;
        }

        @Override
        public void onPostExecute(String instId)
        {
            // Runs on the main thread after doInBackground.
            InstIdManager owner = ownerRef.get();
            if (owner == null || owner.prefs == null || owner.appContext == null)
                return;

            // Both stores receive the same value, so the next getInstId finds them equal and
            // returns it; commit writes default preferences synchronously.
            if (instId != null)
            {
                SharedPreferences.Editor prefsEditor = owner.prefs.edit();
                prefsEditor.putString(owner.appContext.getResources().getString(R.string.savedInstId), instId);
                prefsEditor.commit();

                ProviderPreferences.ProviderEditor secKeysEditor = (ProviderPreferences.ProviderEditor) owner.secureStore.edit();
                secKeysEditor.putString(owner.appContext.getResources().getString(R.string.savedInstId), instId);
                secKeysEditor.applyChanges();

                // Attaches the id to later crash reports.
                ACRA.getErrorReporter().putCustomData("INSTID", instId);

                try
                {
                    // Failures while queuing the background work are swallowed so they cannot skip
                    // the bookkeeping below.
                    Context appContext = owner.appContext.getApplicationContext();

                    if (appContext != null)
                        DataWorker.enqueueDataWork(appContext, new String[]{"instid"}, instId);
                }
                catch (Exception e)
                {
                    // fail silently
                }
            }

            // Stamped and unlocked whether or not an id came back, which both delays the next
            // attempt and allows it.
            owner.lastCheckTime = TimeSource.getInstance2().now();

            synchronized (owner.lock)
            {
                owner.fetching = false;
            }
        }
    }
}
