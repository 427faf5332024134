/*
 * A nonzero action sends the service's current location through its event receiver. Zero sends the
 * recording state from getState().
 */
package app.broadcast;

import com.mivatec.services.DataCollectorService;

public final class ServiceUpdateTask implements Runnable {
    public final int action;
    public final DataCollectorService service;

    public ServiceUpdateTask(DataCollectorService service, int action) {
        super();
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        if (action != 0) {
            DataCollectorService service = this.service;
            ServiceEventReceiver handler = service.eventReceiver;
            handler.sendLocation(service.currentLocation);
        } else {
            DataCollectorService service = this.service;
            ServiceEventReceiver handler = service.eventReceiver;
            // The state is read when the task runs, so it reflects changes made after posting.
            int state = service.getState();
            handler.sendRecordingState(state);
        }
    }
}
