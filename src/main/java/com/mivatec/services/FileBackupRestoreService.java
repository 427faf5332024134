/*
 * Runs an encrypted backup or restore of records as a queued IntentService job, picked by the
 * integer "task" extra: 1 exports and 2 imports. onHandleIntent builds a key from three preference
 * bytes and an algorithm and transformation pair, creates a Cipher, opens a destination or source
 * stream, and passes stream and cipher to RecordStore. RecordStore reports back through
 * onProgress, which updates the ongoing notification that showProgressNotification created and
 * stored in notificationBuilder. Collected error pairs go to SyncStats and then to a result or
 * failure notification whose icons depend on the task field.
 */
package com.mivatec.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.activity.MiscHelpers;
import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.mivatec.R;
import com.mivatec.activity.MainActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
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

import app.storage.StoragePaths;

import app.util.NotificationChannelFactory;
import app.util.StringUtils2;

/**
 * IntentService delivers intents one at a time to onHandleIntent on a worker thread, and the same
 * instance can serve several queued intents, so task and lastNotifyTime carry over from one job to
 * the next until each is overwritten.
 */
@Deprecated
public class FileBackupRestoreService extends IntentService implements RecordStore.Listener {
    /**
     * Application context captured in onCreate, used for preferences, RecordStore and string
     * lookups.
     */
    public Context context;
    /**
     * Set from the intent at the start of each job and read later by the notification methods to
     * pick titles and icons, so it must be assigned before any notification is shown.
     */
    public int task;
    /**
     * Time of the last progress update that was actually posted, compared in onProgress to
     * throttle updates.
     */
    public long lastNotifyTime;
    /**
     * Fetched in onCreate and fetched again in showProgressNotification; every notify call checks
     * it for null first.
     */
    public NotificationManager notificationManager;
    /**
     * Stays null until showProgressNotification runs, so progress callbacks that arrive before
     * then change nothing.
     */
    public NotificationCompat.Builder notificationBuilder;

    // Key template, bytes 0, 4 and 8 are replaced from the preferences
    public static final byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public FileBackupRestoreService() {
        super(FileBackupRestoreService.class.getName());
    }

