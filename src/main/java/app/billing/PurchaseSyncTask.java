/*
 * Reconciles the local purchase table reached through MatDbProvider.C with the purchases passed to
 * the task, uploads the rows the server has not yet acknowledged, and stores the server's
 * acknowledgements. All work runs in doInBackground in a fixed order: release, upsert, collect,
 * POST. Collecting must follow the local writes so that rows changed in this run are included.
 * update_time acts as the local change marker and sync_time as the server's acknowledgement, so a
 * row is resent while sync_time is missing or older than update_time. parseTokens reads one object
 * of the server's result array from an Android JsonReader.
 */
package app.billing;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import com.jalsarix.db.MatDbProvider;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ac.MntDb;
import app.prefs2.TimeSource;

/**
 * Purchase sync task.
 *
 * Logic:
 * 1. Mark local tokens that are not among the given purchases and not yet released
 *    as released.
 * 2. For each given purchase: insert if new, update if changed or released.
 * 3. Collect all local entries that were changed since their last sync.
 * 4. POST them to the server and store the sync times it returns.
 *
 * Input:  JSONObject[] — each element has "purchase" (purchase json string) and
 *         "verified" (boolean).
 * Result: the HTTP response code, or -1 if no request was answered.
 */
public final class PurchaseSyncTask extends AsyncTask<JSONObject, Void, Integer> {
    /**
     * Held weakly so the background task does not keep the context alive; if it has been collected
     * by the time doInBackground runs, the task returns -1 before touching the database.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Checked only just before the HTTP step, so a null or empty id still lets all local database
     * changes happen and only skips the upload.
     */
    public final WeakReference<String> instIdRef;

    public PurchaseSyncTask(Context context, String instid) {
        this.contextRef = new WeakReference<>(context);
        this.instIdRef = new WeakReference<>(instid);
    }

    // ── BACKGROUND ──────────────────────────────────────────────

    @Override public final Integer doInBackground(JSONObject... params) {
        // Both references are read once here; later steps use these strong locals, so nothing can
        // be collected partway through the run.
        final Context context = contextRef.get();
        final String instId = instIdRef.get();
        if (context == null) return -1;
        final ContentResolver resolver = context.getContentResolver();

        // Index input purchases by purchase token for O(1) lookup
        final HashMap<String, JSONObject> validTokens = new HashMap<>();
        // If two inputs share a purchaseToken, the later one replaces the earlier in the map. An
        // input whose purchase JSON can't be parsed adds no token, so it can't keep a local row
        // from being released below.
        for (final JSONObject p : params) {
            try {
                final JSONObject purchase = new JSONObject(p.getString("purchase"));
                validTokens.put(purchase.getString("purchaseToken"), p);
            } catch (final Exception e) {
                // Malformed entry — skip
            }
        }

        // Seconds, not milliseconds, to match purchase_time below; for example 1234567 ms becomes
        // 1234.
        final long now = TimeSource.getInstance2().now() / 1000;

        // 1. Release local tokens that are not among the given purchases
        Cursor cursor = null;
        try {
            // Columns are read by position throughout this method: 0 token, 1 sku, 2 purchase, 3
            // verified, 4 purchase_time, 5 release_time, 6 update_time, 7 sync_time.
            cursor = resolver.query(MatDbProvider.C, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final String token = cursor.getString(0); // token
                    final long updateTime = cursor.getLong(6); // update_time
                    final long releaseTime = cursor.getLong(5); // release_time
                    // A release_time of 0 means active; rows that are already released keep their
                    // first release time and are not touched again.
                    if (!validTokens.containsKey(token) && releaseTime == 0) {
                        final ContentValues values = new ContentValues();
                        values.put("release_time", now);
                        // Ensure local update_time strictly increases after revocation
                        if (now > updateTime) {
                            values.put("update_time", now);
                        } else {
                            values.put("update_time", updateTime + 1);
                        }
                        resolver.update(MatDbProvider.C, values, "token=?", new String[]{token});
                    }
                }
            }
        } catch (final Exception e) {
            // DB error — continue with token processing
        } finally {
            // The same cursor variable is reused by the next two steps, so it must be closed here
            // before it is reassigned.
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        // 2. Process the given purchases: insert if new, update if changed
        for (final JSONObject p : params) {
            try {
                final String purchaseStr = p.getString("purchase");
                final JSONObject purchase = new JSONObject(purchaseStr);
                final String token = purchase.getString("purchaseToken");
                final String sku = purchase.getString("productId");
                final boolean verified = p.getBoolean("verified");
                final long purchaseTime = purchase.getLong("purchaseTime") / 1000;

                // Read existing local entitlement
                String existToken = null;
                String existPurchase = null;
                String existSku = null;
                long existPurchaseTime = 0;
                long existUpdateTime = 0;
                long existReleaseTime = 0;
                boolean existVerified = false;

                // Only the first matching row is read; the stored purchase passes through
                // MntDb.decode so that it can be compared with the raw input string.
                cursor = resolver.query(MatDbProvider.C, null, "token=?",
                        new String[]{token}, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        existToken = cursor.getString(0); // token
                        existSku = cursor.getString(1); // sku
                        existPurchase = MntDb.decode(cursor.getString(2)); // purchase
                        existVerified = cursor.getInt(3) > 0; // verified
                        existPurchaseTime = cursor.getLong(4); // purchase_time
                        existUpdateTime = cursor.getLong(6); // update_time
                        existReleaseTime = cursor.getLong(5); // release_time
                    }
                    cursor.close();
                }

                // A released row that appears in the input again is rewritten with release_time 0,
                // which makes it active again even if no other field differs.
                if (existToken != null) {
                    // Entitlement exists locally — update if any key field changed
                    // or if it was released.
                    if (!purchaseStr.equals(existPurchase)
                            || purchaseTime != existPurchaseTime
                            || !sku.equals(existSku)
                            || existReleaseTime > 0
                            || verified != existVerified) {
                        final ContentValues values = new ContentValues();
                        values.put("purchase", MntDb.encode(purchaseStr));
                        values.put("verified", verified ? 1 : 0);
                        values.put("purchase_time", purchaseTime);
                        values.put("sku", sku);
                        // Increase local update_time to reflect change
                        if (now > existUpdateTime) {
                            values.put("update_time", now);
                        } else {
                            values.put("update_time", existUpdateTime + 1);
                        }
                        values.put("release_time", 0);
                        resolver.update(MatDbProvider.C, values, "token=?",
                                new String[]{existToken});
                    }
                } else {
                    // New entitlement — insert
                    final ContentValues values = new ContentValues();
                    // release_time and sync_time are not put, so a new row gets whatever the
                    // provider supplies for them.
                    values.put("token", token);
                    values.put("purchase", MntDb.encode(purchaseStr));
                    values.put("verified", verified ? 1 : 0);
                    values.put("purchase_time", purchaseTime);
                    values.put("sku", sku);
                    values.put("update_time", now);
                    resolver.insert(MatDbProvider.C, values);
                }
            } catch (final Exception e) {
                // Skip malformed entry
            }
        }

