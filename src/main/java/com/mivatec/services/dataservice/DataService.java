/*
 * Runs a set of data syncs chosen by intent extras off the main thread, under the same
 * foreground-notification pattern as BackendService. onCreate reads the version code, language,
 * account id from AppSettings, preferences and AppDatabase once per instance. onHandleIntent posts
 * the notification and checks the network. It then runs, in fixed order, each sync whose extra is
 * present: "par", "instid", "stat", "dat", "err" and "raw". Each step has its own try block with
 * exceptions ignored, so one failing sync does not stop the rest, and no user token is needed.
 */
package com.mivatec.services.dataservice;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;

import app.core.database.AppDatabase;
import app.core.sync.data.DataSync;
import app.core.sync.data.ErrorSync;
import app.core.sync.data.ParamSync;
import app.core.sync.data.RawSync;
import app.core.sync.data.StatSync;
import app.core.util.AppSettings;

import com.mivatec.R;

import java.util.Locale;

@Deprecated
public class DataService extends IntentService {

    public SharedPreferences preferences;
    public AppDatabase database;
    public NotificationManagerCompat notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    public NotificationChannel notificationChannel;

    public int versionCode;
    public String accountId;
    public String language;

    /**
     * Same value as BackendService's notification id, used here for notify, startForeground and
     * cancel alike.
     */
    private static final int NOTIFICATION_ID = 1244593;

    public DataService() {
        super(DataService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().
                getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails, versionCode stays 0.
            this.versionCode = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
        }

        this.language = Locale.getDefault().getLanguage();
        // This field can be replaced later by the "instid" or "dat" extras. The replacement
        // persists for later intents handled by the same instance.
        this.accountId = AppSettings.get(context).getAccountId();

        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.database = AppDatabase.get(context);

        this.notificationManager = NotificationManagerCompat.from(this);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        this.notificationBuilder = new NotificationCompat.Builder(this, "channel_id");
        this.notificationBuilder.setSmallIcon(R.drawable.ic_nature_black_24dp);
        this.notificationBuilder.setContentTitle(getResources().
                getString(R.string.notification_sync_title));
        this.notificationBuilder.setContentText(getResources().
                getString(R.string.notification_prod_sync_text));
        this.notificationBuilder.setOngoing(true);
        this.notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Channel setup runs on API 26+ only. The channel id matches the builder's "channel_id".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.notificationChannel == null) {
                CharSequence name = getString(R.string.notification_channel_data_name);
                String description = getString(R.string.notification_channel_data_description);
                int importance = NotificationManager.IMPORTANCE_LOW;
                this.notificationChannel = new NotificationChannel("channel_id", name, importance);
                this.notificationChannel.setDescription(description);
            }

            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(this.notificationChannel);
            }
        }

        Notification notification = this.notificationBuilder.build();
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        this.notificationManager.notify(NOTIFICATION_ID, notification);
        // startForeground is called before any early return, as required when the service was
        // started as a foreground service.
        startForeground(NOTIFICATION_ID, notification);

        boolean networkReady = false;

        // 108 tags this thread's socket traffic in TrafficStats, apart from BackendService's 109.
        TrafficStats.setThreadStatsTag(108);

        // For a null intent, no sync runs and only the final cleanup happens.
        if (intent != null) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo networkInfo;
                if (connectivityManager != null) {
                    networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isAvailable()) {
                        networkReady = true;
                    }
                }
            }
            catch (Exception e) {
                // Any exception during the network check ends the intent through the return in
                // finally, after cleanup.
                try {
                    e.printStackTrace();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    this.notificationManager.cancel(NOTIFICATION_ID);
                    stopForeground(true);
                    this.notificationBuilder = null;
                    return;
                }
            }

            // No available active network means no sync is attempted for this intent.
            if (!networkReady) {
                this.notificationManager.cancel(NOTIFICATION_ID);
                stopForeground(true);
                this.notificationBuilder = null;
                return;
            }

            try {
                // With both "par" and "instid" present, ParamSync runs twice: first with the
                // current id, then with the id from the intent.
                if (intent.hasExtra("par")) {
                    ParamSync.sync(getApplicationContext(), this.preferences, this.database,
                        this.accountId, this.versionCode);
                }
            }
            catch (Exception e) {
            }

            try {
                if (intent.hasExtra("instid")) {
                    // The new id also applies to the "stat", "dat", "err" and "raw" steps of this
                    // intent.
                    this.accountId = intent.getStringExtra("instid");
                    ParamSync.sync(getApplicationContext(), this.preferences, this.database,
                        this.accountId, this.versionCode);
                }
            }
            catch (Exception e) {
            }

            try {
                if (intent.hasExtra("stat")) {
                    StatSync.sync(getApplicationContext(), this.preferences, this.database,
                        this.accountId, this.versionCode);
                }
            }
            catch (Exception e) {
            }

            try {
                if (intent.hasExtra("dat")) {
                    // The "dat" value is used only when no account id is known yet. For example,
                    // an intent with "dat" set and a non-empty id already from AppSettings keeps
                    // the AppSettings id.
                    if (this.accountId == null || this.accountId.isEmpty()) {
                        this.accountId = intent.getStringExtra("dat");
                    }

                    // Only this sync receives the device language read in onCreate.
                    DataSync.sync(getApplicationContext(), this.database,
                        this.accountId, this.versionCode, this.language);
                }
            }
            catch (Exception e) {
            }

            try {
                if (intent.hasExtra("err")) {
                    ErrorSync.sync(getApplicationContext(), this.preferences,
                            this.database, this.accountId);
                }
            }
            catch (Exception e) {
            }

            try {
                if (intent.hasExtra("raw")) {
                    // Takes only the account id, which may have been replaced by an earlier step
                    // of this intent.
                    RawSync.sync(getApplicationContext(), this.accountId);
                }
            }
            catch (Exception e) {
            }
        }

        // The normal end cancels the notification, leaves the foreground state and drops the
        // builder, matching the early returns.
        this.notificationManager.cancel(NOTIFICATION_ID);
        stopForeground(true);
        this.notificationBuilder = null;
    }
}
