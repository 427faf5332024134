/*
 * Runs a backup as a WorkManager job and records how it went. doWork first promotes itself to the
 * foreground. It reads the TRIGGERREMOTESYNC_KEY and NEEDSYNCARRAY_KEY inputs and builds one chain
 * of FileErrorLogger, DriveConnector and DriveBackupStorage that every sync handler shares. It
 * queues the requested handlers in a SyncQueue and runs collectSyncIds, and when asked it sends
 * the gathered ids through sendSyncRequest and postJson. It then writes the outcome to default
 * SharedPreferences keys, which hasSyncError and getSyncStatus read back later. Every notification
 * uses the same channel id, the four error notifications share NOTIFICATION_ID, and
 * UploadTokenTask reuses postJson to post a token to a "/set" path.
 */
package com.mivatec.services.backup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.mivatec.R;

import app.backup2.GoogleDriveBackup;
import app.backup.CloudSync;
import app.drive.DriveBackupStorage;
import app.drive.DriveConnector;
import app.drive.FileErrorLogger;
import app.drive.SyncQueue;
import app.cache.entries.Slot;
import app.prefs2.ProviderPreferences;
import app.sync2.BadgeSyncHandler;
import app.sync2.ZalreTecSyncHandler;
import app.sync2.EquipmentSync;
import app.sync2.GoalsSync;
import app.sync2.PlansSync;
import app.sync2.SportsBackup;
import app.sync2.WorkoutBackup;
import app.workout2.InstIdManager;
import app.workout2.UnitFormatter;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Worker that backs up the selected data sets to Google Drive, runs as a foreground task while it
 * works, records the outcome in default SharedPreferences and can ask a server to push the updated
 * ids to other installations. Progress from each sync handler arrives through onProgress.
 */
public class BackupWorker extends Worker implements CloudSync.ProgressListener {
    /**
     * Can be null if the system service lookup returns nothing, so each method that notifies, and
     * doWork's cancel, checks it first.
     */
    private final NotificationManager notificationManager;
    /**
     * The four error notifications share this id, so a newer one replaces the older one, and
     * doWork cancels it at the start of each run so an error left over from the last run goes
     * away.
     */
    private static final int NOTIFICATION_ID = 43;
    // id of the ongoing notification shown while the worker runs in the foreground
    private static final int FOREGROUND_NOTIFICATION_ID = 427;
    private static final String LOGTAG = "BackupWorker";
    private static final String NOTIFICATION_CHANNEL_ID_BACKUP = "NOTIFICATION_CHANNEL_ID_BACKUP";
    /**
     * Read from resources once in the constructor and reused each time a channel is created.
     */
    private final String NOTIFICATION_CHANNEL_NAME;
    private final String NOTIFICATION_CHANNEL_DESCRIPTION;
    /**
     * Time in milliseconds of the last progress update; it starts at 0, so the first onProgress
     * call always passes the 500 ms check.
     */
    private long last_notify_time;

