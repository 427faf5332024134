/*
 * Rebuilds the service's ongoing notification from the current workout session, showing the
 * session's segment duration as the title and its total distance as the text. It works only while
 * the service still holds a notification builder and its state is 0, 2 or 3. It posts under id
 * 124452, the same id NotificationClearer cancels.
 */
package app.broadcast;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mivatec.services.DataCollectorService;

import app.workout.model.TrackRecorder;
import app.workout2.UnitFormatter;
import app.workout.model.WorkoutSummary;
import androidx.core.content.ContextCompat;
import androidx.core.app.NotificationCompat;

public final class NotificationUpdater implements java.lang.Runnable {
    public final DataCollectorService service;

    public NotificationUpdater(DataCollectorService dataCollectorService) {
        this.service = dataCollectorService;
    }

    @Override
    public final void run() {
        DataCollectorService dataCollectorService = this.service;
        try {
            int state = dataCollectorService.getState();
            // A null builder means the notification has been cleared. Skipping the update here
            // keeps a late run from bringing the notification back.
            if (dataCollectorService.notificationBuilder != null && (state == 0 || state == 2 || state == 3)) {
                TrackRecorder trackRecorder = dataCollectorService.workout;
                if (trackRecorder != null) {
                    WorkoutSummary summary = trackRecorder.getSession();
                    if (summary != null) {
                        // The large icon bitmap is decoded from resources again on every run.
                        Bitmap bitmap = BitmapFactory.decodeResource(dataCollectorService.getResources(), 2131230985);
                        // The service keeps its unit formatter in helper.a.
                        UnitFormatter formatter = (UnitFormatter) dataCollectorService.helper.a;
                        String title = UnitFormatter.formatHms(summary.segmentsDuration);
                        // The distance is formatted by the service's unit formatter with its flag
                        // set to true.
                        String text = formatter.formatDistance(summary.totDist, true);
                        NotificationCompat.Builder builder = dataCollectorService.notificationBuilder;
                        builder.setLargeIcon(bitmap);
                        builder.setSmallIcon(2131231052);
                        builder.setContentTitle(title);
                        builder.setContentText(text);
                        builder.setOngoing(true);
                        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                        // Without the notification permission, the builder is still updated but
                        // nothing is posted.
                        if (ContextCompat.checkSelfPermission(dataCollectorService.getApplicationContext(), "android.permission.POST_NOTIFICATIONS") == 0) {
                            dataCollectorService.notificationPoster.notify(124452, dataCollectorService.notificationBuilder.build());
                        }
                    }
                }
            }
            return;
        }
        catch (Exception exception) {
            return;
        }
    }
}
