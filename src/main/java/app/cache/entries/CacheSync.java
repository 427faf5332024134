/*
 * Reconciles one record type between this device and a backend over HTTPS. sync first fetches the
 * remote uuid and version pairs, then compares them with the local ones for the uuids of both
 * lists, and the higher version wins. Records that exist only here or are newer here are uploaded
 * one at a time. Records that exist only there or are newer there are fetched in batches and saved
 * as each one arrives. Subclasses supply the local listing, the JSON conversion and the storage,
 * and every request carries the bearer token and the app tag.
 */
package app.cache.entries;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.prefs2.ProviderPreferences;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two-way sync of one kind of record with the backend (base URL in the beu setting). The records on
 * both sides are listed as uuid to version; a record that is newer here or missing there is PUT to the
 * upload path as {"uuid","version","content"}, the ones newer there are asked for in batches from the
 * content path ({"uuids":[..]} answered by {"result":[content..]}) and saved through the subclass.
 * Result codes as Slot.resultCode: 1 done, 3 no base URL or token, 30 a non-200 answer, 31 another
 * failure, 32 an IOException.
 */
public abstract class CacheSync<T> {

    public final String contentPath;
    public final String listPath;
    public final String uploadPath;
    /**
     * Most uuids per content request; values below 1 are treated as 1.
     */
    public final int batchSize;

    public CacheSync(String contentPath, String listPath, String uploadPath, int batchSize) {
        this.contentPath = contentPath;
        this.listPath = listPath;
        this.uploadPath = uploadPath;
        this.batchSize = batchSize;
    }

    /** The local records' uuids and versions in d.info. */
    @NonNull
    public abstract Slot<T> loadLocal(@NonNull Context context);

    /** One record as JSON, or null when it can't be read. */
    @Nullable
    public abstract JSONObject buildJson(@NonNull Context context, @NonNull String uuid);

    /** Reads one record from the reader into d.value. */
    public abstract void readJson(@NonNull Slot<T> d, @NonNull JsonReader reader) throws IOException;

    /** Stores d.value. */
    public abstract void saveRecords(@NonNull Context context, @NonNull Slot<T> d);

