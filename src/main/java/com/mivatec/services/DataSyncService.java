/*
 * Runs a Google Drive synchronization on the service's worker thread, shows progress in an ongoing
 * foreground notification, and ends with a success or error notification. onStart clears earlier
 * queued work when a new ACTION_SYNC arrives; onHandleIntent then builds a SyncManagerV2,
 * registers this service as the synchronizer's callback so onStateMassage can rewrite the
 * notification text, runs synchronize, broadcasts an update and resets the state. Bound clients
 * learn about state changes through LocalBinder's callback, posted via mHandler. The stop button's
 * receiver is registered in setNotification and unregistered in DelNotification, so those two
 * calls must stay paired.
 */
package com.mivatec.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import android.widget.Toast;

import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.global_utils.ErrorMemory;
import com.mivatec.services.export.GoogleDriveSynchronizerV2;
import com.mivatec.services.export.SyncManagerV2;
import com.mivatec.services.export.util.BackupZipCallback;
import com.mivatec.services.export.util.BackupZipUtilities;
import com.mivatec.utils.NoQueueIntentService;

import java.util.ArrayList;

public class DataSyncService extends NoQueueIntentService implements BackupZipCallback {

    public static final String TAG = DataSyncService.class.getName();
    public static final boolean DEBUG = false;

    // Must be unique within the application
    public static final String ACTION_SYNC = "ACTION_SYNC";

    // Sync's Options
    public static final String EXTRA_KEY_OUT = "EXTRA_OUT";
    public static final String EXTRA_KEY_EXPORT = "EXTRA_KEY_EXPORT";

    // Sync's State
    private int mSyncServiceState;

    /**
     * Values of mSyncServiceState: NOTSYNCING is set at construction and after each handled
     * intent, SYNCING for the whole run of onHandleIntent.
     */
    public static final int STATUS_NOTSYNCING = 1;
    public static final int STATUS_SYNCING = 2;

    // Interface to sync's caller (MainActivity)
    public static final  String ACTION_DataSyncServiceUpdate = "com.mivatec.UPDATE";

    /**
     * Set through LocalBinder.setCallback and cleared in onUnbind; every use is null-checked
     * because a sync can run with no client bound.
     */
    private ISyncBinderCallback mCallback;
    /**
     * The end-of-sync broadcast carries the value 99 under this key.
     */
    public static final String EXTRA_KEY_UPDATE = "EXTRA_UPDATE";

    // Local Handler IntentService
    private Handler mHandler;

    private NotificationManager mNotificationManager;


    /**
     * The same string serves as the stop Intent's action and as the receiver's IntentFilter, so
     * the two must match.
     */
    private static final String NOTIFICATION_STOP_SYNC = "NOTIFICATION_STOP_SYNC";


    private static final CharSequence mChannelName = "Export Import Channel";
    private static final String mChannelDescription = "Export Import Channel";
    /**
     * One id is shared by the progress and both finish notifications, so each one replaces the
     * previous one in place.
     */
    private int NOTIFICATION_ID = 55;
    private NotificationCompat.Builder mBuilder;

    /**
     * Kept in a field so that the stop receiver, which runs outside onHandleIntent, can reach the
     * running synchronizer.
     */
    private GoogleDriveSynchronizerV2 mGoogleDriveSynchronizerV2;

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    public DataSyncService() {
        super(DataSyncService.class.getName());
        init();
    }

    public DataSyncService(String name) {
        super(name);
        init();
    }

    private void init() {
        // A Handler built with no Looper argument binds to the looper of the thread that
        // constructs the service; runOnUiThread posts there.
        mHandler = new Handler();
        setState(DataSyncService.STATUS_NOTSYNCING);

    }


    @Override
    public void onStart(Intent intent, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
             // Clearing happens before super.onStart passes this intent on, so the new request
             // itself is not discarded.
             if (action != null && action.equals(ACTION_SYNC)) {
                 //remove all old actions
                 clearQueue();
             }
        }
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // If the process is killed, the system does not restart the service to redeliver a sync
        // request.
        return START_NOT_STICKY;

    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        // With mHandler null, runOnUiThread drops any later posts, such as a setState reached
        // after destruction.
        mHandler = null;

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        setState(DataSyncService.STATUS_SYNCING);
        // Lowers only the current worker thread, so a long upload competes less with the UI.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

