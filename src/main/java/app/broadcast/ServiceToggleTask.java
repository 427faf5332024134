/*
 * Sets the auto-pause detector's tracking flag from serviceState and re-broadcasts the resulting
 * state. A serviceState of 1 clears the flag and any other value sets it, so 0 and 2 both turn
 * tracking on.
 */
package app.broadcast;

import app.filter.LocationFilter;
import app.filter.StateResolver;
import com.mivatec.services.DataCollectorService;

public final class ServiceToggleTask implements Runnable {
    public final DataCollectorService service;
    public final int serviceState;

    public ServiceToggleTask(DataCollectorService service, int serviceState) {
        super();
        this.service = service;
        this.serviceState = serviceState;
    }

    @Override
    public final void run() {
        DataCollectorService service = this.service;
        if (serviceState == 1) {
            boolean state = false;
            StateResolver detector = service.locationFilter.autoPauseDetector;
            // The flag is set before resolveState so that the broadcast state reflects it.
            detector.tracking = state;
            StateResolver.StateListener listener = detector.listener;
            // Without a listener the flag still changes but nothing is sent. A listener must be a
            // LocationFilter.
            if (listener != null) {
                int newState = detector.resolveState();
                LocationFilter filter = (LocationFilter) listener;
                filter.broadcastAutoPauseState(newState);
            }
        } else {
            boolean state = true;
            StateResolver detector = service.locationFilter.autoPauseDetector;
            detector.tracking = state;
            StateResolver.StateListener listener = detector.listener;
            if (listener != null) {
                int newState = detector.resolveState();
                LocationFilter filter = (LocationFilter) listener;
                filter.broadcastAutoPauseState(newState);
            }
        }
    }
}
