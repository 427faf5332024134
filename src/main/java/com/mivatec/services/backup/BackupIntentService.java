/*
 * Runs one Google Drive backup of several data kinds per intent. onHandleIntent checks the
 * installation id, the network preference, the Drive sign-in and the backup preference. It then
 * either shows a foreground notification, runs every sync handler through one queue and records a
 * success time, or, when not signed in, posts a sign-in notification. onProgress rewrites that
 * same notification while handlers report progress, using the manager and builder that
 * onHandleIntent stores in fields; both paths share notification id 42.
 */
package com.mivatec.services.backup;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import app.backup2.GoogleDriveBackup;
import app.backup.CloudSync;
import com.mivatec.R;
import app.util.NotificationChannelFactory;
import app.drive.DriveBackupStorage;
import app.drive.DriveConnector;
import app.drive.FileErrorLogger;
import app.drive.SyncQueue;
import app.sync2.BadgeSyncHandler;
import app.sync2.ZalreTecSyncHandler;
import app.sync2.EquipmentSync;
import app.sync2.GoalsSync;
import app.sync2.PlansSync;
import app.sync2.SportsBackup;
import app.sync2.WorkoutBackup;
import app.workout2.InstIdManager;
import app.prefs2.NetworkUtils;

@Deprecated
public class BackupIntentService extends IntentService implements CloudSync.ProgressListener {

    /**
     * Set by onHandleIntent before any handler gets this service as its listener; onProgress skips
     * updating while either this field or the builder is null.
     */
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Wall-clock time of the last progress update; starting at 0 lets the first onProgress call
     * through the throttle.
     */
    public long lastUpdateTime = 0L;

    @Deprecated
    public BackupIntentService() {
        super(BackupIntentService.class.getName());
    }