        SyncManagerV2 syncManager = new SyncManagerV2(getApplicationContext(), "GoogleDrive");

        // Setup Callback to report Sync's state to user
        if (syncManager.getSynchronizer() instanceof GoogleDriveSynchronizerV2) {
            // Kept only when the synchronizer is a GoogleDriveSynchronizerV2; any other type
            // leaves the field as it was.
            mGoogleDriveSynchronizerV2 = (GoogleDriveSynchronizerV2) syncManager.getSynchronizer();
            mGoogleDriveSynchronizerV2.setGoogleDriveSynchronizerCallback(this);
        }

        // Without a configured Drive synchronizer no notification is created, and the stored auth
        // config is deleted so that a new connection is required.
        if (mGoogleDriveSynchronizerV2 != null && mGoogleDriveSynchronizerV2.isConfigured()) {
            setNotification();

            // Element [0] of each Integer array is read as a result code in the check below.
            ArrayList<Integer []> errorList = syncManager.synchronize();
            // Results are stored in ErrorMemory before any notification is shown.
            ErrorMemory.getInstance(getApplicationContext()).syncedGoogleDrive(errorList);

            // Removes the progress notification, leaves the foreground state and unregisters the
            // stop receiver before the final notification reuses the same id.
            DelNotification();
            // A single result with code 40 is reported as success
            if (errorList != null && errorList.size() == 1 && errorList.get(0)[0] == 40) {
                // Success shows only the first message string as both title and big text.
                String [] errorStrings = BackupZipUtilities.getPriorisizedMessage(getApplicationContext(), errorList);

                setFinishSuccessNotification(errorStrings[0], errorStrings[0]);
            } else {
                // The error text joins elements 0 and 1 with a space, e.g. "Upload failed" and "No
                // network" become "Upload failed No network".
                String [] errorStrings = BackupZipUtilities.getPriorisizedMessage(getApplicationContext(), errorList);

                setFinishErrorNotification(errorStrings[0] + " " + errorStrings[1], errorStrings[0] + " " +errorStrings[1]);
            }
        } else {
            // Can't configure Google Drive
            SyncManagerV2.delAuthConfig(getApplicationContext(), "GoogleDrive");
            Toast.makeText(this, getString(R.string.Google_Drive_Sync_needs_reconnect), Toast.LENGTH_SHORT).show();
        }

        if (mGoogleDriveSynchronizerV2 != null) {
            // Detached so the synchronizer no longer reports into this service's notification once
            // the run is over.
            mGoogleDriveSynchronizerV2.setGoogleDriveSynchronizerCallback(null);
        }

        // Update Sync's state in UI
        Intent intent1 = new Intent();
        intent1.setAction(ACTION_DataSyncServiceUpdate);
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        intent1.putExtra(EXTRA_KEY_UPDATE, 99);
        // Sent on every run, configured or not, so listeners are told the sync has ended either
        // way.
        sendBroadcast(intent1);