    public BackupWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NOTIFICATION_CHANNEL_NAME = context.getString(R.string.app_name);
        NOTIFICATION_CHANNEL_DESCRIPTION = context.getString(R.string.backup_notification_channel_desc);
    }

    /**
     * Reports an error only when the last error date is later than the last complete successful
     * sync and a non-empty message was stored. Example: complete sync at 1000 and error at 2000
     * with a message gives true; the same dates with an empty message, as the generic failure
     * branch in doWork writes, give false. Partial successes set a different key that this method
     * does not read.
     */
    public static boolean hasSyncError(Context context) {
        boolean hasError = false;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final long last_successfull_complete_sync_date = prefs.getLong("BACKUP_LAST_COMPLETE_SUCCESSFULL_SYNCDATE_KEY", 0);
        final long last_error_sync_date = prefs.getLong("BACKUP_LAST_ERROR_SYNCDATE_KEY", 0);
        final String last_error_sync_msg = prefs.getString("BACKUP_LAST_ERROR_MESSAGE_SYNCDATE_KEY", "");

        final boolean hasErrorMsg = last_error_sync_msg != null && !last_error_sync_msg.isEmpty();

        if (last_error_sync_date > last_successfull_complete_sync_date && hasErrorMsg) {
            hasError = true;
        }
        return hasError;
    }

    /**
     * Builds "label: status" from the same three preference keys as hasSyncError. The status is
     * "not synced" when no complete sync was ever recorded, the complete-sync date plus an error
     * line when a newer error with a message exists, and the date alone otherwise.
     */
    public static String getSyncStatus(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        UnitFormatter f = new UnitFormatter(context);

        final long last_successfull_complete_sync_date = prefs.getLong("BACKUP_LAST_COMPLETE_SUCCESSFULL_SYNCDATE_KEY", 0);
        final long last_error_sync_date = prefs.getLong("BACKUP_LAST_ERROR_SYNCDATE_KEY", 0);
        final String last_error_sync_msg = prefs.getString("BACKUP_LAST_ERROR_MESSAGE_SYNCDATE_KEY", "");

        String msg = context.getString(2131952004);
        msg += ": ";

        // A date of 0 or less means never completed, and this wins even if an error was recorded.
        if (last_successfull_complete_sync_date <= 0) {
            msg += context.getString(R.string.status_not_synced);
        } else if (last_error_sync_date > last_successfull_complete_sync_date && !last_error_sync_msg.isEmpty()) {
            msg = msg + UnitFormatter.formatDateTime(3, 3, last_successfull_complete_sync_date);
            // failure
            msg = msg + "\n";
            msg += context.getResources().getString(R.string.ErrorDialog_title);
            msg += ": " + last_error_sync_msg;
        } else {
            msg += UnitFormatter.formatDateTime(3, 3, last_successfull_complete_sync_date);
        }

        return msg;
    }

    /**
     * Stores the flag that doWork checks before backing up, then reschedules the periodic sync so
     * it runs with the new setting. A null context returns before anything is written.
     */
    public static void setBackupIfPossible(Context context, boolean backupIfPossible) {
        if (context == null) return;

        final Context ctx = context.getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("BACKUP_IF_POSSIBLE_KEY", backupIfPossible);
        editor.apply();

        PeriodicSyncWorker.schedulePeriodicSync(context);
    }

    @Override
    public final void onProgress(final String msg) {
        // Limits updates to one per 500 ms, and messages inside that window are dropped, not
        // queued. Example: after an update at 1000, a call at 1300 (300 ms later) is skipped and
        // one at 1600 posts. Math.abs also lets the update through if the clock jumped back by
        // more than 500 ms.
        long timeIntervall = Math.abs(System.currentTimeMillis() - this.last_notify_time);
        if (timeIntervall > 500) {
            last_notify_time = System.currentTimeMillis();

            final Context context = getApplicationContext();

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_BACKUP);
            notificationBuilder.setContentTitle(context.getResources().getString(R.string.Backup_in_Progress));
            notificationBuilder.setSmallIcon(R.drawable.notification_sync);
            notificationBuilder.setContentText(msg);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);

            Notification notification = notificationBuilder.build();
            // Uses FOREGROUND_NOTIFICATION_ID, so it replaces the text of the notification from
            // createForegroundInfo instead of adding a second one.
            setForegroundAsync(new ForegroundInfo(FOREGROUND_NOTIFICATION_ID, notification, 0));
        }
    }

    @Override
    public final @NonNull
    Result doWork() {
        final Context context = getApplicationContext();
        // MIN_PRIORITY is 1, so the worker thread runs at priority 3 to yield to other work.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 2);
        // Only a Throwable reaching the catch below changes this to Failure, so every run that
        // returns normally reports success, including the error outcomes and the not-logged-in
        // path.
        Result result = new Result.Success();
        try {
            // Waits up to 10 seconds for foreground promotion. A timeout or failure throws, which
            // skips the whole backup and returns Failure.
            setForegroundAsync(createForegroundInfo()).get(10, TimeUnit.SECONDS);
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }

            final Data parameters = getInputData();

            // Values are taken from the raw map and type-checked, so a missing or wrongly typed
            // entry becomes false or null instead of throwing. A null or empty array means a full
            // backup.
            final Object triggerremotesync_obj = parameters.getKeyValueMap().get("TRIGGERREMOTESYNC_KEY");
            final boolean triggerremotesync = triggerremotesync_obj instanceof Boolean ? (boolean) triggerremotesync_obj : false;

            final Object needsyncarray_obj = parameters.getKeyValueMap().get("NEEDSYNCARRAY_KEY");
            final String[] needsyncarray = needsyncarray_obj instanceof String[] ? (String[]) needsyncarray_obj : null;

            // Without an installation id nothing is synced or written, and the result stays
            // Success.
            String instId = InstIdManager.getInstance(context).getInstId();

            if (instId != null && !instId.isEmpty()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                final boolean backupIfPossible = prefs.getBoolean("BACKUP_IF_POSSIBLE_KEY", false);

                GoogleDriveBackup googleBackup = new GoogleDriveBackup(context);
                boolean isLoggedIn = googleBackup.isLoggedIn();

                // Backup needs both a signed-in Drive account and the user's opt-in flag stored by
                // setBackupIfPossible.
                if (isLoggedIn && backupIfPossible) {
                    final String mail = googleBackup.email;
                    final String id = googleBackup.userId;
                    // The single logger instance is passed to the connector, the storage and every
                    // handler, so its flags (hasErrors, quotaExceeded, forbiddenMessage,
                    // authFailed) describe the whole run when they are read after the sync.
                    FileErrorLogger errorLogger = new FileErrorLogger(context, instId, id, mail);
                    DriveConnector driveConnector = new DriveConnector(context, errorLogger);
                    DriveBackupStorage cloudStorage = new DriveBackupStorage(context, driveConnector, errorLogger);
                    CloudSync workoutSync = new WorkoutBackup(context, cloudStorage, errorLogger);
                    // Every handler reports to onProgress. The listeners are cleared again after
                    // the sync so the handlers no longer point at this worker.
                    workoutSync.progressListener = this;
                    CloudSync zalreTecSync = new ZalreTecSyncHandler(context, cloudStorage, errorLogger);
                    zalreTecSync.progressListener = this;
                    CloudSync goalSync = new GoalsSync(context, cloudStorage, errorLogger);
                    goalSync.progressListener = this;
                    CloudSync badgeSync = new BadgeSyncHandler(context, cloudStorage, errorLogger);
                    badgeSync.progressListener = this;
                    CloudSync equipmentSync = new EquipmentSync(context, cloudStorage, errorLogger);
                    equipmentSync.progressListener = this;
                    CloudSync planSync = new PlansSync(context, cloudStorage, errorLogger);
                    planSync.progressListener = this;
                    CloudSync sportsSync = new SportsBackup(context, cloudStorage, errorLogger);
                    sportsSync.progressListener = this;
                    SyncQueue queue = new SyncQueue(errorLogger);
                    // Only the named data sets are queued, in array order, and unknown names are
                    // ignored. Example: {"goals","workout"} queues goalSync and then workoutSync.
                    // A non-empty array with no known names leaves the queue empty, and the
                    // complete-sync date is still not written because the array was not empty.
                    if (needsyncarray != null && needsyncarray.length > 0) {
                        for (String needsync : needsyncarray) {
                            switch (needsync) {
                                case "workout":
                                    queue.addPending(workoutSync);
                                    break;
                                case "zalretec":
                                    queue.addPending(zalreTecSync);
                                    break;
                                case "goals":
                                    queue.addPending(goalSync);
                                    break;
                                case "badges":
                                    queue.addPending(badgeSync);
                                    break;
                                case "equipment":
                                    queue.addPending(equipmentSync);
                                    break;
                                case "plans":
                                    queue.addPending(planSync);
                                    break;
                                case "sports":
                                    queue.addPending(sportsSync);
                                    break;
                            }
                        }
                    } else {
                        // No selection given, so all seven handlers are queued in this fixed
                        // order.
                        queue.addPending(workoutSync);
                        queue.addPending(zalreTecSync);
                        queue.addPending(goalSync);
                        queue.addPending(badgeSync);
                        queue.addPending(equipmentSync);
                        queue.addPending(planSync);
                        queue.addPending(sportsSync);
                    }

                    errorLogger.logVerbose(LOGTAG, "#################################################");
                    errorLogger.logVerbose(LOGTAG, "START SYNC");

                    // When network access is not allowed, collectSyncIds is skipped but the run
                    // still goes on to upload the error files and record an outcome from the
                    // logger flags.
                    boolean canAccessNetwork = driveConnector.canAccessNetwork();

                    if (canAccessNetwork) {
                        // Runs only with network access; queue.syncIds and queue.needsRetry are
                        // read after this call.
                        queue.collectSyncIds();
                    } else {
                        errorLogger.logVerbose(LOGTAG, "FAILED network access not allowed ");
                    }

                    errorLogger.logVerbose(LOGTAG, "END SYNC");
                    errorLogger.logVerbose(LOGTAG, "#################################################");

                    workoutSync.progressListener = null;
                    zalreTecSync.progressListener = null;
                    goalSync.progressListener = null;
                    badgeSync.progressListener = null;
                    equipmentSync.progressListener = null;
                    planSync.progressListener = null;
                    sportsSync.progressListener = null;

                    // Only ids gathered in queue.syncIds are sent, and nothing is posted when
                    // that list is empty. Each entry is cast to String.
                    if (triggerremotesync) {
                        // A raw list; each element is cast to String, so a non-String element
                        // would throw a ClassCastException and end the run as Failure.
                        ArrayList ids = queue.syncIds;
                        if (ids.size() > 0) {
                            JSONArray updatedids = new JSONArray();
                            Iterator iterator = ids.iterator();
                            while (iterator.hasNext()) {
                                updatedids.put((String) iterator.next());
                            }
                            sendSyncRequest(updatedids);
                        }
                    }
                    // Runs on every logged-in path, before the outcome is written to preferences.
                    errorLogger.uploadErrorFiles();

                    final SharedPreferences.Editor editor = prefs.edit();
                    final long synctime = System.currentTimeMillis();

                    // The first matching branch decides the outcome, so the order of checks sets
                    // which error is reported. A selective run updates only the plain success
                    // date, not the complete one. Example: after a full sync at 1000 and a
                    // goals-only sync at 5000, getSyncStatus still shows 1000.
                    if (!errorLogger.hasErrors) {
                        editor.putLong("BACKUP_LAST_SUCCESSFULL_SYNCDATE_KEY", synctime);
                        if (needsyncarray == null || needsyncarray.length == 0) {
                            editor.putLong("BACKUP_LAST_COMPLETE_SUCCESSFULL_SYNCDATE_KEY", synctime);
                        }
                        editor.apply();
                        result = new Result.Success();

                    } else if (queue.needsRetry) {
                        editor.putLong("BACKUP_LAST_ERROR_SYNCDATE_KEY", synctime);
                        editor.putString("BACKUP_LAST_ERROR_MESSAGE_SYNCDATE_KEY", context.getResources().getString(R.string.server_error));
                        editor.apply();
                        result = new Result.Success();
                        showServerErrorNotification();
                    } else if (errorLogger.quotaExceeded) {
                        editor.putLong("BACKUP_LAST_ERROR_SYNCDATE_KEY", synctime);
                        editor.putString("BACKUP_LAST_ERROR_MESSAGE_SYNCDATE_KEY", context.getResources().getString(R.string.quota_exceeded));
                        editor.apply();
                        result = new Result.Success();
                        showNetworkErrorNotification();
                    } else if (errorLogger.forbiddenMessage != null && !errorLogger.forbiddenMessage.isEmpty()) {
                        editor.putLong("BACKUP_LAST_ERROR_SYNCDATE_KEY", synctime);
                        editor.putString("BACKUP_LAST_ERROR_MESSAGE_SYNCDATE_KEY", errorLogger.forbiddenMessage);
                        editor.apply();
                        result = new Result.Success();
                        showErrorNotification(errorLogger.forbiddenMessage);
                    } else {
                        editor.putLong("BACKUP_LAST_ERROR_SYNCDATE_KEY", synctime);
                        editor.putString("BACKUP_LAST_ERROR_MESSAGE_SYNCDATE_KEY", "");
                        editor.apply();
                        result = new ListenableWorker.Result.Success();
                    }
                    // Checked separately from the chain above. An auth failure schedules a retry
                    // through ConstraintsSyncWorker with the same trigger flag and selection;
                    // otherwise the network error count is set to 1, a fixed value and not an
                    // increment.
                    if (errorLogger.authFailed) {
                        ConstraintsSyncWorker.scheduleRetry(context, triggerremotesync, needsyncarray);
                    } else {
                        final SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        prefsEditor.putInt("BACKUP_NETWORK_ERROR_COUNT_KEY", 1);
                        prefsEditor.apply();
                    }
                } else {
                    // Records a login error only when the user opted in but no account is signed
                    // in. With backup turned off, nothing is written or shown.
                    if (!isLoggedIn && backupIfPossible) {
                        final SharedPreferences.Editor editor = prefs.edit();
                        final long synctime = System.currentTimeMillis();
                        editor.putLong("BACKUP_LAST_ERROR_SYNCDATE_KEY", synctime);
                        editor.putString("BACKUP_LAST_ERROR_MESSAGE_SYNCDATE_KEY", context.getResources().getString(R.string.login_required));
                        editor.apply();

                        showLoginRequiredNotification();
                    }
                }
            }
        } catch (Throwable throwable) {
            result = new Result.Failure();
        }
        try {
            // Every path waits 2 seconds before returning, and an interrupt during the wait is
            // ignored.
            Thread.sleep(2000);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Called at the start of doWork. On Android O and later it creates the backup channel with
     * IMPORTANCE_LOW before building the ongoing notification that keeps the worker in the
     * foreground.
     */
    @NonNull
    public final ForegroundInfo createForegroundInfo() {

        Context context = getApplicationContext();
        String title = context.getString(R.string.Backup_in_Progress);
        // The content text of the notification comes from the upload_files string.
        String cancel = context.getString(R.string.upload_files);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_BACKUP, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
            if(this.notificationManager != null) {
                this.notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_BACKUP);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setTicker(title);
        notificationBuilder.setSmallIcon(R.drawable.notification_sync);
        notificationBuilder.setContentText(cancel);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);

        Notification notification = notificationBuilder.build();

        // The data-sync foreground service type exists only on Q and later, so older versions pass
        // 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ForegroundInfo(FOREGROUND_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            return new ForegroundInfo(FOREGROUND_NOTIFICATION_ID, notification, 0);
        }
    }

    /**
     * The message goes into BigTextStyle so long server texts can be expanded. On O and later the
     * channel is recreated with IMPORTANCE_HIGH and no sound before posting.
     */
    public final void showErrorNotification(String errorMessage) {

        if (this.notificationManager == null) {
            return;
        }
        Context context = getApplicationContext();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_BACKUP);
        String title = context.getResources().getString(R.string.app_name) + ": " + context.getResources().getString(R.string.ErrorDialog_title) + "!";
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setTicker(title);
        notificationBuilder.setSmallIcon(R.drawable.notification_sync_error);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(errorMessage);
        notificationBuilder.setStyle(bigTextStyle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_BACKUP, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
            channel.setSound(null, null);
            this.notificationManager.createNotificationChannel(channel);
        }

        this.notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Shows the login_required text as plain content text under the NOTIFICATION_ID slot, set up
     * the same way as the other error notifications.
     */
    public final void showLoginRequiredNotification() {
        if (this.notificationManager == null) {
            return;
        }
        Context context = getApplicationContext();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_BACKUP);
        notificationBuilder.setContentTitle(context.getResources().getString(R.string.app_name) + ": " + context.getResources().getString(R.string.ErrorDialog_title) + "!");
        notificationBuilder.setContentText(context.getResources().getString(R.string.login_required));
        notificationBuilder.setSmallIcon(R.drawable.notification_sync_error);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_BACKUP, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
            channel.setSound(null, null);
            this.notificationManager.createNotificationChannel(channel);
        }

        this.notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Despite its name, shows the quota_exceeded string, and doWork calls it only for the quota
     * outcome.
     */
    public final void showNetworkErrorNotification() {
        if (this.notificationManager == null) {
            return;
        }
        Context context = getApplicationContext();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_BACKUP);
        String title = context.getResources().getString(R.string.app_name) + ": " + context.getResources().getString(R.string.ErrorDialog_title) + "!";
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setTicker(title);
        notificationBuilder.setSmallIcon(R.drawable.notification_sync_error);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        String errorMessage = context.getResources().getString(R.string.quota_exceeded);
        bigTextStyle.bigText(errorMessage);
        notificationBuilder.setStyle(bigTextStyle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_BACKUP, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
            channel.setSound(null, null);
            this.notificationManager.createNotificationChannel(channel);
        }

        this.notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Shows the server_error text, and doWork calls it when queue.needsRetry is set.
     */
    public final void showServerErrorNotification() {
        if (this.notificationManager == null) {
            return;
        }
        Context context = getApplicationContext();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_BACKUP);
        notificationBuilder.setContentTitle(context.getResources().getString(R.string.app_name) + ": " + context.getResources().getString(R.string.ErrorDialog_title) + "!");
        notificationBuilder.setContentText(context.getResources().getString(R.string.server_error));
        notificationBuilder.setSmallIcon(R.drawable.notification_sync_error);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_BACKUP, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
            channel.setSound(null, null);
            this.notificationManager.createNotificationChannel(channel);
        }

        this.notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Tells a server which ids changed by posting fcmToken, email, userId, instId, provider
     * "google" and the needsync array. It needs a non-empty "sfbm" value, a non-empty "spmtkne"
     * token, a signed-in account with email and userId, and an installation id. If any is missing
     * it returns without sending.
     */
    public final void sendSyncRequest(JSONArray needsyncarray) {

        Context context = getApplicationContext();
        String sferver = ProviderPreferences.getInstance(context).getString("sfbm", "");
        String token = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("spmtkne", "");
        if (sferver != null && !sferver.isEmpty() && token != null && !token.isEmpty()) {
            GoogleDriveBackup backup = new GoogleDriveBackup(context);
            boolean isLoggedIn = backup.isLoggedIn();
            if (isLoggedIn) {
                String email = backup.email;
                String userId = backup.userId;
                if (email != null && !email.isEmpty() && userId != null && !userId.isEmpty()) {
                    final String instId = InstIdManager.getInstance(context).getInstId();

                    if (instId != null && !instId.isEmpty()) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("fcmToken", token);
                            json.put("email", email);
                            json.put("userId", userId);
                            json.put("instId", instId);
                            json.put("provider", "google");
                            json.put("needsync", needsyncarray);
                            // The path is added to the stored base value, so a base B becomes B +
                            // "/sync".
                            sferver = sferver + "/sync";
                            // A fresh Slot receives the outcome and is then dropped, so a failed
                            // post does not change doWork's result.
                            postJson(new Slot<>(), sferver, json, instId);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    /**
     * Background task that posts the token given as the first execute argument to the "/set" path.
     * The body is the same as in sendSyncRequest but without needsync. Only a WeakReference to the
     * application context is kept, and the context is checked for null before use.
     */
    public final static class UploadTokenTask extends AsyncTask<String, Object, Object> {
        public final WeakReference<Context> contextRef;

        public UploadTokenTask(Context context) {
            super();
            contextRef = new WeakReference<>(context.getApplicationContext());
        }


        @Override
        public final Object doInBackground(String[] params) {
            // Returned on every path; when a precondition fails it comes back with none of its
            // fields set by postJson.
            final Slot<String> wrappedReturnValue = new Slot<>();

            final Context context = contextRef.get();
            final String token = params[0];
            if (context != null) {

                GoogleDriveBackup backup = new GoogleDriveBackup(context);
                boolean isLoggedIn = backup.isLoggedIn();
                if (isLoggedIn) {
                    String sferver = ProviderPreferences.getInstance(context).getString("sfbm", "");
                    if (sferver != null && !sferver.isEmpty()) {

                        String email = backup.getEmail();
                        String userId = backup.getUserId();

                        // The token is checked here, together with the account fields, after the
                        // "sfbm" value was checked.
                        if (email != null && !email.isEmpty() && userId != null && !userId.isEmpty() && token != null && !token.isEmpty()) {
                            final String instId = InstIdManager.getInstance(context).getInstId();

                            if (instId != null && !instId.isEmpty()) {
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("fcmToken", token);
                                    json.put("email", email);
                                    json.put("userId", userId);
                                    json.put("instId", instId);
                                    json.put("provider", "google");

                                    sferver = sferver + "/set";

                                    postJson(wrappedReturnValue, sferver, json, instId);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }

            return wrappedReturnValue;
        }

        @Override
        public final void onPostExecute(Object result) {
            super.onPostExecute(result);


        }

    }

    /**
     * Reports the outcome through resultWrapper.resultCode. 1 means HTTP 200, and 30 means another
     * status, with the response code stored in responseCode in both cases. 32 means an IOException and 31 any other
     * exception, and only these two clear value and info. The installation id is also sent as the
     * "instid" header.
     */
    public static void postJson(Slot<String> resultWrapper, String serverurl, JSONObject jsonObject, String id) {
        String data = jsonObject.toString();
        // Tags the socket traffic of this thread for TrafficStats accounting.
        TrafficStats.setThreadStatsTag(0x138);
        try {
            URL url = new URL(serverurl);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // Timeouts are 15 seconds to connect and 20 seconds per read. Either one raises an
            // IOException, which ends as resultCode 32.
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setReadTimeout(20000 /* milliseconds */);
            connection.setRequestMethod("POST");
            // NO_WRAP keeps the Base64 output on one line, since a line break inside a header
            // value would make it invalid.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("<username>:<password>".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            connection.setRequestProperty("instid", id);

            // JSONObject.toString always gives at least "{}", so with a non-null object the body
            // is always sent. A null jsonObject throws at the first line, outside this try, and
            // reaches the caller.
            if (!data.isEmpty()) {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");
            }
            // Output mode and headers must be set before connecting. The body is written after
            // this call, and getResponseCode then waits for the reply.
            connection.connect();

            if (!data.isEmpty()) {
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(data.getBytes(StandardCharsets.UTF_8));
                wr.close();
            }
            int responseCode = connection.getResponseCode();
            resultWrapper.responseCode = responseCode;

            // Any status other than 200 stops here, so no response body is read for errors.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                resultWrapper.resultCode = 30;
                return;
            }

            resultWrapper.resultCode = 1;

            // The body is read to the end and thrown away; the result depends only on the status.
            // If reading fails, the IOException branch changes resultCode from 1 to 32, while
            // responseCode stays at 200.
            try (InputStream inputStream = connection.getInputStream();
                 InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                 Reader reader = new BufferedReader(inputStreamReader)) {

                int j;
                do {
                    j = reader.read();
                } while (j != -1);

            }

        } catch (IOException e) {
            // Only the failure branches clear value and info; the success and non-200 paths leave
            // them unchanged.
            resultWrapper.value = null;
            resultWrapper.info = null;
            resultWrapper.resultCode = 32;
        } catch (Exception e) {
            resultWrapper.value = null;
            resultWrapper.info = null;
            resultWrapper.resultCode = 31;
        }
    }
}
