/*
 * Shows import progress and results as system notifications. The constructor builds a cancel
 * PendingIntent for the WorkManager job with the given id, creates a low-importance channel on
 * Android 8 and later, and sets up a main-thread Handler. updateProgress and showResult only pack
 * a Bundle into a Message. The Handler chooses what to post from the keys present: a progress key
 * gives an ongoing notification with a bar and a cancel action, no progress key gives a finished
 * one, and id_clear cancels the notification with that id.
 */
package app.gpx;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivatec.R;

import java.util.UUID;

import androidx.work.WorkManager;

import androidx.core.app.NotificationCompat;

public final class ImportProgressNotifier {

    public final Context context;
    public final Handler handler;
    /**
     * Starts at 0, so the first progress update always passes the throttle.
     */
    public long lastNotifyTime;
    public final PendingIntent contentIntent;
    public final NotificationManager notificationManager;

    public ImportProgressNotifier(final Context context, final UUID callId) {
        this.context = context.getApplicationContext();

        // Tapping the action cancels the WorkManager work with this id.
        contentIntent = WorkManager.getInstance(context).createCancelPendingIntent(callId);
        String channelTitle = this.context.getString(R.string.cancel);

        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = this.context.getString(R.string.notification_channel_exportimport);
            String channelDescription = this.context.getString(R.string.notification_channel_exportimport_description);
            // The Handler below must use the same channel id string for its builders.
            final String channelId = "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(channel);
        }

        // posts the notification updates on the main thread
        handler = new Handler(Looper.getMainLooper()) {
            public final void handleMessage(final Message msg) {
                super.handleMessage(msg);

                Bundle bundle = msg.getData();
                if (bundle != null) {
                    // A clear request takes priority over any other keys in the bundle.
                    if (bundle.containsKey("id_clear")) {
                        notificationManager.cancel(bundle.getInt("id_clear"));
                    } else {
                        final String channelId = "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT";

                        if (bundle.containsKey("progress")) {
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
                            builder.setContentTitle(bundle.getString("title"));
                            builder.setTicker(bundle.getString("title"));
                            builder.setSmallIcon(R.drawable.ic_notification);
                            builder.setContentText(bundle.getString("text"));
                            builder.setOngoing(true);
                            // The bar runs from 0 to 100, so progress is expected as a percentage.
                            builder.setProgress(100, bundle.getInt("progress"), false);
                            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

                            builder.addAction(android.R.drawable.ic_delete, channelTitle, contentIntent);

                            Notification notification = builder.build();
                            // Notifying again with the same id replaces the earlier notification
                            // instead of stacking a new one.
                            notificationManager.notify(bundle.getInt("id"), notification);
                        } else {
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
                            builder.setContentTitle(bundle.getString("title"));
                            builder.setTicker(bundle.getString("title"));
                            builder.setSmallIcon(R.drawable.ic_notification_done);
                            builder.setContentText(bundle.getString("text"));
                            builder.setOngoing(false);
                            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                            Notification notification = builder.build();
                            notificationManager.notify(bundle.getInt("id"), notification);
                        }
                    }
                }
            }
        };
    }

    public final void updateProgress(final String title, final int progress, final String text) {
        final long now = System.currentTimeMillis();

        // Updates too close together are dropped, not queued; for example, calls at 1000, 1100 and
        // 1300 ms post only the first and the third.
        if (now > lastNotifyTime + 250) { // at most one progress update every 250 ms
            lastNotifyTime = now;

            Message msg = new Message();
            Bundle bundle = new Bundle();
            // Every progress update uses id 23, so it replaces the previous one.
            bundle.putInt("id", 23);
            bundle.putInt("progress", progress);
            bundle.putString("title", title);
            bundle.putString("text", text);
            msg.setData(bundle);

            handler.sendMessage(msg);
        }
    }

    public final void showResult(final String title, final String text) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        // Results use id 24, a different notification from the progress one, and are never
        // throttled.
        bundle.putInt("id", 24);
        bundle.putString("title", title);
        bundle.putString("text", text);
        msg.setData(bundle);

        handler.sendMessage(msg);
    }
}
