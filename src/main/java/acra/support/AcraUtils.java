/*
 * Groups helper routines: uploading a device-info JSON over HTTPS with PUT, setting a hidden View
 * field through cached reflection, resolving a content URI's display name, and reading or creating
 * a per-install ID file. The methods share no state except the two static reflection fields used
 * by setViewFlags. The class also acts as an InstanceFactory whose create hands out a new map on
 * each call.
 */
package acra.support;

import kotlin.text.Charsets;
import kotlin.io.FilesKt;
import kotlin.io.CloseableKt;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.View;

import androidx.activity.AppHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.acra.ACRA;

import factory.InstanceFactory;

import app.prefs2.ProviderPreferences;
import app.sync.DeviceInfoJson;
import app.cache.entries.Slot;

public class AcraUtils implements InstanceFactory {

    public void onDebugChanged(boolean debug) {
    }

    public void onEnabledChanged(boolean enabled) {
        throw null;
    }


    /**
     * Sends the JSON built by DeviceInfoJson as a PUT to "/v1/devices" under the base URL stored
     * as "beu" in providerPreferences. Nothing is sent when that base is empty, when the access
     * token is null or empty, or when AppHelpers.L(context) is false. The outcome is kept only in
     * a local Slot: resultCode 1 for HTTP 200, 30 for any other status, 32 for an IOException and
     * 31 for any other Exception.
     */
    public static void sendDeviceInfo(Context context, SharedPreferences familySharedPreferences, ProviderPreferences providerPreferences, String accessToken, int seconds, String orderId) {
        // Anything thrown outside the inner handlers, such as while building the JSON, is rethrown
        // unchanged through sneakyThrow, so checked exceptions escape without a throws clause.
        try {


            String beu = providerPreferences.getString("beu", "");
            if (beu.isEmpty())
                return;

            if (accessToken == null || accessToken.isEmpty())
                return;

            if (!AppHelpers.L(context))
                return;

            String url = beu + "/v1/devices";
            final JSONObject infoJson = DeviceInfoJson.buildInfoJson(context, familySharedPreferences, seconds, accessToken);
            final Slot response = new Slot<>();

            String joutput = infoJson.toString();
            HttpsURLConnection urlConnection = null;
            InputStream inputStream = null;
            JsonReader reader = null;
            try {
                urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                // Connecting waits up to 15 s and each read up to 20 s; a timeout is an
                // IOException and so ends as resultCode 32.
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(20000);
                urlConnection.setRequestMethod("PUT");
                urlConnection.setRequestProperty("Authorization", "Bearer ".concat(orderId));
                urlConnection.setRequestProperty("provider", "Mivatec");
                urlConnection.setRequestProperty("OrderId", null);
                // set stuff for output (PUT & POST), and add some special headers only when we have output
                if (!joutput.isEmpty()) {
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setUseCaches(false);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                }

                urlConnection.connect();

                if (!joutput.isEmpty()) {

                    // The body is the JSON text in UTF-8, matching the Content-Type header;
                    // closing the stream completes the body before the response code is requested.
                    DataOutputStream localDataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
                    localDataOutputStream.write(joutput.getBytes(StandardCharsets.UTF_8));
                    localDataOutputStream.close();
                }

                // Get the response code
                response.responseCode = urlConnection.getResponseCode();

                // Only exactly 200 counts as success, so a 201 or 204 also returns early here; the
                // finally block still runs and disconnects.
                if (response.responseCode != HttpsURLConnection.HTTP_OK) {
                    response.resultCode = 30;

                    return;
                } else {
                    response.resultCode = 1;
                    inputStream = urlConnection.getInputStream();
                }


                // Only a top-level JSON object is accepted; other shapes or malformed text throw
                // and land in one of the catch blocks, giving 32 or 31.
                reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));


                JSONObject responseJson = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) {

                    String name = reader.nextName();
                    // Null values are skipped for every key, so a null "result" leaves no entry;
                    // of the rest only "result" is copied as a string, and other keys are skipped
                    // whole, nested objects included.
                    if (reader.peek() != JsonToken.NULL) {
                        if ("result".equals(name)) {
                            responseJson.put("result", reader.nextString());
                        } else {
                            reader.skipValue();
                        }
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();

            } catch (IOException e) {
                response.value = null;
                response.info = null;
                response.resultCode = 32;
            } catch (Exception e) {
                response.value = null;
                response.info = null;
                response.resultCode = 31;
            } finally {

                // Cleanup runs on every path, including the early return for a non-200 status; a
                // close failure is only printed, so the next resource is still released.
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }

                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Overwrites the hidden View field mViewFlags, looked up once and cached in the static fields
     * below, which all instances share. Example: current flags 0x0D and flags 0x04 give 0x0D &
     * ~0xC = 0x01, then 0x01 | 0x04 = 0x05. Bits of flags outside 0xC are ORed in, not replaced.
     */
    public void setViewFlags(View view, int flags) {

        if (!viewFlagsFieldFetched) {
            try {
                this.viewFlagsField = View.class.getDeclaredField("mViewFlags");
                this.viewFlagsField.setAccessible(true);
            } catch (NoSuchFieldException noSuchFieldException) {

                Log.i("ViewUtilsBase", "fetchViewFlagsField: ");
            }

            // Marked as fetched even when the lookup failed, so a missing field is never searched
            // for again and later calls do nothing.
            this.viewFlagsFieldFetched = true;
        }

        Field field = this.viewFlagsField;
        if (field != null) {

            try {
                // An IllegalAccessException from getInt or setInt is swallowed, leaving the view
                // as it was.
                int currentFlags = field.getInt(view);
                // clear bits 0xC of the current flags and add the given flags
                this.viewFlagsField.setInt(view, flags | currentFlags & ~0xC);
            } catch (IllegalAccessException illegalAccessException) {

            }
        }
    }

    /**
     * Null until looked up, and stays null if View has no such field.
     */
    public static Field viewFlagsField;

    public static boolean viewFlagsFieldFetched;


    /**
     * Queries the ContentResolver for the display-name column of the URI and returns the first
     * row's value. A null cursor or a result with no rows throws FileNotFoundException naming the
     * URI; the cursor is closed on every path, and an error while reading is rethrown after
     * closing.
     */
    public static String getFileName(Context context, Uri uri) throws IOException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uri, "uri");

        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
        if (cursor != null) {
            boolean found;
            String displayName = null;
            try {
                found = cursor.moveToFirst();
                if (found) {
                    displayName = cursor.getString(cursor.getColumnIndex("_display_name"));
                    // A null display name in the first row fails this Kotlin null check, which
                    // throws; the catch below closes the cursor and rethrows.
                    Intrinsics.checkNotNullExpressionValue(displayName, "cursor.getString(cursor.\u2026bleColumns.DISPLAY_NAME))");
                }
            } catch (Throwable e) {
                CloseableKt.closeFinally(cursor, e);
                throw e;
            }
            CloseableKt.closeFinally(cursor, null);
            if (found) {
                return displayName;
            }
        }
        throw new FileNotFoundException("Could not resolve filename of " + uri);
    }

    /**
     * Returns a random UUID kept in the file ACRA-INSTALLATION in the app's files directory,
     * creating it on the first call. The class-level lock stops two threads in one process from
     * both finding the file missing and writing different IDs. An IOException or RuntimeException
     * is logged and replaced by a fixed message, so callers must not assume the result is a UUID.
     */
    public static final synchronized String getInstallationId(Context context) {
        String installationId;
        Intrinsics.checkNotNullParameter(context, "context");
        File file = new File(context.getFilesDir(), "ACRA-INSTALLATION");
        try {
            if (!file.exists()) {
                String uuid = UUID.randomUUID().toString();
                Intrinsics.checkNotNullExpressionValue(uuid, "randomUUID().toString()");
                java.nio.file.Files.write(file.toPath(), uuid.getBytes(StandardCharsets.UTF_8));
            }

            // The ID is read back from the file rather than taken from uuid, so a file written
            // earlier returns its existing content byte for byte.
            installationId = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException iOException) {
            ACRA.log.e(ACRA.LOG_TAG, "Couldn't retrieve InstallationId for " + context.getPackageName(), iOException);
            installationId = "Couldn't retrieve InstallationId";
        } catch (RuntimeException runtimeException) {
            ACRA.log.e(ACRA.LOG_TAG, "Couldn't retrieve InstallationId for " + context.getPackageName(), runtimeException);
            installationId = "Couldn't retrieve InstallationId";
        }
        return installationId;
    }

    @Override
    public Object create() {
        return new ConcurrentHashMap<>();
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable passes through unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
