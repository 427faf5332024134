/*
 * Imports body measurements from a semicolon-separated text file into the app's database, showing
 * a progress notification and reporting the outcome through local broadcasts. onHandleIntent opens
 * the source, either a content URI from the intent's data or a file path in the MSG_FILENAME
 * extra, and wraps it in a ProgressInputReader sized to the file. It then hands a BufferedReader
 * to importCsv, which parses and saves one BodyMeasurement per line and stops at the first
 * rejected line. The result decides which message is broadcast, and the notification is cancelled
 * when handling ends.
 */
package com.mivatec.services;


import app.broadcast.NoTimeStampException;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import app.workout.model.BodyMeasurement;
import app.workout.model.MatDbProviderUtils;

import com.mivatec.global_utils.Appversion;
import app.prefs2.TimeSource;

import app.workout2.ProgressInputReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ZalretecCSVImportIntentService extends IntentService implements ProgressInputReader.ImportProgressListener {
    /**
     * Id used by notify. cancelNotification passes the same literal 42, so both must change
     * together.
     */
    public final int notificationId = 42;
    /**
     * Source reader for the current import. onHandleIntent registers this service as its progress
     * listener before reading starts.
     */
    public ProgressInputReader csvInput;
    public NotificationCompat.Builder notificationBuilder;
    public NotificationManager notificationManager;

    public ZalretecCSVImportIntentService() {
        super(ZalretecCSVImportIntentService.class.getName());
    }

    /**
     * Does nothing when onHandleIntent obtained no NotificationManager.
     */
    public final void cancelNotification() {
        if (this.notificationManager != null) {
            this.notificationManager.cancel(42);
        }

    }

    /**
     * Reads until end of input or the first rejected line. Each row is saved as soon as it parses,
     * so rows saved before a rejected line stay saved. IOExceptions from readLine, and exceptions
     * from saving other than those caught below, reach the caller.
     */
    public final ZalretecCSVImportIntentService.ImportResult importCsv(BufferedReader reader) throws IOException {
        ZalretecCSVImportIntentService.ImportResult result = new ZalretecCSVImportIntentService.ImportResult();
        // importedCount starts at 1 and rises by one per saved row, so a file of three good lines
        // returns 4.
        result.importedCount = 1;
        result.success = true; // Bei Fehler wird auf false gesetzt

        BodyMeasurement currentm;
        String line;
        MatDbProviderUtils mdbu = new MatDbProviderUtils(getApplicationContext());

        while((line = reader.readLine()) != null) {
            // Every line must split into exactly 22 fields. String.split drops trailing empty
            // strings, so a line whose last two fields are empty yields 20 tokens and ends the
            // import. Column 21 must be present but is not read.
            String[] token = line.split(";");
            if(token.length != 22 ) {
                result.success = false; // Fehlerhaft
                break;
            }
            currentm = new BodyMeasurement();
            try {
                // Empty columns are skipped, so the field keeps its BodyMeasurement default. Only
                // column 1, the date, is mandatory.
                if (!token[0].isEmpty()) {
                    currentm.id = Long.parseLong(token[0]);
                }
                if (!token[1].isEmpty()) {
                    currentm.date = Long.parseLong(token[1]);
                } else {
                    // A missing date ends the import with success false through the catch below.
                    throw new NoTimeStampException();
                }
                if (!token[2].isEmpty()) {
                    currentm.category = Integer.parseInt(token[2]);
                }
                if (!token[3].isEmpty()) {
                    currentm.waist = Double.parseDouble(token[3]);
                }
                if (!token[4].isEmpty()) {
                    currentm.neck = Double.parseDouble(token[4]);
                }
                if (!token[5].isEmpty()) {
                    currentm.hip = Double.parseDouble(token[5]);
                }
                if (!token[6].isEmpty()) {
                    currentm.height = Double.parseDouble(token[6]);
                }
                if (!token[7].isEmpty()) {
                    currentm.weight = Double.parseDouble(token[7]);
                }
                if (!token[8].isEmpty()) {
                    currentm.thigh = Double.parseDouble(token[8]);
                }
                if (!token[9].isEmpty()) {
                    currentm.biceps = Double.parseDouble(token[9]);
                }
                if (!token[10].isEmpty()) {
                    currentm.adipose = Double.parseDouble(token[10]);
                }
                if (!token[11].isEmpty()) {
                    currentm.age = Integer.parseInt(token[11]);
                }
                if (!token[12].isEmpty()) {
                    currentm.bmi = Double.parseDouble(token[12]);
                }
                if (!token[13].isEmpty()) {
                    // Column 13 keeps 0 and 1 as they are and maps every other number to 2. For
                    // example, "5" stores gender 2, while a non-numeric value ends the import.
                    int sex = Integer.parseInt(token[13]);
                    currentm.gender = 2;
                    switch (sex) {
                        case 0:
                            currentm.gender = 0;
                            break;
                        case 1:
                            currentm.gender = 1;
                            break;
                        default:
                    }
                }
                if (!token[14].isEmpty()) {
                    currentm.diastolic = Double.parseDouble(token[14]);
                }
                if (!token[15].isEmpty()) {
                    currentm.systolic = Double.parseDouble(token[15]);
                }
                if (!token[16].isEmpty()) {
                    currentm.heartRate = Integer.parseInt(token[16]);
                }
                if (!token[17].isEmpty()) {
                    currentm.so2 = Double.parseDouble(token[17]);
                }
                if (!token[18].isEmpty()) {
                    currentm.provider = token[18];
                }
                if (!token[19].isEmpty()) {
                    currentm.providerId = Long.parseLong(token[19]);
                }
                if (!token[20].isEmpty()) {
                    currentm.providerDate = Long.parseLong(token[20]);
                }
                // Set per row at import time, independent of anything in the file.
                currentm.workoutVersion = System.currentTimeMillis();
                currentm.appVersionCode = Appversion.getAppVersionCode(this.getApplicationContext());
                currentm.deleted = false;
                // Column 0 is still parsed, so a non-numeric id rejects the line, but the id saved
                // is always -1.
                currentm.id = -1L;

                // Saved immediately, one call per row, with a fixed second argument of 1.
                mdbu.saveZalreTec(currentm,1);
            }
            catch (NullPointerException | NoTimeStampException | NumberFormatException e) {
                result.success = false;
                break;
            }
            result.importedCount++;
        }
        return result;
    }

    /**
     * Reads the SIZE column of the URI's metadata; the cursor is closed by try-with-resources.
     * Returns 0 when there is no cursor or row, the size is null or empty, or anything throws, so
     * callers must treat 0 as unknown.
     */
    public static long getFileSize(Context context, Uri uri) {
        long result = 0L;
        try(Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (!cursor.isNull(sizeIndex)) {
                    String size = cursor.getString(sizeIndex);
                    if (size != null && !size.isEmpty()) {
                        result = Long.parseLong(size);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        // If no NotificationManager is available, the import still runs without a notification.
        notificationManager = (NotificationManager)getSystemService("notification");
        if(notificationManager != null) {
            notificationBuilder = new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT");
            notificationBuilder.setContentTitle(getApplicationContext().getResources().getString(2131951692));
            notificationBuilder.setContentText(getApplicationContext().getResources().getString(2131951694));
            notificationBuilder.setSmallIcon(2131231420);
            // Starts as a determinate bar at 0 of 100.
            notificationBuilder.setProgress(100, 0, false);
            notificationBuilder.setSubText("");

            // Channels exist only from Android 8.0. On older versions NotificationCompat ignores
            // the channel id. Creating an existing channel again does not reset the user's
            // settings for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT", "Export Import Channel", 2);
                channel.setDescription("Export Import Channel");
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
        BufferedReader br = null;
        try {
            // A content URI takes priority: the MSG_FILENAME extra is used only when the intent
            // carries no data.
            Uri data = intent.getData();
            if (data != null) {
                InputStream is = getContentResolver().openInputStream(data);
                // The total size comes from getFileSize and may be 0 when the provider reports
                // none.
                this.csvInput = new ProgressInputReader(is, getFileSize(this, data));
            } else {
                String filename = intent.getStringExtra("MSG_FILENAME");
                if (filename != null && !filename.isEmpty()) {
                    File inputFile = new File(filename);
                    if (inputFile.exists()) {
                        long datasize = inputFile.length();
                        FileInputStream fis = new FileInputStream(inputFile);
                        this.csvInput = new ProgressInputReader(fis, datasize);
                    }
                }
            }
            ZalretecCSVImportIntentService.ImportResult impresult;
            // A missing or nonexistent file, or an intent with neither data nor extra, ends here.
            if (this.csvInput == null) {
                this.sendInfoMessage(this.getApplicationContext().getResources().getString(2131951698));
            } else {
                this.csvInput.listener = this;
                br = new BufferedReader(this.csvInput);
                impresult = this.importCsv(br);
                // Success sends a MSG_TYPE 1 message. A stopped import sends MSG_TYPE 0 with
                // importedCount appended after a space.
                if (impresult.success == true) {
                    this.sendErrorMessage(this.getApplication().getResources().getString(2131951693));
                } else {
                    this.sendInfoMessage(this.getApplicationContext().getResources().getString(2131951696) + " " + impresult.importedCount);
                }
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before its superclass IOException, or Java
            // rejects this clause as unreachable. It reports the same message as a missing source.
            this.sendInfoMessage(this.getApplicationContext().getResources().getString(2131951698));
        }
        catch (IOException e) {
            this.sendInfoMessage(this.getApplicationContext().getResources().getString(2131951697));
        }
        catch (Exception e) {
            // Catches runtime failures, such as exceptions from saving rows or a SecurityException
            // from the content resolver, and reports them like I/O errors.
            this.sendInfoMessage(this.getApplicationContext().getResources().getString(2131951697));
        }
        finally {
            // br is set only when a source was opened. Closing it also closes the wrapped
            // ProgressInputReader.
            if(br != null) {
                try { br.close(); } catch (IOException e) {
                    this.sendInfoMessage(this.getApplicationContext().getResources().getString(2131951695)); }
            }
            // Runs on every path, including after exceptions, so the progress notification is
            // removed once handling ends.
            cancelNotification();
        }

    }

    /**
     * Local broadcast, delivered only within this app's process. Receivers tell the two kinds
     * apart by MSG_TYPE: 0 here and 1 in sendErrorMessage, under the same action.
     */
    public final void sendInfoMessage(String text) {
        Intent intent = new Intent();
        intent.setAction("com.mivatec.action.MESSAGE_PROCESSED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("MSG_TYPE", 0);
        intent.putExtra("MSG_TEXT", text);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Same action and category as sendInfoMessage; only MSG_TYPE differs.
     */
    public final void sendErrorMessage(String text) {
        Intent intent = new Intent();
        intent.setAction("com.mivatec.action.MESSAGE_PROCESSED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("MSG_TYPE", 1);
        intent.putExtra("MSG_TEXT", text);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Non-static inner class, so each instance is tied to the service that created it. importCsv
     * fills both fields.
     */
    public final class ImportResult {
        public int importedCount;
        public boolean success;
    }
}
