/*
 * Exercises ImportProgressNotifier against Robolectric's notification manager shadow. Progress
 * updates go to notification 23 and are throttled, and a result goes to notification 24. A message
 * to the notifier's handler carrying id_clear removes the progress notification. The handler's
 * work runs on the main looper, so each check follows an idle.
 */
package app.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.UUID;

/** Import progress and result notifications of the GPX/TCX import workers. */
@RunWith(RobolectricTestRunner.class)
public class ImportProgressNotifierTest {
    private Context context;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
        try {
            // WorkManager may be initialized only once per process; a second call throws
            // IllegalStateException, which is ignored because an earlier test has set it up
            // already.
            WorkManager.initialize(context, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // Another test of this run set it up already.
        }
        notifications = Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void progressIsThrottledResultShownAndProgressCleared() {
        ImportProgressNotifier notifier = new ImportProgressNotifier(context, UUID.randomUUID());
        notifier.updateProgress("Importing", 10, "run.gpx");
        // Within 250 ms of the first update, the second one is dropped.
        notifier.updateProgress("Importing", 20, "run.gpx");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Notification progress = notifications.getNotification(23);
        // The notification must show the first update's progress, with the file name as its text.
        assertEquals(10, progress.extras.getInt(NotificationCompat.EXTRA_PROGRESS));
        assertEquals("run.gpx", String.valueOf(progress.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)));

        notifier.showResult("GPX import", "Workout imported");
        // The clear is posted straight to the notifier's handler as a Message whose data bundle
        // names the notification to cancel under id_clear.
        Message clear = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("id_clear", 23);
        clear.setData(bundle);
        notifier.handler.sendMessage(clear);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // After the clear, only the progress notification is gone; the result stays, with its text
        // intact.
        assertNull(notifications.getNotification(23));
        assertEquals("Workout imported",
                String.valueOf(notifications.getNotification(24).extras.getCharSequence(NotificationCompat.EXTRA_TEXT)));
    }
}