    @Override
    public final void onProgress(String text) {
        // Throttles updates to one per 500 ms. For example, with lastUpdateTime 10000, a call at
        // 10300 gives 300 and is dropped, while a call at 10600 gives 600, refreshes the
        // notification and sets lastUpdateTime to 10600. Math.abs makes a backwards clock jump
        // count as elapsed time too.
        long msSinceLastUpdate = Math.abs(System.currentTimeMillis() - lastUpdateTime);
        if (msSinceLastUpdate > 500) {
            lastUpdateTime = System.currentTimeMillis();
            if (notificationBuilder != null && notificationManager != null) {
                notificationBuilder
                        .setContentText(text)
                        .setSmallIcon(R.drawable.backup);
                // Reuses id 42, so this replaces the foreground notification rather than adding a
                // second one.
                notificationManager.notify(42, notificationBuilder.build());
            }
        }
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

        // An installation id is required
        InstIdManager instIdManager = InstIdManager.getInstance(getApplicationContext());
        String instId = instIdManager.getInstId();
        // Returns before any notification is shown or foreground state is started.
        if (instId == null || instId.isEmpty()) {
            // No installation id available; nothing to do
            return;
        }


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean backupIfPossible = prefs.getBoolean("BACKUP_IF_POSSIBLE_KEY", false);
        boolean connected = NetworkUtils.hasWifiOrEthernet(this.getApplicationContext());

        // Run only if the preference is off or the connection check passes
        boolean syncOverviewOnly = prefs.getBoolean(this.getString(R.string.sync_overview_only_key), true);
        // The preference defaults to true, so when it is unset the backup needs Wi-Fi or Ethernet;
        // only an explicit false lets it run on other connections.
        if (syncOverviewOnly && !connected) {
            return;
        }

        GoogleDriveBackup googleBackup = new GoogleDriveBackup(this.getApplicationContext());
        // Together with backupIfPossible this picks the outcome: full backup, a sign-in
        // notification, or nothing at all when backupIfPossible is false.
        boolean isLoggedIn = googleBackup.isLoggedIn();

        // Workout Backup
        if (isLoggedIn && backupIfPossible) {

            // Create Notification
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // If no manager is available, the backup still runs but without a notification or
            // startForeground.
            if (notificationManager != null) {
                String CHANNEL_ID = "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT";
                notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
                notificationBuilder
                        .setContentTitle(this.getApplicationContext().getResources().getString(R.string.app_name))
                        .setContentText(this.getApplicationContext().getResources().getString(R.string.backup_active_info))
                        .setSmallIcon(R.drawable.backup);

                // On Android O and later the channel must exist under the same id as the builder,
                // or the notification is not shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String name = "Export Import Channel";
                    String description = "Export Import Channel";
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel channel = NotificationChannelFactory.createChannel(CHANNEL_ID, name, importance, description);
                    notificationManager.createNotificationChannel(channel);
                }
                Notification notification = notificationBuilder.build();
                notificationManager.notify(42, notification);
                // Promotes the service to the foreground with the same id and notification it just
                // posted.
                startForeground(42, notification);
            }

            // Load Google Account Data
            String loginUserEmail = googleBackup.email;
            String loginUserId = googleBackup.userId;

            // Create ErrorLogger
            FileErrorLogger errorLogger = new FileErrorLogger(this.getApplicationContext(),
                    instId,
                    loginUserId,
                    loginUserEmail);

            DriveConnector driveConnector = new DriveConnector(this.getApplicationContext(), errorLogger);
            // All handlers share this one storage and error logger, so an error from any of them
            // sets the logger's hasErrors flag that decides whether the success date is saved.
            DriveBackupStorage backupStorage = new DriveBackupStorage(this.getApplicationContext(), driveConnector, errorLogger);

            // Add sync handlers for different data types
            CloudSync workoutBackup = new WorkoutBackup(this.getApplicationContext(), backupStorage, errorLogger);
            // Each handler reports progress through onProgress, which is
            // throttled.
            workoutBackup.progressListener = this;
            CloudSync zalreTecBackup = new ZalreTecSyncHandler(this.getApplicationContext(), backupStorage, errorLogger);
            zalreTecBackup.progressListener = this;
            CloudSync goalsSync = new GoalsSync(this.getApplicationContext(), backupStorage, errorLogger);
            goalsSync.progressListener = this;
            CloudSync badgeSync = new BadgeSyncHandler(this.getApplicationContext(), backupStorage, errorLogger);
            badgeSync.progressListener = this;

            CloudSync equipmentSync = new EquipmentSync(this.getApplicationContext(), backupStorage, errorLogger);
            equipmentSync.progressListener = this;

            CloudSync planSync = new PlansSync(this.getApplicationContext(), backupStorage, errorLogger);
            planSync.progressListener = this;
            CloudSync sportSync = new SportsBackup(this.getApplicationContext(), backupStorage, errorLogger);
            sportSync.progressListener = this;

            // Enqueue all data types for sync
            SyncQueue syncQueue = new SyncQueue(errorLogger);
            // Every handler is queued before the single collectSyncIds call, which runs the whole
            // backup on this thread.
            syncQueue.addPending(workoutBackup);
            syncQueue.addPending(zalreTecBackup);
            syncQueue.addPending(goalsSync);
            syncQueue.addPending(badgeSync);
            syncQueue.addPending(equipmentSync);
            syncQueue.addPending(planSync);
            syncQueue.addPending(sportSync);

            // Run the backup
            syncQueue.collectSyncIds();

            // No more notifications
            workoutBackup.progressListener = null;
            // Detaching the listeners keeps any later progress callback from reposting a
            // notification that is about to be cancelled.
            zalreTecBackup.progressListener = null;
            goalsSync.progressListener = null;
            badgeSync.progressListener = null;
            equipmentSync.progressListener = null;
            planSync.progressListener = null;
            sportSync.progressListener = null;

            // Error files are uploaded before the hasErrors check, after all handlers have
            // finished.
            errorLogger.uploadErrorFiles();

            if (notificationManager != null) {
                // Removing the sync notification
                notificationManager.cancel(42);
            }
            // Passing true also removes the foreground notification.
            stopForeground(true);

            // Update last sync date
            if (!errorLogger.hasErrors) {
                // The last successful date is written only when the logger recorded no errors, so
                // a failed run keeps the previous value.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("BACKUP_LAST_SUCCESSFULL_SYNCDATE_KEY", System.currentTimeMillis());
                editor.apply();
            }

        } else if (!isLoggedIn && backupIfPossible) {
            // Not signed in: show a notification instead of running the backup
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // This branch posts an ordinary notification with id 42 and never calls
            // startForeground, so it stays visible after the service finishes.
            if (notificationManager != null) {
                notificationBuilder = new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT");
                notificationBuilder
                        .setContentTitle(this.getApplicationContext().getResources().getString(R.string.login_failed))
                        .setContentText(this.getApplicationContext().getResources().getString(R.string.backup_info))
                        .setSmallIcon(R.drawable.mivatec_stat);

                // The channel is created here as well, because this branch can run without the
                // backup branch ever having created it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String name = "Export Import Channel";
                    String description = "Export Import Channel";
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel channel = NotificationChannelFactory.createChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT", name, importance, description);
                    notificationManager.createNotificationChannel(channel);
                }

                Notification notification = notificationBuilder.build();
                notificationManager.notify(42, notification);
            }
        }
    }
}