    /**
     * Base onCreate runs first so the service is fully set up before the system service is looked
     * up.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Lowest thread priority keeps the long export or import from competing with
            // foreground work.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            // A missing extra gives 0, which matches neither branch below, so with a valid key
            // such an intent does nothing and shows no notification.
            task = intent.getIntExtra("task", 0);
            ArrayList<Integer[]> errors = new ArrayList<>();

            // Get preferences and extract encryption data
            ProviderPreferences p = ProviderPreferences.getInstance(context);
            // The (byte) cast keeps only the low 8 bits of the stored int: 300 becomes 44, and 256
            // becomes 0, which counts as unset.
            byte k1 = (byte) p.getInt("eba", 0);
            byte k2 = (byte) p.getInt("ebb", 0);
            byte k3 = (byte) p.getInt("ebc", 0);
            byte[] key = null;
            // All three bytes must be non-zero; if any is zero, key stays null and the job ends
            // with the (10, 52) error below.
            if (!(k1 == 0 || k2 == 0 || k3 == 0)) {
                // key refers to the shared static array itself, so positions 0, 4 and 8 are
                // overwritten in place on every run.
                key = keyBytes;
                key[0] = k1;
                key[4] = k2;
                key[8] = k3;
            }
            p = ProviderPreferences.getInstance(context);
            // alg is the algorithm name for SecretKeySpec and tran the transformation passed to
            // Cipher.getInstance; both must be non-empty.
            String alg = p.getString("eal", "");
            String tran = p.getString("etf", "");
            String[] algtran = null;
            if (!alg.isEmpty() && !tran.isEmpty()) {
                algtran = new String[] {alg, tran};
            }

            // Do export/import depending on task
            if (key != null && algtran != null) {
                // Export path, which writes the records through the encrypting Cipher.
                if (task == 1) {
                    // Get destination stream (either URI or file, depending on parameters)
                    Cipher c = null;
                    // A non-null data URI is treated as a storage-access tree; without it the
                    // backup goes to a file under StoragePaths.backupPath.
                    Uri u = intent.getData();
                    FileOutputStream os = null;
                    ParcelFileDescriptor pfd = null;
                    try {
                        // Get encryption key
                        SecretKeySpec key_spec = new SecretKeySpec(key, algtran[0]);
                        // The cipher is set up before any output is created, so an unknown
                        // algorithm or transformation throws into the catch below before any file
                        // exists.
                        c = Cipher.getInstance(algtran[1]);
                        c.init(Cipher.ENCRYPT_MODE, key_spec);

                        if (u!=null) {
                            // SAF export
                            DocumentFile df = DocumentFile.fromTreeUri(this, u);
                            // createFile returns null when the document cannot be created; os then
                            // stays null and the (10, 50) error is recorded.
                            DocumentFile newFile = df.createFile("text/sbz", createBackupFileName());
                            if (newFile!=null) {
                                Uri uri = newFile.getUri();
                                // "rw" opens the new document for writing; pfd owns the descriptor
                                // that the FileOutputStream wraps, so both are closed in the
                                // finally block.
                                pfd = getContentResolver().openFileDescriptor(uri, "rw");
                                if (pfd!=null) {
                                    FileDescriptor fd = pfd.getFileDescriptor();
                                    os = new FileOutputStream(fd);
                                }
                            }
                        } else {
                            // Same timestamped name as the tree branch, joined to the backup
                            // directory with the platform separator.
                            String fn = StoragePaths.backupPath + File.separator + createBackupFileName();
                            try {
                                File file = new File(fn);
                                file.createNewFile();
                                os = new FileOutputStream(file);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (os != null) {
                            // Posted before exporting so that notificationBuilder exists when
                            // RecordStore calls onProgress, and so the service runs in the
                            // foreground.
                            showProgressNotification();
                            RecordStore.exportRecords(context, os, this, errors, c);
                            // Removes the ongoing progress notification; the result notification
                            // uses id 0x54, so it is not affected.
                            if (notificationManager!=null)
                                notificationManager.cancel(0x53);
                            stopForeground(true);
                        } else {
                            MiscHelpers.addError(errors, 10, 50);
                        }
                        if (pfd!=null)
                            pfd.close();
                    } catch (Exception e) {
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

                    // Errors are recorded before the user notification is posted.
                    SyncStats.getInstance(getApplicationContext()).recordSendResults(errors);
                    // When the list holds exactly one entry equal to (11, 0), a fixed failure
                    // notification is shown instead of the summarized text.
                    if (errors.size()==1 && errors.get(0)[0]==11 && errors.get(0)[1]==0)
                        showFailureNotification(context.getString(R.string.backup), context.getString(R.string.exportimport_result_title_failed));
                    else {
                        // The first two summary strings are joined and used both as the short text
                        // and as the expanded text.
                        String[] message = MiscHelpers.summarizeErrors(getApplicationContext(), errors);
                        showResultNotification(message[0] + " " + message[1], message[0] + " " + message[1]);
                    }

                } else if (task == 2) {
                    // Get origin stream (either URI or file, depending on parameters)
                    InputStream is = null;
                    try {
                        // A content URI wins; otherwise the "filename" extra is used, and a
                        // missing, empty or nonexistent path leaves is null, so nothing is
                        // imported and no error is added here.
                        Uri u = intent.getData();
                        if (u != null) {
                            ContentResolver cr = getContentResolver();
                            is = cr.openInputStream(u);
                        } else {
                            String filename = intent.getStringExtra("filename");
                            if (filename != null && !filename.isEmpty()) {
                                File file = new File(filename);
                                if (file.exists())
                                    is = new FileInputStream(file);
                            }
                        }
                        if (is != null) {
                            // The progress notification is shown only once a source stream is
                            // open.
                            showProgressNotification();

                            // Get encryption key
                            SecretKeySpec sk = new SecretKeySpec(key, algtran[0]);
                            // Decrypt mode with the same key and transformation that the export
                            // used.
                            Cipher cp = Cipher.getInstance(algtran[1]);
                            cp.init(Cipher.DECRYPT_MODE, sk);
                            RecordStore.importRecords(context, this, is, errors, cp);
                        }
                    } catch (Exception e) {
                        // Failures while opening, setting up the cipher or importing are all
                        // recorded as (10, 51).
                        MiscHelpers.addError(errors, 10, 51);
                    } finally {
                        if (is != null)
                            try {
                                is.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }
                    // Runs after the finally block, so the progress notification is removed and
                    // foreground state dropped whether the import succeeded, failed or never
                    // started.
                    if (notificationManager!=null)
                        notificationManager.cancel(0x53);
                    stopForeground(true);

                    SyncStats.getInstance(getApplicationContext()).recordSendResults(errors);
                    // A single (12, 0) entry gets the fixed restore failure notification; anything
                    // else is summarized.
                    if (errors.size()==1 && errors.get(0)[0]==12 && errors.get(0)[1]==0)
                        showFailureNotification(context.getString(R.string.restore), context.getString(R.string.exportimport_result_title_failed));
                    else {
                        String[] message = MiscHelpers.summarizeErrors(getApplicationContext(), errors);
                        showResultNotification(message[0] + " " + message[1], message[0] + " " + message[1]);
                    }

                }
            } else {
                // Encryption key not set
                MiscHelpers.addError(errors, 10, 52);
                // Reached for any task value when key or algorithm data is missing, after the (10,
                // 52) error is added.
                SyncStats.getInstance(getApplicationContext()).recordSendResults(errors);
                String[] message = MiscHelpers.summarizeErrors(getApplicationContext(), errors);
                showResultNotification(message[0] + " " + message[1], message[0] + " " + message[1]);
            }
        }
    }

    /**
     * Called by RecordStore during export or import; updates are posted only when more than 300
     * units of TimeSource.now() have passed, e.g. with lastNotifyTime 1000 a call at 1250 is
     * skipped and one at 1301 is posted.
     */
    @Override
    public final void onProgress(String msg) {
        long ct = TimeSource.getInstance().now();

        if (ct - lastNotifyTime >300) {
            lastNotifyTime = ct;

            if (notificationBuilder != null && notificationManager != null) {
                // Both branches set the message as the content text.
                if (task == 2)
                    notificationBuilder.setContentText(msg);
                else
                    notificationBuilder.setContentText(msg);
                // when a new event is created with the same ID as a prior event, it is updated with the new information
                notificationManager.notify(0x53, notificationBuilder.build());
            }
        }
    }

