package com.mivatec.services.backend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import androidx.activity.AppHelpers;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.backup2.Provider;
import app.backup2.ProviderManager;
import com.mivatec.R;
import app.util.NotificationChannelFactory;
import app.workout2.InstIdManager;
import acra.support.AcraUtils;
import app.sync.ZalreTecSync;
import app.sync.WorkoutSync;
import app.prefs2.ProviderPreferences;
import app.prefs2.TimeSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Worker that syncs workouts and body measurements with the backend while showing a
 * foreground notification, then stores the time and result code of the run.
 */
public class BackendWorker extends Worker {
    /**
     * The same value goes to both syncs as their tag.
     */
    public final Context applicationContext;
    public final NotificationManager notificationManager;
    public final SharedPreferences preferences;
    public final ProviderPreferences settingsStore;
    public final int versionCode;
    public final String userId;
    public final String appTag; // logs & notifications
    public final String lastSyncTimeKey;
    public final String resultCodeKey;


    /**
     * Called by WorkManager when a sync is scheduled. Collects required settings and
     * references for the sync process.
     * @param context The context.
     * @param workerParams Parameters passed to the worker.
     */
    public BackendWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.applicationContext = context.getApplicationContext();

        // If the package lookup fails, the version code sent with the device info stays 0.
        int ver = 0;
        try {
            ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        versionCode = ver;
        Locale.getDefault().getLanguage();
        userId = InstIdManager.getInstance(context).getInstId();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        settingsStore = ProviderPreferences.getInstance(context);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        appTag = "Mivatec";
        lastSyncTimeKey = context.getString(R.string.last_sync_time);
        resultCodeKey = context.getString(R.string.result);
    }


    /**
     * Enqueues a network-constrained sync run with a fresh access token when both sync
     * preferences are on, a backup key is stored and the provider is signed in.
     */
    public static void enqueueIfReady(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean contract = prefs.getBoolean(context.getString(R.string.sync_UserContractKey), false);
        boolean importEnabled = prefs.getBoolean(context.getString(R.string.sync_on_resume), false);
        // A missing or empty value for this key blocks enqueuing.
        String backupKey = ProviderPreferences.getInstance(context).getString("beu", "");

        // All four checks must pass, otherwise nothing is enqueued and no token is requested.
        if (AppHelpers.L(context)
                && contract
                && importEnabled
                && backupKey != null && !backupKey.isEmpty()) {
            ProviderManager providerManager = new ProviderManager(context, "Mivatec");
            Provider provider = providerManager.provider;
            if (provider != null && provider.isLoggedIn()) {
                // The token arrives asynchronously, and work is enqueued only from this callback.
                // On failure or cancellation nothing is scheduled.
                providerManager.checkLogin(new ProviderManager.SyncCallback() {
                    @Override
                    public final void onAuthorised(String accessToken) {
                        Map<String, Object> inputData = new HashMap<>();
                        // This key must match the one read in doWork, or the run stores result
                        // code 3.
                        inputData.put("accessToken", accessToken);

                        Constraints.Builder constraintsBuilder = new Constraints.Builder();
                        // WorkManager holds the run until a network connection is available.
                        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
                        Constraints constraints = constraintsBuilder.build();

                        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(BackendWorker.class);
                        requestBuilder.setConstraints(constraints);
                        Data data = new Data.Builder().putAll(inputData).build();
                        WorkRequest backgroundWork = requestBuilder.setInputData(data).build();
                        // No unique work name is used, so each successful call adds another
                        // independent run.
                        WorkManager.getInstance(context).enqueue(Collections.singletonList(backgroundWork));
                    }

                    @Override
                    public final void onFailed() {}

                    @Override
                    public final void onStarted() {}
                });
            }
        }
    }

    /**
     * Runs the background sync sequence: starts a foreground notification, sends the device
     * info, runs the workout and body-measure syncs and stores the completion time and result code.
     *
     * @return the worker result reported back to WorkManager.
     */
    @Override
    public final ListenableWorker.Result doWork() {
        String appTag = this.appTag;
        try {
            String accessToken = getInputData().getString("accessToken");
            // Result codes: 3 when no usable token is passed, 9 when any step throws, otherwise
            // the value returned by the body-measure sync.
            int finalResult = 3; // no access token passed
            if (accessToken != null && !accessToken.isEmpty()) {
                try {
                    final ForegroundInfo foregroundInfo = createForegroundInfo();
                    // The returned future is not awaited. The syncs start while the foreground
                    // request is still pending.
                    setForegroundAsync(foregroundInfo);
                    Context context = getApplicationContext();

                    AcraUtils.sendDeviceInfo(context, preferences, settingsStore, userId, versionCode, accessToken);

                    WorkoutSync workoutSync = new WorkoutSync();
                    // The workout sync's outcome is not kept. If it throws, the body-measure sync
                    // is skipped and the code becomes 9.
                    workoutSync.sync(context, accessToken, appTag);

                    // The body-measure sync result is stored as the result code
                    ZalreTecSync bodySync = new ZalreTecSync();
                    finalResult = bodySync.sync(context, accessToken, appTag);
                } catch (Throwable t) {
                    Log.e("FgLW", "Something bad happened", t);
                    finalResult = 9;
                }
            }

            // The time and code are written on every run, including the no-token (3) and failure
            // (9) cases.
            SharedPreferences.Editor editor = preferences.edit();

            editor.putLong(lastSyncTimeKey, TimeSource.getInstance().now());
            editor.putInt(resultCodeKey, finalResult);

            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success is always returned, so WorkManager never retries. The outcome is visible only
        // through the stored result code.
        return new ListenableWorker.Result.Success();
     }

    /**
     * Builds the foreground notification + {@link ForegroundInfo} shown while the sync runs,
     * including a cancel action for this work.
     *
     * @return a ForegroundInfo suitable for {@code setForegroundAsync(...)}.
     */
    public final ForegroundInfo createForegroundInfo() {
        // Build a Notification required for running as a foreground service.

        Context context = getApplicationContext();

        String title = context.getString(R.string.sporttabletitle);
        String text = context.getString(R.string.backup_active_info);
        String cancel = context.getString(R.string.cancel);

        // This PendingIntent can be used to cancel the Worker.
        PendingIntent intent = WorkManager.getInstance(context).createCancelPendingIntent(getId());

        String channelId = "channel_id";
        // On Android O and later, a channel must exist before a notification posted to it is
        // shown. Low importance keeps it silent.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_desc);
            NotificationChannel channel = NotificationChannelFactory.createChannel(channelId, name, NotificationManager.IMPORTANCE_LOW, description);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setTicker(title)
                .setSmallIcon(R.drawable.syncing).setContentText(text)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .addAction(android.R.drawable.ic_delete, cancel, intent);

        Notification notification = notificationBuilder.build();
        // From Android Q on, the foreground type is declared as data sync. The fixed id 1244593
        // makes every run reuse the same notification slot.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return new ForegroundInfo(1244593, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            return new ForegroundInfo(1244593, notification, 0);
        }
    }
}
