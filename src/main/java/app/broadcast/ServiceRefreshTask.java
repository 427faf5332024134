/*
 * Answers one of two queries through the service. A nonzero kind re-broadcasts the auto-pause
 * detector's resolved state; zero sends the service's last known location through its event
 * receiver.
 */
package app.broadcast;

import app.filter.LocationFilter;
import app.filter.StateResolver;
import com.mivatec.services.DataCollectorService;

public final class ServiceRefreshTask implements Runnable {
    public final int kind;
    public final DataCollectorService service;

    public ServiceRefreshTask(DataCollectorService service, int kind) {
        super();
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        DataCollectorService service = this.service;
        if (kind != 0) {
            StateResolver detector = service.locationFilter.autoPauseDetector;
            StateResolver.StateListener listener = detector.listener;
            // With no listener attached nothing is sent. An attached listener must be a
            // LocationFilter, or the cast throws.
            if (listener != null) {
                int newState = detector.resolveState();
                LocationFilter filter = (LocationFilter) listener;
                filter.broadcastAutoPauseState(newState);
            }
        } else {
            ServiceEventReceiver handler = service.eventReceiver;
            handler.sendLastKnownLocation(service.lastLocation);
        }
    }
}