    /**
     * Produces "backup_" plus local date and time in the pattern yyyy-MM-dd'T'HH_mm_ss plus
     * ".sbz", e.g. 14:05:09 appears as "T14_05_09"; two calls within the same second return the
     * same name.
     */
    public static String createBackupFileName() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH_mm_ss", Locale.getDefault());
        // Formats in the calendar's default time zone, so the name shows local time.
        sdf.setTimeZone(cal.getTimeZone());
        return StringUtils2.concat("backup_", sdf.format(cal.getTime()), ".sbz");
    }

    /**
     * Posts the final outcome under id 0x54, separate from the progress id 0x53, so cancelling
     * progress leaves it visible.
     */
    public final void showResultNotification(String message, String details) {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), com.mivatec.R.drawable.icon512);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT");
        builder.setLargeIcon(icon);
        builder.setContentTitle(getResources().getString(com.mivatec.R.string.exportimport_results));
        builder.setContentText(message);
        // Green import icon for task 2; every other task value gets the export icon.
        if (task == 2)
            builder.setSmallIcon(com.mivatec.R.drawable.ic_hdd_import_green);
        else
            builder.setSmallIcon(com.mivatec.R.drawable.ic_hdd_export_green);
        // BigTextStyle lets the full details show when the notification is expanded.
        if (details!=null) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(details);
            builder.setStyle(bigTextStyle);
        }

        // Create notification
        Notification notification = builder.build();

        // Create notification channel on Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is registered on every call; registering an existing channel id again
            // does not create a duplicate.
            NotificationChannel notificationChannel = NotificationChannelFactory.createChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT", "Backup Restore Channel", NotificationManager.IMPORTANCE_LOW, "Backup Restore  Channel");
            if (notificationManager!=null)
                notificationManager.createNotificationChannel(notificationChannel);
        }
        // Notify the NotificationManager
        if (notificationManager!=null)
            notificationManager.notify(0x54, notification);
    }

    /**
     * Same channel and id as the result notification, but with red icons and no expanded text, so
     * one replaces the other.
     */
    public final void showFailureNotification(String title, String message) {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), com.mivatec.R.drawable.icon512);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT");
        builder.setLargeIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(message);
        if (task == 2)
            builder.setSmallIcon(com.mivatec.R.drawable.ic_hdd_import_red);
        else
            builder.setSmallIcon(com.mivatec.R.drawable.ic_hdd_export_red);

        // Create notification
        Notification notification = builder.build();

        // Create notification channel on Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = NotificationChannelFactory.createChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT", "Backup Restore Channel", NotificationManager.IMPORTANCE_LOW, "Backup Restore  Channel");
            if (notificationManager!=null)
                notificationManager.createNotificationChannel(notificationChannel);
        }
        // Notify the NotificationManager
        if (notificationManager!=null)
            notificationManager.notify(0x54, notification);
    }

    /**
     * Must run before onProgress can do anything, since it creates notificationBuilder; if the
     * manager is unavailable it returns early and the service never enters the foreground.
     */
    public final void showProgressNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;

        // Build notification
        Bitmap icon = BitmapFactory.decodeResource(getResources(), com.mivatec.R.drawable.icon512);
        notificationBuilder = new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT");
        notificationBuilder.setLargeIcon(icon);

        // Title, text and icon follow the task field, so task must already be set.
        if (task == 2) {
            notificationBuilder.setContentTitle(getApplicationContext().getResources().getString(R.string.restore));
            notificationBuilder.setContentText(getApplicationContext().getResources().getString(R.string.restore_message));
            notificationBuilder.setSmallIcon(com.mivatec.R.drawable.ic_hdd_auto_import);
        } else {
            notificationBuilder.setContentTitle(getApplicationContext().getResources().getString(R.string.backup));
            notificationBuilder.setContentText(getApplicationContext().getResources().getString(R.string.backup_message));
            notificationBuilder.setSmallIcon(com.mivatec.R.drawable.ic_hdd_auto_backup);
        }

        Context ctx = getApplicationContext();
        // Tapping the notification opens MainActivity as a launcher entry; CLEAR_TOP with
        // SINGLE_TOP reuses a running instance instead of stacking a new one.
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions;
        // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);

        // Create and show notification
        Notification notification = notificationBuilder.build();
        // Assigning flags replaces any flags the builder set; ongoing plus no-clear keeps the user
        // from dismissing it while work runs.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // Create notification channel on Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before notify on Android O and later, otherwise the
            // notification is not shown.
            NotificationChannel notificationChannel = NotificationChannelFactory.createChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT", "Backup Restore Channel", NotificationManager.IMPORTANCE_LOW, "Backup Restore  Channel");
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(0x53, notification);
        // startForeground uses the same id as notify, so the one visible notification also marks
        // the service as foreground.
        startForeground(0x53, notification);
    }
}
