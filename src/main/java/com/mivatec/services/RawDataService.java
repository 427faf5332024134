/*
 * An IntentService that, for each intent it handles, uploads every .zip file in the raw-data
 * directory to a fixed HTTPS endpoint as one multipart POST per file, but only while Wi-Fi is
 * connected. onCreate reads the install id once, and onHandleIntent then lists the files and calls
 * uploadFile for each one in turn. A file is deleted only when the server's JSON reply both
 * accepts and confirms it under the same name. uploadFile reports failure through
 * DeveloperAnswer.error rather than by throwing, and toasts are posted to the main looper because
 * onHandleIntent runs on the service's worker thread.
 */
package com.mivatec.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.widget.Toast;

import com.jalsarix.global.interfaces.Global;
import app.prefs2.ProviderPreferences;
import com.mivatec.utils.InstIdService;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class RawDataService extends IntentService {

    private static final String TAG = RawDataService.class.getSimpleName();
    /**
     * When true, uploadFile logs each parsed answer through DeveloperAnswer.getString.
     */
    private static final boolean DEBUG = false;

    private Context mContext;
    private ProviderPreferences mDbSharedPreferences;
    private String mInstId;
    private int mVersionCode;
    /**
     * Every file in onHandleIntent is posted to this endpoint.
     */
    private String mUrl = "https://ssl.fitness-upload.example/400/setRawData40.php";

    /**
     * Tag passed to TrafficStats so that network traffic from the worker thread is attributed to
     * it.
     */
    private static final int THREAD_STAT_ID = 130;

    public RawDataService() {
        super(RawDataService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this.getApplicationContext();

        try {
            // If the lookup throws NameNotFoundException, the exception is swallowed and the field
            // keeps its default of 0.
            mVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Read once per service instance and sent with every file as the "instid" form field.
        mInstId = InstIdService.getInstance(this.mContext).getCurrentInstId();

        mDbSharedPreferences = ProviderPreferences.getInstance(this.mContext);

    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // Tag the socket here to allow Android to profile your stats per tag/thread
        TrafficStats.setThreadStatsTag(THREAD_STAT_ID);

        // get connection status
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network is checked, so a device on mobile data alone skips the upload.
        NetworkInfo networkInfoWIFI = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // check connectionType
        if (!networkInfoWIFI.isConnected()) {
            // onHandleIntent runs off the main thread, so the toast is posted through a Handler
            // bound to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "WIFI connection needed for raw data upload!", Toast.LENGTH_SHORT).show();
                }
            });
            // Nothing is uploaded or deleted here, so the files stay in place for the next intent.
            return;
        }

        // upload files in directory
        DeveloperAnswer developerAnswer;
        int fileCount = 0;
        int successfulCount = 0;
        // If the directory does not exist, both counts stay 0 and the final toast reads "Uploaded
        // 0 raw data files from 0".
        if (Global.RAWDATA_DIRECTORY.exists()) {
            File[] directoryListing = Global.RAWDATA_DIRECTORY.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // The extension is lowercased with Locale.ROOT so the device locale cannot
                    // change the comparison; for example "RUN.ZIP" becomes "run.zip" and is
                    // accepted.
                    return name.toLowerCase(java.util.Locale.ROOT).endsWith(".zip");
                }
            });
            // listFiles returns null when the path cannot be listed, and the loop is then skipped.
            if (directoryListing != null) {
                fileCount = directoryListing.length;
                // Files are uploaded one after another on this thread, and each call can block for
                // up to the connect and read timeouts.
                for (File child : directoryListing) {
                    developerAnswer = RawDataService.uploadFile(mUrl, mInstId, child);
                    // A failed call (error 3 or 4) leaves accepted and confirmed at their default
                    // of false, so the file is kept.
                    if ((developerAnswer.accepted) && (developerAnswer.confirmed)) {
                        String delFileName = child.getName();
                        String accept = developerAnswer.filename;
                        // The server must echo the file's name, ignoring case: "run1.zip" matches
                        // "RUN1.ZIP". A missing filename is null, and equalsIgnoreCase(null)
                        // returns false.
                        if (delFileName.equalsIgnoreCase(accept)) {
                            // File has been success uploaded, so delete it
                            boolean result = child.delete();
                            successfulCount++;
                        }
                    }
                }
            }
        }

        // show toast that upload has finished
        final int uploadedCount = successfulCount;
        final int allCount = fileCount;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Uploaded " + uploadedCount + " raw data files from " + allCount, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Sends a multipart/form-data body with two parts: "upload" holds the file bytes and "instid"
     * holds the install id. The JSON reply is then read into the returned DeveloperAnswer, which
     * is never null. error stays 0 on success, becomes 4 on a non-200 status, and becomes 3 on any
     * exception, including a reply of the wrong shape; fields parsed before a failure are kept.
     */
    static private DeveloperAnswer uploadFile(String urlString, String instId, File inputFile) {

        DataOutputStream outputStream;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // This must match the boundary declared in the Content-Type header. Each part starts with
        // "--" plus the boundary, and the body ends with "--" plus the boundary plus "--".
        String boundary = "*****";
        int bytesRead;
        byte[] buffer;
        int maxBufferSize = 1024 * 4;

        DeveloperAnswer developerAnswer = new DeveloperAnswer();
        developerAnswer.error = 0;

        InputStream is = null;
        JsonReader jsonReader = null;
        HttpsURLConnection connection = null;
        try {

            URL url = new URL(urlString);
            // A URL that is not https yields a connection of another type, so the cast throws and
            // the call ends with error 3.
            connection = (HttpsURLConnection) url.openConnection();

            // Timeouts are in milliseconds: 15 s to connect and 20 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            connection.setRequestProperty("Content-Transfer-Encoding", "binary");
            String auth = "<user>:<password>";
            // The user:password pair is Base64-encoded with NO_WRAP so that no line break enters
            // the header value, and then prefixed with "Basic ".
            byte[] encodedAuth = Base64.encode(auth.getBytes("UTF-8"), Base64.NO_WRAP);
            String authHeaderValue = "Basic " + new String(encodedAuth);
            connection.setRequestProperty("Authorization", authHeaderValue);

            connection.connect();

            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"upload\"; filename=\""
                    + inputFile.getName() + "\"" + lineEnd);
            outputStream.writeBytes("Content-Type: "
                    + URLConnection.guessContentTypeFromName(inputFile.getName()) + lineEnd);
            outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
            outputStream.flush();

            // The empty CRLF line separates the part headers from the raw file bytes.
            outputStream.writeBytes(lineEnd);
            outputStream.flush();

            FileInputStream fileInputStream = new FileInputStream(inputFile);
            try {
                buffer = new byte[maxBufferSize];
                // read file and write it into form...
                bytesRead = fileInputStream.read(buffer);
                // read returns -1 at end of file. Only bytesRead bytes are written, so a last
                // partial chunk of, say, 1000 of 4096 bytes is not padded.
                while (bytesRead != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    bytesRead = fileInputStream.read(buffer);
                }
                outputStream.flush();
            } finally {
                // Closing in finally releases the file even if writing to the connection throws.
                fileInputStream.close();
            }

            // This CRLF ends the file data before the next boundary line.
            outputStream.writeBytes(lineEnd);
            outputStream.flush();
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.flush();

            outputStream.writeBytes("Content-Disposition: form-data; name=\"instid\"" + lineEnd + lineEnd + instId + lineEnd);
            // The trailing "--" after the boundary marks the end of the multipart body.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            outputStream.flush();
            outputStream.close();


            // check answer
            int http_status = connection.getResponseCode();
            if (http_status != HttpURLConnection.HTTP_OK) {
                developerAnswer.error = 4;
                return developerAnswer;
            }

            // create JsonReader
            is = connection.getInputStream();
            // The reply is parsed as a UTF-8 JSON object such as
            // {"accepted":true,"confirmed":true,"filename":"a.zip","message":"ok"}.
            jsonReader = new JsonReader(new InputStreamReader(is, "UTF-8"));

            // read json values
            jsonReader.beginObject();

            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                // A key whose value is null is skipped, so its field keeps its default of false or
                // null.
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.skipValue();
                } else {
                    // Unknown keys are skipped. A known key with the wrong type, such as
                    // "accepted":"yes", throws and sets error 3.
                    switch (name) {
                        case JSON_ACCEPTED:
                            developerAnswer.accepted = jsonReader.nextBoolean();
                            break;
                        case JSON_CONFIRMED:
                            developerAnswer.confirmed = jsonReader.nextBoolean();
                            break;
                        case JSON_FILNAME:
                            developerAnswer.filename = jsonReader.nextString();
                            break;
                        case JSON_MESSAGE:
                            developerAnswer.message = jsonReader.nextString();
                            break;
                        default:
                            jsonReader.skipValue();
                            break;
                    }
                }
            }

            // endObject throws if the object is not properly closed, and that exception is handled
            // as error 3.
            jsonReader.endObject();


            if (DEBUG) Log.d(TAG, "uploadFile, " + developerAnswer.getString());

        } catch (Exception e) {

            // print error message and return
            Log.e(TAG, "Exception doInBackground " + e.toString());
            developerAnswer.error = 3;

        } finally {

            // The stream and the reader are closed separately, so a failure closing one does not
            // stop the other from being closed.
            if (is != null) {
                try {
                    is.close();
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

        return developerAnswer;

    }

    /**
     * These key names are shared by the reply parser and by DeveloperAnswer.getString.
     */
    public static final String JSON_ACCEPTED = "accepted";
    public static final String JSON_CONFIRMED = "confirmed";
    public static final String JSON_FILNAME = "filename";
    public static final String JSON_MESSAGE = "message";

    /**
     * Result of one upload. The fields are package-private and are filled only by uploadFile.
     */
    public static class DeveloperAnswer {
        boolean accepted;       // true if the upload was accepted
        boolean confirmed;      // true if the upload was confirmed
        String filename;        // the filename that has been received.
        String message;         // a string that can provide additional information or error-messages
        int error;              // error

        /**
         * Builds one "key=value" line per JSON field, using the platform line separator. The error
         * code is not included.
         */
        public String getString() {
            return JSON_ACCEPTED + "=" + accepted + System.getProperty("line.separator") + JSON_CONFIRMED + "=" + confirmed + System.getProperty("line.separator") + JSON_FILNAME + "=" + filename + System.getProperty("line.separator") + JSON_MESSAGE + "=" + message + System.getProperty("line.separator");
        }
    }

}
