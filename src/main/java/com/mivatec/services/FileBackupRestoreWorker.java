/*
 * Performs the same encrypted record backup or restore as a WorkManager job, with the task and a
 * storage URI string read from the input Data. doWork builds the channel and a foreground
 * notification, derives the key and algorithm pair from preferences, then exports into a new
 * document under the tree URI or imports from a content URI through RecordStore. RecordStore
 * progress comes back through onProgress, which rebuilds the notification and refreshes the
 * foreground info. Errors go to SyncStats and then to a result or failure notification, and the
 * job reports success whatever the outcome.
 */
package com.mivatec.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.activity.MiscHelpers;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.mivatec.R;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.workout2.RecordStore;

import app.prefs2.ProviderPreferences;
import app.prefs2.SyncStats;
import app.prefs2.TimeSource;

import app.util.NotificationChannelFactory;
import app.util.StringUtils2;

/**
 * Works as its own RecordStore.Listener, so progress from export and import arrives at onProgress
 * on this instance.
 */
public class FileBackupRestoreWorker extends Worker implements RecordStore.Listener {
    /**
     * Set at the start of doWork and read by onProgress and the notification methods to choose
     * titles and icons.
     */
    public int task;
    /**
     * Throttle timestamp for onProgress; it starts at 0 for each new worker instance.
     */
    public long lastNotifyTime;

    // Key template, bytes 0, 4 and 8 are replaced from the preferences
    public static final byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public final NotificationManager notificationManager;

    /**
     * Decoded once per worker and reused for every notification it builds.
     */
    public final Bitmap largeIcon;

