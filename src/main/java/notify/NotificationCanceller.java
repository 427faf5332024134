/*
 * Removes the workout notification, identified by the fixed id 191205 with no tag, through the
 * system notification manager.
 */
package notify;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationCanceller {

    public static void cancelWorkoutNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(191205);
    }

}
