/*
 * Posts a plan reminder notification when a scheduled broadcast arrives, then schedules the next
 * alarms through PlanScheduler. The notification is skipped when a boolean preference is off; the
 * preference is read with a default of true. Rescheduling runs either way, so turning the
 * reminders off does not stop the alarm chain.
 */
package com.mivatec.receiver.plans;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;

import com.mivatec.activity.MainActivity;

import app.workout2.PlanScheduler;

import androidx.core.app.NotificationCompat;

public class PlanScheduleReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // The preference key comes from a string resource; when no value has been stored, the
        // reminder is shown.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(2131952893), true))
        {
            // If the title extra is missing, the text after the prefix reads "null", because
            // string concatenation turns a null into "null".
            final String name = context.getString(2131952253) + ": " + intent.getStringExtra("TRAINGSCHEDULER_TITLE_KEY");

            final Bitmap largeNotificationIconBitmap = BitmapFactory.decodeResource(context.getResources(), 2131230985);
            final String NOTIFICATION_CHANNEL_ID = "10001";
            final Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The goal id defaults to -1 when the alarm intent carries none.
            notificationIntent.putExtra("INTENT_TRAINGSCHEDULER_GOALID_KEY", intent.getLongExtra("TRAINGSCHEDULER_GOALID_KEY", -1));

            final int PI_FLAG = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // goal-id extra on each call, so only the latest reminder's id reaches MainActivity.
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PI_FLAG);

            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setLargeIcon(largeNotificationIconBitmap);
            notificationBuilder.setSmallIcon(2131231189);
            notificationBuilder.setContentTitle(context.getString(2131952343));
            notificationBuilder.setContentText(name);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setContentIntent(pendingIntent);
            final Notification notification = notificationBuilder.build();

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from Android 8.0 (API 26). Re-creating a channel
            // whose id already exists does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                final NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(2131952343), NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // The id is fixed, so a new reminder replaces the previous one instead of appearing
            // alongside it.
            notificationManager.notify(191205, notification);
        }

        new PlanScheduler().scheduleAlarms(context);
    }
}