    public FileBackupRestoreWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon512);
    }

    @NonNull
    @Override
    public final Result doWork() {
        // Normal priority, unlike the lowest priority the service sets.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        // This Success result is returned unchanged on every path; failures surface only through
        // SyncStats and notifications.
        Result result = new Result.Success();

        Data input = getInputData();
        task = 0;
        // Read from the raw map so that only an Integer value is accepted; any other stored type
        // leaves task at 0, which matches neither branch.
        Object o = input.getKeyValueMap().get("task");
        if (o instanceof Integer)
            task = (Integer) o;
        // The URI arrives as a string and is parsed separately in each branch.
        String uriStr = input.getString("uri");
        Context context = getApplicationContext();

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // The channel name and description come from string resources, while the result
            // methods register the same id with fixed English names.
            NotificationChannel notificationChannel = NotificationChannelFactory.createChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT", context.getString(R.string.backup_restore), NotificationManager.IMPORTANCE_LOW, context.getString(R.string.export_import_background_process));

            if(notificationManager!=null)
                notificationManager.createNotificationChannel(notificationChannel);
        }

        // Build notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT");
        notificationBuilder.setLargeIcon(largeIcon);
        // Replaced below by the task-specific icon.
        notificationBuilder.setSmallIcon(R.drawable.icon512);

        notificationBuilder.setOngoing(true);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (task == 2) {
            notificationBuilder.setContentTitle(context.getResources().getString(R.string.restore));
            notificationBuilder.setSubText(context.getResources().getString(R.string.restore));
            notificationBuilder.setContentText(context.getResources().getString(R.string.restore_message));
            notificationBuilder.setSmallIcon(R.drawable.ic_hdd_auto_import);
        } else {
            notificationBuilder.setContentTitle(context.getResources().getString(R.string.backup));
            notificationBuilder.setSubText(context.getResources().getString(R.string.backup));
            notificationBuilder.setContentText(context.getResources().getString(R.string.backup_message));
            notificationBuilder.setSmallIcon(R.drawable.ic_hdd_auto_backup);
        }

        // Start foreground notification
        ForegroundInfo info;
        Notification notification = notificationBuilder.build();
        // Android Q and later require a foreground service type, so data sync is declared there;
        // older versions take 0.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
            info = new ForegroundInfo(0x53, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            info = new ForegroundInfo(0x53, notification, 0);
        // Moves the work into a foreground service so the long-running job can keep running and
        // shows the progress notification.
        setForegroundAsync(info);



        ArrayList<Integer[]> errors = new ArrayList<>();

        // Get preferences and extract encryption data
        ProviderPreferences p = ProviderPreferences.getInstance(context);
        // Same key derivation as the service: the (byte) cast keeps the low 8 bits, so 300 gives
        // 44 and 256 gives 0, which leaves key null.
        byte k1 = (byte) p.getInt("eba", 0);
        byte k2 = (byte) p.getInt("ebb", 0);
        byte k3 = (byte) p.getInt("ebc", 0);
        byte[] key = null;
        if (!(k1 == 0 || k2 == 0 || k3 == 0)) {
            key = keyBytes;
            key[0] = k1;
            key[4] = k2;
            key[8] = k3;
        }
        p = ProviderPreferences.getInstance(context);
        String alg = p.getString("eal", "");
        String tran = p.getString("etf", "");
        String[] algtran = null;
        // Null checks are added here before the emptiness checks; both strings must be non-empty
        // to build the pair.
        if (alg != null && !alg.isEmpty() && tran != null && !tran.isEmpty()) {
            algtran = new String[] {alg, tran};
        }

        // Do export/import depending on task
        if (key != null && algtran != null) {
            // Export branch; unlike the service there is no file-path fallback, so only a tree URI
            // can receive the backup.
            if (task == 1) {
                // Get destination stream (either URI or file, depending on parameters)
                Cipher c;
                // Parsed before the try, so only the steps that follow are covered by the (10, 50)
                // catch.
                Uri u = Uri.parse(uriStr);
                FileOutputStream os = null;
                ParcelFileDescriptor pfd = null;
                try {
                    // Get encryption key
                    SecretKeySpec sk = new SecretKeySpec(key, algtran[0]);
                    c = Cipher.getInstance(algtran[1]);
                    // The cipher is ready before the document is created, so a bad transformation
                    // fails before any file appears.
                    c.init(Cipher.ENCRYPT_MODE, sk);

                    if (u!=null) {
                        DocumentFile df = DocumentFile.fromTreeUri(context, u);
                        // createFile returns null if the document cannot be made, which leaves os
                        // null and adds error (10, 50).
                        DocumentFile newFile = df.createFile("text/sbz", createBackupFileName());
                        if (newFile!=null) {
                            Uri uri = newFile.getUri();
                            // pfd owns the descriptor behind os; both are closed in finally.
                            pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
                            if (pfd!=null) {
                                FileDescriptor fd = pfd.getFileDescriptor();
                                os = new FileOutputStream(fd);
                            }
                        }
                    }
                    if (os != null)
                        RecordStore.exportRecords(context, os, this, errors, c);
                    else
                        MiscHelpers.addError(errors, 10, 50);
                    if (pfd!=null)
                        pfd.close();
                } catch (Exception e) {
                    // Every failure in cipher setup, document creation or export is reported as
                    // (10, 50).
                    MiscHelpers.addError(errors, 10, 50);
                } finally {
                    if (os!=null)
                        try {
                            os.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    if (pfd!=null)
                        try {
                            pfd.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }

                SyncStats.getInstance(context).recordSendResults(errors);
                // A lone (11, 0) entry gets the fixed backup failure notification; any other list
                // is summarized.
                if (errors.size()==1 && errors.get(0)[0]==11 && errors.get(0)[1]==0)
                    showFailureNotification(context.getString(R.string.backup), context.getString(R.string.exportimport_result_title_failed));
                else {
                    String[] message = MiscHelpers.summarizeErrors(context, errors);
                    showResultNotification(message[0] + " " + message[1], message[0] + " " + message[1]);
                }

            } else if (task == 2) {
                // Get origin stream from the URI
                InputStream is = null;
                try {
                    // Import reads only from a content URI; here parsing happens inside the try,
                    // so its failures are recorded as (10, 51).
                    Uri u = Uri.parse(uriStr);
                    is = context.getContentResolver().openInputStream(u);
                    // A null stream skips the import without adding an error, so the summary is
                    // built from an empty list.
                    if (is != null) {
                        // Get encryption key
                        SecretKeySpec sk = new SecretKeySpec(key, algtran[0]);
                        Cipher cp = Cipher.getInstance(algtran[1]);
                        // Decrypt mode with the key and transformation the export used.
                        cp.init(Cipher.DECRYPT_MODE, sk);
                        RecordStore.importRecords(context, this, is, errors, cp);
                    }
                } catch (Exception e) {
                    MiscHelpers.addError(errors, 10, 51);
                } finally {
                    if (is != null)
                        try {
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }

                SyncStats.getInstance(context).recordSendResults(errors);
                // A lone (12, 0) entry gets the fixed restore failure notification.
                if (errors.size()==1 && errors.get(0)[0]==12 && errors.get(0)[1]==0)
                    showFailureNotification(context.getString(R.string.restore), context.getString(R.string.exportimport_result_title_failed));
                else {
                    String[] message = MiscHelpers.summarizeErrors(context, errors);
                    showResultNotification(message[0] + " " + message[1], message[0] + " " + message[1]);
                }
            }
        } else {
            // Encryption key not set
            MiscHelpers.addError(errors, 10, 52);
            SyncStats.getInstance(context).recordSendResults(errors);
            String[] message = MiscHelpers.summarizeErrors(context, errors);
            showResultNotification(message[0] + " " + message[1], message[0] + " " + message[1]);
        }
        return result;
    }

    /**
     * Progress updates are throttled to more than 300 units of TimeSource.now() apart, e.g. with
     * lastNotifyTime 1000 a call at 1300 is dropped and one at 1301 is posted.
     */
    @Override
    public final void onProgress(String msg) {
        long ct = TimeSource.getInstance().now();
        if (ct - lastNotifyTime > 300) {
            lastNotifyTime = ct;
            Context context = getApplicationContext();
            // A fresh builder is made on each update, since the worker keeps no builder field; it
            // repeats the ongoing flag, priority, title and icon from doWork.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT");
            notificationBuilder.setLargeIcon(largeIcon);
            notificationBuilder.setSmallIcon(R.drawable.icon512);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

            if (task == 2) {
                notificationBuilder.setContentTitle(context.getResources().getString(R.string.restore));
                notificationBuilder.setSubText(context.getResources().getString(R.string.restore));
                notificationBuilder.setContentText(msg);
                notificationBuilder.setSmallIcon(R.drawable.ic_hdd_auto_import);
            } else {
                notificationBuilder.setContentTitle(context.getResources().getString(R.string.backup));
                notificationBuilder.setSubText(context.getResources().getString(R.string.backup));
                notificationBuilder.setContentText(msg);
                notificationBuilder.setSmallIcon(R.drawable.ic_hdd_auto_backup);
            }
            Notification notification = notificationBuilder.build();
            // Foreground info with the same id 0x53 replaces the visible progress notification;
            // this call passes service type 0.
            setForegroundAsync(new ForegroundInfo(0x53, notification, 0));
        }
    }

    /**
     * Same naming as the service: "backup_" plus local yyyy-MM-dd'T'HH_mm_ss plus ".sbz", e.g.
     * 09:30:00 appears as "T09_30_00"; names repeat within the same second.
     */
    public static String createBackupFileName() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH_mm_ss", Locale.getDefault());
        sdf.setTimeZone(cal.getTimeZone());
        return StringUtils2.concat("backup_", sdf.format(cal.getTime()), ".sbz");
    }

    /**
     * Posts the outcome under id 0x54, separate from the foreground id 0x53; unlike the service,
     * the title names the task rather than a generic results string.
     */
    public final void showResultNotification(String message, String details) {
        Context context = getApplicationContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT");
        builder.setLargeIcon(largeIcon);
        builder.setContentText(message);

        // Task 2 gets the restore title and green import icon; any other value gets the backup
        // title and export icon.
        if (task == 2) {
            builder.setContentTitle(context.getResources().getString(R.string.restore));
            builder.setSmallIcon(R.drawable.ic_hdd_import_green);
        } else {
            builder.setContentTitle(context.getResources().getString(R.string.backup));
            builder.setSmallIcon(R.drawable.ic_hdd_export_green);
        }

        // Expanded text shows the full details when the notification is opened.
        if (details!=null) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(details);
            builder.setStyle(bigTextStyle);
        }

        // Create notification
        Notification notification = builder.build();

        // Create notification channel on Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering the channel again under the same id does not create a second channel.
            NotificationChannel notificationChannel = NotificationChannelFactory.createChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT", "Backup Restore Channel", NotificationManager.IMPORTANCE_LOW, "Backup Restore Channel");
            if (notificationManager!=null)
                notificationManager.createNotificationChannel(notificationChannel);
        }
        // Notify the NotificationManager
        if (notificationManager!=null)
            notificationManager.notify(0x54, notification);
    }

    /**
     * Shares id 0x54 with the result notification, so the two replace each other; it uses red
     * icons and has no expanded text.
     */
    public final void showFailureNotification(String title, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT");
        builder.setLargeIcon(largeIcon);
        builder.setContentTitle(title);
        builder.setContentText(message);
        if (task == 2)
            builder.setSmallIcon(R.drawable.ic_hdd_import_red);
        else
            builder.setSmallIcon(R.drawable.ic_hdd_export_red);

        // Create notification
        Notification notification = builder.build();

        // Create notification channel on Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = NotificationChannelFactory.createChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT", "Backup Restore Channel", NotificationManager.IMPORTANCE_LOW, "Backup Restore Channel");
            if (notificationManager!=null)
                notificationManager.createNotificationChannel(notificationChannel);
        }
        // Notify the NotificationManager
        if (notificationManager!=null)
            notificationManager.notify(0x54, notification);
    }

    /**
     * Callback type carrying an integer progress value and a completion flag; it is declared here
     * and nested in the worker.
     */
    public interface ProgressListener {
        void onProgress(int progress, boolean finished);
    }
}
