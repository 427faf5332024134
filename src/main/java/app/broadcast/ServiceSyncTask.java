/*
 * A nonzero kind sends the heart-rate sensor state through the event receiver. Zero stops the
 * workout at the current time from TimeSource.
 */
package app.broadcast;

import app.prefs2.TimeSource;
import com.mivatec.services.DataCollectorService;

public final class ServiceSyncTask implements Runnable {
    public final int kind;
    public final DataCollectorService service;

    public ServiceSyncTask(DataCollectorService service, int kind) {
        super();
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        DataCollectorService service = this.service;
        if (kind != 0) {
            ServiceEventReceiver handler = service.eventReceiver;
            handler.sendSensorState(service.heartRateState);
        } else {
            DataCollectorService svc = this.service;
            // The stop time is read when the task runs, not when it was posted.
            long now = TimeSource.getInstance2().now();
            svc.stopWorkout(now);
        }
    }
}
