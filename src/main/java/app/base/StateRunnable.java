package app.base;

import app.userdata.CloudSync;
import app.workout2.EquipmentNotifier;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs the start-up step that follows a CloudSync state: after the goal check (state 2) the
 * equipment notices are checked on the main thread. message keeps the text of the step's outcome.
 */
public final class StateRunnable implements Runnable {
    public final int state;
    public final CloudSync cloudSync;
    public final AtomicReference<String> message;

    public StateRunnable(int state, CloudSync cloudSync, AtomicReference<String> message) {
        this.state = state;
        this.cloudSync = cloudSync;
        this.message = message;
    }

    @Override
    public void run() {
        if (state == 2) {
            final EquipmentNotifier notifier = cloudSync.serviceTask;
            notifier.context = cloudSync.appContext;
            cloudSync.handler.post(() -> new EquipmentNotifier.NotifyTask(notifier).execute());
        }
    }
}
