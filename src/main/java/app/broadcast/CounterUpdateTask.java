/*
 * Runs one of three updates chosen by op on target, whose type must match op or the cast throws.
 * Ops 0 and 1 set or add to the service countdown, clamp it to 60 and broadcast the result. Any
 * other op refreshes a resumed settings screen's sync state.
 */
package app.broadcast;

import app.prefs.SettingsFragment;
import com.mivatec.services.DataCollectorService;

import java.util.concurrent.atomic.AtomicInteger;

public final class CounterUpdateTask implements Runnable {
    public final int op;
    public final Object target;
    public final int value;

    public CounterUpdateTask(Object target, int value, int op) {
        super();
        this.op = op;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        int kind = op;
        int val = value;
        Object obj = target;
        if (kind != 0) {
            if (kind != 1) {
                SettingsFragment fragment = (SettingsFragment) obj;

                // A fragment that is not resumed is left unchanged.
                if (fragment.isResumed()) {
                    fragment.syncState = val;
                    fragment.updateSyncSummary();
                }
            } else {
                DataCollectorService service = (DataCollectorService) obj;
                AtomicInteger counter = service.countdown;

                // The counter is capped at 60.
                counter.getAndAdd(val);
                // Example: a countdown of 50 plus 15 gives 65, which is clamped and sent as 60;
                // only the upper bound is checked.
                if (counter.get() > 60) {
                    counter.set(60);
                }

                service.eventReceiver.sendCountdown(counter.get());
            }
        } else {
            DataCollectorService service = (DataCollectorService) obj;
            AtomicInteger counter = service.countdown;

            counter.set(val);
            if (counter.get() > 60) {
                counter.set(60);
            }

            service.eventReceiver.sendCountdown(counter.get());
        }
    }
}