        setState(DataSyncService.STATUS_NOTSYNCING);

    }

    /**
     * Returned by onBind; lets a bound client register a status callback and ask for the current
     * state.
     */
    public class LocalBinder extends Binder {

        public void setCallback(ISyncBinderCallback cbSrv, String TAG_PdCache) {
            mCallback = cbSrv;
        }

        /**
         * Reports at once on the calling thread, unlike setState, which posts to the handler.
         */
        public void getSncServiceStatus() {
            if (mCallback != null) {
                mCallback.onSncServiceStatus(getState());
            }
        }

    }

    /**
     * Make connection with Activity possible
     **/

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Dropping the callback stops state reports to a client that has gone.
        mCallback = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onStateMassage(String msg) {
        // Relies on mBuilder and mNotificationManager from setNotification, which runs before
        // synchronize starts sending messages.
        updateNotification(msg);
    }

    @Override
    public void onError(String msg) {
    }

    /**
     * Set the current state of the Sync
     */
    private synchronized void setState(int state) {
        mSyncServiceState = state;

        // The Runnable reads getState when it runs rather than capturing state, so a quick SYNCING
        // then NOTSYNCING pair can report the later value twice.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onSncServiceStatus(getState());
                }
            }
        });
    }

    /**
     * Return the current sync state.
     */
    private synchronized int getState() {
        return mSyncServiceState;
    }

    /**
     * Execute Task's in UI-Thread
     **/
    protected void runOnUiThread(Runnable runnable) {
        final Handler handler = mHandler;
        // Local copy, then null check, so a concurrent onDestroy cannot null the field between the
        // check and the post.
        if (handler == null) return;
        handler.post(runnable);
    }

    /**
     * Set Notification Status
     **/
    private void setNotification() {

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcherv2_48);

        mBuilder =
                new NotificationCompat.Builder (this, "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT")
                        .setSmallIcon(R.drawable.ic_notification_sync_24)
                        .setLargeIcon(icon)
                        .setContentTitle(getResources().getString(R.string.Mivatec_Sync))
                        .setContentText(getResources().getString(R.string.Syncronizing));

        Intent notifyIntentFileSyncStop = new Intent(NOTIFICATION_STOP_SYNC);
        notifyIntentFileSyncStop.setAction(NOTIFICATION_STOP_SYNC);

        // Return the pending intent
        PendingIntent notifyPendingIntentFileSyncStop = PendingIntent.getBroadcast(getApplicationContext(), 0, notifyIntentFileSyncStop, PendingIntent.FLAG_UPDATE_CURRENT);

        // The action button fires the broadcast handled by mNotificationMediaChanger.
        mBuilder.addAction(R.drawable.ic_sel_stop_bl, getString(R.string.Stop_Sync), notifyPendingIntentFileSyncStop);

        // Set the Intent pointing to the activity that will be started when
        // the user clicks the notification.
        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of stacking a
        // new instance.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);

        // Get an instance of the NotificationManager service
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notN = mBuilder.build();
        // These flags keep the progress notification from being swiped away while syncing.
        notN.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        // On API 26 and up a notification only appears if its channel exists; creating a channel
        // again with the same id is allowed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // Notification Channels for Android Oreo (API-Level 26) and up
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT", mChannelName, importance);
            notificationChannel.setDescription(mChannelDescription);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        mNotificationManager.notify(NOTIFICATION_ID, notN);
        // change to Forgound Service for notyfication not to be killed
        startForeground(NOTIFICATION_ID, notN);

        // Must be registered before any stop press; DelNotification unregisters it, and
        // unregistering a receiver that is not registered throws.
        registerReceiver(mNotificationMediaChanger, new IntentFilter(NOTIFICATION_STOP_SYNC));
    }

    private void updateNotification(String msg) {
        // Reuses the stored builder so icon, title and the stop action stay and only the text
        // changes.
        mBuilder.setContentText(msg);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void DelNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
        stopForeground(true);
        unregisterReceiver(mNotificationMediaChanger);
    }

    /**
     * Posted without the ongoing flags, so the user can dismiss it; a null message skips the
     * expanded text.
     */
    private void setFinishErrorNotification(String title, String message) {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcherv2_48);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT")
                .setSmallIcon(R.drawable.ic_notification_syncerror_24)
                .setLargeIcon(icon)
                .setContentTitle(getResources().getString(R.string.Mivatec_Sync))
                .setContentText(title);

        if (message != null) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        Notification notN = builder.build();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // Notification Channels for Android Oreo (API-Level 26) and up
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT", mChannelName, importance);
            notificationChannel.setDescription(mChannelDescription);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        mNotificationManager.notify(NOTIFICATION_ID, notN);
    }

    /**
     * Same layout as the error variant but with the success icon; a null message skips the
     * expanded text.
     */
    private void setFinishSuccessNotification(String title, String message) {

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcherv2_48);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT")
                .setSmallIcon(R.drawable.ic_notification_syncok_24)
                .setLargeIcon(icon)
                .setContentTitle(getResources().getString(R.string.Mivatec_Sync))
                .setContentText(title);


        if (message != null) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

         Notification notN = builder.build();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // Notification Channels for Android Oreo (API-Level 26) and up
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT", mChannelName, importance);
            notificationChannel.setDescription(mChannelDescription);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        mNotificationManager.notify(NOTIFICATION_ID, notN);
    }

    /**
     * Handles the stop button: sets the synchronizer's stop flag, swaps the text to a stopping
     * message and clears the builder's actions so the button cannot be pressed again.
     */
    private BroadcastReceiver mNotificationMediaChanger = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (mGoogleDriveSynchronizerV2 != null) {
                mGoogleDriveSynchronizerV2.setStopSync(true);

                mBuilder.setContentText(getString(R.string.Stopping_Sync_));
                mBuilder.mActions.clear();
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
        }
    };


}
