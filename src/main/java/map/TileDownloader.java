/*
 * Downloads map tiles over HTTPS into the app's private "maptiles" directory and reports each
 * tile's outcome to a listener. requestTile builds a key and a URL on a randomly chosen host,
 * records the key in the shared pending list, and queues a TileFetchTask on the shared
 * SerialTaskExecutor. The task streams the response into a temp file, renames it to the key, and
 * onPostExecute turns the result status into a listener state before dropping the key from the
 * pending list. Host names and optional headers live in static arrays that the constructor fills
 * from preferences, so each new instance replaces them for every task.
 */
package map;

import android.content.Context;
import android.net.TrafficStats;
import android.os.AsyncTask;

import app.prefs2.NetworkUtils;
import app.prefs2.ProviderPreferences;
import app.workout2.SerialTaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

public final class TileDownloader {

    /**
     * Receives tile state updates in onPostExecute; when it is null the result is dropped but the
     * pending key is still cleared.
     */
    public TileListener listener;

    /**
     * Held weakly so queued tasks do not keep the Context alive; requestTile and the task both
     * give up once it has been collected.
     */
    public final WeakReference<Context> context;

    public static TileDownloader instance;

    /**
     * Keys of tiles whose fetch is queued or running. Added in requestTile and removed in
     * onPostExecute, or in requestTile when scheduling fails.
     */
    public static final ArrayList<String> pendingUrls = new ArrayList<>();

    /**
     * Each array has three slots filled by the constructor; a slot whose preference is absent
     * stays null, and picking it means the matching header is not sent.
     */
    public static String[] userAgents;
    public static String[] referrers;
    public static String[] mapUrls;

    public TileDownloader(Context context)
    {
        this.context = new WeakReference<>(context);

        // Runs once per construction, before this instance can queue any download.
        TileStore.pruneCache(context);

        ProviderPreferences userPrefs = ProviderPreferences.getInstance(context);

        // Each slot falls back to its own default host when its preference is missing.
        mapUrls = new String[3];
        mapUrls[0] = userPrefs.getString("SHARE_MAPURL_1", "a.tile.openstreetmap.org");
        mapUrls[1] = userPrefs.getString("SHARE_MAPURL_2", "b.tile.openstreetmap.org");
        mapUrls[2] = userPrefs.getString("SHARE_MAPURL_3", "c.tile.openstreetmap.org");

        // Optional request headers taken from the preferences
        userAgents = new String[3];
        userAgents[0] = userPrefs.getString("SHARE_USERAGENT_1", null);
        userAgents[1] = userPrefs.getString("SHARE_USERAGENT_2", null);
        userAgents[2] = userPrefs.getString("SHARE_USERAGENT_3", null);

        referrers = new String[3];
        referrers[0] = userPrefs.getString("SHARE_REFERRER_1", null);
        referrers[1] = userPrefs.getString("SHARE_REFERRER_2", null);
        referrers[2] = userPrefs.getString("SHARE_REFERRER_3", null);
    }

    /**
     * Carries the outcome from doInBackground to onPostExecute; doInBackground sets status to 0,
     * 200, 404 or 504, and file points at the stored tile when the download and rename succeeded.
     */
    public static final class TileResult {
        public File file;
        public int status;
        public String key;
    }

    /**
     * One execution downloads one tile from params {key, url}; the downloader is held weakly, so
     * if it is gone the task ends early with status 0.
     */
    public static final class TileFetchTask extends AsyncTask<String, Integer, TileResult> {

        public final WeakReference<TileDownloader> downloader;

        public TileFetchTask(TileDownloader downloader){
            this.downloader = new WeakReference<>(downloader);
        }

        /**
         * Returns a referrer from a random slot, or null when the constructor has never run or the
         * chosen slot is null; with three slots nextInt(3) yields index 0, 1 or 2.
         */
        public static String randomReferrer()
        {
            String referrer = null;
            if (referrers != null) {
                Random generator = new Random();
                int select = generator.nextInt(referrers.length);
                referrer = referrers[select];
            }
            return referrer;
        }

        /**
         * Same selection as randomReferrer, applied to the User-Agent slots.
         */
        public static String randomUserAgent()
        {
            String userAgent = null;
            if (userAgents != null) {
                Random generator = new Random();
                int select = generator.nextInt(userAgents.length);
                userAgent = userAgents[select];
            }
            return userAgent;
        }

