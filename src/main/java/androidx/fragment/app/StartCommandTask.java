package androidx.fragment.app;

import com.mivatec.services.DataCollectorService;

/**
 * The app's start-command task, run on the recording service's worker thread. Kind 2: a start
 * without an intent is the system restarting the sticky service; either way the screens get the
 * full status again.
 */
public final class StartCommandTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public StartCommandTask(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        if (kind == 2) {
            DataCollectorService service = (DataCollectorService) target;
            service.selfStarted = arg == null;
            service.pushStatusToUi();
        }
    }
}
