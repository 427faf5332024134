/*
 * Runs account-bound uploads off the main thread under a foreground notification. startProfileSync
 * builds an intent carrying the user's ID token and starts the service. onCreate collects the
 * version code, language, install id, preferences and provider database once per service instance.
 * onHandleIntent posts the notification and checks the token and the network, then runs the
 * device-info upload, ZalreTecSync and WorkoutSync. Each exit path and the normal end cancel the
 * notification, leave the foreground state and drop the builder.
 */
package com.mivatec.services.backend;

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

import acra.support.AcraUtils;
import app.prefs2.ProviderPreferences;
import app.sync.WorkoutSync;
import app.sync.ZalreTecSync;
import app.workout2.InstIdManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.mivatec.R;

import java.util.Locale;

public class BackendService extends IntentService {

    public SharedPreferences preferences;
    public ProviderPreferences database;
    public NotificationManagerCompat notificationManager;
    /**
     * Rebuilt at the start of each intent and set to null on each exit.
     */
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Created once per service instance and reused for later intents. Registering the same channel
     * id again does not create a second channel.
     */
    public NotificationChannel notificationChannel;

    public int versionCode;
    public String accountId;
    public String language;

    /**
     * The same id is used for notify, startForeground and cancel, so cancelling removes exactly
     * the notification this service posted.
     */
    private static final int NOTIFICATION_ID = 1244593;

    public BackendService() {
        // IntentService uses this name for its single worker thread, which handles queued intents
        // one at a time.
        super(BackendService.class.getName());
    }

    /**
     * Extras: "profile" requests the device-info upload, "sync" requests the body-measure (profile)
     * and workout (activity) sync, and "ut" carries the user's ID token, which both send as their
     * bearer token. Without a token, nothing is started.
     */
    public static void startProfileSync(Context context) {
        Intent intent = new Intent(context, BackendService.class);
        intent.putExtra("profile", 1);
        intent.putExtra("sync", 1);

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

        if (account == null || account.getIdToken() == null || account.getIdToken().isEmpty()) {
            return;
        }

        intent.putExtra("ut", account.getIdToken());

        // From API 26 on, a service started with startForegroundService must call startForeground
        // promptly. onHandleIntent does this before any of its early returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // If the lookup fails, versionCode keeps its default of 0.
            this.versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        this.language = Locale.getDefault().getLanguage();
        // This id comes from InstIdManager, not from the Google account. The user identity reaches
        // the uploads only through the "ut" token.
        this.accountId = InstIdManager.getInstance(context).getInstId();

        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.database = ProviderPreferences.getInstance(context);

        this.notificationManager = NotificationManagerCompat.from(this);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        this.notificationBuilder = new NotificationCompat.Builder(this, "channel_id");
        this.notificationBuilder.setSmallIcon(R.drawable.ic_cloud_download_white_24dp);
        this.notificationBuilder.setContentTitle(getResources().
                getString(R.string.notification_sync_title));
        this.notificationBuilder.setContentText(getResources().
                getString(R.string.notification_profile_sync_text));
        this.notificationBuilder.setOngoing(true);
        this.notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // The channel id "channel_id" must match the one given to the builder above, or the
        // notification has no channel on API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.notificationChannel == null) {
                CharSequence name = getString(R.string.notification_channel_backend_name);
                String description = getString(R.string.notification_channel_backend_description);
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
        // These flags keep the user from swiping the notification away while the work runs.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        this.notificationManager.notify(NOTIFICATION_ID, notification);
        startForeground(NOTIFICATION_ID, notification);

        boolean networkReady = false;

        // Tags socket traffic from this worker thread with 109 in TrafficStats. DataService uses
        // 108, so the two services' traffic can be told apart.
        TrafficStats.setThreadStatsTag(109);

        // For a null intent, all work is skipped and only the cleanup at the end runs.
        if (intent != null) {
            String userToken = intent.getStringExtra("ut");
            // "pt" may be absent; the uploads below send only the user token.
            String deviceToken = intent.getStringExtra("pt");

            // A missing or empty token ends the intent before any network check or upload.
            if (userToken == null || userToken.isEmpty()) {
                this.notificationManager.cancel(NOTIFICATION_ID);
                stopForeground(true);
                this.notificationBuilder = null;
                return;
            }

            // The network counts as ready only if a connectivity service exists and reports an
            // active network that is available. Otherwise networkReady stays false.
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
            } catch (Exception e) {
                // On any exception during the check, the stack trace is printed and the return in
                // finally ends the intent after cleanup.
                try {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    this.notificationManager.cancel(NOTIFICATION_ID);
                    stopForeground(true);
                    this.notificationBuilder = null;
                    return;
                }
            }

            // Without a network, all three steps are skipped rather than attempted and left to
            // fail.
            if (!networkReady) {
                this.notificationManager.cancel(NOTIFICATION_ID);
                stopForeground(true);
                this.notificationBuilder = null;
                return;
            }

            // Each step has its own try block, so a failing profile update does not skip the sync.
            // The device-info upload always runs before profile and activity sync.
            try {
                Context context = getApplicationContext();

                if (intent.hasExtra("profile")) {
                    // Uses the install id and version code read in onCreate together with the
                    // token. Any exception from this step is swallowed without logging.
                    AcraUtils.sendDeviceInfo(context, this.preferences, this.database,
                            this.accountId, this.versionCode, userToken);
                }
            } catch (Exception e) {
            }

            try {
                Context context = getApplicationContext();

                if (intent.hasExtra("sync")) {
                    // Failures here are printed, then the workout sync still runs.
                    new ZalreTecSync().sync(context, userToken, "Mivatec");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Context context = getApplicationContext();

                if (intent.hasExtra("sync")) {
                    // Exceptions from the workout sync are swallowed without logging.
                    new WorkoutSync().sync(context, userToken, "Mivatec");
                }
            } catch (Exception e) {
            }
        }

        // The normal end repeats the cleanup done on each early return.
        this.notificationManager.cancel(NOTIFICATION_ID);
        stopForeground(true);
        this.notificationBuilder = null;
    }
}