        // 3. Collect local entries changed since their last sync
        final JSONArray tokens = new JSONArray();
        try {
            // Runs after the writes above, so rows released or upserted in this run fall under
            // this filter unless an earlier sync_time is already ahead of their new update_time.
            cursor = resolver.query(MatDbProvider.C, null,
                    "sync_time IS NULL OR sync_time < update_time", new String[]{}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final String token = cursor.getString(0);
                    final String sku = cursor.getString(1);
                    final String purchase = MntDb.decode(cursor.getString(2));
                    final boolean verified = cursor.getInt(3) > 0;
                    final long purchaseTime = cursor.getLong(4);
                    final long releaseTime = cursor.getLong(5);
                    final long updateTime = cursor.getLong(6);
                    final long syncTime = cursor.getLong(7);
                    final JSONObject obj = new JSONObject();
                    obj.put("token", token);
                    obj.put("sku", sku);
                    // The stored purchase is sent as a nested JSON object rather than as a string.
                    obj.put("purchase", new JSONObject(purchase));
                    obj.put("verified", verified);
                    obj.put("purchase_time", purchaseTime);
                    obj.put("release_time", releaseTime);
                    obj.put("update_time", updateTime);
                    obj.put("sync_time", syncTime);
                    tokens.put(obj);
                }
            }
        } catch (final Exception e) {
            // DB error — send the entries collected so far
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        // Skip HTTP if no tokens need to be synced
        if (tokens.length() <= 0 || instId == null || instId.isEmpty()) return -1;

        // Encode HTTP request data
        final String data;
        try {
            final JSONObject obj = new JSONObject();
            obj.put("instid", instId);
            obj.put("purchases", tokens);
            data = obj.toString();
        } catch (final Exception e) {
            return -1;
        }

        // 4. Send to server
        int responseCode = -1;
        HttpsURLConnection httpsConnection = null;
        try {
            // The connect timeout is 15 s and the read timeout 20 s, so a stalled server ends the
            // task with a caught exception rather than blocking it without limit.
            final URL url = new URL("https://ssl.example/400/setPurchase400.php");
            httpsConnection = (HttpsURLConnection) url.openConnection();
            httpsConnection.setConnectTimeout(15000);
            httpsConnection.setReadTimeout(20000);
            final String login = "Authorization";
            // The header value is "Basic " followed by the Base64 form of the credential string;
            // NO_WRAP keeps the encoding on one line, because a line break would corrupt the
            // header.
            final String password = "Basic " + Base64.encodeToString(
                    "USERNAME:PASSWORD".getBytes(StandardCharsets.UTF_8),
                    Base64.NO_WRAP);
            httpsConnection.setRequestProperty(login, password);
            if (!data.isEmpty()) {
                // Output has to be enabled before connect(); HttpURLConnection rejects setDoOutput
                // once connected.
                httpsConnection.setDoInput(true);
                httpsConnection.setDoOutput(true);
                httpsConnection.setUseCaches(false);
                httpsConnection.setRequestProperty("Content-Type", "application/json");
            }
            httpsConnection.connect();
            if (!data.isEmpty()) {
                final DataOutputStream out = new DataOutputStream(httpsConnection.getOutputStream());
                out.writeBytes(data);
                out.close();
            }
            // Any status other than 200 leaves sync_time untouched, so the same rows are selected
            // and sent again on the next run.
            responseCode = httpsConnection.getResponseCode();

            // Process HTTP response
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream httpIn = null;
                JsonReader jsonReader = null;
                try {
                    httpIn = httpsConnection.getInputStream();
                    jsonReader = new JsonReader(new InputStreamReader(httpIn, StandardCharsets.UTF_8));
                    // Parse JSON response of the server
                    JSONArray result = null;
                    // A top-level name whose value is null is skipped before the switch, so a null
                    // "result" leaves result as null and nothing is written.
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        final String name = jsonReader.nextName();
                        if (jsonReader.peek() == JsonToken.NULL) {
                            jsonReader.skipValue();
                            continue;
                        }
                        switch (name) {
                            case "result":
                                jsonReader.beginArray();
                                // parseTokens consumes exactly one object per call, which moves
                                // the reader to the next array element and lets hasNext end the
                                // loop.
                                while (jsonReader.hasNext()) {
                                    result = parseTokens(jsonReader);
                                }
                                jsonReader.endArray();
                                break;
                            default:
                                jsonReader.skipValue();
                                break;
                        }
                    }
                    jsonReader.endObject();

                    // Update sync_time for each token returned by server
                    if (result != null && result.length() > 0) {
                        // The server's sync_time is stored as given. A row counts as synced only
                        // while that value is not below its update_time, so any later local change
                        // selects it again.
                        for (int i = 0; i < result.length(); i++) {
                            final JSONObject obj = result.getJSONObject(i);
                            final String token = obj.getString("token");
                            final long syncTime = obj.getLong("sync_time");
                            final ContentValues values = new ContentValues();
                            values.put("sync_time", syncTime);
                            resolver.update(MatDbProvider.C, values, "token=?",
                                    new String[]{token});
                        }
                    }
                } finally {
                    // Both are closed separately and failures on close are ignored, so a close
                    // error can't replace the response code.
                    if (httpIn != null) {
                        try {
                            httpIn.close();
                        } catch (final IOException ignored) {
                        }
                    }
                    if (jsonReader != null) {
                        try {
                            jsonReader.close();
                        } catch (final IOException ignored) {
                        }
                    }
                }
            }

        } catch (final Exception e) {
            // Errors are ignored — the last known response code is returned
        }
        return responseCode;
    }

    // ── PARSING HELPERS ─────────────────────────────────────────

    // Example JSON to parse (response from the server):
    //     {"result":[{"token":"...","sync_time":...},{...}]}

    public static JSONArray parseTokens(final JsonReader jsonReader)
            throws IOException, JSONException {
        final JSONArray tokens = new JSONArray();
        JSONObject token = null;
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            final String name = jsonReader.nextName();
            switch (name) {
                case "token":
                    final String val = jsonReader.nextString();
                    // An empty token clears any pending pair, so a sync_time that follows it is
                    // not attached to an earlier token.
                    if (val == null || val.isEmpty()) {
                        token = null;
                        continue;
                    }
                    token = new JSONObject();
                    token.put("token", val);
                    break;
                case "sync_time":
                    final long syncTime = jsonReader.nextLong();
                    if (token != null && token.has("token")) {
                        token.put("sync_time", syncTime);
                        tokens.put(token);
                    }
                    break;
                default:
                    jsonReader.skipValue();
                    break;
            }
        }
        // Consumes the closing brace, so the caller's reader ends up just past this element of the
        // array.
        jsonReader.endObject();
        return tokens;
    }
}
