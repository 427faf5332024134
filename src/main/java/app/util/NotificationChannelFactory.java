package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** Builds the app's notification channels and looks up the ones whose state the app checks. */
public final class NotificationChannelFactory {

    public static NotificationChannel createChannel(String id, String name, int importance, String description) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        return channel;
    }

    /** The recording service's ongoing-notification channel, or null if not created yet. */
    public static NotificationChannel queryChannel(NotificationManager manager) {
        return manager.getNotificationChannel("channel_id");
    }

    /** The goal-reached channel, or null if not created yet. */
    public static NotificationChannel fetchChannel(NotificationManager manager) {
        return manager.getNotificationChannel("goal_reached_channel_id");
    }
}
