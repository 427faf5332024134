/*
 * Receives Firebase Cloud Messaging events. Data messages with a "sync" key are parsed into a list
 * of type names and handed to ConstraintsSyncWorker. Notification messages with a non-empty title
 * and body are shown as a silent, expandable notification. New registration tokens are saved in
 * default shared preferences and uploaded on a thread pool through BackupWorker.UploadTokenTask.
 * The preferences field is set only in onCreate, so onNewToken relies on the service having been
 * created first, and requestToken lets other code fetch the current token on demand.
 */
package com.mivatec.services;

import app.util.NotificationChannelFactory;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.mivatec.R;
import com.mivatec.services.backup.BackupWorker;
import com.mivatec.services.backup.ConstraintsSyncWorker;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;


import androidx.core.content.ContextCompat;

public class MivatecMessagingService extends FirebaseMessagingService {
    public static final int DEFAULT_VALUE = 0;
    public SharedPreferences preferences;

    /**
     * Fetches the current token asynchronously and passes the result to TokenCompleteListener,
     * built with the caller's context and the value 2.
     */
    public static void requestToken(Context context) {
        Task<String> task = FirebaseMessaging.getInstance().getToken();
        task.addOnCompleteListener(new TokenCompleteListener(context, 2));
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages without a data payload go straight to the notification part, and a message may
        // carry both parts.
        if (remoteMessage.getData().size() > DEFAULT_VALUE) {
            for (Map.Entry object : remoteMessage.getData().entrySet()) {
                // Only "sync" entries are acted on, and every other data key is ignored.
                if ("sync".equals(object.getKey())) {
                    JSONArray jsonArray;
                    String[] types = null;
                    try {
                        // The value must be JSON array text such as ["a","b"], which yields types
                        // {"a", "b"}.
                        jsonArray = new JSONArray((String) object.getValue());
                        types = new String[jsonArray.length()];
                        for (int i = 0; i < types.length; i++) {
                            types[i] = jsonArray.getString(i);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // This runs even when parsing fails, with types null if the array text was
                    // unreadable, or with null slots from the failing element onward.
                    ConstraintsSyncWorker.enqueueSync(getApplicationContext(), false, types);
                }
            }
        }

        if (remoteMessage.getNotification() != null) {
            String title = remoteMessage.getNotification().getTitle(),
                    message = remoteMessage.getNotification().getBody();

            NotificationManager notificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(
                            Context.NOTIFICATION_SERVICE);

            // Messages with a missing or empty title or body are dropped without any notice.
            if (notificationManager != null && title != null && message != null &&
                    !title.isEmpty() && !message.isEmpty()) {

                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(getApplicationContext(), "Mivatec_Messages");
                builder.setContentTitle(title);
                builder.setTicker(title);
                builder.setSmallIcon(R.drawable.ic_mivatec_icon_notify);
                Context applicationContext = getApplicationContext();
                builder.setColor(ContextCompat.getColor(applicationContext, 2131100479));

                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                bigText.bigText(message);
                builder.setStyle(bigText);
                builder.setOngoing(false);
                builder.setPriority(Notification.PRIORITY_LOW);

                Notification notification = builder.build();

                // Android 8.0 (API 26) and later require a notification channel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // This runs for every displayed message, and the channel id must match the one
                    // given to the builder so the notification is posted on this channel.
                    NotificationChannel channel =
                            NotificationChannelFactory.createChannel("Mivatec_Messages",
                                    getString(R.string.notifications), NotificationManager.IMPORTANCE_HIGH,
                                    getString(R.string.messages));
                    // Clearing the sound keeps these messages silent even though the channel
                    // importance is high.
                    channel.setSound(null, null);
                    notificationManager.createNotificationChannel(channel);
                }

                // A fixed id means each new message replaces the previous one instead of stacking.
                int NOTIFICATION_ID = 1969;
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }

    @Override
    public final void onNewToken(String newToken) {
        // Any exception here is swallowed, including a null preferences field, and then the token
        // is neither stored nor uploaded.
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("spmtkne", newToken);
            editor.apply();

            Context applicationContext = getApplicationContext();
            // The token is written locally before the upload task starts, so it is stored even if
            // the task never runs.
            new BackupWorker.UploadTokenTask(applicationContext).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, newToken);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // This must run before onNewToken, which writes through this field.
        preferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