    /**
     * Returns a result code instead of throwing. An early return leaves any uploads or saves made
     * so far in place, since nothing is rolled back.
     */
    public final int sync(Context context, String accessToken, String appTag) {
        // An unset beu falls back to empty, which ends the sync with 3 before any network use.
        String beu = ProviderPreferences.getInstance(context).getString("beu", "");
        if (beu == null || beu.isEmpty() || accessToken == null || accessToken.isEmpty()) {
            return 3;
        }
        try {
            Slot<T> local = loadLocal(context);
            Slot<T> remote = new Slot<>();
            remote.info = new TimestampStore();
            HttpsURLConnection connection = open(beu + listPath, "GET", accessToken, appTag);
            remote.responseCode = connection.getResponseCode();
            if (remote.responseCode != HttpsURLConnection.HTTP_OK) {
                connection.disconnect();
                return 30;
            }
            // Expects {"result":[{uuid,version},..]}. Other top-level keys and a non-array result
            // are skipped, and try-with-resources closes the reader and its stream.
            try (JsonReader reader = reader(connection)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    if (!"result".equals(reader.nextName()) || reader.peek() != JsonToken.BEGIN_ARRAY) {
                        reader.skipValue();
                        continue;
                    }
                    reader.beginArray();
                    while (reader.hasNext()) {
                        readEntry(reader, remote.info);
                    }
                    reader.endArray();
                }
                reader.endObject();
            }

            ArrayList<String> download = new ArrayList<>();
            for (String uuid : new MergedKeySet(local.info.timestamps, remote.info.timestamps)) {
                Long mine = local.info.timestamps.get(uuid);
                Long theirs = remote.info.timestamps.get(uuid);
                // For each uuid, a record missing remotely or newer here is uploaded, a record
                // missing here or newer there is downloaded, and equal versions do nothing.
                // Example: mine 5 and theirs 3 uploads, mine 3 and theirs 5 downloads, 4 and 4 is
                // skipped.
                if (theirs == null || (mine != null && mine > theirs)) {
                    JSONObject content = buildJson(context, uuid);
                    // A record the subclass can't build is left out rather than failing the sync.
                    if (content == null) {
                        continue;
                    }
                    JSONObject body = new JSONObject();
                    body.put("uuid", uuid);
                    // The version sent is the local one.
                    body.put("version", mine);
                    body.put("content", content);
                    int code = send(beu + uploadPath, "PUT", accessToken, appTag, body, null);
                    if (code != HttpsURLConnection.HTTP_OK) {
                        Log.w(appTag, "upload of " + uuid + " answered " + code);
                        // The first rejected upload ends the sync with 30, before any download is
                        // requested.
                        return 30;
                    }
                } else if (mine == null || theirs > mine) {
                    download.add(uuid);
                }
            }

            // Batches walk the list in steps of size: 7 uuids with batchSize 3 make requests for
            // items 0-2, 3-5 and 6.
            int size = Math.max(1, batchSize);
            for (int i = 0; i < download.size(); i += size) {
                JSONObject body = new JSONObject();
                body.put("uuids", new JSONArray(download.subList(i, Math.min(download.size(), i + size))));
                // Passing the context makes send read and save the returned records; uploads pass
                // null, so their answers are read past without saving.
                int code = send(beu + contentPath, "POST", accessToken, appTag, body, context);
                if (code != HttpsURLConnection.HTTP_OK) {
                    Log.w(appTag, "content request answered " + code);
                    return 30;
                }
            }
            return 1;
        } catch (IOException e) {
            Log.e(appTag, "sync failed", e);
            return 32;
        } catch (Exception e) {
            Log.e(appTag, "sync failed", e);
            return 31;
        }
    }

    /** Sends body; with a context, the records in the answer's "result" array are read and saved. */
    private int send(String url, String method, String accessToken, String appTag, JSONObject body,
                     Context context) throws IOException {
        HttpsURLConnection connection = open(url, method, accessToken, appTag);
        // Output must be enabled before getOutputStream, and the body is written and closed before
        // the response code is read.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // A non-200 answer is returned without its body being read.
        if (code != HttpsURLConnection.HTTP_OK) {
            connection.disconnect();
            return code;
        }
        try (JsonReader reader = reader(connection)) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (context == null || !"result".equals(name) || reader.peek() != JsonToken.BEGIN_ARRAY) {
                    reader.skipValue();
                    continue;
                }
                reader.beginArray();
                while (reader.hasNext()) {
                    // Each array element gets its own Slot and is saved right away, so a failure
                    // midway through the array keeps the records already saved.
                    Slot<T> d = new Slot<>();
                    readJson(d, reader);
                    saveRecords(context, d);
                }
                reader.endArray();
            }
            reader.endObject();
        }
        return code;
    }

    private static void readEntry(JsonReader reader, TimestampStore info) throws IOException {
        String uuid = null;
        long version = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A null value is skipped for any key, so a null uuid drops the entry and a null
            // version leaves 0.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
            } else if ("uuid".equals(name)) {
                uuid = reader.nextString();
            } else if ("version".equals(name)) {
                version = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // Entries without a uuid are ignored; a missing version is stored as 0, which any positive
        // local version beats, so that record is uploaded.
        if (uuid != null) {
            info.timestamps.put(uuid, version);
        }
    }

    private static HttpsURLConnection open(String url, String method, String accessToken, String appTag)
            throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // These timeouts bound how long a stalled server can block the sync; a timeout surfaces as
        // an IOException and gives 32.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        // The app tag serves both as the provider header and as the log tag.
        connection.setRequestProperty("provider", appTag);
        return connection;
    }

    private static JsonReader reader(HttpsURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        // The answer is decoded as UTF-8, the same charset the request bodies are written in.
        return new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
}