        @Override
        public TileResult doInBackground(String... params) {

            // Tags socket traffic from this background thread for TrafficStats accounting.
            TrafficStats.setThreadStatsTag(0xA1);

            // Order must match requestTile's executeOnExecutor call: key first, then the URL.
            String key = params[0];
            String url = params[1];

            TileResult tileResult = new TileResult();
            tileResult.key = key;
            // Status 0 is what gets reported when the downloader or context has already been
            // released.
            tileResult.status = 0;

            TileDownloader downloader = this.downloader.get();
            if (downloader == null) return tileResult;

            Context context = downloader.context.get();
            if (context == null) return tileResult;

            File tempFile = null;
            // getDir creates the private directory if it does not exist yet.
            File mapTileDir = context.getDir("maptiles", Context.MODE_PRIVATE);

            FileOutputStream destination = null;
            HttpsURLConnection connection = null;
            InputStream input = null;

            try {
                URL urlObject = new URL(url);
                // The cast needs an https URL; requestTile always builds one, and any other scheme
                // would throw here and end in the catch with status 0.
                connection = (HttpsURLConnection)urlObject.openConnection();

                String refererz = randomReferrer();
                if (refererz != null)
                    connection.setRequestProperty("REFERER", refererz);
                String userAgentz = randomUserAgent();
                if (userAgentz != null)
                    connection.setRequestProperty("User-Agent", userAgentz);
                // Caps waiting at about 5 s to connect and 6 s per read, so a slow host does not
                // hold the executor for long.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(6000);

                connection.connect();

                // Evaluating response
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any code other than 200, including redirects and server errors, becomes
                    // status 404, which onPostExecute reports as state 3.
                    tileResult = new TileResult();
                    tileResult.key = key;
                    tileResult.status = 404;
                    return tileResult;
                }

                // Write clean tile to temporary file
                tileResult.status = 200;
                // The temp name is "temp_" plus the key, e.g. key "k" gives "temp_k", so a partly
                // written download never sits under the final name.
                tempFile = new File(mapTileDir.getAbsolutePath(), String.format("%s%s", "temp_", tileResult.key));
                tempFile.createNewFile();

                // Write connection to temporary file
                input = connection.getInputStream();

                destination = new FileOutputStream(tempFile);
                // Copies the body in chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[9216];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    destination.write(buffer, 0, bytesRead);
                }
                destination.flush();

                // Rename temporary tile file name to final tile file name
                tileResult.file = new File(mapTileDir.getAbsolutePath(), String.format("%s", tileResult.key));
                tileResult.file.createNewFile();
                if (tempFile.exists() && tileResult.file.exists()) {
                    // If the rename fails, both files are removed, file is cleared and status
                    // becomes 404, so nothing is left under the key.
                    if (!tempFile.renameTo(tileResult.file)) {
                        tileResult.status = 404;
                        if (tileResult.file.exists()) tileResult.file.delete();
                        tileResult.file = null;
                        if (tempFile.exists()) tempFile.delete();
                    }
                }

            } catch (Exception reason) {
                // Any exception while connecting, reading or writing gives status 0, unless the
                // final file already existed; that file is deleted and the status becomes 504,
                // reported as state 2.
                tileResult.status = 0;
                try {
                    if ((tempFile != null) && (tempFile.exists())) tempFile.delete();
                    if ((tileResult.file != null) && (tileResult.file.exists())) {
                        tileResult.file.delete();
                        tileResult.status = 504;
                    }
                } catch (Exception deleteFailure) {
                    deleteFailure.printStackTrace();
                }
            } // Exception
            finally {
                // Each resource is closed in its own try, so a failure closing one does not skip
                // the others.
                if (input != null) {
                    try {
                        input.close();
                    } catch (final IOException reason) {
                        reason.printStackTrace();
                    }
                }
                if (destination != null) {
                    try {
                        destination.close();
                    } catch (final Exception reason) {
                        reason.printStackTrace();
                    }
                }
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (final Exception reason) {
                        reason.printStackTrace();
                    }
                }
            } // Finally

            return tileResult;
        }

        @Override
        public void onPostExecute(TileResult tileResult) {
            // onPostExecute runs on the main thread after doInBackground returns.
            if (tileResult == null) return;
            // The key is removed from pendingUrls even when the downloader or listener is gone, so
            // the tile can be requested again.
            TileDownloader downloader = this.downloader.get();
            if (downloader != null) {
                TileListener listener = downloader.listener;
                if ((tileResult.key != null) && (!tileResult.key.isEmpty()) && (listener != null)) {
                    // Maps 200 to state 1 and 504 to state 2; every other status, including 0 and
                    // 404, becomes state 3.
                    switch (tileResult.status) {
                        case 200: listener.setTileState(1, tileResult.key); break;
                        case 504: listener.setTileState(2, tileResult.key); break;
                        default: listener.setTileState(3, tileResult.key);
                    }
                }
            }
            // Remove pending tile download
            pendingUrls.remove(tileResult.key);
        } // onPostExecute
    } // Aynctask

    public final boolean requestTile(int tileZoom, int tileX, int tileY) {

        String key = TileStore.tileFileName(tileZoom, tileX, tileY);

        // Make sure context object is still alive
        Context current = context.get();
        if (current == null) return false;

        boolean success = false;

        // Quick process, only testing network availability
        if (!NetworkUtils.isNetworkAvailable(current)) return false;

        // Skip if tile is already in download queue
        if (pendingUrls.contains(key)) return true;
        // Added before scheduling, so a repeat request for the same tile returns true without
        // starting a second task; the catch below undoes this.
        pendingUrls.add(key);

        // Locale.US keeps the formatted numbers in ASCII digits whatever the device locale.
        Locale locale = Locale.US;
        Random generator = new Random();
        int select = generator.nextInt(mapUrls.length);
        String url = String.format(locale,"%s/%d/%d/%d.png", "https://" + mapUrls[select], tileZoom, tileX, tileY);

        try {
            AsyncTask<String, Integer, TileResult> task = new TileDownloader.TileFetchTask(this);
            // Created lazily and shared, so every downloader queues its tasks on the same
            // executor.
            if (SerialTaskExecutor.instance == null) {
                SerialTaskExecutor.instance = new SerialTaskExecutor();
            }
            task.executeOnExecutor(SerialTaskExecutor.instance, key, url);
            success = true;
        }
        catch (Exception reason) {
            // Removing the key lets a later call retry this tile.
            pendingUrls.remove(key);
        }

        return success;
    }

} // TileDownloader
