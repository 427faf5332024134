/*
 * Removes the service's ongoing notification, id 124452, and leaves the foreground state. It then
 * nulls the builder, and NotificationUpdater checks for that null so it will not repost the
 * notification.
 */
package app.broadcast;

import com.mivatec.services.DataCollectorService;

public final class NotificationClearer implements java.lang.Runnable {
    public final DataCollectorService service;

    public NotificationClearer(DataCollectorService dataCollectorService) {
        this.service = dataCollectorService;
    }

    @Override
    public final void run() {
        DataCollectorService dataCollectorService = this.service;
        dataCollectorService.notificationPoster.cancel(null, 124452);
        dataCollectorService.stopForeground(true);
        dataCollectorService.notificationBuilder = null;
    }
}
